/*
 * Exercises LeaderboardActivity by opening it with a scope bundle, or through the topic list's
 * leaderboard button, and reaching each board's LeaderboardPagerAdapter through the
 * GTPagerFragment that hosts it. rows waits until a tab's LeaderboardFragment has finished loading
 * and returns its adapter items as MultiMaps. assertRanked checks the shape these boards are
 * expected to share: ranked rows, then a row flagged "score.isSeparator", then exactly one row for
 * the viewer. setUp logs Alice in before each test, so the viewer id checked is "1".
 */
package com.zalvavik.whitelabel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.TestServer;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.gtbase.GTPagerFragment;
import com.zalvavik.whitelabel.ui.adapter.LeaderboardAdapter;
import com.zalvavik.whitelabel.ui.adapter.LeaderboardPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardActivityTest {

    @Before
    public void setUp() {
        // Alice is user "1", the id assertRanked expects on the viewer's row in the tests below.
        TestServer.loginAlice();
    }

    /**
     * Opens the leaderboard of project 11 as the topic list's leaderboard button does.
     */
    private static LeaderboardActivity open(Bundle parameters) {
        // setup() runs the whole start-up lifecycle, so the boards have started loading when this
        // returns.
        return Robolectric.buildActivity(LeaderboardActivity.class, new Intent().putExtras(parameters)).setup().get();
    }

    private static LeaderboardPagerAdapter pager(LeaderboardActivity activity, int page) {
        // The page id names a GTPagerFragment, and its pager adapter holds one LeaderboardFragment
        // per time range.
        return (LeaderboardPagerAdapter) ((GTPagerFragment) activity.getSupportFragmentManager()
                .findFragmentById(page)).getmPagerAdapter();
    }

    /**
     * Waits for a freshly loaded list and gives its rows, separator included.
     */
    private static List<MultiMap> rows(LeaderboardFragment list) {
        // Waiting for isRefresh to be false keeps this from returning the old rows of a list that
        // is reloading, as happens after a topic is chosen.
        TestServer.waitFor(() -> list != null && list.getListAdapter() != null && !list.isRefresh()
                && list.getListAdapter().getCount() > 0);
        ListAdapter adapter = list.getListAdapter();
        List<MultiMap> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The separator and the viewer's row are adapter items too, so they appear in the
            // returned list.
            rows.add((MultiMap) adapter.getItem(i));
        }
        return rows;
    }

    private static int pointsOf(List<MultiMap> rows, String name) {
        for (MultiMap row : rows) {
            if (name.equals(row.getString(LeaderboardAdapter.NAME))) {
                return row.getInt(LeaderboardAdapter.POINTS);
            }
        }
        // A missing name counts as zero points, so the comparisons that use this read an absent
        // player as having none.
        return 0;
    }

    /**
     * The main board is ranked by points; a separator and the viewer's own row close the list.
     */
    private static void assertRanked(List<MultiMap> rows, String viewerKey, String viewerId) {
        int separator = 0;
        // The scan has no bound, so a board without a separator row fails with an index error
        // instead of an assertion.
        while (!rows.get(separator).getBoolean("score.isSeparator")) {
            separator++;
        }
        for (int i = 0; i < separator; i++) {
            // Ranks are 1-based positions above the separator, and points never rise further down
            // the list.
            assertEquals(i + 1, rows.get(i).getInt(LeaderboardAdapter.RANK));
            assertTrue(i == 0 || rows.get(i - 1).getInt(LeaderboardAdapter.POINTS) >= rows.get(i).getInt(LeaderboardAdapter.POINTS));
        }
        // Exactly one row follows the separator: with 10 ranked rows, the separator is at index 10
        // and the list holds 12 rows.
        assertEquals(separator + 2, rows.size());
        assertEquals(viewerId, rows.get(separator + 1).getString(viewerKey));
    }

    /**
     * Drags the list up to its end as a finger does, and lets go.
     */
    private static void scrollToEnd(ListView list) {
        // All events share this down time, so the list treats them as one gesture.
        long time = SystemClock.uptimeMillis();
        // The drag starts one pixel above the list's bottom edge, halfway across.
        float x = list.getWidth() / 2f, y = list.getHeight() - 1;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 50; i++) {
            // Each move is 40 px higher and 20 ms later, so after 50 moves the finger has
            // travelled 2000 px in one second.
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
        }
        // Lifting at the same height as the last move ends the gesture without a further jump.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 2000, MotionEvent.ACTION_UP, x, y - 2000, 0));
    }

    @Test
    public void playersBoardHasItsTimeRangeTabsAndARowOpensTheProfile() {
        LeaderboardActivity activity = open(LeaderboardActivity.generateParameterBundle(APIConnector.ListScope.BUNDLE, "11", "0", false));
        LeaderboardPagerAdapter tabs = pager(activity, R.id.frgScoreListUser);
        List<MultiMap> allTime = rows(tabs.getFrgAllTime());
        assertRanked(allTime, LeaderboardAdapter.USER_ID, "1");
        // the first page holds the page size the list asks for; at its end the next page follows
        LeaderboardFragment all = tabs.getFrgAllTime();
        // The page size comes from a resource, so the expected count follows the app's setting.
        int limit = activity.getResources().getInteger(R.integer.setting_itemlimit_default);
        // The first page holds limit ranked rows plus the separator and the viewer: a limit of 20
        // gives 22 rows.
        assertEquals(limit + 2, allTime.size());
        scrollToEnd(all.getListView());
        // The second page is appended only after the drag reaches the end of the list.
        TestServer.waitFor(() -> all.getListAdapter().getCount() > limit + 2);
        allTime = rows(all);
        // After paging, the list must still end with the separator and the viewer's row.
        assertRanked(allTime, LeaderboardAdapter.USER_ID, "1");

        ((GTPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frgScoreListUser)).getmPager().setCurrentItem(2);
        // Page 2 of the pager is the daily board, whose rows are read once that page is selected.
        List<MultiMap> daily = rows(tabs.getFrgDaily());
        assertRanked(daily, LeaderboardAdapter.USER_ID, "1");
        // Carol's 60 seed points are older than a month
        assertTrue(pointsOf(allTime, "Carol Ng") >= pointsOf(daily, "Carol Ng") + 60);
        assertEquals(C.leaderboardFilterType.monthly, tabs.getFrgMonthly().filter);

        // Clicking position 0 opens the profile of the top-ranked player, whose id is passed as
        // the scope id.
        tabs.getFrgAllTime().onListItemClick(tabs.getFrgAllTime().getListView(), null, 0, 0);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProfilePagerActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(allTime.get(0).getString(LeaderboardAdapter.USER_ID), profile.getStringExtra(C.bundleKey.list.scopeId));
    }

    /** The home card's leaderboard button, once the topic list has laid it out. */
    private static Button leaderboardButton(TopicListActivity topics) {
        // Returns null while the home buttons are not yet laid out, so the caller can poll this
        // until the button appears.
        ViewGroup buttons = topics.findViewById(R.id.lltHomeButtons);
        for (int i = 0; buttons != null && i < buttons.getChildCount(); i++) {
            // Every child of the buttons container is cast to Button, so a child of any other type
            // would fail here.
            Button button = (Button) buttons.getChildAt(i);
            // contentEquals compares the title string with the button's text, which is a
            // CharSequence.
            if (topics.getString(R.string.title_leaderboard).contentEquals(button.getText()))
                return button;
        }
        return null;
    }

    @Test
    public void theHomeCardsLeaderboardOffersTheTeamAndGroupBoardsInItsMenu() {
        // The topic list for project 11 lays out the home card whose button is pressed below.
        TopicListActivity topics = Robolectric.buildActivity(TopicListActivity.class, new Intent().putExtras(
                TopicListActivity.generateParameterBundle(APIConnector.ListScope.BUNDLE, "11"))).setup().get();
        TestServer.waitFor(() -> leaderboardButton(topics) != null);
        leaderboardButton(topics).performClick();
        // started skips any other activities the topic list opened and returns the leaderboard's
        // intent.
        LeaderboardActivity activity = Robolectric.buildActivity(LeaderboardActivity.class,
                MainActivityTest.started(topics, LeaderboardActivity.class)).setup().get();
        // A PopupMenu supplies a real Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.option_groups).isVisible());
        // with a team the team board shows first
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frgScoreListUser).isHidden());
        // The team board ranks teams, so the viewer's row is keyed by "teamId", and Alice's team
        // is "1".
        List<MultiMap> teams = rows(pager(activity, R.id.frgScoreListTeam).getFrgAllTime());
        assertRanked(teams, "teamId", "1");
        // Team rows carry no user id.
        assertEquals(null, teams.get(0).getString(LeaderboardAdapter.USER_ID));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.option_groups));
        // Switching boards is waited on, because the team board is hidden only after the group
        // board is shown.
        TestServer.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frgScoreListTeam).isHidden());
        List<MultiMap> group = rows(pager(activity, R.id.frgScoreListGroup).getFrgAllTime());
        // the group board ranks the players of the viewer's team
        assertRanked(group, LeaderboardAdapter.USER_ID, "1");
        for (MultiMap row : group) {
            // Every player row on the group board belongs to team "1"; only the separator row is
            // exempt.
            assertTrue(row.getBoolean("score.isSeparator") || "1".equals(row.getString("teamId")));
        }

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.option_players));
        // Choosing the players option shows the players' board again.
        TestServer.waitFor(() -> !activity.getSupportFragmentManager().findFragmentById(R.id.frgScoreListUser).isHidden());
    }

    @Test
    public void choosingATopicReloadsTheBoardForIt() {
        // teams enabled but no team of one's own: the players' board is the one on screen
        LeaderboardActivity activity = open(LeaderboardActivity.generateParameterBundle(APIConnector.ListScope.BUNDLE, "11", "0", true));
        LeaderboardPagerAdapter tabs = pager(activity, R.id.frgScoreListUser);
        // The project-wide rows are kept for comparison with the rows for a single topic.
        List<MultiMap> project = rows(tabs.getFrgAllTime());
        View filter = activity.findViewById(R.id.topicFilter);
        // The topic filter becomes visible only once the list of topics has loaded.
        TestServer.waitFor(() -> filter.getVisibility() == View.VISIBLE);

        filter.performClick();
        // The third entry in the topic dialog is the game 102, titled "Quiz Time".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(APIConnector.ListScope.GAME, activity.getScopeType());
        assertEquals("102", activity.getScopeId());
        assertEquals("Quiz Time", ((TextView) activity.findViewById(R.id.topicFilterTxt)).getText().toString());
        // Because rows waits for the refresh to end, these are the topic's rows and not the
        // project's.
        List<MultiMap> topic = rows(tabs.getFrgAllTime());
        // Carol's 60 seed points were earned in this topic; Alice's 30 in another one
        assertTrue(pointsOf(topic, "Carol Ng") >= 60);
        // Alice's project total must exceed her total in this topic by at least the 30 points
        // earned elsewhere.
        assertTrue(pointsOf(project, "Alice Tan") >= pointsOf(topic, "Alice Tan") + 30);
    }
}
