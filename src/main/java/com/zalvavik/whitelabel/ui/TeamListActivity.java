package com.zalvavik.whitelabel.ui;

import android.view.Menu;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.constant.C;

/**
 * Hosts the team list of a scope; it searches like the player list when team search is allowed.
 */
public class TeamListActivity extends UserListActivity {

    @Override
    protected int getContentLayoutId() {
        return R.layout.team_list;
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_teams;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return C.optionsMenu.allowTeamSearch && super.onCreateOptionsMenu(menu);
    }
}
