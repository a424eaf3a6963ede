package com.zalvavik.whitelabel.session;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zalvavik.whitelabel.component.App;

/**
 * Follows the app's activities: restores the saved session when the app starts, autosaves the
 * session while an activity is in front, and when no activity comes back within the transition
 * time after a pause, marks the app as in the background and saves the session.
 */
public class AppLifecycleHelper implements Application.ActivityLifecycleCallbacks {

    public AppLifecycleHelper() {
        AppSession.restoreSession();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        App.endActivityBackgroundTransitionScan();
        App.beginSessionAutosaveProcess();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        App.beginActivityBackgroundTransitionScan(new Runnable() {
            @Override
            public void run() {
                App.endSessionAutosaveProcess();
                AppSession.persistCurrentSession();
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
