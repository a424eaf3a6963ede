/*
 * Shows a user's follower or following list in a list that may carry a header row, and lets the
 * user follow someone straight from a row. onCreate copies the list mode from
 * FollowerListActivity's static flags. getData passes the mode to the follower-list request, but
 * only after the base class reports success. Row taps open either a completion list or a profile,
 * chosen by a boolean resource. Follow buttons update their row at once.
 */
package com.zalvavik.whitelabel.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTHeaderListFragment;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.ui.adapter.FollowerAdapter;
import com.zalvavik.whitelabel.ui.adapter.FollowerHeaderListAdapter;

import java.util.List;

public abstract class FollowerHeaderListFragment extends
        GTHeaderListFragment {
    
    private boolean viewFollowing = false;
   
    private boolean viewFriend = false;
    
    @Override
    protected String[] getDataProjectionArray() {
        return getStringArray(
                R.array.projection_get_user_follower_list);
    }
    
    /**
     * The adapter type follows hasHeader. Both adapters get the same row layout, the same
     * projection and this fragment as the callback target.
     */
    @Override
    protected GTListAdapter getNewAdapter(List<MultiMap> objects) {
        if (this.hasHeader())
            return new FollowerHeaderListAdapter(this.parent,
                    R.layout.follower_list_item, objects,
                    this.getDataProjectionArray(),
                    this);
        else
            return new FollowerAdapter(this.parent,
                    R.layout.follower_list_item, objects,
                    this.getDataProjectionArray(),
                    this);
    }
    
    /**
     * Both flags are copied from the activity's static state before super.onCreate, so they
     * already hold the current mode when the base setup runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.viewFriend = FollowerListActivity.isViewFriend();
        this.viewFollowing = FollowerListActivity.isViewFollowing();
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected String getDefaultEmptyText() {
        return this.getString(R.string.txt_empty_users);
    }
    
    @Override
    protected String getDefaultLoadingText() {
        return this.getString(R.string.txt_loading);
    }
    
    /**
     * The request is issued only when the base getData returns true. The last argument is null
     * where FollowerListFragment passes its search keywords, so this list is never narrowed by a
     * search.
     */
    @Override
    protected boolean getData() {
        boolean success = super.getData();
        if (success) {
            this.api.getUserFollowerList(this.viewFollowing,
                    this.listParent.getScopeType(),
                    this.listParent.getScopeId(), null);
        }
        return success;
    }
    
    @Override
    protected void onListItemSelected(MultiMap data) {
        String id = data.getString(FollowerAdapter.ID);
        
        // The boolean resource picks the destination. When it is true, the user's completions
        // within the current app bundle open. Otherwise the profile pager opens, built with the
        // one-argument bundle overload.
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
                    UserProfilePagerActivity.generateParameterBundle(id));
        }
    }
    
    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        Object tag = view.getTag();
        
        if (this.isListItem(tag)) {
            ListView list = this.getListView();
            // The row's tag holds its position without the header. For example, with a header, tag
            // 2 reads list position 3.
            int position = (Integer) tag;
            // The header row shifts list positions by one
            MultiMap item = (MultiMap) list.getItemAtPosition(position
                    + (this.hasHeader() ? 1 : 0));
            
            if (item == null) {
                return;
            }
            
            if (id == R.id.btUserFollow) {
                if (item.getString(FollowerAdapter.ID) == null) {
                    return;
                }
                FollowerAdapter adapter
                        = (FollowerAdapter) this.getListAdapter();
                
                // Adapter calls use the unshifted tag position. The row is marked as followed
                // right after doFollow is called, without checking any result in this method.
                adapter.hideFollowButton(position);
                
                this.api.doFollow(item.getString(FollowerAdapter.ID),
                        String.valueOf(App.getBundleId()));
                
                adapter.updateFollowStatus(position, true);
            }
        }
    }
    
    public boolean isViewFollowing() {
        return this.viewFollowing;
    }
    
    public void setViewFollowing(boolean viewFollowing) {
        this.viewFollowing = viewFollowing;
    }
}
