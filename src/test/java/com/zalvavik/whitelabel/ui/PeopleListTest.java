/*
 * Robolectric tests for the follower, friend, player and team lists, run against the local test
 * server whose data other tests also change. start sets up an activity with the given extras. rows
 * polls until a list fragment holds the expected names, and names reads them from the adapter.
 * search delivers an ACTION_SEARCH intent to the running activity, and tapRow clicks a row and
 * returns the screen it started. Every test first sets the app's bundle id to 11, the id that the
 * bundle-scoped lists and the team-creation URL use.
 */
package com.zalvavik.whitelabel.ui;

import static com.zalvavik.whitelabel.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.TestServer;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListActivity;
import com.zalvavik.whitelabel.gtbase.GTListFragment;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.adapter.FollowerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PeopleListTest {

    @Before
    public void setUp() {
        // Every bundle scope and URL in these tests uses 11, so the app must run under that
        // bundle.
        App.setBundleId(11);
    }

    static <T extends FragmentActivity> ActivityController<T> start(Class<T> type, Bundle extras) {
        // setup takes the activity through create, start and resume, so its lists begin loading at
        // once.
        return Robolectric.buildActivity(type, new Intent(App.getContext(), type).putExtras(extras)).setup();
    }

    /**
     * Waits for the rows of the fragment to hold the given names; with a query, every row must
     * match it. (The server's data is shared with other tests, so other rows may be there too.)
     */
    static GTListFragment rows(FragmentActivity a, int fragmentId, String query, String... names) {
        GTListFragment f = (GTListFragment) a.getSupportFragmentManager().findFragmentById(fragmentId);
        // Lowercases each name but not the query, so callers pass lowercase queries. For example,
        // "Carol Ng" becomes "carol ng", which contains "car".
        waitFor(() -> names(f).containsAll(Arrays.asList(names))
                && (query == null || names(f).stream().allMatch(n -> n.toLowerCase().contains(query))));
        return f;
    }

    static List<String> names(GTListFragment f) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = f.getListAdapter();
        // A null adapter gives an empty list, so a wait keeps polling until rows arrive.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((MultiMap) adapter.getItem(i)).getString("name"));
        }
        return names;
    }

    static void search(ActivityController<? extends FragmentActivity> c, String query) {
        // newIntent hands the search to the activity that is already running, as a search dispatch
        // would.
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    static Intent tapRow(FragmentActivity a, GTListFragment f, int position) {
        ListView list = f.getListView();
        // A real row view is built for the click, so the fragment gets the same view a user would
        // tap.
        list.performItemClick(f.getListAdapter().getView(position, null, list), position, position);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void followersFollowingAndFriendsListsWithSearch() {
        TestServer.loginAlice();
        // With these flags the list is titled "Followers"; setting the second boolean instead
        // gives "Friends".
        ActivityController<FollowerListActivity> c = start(FollowerListActivity.class,
                FollowerListActivity.generateParameterBundle(APIConnector.ListScope.USER, "1", false, false, true));
        rows(c.get(), R.id.followerFrgList, null, "Bob Lim", "Carol Ng");
        assertEquals("Followers", c.get().getSupportActionBar().getTitle().toString());
        search(c, "car");
        rows(c.get(), R.id.followerFrgList, "car", "Carol Ng");
        // The visible query label shows that the search took effect.
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.txtSearchQuery).getVisibility());
        c.destroy();

        ActivityController<FollowerListActivity> friends = start(FollowerListActivity.class,
                FollowerListActivity.generateParameterBundle(APIConnector.ListScope.USER, "1", false, true, true));
        rows(friends.get(), R.id.followerFrgList, null, "Bob Lim");
        assertEquals("Friends", friends.get().getSupportActionBar().getTitle().toString());
        // turned, it stays the friends list
        friends.recreate();
        assertEquals("Friends", friends.get().getSupportActionBar().getTitle().toString());
    }

    @Test
    public void followFromAListRow() {
        TestServer.loginAlice();
        FollowerListActivity a = start(FollowerListActivity.class,
                FollowerListActivity.generateParameterBundle(APIConnector.ListScope.USER, "1", false, false, true)).get();
        GTListFragment f = rows(a, R.id.followerFrgList, null, "Bob Lim", "Carol Ng");
        int position = names(f).indexOf("Carol Ng");
        // The adapter item is kept by reference, because the follow click is expected to set
        // FOLLOWED on this same object.
        MultiMap carol = (MultiMap) f.getListAdapter().getItem(position);
        View row = f.getListAdapter().getView(position, null, f.getListView());
        TextView follow = row.findViewById(R.id.btUserFollow);
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        assertTrue(carol.getBoolean(FollowerAdapter.FOLLOWED));

        // the server now has Alice following Carol; following her again unfollows her
        pause();
        f.refresh();
        rows(a, R.id.followerFrgList, null, "Bob Lim", "Carol Ng");
        // Reads the refreshed item at the same position, which relies on Carol's place in the list
        // being unchanged.
        waitFor(() -> ((MultiMap) f.getListAdapter().getItem(position)).getBoolean(FollowerAdapter.FOLLOWED));
        // Calls the fragment's click handler with the new row's button, which unfollows Carol
        // again on the server.
        f.onClick(f.getListAdapter().getView(position, null, f.getListView()).findViewById(R.id.btUserFollow));
        pause();
    }

    /**
     * A row's follow request runs unseen (its reply is not shown), so the test gives it time.
     */
    static void pause() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so the interruption is not lost.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void playerListWithSearchOpensAProfile() {
        TestServer.loginAlice();
        ActivityController<UserListActivity> c = start(UserListActivity.class,
                GTListActivity.generateParameterBundle(APIConnector.ListScope.BUNDLE, "11"));
        rows(c.get(), R.id.frgSearchList, null, "Alice Tan", "Bob Lim", "Carol Ng");
        search(c, "bo");
        GTListFragment f = rows(c.get(), R.id.frgSearchList, "bo", "Bob Lim");
        Intent next = tapRow(c.get(), f, names(f).indexOf("Bob Lim"));
        assertEquals(UserProfilePagerActivity.class.getName(), next.getComponent().getClassName());
        // Bob's profile opens with his user id, 2, as the scope id.
        assertEquals("2", next.getStringExtra("list.scopeId"));
    }

    @Test
    public void teamListWithSearchAndATeamProfileToLeaveAndJoin() {
        TestServer.login("carol@test.local", "carol123");
        ActivityController<TeamListActivity> c = start(TeamListActivity.class,
                GTListActivity.generateParameterBundle(APIConnector.ListScope.BUNDLE, "11"));
        rows(c.get(), R.id.frgSearchList, null, "Red Foxes", "Blue Owls");
        search(c, "owl");
        GTListFragment teams = rows(c.get(), R.id.frgSearchList, "owl", "Blue Owls");
        Intent next = tapRow(c.get(), teams, names(teams).indexOf("Blue Owls"));
        assertEquals(TeamProfileActivity.class.getName(), next.getComponent().getClassName());

        // Records the teamJoined extra of each team broadcast in order; a broadcast without the
        // extra counts as true.
        List<Boolean> joined = new ArrayList<>();
        App.getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                joined.add(intent.getBooleanExtra("teamJoined", true));
            }
        }, new IntentFilter("com.zalvavik.TEAM_JOINED"));
        TeamProfileActivity team = Robolectric.buildActivity(TeamProfileActivity.class, next).setup().get();
        TextView button = team.findViewById(R.id.btnTeamJoin);
        // Membership comes from the server, so the test waits for the button to read "Leave team"
        // before checking it.
        waitFor(() -> "Leave team".equals(button.getText().toString()));
        assertEquals("Blue Owls", ((TextView) team.findViewById(R.id.txtTeamProfileName)).getText().toString());
        GTListFragment members = rows(team, R.id.frgTeamMembers, null, "Carol Ng");

        button.performClick();
        // The button must show the new label and be visible again before it is clicked a second
        // time.
        waitFor(() -> "Join team".equals(button.getText().toString()) && button.getVisibility() == View.VISIBLE);
        // Leaving also drops Carol from the members list once it reloads.
        waitFor(() -> !names(members).contains("Carol Ng"));
        button.performClick();
        waitFor(() -> "Leave team".equals(button.getText().toString()) && button.getVisibility() == View.VISIBLE);
        rows(team, R.id.frgTeamMembers, null, "Carol Ng");
        // Leaving broadcasts false and joining broadcasts true, in that order.
        assertEquals(Arrays.asList(false, true), joined);
    }

    @Test
    public void theTeamListsCreatePageMakesATeamThatTheListThenShows() {
        TestServer.login("carol@test.local", "carol123");
        ActivityController<TeamListActivity> c = start(TeamListActivity.class,
                GTListActivity.generateParameterBundle(APIConnector.ListScope.BUNDLE, "11"));
        rows(c.get(), R.id.frgSearchList, null, "Red Foxes");
        c.get().findViewById(R.id.btnTeamCreate).performClick();
        Intent create = shadowOf(c.get()).getNextStartedActivity();
        // The create page's URL carries the bundle id set in setUp.
        assertEquals("http://localhost:8765/teams/new?bundle_id=11", create.getStringExtra("url"));
        // Submits the create page with a form body made of the current session key and the team
        // name "Green Hares".
        PopupWebviewActivity page = MainActivityTest.submitPage(create, "session_key=" + AppSession.curSessionKey() + "&name=Green+Hares");
        assertTrue(page.isFinishing());
        // The new team is expected to appear in the already-open list without a manual refresh.
        rows(c.get(), R.id.frgSearchList, null, "Green Hares");
    }
}
