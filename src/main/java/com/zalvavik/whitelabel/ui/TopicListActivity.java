/*
 * Hosts the topic list screen: it builds and reads parameter bundles that carry the list scope, a
 * subtitle and optional string filters, shows the menu groups the active list fragment supports,
 * and offers to resume a topic or challenge when a checkpoint broadcast arrives. onCreate unpacks
 * the intent extras before calling the superclass, so filters is already set when the superclass's
 * onCreate runs. A receiver registered in onCreate stays live until onDestroy unregisters it;
 * while it is registered, each broadcast with a positive topic or challenge id opens a yes/no
 * dialog whose yes button navigates to that item. onResume makes the list fragment refresh its
 * cards each time the screen comes back.
 */
package com.zalvavik.whitelabel.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.gtbase.GTDetailActivity;
import com.zalvavik.whitelabel.gtbase.GTListActivity;
import com.zalvavik.whitelabel.ui.exception.NegligentParentException;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Map;

public class TopicListActivity extends GTListActivity {
	/**
	 * Category filter key, copied from the shared connection URL filter constants.
	 */
	public static final String FILTER_CATEGORY = C.connection.url.filter.category;

	/**
	 * Optional string filters for the topic request; stays null unless the parameter bundle
	 * carried a Serializable map under "list.filters".
	 */
	protected Map<String, String> filters = null;

    /**
     * Holds the menu from the last onCreateOptionsMenu call only while it has visible items, and
     * null otherwise.
     */
    public Menu menu;

	/*
		receives resume checkpoint broadcasts and offers to resume the topic or challenge
	 */
	private ResumeCheckpoint resumeCheckpoint;

	/*
		for analytics
	 */
	@Override
    protected String getAnalyticsScreenName() {
        // The screen name depends on the list scope: USER and BUNDLE map to their own analytics
        // keys, and any other scope or a null scope gives null.
        APIConnector.ListScope listScope = getScopeType();

        if (listScope != null) {
            switch (listScope) {
                case USER:
                    return getString(R.string.analytics_key_view_user_topics);
                case BUNDLE:
                    return getString(R.string.analytics_key_view_list_topics);
            }
        }

        return null;
    }

	@Override
    protected void setupFragments(FragmentManager fragmentManager) {
        super.setupFragments(fragmentManager);
        // The content view is set only after the superclass has run its own fragment setup.
        setContentView(R.layout.list_topic);
    }

	/* ==================================================================================
	 * PARAM BUNDLE
	 * ================================================================================== */

	public static Bundle generateParameterBundle(APIConnector.ListScope scopeType, String scopeId) {
		// The cast selects the Map overload, because a bare null would match both the String and
		// the Map three-argument overloads.
		return generateParameterBundle(scopeType, scopeId, (Map<String, String>) null);
	}

	public static Bundle generateParameterBundle(APIConnector.ListScope scopeType, String scopeId, String listSubtitle) {
		return generateParameterBundle(scopeType, scopeId, listSubtitle, null);
	}

	public static Bundle generateParameterBundle(APIConnector.ListScope scopeType, String scopeId, Map<String, String> filters) {
		return generateParameterBundle(scopeType, scopeId, null, filters);
	}

	public static Bundle generateParameterBundle(APIConnector.ListScope scopeType, String scopeId, String listSubtitle, Map<String, String> filters) {
		Bundle paramBundle = GTListActivity.generateParameterBundle(scopeType, scopeId, listSubtitle);
		// Filters are stored only when the map instance is Serializable, e.g. a HashMap; a null
		// map or a non-serializable one is left out silently, and unpackParamBundle then leaves
		// filters null.
		if (filters instanceof Serializable) {
			paramBundle.putSerializable("list.filters", (Serializable) filters);
		}

		return paramBundle;
	}

	/* ==================================================================================
	 * INITIALIZATION
	 * ================================================================================== */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Extras are unpacked before super.onCreate, so filters and the base list parameters are
		// in place before the superclass builds the screen.
		unpackParamBundle(intent.getExtras());

		super.onCreate(savedInstanceState);

