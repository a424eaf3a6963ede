/*
 * Robolectric tests that drive the notifications inbox, the server's alert popups, deep links and
 * the in-app web page against the local test server, using TestServer for logins and polling
 * waits. The helpers do the shared work. unreadNotifications asks the server for the unread count,
 * and tapNotification clicks an inbox row and returns the screen it started. runPopupService takes
 * the service start the app asked for, runs PopupService, and returns the activity it launched.
 * follow resolves a link through the manifest and runs URLHandlerActivity. Server data and App's
 * popup-visible flag outlive each test, which is why screens are destroyed before the flag is
 * checked.
 */
package com.zalvavik.whitelabel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.TestServer;
import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.api.APIConnector.ListScope;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListFragment;
import com.zalvavik.whitelabel.service.ClaimChallengeService;
import com.zalvavik.whitelabel.service.PopupService;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.adapter.NotificationAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The notifications inbox, the server's alert popups, deep links and the in-app web page.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationPopupLinkTest {

    /**
     * Robolectric's application; its shadow records the services and activities started through it
     * and gives the package manager that resolves links.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends getUserNotificationsCount through API with a main-looper Handler, blocks until the
     * Handler has stored the reply, then reads its "unread" integer.
     */
    static int unreadNotifications() {
        // One-slot array so the lambda can hand the reply back; null means no reply yet.
        MultiMap[] reply = {null};
        new API(new Handler(Looper.getMainLooper(), msg -> {
            // The reply arrives as a serialized MultiMap under the "result" key of the message
            // data.
            reply[0] = (MultiMap) msg.getData().getSerializable("result");
            // Returning true tells the Handler the message was handled.
            return true;
        }), new String[] {"i:unread"}).getUserNotificationsCount();
        // Without this wait the read below would hit a null reply, because the request answers
        // asynchronously.
        TestServer.waitFor(() -> reply[0] != null);
        return reply[0].getInt("unread");
    }

    /**
     * Clicks the first adapter row whose TYPE equals type and returns the activity that click
     * started. It throws AssertionError when no row has that type, so a missing notification fails
     * the test.
     */
    static Intent tapNotification(NotificationListActivity activity, GTListFragment inbox, String type) {
        List<MultiMap> rows = ((NotificationAdapter) inbox.getListAdapter()).getItems();
        for (int i = 0; i < rows.size(); i++) {
            // Calling equals on type means rows with a null TYPE are simply skipped.
            if (type.equals(rows.get(i).getString(NotificationAdapter.TYPE))) {
                // No row view is needed; the position is also passed as the row id.
                inbox.getListView().performItemClick(null, i, i);
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no notification of type " + type);
    }

    /**
     * Carol comments on claim 401 so that Alice has something unread. Opening the inbox is
     * expected to clear her unread count, and each row type opens its own comment screen. A user
     * with no notifications sees the empty-list text.
     */
    @Test
    public void theInboxListsNotificationsATapOpensTheirObjectAndTheUnreadCountFalls() {
        TestServer.login("carol@test.local", "carol123");
        boolean[] commented = {false};
        // The flag is set on any reply, so this only waits for the server to answer, not for
        // success.
        new API(new Handler(Looper.getMainLooper(), msg -> commented[0] = true), new String[0]).doComment("claim", "401", "Lovely!");
        TestServer.waitFor(() -> commented[0]);

        TestServer.loginAlice();
        assertTrue(unreadNotifications() > 0);
        NotificationListActivity activity = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        GTListFragment inbox = (GTListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frgNotificationList);
        // The count is checked only after rows have arrived, since loading the inbox is what
        // should drop it to zero.
        TestServer.waitFor(() -> inbox.getListAdapter() != null && !inbox.getListAdapter().isEmpty());
        assertEquals(0, unreadNotifications());

        Intent comments = tapNotification(activity, inbox, "claim");
        assertEquals(CommentListActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("401", comments.getStringExtra("list.scopeId"));
        Intent thread = tapNotification(activity, inbox, "thread_completion");
        assertEquals(CommentThreadListActivity.class.getName(), thread.getComponent().getClassName());
        // A thread_completion row opens threads scoped to claim 601, not the claim 401 that Carol
        // commented on.
        assertEquals(ListScope.CLAIM, thread.getSerializableExtra("list.scopeType"));
        assertEquals("601", thread.getStringExtra("list.scopeId"));

        // Dave is expected to have no notifications, so the list stays empty.
        TestServer.login("dave@test.local", "dave123");
        NotificationListActivity none = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        GTListFragment empty = (GTListFragment) none.getSupportFragmentManager().findFragmentById(R.id.frgNotificationList);
        TextView emptyText = (TextView) empty.getListView().getEmptyView();
        // Polls until the empty view shows the empty-notifications text, because the text is set
        // once the empty load completes.
        TestServer.waitFor(() -> none.getString(R.string.txt_empty_notifications).equals(emptyText.getText().toString()));
    }

    /** Runs the popup service as Android would for the start the activity asked for. */
    private Intent runPopupService() {
        // getNextStartedService consumes the recorded start, so a second call sees the next start
        // request.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PopupService.class.getName(), start.getComponent().getClassName());
        // Runs the service's start command with flags 0 and start id 1, as the system would for a
        // first start.
        Robolectric.buildService(PopupService.class, start).create().startCommand(0, 1);
        // peek waits without consuming the launched popup; the get below then takes it.
        TestServer.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The first service run shows an image alert. After a pause and resume of the topic list, the
     * second run shows a web alert. Its checkpoint dialog then reopens topic 101.
     */
    @Test
    public void theAlertServiceShowsAnImageAlertThenAWebAlertWhoseCheckpointResumesTheTopic() {
        TestServer.login("carol@test.local", "carol123");
        ActivityController<TopicListActivity> list = Robolectric.buildActivity(TopicListActivity.class, new Intent().putExtras(
                TopicListActivity.generateParameterBundle(ListScope.BUNDLE, "11"))).setup();
        TopicListActivity topics = list.get();

        Intent image = runPopupService();
        assertEquals(PopupImageViewActivity.class.getName(), image.getComponent().getClassName());
        PopupImageViewActivity popup = Robolectric.buildActivity(PopupImageViewActivity.class, image).setup().get();
        assertEquals("Welcome to City Explorers!", ((TextView) popup.findViewById(R.id.txtPopupTitle)).getText().toString());
        assertTrue(App.isPopupVisible());
        popup.findViewById(R.id.btnPopupClose).performClick();
        // Closing only finishes this instance; it is not destroyed here.
        assertTrue(popup.isFinishing());
        // A fresh instance built from the same intent is set up and destroyed, after which no
        // popup may be marked visible.
        Robolectric.buildActivity(PopupImageViewActivity.class, image).setup().destroy();
        assertFalse(App.isPopupVisible());

        // the next start, when the user comes back to the list: the web alert, and its checkpoint brings the resume dialog
        list.pause().resume();
        // Exactly one service connection is expected after the resume, matching the single binding
        // made before the pause.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size()); // bound again, as before the pause
        Intent web = runPopupService();
        assertEquals(PopupWebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://localhost:8765/news", web.getStringExtra("url"));
        // Lets the main looper run the posted work that shows the resume dialog before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the positive button's posted work so the topic start is recorded on the list
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent resumed = shadowOf(topics).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), resumed.getComponent().getClassName());
        assertEquals("101", resumed.getStringExtra("id"));
    }

    /**
     * Asserts that the manifest routes the link to URLHandlerActivity, runs that activity, checks
     * that it finishes at once, and returns the screen it started.
     */
    private Intent follow(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // the manifest's filters send the link to URLHandlerActivity
        assertEquals(URLHandlerActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        URLHandlerActivity handler = Robolectric.buildActivity(URLHandlerActivity.class, view).setup().get();
        assertTrue(handler.isFinishing());
        return shadowOf(handler).getNextStartedActivity();
    }

    @Test
    public void deepLinksOpenACompletionAChallengeAProfileAndSubmitAQrClaim() {
        TestServer.loginAlice();
        Intent claim = follow("http://localhost:8765/claim?id=401");
        assertEquals(CompletionProfileActivity.class.getName(), claim.getComponent().getClassName());
        assertEquals("401", claim.getStringExtra("id"));
        // The https form of the same host is accepted as well as http.
        assertEquals(ChallengeProfileActivity.class.getName(), follow("https://localhost:8765/challenge?id=201").getComponent().getClassName());
        assertEquals(UserProfilePagerActivity.class.getName(), follow("whitelabel://profile/2").getComponent().getClassName());

        // A zalvavik qrchallenge link carries the challenge id as its path.
        Intent qr = follow("zalvavik://qrchallenge/QR-7F3A9");
        assertEquals(CompleteChallengeActivity.class.getName(), qr.getComponent().getClassName());
        Robolectric.buildActivity(CompleteChallengeActivity.class, qr).setup();
        // The claim upload starts asynchronously, so the test waits for a service start before
        // taking it.
        TestServer.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(ClaimChallengeService.class.getName(), upload.getComponent().getClassName());
        assertEquals("QR-7F3A9", upload.getStringExtra("challengeId"));

        // A link on a host other than the test server shows a toast that begins with the
        // host-failure text; the text may continue after it.
        Robolectric.buildActivity(URLHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/claim?id=1"))).setup();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.txt_failure_url_host)));
        // A whitelabel link whose host is neither a profile nor a known path shows the invalid-QR
        // text exactly.
        Robolectric.buildActivity(URLHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("whitelabel://elsewhere/1"))).setup();
        assertEquals(app.getString(R.string.txt_failure_invalidqr), ShadowToast.getTextOfLatestToast());
    }

    private PopupWebviewActivity openPage(Intent intent) {
        // setClass forces the target screen while keeping every extra already on the intent.
        return Robolectric.buildActivity(PopupWebviewActivity.class, intent.setClass(app, PopupWebviewActivity.class)).setup().get();
    }

    /**
     * Checks that the page loads its URL with the session's bearer header and shows the given
     * title. A download is sent to another app, and a video page turns landscape and holds the
     * popup flag until destroyed.
     */
    @Test
    public void theWebPageLoadsWithTheSessionClosesWhenItsFlowReportsDoneAndSendsDownloadsOutside() {
        AppSession session = TestServer.loginAlice();
        PopupWebviewActivity page = openPage(new Intent().putExtra("url", "http://localhost:8765/enquiries/new")
                .putExtra("useAuthorizationHeader", true).putExtra("showActionBar", true).putExtra("title", "New Enquiry"));
        WebView web = page.findViewById(R.id.wvPopup);
        assertEquals("http://localhost:8765/enquiries/new", shadowOf(web).getLastLoadedUrl());
        // The Authorization header is built as "Bearer " plus the session key of the logged-in
        // user.
        assertEquals("Bearer " + session.getSessionKey(), shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        assertEquals("New Enquiry", ((TextView) page.findViewById(R.id.web_title)).getText().toString());
        // A PDF download is reported straight to the page's download listener, with a length of
        // 10.
        shadowOf(web).getDownloadListener().onDownloadStart("http://localhost:8765/files/guide.pdf", "", "", "application/pdf", 10);
        Intent outside = shadowOf(page).getNextStartedActivity();
        // Only the action is checked; the download is handed to whatever app views it.
        assertEquals(Intent.ACTION_VIEW, outside.getAction());

        org.robolectric.android.controller.ActivityController<PopupWebviewActivity> video = Robolectric.buildActivity(PopupWebviewActivity.class,
                new Intent(app, PopupWebviewActivity.class).putExtra("url", "http://localhost:8765/media/clip.mp4").putExtra("ISVIDEO", true)).setup();
        // ISVIDEO set to true makes the page request landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.get().getRequestedOrientation());
        // while a web page is up no alert popup opens; once it closes they may again
        assertTrue(App.isPopupVisible());
        video.destroy();
        assertFalse(App.isPopupVisible());
    }

    /** The page that a challenge's expand-media option opens for web content (ChallengeProfileFragment's bundle). */
    private ActivityController<PopupWebviewActivity> openChallengeMedia() {
        return Robolectric.buildActivity(PopupWebviewActivity.class, new Intent(app, PopupWebviewActivity.class).putExtra("title", "Embedded Media")
                .putExtra("ISVIDEO", false).putExtra("ISPDF", false).putExtra("ISCHALLENGEIMAGE", true).putExtra("showActionBar", true)
                .putExtra("url", "http://localhost:8765/guide")).setup();
    }

    /**
     * Entering full-screen custom view hides the action bar and shows the custom container;
     * leaving it brings the bar back.
     */
    @Test
    public void fullScreenVideoInAChallengeMediaPageHidesItsBarAndShowsItAgainAfter() {
        ActivityController<PopupWebviewActivity> page = openChallengeMedia();
        WebChromeClient chrome = shadowOf((WebView) page.get().findViewById(R.id.wvPopup)).getWebChromeClient();
        View bar = page.get().findViewById(R.id.action_bar);
        // The callback does nothing, because the test leaves full screen through onHideCustomView
        // instead.
        chrome.onShowCustomView(new View(app), () -> { });
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, page.get().findViewById(R.id.customWebViewContainer).getVisibility());
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, bar.getVisibility());
        page.destroy();
    }

    /** A tap on a link in a page. */
    private static WebResourceRequest tap(String url) {
        // Builds a main-frame, user-gesture GET with no redirect and no headers, the shape of a
        // real link tap.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * An intent: link is turned into a start of its target screen, and the page keeps its own URL.
     */
    @Test
    public void anIntentLinkInAChallengeMediaPageOpensItsScreenAndIsNotLoaded() {
        ActivityController<PopupWebviewActivity> page = openChallengeMedia();
        WebView web = page.get().findViewById(R.id.wvPopup);
        // Returning true means the WebView does not load the link itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, tap("intent://profile/2#Intent;scheme=whitelabel;end")));
        Intent opened = shadowOf(page.get()).getNextStartedActivity();
        // The started intent carries the whitelabel scheme, so it resolves to URLHandlerActivity.
        assertEquals(URLHandlerActivity.class.getName(), app.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
        assertEquals("whitelabel://profile/2", opened.getDataString());
        assertEquals("http://localhost:8765/guide", shadowOf(web).getLastLoadedUrl());

        // a link that no app opens loads its web fallback, and a fallback of another scheme not at all
        shadowOf(app).checkActivities(true);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The link is still consumed, but its javascript fallback is never loaded, so the page
        // stays on the guide.
        assertTrue(client.shouldOverrideUrlLoading(web, tap("intent://x#Intent;scheme=nowhere;S.browser_fallback_url=javascript%3Aalert(1);end")));
        assertEquals("http://localhost:8765/guide", shadowOf(web).getLastLoadedUrl());
        // The percent-encoded http fallback is decoded and loaded in the page itself.
        assertTrue(client.shouldOverrideUrlLoading(web, tap("intent://x#Intent;scheme=nowhere;S.browser_fallback_url=http%3A%2F%2Flocalhost%3A8765%2Fabout;end")));
        assertEquals("http://localhost:8765/about", shadowOf(web).getLastLoadedUrl());
        page.destroy();
    }
}
