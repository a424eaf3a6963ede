/*
 * Shows the notifications list with its own title, layout and analytics screen name;
 * onListItemSelected always throws NegligentParentException.
 */
package com.zalvavik.whitelabel.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListActivity;
import com.zalvavik.whitelabel.ui.exception.NegligentParentException;

public class NotificationListActivity extends GTListActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setABTitle(getString(R.string.title_notifications));
	}

	@Override
	protected String getAnalyticsScreenName() {
		return getString(R.string.analytics_key_view_notifications);
	}

	@Override
	protected void setupFragments(FragmentManager fm) {
		super.setupFragments(fm);
		// The layout is set after the superclass setup runs.
		setContentView(R.layout.notification_list);
	}

	@Override
	public void onListItemSelected(MultiMap data) throws NegligentParentException {
    	throw new NegligentParentException();
	}
}
