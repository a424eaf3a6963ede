/*
 * Hosts the follower screen. It reads the list mode and an optional nav-up flag from the intent,
 * tracks search keywords across search intents and saved state, and shows the active query in a
 * text view. Callers build the intent extras with generateParameterBundle, which also sets the
 * static mode flags at once. A new intent updates the keywords and asks the follower fragment to
 * reload.
 */
package com.zalvavik.whitelabel.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListActivity;
import com.zalvavik.whitelabel.ui.exception.NegligentParentException;
import com.zalvavik.whitelabel.util.ComponentUtil;

/**
 * Hosts the follower, following or friend list; the list mode travels in the intent, and from
 * there to the fragment in static fields.
 */
public class FollowerListActivity extends GTListActivity {
    
    private static final String KEY_KEYWORDS
            = "keywords";
    
    /**
     * Static and shared by all instances; set by generateParameterBundle, set again from the
     * intent in onCreate before the fragment reads it, and cleared in onDestroy.
     */
    private static boolean viewFollowing;
    
    private static boolean viewFriend;
    
    /**
     * Search keywords, where null means no search. They are restored from saved state in onCreate
     * and replaced by ACTION_SEARCH queries in handleIntent. FollowerListFragment reads them to
     * narrow its request and to pick its empty text.
     */
    protected String keywords = null;
    
    @Override
    protected String getAnalyticsScreenName() {
        return this.getString(R.string.analytics_key_view_followers);
    }
    
    /**
     * Writes the mode both to the statics and to the bundle. Because onCreate reads the extras
     * back into the statics, the mode still arrives after onDestroy has reset them.
     */
    public static Bundle generateParameterBundle(
            APIConnector.ListScope type,
            String id,
            boolean follow,
            boolean friend) {
        Bundle b = GTListActivity.generateParameterBundle(type, id);
        viewFollowing = follow;
        viewFriend = friend;
        b.putBoolean("viewFollowing", follow);
        b.putBoolean("viewFriend", friend);
        return b;
    }
    
    /**
     * Works like the four-argument form, plus ignoreNavUp, which onCreate copies to
     * this.ignoreNavUp.
     */
    public static Bundle generateParameterBundle(
            APIConnector.ListScope type,
            String id,
            boolean follow,
            boolean friend,
            boolean ignoreNavUp) {
        Bundle b = GTListActivity.generateParameterBundle(type, id);
        viewFollowing = follow;
        viewFriend = friend;
        b.putBoolean("viewFollowing", follow);
        b.putBoolean("viewFriend", friend);
        b.putBoolean("ignoreNavUp", ignoreNavUp);
        return b;
    }
    
    @Override
    protected void setupFragments(FragmentManager fragMgr) {
        super.setupFragments(fragMgr);
        this.setContentView(R.layout.follower_list);
    }
    
    @Override
    public void onListItemSelected(MultiMap data)
            throws NegligentParentException {
        throw new NegligentParentException();
    }
    
    @Override
    public void onDestroy() {
        // Once cleared, any later reader sees follower mode unless new extras or a bundle call set
        // the flags again.
        viewFollowing = false;
        viewFriend = false;
        super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.handleIntent(intent);
        // Only a FollowerListFragment in followerFrgList is refreshed, so the keywords just taken
        // from handleIntent apply to its next getData.
        Fragment fragment = this.getSupportFragmentManager()
                .findFragmentById(R.id.followerFrgList);
        if (fragment != null && fragment instanceof FollowerListFragment) {
            ((FollowerListFragment) fragment).refresh();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        // onSearchRequested opens the search UI. Its query comes back as an ACTION_SEARCH intent,
        // which handleIntent reads.
        if (id == R.id.option_search_users) {
            this.onSearchRequested();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null keywords are not stored. On restore the key is then missing, getString returns
        // null, and the screen stays without a search.
        if (this.keywords != null) {
            outState.putString(KEY_KEYWORDS, this.keywords);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The mode and the keywords are in place before super.onCreate, where a fragment that is
        // being recreated reads them.
        viewFollowing = this.getIntent().getBooleanExtra("viewFollowing", false);
        viewFriend = this.getIntent().getBooleanExtra("viewFriend", false);
        // Keywords saved by onSaveInstanceState are restored here. handleIntent later replaces
        // them only for an ACTION_SEARCH intent.
        if (savedInstanceState != null) {
            this.keywords = savedInstanceState.getString(KEY_KEYWORDS);
        }
        super.onCreate(savedInstanceState);
        this.handleIntent(this.getIntent());
        // getBoolean returns false when the key is absent, as it is with the four-argument
        // generateParameterBundle. So this step can only switch ignoreNavUp on.
        if (this.getIntent().getExtras().getBoolean("ignoreNavUp")) {
            this.ignoreNavUp = true;
        }
    }
    
    private void handleIntent(Intent intent) {
        // Intents that are not searches keep the current keywords.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            this.keywords = query;
        }
        TextView view = (TextView) this.findViewById(R.id.txtSearchQuery);
        if (view != null) {
            // Both null and empty keywords hide the view and clear its text. A query "cat" shows
            // the view with that text.
            boolean shouldDisplay = !TextUtils.isEmpty(this.keywords);
            ComponentUtil.setVisibility(view,
                    shouldDisplay ? View.VISIBLE : View.GONE);
            ComponentUtil.setText(view, shouldDisplay ? this.keywords : "");
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base menu is built first, and the user-search option is added on top.
        super.onCreateOptionsMenu(menu);
        
        this.getMenuInflater()
                .inflate(R.menu.menu_search_users, menu);
        
        return true;
    }
    
    public static boolean isViewFriend() {
        return viewFriend;
    }
    
    public static boolean isViewFollowing() {
        return viewFollowing;
    }
    
    public String getKeywords() {
        return this.keywords;
    }
    
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }
}
