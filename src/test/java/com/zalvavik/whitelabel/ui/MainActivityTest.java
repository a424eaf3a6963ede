/*
 * Runs MainActivity and the screens it starts. start() starts TestServer, builds the activity and
 * waits until the loading fragment is hidden; shown reports whether a fragment is visible. started
 * takes intents from the shadow's queue until one of the expected class turns up, discarding the
 * others. submitPage completes a PopupWebviewActivity flow by submitting the form through
 * TestServer and passing the resulting URL to the page's WebViewClient. screenHits counts
 * GoogleAnalytics log lines once background tasks are done. The session kept in AppSession carries
 * over between activities within a test, so logging in before start() leads straight to home.
 */
package com.zalvavik.whitelabel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.internal.co;
import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.TestServer;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.dialog.AlertMessageDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The app's start (MainActivity) against the server stand-in: loading, login, home and the
 * pages the session asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start() {
        TestServer.start();
        // setup() drives the activity through resume, where the session check runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returning only after loading is hidden means either login or home has already been
        // chosen.
        TestServer.waitFor(() -> !shown(activity, R.id.frgLoading));
        return activity;
    }

    static boolean shown(MainActivity activity, int fragmentId) {
        // The fragment must be present in the layout; a null lookup would throw here.
        return !activity.getSupportFragmentManager().findFragmentById(fragmentId).isHidden();
    }

    static ListView homeList(MainActivity activity) {
        HomeProjectListFragment home = (HomeProjectListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frgHome);
        // Waits for at least one project, so an account with no projects would never get past
        // this.
        TestServer.waitFor(() -> home.getListAdapter() != null && home.getListAdapter().getCount() > 0);
        return home.getListView();
    }

    static int projectPosition(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Home rows are MultiMaps whose "title" is the project's name.
            if (title.equals(((MultiMap) list.getAdapter().getItem(i)).getString("title")))
                return i;
        }
        return -1;
    }

    /** The intent of the next activity of that class that the screen started (others are skipped). */
    static Intent started(android.app.Activity activity, Class<?> expected) {
        // Each call removes the next recorded intent, so intents skipped here are gone for later
        // calls; an empty queue gives null and ends the loop.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (expected.getName().equals(intent.getComponent().getClassName()))
                return intent;
        }
        throw new AssertionError(expected.getSimpleName() + " was not started");
    }

    private static void submitLogin(MainActivity activity, String email, String password) {
        ((TextView) activity.findViewById(R.id.txtLoginEmail)).setText(email);
        ((TextView) activity.findViewById(R.id.txtLoginPassword)).setText(password);
        // Pressing submit sends both fields as they are, so an empty password is still sent and
        // rejected by the server.
        activity.findViewById(R.id.btnLoginSubmit).performClick();
    }

    /** The screen hits sent to analytics under that name once every request has been answered. */
    private static int screenHits(String screen) {
        // Waiting until the AsyncTask pool has no active tasks and then idling the main looper
        // lets every reply post its screen hit before the log is read.
        TestServer.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        int hits = 0;
        // The trailing comma anchors the name, so "cd=Login," counts hits for Login but not for a
        // longer screen name that starts with Login.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics"))
            if (item.msg.contains("cd=" + screen + ","))
                hits++;
        return hits;
    }

    @Test
    public void startChecksTheSessionOnceAndShowsLoadingThenLoginWithoutASessionAndHomeWithAKeptOne() {
        TestServer.start();
        // Clearing the log makes the counts below include only hits from this start.
        ShadowLog.clear();
        // Only create() runs here, so the test can look at the screen before start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(0, screenHits("Login")); // the reply came before the resume: the resume checks again
        assertTrue(shown(controller.get(), R.id.frgLoading));
        assertFalse(shown(controller.get(), R.id.frgLogin));
        // The rest of the lifecycle runs now, and the check made during resume decides which
        // fragment is shown.
        controller.start().resume().visible();
        TestServer.waitFor(() -> !shown(controller.get(), R.id.frgLoading));
        assertTrue(shown(controller.get(), R.id.frgLogin));
        assertFalse(shown(controller.get(), R.id.frgHome));
        // One Login hit in total, even though the session is checked during both create and
        // resume.
        assertEquals(1, screenHits("Login"));

        TestServer.loginAlice();
        // The log is cleared again so the Home count covers only the second start.
        ShadowLog.clear();
        MainActivity kept = start();
        assertTrue(shown(kept, R.id.frgHome));
        assertFalse(shown(kept, R.id.frgLogin));
        assertEquals(1, screenHits("Home"));
    }

    @Test
    public void emailLoginShowsTheServersErrorsBackClosesTheFormAndLogoutReturnsToLogin() {
        MainActivity activity = start();
        activity.findViewById(R.id.btnLoginEmail).performClick();
        // The email button opens the form inside the login fragment rather than a new screen.
        assertTrue(activity.isOnEmailFormView());
        // Back closes the form while the login screen stays in place.
        activity.onBackPressed();
        assertFalse(activity.isOnEmailFormView());
        assertFalse(activity.findViewById(R.id.ltLoginEmailForm).isShown());

        activity.findViewById(R.id.btnLoginEmail).performClick();
        TextView error = activity.findViewById(R.id.txtLoginError);
        // An empty password gets the server's LOGIN-1 error, shown in the error text.
        submitLogin(activity, "alice@test.local", "");
        TestServer.waitFor(error::isShown);
        assertTrue(error.getText().toString().startsWith("LOGIN-1"));
        submitLogin(activity, "alice@test.local", "wrong");
        // The error view is already visible here, so the wait is on the text changing to LOGIN-2.
        TestServer.waitFor(() -> error.getText().toString().startsWith("LOGIN-2"));
        assertTrue(shown(activity, R.id.frgLogin));
        assertFalse(AppSession.isLoggedIn());

        // The correct password leads to home, with Alice's user id "1" in the session.
        submitLogin(activity, "alice@test.local", "alice123");
        TestServer.waitFor(() -> shown(activity, R.id.frgHome));
        assertEquals("1", AppSession.curUserId());

        FragmentManager fm = activity.getSupportFragmentManager();
        ((HomeProjectListFragment) fm.findFragmentById(R.id.frgHome)).onOptionMenuItemSelected(R.id.option_logout, 0);
        // Logging out clears the session and starts MainActivity again; the next start lands on
        // the login fragment.
        assertFalse(AppSession.isLoggedIn());
        started(activity, MainActivity.class);
        assertTrue(shown(start(), R.id.frgLogin));
    }

    @Test
    public void facebookSignInLogsInThroughTheServerAndShowsTheTourOnTheFirstLogin() {
        MainActivity activity = start();
        // The Facebook button logs in through the server without any form, so a Facebook session
        // and name are expected afterwards.
        activity.findViewById(R.id.btnLoginFacebook).performClick();
        TestServer.waitFor(() -> shown(activity, R.id.frgHome));
        assertEquals(AppSession.SessionType.FACEBOOK, AppSession.getActiveSession().getType());
        assertEquals("Facebook user", AppSession.curUserName(false));
        // The tour starts on the first login; one tap on next per page finishes it.
        TourActivity tour = Robolectric.buildActivity(TourActivity.class, started(activity, TourActivity.class)).setup().get();
        for (int page = 0; page < App.TOUR_PAGE_COUNT; page++)
            tour.findViewById(R.id.btnTourNext).performClick();
        assertTrue(tour.isFinishing());
    }

    @Test
    public void homeListsTheMastersProjectsWithTheUsersHeaderAndSearchFindsProjects() {
        TestServer.loginAlice();
        MainActivity activity = start();
        ListView list = homeList(activity);
        // Alice's home lists exactly her two projects.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(projectPosition(list, "City Explorers") >= 0 && projectPosition(list, "Staff Challenge") >= 0);
        // The points text is filled after its own request, so the wait is on its " points" suffix.
        TestServer.waitFor(() -> ((TextView) activity.findViewById(R.id.txtMasterPoints)).getText().toString().endsWith(" points"));
        assertEquals("Alice Tan", ((TextView) activity.findViewById(R.id.txtHomeUserName)).getText().toString());

        // A search intent carries the query under SearchManager.QUERY, as the system delivers it.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "staff");
        ProjectListActivity results = Robolectric.buildActivity(ProjectListActivity.class, search).setup().get();
        ProjectListFragment fragment = (ProjectListFragment) results.getSupportFragmentManager().findFragmentById(R.id.projectFrgList);
        TestServer.waitFor(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() > 0);
        // The query "staff" matches only "Staff Challenge".
        assertEquals(1, fragment.getListAdapter().getCount());
        assertEquals("Staff Challenge", ((MultiMap) fragment.getListAdapter().getItem(0)).getString("title"));
    }

    /**
     * Opens the web page that the intent starts, submits its form as the user would, lets the page
     * finish where the form leads, and closes it (the flow is over).
     */
    static PopupWebviewActivity submitPage(Intent intent, String form) {
        // setup() loads the page, and the URL it last loaded is where the form is posted.
        ActivityController<PopupWebviewActivity> page = Robolectric.buildActivity(PopupWebviewActivity.class, intent).setup();
        WebView web = page.get().findViewById(R.id.wvPopup);
        // TestServer.submit posts the form to that URL and returns where it leads; passing that
        // URL to onPageFinished lets the page react as if the browser had got there.
        shadowOf(web).getWebViewClient().onPageFinished(web, TestServer.submit(shadowOf(web).getLastLoadedUrl(), form));
        // The destroyed activity is returned so callers can still read the intents it started and
        // whether it was finishing.
        return page.destroy().get();
    }

    @Test
    public void aUserWhoMustRegisterGetsTheRegistrationPageWhoseCompletionRestartsTheAppLoggedInAndAnAlertMessageShows() {
        MainActivity activity = start();
        // An alert message arriving in a new intent is shown as a dialog fragment tagged with its
        // class name.
        activity.onNewIntent(new Intent().putExtra(MainActivity.ALERT_MESSAGE, "Welcome back"));
        // Idling commits the fragment transaction before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(AlertMessageDialogFragment.class.getName()));

        // Erin must register before she can use the app, so logging in opens the registration
        // page.
        submitLogin(activity, "erin@test.local", "erin123");
        TestServer.waitFor(() -> shown(activity, R.id.frgHome));
        Intent register = started(activity, PopupWebviewActivity.class);
        // The page URL carries the current session key.
        assertEquals("http://localhost:8765/register?session_key=" + AppSession.curSessionKey(), register.getStringExtra("url"));
        Intent restart = started(submitPage(register, "username=Erin+Lee"), MainActivity.class);
        // The restart clears the task, so the screens behind it are gone.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        TestServer.waitFor(() -> shown(restarted, R.id.frgHome) && "Erin Lee".equals(AppSession.curUserName(false)));
        // Once registration is done, the restarted app opens no page of its own.
        assertNull(shadowOf(restarted).getNextStartedActivity());
    }

    @Test
    public void aUserWithAnInterceptPageGetsItAtLoginAndItClosesOnceDone() {
        MainActivity activity = start();
        // Frank has an intercept page that opens at login.
        submitLogin(activity, "frank@test.local", "frank123");
        TestServer.waitFor(() -> shown(activity, R.id.frgHome));
        PopupWebviewActivity page = submitPage(started(activity, PopupWebviewActivity.class), "session_key=" + AppSession.curSessionKey());
        // The page is loaded with the session key as a Bearer Authorization header.
        assertEquals("Bearer " + AppSession.curSessionKey(),
                shadowOf((WebView) page.findViewById(R.id.wvPopup)).getLastAdditionalHttpHeaders().get("Authorization"));
        assertTrue(page.isFinishing());
        // After the page is done, a new start opens home with no page.
        MainActivity next = start();
        assertTrue(shown(next, R.id.frgHome));
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void singleSignOnLogsASeedUserInThroughTheSignInPage() {
        MainActivity activity = start();
        // Single sign-on opens a sign-in page instead of the email form.
        activity.findViewById(R.id.btnLoginSaml).performClick();
        PopupWebviewActivity page = submitPage(started(activity, PopupWebviewActivity.class), "email=bob%40test.local&password=bob123");
        // Completing sign-in restarts MainActivity from the page, with Bob's session.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, started(page, MainActivity.class)).setup().get();
        TestServer.waitFor(() -> shown(restarted, R.id.frgHome));
        assertEquals("2", AppSession.curUserId());
    }

    @Test
    public void singleSignOnReadsAnEmptyFieldAndAPaddedValueWhole() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.btnLoginSaml).performClick();
        ActivityController<PopupWebviewActivity> page = Robolectric.buildActivity(PopupWebviewActivity.class,
                started(activity, PopupWebviewActivity.class)).setup();
        WebView web = page.get().findViewById(R.id.wvPopup);
        // the sign-in reply sends a field empty: here the intercept page, which Bob has not
        String done = TestServer.submit(shadowOf(web).getLastLoadedUrl(), "email=bob%40test.local&password=bob123");
        shadowOf(web).getWebViewClient().onPageFinished(web, done);
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, started(page.destroy().get(), MainActivity.class)).setup().get();
        TestServer.waitFor(() -> shown(restarted, R.id.frgHome));
        assertEquals("2", AppSession.curUserId());
        // The token keeps its trailing equals signs: everything after the first '=' of a pair
        // counts as the value.
        assertEquals("YWJj==", PopupWebviewActivity.getQueryParams(done + "&token=YWJj==").getString("token"));
    }

    /** Play Core's fake update manager, handed out by AppUpdateManagerFactory.create (as the app calls it). */
    @Test
    public void anAvailableUpdateIsPromptedYesStartsTheImmediateFlowAndACancelSkipsOneResume() throws Exception {
        // The fake's update is offered with available version code 2.
        FakeAppUpdateManager fake = new FakeAppUpdateManager(App.getContext());
        fake.setUpdateAvailable(2);
        // the factory's cached component (1.9.0's obfuscated w.a) and its manager provider (field f)
        Method component = Class.forName("com.google.android.play.core.appupdate.w").getDeclaredMethod("a", android.content.Context.class);
        // The members reached here are not public, so setAccessible is needed before invoke and
        // before the field is read or set.
        component.setAccessible(true);
        Object factory = component.invoke(null, App.getContext());
        Field provider = factory.getClass().getDeclaredField("f");
        provider.setAccessible(true);
        // The value found is kept so the finally block can put it back, leaving later tests with
        // the library's usual behaviour.
        Object kept = provider.get(factory);
        // The lambda returns the fake each time it is asked, so the app's update code works with
        // the fake.
        provider.set(factory, (co<AppUpdateManager>) () -> fake);
        try {
            TestServer.start();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // Idling lets the update check finish and show its prompt.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(controller.get().getString(R.string.txt_confirm_app_update), shadowOf(prompt).getMessage().toString());
            // Pressing yes must start the immediate flow on the fake.
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(fake.isImmediateFlowVisible());

            fake.userRejectsUpdate();
            // A cancelled result tells the activity that the user declined the update.
            controller.get().onActivityResult(9124, Activity.RESULT_CANCELED, null); // MainActivity.UPDATE_REQUEST
            // The first resume after the cancel shows no new prompt, so the earlier dialog is
            // still the latest.
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
            // The second resume checks again and shows a new prompt.
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            // The original value is restored even if an assertion fails.
            provider.set(factory, kept);
        }
    }
}
