/*
 * Lists challenge completions (claims) for a given scope, switching between a feed fragment and a
 * photo-gallery fragment. Callers build launch extras with generateParameterBundle, which adds an
 * optional subscope, gallery mode and flags to the base list bundle. unpackParamBundle reads these
 * back, and onSaveInstanceState writes them under the same keys. The fragments read the subscope
 * and profile mode through the getters. galleryToggle tracks which fragment is shown so the
 * options menu can switch between them.
 */
package com.zalvavik.whitelabel.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListActivity;
import com.zalvavik.whitelabel.ui.exception.NegligentParentException;

public class CompletionListActivity extends GTListActivity {
    /**
     * NORMAL and PHOTOS are indices into the fragments array and the values passed to
     * showFragment.
     */
    public static final int NORMAL = 0;
    public static final int PHOTOS = 1;
    private static final int FRAGMENT_COUNT = 2;
    private static final String GALLERY_MODE = "listClaim.galleryMode";
    private static final String SUBSCOPE_TYPE = "listClaim.subscope.type";
    private static final String SUBSCOPE_ID = "listClaim.subscope.id";

    private APIConnector.ListScope subscopeType;
    private String subscopeId;
    private boolean galleryMode;
    private boolean galleryToggle = false;
    private boolean profileMode;

    public static Bundle generateParameterBundle(
	    APIConnector.ListScope listScope, String scopeQualifier) {
	return generateParameterBundle(listScope, scopeQualifier, false);
    }

    /**
     * This overload and the two-argument one delegate to the full method with no subscope and both
     * flags false.
     */
    public static Bundle generateParameterBundle(
	    APIConnector.ListScope listScope, String scopeQualifier,
	    boolean galleryMode) {
	return generateParameterBundle(listScope, scopeQualifier, null, null,
		galleryMode, false, false);
    }

    public static Bundle generateParameterBundle(
	    APIConnector.ListScope listScope, String scopeQualifier,
	    APIConnector.ListScope subscopeType, String subscopeQualifier,
	    boolean galleryMode, boolean fromProfile, boolean fromNotification) {
	Bundle bundle = GTListActivity.generateParameterBundle(listScope,
		scopeQualifier);

	// A null subscope type or id is simply left out of the bundle. The profile and notification
	// flags are stored only when true, and gallery mode is always stored.
	if (subscopeType != null) {
	    bundle.putSerializable(SUBSCOPE_TYPE, subscopeType);
	}
	if (subscopeQualifier != null) {
	    bundle.putString(SUBSCOPE_ID, subscopeQualifier);
	}
	if (fromProfile) {
	    bundle.putBoolean("profileMode", true);
	}
	if (fromNotification) {
	    bundle.putBoolean("ignoreNavUp", true);
	}

	bundle.putBoolean(GALLERY_MODE, galleryMode);
	return bundle;
    }

    protected boolean unpackParamBundle(Bundle parameterBundle) {
	// Extras are read only when the base class accepts the bundle; otherwise false is returned and
	// no fields change. A missing gallery-mode key reads as false.
	if (super.unpackParamBundle(parameterBundle)) {
	    if (parameterBundle != null) {
		if (parameterBundle.containsKey(SUBSCOPE_TYPE)) {
		    subscopeType = (APIConnector.ListScope) parameterBundle
			    .getSerializable(SUBSCOPE_TYPE);
		}
		if (parameterBundle.containsKey(SUBSCOPE_ID)) {
		    subscopeId = parameterBundle.getString(SUBSCOPE_ID);
		}
		galleryMode = parameterBundle.getBoolean(GALLERY_MODE);
	    }
	    return true;
	}
	return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);

	if (subscopeType != null) {
	    outState.putSerializable(SUBSCOPE_TYPE, subscopeType);
	}
	if (subscopeId != null) {
	    outState.putString(SUBSCOPE_ID, subscopeId);
	}
	// Gallery mode is written even when false, while a null subscope type or id is left out of the
	// saved state.
	outState.putBoolean(GALLERY_MODE, galleryMode);
    }

    @Override
    protected String getAnalyticsScreenName() {
	// Scopes other than these four give a null screen name.
	switch (this.getScopeType()) {
	case BUNDLE:
	    return this.getString(R.string.analytics_key_view_project_activity_feed);
	case GAME:
	    return this.getString(R.string.analytics_key_view_game_claims);
	case CHALLENGE:
	    return this
		    .getString(R.string.analytics_key_view_challenge_completions);
	case USER:
	    return this.getString(R.string.analytics_key_view_user_claims);
	}
	return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Game scope keeps its existing title; every other scope is titled as completions.
	if (this.getScopeType() != APIConnector.ListScope.GAME) {
	    setABTitle(this.getResources()
		    .getString(R.string.title_completions));
	}

	// The initial fragment follows the gallery-mode extra, so a bundle built with galleryMode true
	// opens on photos.
	showFragment(galleryMode ? PHOTOS : NORMAL, false, true);

	// Profile mode is set only when the extra is present and true, and otherwise stays false.
	if ((this.getIntent().getExtras() != null)
		&& this.getIntent().getExtras().getBoolean("profileMode")) {
	    this.profileMode = this.getIntent().getExtras()
		    .getBoolean("profileMode");
	}
    }

    @Override
    public void showFragment(int index, boolean hasDetails, boolean refresh) {
	super.showFragment(index, hasDetails, refresh);
	// The toggle follows the fragment shown, also when the gallery opens first or the gallery's
	// own menu switches back to the feed.
	galleryToggle = index == PHOTOS;
    }

    @Override
    protected void setupFragments(FragmentManager fm) {
	super.setupFragments(fm);
	setContentView(R.layout.completion_list);
	// The array is replaced with exactly two slots, both filled from fragments declared in the
	// completion_list layout.
	fragments = new Fragment[FRAGMENT_COUNT];
	fragments[NORMAL] = fm.findFragmentById(R.id.frgClaimFeed);
	fragments[PHOTOS] = fm.findFragmentById(R.id.frgClaimPhotos);
    }

    @Override
    public void onListItemSelected(MultiMap selectedData)
	    throws NegligentParentException {
	// Selecting an item in this list is never handled here and always throws
	// NegligentParentException.
	throw new NegligentParentException();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// The menu item's title names the view the next tap will switch to, and galleryToggle is set
	// directly so the next tap switches back.
	if (item.getItemId() == R.id.option_photos) { // Toggle between feed
						      // and photos
	    if (!galleryToggle) {
		item.setTitle(this.getString(R.string.option_feed));
		showFragment(PHOTOS);
		galleryToggle = true;
	    } else {
		item.setTitle(this.getString(R.string.option_photos));
		showFragment(NORMAL);
		galleryToggle = false;
	    }
	    return true;
	} else {
	    return super.onOptionsItemSelected(item);
	}
    }

    public APIConnector.ListScope getSubscopeType() {
	return subscopeType;
    }

    public String getSubscopeId() {
	return subscopeId;
    }

    public boolean isProfileMode() {
	return this.profileMode;
    }

}
