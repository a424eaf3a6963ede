/*
 * Drives the completion screens under Robolectric by opening CompletionListActivity or
 * CompletionProfileActivity with a parameter bundle, waiting until the list fragment's adapter
 * holds items from TestServer, and then reading rows, tapping their buttons and checking the
 * intents the screens start. openFeed, loaded, feed and row find the list and build row views from
 * its CompletionAdapter. claimFile posts a new completion through API and blocks until the handler
 * on the main looper receives the reply. menuItem and choose read whichever AlertDialog was shown
 * last, so they must be called right after the tap that opens a menu. Each test logs a user in
 * first, because the feed's contents and the menu's entries depend on who is signed in.
 */
package com.zalvavik.whitelabel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.TestServer;
import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.api.APIConnector.ListScope;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTDetailActivity;
import com.zalvavik.whitelabel.gtbase.GTListFragment;
import com.zalvavik.whitelabel.ui.adapter.CompletionAdapter;
import com.zalvavik.whitelabel.ui.adapter.GalleryAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The completions feed, its gallery, one completion, votes, the completion menu and the media
 * preview, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CompletionScreensTest {

    /**
     * setup() runs create, start and resume, so the fragments exist when it returns; the wait that
     * follows always targets frgClaimFeed, so only use this for activities that host that
     * fragment.
     */
    static CompletionListActivity openFeed(android.os.Bundle params) {
        CompletionListActivity activity = Robolectric.buildActivity(CompletionListActivity.class,
                new Intent().putExtras(params)).setup().get();
        // The returned items are dropped here: the call is made only for its wait, so callers get
        // a list that has already loaded.
        loaded((GTListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frgClaimFeed));
        return activity;
    }

    /**
     * The condition needs a non-empty adapter, so a scope with no completions never satisfies it;
     * use this only for lists that are known to have at least one item.
     */
    static List<MultiMap> loaded(GTListFragment list) {
        TestServer.waitFor(() -> list.getListAdapter() != null && !list.getListAdapter().isEmpty());
        return ((CompletionAdapter) list.getListAdapter()).getItems();
    }

    /**
     * The id selects the list: frgClaimFeed on the list screen and frgClaimProfile on the
     * single-completion screen.
     */
    static CompletionListFragment feed(Activity activity, int id) {
        return (CompletionListFragment) ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(id);
    }

    /** The row view of the completion with that id, laid out by the list. */
    static View row(CompletionListFragment list, String claimId) {
        // The list view is passed as the parent so the row is inflated with the list's layout
        // parameters.
        ListView listView = list.getListView();
        List<MultiMap> items = ((CompletionAdapter) list.getListAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            if (claimId.equals(items.get(i).getString(CompletionAdapter.ID))) {
                // Passing no convertView builds a fresh row from the item's current map, so after
                // a vote, call row again to see the new state rather than reusing an earlier view.
                return list.getListAdapter().getView(i, null, listView);
            }
        }
        // The search is linear over the loaded items; an id that is not on the loaded page fails
        // here with the id in the message.
        throw new AssertionError("no row for completion " + claimId);
    }

    /** Posts a photo completion of the repeatable challenge 202 as the signed-in user. */
    static String claimPhoto() throws Exception {
        // Challenge 202 is used because it accepts repeated completions, so each call adds a new
        // completion instead of being refused.
        return claimFile("202", "claimPhoto.jpg", "image/png");
    }

    /** Posts a completion of that challenge with a file attached, as the signed-in user. */
    static String claimFile(String challengeId, String fileName, String type) throws Exception {
        // The temporary file only needs some content to upload; the four bytes written below make
        // it non-empty.
        File photo = File.createTempFile("claim", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        }
        // A one-element array lets the handler lambda store the reply, since a local variable
        // captured by a lambda must stay effectively final.
        MultiMap[] reply = {null};
        // The callback is bound to the main looper, so reply[0] is set only when that looper
        // handles the message; until then the wait below keeps polling.
        new API(new Handler(Looper.getMainLooper(), msg -> {
            // The reply map is read from the message's data bundle under the key "result".
            reply[0] = (MultiMap) msg.getData().getSerializable("result");
            return true;
        }), new String[] {"claimId"}).doClaim(challengeId, "Skyline again", null, null, photo, fileName, type, null, false, false, null);
        TestServer.waitFor(() -> reply[0] != null);
        // Checking code 200 here stops the test at the failed post instead of at a confusing later
        // lookup of a null id.
        assertEquals(200, reply[0].getInt("code"));
        // The new completion's id is what row() and the profile screen's bundle are later given.
        return reply[0].getString("claimId");
    }

    /** The index of that label in the shown menu dialog, or -1. */
    static int menuItem(String label) {
        // Always the latest dialog, so a menu opened earlier and then replaced by another dialog
        // is no longer the one read.
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // Entries are matched with equals against the adapter's items, so the label must be
            // the exact resource string the menu shows.
            if (label.equals(menu.getListView().getAdapter().getItem(i))) {
                return i;
            }
        }
        // -1 lets a test assert that an entry is absent, as the delete option is for another
        // user's completion.
        return -1;
    }

    static void choose(String label) {
        // A missing label fails the assertion below with the label as its message, naming the
        // entry that was not offered.
        int index = menuItem(label);
        assertTrue(label, index >= 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, index, 0);
    }

    @Test
    public void theFeedListsTheCompletionsOfItsScopeAndAUserWithinTheProject() {
        // Alice's session decides which completions are visible and which one counts as her own.
        TestServer.loginAlice();
        // BUNDLE scope with id 11 is the whole project, which holds at least four seeded
        // completions.
        List<MultiMap> project = loaded(feed(openFeed(CompletionListActivity.generateParameterBundle(ListScope.BUNDLE, "11")), R.id.frgClaimFeed));
        assertTrue(project.size() >= 4);

        // In CHALLENGE scope every item's nested challenge map must carry challenge id 201, so
        // completions of other challenges would fail here.
        List<MultiMap> challenge = loaded(feed(openFeed(CompletionListActivity.generateParameterBundle(ListScope.CHALLENGE, "201")), R.id.frgClaimFeed));
        for (MultiMap claim : challenge) {
            assertEquals("201", claim.getMap(CompletionAdapter.CHALLENGE).getString(CompletionAdapter.CHALLENGE_ID));
        }

        // USER scope for user 2, limited to project 11; each item must belong to user 2.
        CompletionListActivity user = openFeed(CompletionListActivity.generateParameterBundle(ListScope.USER, "2",
                ListScope.BUNDLE, "11", false, true, false));
        for (MultiMap claim : loaded(feed(user, R.id.frgClaimFeed))) {
            assertEquals("2", claim.getString(CompletionAdapter.USER_ID));
        }
        // Completion 402 belongs to user 2, so its row shows that user's display name.
        TextView name = (TextView) row(feed(user, R.id.frgClaimFeed), "402").findViewById(R.id.txtClaimUserName);
        assertEquals("Bob Lim", name.getText().toString());
    }

    @Test
    public void thePhotoToggleShowsOnlyPhotosThreeToARowAndATapOpensThatCompletion() {
        TestServer.loginAlice();
        // Alice's completions in project 11: 401 has a photo, 403 (a quiz answer) has none.
        CompletionListActivity activity = openFeed(CompletionListActivity.generateParameterBundle(ListScope.USER, "1",
                ListScope.BUNDLE, "11", false, false, false));
        // The gallery fragment exists from the start but stays hidden until the photos option is
        // chosen.
        GalleryFragment gallery = (GalleryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frgClaimPhotos);
        assertTrue(gallery.isHidden());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.option_photos));
        // Idling the main looper lets the fragment transaction that shows the gallery commit
        // before isHidden is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gallery.isHidden());
        TestServer.waitFor(() -> gallery.getListAdapter() != null && !gallery.getListAdapter().isEmpty());
        GalleryAdapter photos = (GalleryAdapter) gallery.getListAdapter();
        for (MultiMap claim : photos.getItems()) {
            // Every gallery item has a non-empty image, and completion 403, which has no photo, is
            // left out.
            assertFalse(claim.getString(GalleryAdapter.IMG).isEmpty());
            assertFalse("403".equals(claim.getString(GalleryAdapter.ID)));
        }
        // Items are packed three to a row, so the count of rows rounds up: with 4 photos, (4 + 2)
        // / 3 = 2 rows, and with 3 photos, (3 + 2) / 3 = 1.
        assertEquals((photos.getItems().size() + 2) / 3, photos.getCount());
        ViewGroup firstRow = (ViewGroup) photos.getView(0, null, gallery.getListView());
        assertEquals(3, firstRow.getChildCount());
        // Tapping the first cell of the first row opens the completion of the first gallery item.
        firstRow.getChildAt(0).performClick();
        // Robolectric records started activities instead of launching them, so the intent is read
        // from the shadow.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompletionProfileActivity.class.getName(), opened.getComponent().getClassName());
        // The profile screen receives the completion id under the extra "id".
        assertEquals(photos.getItems().get(0).getString(GalleryAdapter.ID), opened.getStringExtra("id"));

        // back to the feed from the gallery's menu, and to the photos again with one tap
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.option_feed));
        // After returning to the feed through the gallery's menu, one tap on the photos option has
        // to show the gallery again, so the toggle must have been reset by that return.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.option_photos));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gallery.isHidden());
    }

    @Test
    public void oneCompletionHasItsOwnScreenThatClosesWhenTheCompletionIsDeleted() throws Exception {
        TestServer.login("carol@test.local", "carol123");
        // Carol posts a fresh completion so the deletion below removes only data this test
        // created.
        String claimId = claimPhoto();
        CompletionProfileActivity profile = Robolectric.buildActivity(CompletionProfileActivity.class,
                new Intent().putExtras(GTDetailActivity.generateParameterBundle(claimId))).setup().get();
        // The profile screen shows its single completion in the frgClaimProfile list.
        List<MultiMap> shown = loaded(feed(profile, R.id.frgClaimProfile));
        assertEquals(1, shown.size());
        assertEquals(claimId, shown.get(0).getString(CompletionAdapter.ID));

        // The profile activity is passed in as the screen the deletion acts on; the wait below
        // requires that screen to finish once the server confirms the deletion.
        com.zalvavik.whitelabel.util.zalvavik.ClaimUtil.deleteClaim(claimId, profile);
        TestServer.waitFor(profile::isFinishing);
    }

    @Test
    public void aVideoCompletionShowsAPictureThatOpensTheVideo() throws Exception {
        ChallengeProfileTest.signInNewPlayerWith49Points();
        // A new player posts to challenge 203 with a video file, so the completion carries a video
        // URL instead of a photo.
        String claimId = claimFile("203", "claimVideo.mp4", "video/mp4");
        CompletionProfileActivity profile = Robolectric.buildActivity(CompletionProfileActivity.class,
                new Intent().putExtras(GTDetailActivity.generateParameterBundle(claimId))).setup().get();
        MultiMap claim = loaded(feed(profile, R.id.frgClaimProfile)).get(0);
        View shown = row(feed(profile, R.id.frgClaimProfile), claimId);
        // A video completion still shows a picture in the challenge photo slot, and that picture
        // is the tap target for playback.
        View picture = shown.findViewById(R.id.imgClaimChallengePhoto);
        assertEquals(View.VISIBLE, picture.getVisibility());
        picture.performClick();
        // The intent the tap started is used to build the preview activity, so the test checks
        // what the app actually sent.
        MediaPreviewActivity video = Robolectric.buildActivity(MediaPreviewActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, video.findViewById(R.id.vidPlayer).getVisibility());
        // The player's URI must be exactly the completion's VIDEO_URL.
        assertEquals(claim.getString(CompletionAdapter.VIDEO_URL), shadowOf((android.widget.VideoView) video.findViewById(R.id.vidPlayer)).getVideoURIString());

        // the player has no photo: the avatar that fails to load ends on its placeholder, not on a spinner
        ImageView avatar = shown.findViewById(R.id.imgClaimUserPhoto);
        // The avatar's drawable has to come from the placeholder resource, which the shadow
        // records as the drawable's resource id.
        TestServer.waitFor(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() == R.drawable.placeholder_user_avatar);
    }

    @Test
    public void aVoteCountsOnTheCompletionItsPointsShowAndTheAchievementItEarnsOpens() throws Exception {
        // A new player with 49 points is needed so that the one point this vote earns reaches the
        // achievement threshold.
        ChallengeProfileTest.signInNewPlayerWith49Points();
        CompletionListActivity activity = openFeed(CompletionListActivity.generateParameterBundle(ListScope.CHALLENGE, "201"));
        CompletionListFragment list = feed(activity, R.id.frgClaimFeed);
        // The same map object is checked after the vote, so these assertions rely on the adapter
        // updating its item in place rather than replacing it.
        MultiMap claim = ((CompletionAdapter) list.getListAdapter()).getItemById("402");
        int likes = claim.getInt(CompletionAdapter.LIKE_NO);
        assertFalse(claim.getBoolean(CompletionAdapter.RATED_LIKE));

        // The tapped row is kept because the points overlay is looked up inside this view, not
        // inside a fresh one.
        View tapped = row(list, "402");
        tapped.findViewById(R.id.btClaimVote).performClick();
        // the points the vote earned show for two seconds over the screen the button is on
        // (task by task, so that the overlay is seen before its removal two seconds later)
        long end = System.currentTimeMillis() + 15000;
        // The deadline is wall-clock time; if it passes without the overlay, the lookup below
        // returns null and the cast fails with an exception.
        while (tapped.findViewById(R.id.txtActionPoints) == null && System.currentTimeMillis() < end) {
            // Sleeping while the looper is idle gives the network reply time to arrive; running
            // only one task at a time avoids also running the overlay's later removal.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertTrue(((TextView) tapped.findViewById(R.id.txtActionPoints)).getText().toString().startsWith("+"));
        assertTrue(claim.getBoolean(CompletionAdapter.RATED_LIKE));
        assertEquals(likes + 1, claim.getInt(CompletionAdapter.LIKE_NO));
        // A newly built row reflects the updated map: the vote button is hidden, and the like
        // count and points text include this vote.
        View voted = row(list, "402");
        assertEquals(View.INVISIBLE, voted.findViewById(R.id.btClaimVote).getVisibility());
        // The label is the count followed by " likes", so 3 likes before the vote must read "4
        // likes".
        assertEquals((likes + 1) + " likes", ((TextView) voted.findViewById(R.id.txtClaimLikes)).getText().toString());
        assertEquals("+" + claim.getInt(CompletionAdapter.POINTS), ((TextView) voted.findViewById(R.id.txtClaimPoints)).getText().toString());
        // the point won makes 50, which earns "Point Collector": its screen opens after the badge
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // The next started activity must be the achievement, so the vote must not start any other
        // activity before it.
        Intent achievement = shadowOf(activity).getNextStartedActivity();
        assertEquals(AchievementUnlockedActivity.class.getName(), achievement.getComponent().getClassName());
        assertEquals("Point Collector", achievement.getStringExtra("name"));
    }

    @Test
    public void theCompletionMenuSharesReportsAndDeletesOnesOwnAfterConfirming() throws Exception {
        TestServer.login("carol@test.local", "carol123");
        // Carol's new completion is the one she owns in the project feed; completion 401 belongs
        // to someone else.
        String own = claimPhoto();
        CompletionListActivity activity = openFeed(CompletionListActivity.generateParameterBundle(ListScope.BUNDLE, "11"));
        CompletionListFragment list = feed(activity, R.id.frgClaimFeed);

        // someone else's completion: share and report, not delete
        row(list, "401").findViewById(R.id.btClaimOverflow).performClick();
        // Another user's completion offers no delete entry.
        assertEquals(-1, menuItem(activity.getString(R.string.option_claim_delete)));
        // Sharing opens a system chooser, so the started intent's action is ACTION_CHOOSER.
        choose(activity.getString(R.string.option_claim_share));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        // Choosing an entry closes the menu, so the overflow button is tapped again to get a new
        // dialog.
        row(list, "401").findViewById(R.id.btClaimOverflow).performClick();
        choose(activity.getString(R.string.report_completion));
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopupWebviewActivity.class.getName(), report.getComponent().getClassName());
        // The report page is opened in PopupWebviewActivity, and its URL names the completion as
        // object_id=401.
        assertTrue(report.getStringExtra("url").contains("object_id=401"));

        // one's own: share and delete, deleted after the confirm dialog
        row(list, own).findViewById(R.id.btClaimOverflow).performClick();
        // Choosing delete shows a confirmation dialog, which becomes the latest dialog whose
        // positive button is pressed next.
        choose(activity.getString(R.string.option_claim_delete));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CompletionAdapter adapter = (CompletionAdapter) list.getListAdapter();
        // The completion leaves the adapter only after the deletion is confirmed and completes, so
        // the test waits for getItemById to return null.
        TestServer.waitFor(() -> adapter.getItemById(own) == null);
    }

    @Test
    public void theMediaPreviewZoomsAnImagePlaysAVideoAndOpensALink() {
        TestServer.loginAlice();
        MediaPreviewActivity image = Robolectric.buildActivity(MediaPreviewActivity.class, new Intent().putExtras(
                new MediaPreviewActivity.ParameterBundleBuilder("http://localhost:8765/media/claim401.png")
                        .mediaType(MediaPreviewActivity.MediaPreviewType.IMAGE).build())).setup().get();
        MediaPreviewFragment shown = (MediaPreviewFragment) image.getSupportFragmentManager().findFragmentById(R.id.frgMediaPreview);
        // The matrix assertions below are only meaningful once the fragment has set mAttacher.
        TestServer.waitFor(() -> shown.mAttacher != null);
        android.widget.ImageView picture = image.findViewById(R.id.imgImage);
        // The image is placed through its matrix, so its on-screen position is computed from the
        // drawable bounds rather than read from the view.
        assertEquals(android.widget.ImageView.ScaleType.MATRIX, picture.getScaleType());
        // the square picture is fitted to the preview's width and centred in its height
        android.graphics.RectF placed = new android.graphics.RectF(picture.getDrawable().getBounds());
        // Mapping the drawable's bounds through the image matrix gives the rectangle the picture
        // occupies inside the view.
        picture.getImageMatrix().mapRect(placed);
        // Fitted to the width, with a tolerance of one pixel for rounding.
        assertEquals(picture.getWidth(), placed.width(), 1);
        // Centring means the gap below equals the gap above: in a view 1000 px tall, a picture
        // placed from 200 to 800 leaves 1000 - 800 = 200, which is its top.
        assertEquals(picture.getHeight() - placed.bottom, placed.top, 1);

        MediaPreviewActivity video = Robolectric.buildActivity(MediaPreviewActivity.class, new Intent().putExtras(
                new MediaPreviewActivity.ParameterBundleBuilder("http://localhost:8765/media/clip.mp4")
                        .mediaType(MediaPreviewActivity.MediaPreviewType.VIDEO).build())).setup().get();
        android.widget.VideoView player = video.findViewById(R.id.vidPlayer);
        assertEquals(View.VISIBLE, player.getVisibility());
        // In video mode the image view is GONE, so it takes no space beside the player.
        assertEquals(View.GONE, video.findViewById(R.id.imgImage).getVisibility());
        assertEquals("http://localhost:8765/media/clip.mp4", shadowOf(player).getVideoURIString());
        // Robolectric never prepares the media, so the listener the screen registered is called
        // directly; playback must start from that callback.
        shadowOf(player).getOnPreparedListener().onPrepared(null);
        assertTrue(player.isPlaying());

        // No media type is set here, only a link, and tapping the image must open that link.
        MediaPreviewActivity linked = Robolectric.buildActivity(MediaPreviewActivity.class, new Intent().putExtras(
                new MediaPreviewActivity.ParameterBundleBuilder("http://localhost:8765/media/claim401.png")
                        .linkUrl("http://localhost:8765/news").build())).setup().get();
        linked.findViewById(R.id.imgImage).performClick();
        Intent page = shadowOf(linked).getNextStartedActivity();
        assertEquals(PopupWebviewActivity.class.getName(), page.getComponent().getClassName());
        // The link is passed unchanged as the web page's "url" extra.
        assertEquals("http://localhost:8765/news", page.getStringExtra("url"));
    }
}
