/*
 * Shows the rewards of one user, using the list handling of GTListActivity with a USER scope. The
 * store menu opens it with the current user's id, and row selections are not handled here.
 */
package com.zalvavik.whitelabel.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListActivity;
import com.zalvavik.whitelabel.ui.exception.NegligentParentException;

/**
 * Activity to display a list of rewards for a given user.
 */
public class RewardListActivity extends GTListActivity {
	
	@Override
	protected String getAnalyticsScreenName() {
		return getString(R.string.analytics_key_view_user_rewards);
	}

	public static Bundle generateParameterBundle(String userId) {
		// Builds a USER-scoped bundle for the given user id, passing null as the third value.
		return GTListActivity.generateParameterBundle(APIConnector.ListScope.USER, userId,
				null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setABTitle(getResources().getString(R.string.title_redeemed));

	}

	@Override
	protected void setupFragments(FragmentManager fm) {
		super.setupFragments(fm);
		setContentView(R.layout.purchased_rewards_list);
	}

	@Override
	public void onListItemSelected(MultiMap dataItem)
			throws NegligentParentException {
		// Any row selection routed to this activity raises NegligentParentException instead of
		// being handled.
		throw new NegligentParentException();
	}

}
