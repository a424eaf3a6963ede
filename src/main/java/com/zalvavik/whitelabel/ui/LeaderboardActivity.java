/*
 * Hosts three leaderboard fragments (players, teams and groups) from the score_list layout and
 * switches between them with the options menu. Its parameters (team id and whether teams and
 * groups are offered) arrive in a Bundle built by generateParameterBundle, are unpacked before
 * super.onCreate and are written back in onSaveInstanceState. Static fields share state with
 * LeaderboardFragment: the topic list, the selected topic index and the current page; onCreate
 * resets the index and onDestroy drops the topic list. Each showFragment call sets the title and
 * the menu group to hide, then rebuilds the menu.
 */
package com.zalvavik.whitelabel.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListActivity;
import com.zalvavik.whitelabel.ui.exception.NegligentParentException;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardActivity extends GTListActivity {

    // used when we need to save & refresh the selected filter (topics)
    protected static int CURRENT_FILTERED_TOPIC_ID_INDEX = 0;
    /**
     * Index into fragments that getCurrentPagerFragment returns; it is static, so every instance
     * shares it.
     */
    private static int CURRENT_PAGE = 0;
    /**
     * Each entry is {id, title}; LeaderboardFragment fills it, and onDestroy sets it to null, so
     * readers must check for null.
     */
    protected static List<String[]> topics =new ArrayList<String[]>();
    protected static int CURRENT_TAB = 0;

    @Override
    protected String getAnalyticsScreenName()
    {
        // Only the BUNDLE scope reports a screen name; every other scope gives null.
        switch(getScopeType())
        {
            case BUNDLE: return getString(R.string.analytics_key_view_project_leaderboard_summary);
            default: return null;
        }
    }

    protected String teamId;
	protected boolean showTeams;
	protected boolean showGroups;

    /**
     * These constants are both the indices into fragments and the values stored in CURRENT_PAGE.
     */
    public static final int PLAYERS = 0;
    public static final int TEAMS = 1;
    public static final int GROUPS = 2;
    
    /**
     * The same keys serve the launch bundle and the saved instance state.
     */
    private static final String TEAM_ID = "score.teamId";
    private static final String SHOW_TEAMS = "score.showTeams";
    private static final String SHOW_GROUPS = "score.showGroups";
    private static final int FRAGMENT_COUNT = 3;
    /**
     * Set by showFragment and read by onCreateOptionsMenu; 0 hides nothing.
     */
    private int menuGroupToHide;
    
    /**
     * Same as the full overload with showGroups false.
     */
    public static Bundle generateParameterBundle(APIConnector.ListScope scope, String scope_id, String teamId, boolean showTeams)
    {
        return generateParameterBundle(scope, scope_id, teamId, showTeams, false);
    }
    public static Bundle generateParameterBundle(APIConnector.ListScope scope, String scope_id, String teamId, boolean showTeams, boolean showGroups)
    {
        Bundle bundle = GTListActivity.generateParameterBundle(scope, scope_id);
        // A team id of "0" counts as no team: it is not stored, so teamId stays null and onCreate
        // opens the PLAYERS view.
        if (teamId != null && !teamId.equals("0")) {
            bundle.putString(TEAM_ID, teamId);
        }
        bundle.putBoolean(SHOW_TEAMS, showTeams);
        bundle.putBoolean(SHOW_GROUPS, showGroups);
        return bundle;
    }
    
    @Override
    protected boolean unpackParamBundle(Bundle bundle)
    {
        // The keys are read only when the superclass accepts the bundle; missing keys give null
        // and false.
        boolean toReturn = super.unpackParamBundle(bundle);
        if (toReturn)
        {
            if (bundle!=null)
            {
                teamId = bundle.getString(TEAM_ID);
                showTeams = bundle.getBoolean(SHOW_TEAMS);
                showGroups = bundle.getBoolean(SHOW_GROUPS);
            }
        }
        return toReturn;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (teamId!=null) {
            outState.putString(TEAM_ID, teamId);
        }
        outState.putBoolean(SHOW_TEAMS, showTeams);
        outState.putBoolean(SHOW_GROUPS, showGroups);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A new leaderboard starts on the first tab of the whole project.
        CURRENT_TAB = 0;
        CURRENT_FILTERED_TOPIC_ID_INDEX = 0;
        // The parameters are unpacked before super.onCreate, so teamId, showTeams and showGroups
        // are already set when the superclass's creation work runs.
        Bundle parameters = getIntent().getExtras();
        unpackParamBundle(parameters);

        super.onCreate(savedInstanceState);

        // shows the team view when a team id was given
        int type = this.teamId != null ? TEAMS : PLAYERS;
        CURRENT_PAGE = type;

        // first time shown
        showFragment(type, false, true);
    }

    @Override
    public void showFragment(int index, boolean hasDetails, boolean refresh)
    {
        super.showFragment(index, hasDetails, refresh);

        int strId = 0;
        switch (index)
        {
            case PLAYERS:
                strId = R.string.title_leaderboard;
                if (showTeams)
                {
                    strId = R.string.title_leaderboard_player;
                }
                menuGroupToHide = R.id.mnuGrp_swap_to_players;
                break;
            case TEAMS:
                strId = R.string.title_leaderboard_team;
                menuGroupToHide = R.id.mnuGrp_swap_to_teams;
                break;
            case GROUPS:
                strId = R.string.title_leaderboard_group;
                menuGroupToHide = R.id.mnuGrp_swap_to_groups;
                break;
        }

        // sets activity action bar title
        if (strId>0) {
            setABTitle(getString(strId));
        }

        // Rebuilding the menu runs onCreateOptionsMenu again, so the new menuGroupToHide takes
        // effect.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void setupFragments(FragmentManager manager)
    {
        super.setupFragments(manager);

        // The array slots follow the PLAYERS, TEAMS and GROUPS indices, and each fragment is found
        // in the score_list layout just set.
        setContentView(R.layout.score_list);
        fragments = new Fragment[FRAGMENT_COUNT];
        fragments[PLAYERS] = manager.findFragmentById(R.id.frgScoreListUser);
        fragments[TEAMS] = manager.findFragmentById(R.id.frgScoreListTeam);
        fragments[GROUPS] = manager.findFragmentById(R.id.frgScoreListGroup);

        // With no team id the team fragment shows only the team view; with one it gets that id.
        // The group fragment is set up only when both teams and groups are enabled.
        if (showTeams)
        {
            if (fragments[TEAMS] instanceof LeaderboardTeamPagerFragment)
            {
                // tells fragment whether it shows only team leaderboard view
                if (teamId == null) {
                    ((LeaderboardTeamPagerFragment) fragments[TEAMS]).inTeamMode(true);
                }
                else {
                    ((LeaderboardTeamPagerFragment) fragments[TEAMS]).settings(true, teamId, false);
                }
                CURRENT_PAGE = TEAMS;
            }

            if (showGroups)
            {
                if (fragments[GROUPS] instanceof LeaderboardTeamPagerFragment)
                {
                    // tells fragments whether it shows only group leaderboard view
                    ((LeaderboardTeamPagerFragment) fragments[GROUPS]).settings(false, teamId, true);
                }
            }
        }
    }

    /**
     * Always throws; selecting a row at this level is not supported.
     */
    @Override
    public void onListItemSelected(MultiMap data) throws NegligentParentException
    {
        // this list item is not used anywhere; should never be called
        throw new NegligentParentException();
    }

    /**
     * The swap option for the current view is hidden, the teams option needs showTeams, and the
     * groups option needs both a team id and showGroups; for example showTeams true with no team
     * id hides the groups option.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_score, menu);

        if (menuGroupToHide > 0)
        {
            menu.setGroupVisible(menuGroupToHide, false);
        }
        if (!showTeams)
        {
            menu.setGroupVisible(R.id.mnuGrp_swap_to_teams, false);
        }

        if (teamId == null || !showGroups)
        {
            menu.setGroupVisible(R.id.mnuGrp_swap_to_groups, false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Players and teams first set CURRENT_PAGE, so reloadSettings acts on the new page, and
        // return true; groups only shows its fragment, leaves CURRENT_PAGE unchanged and falls
        // through to the superclass.
        switch (item.getItemId())
        {
            case R.id.option_players:
            {
                CURRENT_PAGE = PLAYERS;
                reloadSettings();
                    showFragment(PLAYERS, false, true);
                return true;
            }
            case R.id.option_teams:
            {
                CURRENT_PAGE = TEAMS;
                reloadSettings();
                showFragment(TEAMS, false, true);
                return true;
            }
            case R.id.option_groups:
            {
                showFragment(GROUPS, false, true);
                break;
            }
            default:
               break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the fragment for CURRENT_PAGE, which the GROUPS option does not change.
     */
    public Fragment getCurrentPagerFragment()
    {
        return fragments[CURRENT_PAGE];
    }
    /**
     * The casts need the players slot to hold a LeaderboardPagerFragment and the teams slot a
     * LeaderboardTeamPagerFragment; otherwise a ClassCastException is thrown.
     */
    private void reloadSettings()
    {
        Fragment frg = getCurrentPagerFragment();
        if(CURRENT_PAGE == PLAYERS)
        {
            ((LeaderboardPagerFragment)frg).loadSettings(false);
        }

        if(CURRENT_PAGE == TEAMS)
        {
            ((LeaderboardTeamPagerFragment)frg).loadSettings(false);
        }
    }

    @Override
    public void onDestroy()
    {
        // The shared topic list is dropped before the superclass tears the activity down.
        topics = null;
        super.onDestroy();
    }
}
