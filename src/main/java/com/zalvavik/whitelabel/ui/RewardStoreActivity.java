/*
 * Shows the reward store for a scope and lets the user search it. handleIntent runs on create and
 * on each new intent: it reads scope and keywords from the extras, lets a search intent's query
 * override them, and shows or hides the search banner to match. A new intent also refreshes the
 * list fragment so the results follow the new keywords. The menu opens search or the current
 * user's own rewards, and the banner's close button relaunches the store for the same scope with
 * no keywords.
 */
package com.zalvavik.whitelabel.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListActivity;
import com.zalvavik.whitelabel.gtbase.GTListFragment;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.exception.NegligentParentException;
import com.zalvavik.whitelabel.util.ComponentUtil;

/**
 * Activity to display a list of rewards for a given bundle (project).
 */
public class RewardStoreActivity extends GTListActivity implements View.OnClickListener {

	/**
	 * Null or empty means no search is active.
	 */
	protected String keywords = null;

	private final static String KEY_KEYWORDS = "keywords";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setABTitle(getResources().getString(R.string.title_store));
		// test for intent containing search query
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
		// refresh the list of results
		Fragment listFragment = getSupportFragmentManager().findFragmentById(
				R.id.frgListStore);
		if (listFragment != null && listFragment instanceof GTListFragment) {
			((GTListFragment) listFragment).refresh();
		}
	}

	private void handleIntent(Intent intent) {
		Bundle paramBundle = intent.getExtras();
		unpackParamBundle(paramBundle);

		// A search query replaces any keywords taken from the extras.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			keywords = intent.getStringExtra(SearchManager.QUERY);
		}
		// Empty keywords hide the banner, blank its text and drop the close listener. For "boots",
		// the banner shows the formatted results text and the close button calls onClick.
		boolean searching = !TextUtils.isEmpty(keywords);
		ComponentUtil.setVisibility(findViewById(R.id.ltSearchQuery),
				(searching) ? View.VISIBLE : View.GONE);
		ComponentUtil.setText((TextView) findViewById(R.id.txtSearchQuery), (searching) ? getString(
				R.string.txt_search_results, keywords) : "");
		ComponentUtil.setOnClickListener(findViewById(R.id.btnSearchClose), (searching) ? this : null);
	}

	public static Bundle generateParameterBundle(APIConnector.ListScope listScope,
			String scopeId, String keywords) {
		Bundle paramBundle = null;
		paramBundle = GTListActivity.generateParameterBundle(listScope, scopeId);
		// Null keywords leave the key out, which unpackParamBundle reads as no search.
		if (keywords != null) {
			paramBundle.putString(KEY_KEYWORDS, keywords);
		}
		return paramBundle;
	}

	@Override
	protected boolean unpackParamBundle(Bundle params) {
		if (!super.unpackParamBundle(params)) {
			return false;
		}

		if (params.containsKey(KEY_KEYWORDS)) {
			keywords = params.getString(KEY_KEYWORDS);
		} else {
			// Cleared when the key is absent, so a later intent without keywords ends an earlier
			// search.
			keywords = null;
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_search_store, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.option_search_store:
			onSearchRequested();
			return true;
		case R.id.option_my_rewards:
			// Opens the rewards of the logged-in user.
			gotoActivity(RewardListActivity.class, RewardListActivity.generateParameterBundle(AppSession.curUserId()));
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Removes the key when there is no search, so the saved state holds no leftover keywords.
		if (keywords != null) {
			outState.putString(KEY_KEYWORDS, keywords);
		} else {
			outState.remove(KEY_KEYWORDS);
		}
	}

	@Override
	protected String getAnalyticsScreenName() {
		return getString(R.string.analytics_key_view_project_rewards);
	}

	@Override
	protected void setupFragments(FragmentManager fm) {
		super.setupFragments(fm);
		setContentView(R.layout.reward_store_list);
	}

	@Override
	public void onListItemSelected(MultiMap dataItem)
			throws NegligentParentException {
		throw new NegligentParentException();
	}

	/**
	 * @return the keywords
	 */
	public String getKeywords() {
		return keywords;
	}

	/**
	 * @param keywords
	 *            the keywords to set
	 */
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSearchClose) {
			// Relaunches the store for the same scope with null keywords, which ends the search.
			gotoActivity(
					RewardStoreActivity.class,
					RewardStoreActivity.generateParameterBundle(getScopeType(),
							getScopeId(), null));
		}
	}

}
