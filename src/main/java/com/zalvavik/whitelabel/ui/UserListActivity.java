/*
 * Base host for searchable user lists. setupFragments sets the content and title from two
 * overridable methods. Search intents arriving at onCreate or onNewIntent set keywords, which
 * getKeywords hands to the list fragment. TeamListActivity reuses it with its own layout, title
 * and menu rule.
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
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListActivity;
import com.zalvavik.whitelabel.gtbase.GTListFragment;
import com.zalvavik.whitelabel.ui.exception.NegligentParentException;
import com.zalvavik.whitelabel.util.ComponentUtil;

/**
 * Hosts the player list of a scope, with a search; the keywords of the last search are read by
 * the list fragment.
 */
public class UserListActivity extends GTListActivity {

    /**
     * Null until a search arrives; later non-search intents keep the last keywords.
     */
    protected String keywords = null;

    @Override
    protected void setupFragments(FragmentManager fragMgr) {
        super.setupFragments(fragMgr);
        // The layout and title come from overridable methods, so subclasses change them without
        // overriding setupFragments.
        this.setContentView(this.getContentLayoutId());
        this.setABTitle(this.getString(this.getTitleResId()));
    }

    protected int getContentLayoutId() {
        return R.layout.user_list;
    }

    protected int getTitleResId() {
        return R.string.title_players;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The starting intent may itself be a search.
        this.handleIntent(this.getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A search delivered to the running activity sets the keywords and reloads the list.
        this.handleIntent(intent);
        this.refreshList();
    }

    protected void refreshList() {
        // Only a GTListFragment in frgSearchList is refreshed; any other fragment, or none, is
        // left alone.
        Fragment fragment = this.getSupportFragmentManager()
                .findFragmentById(R.id.frgSearchList);
        if (fragment instanceof GTListFragment) {
            ((GTListFragment) fragment).refresh();
        }
    }

    /**
     * Takes keywords only from ACTION_SEARCH intents, and shows them above the list.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            this.keywords = intent.getStringExtra(SearchManager.QUERY);
        }
        TextView view = (TextView) this.findViewById(R.id.txtSearchQuery);
        // Empty or null keywords hide the query line and clear its text.
        boolean shouldDisplay = !TextUtils.isEmpty(this.keywords);
        ComponentUtil.setVisibility(view, shouldDisplay ? View.VISIBLE : View.GONE);
        ComponentUtil.setText(view, shouldDisplay ? this.keywords : "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.menu_search_users, menu);
        // Always shows the search menu; a subclass can override this to withhold it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.option_search_users) {
            // onSearchRequested starts the platform search UI; handleIntent reads a query only
            // from ACTION_SEARCH intents.
            this.onSearchRequested();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemSelected(MultiMap data) throws NegligentParentException {
        // Rows are handled by the list fragment.
        throw new NegligentParentException();
    }

    public String getKeywords() {
        // Read by TeamListFragment when it builds its request.
        return this.keywords;
    }
}