		// The receiver keeps only a weak reference to this activity and uses it as the dialog's
		// context.
		resumeCheckpoint = new ResumeCheckpoint(this);
        IntentFilter filterResumeCheckpoint = new IntentFilter("com.zalvavik.RESUME_CHECKPOINT");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app; onDestroy
        // unregisters this same instance.
        ContextCompat.registerReceiver(this, resumeCheckpoint, filterResumeCheckpoint, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected boolean unpackParamBundle(Bundle paramBundle) {
		// A false result from the base unpacking is passed straight through, and filters are not
		// read.
		if (!super.unpackParamBundle(paramBundle)) {
			return false;
		}

		if (paramBundle.containsKey("list.filters")) {
			// Unchecked cast: the stored value is the Serializable map that
			// generateParameterBundle put under this key.
			filters = (Map<String, String>) paramBundle.getSerializable("list.filters");
		}

		return true;
	}

	/* ==================================================================================
	 * OPTIONS MENU
	 * ================================================================================== */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		// The project menu is inflated before the fragment manager check, so it is added even when
		// the method then returns false.
		inflater.inflate(R.menu.menu_project, menu);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// A missing fragment manager returns false, which tells the framework not to show the
		// menu.
		if (fragmentManager == null) {
			return false;
		}

		Fragment activeFragment = fragmentManager.findFragmentById(R.id.gameFrgList);

		// Groups are changed only for a TopicListFragment. The categories and refer-a-friend
		// groups follow what that fragment reports; for example, a null project referral hides
		// refer-a-friend.
		if (activeFragment instanceof TopicListFragment) {
			menu.setGroupVisible(R.id.mnuGrp_home, true);
			TopicListFragment topicFragment = (TopicListFragment) activeFragment;
			menu.setGroupVisible(R.id.mnuGrp_topic_categories, topicFragment.hasCategoriesList());
			menu.setGroupVisible(R.id.mnuGrp_refer_friend,topicFragment.getProjectReferral()!=null);
			menu.setGroupVisible(R.id.mnuGrp_logout, true);
		}

		// The menu is kept for later use only when at least one item in it is visible.
		if (menu.hasVisibleItems()) {
			this.menu = menu;
		} else {
			this.menu = null;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/* ==================================================================================
	 * LISTENERS
	 * ================================================================================== */

	@Override
	public void onListItemSelected(MultiMap item) throws NegligentParentException {
		// Item selection is not handled at this level; any call here throws
		// NegligentParentException.
		throw new NegligentParentException();
	}

	/* ==================================================================================
	 * PUBLIC METHODS - Getters
	 * ================================================================================== */

	/**
	 * Get the Map of filters to apply to the topic list request
	 */
	public Map<String, String> getFilters() {
		return filters;
	}

	/* ==================================================================================
	 * LIFECYCLE
	 * ================================================================================== */

	@Override
	public void onResume() {
		super.onResume();

		// Force the topic list cards to refresh.
		FragmentManager fragmentManager = getSupportFragmentManager();

		if (fragmentManager == null) {
			return;
		}

		// Only a TopicListFragment in the gameFrgList slot is refreshed; any other fragment, or no
		// fragment, is left alone.
		Fragment activeFragment = fragmentManager.findFragmentById(R.id.gameFrgList);

		if (activeFragment instanceof TopicListFragment) {
			((TopicListFragment) activeFragment).forceRefreshCards();
		}
	}

	@Override
	public void onDestroy() {
		// Reset the contact dialog values
		App.setContactEmail(null);
		// The null check skips unregistering when onCreate never created the receiver; both
		// cleanup steps run before super.onDestroy.
		if (resumeCheckpoint != null)
			unregisterReceiver(resumeCheckpoint);
		super.onDestroy();
	}

    private class ResumeCheckpoint extends BroadcastReceiver {
        /**
         * A weak reference does not by itself keep the activity reachable from the receiver.
         */
        private final WeakReference<TopicListActivity> activityWR;

        public ResumeCheckpoint(TopicListActivity activity) {
            activityWR = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // getInt returns 0 for a missing id, and 0 counts as no checkpoint.
            int nextChallengeId = intent.getExtras().getInt("nextChallengeId");
            final int nextTopicId = intent.getExtras().getInt("nextTopicId");

            // A topic checkpoint wins over a challenge checkpoint when both are set, and the
            // message names the one that yes opens.
            if (nextTopicId > 0 || nextChallengeId > 0) {
                // Example: topic 12 with challenge 7 shows the topic message, and yes opens
                // TopicActivity for "12"; challenge 7 alone shows the challenge message instead.
                AlertDialog.Builder builder = new AlertDialog.Builder(activityWR.get());
                builder.setMessage(getResources().getString(
                        nextTopicId > 0 ? R.string.dialog_title_resume_topic_checkpoint : R.string.dialog_title_resume_challenge_checkpoint))
                    .setPositiveButton(getResources().getString(R.string.dialog_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if(nextTopicId>0) {
                                    String topicId = String.valueOf(nextTopicId);

                                    Bundle resumeTopic = GTDetailActivity.generateParameterBundle(topicId);
                                    // The topic id is also stored under the app's key_id string
                                    // key, next to the detail bundle's own parameters.
                                    resumeTopic.putString(getString(R.string.key_id), topicId);
                                    gotoActivity(TopicActivity.class, resumeTopic);
                                } else if (nextChallengeId>0){
                                    String challengeId = String.valueOf(nextChallengeId);
                                    // Reached only when the topic id is 0 or less, so the
                                    // challenge profile opens with the challenge id as text.
                                    gotoActivity(ChallengeProfileActivity.class, ChallengeProfileActivity.generateParameterBundle(challengeId));
                                }
                            }
                        }).setNegativeButton(getResources().getString(R.string.dialog_no),
                            new DialogInterface.OnClickListener() {
                                // No does nothing beyond the dialog's default dismissal.
                                public void onClick(DialogInterface dialog, int id) {}
                            }).create().show();
            }
        }
    }
}
