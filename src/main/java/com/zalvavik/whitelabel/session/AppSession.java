package com.zalvavik.whitelabel.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.api.exception.APIException;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.callback.PauseHandler;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.model.ProjectionList;
import com.zalvavik.whitelabel.constant.C;

import java.io.Serializable;

/**
 * The logged-in user's session: its key, who the user is, and the state the login left. One
 * session is active at a time; it is saved (SharedPreferences "session") so that it outlives a
 * restart of the app, and checked with the server on start.
 */
public class AppSession implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final Object STATIC_LOCK = new Object();

    /**
     * A forced logout is pending (read at start from App.checkForceLogout).
     */
    public static boolean logout;
    public static final LogoutTrigger logoutTrigger = new LogoutTrigger();

    private static AppSession activeSession;
    private static boolean curSessionChangedSinceLastSave;
    private static boolean triggerAutoLogin;

    // Keys of the login reply, in the order of C.api.projection.apiLogin
    private static final ProjectionList LOGIN_FIELDS = new ProjectionList(C.api.projection.apiLogin);
    private static final String SESSION_KEY = LOGIN_FIELDS.getNext();
    private static final String USER_ID = LOGIN_FIELDS.getNext();
    private static final String USER_NAME = LOGIN_FIELDS.getNext();
    private static final String USER_PHOTO = LOGIN_FIELDS.getNext();
    private static final String FIRST_LOGIN = LOGIN_FIELDS.getNext();
    private static final String REQUIRE_REGISTRATION = LOGIN_FIELDS.getNext();
    private static final String LOGIN_INTERCEPT_URL = LOGIN_FIELDS.getNext();

    public enum SessionType {
        EMAIL, FACEBOOK, GOOGLE
    }

    public interface StatusCallback {
        void call(AppSession session, Exception exception);
    }

    /**
     * What the last login left to do.
     */
    public static class State implements Serializable {
        private static final long serialVersionUID = 1L;
        private boolean firstLogin;
        private String loginInterceptUrl;

        public boolean isFirstLogin() {
            return firstLogin;
        }

        public void setFirstLogin(boolean firstLogin) {
            this.firstLogin = firstLogin;
        }

        public String getLoginInterceptUrl() {
            return loginInterceptUrl;
        }
    }

    /**
     * setLogout(true) ends the active session and returns to the start screen.
     */
    public static class LogoutTrigger {
        public void setLogout(boolean value) {
            if (value && getActiveSession() != null) {
                AppSession.logout((Activity) null);
            }
        }
    }

    private final SessionType type;
    private final State state = new State();
    private String sessionKey;
    private String userId;
    private String userName;
    private String userPhoto;
    private boolean requireRegistration;
    private boolean registrationComplete;
    private boolean registrationFormDisplayed;
    private boolean loginIntercept;
    private boolean loginInterceptDisplayed;
    private String token;

    public AppSession(SessionType type) {
        this.type = type;
    }

    // ----------------------------------------------------------------------------------------
    // Login, session check, logout
    // ----------------------------------------------------------------------------------------

    /**
     * Logs in by e-mail and password; the callback gets the new active session, or null and the
     * error.
     */
    public static void loginWithEmail(String email, String password, StatusCallback callback) {
        new API(new LoginHandler(new AppSession(SessionType.EMAIL), callback, true), C.api.projection.apiLogin, false)
                .doEmailLogin(email, password);
    }

    /**
     * Opens a session from a sign-in service's token. The callback gets it before the API login,
     * which continueLogin then does.
     */
    public static void loginWithToken(SessionType type, String token, StatusCallback callback) {
        AppSession session = new AppSession(type);
        session.token = token;
        callback.call(session, null);
    }

    /**
     * Asks the server whether the active session (restored from the saved one if need be) is
     * still valid. The callback gets the session, or null when there is none or it has ended.
     * When the server cannot be reached the session is kept and the error passed on.
     */
    public static void checkSession(final StatusCallback callback) {
        AppSession session = getActiveSession();
        if (session == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.call(null, null);
                    }
                }
            });
            return;
        }
        new API(new LoginHandler(session, callback, false), C.api.projection.apiLogin, true).doValidateSession();
    }

    /**
     * Runs the session check again for the activity, when a web flow asked for it.
     */
    public static void autoLogin(Activity activity) {
        setTriggerAutoLogin(false);
        checkSession(activity instanceof StatusCallback ? (StatusCallback) activity : null);
    }

    /**
     * Tells the server, ends the active session, clears the saved one and any pending forced
     * logout, and returns to the start screen.
     */
    public static void logout(Activity activity) {
        if (getActiveSession() != null) {
            new API(null).doLogout();
        }
        setActiveSession(null);
        persistCurrentSession();
        logout = false;
        Context context = activity != null ? activity : App.getContext();
        App.forceLogoutToggle(context, false);
        Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (start != null) {
            start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(start);
        }
    }

    /**
     * An error that names the session means the server no longer knows it: the forced-logout
     * flag is set (and kept for the next start), and with logoutNow the session ends at once.
     * Returns whether it was such an error.
     */
    public static boolean logoutErrorCheck(String error, boolean logoutNow) {
        if (error == null || !error.toLowerCase().contains("session")) {
            return false;
        }
        logout = true;
        App.forceLogoutToggle(App.getContext(), true);
        if (logoutNow) {
            logoutTrigger.setLogout(true);
        }
        return true;
    }

    /**
     * Completes a login that a web page made (its query parameters carry the login reply).
     */
    public void webViewCompleteLogin(MultiMap result) {
        update(result);
        logout = false;
        App.forceLogoutToggle(App.getContext(), false);
        setActiveSession(this);
        persistCurrentSession();
    }

    /**
     * Continues a login that needs the API login after a sign-in service: the service's token is
     * sent to the server (API.doOAuthLogin). Otherwise the callback gets the session as it is.
     */
    public void continueLogin(State state, Exception exception, StatusCallback callback, boolean b) {
        if (requireAPILogin() && token != null) {
            new API(new LoginHandler(this, callback, true), C.api.projection.apiLogin, false)
                    .doOAuthLogin(token, type.name().toLowerCase());
        } else if (callback != null) {
            callback.call(sessionKey != null ? this : null, exception);
        }
    }

    private void update(MultiMap result) {
        if (result.get(SESSION_KEY) != null) {
            sessionKey = result.getString(SESSION_KEY);
        }
        if (result.get(USER_ID) != null) {
            userId = result.getString(USER_ID);
        }
        if (result.get(USER_NAME) != null) {
            userName = result.getString(USER_NAME);
        }
        if (result.get(USER_PHOTO) != null) {
            userPhoto = result.getString(USER_PHOTO);
        }
        if (result.get(FIRST_LOGIN) != null) {
            state.setFirstLogin(result.getBoolean(FIRST_LOGIN));
        }
        if (result.get(REQUIRE_REGISTRATION) != null) {
            requireRegistration = result.getBoolean(REQUIRE_REGISTRATION);
        }
        // An empty intercept URL means there is no intercept page.
        if (!TextUtils.isEmpty(result.getString(LOGIN_INTERCEPT_URL))) {
            state.loginInterceptUrl = result.getString(LOGIN_INTERCEPT_URL);
            loginIntercept = true;
        }
        setCurSessionChangedSinceLastSave(true);
    }

    /**
     * Receives the reply of a login (newLogin) or of a session check.
     */
    private static class LoginHandler extends PauseHandler {
        private final AppSession session;
        private final StatusCallback callback;
        private final boolean newLogin;

        LoginHandler(AppSession session, StatusCallback callback, boolean newLogin) {
            this.session = session;
            this.callback = callback;
            this.newLogin = newLogin;
        }

        @Override
        protected boolean storeMessage(Message message) {
            return true;
        }

        @Override
        protected void processMessage(Message message) {
            Exception error = (Exception) message.getData().getSerializable(C.connection.result.errorKey);
            MultiMap result = (MultiMap) message.getData().getSerializable(C.connection.result.resultKey);
            AppSession outcome = null;
            if (error == null && result != null && result.getInt(C.api.keyName.code) == C.api.resultCode.success) {
                session.update(result);
                if (newLogin) {
                    logout = false;
                    App.forceLogoutToggle(App.getContext(), false);
                    setActiveSession(session);
                }
                persistCurrentSession();
                outcome = session;
            } else if (error == null) {
                error = new APIException(result == null ? null : result.getString(C.api.keyName.error));
                if (!newLogin && getActiveSession() == session) {
                    setActiveSession(null);
                    persistCurrentSession();
                }
            } else if (!newLogin) {
                // the server could not be reached: the session is kept
                outcome = session;
            }
            if (callback != null) {
                callback.call(outcome, error);
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // The active session and its saved copy
    // ----------------------------------------------------------------------------------------

    public static AppSession getActiveSession() {
        synchronized (STATIC_LOCK) {
            return activeSession;
        }
    }

    public static void setActiveSession(AppSession session) {
        synchronized (STATIC_LOCK) {
            activeSession = session;
            App.setActiveSession(session);
            curSessionChangedSinceLastSave = true;
        }
    }

    public static boolean isLoggedIn() {
        AppSession session = getActiveSession();
        return session != null && session.sessionKey != null;
    }

    public static String curSessionKey() {
        AppSession session = getActiveSession();
        return session == null ? null : session.sessionKey;
    }

    public static String curUserId() {
        AppSession session = getActiveSession();
        return session == null ? null : session.userId;
    }

    /**
     * With emptyIfNone an empty text instead of null.
     */
    public static String curUserName(boolean emptyIfNone) {
        AppSession session = getActiveSession();
        String name = session == null ? null : session.userName;
        return name == null && emptyIfNone ? "" : name;
    }

    public static String curUserPhoto() {
        AppSession session = getActiveSession();
        return session == null ? null : session.userPhoto;
    }

    /**
     * Saves the active session, or clears the saved one when there is none.
     */
    public static void persistCurrentSession() {
        synchronized (STATIC_LOCK) {
            SharedPreferences.Editor editor = App.getContext()
                    .getSharedPreferences(C.io.cache.filename.session, Context.MODE_PRIVATE).edit().clear();
            if (activeSession != null && activeSession.sessionKey != null) {
                ProjectionList keys = new ProjectionList(C.api.projection.savedSession);
                editor.putString(keys.getNext(), activeSession.sessionKey);
                editor.putString(keys.getNext(), activeSession.userId);
                editor.putString(keys.getNext(), activeSession.userName);
                editor.putString(keys.getNext(), activeSession.userPhoto);
                editor.putString(keys.getNext(), activeSession.type.name());
            }
            editor.commit();
            curSessionChangedSinceLastSave = false;
        }
    }

    /**
     * Makes the saved session the active one (none when nothing is saved).
     */
    public static void restoreSession() {
        SharedPreferences prefs = App.getContext().getSharedPreferences(C.io.cache.filename.session, Context.MODE_PRIVATE);
        ProjectionList keys = new ProjectionList(C.api.projection.savedSession);
        String sessionKey = prefs.getString(keys.getNext(), null);
        AppSession session = null;
        if (sessionKey != null) {
            String userId = prefs.getString(keys.getNext(), null);
            String userName = prefs.getString(keys.getNext(), null);
            String userPhoto = prefs.getString(keys.getNext(), null);
            session = new AppSession(SessionType.valueOf(prefs.getString(keys.getNext(), SessionType.EMAIL.name())));
            session.sessionKey = sessionKey;
            session.userId = userId;
            session.userName = userName;
            session.userPhoto = userPhoto;
        }
        synchronized (STATIC_LOCK) {
            activeSession = session;
            App.setActiveSession(session);
            curSessionChangedSinceLastSave = false;
        }
    }

    public static void setCurSessionChangedSinceLastSave(boolean changed) {
        curSessionChangedSinceLastSave = changed;
    }

    /**
     * A change of a value the session depends on (such as the project id) marks it for saving.
     */
    public static void checkAndRegisterIfCurSessionChangedInt(int oldValue, int newValue) {
        if (oldValue != newValue) {
            setCurSessionChangedSinceLastSave(true);
        }
    }

    public static boolean isTriggerAutoLogin() {
        return triggerAutoLogin;
    }

    public static void setTriggerAutoLogin(boolean trigger) {
        triggerAutoLogin = trigger;
    }

    // ----------------------------------------------------------------------------------------
    // The session itself
    // ----------------------------------------------------------------------------------------

    public SessionType getType() {
        return type;
    }

    public State getState() {
        return state;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
        setCurSessionChangedSinceLastSave(true);
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
        setCurSessionChangedSinceLastSave(true);
    }

    public boolean requireAPILogin() {
        return type != SessionType.EMAIL && sessionKey == null;
    }

    public boolean requireRegistrationForm() {
        return requireRegistration && !registrationComplete && !registrationFormDisplayed;
    }

    public void resetRegistrationFormDisplayFlag() {
        registrationFormDisplayed = true;
    }

    public void setRegistrationComplete(boolean registrationComplete) {
        this.registrationComplete = registrationComplete;
    }

    public boolean requireLoginInterceptForm() {
        return loginIntercept && state.loginInterceptUrl != null && !loginInterceptDisplayed;
    }

    public void resetLoginInterceptDisplayFlag() {
        loginInterceptDisplayed = true;
    }

    public void setLoginIntercept(boolean loginIntercept) {
        this.loginIntercept = loginIntercept;
    }
}
