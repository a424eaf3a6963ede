/*
 * Shows the user's notifications as a list and, when one is tapped, opens the screen that matches
 * its type. onCreate fills the static TYPE_ strings from string resources. getData asks the API
 * for the user's notifications once the base class reports it loaded, and getNewAdapter binds rows
 * through NotificationAdapter using the notification projection. onListItemSelected compares each
 * row's type against those static strings, so it depends on onCreate having run first; before that
 * every TYPE_ value is null and no branch matches.
 */
package com.zalvavik.whitelabel.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTDetailActivity;
import com.zalvavik.whitelabel.gtbase.GTListActivity;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.gtbase.GTListFragment;
import com.zalvavik.whitelabel.ui.adapter.NotificationAdapter;

import java.util.List;

public class NotificationListFragment extends GTListFragment {

	/**
	 * These are filled from resources in onCreate rather than at class load, because getString
	 * needs a context. They stay null until then, and all instances share them.
	 */
	public static String TYPE_USER = null;
	public static String TYPE_CLAIM = null;
	public static String TYPE_CHALLENGE = null;
	public static String TYPE_GAME = null;
	public static String TYPE_TEAM = null;
	public static String TYPE_THREAD_TOPIC = null;
	public static String TYPE_THREAD_CHALLENGE = null;
	public static String TYPE_THREAD_COMPLETION = null;

	@Override
	protected String getAnalyticsScreenName() {
		return getString(R.string.analytics_key_view_notifications);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TYPE_USER = getString(R.string.type_user);
		TYPE_CLAIM = getString(R.string.type_claim);
		TYPE_CHALLENGE = getString(R.string.type_challenge);
		TYPE_GAME = getString(R.string.type_game);
		TYPE_TEAM = getString(R.string.type_team);
		TYPE_THREAD_TOPIC = getString(R.string.type_thread_topic);
		TYPE_THREAD_CHALLENGE = getString(R.string.type_thread_challenge);
		TYPE_THREAD_COMPLETION = getString(R.string.type_thread_completion);
	}

	@Override
	protected String[] getDataProjectionArray()
	{
		return getStringArray(R.array.projection_get_notification_list);
	}

	@Override
	protected boolean getData() {
		// The notification request is sent only when the base class reports success; otherwise
		// false is passed back unchanged.
		boolean loaded = super.getData();

		if (loaded) {
			api.getUserNotifications();
		}

		return loaded;
	}

	@Override
	protected GTListAdapter getNewAdapter(List<MultiMap> dataRows) {
		return new NotificationAdapter(parent,
				R.layout.notification_list_item, dataRows,
				getDataProjectionArray(), this);
	}

	@Override
	protected String getDefaultEmptyText() {
		return getString(R.string.txt_empty_notifications);
	}

	@Override
	protected String getDefaultLoadingText() {
		return getString(R.string.txt_loading);
	}

	@Override
	protected int getDefaultItemLimit() {
		return getResources()
				.getInteger(R.integer.setting_itemlimit_notifications);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	protected void onListItemSelected(MultiMap dataItem) {
		// get the relevant information
		String id = dataItem.getString(NotificationAdapter.ID);
		String type = dataItem.getString(NotificationAdapter.TYPE);
		// A row without a type opens nothing.
		if (type == null) {
			return;
		}
		String content = dataItem.getString(NotificationAdapter.CONTENT);
		// This is a case-sensitive substring test. Content such as "left a comment on your game"
		// sends game, challenge and claim notifications to their comment list instead of their
		// profile, while "Comment added" does not match.
		boolean gotoComments = content != null && content.contains("comment");

		// do the appropriate action depending on notification type
		if (type.equals(TYPE_GAME)) {
			if (gotoComments) {
				gotoActivity(CommentListActivity.class,
						GTListActivity.generateParameterBundle(
								APIConnector.ListScope.GAME, id));
			} else {
				gotoActivity(TopicActivity.class,
						GTDetailActivity.generateParameterBundle(id));
			}
		} else if (type.equals(TYPE_CHALLENGE)) {
			if (gotoComments) {
				gotoActivity(CommentListActivity.class,
						GTListActivity.generateParameterBundle(
								APIConnector.ListScope.CHALLENGE, id));
			} else {
				gotoActivity(ChallengeProfileActivity.class,
						ChallengeProfileActivity.generateParameterBundle(id));
			}
		} else if (type.equals(TYPE_CLAIM)) {
			if (gotoComments) {
				gotoActivity(CommentListActivity.class,
						GTListActivity.generateParameterBundle(
								APIConnector.ListScope.CLAIM, id));
			} else {
				gotoActivity(CompletionProfileActivity.class,
						CompletionProfileActivity.generateParameterBundle(id));
			}
		} else if (type.equals(TYPE_USER)) {
            // A build setting picks the screen for a user notification. With it on, the user's
            // completion list scoped to the current bundle opens; with it off, the user's profile
            // pager opens.
            if (getResources().getBoolean(R.bool.setting_other_user_profile_show_activity)){
                gotoActivity(CompletionListActivity.class,
                        CompletionListActivity.generateParameterBundle(
                                APIConnector.ListScope.USER,
								id,
                                APIConnector.ListScope.BUNDLE,
								String.valueOf(App.getBundleId()),
                                false,
                                true,
                                true));
            } else {
                gotoActivity(UserProfilePagerActivity.class,
                        UserProfilePagerActivity.generateParameterBundle(id));
            }
        } else if (type.equals(TYPE_TEAM)) {
            // Switches the app-wide bundle id to the row's BUNDLE_ID before the team profile
            // opens.
            App.setBundleId(dataItem.getInt(NotificationAdapter.BUNDLE_ID));
			gotoActivity(TeamProfileActivity.class,
					TeamProfileActivity.generateParameterBundle(id));
		} else if (type.equals(TYPE_THREAD_TOPIC)) {
			// Thread notifications go straight to the comment threads of the game, challenge or
			// claim scope, whatever the content says.
			gotoActivity(CommentThreadListActivity.class,
					CommentThreadListActivity.generateParameterBundle(
							APIConnector.ListScope.GAME, id));
		} else if (type.equals(TYPE_THREAD_CHALLENGE)) {
			gotoActivity(CommentThreadListActivity.class,
					CommentThreadListActivity.generateParameterBundle(
							APIConnector.ListScope.CHALLENGE, id));
		} else if (type.equals(TYPE_THREAD_COMPLETION)) {
			gotoActivity(CommentThreadListActivity.class,
					CommentThreadListActivity.generateParameterBundle(
							APIConnector.ListScope.CLAIM, id));
		}
	}
}
