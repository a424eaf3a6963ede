/*
 * Covers a project's topic carousel in TopicListActivity and a topic's challenge list in
 * TopicActivity. Each screen is built from an intent and then polled with TestServer.waitFor until
 * the server's data appears. Helpers open a topic and wait for its first challenges, and pick a
 * category from the options dialog by its label. Others submit a claim or read unread counts
 * through the app's own API object, with a main-looper Handler as the callback, and read which
 * drawable an ImageView was created from. The tests depend on MainActivityTest to start
 * MainActivity and fetch started intents, and on the users, projects and topics that TestServer
 * seeds.
 */
package com.zalvavik.whitelabel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.TestServer;
import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTDetailActivity;
import com.zalvavik.whitelabel.service.ClaimChallengeService;
import com.zalvavik.whitelabel.ui.adapter.ChallengeAdapter;
import com.zalvavik.whitelabel.ui.adapter.TopicRecyclerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/**
 * A project's topic carousel and a topic's screen, reached from the home of MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicScreensTest {

    private static TopicActivity openTopic(String topicId) {
        // The topic id goes in through GTDetailActivity's parameter bundle, which TopicActivity
        // reads on creation.
        TopicActivity topic = Robolectric.buildActivity(TopicActivity.class,
                new Intent().putExtras(GTDetailActivity.generateParameterBundle(topicId))).setup().get();
        TopicHeaderListFragment challenges = challenges(topic);
        // openTopic returns only after the challenge list has an adapter with at least one row, so
        // callers can read row counts and the fragment's static progress fields right away.
        TestServer.waitFor(() -> challenges.getListAdapter() != null && challenges.getListAdapter().getCount() > 0);
        return topic;
    }

    private static TopicHeaderListFragment challenges(TopicActivity topic) {
        return (TopicHeaderListFragment) topic.getSupportFragmentManager().findFragmentById(R.id.frgChallenges);
    }

    private static void pickCategory(TopicActivity topic, String name) {
        // Choosing the categories option shows a dialog, and idling the main looper lets it appear
        // before getLatestAlertDialog is read.
        topic.onOptionsItemSelected(new RoboMenuItem(R.id.option_challenge_categories));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Rows are matched by the toString of each list item, and every matching row is clicked. A
        // name that is not listed clicks nothing, leaving the old category in place.
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (name.equals(dialog.getListView().getItemAtPosition(i).toString()))
                shadowOf(dialog).clickOnItem(i);
        }
    }

    /** Answers a challenge as the signed-in user, through the app's API. */
    static void claim(String challengeId, String comment, String optionId) {
        // A one-element array lets the Handler lambda set a flag that the wait can read; any
        // message counts as done, whether the claim succeeded or failed.
        boolean[] done = {false};
        // Only the challenge id, comment and option id carry values here; the remaining arguments
        // of doClaim are nulls and two false flags.
        new API(new android.os.Handler(Looper.getMainLooper(), msg -> done[0] = true), new String[0])
                .doClaim(challengeId, comment, optionId, null, null, null, null, null, false, false, null);
        TestServer.waitFor(() -> done[0]);
    }

    @Test
    public void aProjectOpensItsTopicCarouselWithHomeCardAndJoiningATopicOpensIt() {
        TestServer.login("bob@test.local", "bob123");
        MainActivity main = MainActivityTest.start();
        ListView projects = MainActivityTest.homeList(main);
        projects.performItemClick(null, MainActivityTest.projectPosition(projects, "City Explorers"), 0);
        // The project row's tap must start TopicListActivity, and MainActivityTest.started hands
        // back that intent to build the carousel screen.
        Intent topicList = MainActivityTest.started(main, TopicListActivity.class);

        TopicListActivity activity = Robolectric.buildActivity(TopicListActivity.class, topicList).setup().get();
        DiscreteScrollView carousel = activity.findViewById(R.id.svHomeScreen);
        // Position 0 holds the home card and the topic cards follow it, so more than two items
        // means at least two topics have loaded.
        TestServer.waitFor(() -> carousel.getAdapter().getItemCount() > 2);
        // A short idle lets the carousel lay out its children so
        // findViewHolderForAdapterPosition(0) finds a bound holder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView.ViewHolder home = carousel.findViewHolderForAdapterPosition(0);
        android.view.ViewGroup buttons = home.itemView.findViewById(R.id.lltHomeButtons);
        assertEquals(17, buttons.getChildCount()); // one of each type the card handles
        assertEquals("Bob Lim", ((TextView) home.itemView.findViewById(R.id.txtHomeUserName)).getText().toString());
        // The scan button is found by its label rather than its index, so the check does not
        // depend on the order of the home buttons.
        for (int i = 0; i < buttons.getChildCount(); i++)
            if ("Scan a code".contentEquals(((TextView) buttons.getChildAt(i)).getText()))
                buttons.getChildAt(i).performClick();
        MainActivityTest.started(activity, QrScannerActivity.class);

        // a new load of the cards builds a new home card, which gets the user's points again
        RecyclerView.Adapter<?> shown = carousel.getAdapter();
        ((TopicListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.gameFrgList)).forceRefreshCards();
        // Only an adapter different from the one kept in shown counts as a new load. Its home
        // points are checked for null before length, and must be non-empty before the wait ends.
        TestServer.waitFor(() -> carousel.getAdapter() != shown && ((TopicRecyclerAdapter) carousel.getAdapter()).getHomeUserPoints() != null
                && ((TopicRecyclerAdapter) carousel.getAdapter()).getHomeUserPoints().length() > 0);

        // a public topic Bob has not joined: its card's button joins it, then opens it
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = carousel.getAdapter();
        RecyclerView.ViewHolder card = null;
        // Cards are bound one at a time from position 1, skipping the home card, until a
        // call-to-action reads Start. The loop ends only when such a card exists, so Bob must have
        // an unjoined public topic in this project.
        for (int position = 1; card == null; position++) {
            // createViewHolder and bindViewHolder build each card outside the RecyclerView's
            // layout, so positions not on screen can be checked too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(carousel, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
            TextView cta = holder.itemView.findViewById(R.id.btnGameListCta);
            if (cta != null && "Start".contentEquals(cta.getText()))
                card = holder;
        }
        // The button's key_id tag holds the topic id, read before the click so it can be compared
        // with the id extra of the TopicActivity that opens.
        String topicId = String.valueOf(card.itemView.findViewById(R.id.btnGameListCta).getTag(R.id.key_id));
        card.itemView.findViewById(R.id.btnGameListCta).performClick();
        // Joining waits on the server first; peekNextStartedActivity polls without consuming the
        // intent, and started then takes it.
        TestServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(topicId, MainActivityTest.started(activity, TopicActivity.class).getStringExtra("id"));
    }

    @Test
    public void theTopicsAchievementsOpenTheListOfThatProjectsAchievements() {
        TestServer.loginAlice(); // in projects 11 and 12
        TopicActivity topic = openTopic("101");
        // Tapping the topic's rewards area must start AchievementListActivity, whose intent builds
        // the achievements screen.
        topic.findViewById(R.id.ltGameRewards).performClick();
        AchievementListActivity list = Robolectric.buildActivity(AchievementListActivity.class,
                MainActivityTest.started(topic, AchievementListActivity.class)).setup().get();
        com.zalvavik.whitelabel.gtbase.GTListFragment achievements =
                (com.zalvavik.whitelabel.gtbase.GTListFragment) list.getSupportFragmentManager().findFragmentById(R.id.frgListReward);
        TestServer.waitFor(() -> achievements.getListAdapter() != null && achievements.getListAdapter().getCount() > 0);
        // project 11's three, not project 12's "Staff Star"
        List<MultiMap> shown = ((com.zalvavik.whitelabel.gtbase.GTListAdapter) achievements.getListAdapter()).getItems();
        // The count of three and the name of the first item together show that only project 11's
        // achievements came back, in the server's order.
        assertEquals(3, shown.size());
        assertEquals("First Steps", shown.get(0).getString(com.zalvavik.whitelabel.ui.adapter.AchievementGridAdapter.NAME));
    }

    /** The user's unread count of notifications or of the inbox, asked of the server through the app's API. */
    private static int unread(boolean inbox) {
        // -1 marks that no answer has arrived, since a real count is never negative; the handler
        // stores the unread field of the result MultiMap from the message data.
        int[] count = {-1};
        API api = new API(new android.os.Handler(Looper.getMainLooper(), msg -> {
            count[0] = ((MultiMap) msg.getData().getSerializable("result")).getInt("unread");
            return true;
        }), new String[]{"i:unread"});
        if (inbox)
            api.getUserInboxCount();
        else
            api.getUserNotificationsCount();
        // The wait ends at the first reply, and its count is returned as it is.
        TestServer.waitFor(() -> count[0] >= 0);
        return count[0];
    }

    private static int iconOf(TopicListActivity activity, int imageId) {
        // getCreatedFromResId gives the drawable resource the image was set from, so the test can
        // tell the unread icon from the plain one without comparing pixels.
        return shadowOf(((ImageView) activity.findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theTopicListsHomeCardShowsWhetherTheServerHasUnreadNotificationsAndInbox() {
        TestServer.loginAlice(); // the seed gives Alice unread inbox messages; other tests may read her notifications
        int notifications = unread(false);
        assertTrue(unread(true) > 0);
        TopicListActivity activity = Robolectric.buildActivity(TopicListActivity.class,
                new Intent().putExtras(TopicListActivity.generateParameterBundle(APIConnector.ListScope.BUNDLE, "11"))).setup().get();
        // The expected notification icon follows the server's current count: for example 0 expects
        // home_notification_icon and 3 expects home_notification_icon_unread. The inbox must
        // always show its unread icon.
        int notificationIcon = notifications > 0 ? R.drawable.home_notification_icon_unread : R.drawable.home_notification_icon;
        // imgInbox is checked for null first, because the home card may not exist yet and iconOf
        // would otherwise fail on a missing view.
        TestServer.waitFor(() -> activity.findViewById(R.id.imgInbox) != null
                && iconOf(activity, R.id.imgInbox) == R.drawable.home_inbox_icon_unread
                && iconOf(activity, R.id.imgNotification) == notificationIcon);

        // with no category chosen, the picker names all categories
        activity.getSupportFragmentManager().findFragmentById(R.id.gameFrgList).onOptionsItemSelected(new RoboMenuItem(R.id.option_game_categories));
        // Idling the main looper lets the category dialog open before its title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Category: All categories", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aTopicListOpenedOnACategoryShowsEveryTopicOnceAllCategoriesIsPicked() {
        TestServer.loginAlice();
        // The filter map carries FILTER_CATEGORY 22, so the screen opens already narrowed to that
        // category's topics.
        java.util.HashMap<String, String> culture = new java.util.HashMap<>();
        culture.put(TopicListActivity.FILTER_CATEGORY, "22"); // as the topic screen's Up builds it
        TopicListActivity activity = Robolectric.buildActivity(TopicListActivity.class,
                new Intent().putExtras(TopicListActivity.generateParameterBundle(APIConnector.ListScope.BUNDLE, "11", culture))).setup().get();
        DiscreteScrollView carousel = activity.findViewById(R.id.svHomeScreen);
        TestServer.waitFor(() -> carousel.getAdapter().getItemCount() > 2);
        // The count under category 22 is kept so the wait after picking the first item can require
        // exactly two more.
        int inCulture = carousel.getAdapter().getItemCount();
        activity.getSupportFragmentManager().findFragmentById(R.id.gameFrgList).onOptionsItemSelected(new RoboMenuItem(R.id.option_game_categories));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // All categories
        TestServer.waitFor(() -> carousel.getAdapter().getItemCount() == inCulture + 2); // Outdoors' two topics too
    }

    @Test
    public void aTopicShowsItsChallengesFiltersByCategoryResetsShowsClaimFailuresAndThePersonalityResult() {
        TestServer.login("dave@test.local", "dave123");
        // Both answers reach the server before the topic opens, so the progress counts loaded by
        // openTopic already include them.
        claim("201", "Hello!", null);
        claim("212", null, "81");

        TopicActivity topic = openTopic("101");
        TopicHeaderListFragment challenges = challenges(topic);
        // num_completed and num_challenges are static fields of the fragment, read after
        // openTopic's wait, and the progress text must show the same two numbers.
        assertEquals(1, TopicHeaderListFragment.num_completed);
        assertEquals(6, TopicHeaderListFragment.num_challenges);
        assertEquals("1/6 challenges completed", ((TextView) topic.findViewById(R.id.txtGameProgressBarText)).getText().toString());

        // a tap on a row, below the header, opens that row's challenge
        ListView list = challenges.getListView();
        int last = challenges.getListAdapter().getCount() - 1;
        // The list's header views come before the adapter rows, so the click position adds
        // getHeaderViewsCount; with one header and six rows, row 5 is clicked at position 6.
        list.performItemClick(null, list.getHeaderViewsCount() + last, 0);
        assertEquals(((ChallengeAdapter) challenges.getListAdapter()).getItemMap(last).getString(ChallengeAdapter.ID),
                MainActivityTest.started(topic, ChallengeProfileActivity.class).getStringExtra("id"));

        pickCategory(topic, "Culture"); // topic 101 is an "Outdoors" topic
        // The Culture filter leaves this topic with no rows, which shows as the adapter count
        // falling to 0.
        TestServer.waitFor(() -> challenges.getListAdapter().getCount() == 0);
        // Opening the picker again checks that its title now names the chosen category.
        topic.onOptionsItemSelected(new RoboMenuItem(R.id.option_challenge_categories));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Category: Culture", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        pickCategory(topic, "Outdoors");
        TestServer.waitFor(() -> challenges.getListAdapter().getCount() == 6);
        assertEquals(1, list.getFooterViewsCount()); // one "next topic" button after three loads

        // The reset asks for confirmation, and the positive button sends it; the static completed
        // count then falls to 0 once the server has answered.
        topic.onOptionsItemSelected(new RoboMenuItem(R.id.option_reset_topic));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> TopicHeaderListFragment.num_completed == 0);

        // a failed claim comes back to the topic on top (singleTop) and shows why
        topic.onNewIntent(new Intent().putExtra(ClaimChallengeService.CLAIM_FAILED, true)
                .putExtra(ClaimChallengeService.IS_KEY_CLAIM, true).putExtra(ClaimChallengeService.ERROR_MSG, "KEY"));
        // Idling lets the failure dialog appear. With IS_KEY_CLAIM set, the message is the fixed
        // txt_claim_failed_key text and not the error text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(topic.getString(R.string.txt_claim_failed_key), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // with no topic open, it starts a new topic screen, which shows it too
        TopicActivity started = Robolectric.buildActivity(TopicActivity.class, new Intent()
                .putExtra(ClaimChallengeService.CLAIM_FAILED, true).putExtra(ClaimChallengeService.ERROR_MSG, "QR")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Without IS_KEY_CLAIM, the ERROR_MSG value "QR" is formatted into txt_claim_failed.
        assertEquals(started.getString(R.string.txt_claim_failed, "QR"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Topic 103's progress text must end with the result name, and tapping the progress bar
        // opens PersonalityQuizResultActivity with that same name.
        TopicActivity quiz = openTopic("103");
        TextView progress = quiz.findViewById(R.id.txtGameProgressBarText);
        assertTrue(progress.getText().toString().endsWith("The Adventurer"));
        quiz.findViewById(R.id.ltGameProgressBar).performClick();
        Intent result = MainActivityTest.started(quiz, PersonalityQuizResultActivity.class);
        PersonalityQuizResultActivity shown = Robolectric.buildActivity(PersonalityQuizResultActivity.class, result).setup().get();
        assertEquals("The Adventurer", ((TextView) shown.findViewById(R.id.txtPersonalityQuizName)).getText().toString());
    }
}
