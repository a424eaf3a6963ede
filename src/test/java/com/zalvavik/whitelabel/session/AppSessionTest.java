/*
 * Checks AppSession against the test server: a login stored and restored on the next start, the
 * session check that reports the current session or ends one the server rejects, logout, the
 * forced-logout flag, and a failed email login. It also checks that an activity built on
 * GTBaseActivity reports a session state change when created, with the session type or null.
 */
package com.zalvavik.whitelabel.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.TestServer;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.gtbase.GTBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppSessionTest {

    /**
     * Callback results: the session in slot 0, and in slot 1 the exception or the marker "none",
     * so a finished callback can be told apart from one not yet run.
     */
    private final Object[] reply = new Object[2];

    /**
     * Clears both slots, starts a session check and blocks until its callback has run.
     */
    private void check() {
        reply[0] = null;
        reply[1] = null;
        AppSession.checkSession((session, exception) -> {
            reply[0] = session;
            reply[1] = exception == null ? "none" : exception;
        });
        TestServer.waitFor(() -> reply[1] != null);
    }

    @Test
    public void loginIsKeptAcrossARestartCheckedAndEndedByLogout() {
        AppSession session = TestServer.loginAlice();
        assertTrue(AppSession.isLoggedIn());
        assertEquals("1", AppSession.curUserId());
        assertSame(session, App.getActiveSession());

        AppSession.restoreSession(); // what the next start of the app does
        AppSession restored = AppSession.getActiveSession();
        // Restoring builds a new session object from storage with the same session key.
        assertNotSame(session, restored);
        assertEquals(session.getSessionKey(), restored.getSessionKey());
        assertEquals("Alice Tan", AppSession.curUserName(false));
        check();
        assertSame(restored, reply[0]);

        AppSession.logout(null);
        assertFalse(AppSession.isLoggedIn());
        // After logout nothing is restored, so logout also cleared the stored session.
        AppSession.restoreSession();
        assertNull(AppSession.getActiveSession());
        check();
        assertNull(reply[0]);
    }

    /**
     * An activity on the app's base, recording the session state changes it is told of.
     */
    public static class CheckedActivity extends GTBaseActivity {
        /**
         * The session type of each state change, in order; it is null when no one is logged in.
         */
        final List<Object> changes = new ArrayList<>();

        @Override
        protected void setupFragments(FragmentManager fragmentManager) {
        }

        @Override
        public void onSessionStateChange(AppSession.State state, Exception exception, AppSession.SessionType type) {
            changes.add(type);
        }
    }

    @Test
    public void activitiesCheckTheSessionWhenCreated() {
        CheckedActivity loggedOut = Robolectric.buildActivity(CheckedActivity.class).setup().get();
        TestServer.waitFor(() -> !loggedOut.changes.isEmpty());
        // Logged out, the first change carries no session type.
        assertNull(loggedOut.changes.get(0));

        TestServer.loginAlice();
        CheckedActivity loggedIn = Robolectric.buildActivity(CheckedActivity.class).setup().get();
        TestServer.waitFor(() -> !loggedIn.changes.isEmpty());
        assertEquals(AppSession.SessionType.EMAIL, loggedIn.changes.get(0));
    }

    @Test
    public void sessionCheckEndsASessionTheServerNoLongerKnows() {
        // A stored key the server does not know, with user id 1; commit writes it before
        // restoreSession reads it.
        App.getContext().getSharedPreferences("session", Context.MODE_PRIVATE).edit()
                .putString("session_key", "stale").putString("user_id", "1").commit();
        AppSession.restoreSession();
        // Restoring counts as logged in without asking the server.
        assertTrue(AppSession.isLoggedIn());
        TestServer.start();
        check();
        assertNull(reply[0]);
        // The check fails with the SESS-1 error and ends the login.
        assertTrue(String.valueOf(reply[1]), String.valueOf(reply[1]).contains("SESS-1"));
        assertFalse(AppSession.isLoggedIn());
    }

    @Test
    public void sessionErrorForcesLogoutAndWrongPasswordFails() {
        TestServer.loginAlice();
        // A claim error such as CLM-2 does not force a logout.
        assertFalse(AppSession.logoutErrorCheck("CLM-2 You have already completed this challenge", true));
        assertTrue(AppSession.logoutErrorCheck("SESS-1 Invalid session, please log in again", false));
        // The SESS-1 error only sets the logout flag: the user stays logged in until the logout
        // trigger fires, after which checkForceLogout reports false.
        assertTrue(App.checkForceLogout(App.getContext()));
        assertTrue(AppSession.logout);
        assertTrue(AppSession.isLoggedIn());
        AppSession.logoutTrigger.setLogout(true);
        assertFalse(AppSession.isLoggedIn());
        assertFalse(App.checkForceLogout(App.getContext()));

        AppSession.loginWithEmail("alice@test.local", "wrong", (session, exception) -> {
            reply[0] = session;
            reply[1] = exception;
        });
        TestServer.waitFor(() -> reply[1] != null);
        assertNull(reply[0]);
        // A wrong password gives no session and an error holding LOGIN-2; reply starts empty here
        // because each test runs on its own instance.
        assertTrue(((Exception) reply[1]).getMessage().contains("LOGIN-2"));
    }
}
