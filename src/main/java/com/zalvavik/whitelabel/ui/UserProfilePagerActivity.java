/*
 * Shows the profile screen as a pager layout scoped to a user; the link handler and the user list
 * both open it for a profile. It uses the same parameter bundles, bundle-id handling, ignoreNavUp
 * flag and own-profile menu rule as UserProfileActivity. Unlike that class, it forces the scope
 * type to USER, sets the profile title and uses its own pager layout. Logout sets both the session
 * flag and the logout trigger before finishing. The subscope type and id are readable through
 * getters.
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

public class UserProfilePagerActivity extends GTListActivity {

	private APIConnector.ListScope subscopeType;
	private String subscopeId;


	public static Bundle generateParameterBundle(String scopeId)
	{
		return GTListActivity.generateParameterBundle(APIConnector.ListScope.USER, scopeId);
	}

	/**
	 * ignoreNavUp is written only when true, because onCreate tests whether the key exists.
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
		// Stored as text and parsed as an int in onCreate, so it must be numeric.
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().getExtras().containsKey("bundleId")){
			// Replaces the app-wide bundle id; e.g. a projectId of "15" sets it to 15.
			App.setBundleId(Integer.parseInt(getIntent().getExtras().getString("bundleId")));
			LogUtil.logAndToast("UserProfileActivity", "onCreate", "Project ID: " + App.getBundleId());
		}
		// Skip navigate-up handling when the caller asks for it
		if(getIntent().getExtras().containsKey("ignoreNavUp"))
		{
			ignoreNavUp = true;
		}
		// The scope is set to USER after super.onCreate, whatever the bundle carried.
		scopeType = APIConnector.ListScope.USER;
		setABTitle(getResources().getString(R.string.title_profile));

		setContentView(R.layout.userprofile_pager_activity);
	}

	/* ==================================================================================
 * OPTIONS MENU
 * ================================================================================== */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// no menu when viewing another user's profile
		if(AppSession.curUserId()!=null && getScopeId() != null && !AppSession.curUserId().equals(getScopeId())) {
			// Another user's profile gets no menu; if either id is null, the check is skipped and
			// the logout setting decides.
			return false;
		}

		if(!getResources().getBoolean(R.bool.setting_show_logout_menu))
			return false;
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_profile, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.option_logout:
				// Both logout flags are set before finishing, as the home screen's logout does.
				AppSession.logout = true;
				AppSession.logoutTrigger.setLogout(true);
				App.toastMsg(getResources().getString(R.string.txt_loading_logout));
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onListItemSelected(MultiMap dataMap) throws NegligentParentException {
		// Item selection is not handled here, and any call throws.
		throw new NegligentParentException();
	}

	public APIConnector.ListScope getSubscopeType() {
		return subscopeType;
	}

	public String getSubscopeId() {
		return subscopeId;
	}

	@Override
	protected void setupFragments(FragmentManager supportFragmentManager) {
	}
}
