package com.zalvavik.whitelabel.component;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.analytics.TrackerCache;
import com.zalvavik.whitelabel.analytics.TrackerCacheKey;
import com.zalvavik.whitelabel.api.exception.APIException;
import com.zalvavik.whitelabel.component.callback.PauseHandler;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.exception.GTException;
import com.zalvavik.whitelabel.session.AppLifecycleHelper;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.util.LogUtil;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Application class holding global app state, settings and analytics helpers.
 */
public class App extends Application {

    public static class ExitAppHandler extends PauseHandler {
        @Override
        protected void processMessage(Message msg) {
            if (msg != null && msg.getData() != null) {
                MultiMap result = (MultiMap) msg.getData().getSerializable("result");
                if (result != null) {
                    // The return value is ignored; only the non-null result matters for clearing
                    // isRunningExitApp.
                    result.getInt(C.api.keyName.code);
                    App.isRunningExitApp = false;
                }
            }
        }

        @Override
        protected boolean storeMessage(Message message) {
            // Every message is kept while paused, so exit results are handled on resume rather
            // than lost.
            return true;
        }
    }

    public static ExitAppHandler eah = new ExitAppHandler();
    public static boolean isRunningExitApp = false;

    public static Locale locale;

    public static boolean wasInBackground;

    private static boolean onActualResume = true;

    private static Context mContext;
    /**
     * The currently logged-in user's session.
     */
    private static AppSession activeSession;
    /**
     * Stores the current contact us email
     */
    private static String contactEmail;
    /**
     * Stores the category id
     */
    private static int categoryId;

    /**
     * Whether categories are used as silos.
     */
    private static boolean usingCategoriesAsSilos;

    /**
     * The master bundle id.
     */
    private static int masterId;
    /**
     * @summary The current bundle being shown in the app.
     */
    private static int bundleId;
    /**
     * @summary Bundle id that overrides the configured bundle id when it is
     *          not zero.
     */
    private static int dynamicBundleId;
    /**
     * An optional package name.
     */
    public static String package_name;
    /**
     * Stores this app's parent package name
     */
    private static String appPackage;

    /**
     * Report Option value for how reports get sent based off application config
     * settings
     */
    private static int reportOption;

    /**
     * Whether this build is the Zalvavik app.
     */
    private static boolean isZalvavik;
    /**
     * @summary Store the isMaster status of whether this build configuration is
     *          for the Master app.
     */
    private static boolean isMaster;
    /**
     * @summary Store the isBundle status of whether this build configuration is
     *          for the Child app.
     */
    private static boolean isBundle;
    /**
     * @summary Are logged in users able to share?
     */
    private static boolean isSharingEnabled;
    /**
     * @summary Is the user currently in a private bundle?
     */
    private static boolean isInPrivateBundle;
    /**
     * @summary Are maps enabled?
     */
    private static boolean isMapsEnabled;

    /**
     * @summary Is the front facing camera enabled or not
     */
    private static boolean isFrontCameraEnabled;

    /**
     * Current device token, kept for the logged in user.
     */
    private static String deviceToken;
    /**
     * Has the device token changed with respect to the currently logged in
     * user?
     */
    private static boolean deviceTokenChanged;

    /**
     * The approximate curent user location.
     */
    private static Location currentLocation;

    /**
     * Is the modal/popup visible/clickable? This can also be checked on
     * resume by other activities.
     */
    private static boolean popupVisible;

    /**
     * Should the background transition scan be skipped?
     */
    public static boolean stopSendToBackgroundCheck;

    /**
     * Tracks if the user cancelled on a Google Play Services error.
     */
    private static boolean cancelledOnGooglePlayServicesError;

    /**
     * Should an automatic Facebook login be attempted?
     */
    private static boolean triggerAutoFacebookLogin;

    /**
     * Timer that periodically persists the current session.
     */
    private static Timer mSessionAutosaveTimer;
    private static boolean sessionAutosaveTimerStarted;

    /**
     * Timer that marks the app as having gone to the background when no
     * activity resumes within MAX_ACTIVITY_TRANSITION_TIME_MS.
     */
    private static Timer mActivityTransitionTimer;
    private static boolean activityTransitionTimerStarted;
    private static boolean popupShownOnce;

    /**
     * Background/Timertasks
     */
    private static TimerTask mSessionAutosaveTimerTask;
    private static TimerTask mActivityTransitionTimerTask;

