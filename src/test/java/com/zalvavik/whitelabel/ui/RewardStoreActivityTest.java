/*
 * Tests the reward store and the screens it leads to against TestServer: paging ten items at a
 * time with a see-more step, keyword search through a search intent, buying until the points run
 * out, redeeming a purchase once, and opening an achievement. Helpers find a list fragment by id,
 * count its adapter rows, and tap a row's action button by rendering that row through the adapter.
 * Each test logs a seeded user in first and uses TestServer.waitFor to poll for the asynchronous
 * server replies rather than asserting right away.
 */
package com.zalvavik.whitelabel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.TestServer;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListFragment;
import com.zalvavik.whitelabel.ui.adapter.AchievementGridAdapter;
import com.zalvavik.whitelabel.ui.adapter.RewardStoreAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RewardStoreActivityTest {

    /**
     * Opens the store of project 11 as the topic list's store button does.
     */
    private static ActivityController<RewardStoreActivity> openStore() {
        // The BUNDLE scope with id 11 limits the store to project 11, and setup takes the activity
        // through create, start and resume before the first load is checked.
        Intent intent = new Intent().putExtras(RewardStoreActivity.generateParameterBundle(APIConnector.ListScope.BUNDLE, "11"));
        return Robolectric.buildActivity(RewardStoreActivity.class, intent).setup();
    }

    private static GTListFragment list(FragmentActivity activity, int id) {
        return (GTListFragment) activity.getSupportFragmentManager().findFragmentById(id);
    }

    private static int count(GTListFragment fragment) {
        ListAdapter adapter = fragment.getListAdapter();
        // Returning -1 while no adapter is set lets a wait such as count(store) == 10 keep polling
        // until the first server reply has installed one.
        return adapter == null ? -1 : adapter.getCount();
    }

    /**
     * Taps the action button (buy or redeem) of the first row whose name is given.
     */
    private static void tapAction(GTListFragment fragment, String name) {
        ListAdapter adapter = fragment.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((MultiMap) adapter.getItem(i)).getString(RewardStoreAdapter.NAME))) {
                // getView with a null convertView builds a fresh row bound to item i, so clicking
                // its button acts on that item even though the row is not on screen; only the
                // first row with that name is tapped.
                View row = adapter.getView(i, null, fragment.getListView());
                row.findViewById(R.id.btnRewardItemAction).performClick();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private static String waitForToast(String prefix) {
        // The reset comes after the tap but before the server replies, so only a toast raised by
        // that reply can satisfy the wait; the prefix tells purchase, redeem and error messages
        // apart.
        ShadowToast.reset();
        TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(prefix));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void storeListsPageByPageAndSearches() {
        TestServer.loginAlice();
        ActivityController<RewardStoreActivity> controller = openStore();
        GTListFragment store = list(controller.get(), R.id.frgListStore);
        // 11 items in project 11, 10 a page: the second page comes when asked for
        TestServer.waitFor(() -> count(store) == 10);
        // A new View carrying only the see-more id is passed to the fragment's onClick, just as a
        // tap on that button would pass it, which asks for the next page.
        View seeMore = new View(controller.get());
        seeMore.setId(R.id.btnSeeMore);
        store.onClick(seeMore);
        TestServer.waitFor(() -> count(store) == 11);

        // The search option must report itself handled before the query arrives; the query then
        // comes in through newIntent on the same controller.
        assertTrue(controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.option_search_store)));
        // the search bar's query comes back as a search intent
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "coffee"));
        TestServer.waitFor(() -> count(store) == 1);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.ltSearchQuery).getVisibility());

        // closing the search bar opens the store again without keywords
        controller.get().findViewById(R.id.btnSearchClose).performClick();
        // Closing the search bar starts an intent, and replaying that intent through newIntent on
        // the same activity reloads the first page without a query.
        controller.newIntent(shadowOf(controller.get()).getNextStartedActivity());
        TestServer.waitFor(() -> count(store) == 10);
        assertEquals(View.GONE, controller.get().findViewById(R.id.ltSearchQuery).getVisibility());
    }

    @Test
    public void buyingSpendsPointsUntilTheServerRefuses() {
        TestServer.login("carol@test.local", "carol123");
        ActivityController<RewardStoreActivity> controller = openStore();
        GTListFragment store = list(controller.get(), R.id.frgListStore);
        TestServer.waitFor(() -> count(store) == 10);

        tapAction(store, "Coffee voucher");
        // Takes the last number out of the toast: the first replace removes any trailing
        // non-digits and the second removes everything up to the last non-digit, so "Purchased.
        // Points left: 130" becomes "130".
        int left = Integer.parseInt(waitForToast("Purchased").replaceAll("\\D+$", "").replaceAll(".*\\D", ""));
        // the rewards bought are opened next
        assertEquals(RewardListActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // Buying the same voucher again must cost 20 points, so the new toast has to end with left
        // - 20.
        tapAction(store, "Coffee voucher");
        assertTrue(waitForToast("Purchased").endsWith("Points left: " + (left - 20)));

        // Carol's remaining points must not cover the tote bag, so the server refuses and the
        // toast includes both PUR-1 and the not-enough-points text.
        tapAction(store, "Tote bag");
        assertTrue(waitForToast("PUR-1").contains("Not enough points"));
    }

    @Test
    public void purchasedRewardIsRedeemedOnce() {
        TestServer.loginAlice();
        ActivityController<RewardStoreActivity> store = openStore();
        GTListFragment storeList = list(store.get(), R.id.frgListStore);
        TestServer.waitFor(() -> count(storeList) == 10);
        tapAction(storeList, "Sticker");
        waitForToast("Purchased");

        // The purchase starts RewardListActivity, and that same intent is used to build the
        // purchases screen directly.
        Intent next = shadowOf(store.get()).getNextStartedActivity();
        RewardListActivity rewards = Robolectric.buildActivity(RewardListActivity.class, next).setup().get();
        GTListFragment purchases = list(rewards, R.id.frgListPurchased);
        TestServer.waitFor(() -> count(purchases) > 0);
        // newest first: the sticker just bought
        MultiMap bought = (MultiMap) purchases.getListAdapter().getItem(0);
        assertEquals("Sticker", bought.getString(RewardStoreAdapter.NAME));

        // On the purchases list the same row button redeems the reward instead of buying it.
        tapAction(purchases, "Sticker");
        waitForToast("Redeemed");
        // Item 0 is read again on each poll instead of reusing bought, because the adapter's items
        // may be replaced once the server confirms the redeem; the row rendered from it must then
        // have its action button disabled.
        TestServer.waitFor(() -> count(purchases) > 0 && ((MultiMap) purchases.getListAdapter().getItem(0)).getBoolean(RewardStoreAdapter.REDEEMED));
        View row = purchases.getListAdapter().getView(0, null, (ListView) purchases.getListView());
        assertEquals(false, row.findViewById(R.id.btnRewardItemAction).isEnabled());
    }

    @Test
    public void theStoreOpensTheRewardsBoughtBefore() {
        TestServer.loginAlice();
        RewardStoreActivity store = openStore().get();
        // clickMenuItem returns true only if the activity handled the my-rewards option, and the
        // intent it starts is used to build the purchases screen.
        assertTrue(shadowOf(store).clickMenuItem(R.id.option_my_rewards));
        RewardListActivity rewards = Robolectric.buildActivity(RewardListActivity.class,
                shadowOf(store).getNextStartedActivity()).setup().get();
        GTListFragment purchases = list(rewards, R.id.frgListPurchased);
        // the seed's Coffee voucher, bought by Alice days ago
        TestServer.waitFor(() -> count(purchases) > 0 && ((RewardStoreAdapter) purchases.getListAdapter()).getItems().stream()
                .anyMatch(item -> "Coffee voucher".equals(item.getString(RewardStoreAdapter.NAME))));
    }

    @Test
    public void achievementsListOpensAnAchievement() {
        TestServer.loginAlice();
        // as the profile's "see all" link opens it
        Intent intent = new Intent().putExtras(AchievementListActivity.generateParameterBundle(APIConnector.ListScope.USER, "1"));
        // The USER scope with id 1 asks for user 1's achievements rather than a project's.
        AchievementListActivity activity = Robolectric.buildActivity(AchievementListActivity.class, intent).setup().get();
        GTListFragment achievements = list(activity, R.id.frgListReward);
        TestServer.waitFor(() -> count(achievements) > 0);
        MultiMap first = (MultiMap) achievements.getListAdapter().getItem(0);

        View row = achievements.getListAdapter().getView(0, null, achievements.getListView());
        // The grid image is the tap target that opens the achievement, and the started intent must
        // carry the item's ID under the key named by the key_id string resource.
        row.findViewById(R.id.imgGridRewardItem).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(AchievementProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(first.getString(AchievementGridAdapter.ID), profile.getStringExtra(activity.getString(R.string.key_id)));
    }
}
