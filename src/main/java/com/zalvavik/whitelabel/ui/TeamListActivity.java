/*
 * Adds team creation and an optional search to the user list host. The layout and title overrides
 * feed UserListActivity's setupFragments, and the list fragment reads the search keywords from
 * this activity. The create button opens PopupWebviewActivity on the server's team-create page for
 * this scope and sends the authorization header. A com.zalvavik.TEAM_CREATED broadcast then makes
 * the receiver reload the list through refreshList; the receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.zalvavik.whitelabel.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.util.URLUtil;

import java.util.HashMap;

/**
 * Hosts the team list of a scope; it searches like the player list when team search is allowed.
 * Its button opens the server's team-creation page, and the list reloads once a team is created.
 */
public class TeamListActivity extends UserListActivity {

    /**
     * Reloads the team list whenever a team-created broadcast arrives. It is registered as not
     * exported, so broadcasts from other apps do not reach it.
     */
    private final BroadcastReceiver teamCreated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContextCompat.registerReceiver(this, teamCreated, new IntentFilter("com.zalvavik.TEAM_CREATED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        findViewById(R.id.btnTeamCreate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scope id goes into the query under the name in web_url_param_bundle_id.
                // URLUtil.buildUrl joins it with the scheme, domain and team-create action.
                HashMap<String, Object> params = new HashMap<>();
                params.put(getString(R.string.web_url_param_bundle_id), getScopeId());
                Bundle b = new Bundle();
                b.putString(PopupWebviewActivity.WEBVIEW_URL, URLUtil.buildUrl(getString(R.string.web_url_scheme),
                        getString(R.string.web_url_domain), getString(R.string.web_url_action_team_create), params));
                b.putBoolean(PopupWebviewActivity.WEBVIEW_AUTHORIZATION_HEADER, true);
                b.putBoolean("TEAMCREATE", true);
                gotoActivity(PopupWebviewActivity.class, b);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy, pairing the registration made in onCreate.
        unregisterReceiver(teamCreated);
        super.onDestroy();
    }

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
        // When team search is not allowed, the && stops before super is called, so no search menu
        // is inflated and returning false hides the menu.
        return C.optionsMenu.allowTeamSearch && super.onCreateOptionsMenu(menu);
    }
}
