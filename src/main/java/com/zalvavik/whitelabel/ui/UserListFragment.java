/*
 * Shows a list of users from the API, scoped by the parent list activity and optionally narrowed
 * by its search keywords, with a follow button on each row. getData asks the API for the user list
 * once the base class agrees to fetch. Tapping follow hides the button, sends the follow request
 * and marks the row followed at once. A receiver registered in onCreate listens for user-followed
 * broadcasts, finds the row with the broadcast user id and applies the follow state it carries;
 * onDestroy unregisters it. Selecting a row opens either the user's completion list in the current
 * bundle or the user's profile pager, depending on a boolean setting.
 */
package com.zalvavik.whitelabel.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.gtbase.GTListFragment;
import com.zalvavik.whitelabel.ui.adapter.FollowerAdapter;

import java.util.List;

public class UserListFragment extends GTListFragment
{
	/**
	 * Receiver for user-followed broadcasts. It stays null when no activity was attached in
	 * onCreate, and onDestroy checks for that before unregistering.
	 */
	private Receiver userFollowed;
	/* ==================================================================================
	 * ABSTRACT METHODS
	 * ================================================================================== */		
			
	@Override
	protected String[] getDataProjectionArray()
	{
		return getStringArray(R.array.projection_get_user_follower_list);
	}

	@Override
	protected String getDefaultEmptyText()
	{
		// check parent
		if(parent != null && parent instanceof UserListActivity && ((UserListActivity)parent).getKeywords() != null)
		{
			// Non-null keywords from a UserListActivity parent, even empty ones, select the
			// search-specific empty text.
			return getString(R.string.txt_empty_search_users);
		}
		else
		{
			return getString(R.string.txt_empty_users);
		}
	}

	@Override
	protected String getDefaultLoadingText()
	{
		return getString(R.string.txt_loading);
	}

	@Override
	protected int getDefaultItemLimit()
	{
		return getResources().getInteger(R.integer.setting_itemlimit_follower);
	}

	@Override
	protected boolean getData()
	{
		// The API is called only when the base class reports a fetch and the parent has a scope
		// type; either way the method returns the base result.
		boolean fetchingData = super.getData();	
		
		// Get data from the api
		if(fetchingData && listParent != null && listParent.getScopeType() != null)
		{
			String keywords = null;
			if (listParent instanceof UserListActivity)
			{
				// Keywords are read only from a UserListActivity parent; other parents fetch with
				// null keywords.
				keywords = ((UserListActivity)listParent).getKeywords();
			}
			api.getUserList(listParent.getScopeType(), listParent.getScopeId(), keywords);
		}
		
		return fetchingData;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		// Registration needs an attached activity; without one the receiver stays null and follow
		// broadcasts are not received.
		if(getLifecycleActivity()!=null) {
			userFollowed = new Receiver();
			IntentFilter userFollowedFilter = new IntentFilter("com.zalvavik.USER_FOLLOWED");
			ContextCompat.registerReceiver(getLifecycleActivity(), userFollowed, userFollowedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
    }

	@Override
	public void onDestroy() {
		// Unregisters from the activity it was registered with, before the base teardown runs.
		if(getLifecycleActivity()!=null && userFollowed!=null) getLifecycleActivity().unregisterReceiver(userFollowed);
		super.onDestroy();
	}

	@Override
	protected GTListAdapter getNewAdapter(List<MultiMap> dataList)
	{
		// Rows use the follower layout and the same projection that getDataProjectionArray
		// returns, with this fragment passed as the last argument.
		return new FollowerAdapter(parent, R.layout.follower_list_item, dataList, getDataProjectionArray(), this);
	}

	@Override
	protected void onListItemSelected(MultiMap item)
	{
		// The row's ID field is the user id used for either destination.
		String userID = item.getString(FollowerAdapter.ID);
		
		// Redirect the user to the profile depending on your app
		if (getResources().getBoolean(R.bool.setting_other_user_profile_show_activity))
		{
			// Goto user profile activities list
			Bundle projectActivityParams = CompletionListActivity.generateParameterBundle(APIConnector.ListScope.USER, userID, APIConnector.ListScope.BUNDLE, String.valueOf(App.getBundleId()), false, true, true);
			// The completion list is scoped to the user, with the current App bundle id as a
			// BUNDLE subscope.
			gotoActivity(CompletionListActivity.class, projectActivityParams);
		}
		else
		{
			// Goto simple user profile
			gotoActivity(UserProfilePagerActivity.class, UserProfilePagerActivity.generateParameterBundle(userID));
		}
	}
	
	/* ==================================================================================
	 * LISTENERS
	 * ================================================================================== */	

	@Override
	public void onClick(View view)
	{
		super.onClick(view);
		
		// Get the item view for this click
		int viewId = view.getId();
		// Row views carry their list position as an Integer tag, which isListItem checks before
		// the cast below.
		Object tag = view.getTag();

		if(isListItem(tag))
		{
			// Get the item in the list associated with this click
			ListView listView = getListView();
			int itemIndex = (Integer)tag;
			
			@SuppressWarnings("unchecked")
			MultiMap item = (MultiMap)listView.getItemAtPosition(itemIndex);
			if(item == null)
			{
				return;
			}
			// Handle the click accordingly
			if(viewId == R.id.btUserFollow && item.getString(FollowerAdapter.ID) != null)
			{
				// Follow runs only when the follow button was tapped on a row with a user id; the
				// row is updated without waiting for the API reply.
				FollowerAdapter followerAdapter = (FollowerAdapter)getListAdapter();
				followerAdapter.hideFollowButton(itemIndex);
				api.doFollow(item.getString(FollowerAdapter.ID),String.valueOf(App. getBundleId()));
				// Update view to reflect it
				followerAdapter.updateFollowStatus(itemIndex, true);
			}
		}
	}

	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast carries userId and an optional followed flag, which defaults to true
			// when absent.
			String userId = intent.getExtras().getString("userId");
			if(userId!=null && getListView()!=null) {
				ListView listView = getListView();
				if (listView == null) {
					return;
				}
				// Linear scan of the list; only the first row with a matching id is updated, then
				// the loop stops.
				for (int i = 0; i < listView.getCount(); i++) {
					@SuppressWarnings("unchecked")
					MultiMap item = (MultiMap) listView.getItemAtPosition(i);
					if (item.getString(FollowerAdapter.ID) != null && item.getString(FollowerAdapter.ID).equals(userId)) {
						FollowerAdapter followerAdapter = (FollowerAdapter) getListAdapter();
						followerAdapter.hideFollowButton(i);
						followerAdapter.updateFollowStatus(i, intent.getBooleanExtra("followed", true));
						break;
					}
				}
			}
		}
	}
}
