/*
 * Lists the followers, followed users or friends of the current scope, optionally narrowed by the
 * activity's search keywords, and lets the user follow people from the list. onCreate copies the
 * mode from FollowerListActivity's static flags, sets the action-bar title and registers a
 * broadcast receiver. getData chooses between the friend request and the follower request.
 * onDestroy unregisters the receiver. Follow buttons and the receiver both update rows through
 * FollowerAdapter by list position, so a follow broadcast sent while this fragment exists also
 * shows here.
 */
package com.zalvavik.whitelabel.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.gtbase.GTListFragment;
import com.zalvavik.whitelabel.ui.adapter.FollowerAdapter;

import java.util.List;

public class FollowerListFragment extends GTListFragment {
    
    /**
     * Created and registered in onCreate only when a lifecycle activity exists. onDestroy
     * unregisters it under the same condition.
     */
    private Receiver userFollowed;
    
    private boolean viewFollowing = false;
    
    private boolean viewFriend = false;
    
    private String keywords = null;
    
    @Override
    protected String getAnalyticsScreenName() {
        return this.getString(R.string.analytics_key_view_followers);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The mode is read before super.onCreate, and the title chosen below depends on it.
        this.viewFollowing = FollowerListActivity.isViewFollowing();
        this.viewFriend = FollowerListActivity.isViewFriend();
        super.onCreate(savedInstanceState);
        if (this.parent instanceof FollowerListActivity) {
            // viewFollowing is checked before viewFriend, and with neither set the followers title
            // is used. A title is set only when the parent is a FollowerListActivity.
            if (this.viewFollowing) {
                this.listParent.setABTitle(
                        this.getString(R.string.title_following)
                );
            } else if (this.viewFriend) {
                this.listParent.setABTitle(
                        this.getString(R.string.title_friends)
                );
            } else {
                this.listParent.setABTitle(
                        this.getString(R.string.title_followers)
                );
            }
        }
        if (this.getLifecycleActivity() != null) {
            this.userFollowed = new Receiver();
            IntentFilter filter
                    = new IntentFilter("com.zalvavik.USER_FOLLOWED");
            // The receiver listens for the USER_FOLLOWED action through the hosting activity until
            // onDestroy.
            this.getLifecycleActivity().registerReceiver(this.userFollowed,
                    filter);
        }
    }
    
    @Override
    protected String[] getDataProjectionArray() {
        return this.getStringArray(
                R.array.projection_get_user_follower_list);
    }
    
    @Override
    protected String getDefaultEmptyText() {
        // The search-specific empty text applies only to a search; otherwise the generic text is
        // used.
        if (this.parent != null && this.parent instanceof FollowerListActivity) {
            FollowerListActivity activity = (FollowerListActivity) this.parent;
            if (activity.getKeywords() != null)
                return this.getString(R.string.txt_empty_search_users);
        }
        return this.getString(R.string.txt_empty_users);
    }
    
    @Override
    protected String getDefaultLoadingText() {
        return this.getString(R.string.txt_loading);
    }
    
    @Override
    protected int getDefaultItemLimit() {
        // The page size comes from an integer resource rather than the base default.
        return this.getResources()
                .getInteger(R.integer.setting_itemlimit_follower);
    }
    
    @Override
    protected boolean getData() {
        boolean success = super.getData();
        if (success) {
            String keywords = null;
            // Keywords are taken only from a FollowerListActivity parent. Otherwise the request
            // carries null.
            if (this.listParent instanceof FollowerListActivity) {
                keywords = ((FollowerListActivity) this.listParent)
                        .getKeywords();
            }
            // viewFriend is checked first, and friend mode does not use viewFollowing. Otherwise
            // viewFollowing is passed on to the follower-list request together with the scope and
            // the keywords.
            if (this.viewFriend) {
                this.api.getUserFriendList(this.listParent.getScopeType(),
                        this.listParent.getScopeId(), keywords);
            } else {
                this.api.getUserFollowerList(this.viewFollowing,
                        this.listParent.getScopeType(),
                        this.listParent.getScopeId(), keywords);
            }
        }
        return success;
    }
    
    @Override
    protected GTListAdapter getNewAdapter(List<MultiMap> objects) {
        return new FollowerAdapter(this.parent, R.layout.follower_list_item,
                objects, this.getDataProjectionArray(), this);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }
    
    @Override
    protected void onListItemSelected(MultiMap data) {
        // Routes the same way as FollowerHeaderListFragment, except that the profile bundle gets
        // an extra true argument.
        String id = data.getString(FollowerAdapter.ID);
        
        if (
                this.getResources()
                        .getBoolean(R.bool.setting_other_user_profile_show_activity)
                ) {
            this.gotoActivity(CompletionListActivity.class,
                    CompletionListActivity.generateParameterBundle(
                            APIConnector.ListScope.USER, id,
                            APIConnector.ListScope.BUNDLE,
                            String.valueOf(App.getBundleId()),
                            false,
                            true,
                            true));
        } else {
            this.gotoActivity(UserProfilePagerActivity.class,
                    UserProfilePagerActivity.generateParameterBundle(id, true));
        }
    }
    
    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        Object tag = view.getTag();
        
        if (this.isListItem(tag)) {
            ListView list = this.getListView();
            int position = (Integer) tag;
            // The tag position is used as the list position directly, with no header offset.
            MultiMap item = (MultiMap) list.getItemAtPosition(position);
            
            if (item == null) {
                return;
            }
            
            if (id == R.id.btUserFollow) {
                if (item.getString(FollowerAdapter.ID) == null) {
                    return;
                }
                FollowerAdapter adapter
                        = (FollowerAdapter) this.getListAdapter();
                
                // The button is hidden and the row marked as followed right after doFollow is
                // called. The adapter uses the same position as the list.
                adapter.hideFollowButton(position);
                
                this.api.doFollow(item.getString(FollowerAdapter.ID),
                        String.valueOf(App.getBundleId()));
                
                adapter.updateFollowStatus(position, true);
            }
        }
    }
    
    /**
     * Handles follow broadcasts by finding the first row whose ID equals the broadcast userId and
     * updating only that row.
     */
    private class Receiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Nothing happens without a userId or while no list view exists.
            String userId = extras.getString("userId");
            
            if (userId != null && FollowerListFragment.this.getListView() != null) {
                ListView list = FollowerListFragment.this.getListView();
                
                if (list == null) {
                    return;
                }
                
                // Mark the followed user in the list, if shown
                for (int i = 0; i < list.getCount(); i++) {
                    MultiMap item = (MultiMap) list.getItemAtPosition(i);
                    // Rows without an ID are skipped.
                    if (item.getString(FollowerAdapter.ID) != null) {
                        if (item.getString(FollowerAdapter.ID)
                                .equals(userId)) {
                            FollowerAdapter adapter
                                    = (FollowerAdapter) FollowerListFragment.this
                                    .getListAdapter();
                            
                            adapter.hideFollowButton(i);
                            
                            // The followed extra defaults to true, so a broadcast without it marks
                            // the user as followed. Returning after the first match leaves any
                            // later row with the same ID unchanged.
                            adapter.updateFollowStatus(i,
                                    intent.getBooleanExtra("followed", true));
                            
                            return;
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // Unregisters only when both the activity and the receiver exist, which matches the
        // condition used for registration in onCreate.
        if (this.getLifecycleActivity() != null
                && this.userFollowed != null) {
            this.getLifecycleActivity()
                    .unregisterReceiver(this.userFollowed);
        }
        super.onDestroy();
    }
}