    /**
     * Google Analytics tracker storage.
     */
    private static TrackerCache analyticsTrackers;

    /**
     * Lock guarding the timer state of the application.
     */
    private static final Object STATIC_LOCK = new Object();

    /**
     * How long to wait for another activity to resume before treating the app
     * as sent to the background.
     */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    /**
     * The default time between current session autosaves. (Five Minutes)
     */
    private static final long SESSION_AUTOSAVE_INTERVAL_MS = 1000 * 60 * 5;

    /**
     * Constants to store and retrieve the language of the participant, and the
     * previously stored language.
     */
    private static final String SHARED_PREF_LANG = "language";
    private static final String FORCE_LOGOUT = "logout";
    private static String previousLanguage;

    /**
     * Store the tour page count and if it should be shown during login
     */
    public static int TOUR_PAGE_COUNT;
    public static boolean HAS_TOUR;
    public static boolean SHOW_TOUR_DURING_FIRST_LOGIN;

    /**
     * Keep track of last viewed challenge and topic for resuming.
     */
    private static int resumeChallengeId;
    private static int resumeTopicId;

    /**
     * Store setting for whether this app is displaying the zalvavik watermark
     * or not
     */
    private static boolean watermarkEnabled;

    /**
     * The Google Analytics Firebase instance. It can be accessed through all
     * the Context in the application process.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // The app-chosen locale is applied again after each configuration change, since the system
        // configuration passed in carries the device locale.
        if (locale != null) {
            // A copy is edited so the configuration passed in by the system stays unchanged.
            Configuration config = new Configuration(newConfig);
            config.locale = locale;
            Locale.setDefault(locale);
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }

    }

    /**
     * Stores the given language in the shared preferences, remembering the
     * previously stored one.
     * 
     * @param activity
     *            the Java application context from which to set the Locale in
     * @param lang
     *            the language code to store
     */
    public static void setLocale(Context activity, String lang) {
        SharedPreferences prefs = activity.getSharedPreferences(SHARED_PREF_LANG, Context.MODE_PRIVATE);
        // Only one earlier value is kept: two calls in a row leave previousLanguage holding the
        // language from the first call, not the one before it.
        previousLanguage = prefs.getString(SHARED_PREF_LANG, null);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREF_LANG, lang);
        editor.apply();
    }

    /**
     * Restores the previously stored language.
     * 
     * @param activity
     *            the Java application context from which to set the Locale in
     */
    public static void revertPreviousLocale(Context activity) {
        // Clearing previousLanguage afterwards makes a second revert store null.
        setLocale(activity, previousLanguage);
        previousLanguage = null;
    }

    /**
     * Change the default/global/locale to the activity/application controlled
     * locale instead.
     * 
     * @param activity
     *            the current activity.
     */
    public static void changeLocale(Context activity) {
        Configuration config = new Configuration(activity.getResources().getConfiguration());

        SharedPreferences prefs = activity.getSharedPreferences(SHARED_PREF_LANG, Context.MODE_PRIVATE);
        String lang = prefs.getString(SHARED_PREF_LANG, null);
        // Font scale is forced to 1.0 whatever the system setting, so text size does not follow
        // the user's accessibility scale.
        config.fontScale = 1.0f;

        // A null or empty stored language leaves locale and the default unchanged, though the font
        // scale is still applied.
        if (lang != null && !"".equals(lang)) {
            switch (lang) {
            // These two codes map to fixed Chinese variants; any other code is passed to the
            // Locale constructor as a bare language.
            case "zh-rTW":
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            case "zh":
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            default:
                locale = new Locale(lang);
                break;
            }
            Locale.setDefault(locale);
            config.locale = locale;
        }
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    public static void forceLogoutToggle(Context activity, boolean value) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(FORCE_LOGOUT, Context.MODE_PRIVATE).edit();
        editor.putBoolean(FORCE_LOGOUT, value);
        editor.apply();
    }

    public static boolean checkForceLogout(Context activity) {
        SharedPreferences prefs = activity.getSharedPreferences(FORCE_LOGOUT, Context.MODE_PRIVATE);
        return prefs.getBoolean(FORCE_LOGOUT, false);
    }

    /**
     * Capture the application context and load the app settings at start.
     */
    @Override
    public void onCreate() {

        // The stored language is applied before super.onCreate() so the default locale and
        // resource configuration already reflect it when the rest of start-up reads strings and
        // resources.
        changeLocale(getBaseContext());

        super.onCreate();
        mContext = this;
        App.setWasInBackground(true);
        App.setZalvavik(getResources().getBoolean(R.bool.setting_is_zalvavik));
        App.setMasterId(getResources().getInteger(R.integer.setting_master_bundle_no));
        App.setBundleId(getResources().getInteger(R.integer.setting_bundle_no));
        App.setReportOption(getResources().getInteger(R.integer.setting_report_option));
        TOUR_PAGE_COUNT = getContext().getResources().getInteger(R.integer.setting_tour_page_count);
        HAS_TOUR = TOUR_PAGE_COUNT > 0;
        SHOW_TOUR_DURING_FIRST_LOGIN = getResources().getBoolean(R.bool.setting_tour_show_during_first_login);
        App.setSharingEnabled(getResources().getBoolean(R.bool.setting_sharing_enabled));
        App.setFrontCameraEnabled(getResources().getBoolean(R.bool.setting_default_front_camera));
        App.setMapsEnabled(getResources().getBoolean(R.bool.setting_maps_enabled));
        App.setSharingEnabled(getResources().getBoolean(R.bool.setting_sharing_enabled));
        App.setAppPackage("com.zalvavik." + getString(R.string.app_package));

        if (C.analytics.useGoogleAnalytics) {
            // Instantiate the helper for the various stored/cached Google
            // Analytics Tracker objects.
            analyticsTrackers = new TrackerCache(getContext());
        }

        if (C.analytics.useFirebaseAnalytics) {
            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        // Track activity liveness for the whole application
        registerActivityLifecycleCallbacks(new AppLifecycleHelper());
    }

    /**
     * Get the static application context reference stored during the
     * Application custom class (this class) create.
     * 
     * @return the application source Java context
     */
    public static Context getContext() {
        // mContext is set in onCreate, so calling this before the Application is created throws a
        // NullPointerException.
        return mContext.getApplicationContext();
    }

    /**
     * Return the application logged in user's active account/session data
     * 
     * @return the static active user account
     */
    public static AppSession getActiveSession() {
        // Reads under AppSession.STATIC_LOCK so the value matches writes made under that same
        // lock.
        synchronized (AppSession.STATIC_LOCK) {
            return activeSession;
        }
    }

    /**
     * Set the currently logged in and active user session record on the
     * application.
     * 
     * @param aSession
     *            the active account logged in
     */
    public static void setActiveSession(AppSession aSession) {
        activeSession = aSession;
    }

    // **********************************************************************************************
    // Google Analytics Helper Methods
    // **********************************************************************************************
    /**
     * Convenience wrapper method for grabbing the default analytics tracker for
     * the application.
     * 
     * @return the application tracker.
     */
    public static Tracker getAppTracker() {
        return getTracker(TrackerCacheKey.APP_TRACKER);
    }

    /**
     * Returns the cached Google Analytics Tracker for the given key.
     * 
     * @param trackerId
     *            the tracker key
     * @return the tracker
     */
    public static Tracker getTracker(TrackerCacheKey trackerId) {
        // analyticsTrackers exists only when Google Analytics is enabled in C.analytics; with it
        // off this throws a NullPointerException.
        synchronized (analyticsTrackers.LOCK) {
            return analyticsTrackers.getTracker(trackerId);
        }
    }

    /**
     * Convenience method for returning the Google Analytics class and its
     * methods.
     * 
     * @return Google Analytics api.
     */
    @SuppressWarnings("unused")
    private static GoogleAnalytics getGoogleAnalytics() {
        return GoogleAnalytics.getInstance(getContext());
    }

    /**
     * Send the appropriate screen hit to the enabled analytics services, so
     * that screen names get tracked as the user travels through the app.
     */
    public static void sendAnalyticsScreenNameHit(String screenName) {

        // Null or empty screen names send nothing to either service.
        if (screenName != null && !screenName.equals("")) {
            if (C.analytics.useGoogleAnalytics) {

                Tracker t = getAppTracker();

                /**
                 * Set screen name and send a screen view request.
                 */
                t.setScreenName(screenName);
                t.send(new HitBuilders.ScreenViewBuilder().build());

                LogUtil.log("Google Analytics", "screenName = " + screenName);
            }

            if (C.analytics.useFirebaseAnalytics) {
                Bundle bundle = new Bundle();
                // The screen name goes in the "content_type" parameter because the event name
                // itself is fixed.
                bundle.putString("content_type", screenName);

                String eventName = getFirebaseEventNameForScreenType(screenName);
                mFirebaseAnalytics.logEvent(eventName, bundle);

                LogUtil.log("Firebase Analytics", "Event = " + eventName + "; screenName = " + screenName);
            }
        }
    }

    /**
     * Send an event hit to the enabled analytics services.
     */
    public static void sendAnalyticsEventActionHit(int resourceId) {
        sendAnalyticsEventActionHit(resourceId, null, null);
    }

    public static void sendAnalyticsEventActionHit(String eventAction) {
        sendAnalyticsEventActionHit(eventAction, null, null);
    }

    public static void sendAnalyticsEventActionHit(int resourceId, String eventLabel, String eventCategory) {
        sendAnalyticsEventActionHit(getContext().getString(resourceId), eventLabel, eventCategory);
    }

    public static void sendAnalyticsEventActionHit(String eventAction, String eventLabel, String eventCategory) {

        // Null or empty actions are dropped; a null category falls back to the button category
        // string.
        if (eventAction != null && !eventAction.equals("")) {
            if (eventCategory == null) {
                eventCategory = getContext().getString(R.string.analytics_key_event_category_button);
            }

            if (C.analytics.useGoogleAnalytics) {
                Tracker t = getAppTracker();

                /**
                 * Construct the event builder
                 */
                HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory(eventCategory)
                        .setAction(eventAction);

                // The label is set only when present, so Google Analytics never receives a null
                // label.
                if (eventLabel != null) {
                    eventBuilder.setLabel(eventLabel);
                }
                t.send(eventBuilder.build());

                LogUtil.log("Google Analytics", "eventAction = " + eventAction + "; eventLabel = " + eventLabel
                        + "; eventCategory = " + eventCategory);
            }

            if (C.analytics.useFirebaseAnalytics) {
                Bundle bundle = new Bundle();
                bundle.putString("content_type", eventAction);
                // Firebase does get a null label or category in the bundle when none is given.
                bundle.putString("item_name", eventLabel);
                bundle.putString("item_category", eventCategory);

                String eventName = getFirebaseEventNameForActionType(eventAction);
                mFirebaseAnalytics.logEvent(eventName, bundle);

                LogUtil.log("Firebase Analytics", "Event = " + eventName + "; eventAction = " + eventAction
                        + "; eventLabel = " + eventLabel + "; eventCategory = " + eventCategory);
            }
        }
    }

    /**
     * Tell the Exception resolver that there was something that went awry that
     * needs pass along.
     * 
     * @param ex
     *            the Exception to be resolved
     */
    public static void resolveException(GTException ex) {
        ex.resolve();
    }

    /**
     * Tell the Exception resolver about an error returned by the web api.
     * Session related errors are not resolved here.
     * 
     * @param code
     *            that is returned from the web api.
     * @param message
     *            the String that is returned on failure.
     */
    public static void resolveAPIError(int code, String message) {
        // Messages containing "session" are skipped so session errors stay with the session code,
        // and a null message is skipped too.
        if (message != null && !message.contains("session")) {
            App.resolveException(new APIException(code + ": " + message).showDetail());
        }
    }

    /**
     * Utility function for throwing toast messages (Strings) to the active page
     * on the application (may disappear before they are noticed).
     * 
     * @param text
     *            Short text message to be displayed on the page.
     */
    public static void toastMsg(String text) {
        toastMsg(text, Toast.LENGTH_SHORT);
    }

    /**
     * Utility function for throwing toast messages (Strings) to the active page
     * on the application (may disappear before they are noticed).
     * 
     * @param text
     *            Short text message to be displayed on the page.
     * @param length
     *            the length of time to display for duration-short or -long
     */
    public static void toastMsg(String text, int length) {
        Toast.makeText(App.getContext(), text, length).show();
    }

    public static boolean isZalvavik() {
        return isZalvavik;
    }

    public static void setZalvavik(boolean zalvavik) {
        App.isZalvavik = zalvavik;
    }

    /**
     * @see App.isMaster
     * @return true if a master bundle id is set.
     */
    public static boolean isMaster() {
        return App.isMaster;
    }

    /**
     * @see App.isMaster
     * @param master
     *            the true/false value to set the isMaster flag to
     */
    public static void setMaster(boolean master) {
        App.isMaster = master;
    }

    /**
     * @see App.isBundle
     * @return true if a bundle id is set.
     */
    public static boolean isBundle() {
        return App.isBundle;
    }

    /**
     * @see App.isBundle
     * @param bundled
     *            the true/false value to set the isBundle flag to
     */
    public static void setBundle(boolean bundled) {
        App.isBundle = bundled;
    }

    public static int getMasterId() {
        return App.masterId;
    }

    public static void setMasterId(int masterBundleNo) {
        App.masterId = masterBundleNo;
        // The master flag is derived from masterId, so it is recomputed on every change; for
        // example masterId 0 or -1 gives false and 12 gives true.
        resetIsMasterFlag();
    }

    public static int getBundleId() {
        return App.bundleId;
    }

    /**
     * Allow this application to be re-assigned a new bundle number to refer to.
     * 
     * @param newBundleId
     *            the bundle id to set, in case we are now going to point to a
     *            new one in the system
     */
    public static void setBundleId(int newBundleId) {
        // The session is checked against the old and new values before the field changes, because
        // the comparison needs the bundle id still held here.
        AppSession.checkAndRegisterIfCurSessionChangedInt(App.bundleId, newBundleId);

        /**
         * A non-zero dynamic bundle id overrides the requested bundle id;
         * otherwise the requested bundle id is used.
         */
        if (App.dynamicBundleId != 0) {
            App.bundleId = App.dynamicBundleId;
        } else {
            App.bundleId = newBundleId;
        }

        // The bundle flag is recomputed after every assignment so isBundle() never disagrees with
        // bundleId.
        resetIsBundleFlag();
    }

    public static String getDeviceToken() {
        return getDeviceToken(false);
    }

    public static String getDeviceToken(boolean showDefaultNullText) {
        String currentToken = FirebaseInstanceId.getInstance().getToken();

        // For a logged-in user the fresh token goes through setDeviceToken so a change is recorded
        // against the session; the value returned is the stored one, which may differ from
        // currentToken only when no change was flagged.
        if (AppSession.isLoggedIn()) {
            // Set the appSession token to be the new token.
            setDeviceToken(currentToken);
            LogUtil.log("App.getDeviceToken()", "Device Token = " + App.deviceToken);

            // The placeholder text replaces null only when the caller asks for it; otherwise null
            // is returned as is.
            return (showDefaultNullText == true && App.deviceToken == null) ? "Android deviceToken: null" : App.deviceToken;
        } else {
            return currentToken;
        }
    }

    public static void setDeviceToken(String token) {
        // When nobody is logged in, just store the token; otherwise track
        // whether it changed.
        if (!AppSession.isLoggedIn()) {
            App.deviceToken = token;
            return;
        }

        if (App.deviceToken != null) {
            // The changed flag is sticky: once true it stays true until
            // setDeviceTokenChanged(false) clears it, even if the token later returns to its
            // earlier value.
            App.deviceTokenChanged = App.deviceTokenChanged || !App.deviceToken.equals(token);
        } else {
            // With no stored token, any non-null token counts as a change, while null replacing
            // null does not.
            App.deviceTokenChanged = App.deviceTokenChanged || (token != null);
        }

        // The stored token is replaced only when a change is flagged, so an unchanged token
        // neither rewrites the field nor marks the session dirty.
        if (App.deviceTokenChanged) {
            App.deviceToken = token;
            AppSession.setCurSessionChangedSinceLastSave(true);
            LogUtil.log("App.setDeviceToken()", "Device Token changed");
        }
    }

    /**
     * @return the deviceTokenChanged
     */
    public static boolean isDeviceTokenChanged() {
        return App.deviceTokenChanged;
    }

    /**
     * @param deviceTokenChanged
     *            the deviceTokenChanged to set
     */
    public static void setDeviceTokenChanged(boolean deviceTokenChanged) {
        App.deviceTokenChanged = deviceTokenChanged;
    }

    public static boolean isSharingEnabled() {
        return isSharingEnabled;
    }

    public static void setSharingEnabled(boolean sharingEnabled) {
        App.isSharingEnabled = sharingEnabled;
    }

    /**
     * @return the isInPrivateBundle
     */
    public static boolean isInPrivateBundle() {
        return isInPrivateBundle;
    }

    /**
     * @param isInPrivateBundle
     *            the isInPrivateBundle to set
     */
    public static void setIsInPrivateBundle(boolean isInPrivateBundle) {
        App.isInPrivateBundle = isInPrivateBundle;
    }

    /**
     * @return the isMapsEnabled
     */
    public static boolean isMapsEnabled() {
        return isMapsEnabled;
    }

    /**
     * @param isMapsEnabled
     *            the isMapsEnabled to set
     */
    public static void setMapsEnabled(boolean isMapsEnabled) {
        App.isMapsEnabled = isMapsEnabled;
    }

    /**
     * @return the isFrontCameraEnabled
     */
    public static boolean isFrontCameraEnabled() {
        return isFrontCameraEnabled;
    }

    /**
     * @param isFrontCameraEnabled
     *            the front-facing camera flag to default to front or back.
     */
    public static void setFrontCameraEnabled(boolean isFrontCameraEnabled) {
        App.isFrontCameraEnabled = isFrontCameraEnabled;
    }

    /**
     * @return the appPackage
     */
    public static String getAppPackage() {
        return appPackage;
    }

    /**
     * @param appPackage
     *            the appPackage to set
     */
    public static void setAppPackage(String appPackage) {
        App.appPackage = appPackage;
    }

    /**
     * Reset the bundle id to the dynamic bundle id, or to the configured one
     * when no dynamic bundle id is set.
     */
    public static void resetBundleId() {
        // With no dynamic id the configured bundle number is restored; setBundleId applies the
        // same override rule again.
        if (App.getDynamicBundleId() == 0) {
            App.setBundleId(mContext.getResources().getInteger(R.integer.setting_bundle_no));
        } else {
            App.setBundleId(App.getDynamicBundleId());
        }
    }

    /**
     * A positive master bundle id makes this the master app.
     */
    public static void resetIsMasterFlag() {
        // Only positive ids count; zero or negative ids mean not master.
        if (App.masterId > 0) {
            App.setMaster(true);
        } else {
            App.setMaster(false);
        }
    }

    /**
     * A positive bundle id makes this a bundle app.
     */
    public static void resetIsBundleFlag() {
        // Only positive ids count; zero or negative ids mean not a bundle app.
        if (App.bundleId > 0) {
            App.setBundle(true);
        } else {
            App.setBundle(false);
        }
    }

    // ----------------------------------

    /**
     * @return the category id
     */
    public static int getCategoryId() {
        return categoryId;
    }

    /**
     * @param categoryId
     *            the category id to set
     */
    public static void setCategoryId(int categoryId) {
        App.categoryId = categoryId;
    }

    // ----------------------------------

    /**
     * @return the usingCategoriesAsSilos flag
     */
    public static boolean isUsingCategoriesAsSilos() {
        return App.usingCategoriesAsSilos;
    }

    /**
     * @param usingCategoriesAsSilos
     *            the usingCategoriesAsSilos flag to set
     */
    public static void setUsingCategoriesAsSilos(boolean usingCategoriesAsSilos) {
        App.usingCategoriesAsSilos = usingCategoriesAsSilos;
    }

    // ----------------------------------

    /**
     * @return the currentLocation
     */
    public static Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * @param aLocation
     *            the currentLocation to set
     */
    public static void setCurrentLocation(Location aLocation) {
        currentLocation = aLocation;
    }

    /**
     * @see App.popupVisible
     * @return the popupVisible
     */
    public static boolean isPopupVisible() {
        return popupVisible;
    }

    /**
     * @see App.popupVisible
     * @param aPopupVisible
     *            the popupVisible to set
     */
    public static void setPopupVisible(boolean aPopupVisible) {
        popupVisible = aPopupVisible;
    }

    /**
     * @return the wasInBackground
     */
    public static boolean isWasInBackground() {
        return wasInBackground;
    }

    /**
     * @param wasInBackground
     *            the wasInBackground to set
     */
    public static void setWasInBackground(boolean wasInBackground) {
        App.wasInBackground = wasInBackground;
    }

    /**
     * @return the cancelledOnGooglePlayServicesError
     */
    public static boolean isCancelledOnGooglePlayServicesError() {
        return cancelledOnGooglePlayServicesError;
    }

    /**
     * @param cancelledOnGooglePlayServicesError
     *            the cancelledOnGooglePlayServicesError to set
     */
    public static void setCancelledOnGooglePlayServicesError(boolean cancelledOnGooglePlayServicesError) {
        App.cancelledOnGooglePlayServicesError = cancelledOnGooglePlayServicesError;
    }

    /**
     * @return the stopSendToBackgroundCheck
     */
    public static boolean isStopSendToBackgroundCheck() {
        return stopSendToBackgroundCheck;
    }

    /**
     * @param stopSendToBackgroundCheck
     *            the stopSendToBackgroundCheck to set
     */
    public static void setStopSendToBackgroundCheck(boolean stopSendToBackgroundCheck) {
        App.stopSendToBackgroundCheck = stopSendToBackgroundCheck;
    }

    /**
     * @return the report option
     */
    public static int getReportOption() {
        return reportOption;
    }

    /**
     * @param reportOption
     *            the report option to set
     */
    public static void setReportOption(int reportOption) {
        App.reportOption = reportOption;
    }

    /**
     * @return triggerAutoFacebookLogin?
     */
    public static boolean isTriggerAutoFacebookLogin() {
        return App.triggerAutoFacebookLogin;
    }

    /**
     * @param triggerAutoFacebookLogin
     *            the flag to attempt a login with the cached tokens.
     */
    public static void setTriggerAutoFacebookLogin(boolean triggerAutoFacebookLogin) {
        App.triggerAutoFacebookLogin = triggerAutoFacebookLogin;
    }

    // **********************************************************************************************
    // Session autosave and background transition timers.
    // **********************************************************************************************
    /**
     * Initialize the timer scheduled task that will periodically persist the
     * currently logged in user's session.
     * 
     * See endSessionAutosaveProcess(), which also synchronizes on the same
     * lock.
     */
    public static void beginSessionAutosaveProcess() {
        synchronized (STATIC_LOCK) {
            // Don't start anything new if we've already started it.
            if (App.sessionAutosaveTimerStarted) {
                return;
            }

            App.sessionAutosaveTimerStarted = true;
            App.mSessionAutosaveTimer = new Timer();
            App.mSessionAutosaveTimerTask = new TimerTask() {
                @Override
                public void run() {

                    // Runs on the Timer thread, not the main thread.
                    AppSession.persistCurrentSession();

                }
            };

            // The first save happens one interval in, not at once, and then every
            // SESSION_AUTOSAVE_INTERVAL_MS (1000 * 60 * 5 = 300000 ms).
            App.mSessionAutosaveTimer.schedule(App.mSessionAutosaveTimerTask, SESSION_AUTOSAVE_INTERVAL_MS,
                    SESSION_AUTOSAVE_INTERVAL_MS);
        }
    }

    public static void endSessionAutosaveProcess() {
        synchronized (STATIC_LOCK) {
            // Stopping and clearing the started flag together under STATIC_LOCK lets a later begin
            // call build a fresh timer, since a cancelled Timer cannot be scheduled again.
            stopSessionAutosaveTimer();
            App.sessionAutosaveTimerStarted = false;

        }
    }

    /**
     * Cancel and remove the timertasks, if they exist.
     */
    public static void stopSessionAutosaveTimer() {

        if (App.mSessionAutosaveTimerTask != null) {
            App.mSessionAutosaveTimerTask.cancel();
        }
        // The fields are nulled even when already null, so a repeated call does nothing.
        App.mSessionAutosaveTimerTask = null;

        if (App.mSessionAutosaveTimer != null) {
            App.mSessionAutosaveTimer.cancel();
            App.mSessionAutosaveTimer.purge();
        }
        App.mSessionAutosaveTimer = null;
    }

    /**
     * Retrieve the current app's contact email.
     * 
     * @return Contact Us for call-out
     */
    public static String getContactEmail() {
        return contactEmail;
    }

    /**
     * Set the current app's contact us call-out email.
     */
    public static void setContactEmail(String contactEmail) {
        App.contactEmail = contactEmail;
    }

    /**
     * Start the timer that marks the app as sent to the background unless
     * another activity ends the scan in time.
     * 
     * @see App.activityTransitionTimerStarted
     */
    public static void beginActivityBackgroundTransitionScan() {
        beginActivityBackgroundTransitionScan(null);
    }

    public static void beginActivityBackgroundTransitionScan(final Runnable backgroundTasks) {
        synchronized (STATIC_LOCK) {
            // Don't start anything new if we've already started it.
            if (App.stopSendToBackgroundCheck || App.activityTransitionTimerStarted) {
                return;
            }

            App.activityTransitionTimerStarted = true;
            App.mActivityTransitionTimer = new Timer();
            App.mActivityTransitionTimerTask = new TimerTask() {
                @Override
                public void run() {

                    // Runs on the Timer thread after MAX_ACTIVITY_TRANSITION_TIME_MS (2000 ms)
                    // with no matching end call, so an activity switch that resumes within two
                    // seconds is not counted as going to the background.
                    App.setWasInBackground(true);
                    // The timer is torn down from inside its own task;
                    // activityTransitionTimerStarted is left true, so a new scan cannot start
                    // until endActivityBackgroundTransitionScan resets it.
                    App.stopActivityTransitionTimer();

                    // backgroundTasks runs on the Timer thread, not the main thread.
                    if (backgroundTasks != null) {
                        backgroundTasks.run();
                    }

                }
            };

            App.mActivityTransitionTimer.schedule(App.mActivityTransitionTimerTask, App.MAX_ACTIVITY_TRANSITION_TIME_MS);
        }
    }

    public static void endActivityBackgroundTransitionScan() {
        synchronized (STATIC_LOCK) {
            // Cancelling before clearing the flags keeps a pending task from setting
            // wasInBackground back to true after this call.
            stopActivityTransitionTimer();
            App.setWasInBackground(false);
            App.activityTransitionTimerStarted = false;
        }
    }

    /**
     * Cancel and remove the timertasks, if they exist.
     */
    public static void stopActivityTransitionTimer() {

        if (App.mActivityTransitionTimerTask != null) {
            App.mActivityTransitionTimerTask.cancel();
        }
        App.mActivityTransitionTimerTask = null;

        if (App.mActivityTransitionTimer != null) {
            App.mActivityTransitionTimer.cancel();
            App.mActivityTransitionTimer.purge();
        }
        App.mActivityTransitionTimer = null;
    }

    /**
     * @see App.onActualResume
     * @return the onActualResume
     */
    public static boolean isOnActualResume() {
        return onActualResume;
    }

    /**
     * @see App.onActualResume
     * @param onActualResume
     *            the onActualResume to set
     */
    public static void setOnActualResume(boolean onActualResume) {
        App.onActualResume = onActualResume;
    }

    /**
     * @see App.popupShownOnce
     * @return the popupShownOnce
     */
    public static boolean isPopupShownOnce() {
        return popupShownOnce;
    }

    /**
     * @see App.popupShownOnce
     * @param value
     *            the popupShownOnce to set
     */
    public static void setPopupShownOnce(boolean value) {
        popupShownOnce = value;
    }

    /**
     * @param aDynamicBundleId
     *            the dynamicBundleId to set
     */
    public static void setDynamicBundleId(int aDynamicBundleId) {
        dynamicBundleId = aDynamicBundleId;
    }

    /**
     * @return the dynamicBundleId
     */
    public static int getDynamicBundleId() {
        return dynamicBundleId;
    }

    /**
     * @param enabled
     *            the watermark status
     */
    public static void setWatermarkEnabled(boolean enabled) {
        watermarkEnabled = enabled;
    }

    /**
     * @return the watermarkEnabled
     */
    public static boolean isWatermarkEnabled() {
        return watermarkEnabled;
    }

    /**
     * @return the challenge id that we last visited
     */
    public static int getResumeChallengeId() {
        return resumeChallengeId;
    }

    /**
     * @return the topic id that we last visited
     */
    public static int getResumeTopicId() {
        return resumeTopicId;
    }

    /**
     * Store the challenge id to resume later.
     */
    public static void setResumeChallengeId(int id) {
        resumeChallengeId = id;
    }

    /**
     * Store the topic id to resume later.
     */
    public static void setResumeTopicId(int id) {
        resumeTopicId = id;
    }

    /**
     * Translate the event action to a Firebase event name; currently always
     * the same event.
     * 
     * @param eventAction
     *            the event action
     * @return the appropriate Firebase specific event
     */
    public static String getFirebaseEventNameForActionType(String eventAction) {

        // Every action maps to the same fixed Firebase event, and the action goes in the bundle.
        return FirebaseAnalytics.Event.BEGIN_CHECKOUT;
    }

    /**
     * Translate the screen name to a Firebase event name; currently always the
     * same event.
     * 
     * @param screentAction
     *            the screen name
     * @return the appropriate Firebase specific event
     */
    public static String getFirebaseEventNameForScreenType(String screentAction) {

        // Every screen maps to the same fixed Firebase event, and the name goes in the bundle.
        return FirebaseAnalytics.Event.ADD_TO_CART;
    }

}
