/*
 * Places one marker on a map and centres the camera on it. The caller puts the coordinates in the
 * launch bundle as strings through generateParameterBundle. onCreate asks the map fragment for its
 * map, and onMapReady later reads those strings back from the intent and parses them.
 */
package com.zalvavik.whitelabel.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.gtbase.GTDetailActivity;

/**
 * Shows a challenge's place on a full-screen map, with a marker.
 */
public class MapViewActivity extends GTDetailActivity implements OnMapReadyCallback {

	private static final String LATITUDE = "map.latitude";
	private static final String LONGITUDE = "map.longitude";
	private static final float ZOOM = 16;

	/**
	 * Adds the two coordinate strings to the base detail bundle for objectId, so the object id
	 * travels with them.
	 */
	public static Bundle generateParameterBundle(String objectId, String latitude, String longitude) {
		Bundle bundle = GTDetailActivity.generateParameterBundle(objectId);
		bundle.putString(LATITUDE, latitude);
		bundle.putString(LONGITUDE, longitude);
		return bundle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place while the base class's
		// onCreate runs.
		delaySessionCheck = true;
		super.onCreate(savedInstanceState);
		setABTitle(getString(R.string.title_challenge_location));
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.frgMap)).getMapAsync(this);
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.map_view;
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// Both extras must be present and parse as decimals, for example "52.5" becomes 52.5. A
		// missing extra reaches parseDouble as null and throws.
		LatLng position = new LatLng(Double.parseDouble(getIntent().getStringExtra(LATITUDE)),
				Double.parseDouble(getIntent().getStringExtra(LONGITUDE)));
		map.addMarker(new MarkerOptions().position(position));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, ZOOM));
	}
}
