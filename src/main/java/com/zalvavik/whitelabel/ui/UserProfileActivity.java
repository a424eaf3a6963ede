/*
 * Shows a user's profile as a USER-scoped list screen. Parameter bundles can add a project id,
 * which onCreate parses as an integer and sets as the app-wide bundle id, or an ignoreNavUp flag
 * that turns off navigate-up handling. The logout menu appears only on the signed-in user's own
 * profile and only when the setting allows it; choosing logout sets the session logout flag, shows
 * a toast and finishes.
 */
package com.zalvavik.whitelabel.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListActivity;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.exception.NegligentParentException;
import com.zalvavik.whitelabel.util.LogUtil;

public class UserProfileActivity extends GTListActivity
{
	public static Bundle generateParameterBundle(String scopeId)
	{
		return GTListActivity.generateParameterBundle(APIConnector.ListScope.USER, scopeId);
	}

	/**
	 * The flag key is added only when true, because onCreate checks whether the key is present,
	 * not its value.
	 */
	public static Bundle generateParameterBundle(String scopeId, boolean ignoreNavUp)
	{
		Bundle paramBundle = GTListActivity.generateParameterBundle(APIConnector.ListScope.USER, scopeId);
		if(ignoreNavUp)
		{
			paramBundle.putBoolean("ignoreNavUp", true);
		}
		return paramBundle;
	}

	public static Bundle generateParameterBundle(String scopeId, String projectId)
	{
		Bundle paramBundle = GTListActivity.generateParameterBundle(APIConnector.ListScope.USER, scopeId);
		// The project id is stored as a String; onCreate parses it with Integer.parseInt, so it
		// must be numeric text.
		paramBundle.putString("bundleId", projectId);
		return paramBundle;
	}

	/*
		for analytics
	 */
	@Override
	protected String getAnalyticsScreenName() {
		return getString(R.string.analytics_key_view_user_profile);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getIntent().getExtras().containsKey("bundleId")){
			// Sets the app-wide bundle id that later App.getBundleId calls read; e.g. "15" sets it
			// to 15.
			App.setBundleId(Integer.parseInt(getIntent().getExtras().getString("bundleId")));
			LogUtil.logAndToast("UserProfileActivity", "onCreate", "Project ID: " + App.getBundleId());
		}
		// Skip navigate-up handling when the caller asks for it
		if(getIntent().getExtras().containsKey("ignoreNavUp"))
		{
			ignoreNavUp = true;
		}

	    // The layout is set after the extras have been applied.
	    setContentView(R.layout.user_profile_activity);
	}

	/* ==================================================================================
	 * OPTIONS MENU
	 * ================================================================================== */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// no menu when viewing another user's profile
		if(AppSession.curUserId()!=null && getScopeId() != null && !AppSession.curUserId().equals(getScopeId())) {
			// Returning false hides the menu; if the current user id or the scope id is null, this
			// check is skipped.
			return false;
		}

		// With the logout setting off, no menu is shown, even on the user's own profile.
		if(!getResources().getBoolean(R.bool.setting_show_logout_menu))
			return false;
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_profile, menu);
	    	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();	
		switch (itemId)
		{
			case R.id.option_logout:
				// Logout here only sets the session flag and shows a toast before finishing;
				// nothing in this class clears the session itself.
				AppSession.logout = true;
				App.toastMsg(getResources().getString(R.string.txt_loading_logout));
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}

	/* ==================================================================================
	 * LISTENERS
	 * ================================================================================== */	

	@Override
	public void onListItemSelected(MultiMap item) throws NegligentParentException
	{
		// List item selection is not supported here, and any call throws.
		throw new NegligentParentException();
	}

	@Override
	protected void setupFragments(FragmentManager fragmentManager) {

	}
}
