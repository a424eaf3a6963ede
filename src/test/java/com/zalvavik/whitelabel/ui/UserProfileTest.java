/*
 * Checks UserProfilePagerActivity against TestServer's seeded users. It covers the header's fields
 * and counts, the avatar preview, follow buttons, the language, settings, report and logout
 * controls, the completions tab and the achievements grid. setUp logs Alice in and sets bundle id
 * 11 before each test. The static helpers start an activity from extras, read a TextView's text,
 * and open a profile by user id. They also wait until the user name is filled in, since the
 * profile loads from the server after setup, and reach the achievements fragment through the
 * pager's adapter.
 */
package com.zalvavik.whitelabel.ui;

import static com.zalvavik.whitelabel.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.TestServer;
import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.gtbase.GTListFragment;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.adapter.CompletionAdapter;
import com.zalvavik.whitelabel.ui.adapter.FollowerAdapter;
import com.zalvavik.whitelabel.ui.adapter.UserProfilePagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

    @Before
    public void setUp() {
        TestServer.loginAlice();
        // Bundle id 11 puts each profile in project 11's context unless a test changes it, as the
        // completions test does with 0.
        App.setBundleId(11);
    }

    static <T extends android.app.Activity> T start(Class<T> type, Bundle extras) {
        // The intent names the class explicitly and carries the caller's extras; setup takes the
        // activity to resumed before it is returned.
        return Robolectric.buildActivity(type, new Intent(App.getContext(), type).putExtras(extras)).setup().get();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static ActivityController<UserProfilePagerActivity> open(String userId) {
        return Robolectric.buildActivity(UserProfilePagerActivity.class, new Intent(App.getContext(), UserProfilePagerActivity.class)
                .putExtras(UserProfilePagerActivity.generateParameterBundle(userId))).setup();
    }

    static UserProfilePagerActivity profile(String userId) {
        return profile(open(userId));
    }

    static UserProfilePagerActivity profile(ActivityController<UserProfilePagerActivity> c) {
        UserProfilePagerActivity a = c.get();
        // The name view is checked for null before its text, and an empty name means the server's
        // profile has not arrived yet.
        waitFor(() -> a.findViewById(R.id.txtUserProfileUserName) != null && !text(a, R.id.txtUserProfileUserName).isEmpty());
        return a;
    }

    static UserProfileHeaderListFragment header(UserProfilePagerActivity a) {
        UserProfilePagerFragment pager = (UserProfilePagerFragment) a.getSupportFragmentManager().findFragmentById(R.id.frgUserProfilePager);
        // The achievements fragment is reached through getFrgAchievement on the pager's adapter,
        // not by a fragment id.
        return ((UserProfilePagerAdapter) pager.getmPagerAdapter()).getFrgAchievement();
    }

    @Test
    public void ownProfileShowsHeaderCountsTeamAchievementsAndTabs() {
        UserProfilePagerActivity a = profile("1");
        assertEquals("Alice Tan", text(a, R.id.txtUserProfileUserName));
        // Bob and Carol follow Alice, and she follows Bob (other tests may add more)
        assertTrue(Integer.parseInt(text(a, R.id.txtUserFollower)) >= 2);
        assertTrue(Integer.parseInt(text(a, R.id.txtUserFriend)) >= 1);
        assertEquals("Red Foxes", text(a, R.id.txtTeamName));
        // Alice's seed data must give the team name, an exam result of Passed and two meta rows.
        assertEquals("Passed", text(a, R.id.txUserExamResults));
        assertEquals(2, ((android.view.ViewGroup) a.findViewById(R.id.ltUserMeta)).getChildCount());
        UserProfilePagerFragment pager = (UserProfilePagerFragment) a.getSupportFragmentManager().findFragmentById(R.id.frgUserProfilePager);
        assertEquals("Completed", pager.getmPagerAdapter().getPageTitle(1));
        // Waiting for at least one achievement row keeps the rest of the test from running against
        // an empty grid.
        waitFor(() -> header(a).getListAdapter() != null && header(a).getListAdapter().getCount() > 0);

        a.findViewById(R.id.imgUserProfileAvatar).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // Alice has a photo, so a tap on her avatar opens MediaPreviewActivity.
        assertEquals(MediaPreviewActivity.class.getName(), next.getComponent().getClassName());

        // a user without a photo has none to preview
        UserProfilePagerActivity dave = profile("4");
        dave.findViewById(R.id.imgUserProfileAvatar).performClick();
        assertNull(shadowOf(dave).getNextStartedActivity());
    }

    /** Sets the logged-in user's photo on the server, as a change on the profile settings page would. */
    private static void setPhoto(String photo) {
        // A flag array again: any reply to the update marks it done, success or not.
        boolean[] answered = {false};
        new API(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                answered[0] = true;
            }
        }).doUpdateUser(Collections.singletonMap("photo", photo));
        waitFor(() -> answered[0]);
    }

    @Test
    public void aPhotoRemovedSinceTheProfileWasShownIsNoLongerOpenedFromTheAvatar() {
        TestServer.login("dave@test.local", "dave123");
        // Dave gets a photo so his avatar has a preview URL. The finally block clears it again, so
        // that other tests, such as the one expecting no preview for user 4, still see him without
        // a photo.
        setPhoto("/media/user1.png");
        try {
            UserProfilePagerActivity dave = profile("4");
            View avatar = dave.findViewById(R.id.imgUserProfileAvatar);
            // The avatar keeps its photo URL as a tag under the webapi_url_param_page key, and a
            // non-empty tag means a preview can open.
            assertFalse(TextUtils.isEmpty((String) avatar.getTag(R.string.webapi_url_param_page)));
            setPhoto("");
            // onRefresh reloads the profile from the server, and the wait polls until the avatar's
            // tag becomes empty.
            header(dave).onRefresh();
            waitFor(() -> TextUtils.isEmpty((String) avatar.getTag(R.string.webapi_url_param_page)));
            avatar.performClick();
            assertNull(shadowOf(dave).getNextStartedActivity());
        } finally {
            setPhoto("");
        }
    }

    private static void assertCountLabels(UserProfilePagerActivity a) {
        // A count of exactly 1 expects the singular label and any other count the plural: 1 gives
        // Friend, while 0 or 2 give Friends.
        assertEquals(Integer.parseInt(text(a, R.id.txtUserFriend)) == 1 ? "Friend" : "Friends", text(a, R.id.txtUserFriendLabel));
        assertEquals(Integer.parseInt(text(a, R.id.txtUserFollower)) == 1 ? "Follower" : "Followers", text(a, R.id.txtUserFollowerLabel));
    }

    @Test
    public void ownProfileLabelsItsCountsInTheSingularAtOneOnlyAlsoAfterTheyChange() {
        UserProfilePagerActivity own = profile("1");
        assertCountLabels(own);
        // following Carol and back makes her a friend and not: one of the two steps crosses 1 and 2
        for (int step = 0; step < 2; step++) {
            // Each step reads Alice's friend count and taps the follow button on Carol's profile.
            // It waits for the button to be visible with a new label, then refreshes Alice's
            // header until the count changes.
            String friends = text(own, R.id.txtUserFriend);
            TextView follow = profile("3").findViewById(R.id.btUserFollowStatus);
            String before = follow.getText().toString();
            follow.performClick();
            waitFor(() -> follow.getVisibility() == View.VISIBLE && !before.equals(follow.getText().toString()));
            header(own).onRefresh();
            // The count must change after the refresh; whether it rises or falls depends on the
            // follow state left by earlier steps or tests.
            waitFor(() -> !friends.equals(text(own, R.id.txtUserFriend)));
            assertCountLabels(own);
        }
    }

    @Test
    public void aProfileOpenedOutsideAProjectListsTheUsersCompletions() {
        App.setBundleId(0); // as from the home screen of the master
        UserProfilePagerFragment pager = (UserProfilePagerFragment) profile("2").getSupportFragmentManager()
                .findFragmentById(R.id.frgUserProfilePager);
        CompletionListFragment completed = ((UserProfilePagerAdapter) pager.getmPagerAdapter()).getFrgCompletion();
        // With bundle id 0 the completions tab must still list user 2's claims, including claim
        // 405, and only claims whose user id is 2.
        List<MultiMap> shown = CompletionScreensTest.loaded(completed);
        assertTrue(shown.stream().anyMatch(claim -> "405".equals(claim.getString(CompletionAdapter.ID))));
        assertTrue(shown.stream().allMatch(claim -> "2".equals(claim.getString(CompletionAdapter.USER_ID))));
    }

    @Test
    public void followAndUnfollowOnAProfileUpdateTheButtonAndTheFollowingList() {
        FollowerListActivity list = start(FollowerListActivity.class,
                FollowerListActivity.generateParameterBundle(com.zalvavik.whitelabel.api.APIConnector.ListScope.USER, "1", true, false, true));
        // Alice's following list is opened first and Bob's row MultiMap is kept, so the test can
        // watch that same object change when the profile button is tapped.
        GTListFragment rows = PeopleListTest.rows(list, R.id.followerFrgList, null, "Bob Lim");
        MultiMap bob = (MultiMap) rows.getListAdapter().getItem(PeopleListTest.names(rows).indexOf("Bob Lim"));

        UserProfilePagerActivity a = profile("2");
        TextView button = a.findViewById(R.id.btUserFollowStatus);
        assertEquals("Following", button.getText().toString());
        button.performClick();
        // The wait needs both a visible button and the new label, so a label change while the
        // button is hidden does not end it.
        waitFor(() -> button.getVisibility() == View.VISIBLE && "Follow".equals(button.getText().toString()));
        // The row kept from the following list must also lose its FOLLOWED flag, proving the
        // change reaches that list's data.
        waitFor(() -> !bob.getBoolean(FollowerAdapter.FOLLOWED));

        button.performClick();
        waitFor(() -> button.getVisibility() == View.VISIBLE && "Following".equals(button.getText().toString()));
        waitFor(() -> bob.getBoolean(FollowerAdapter.FOLLOWED));
    }

    @Test
    public void ownProfileOffersLanguageSettingsAndLogoutAnotherOffersReport() throws InterruptedException {
        UserProfilePagerActivity own = profile("1");
        // The own profile hides the overflow button and shows settings and language; another
        // user's profile is the other way round.
        assertEquals(View.GONE, own.findViewById(R.id.btnProfileOverflow).getVisibility());
        own.findViewById(R.id.btnUserSettings).performClick();
        Intent settings = shadowOf(own).getNextStartedActivity();
        assertEquals(PopupWebviewActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getStringExtra("url").endsWith("settings"));

        // The locale is read before a language is picked, and declining the restart dialog with
        // its negative button must leave the app's locale unchanged.
        Locale before = own.getResources().getConfiguration().locale;
        own.findViewById(R.id.btnLanguageSelect).performClick();
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(languages).clickOnItem(2);
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Language changed", shadowOf(restart).getTitle().toString());
        restart.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(before, App.getContext().getResources().getConfiguration().locale);

        UserProfilePagerActivity other = profile("2");
        assertEquals(View.GONE, other.findViewById(R.id.btnLanguageSelect).getVisibility());
        other.findViewById(R.id.btnProfileOverflow).performClick();
        // The first overflow item opens a report page whose URL carries object_id=2 for the user
        // shown.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent report = shadowOf(other).getNextStartedActivity();
        assertEquals(PopupWebviewActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getStringExtra("url").contains("object_id=2"));

        // Logging out must clear the session at once and finish the own profile activity.
        assertTrue(shadowOf(own).clickMenuItem(R.id.option_logout));
        assertFalse(AppSession.isLoggedIn());
        assertTrue(own.isFinishing());
        // the server's logout runs unseen; it ends before the next test logs in again
        Thread.sleep(1000);
    }

    @Test
    public void anAchievementOpensItsProfileAndTheGridIsNotRepeatedOnResume() throws InterruptedException {
        ActivityController<UserProfilePagerActivity> c = open("1");
        UserProfilePagerActivity a = profile(c);
        UserProfileHeaderListFragment fragment = header(a);
        waitFor(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() > 0);
        int items = ((GTListAdapter) fragment.getListAdapter()).getItems().size();
        // Pausing and resuming must not add the grid's items again; the sleep gives any reload
        // time to run before the count is compared with the earlier size.
        c.pause().resume();
        Thread.sleep(1000);
        waitFor(() -> ((GTListAdapter) fragment.getListAdapter()).getItems().size() == items);
        View row = fragment.getListAdapter().getView(0, null, fragment.getListView());
        // The grid image is the tap target, and it must start AchievementProfileActivity, whose
        // intent builds the achievement screen.
        row.findViewById(R.id.imgGridRewardItem).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AchievementProfileActivity.class.getName(), next.getComponent().getClassName());

        AchievementProfileActivity achievement = Robolectric.buildActivity(AchievementProfileActivity.class, next).setup().get();
        waitFor(() -> !text(achievement, R.id.txtAchievementName).isEmpty());
        // The first achievement on Alice's own profile must show the Earned status once its name
        // has loaded.
        assertEquals("Earned", text(achievement, R.id.txtAchievementStatus));
    }
}
