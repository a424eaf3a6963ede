package com.zalvavik.whitelabel.gtbase;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.callback.SessionStateListener;
import com.zalvavik.whitelabel.session.AppSession;

/**
 * Base of every activity: sets up its fragments, checks the session on creation (unless the
 * subclass delays it), shows one fragment at a time, sends its screen name to analytics, and
 * binds the alert popup service.
 */
public abstract class GTBaseActivity extends AppCompatActivity implements SessionStateListener, AppSession.StatusCallback {

    private static final String POPUP_SERVICE = "com.zalvavik.whitelabel.service.PopupService";

    protected Fragment[] fragments;
    protected boolean isResumed;
    /**
     * Set before super.onCreate to skip the session check there.
     */
    protected boolean delaySessionCheck;
    /**
     * True from this activity's own session check until its reply is handled.
     */
    protected boolean sessionCheckPending;

    private boolean popupServiceBound;
    private final ServiceConnection popupConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            popupServiceBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupFragments(getSupportFragmentManager());
        unpackParamBundle(savedInstanceState != null ? savedInstanceState : getIntent().getExtras());
        if (!delaySessionCheck) {
            showLoadingFragment();
            initiateSessionCheckAsync();
        }
    }

    /**
     * Sets the content view and fills fragments.
     */
    protected abstract void setupFragments(FragmentManager fragmentManager);

    /**
     * Reads the activity's parameters; false when they are missing.
     */
    protected boolean unpackParamBundle(Bundle paramBundle) {
        return paramBundle != null;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        String screenName = getAnalyticsScreenName();
        if (screenName != null) {
            App.sendAnalyticsScreenNameHit(screenName);
        }
    }

    @Override
    public void onPause() {
        isResumed = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        unbindPopupService();
        super.onDestroy();
    }

    /**
     * The name this screen is sent to analytics under; null sends nothing.
     */
    protected String getAnalyticsScreenName() {
        return null;
    }

    // ----------------------------------------------------------------------------------------
    // Session
    // ----------------------------------------------------------------------------------------

    protected void initiateSessionCheckAsync() {
        sessionCheckPending = true;
        initiateSessionCheckAsync(this);
    }

    protected void initiateSessionCheckAsync(AppSession.StatusCallback callback) {
        AppSession.checkSession(callback);
    }

    /**
     * The session check's reply: passed on as a session state change.
     */
    @Override
    public void call(final AppSession session, final Exception exception) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sessionCheckPending = false;
                onSessionStateChange(session != null ? session.getState() : null, exception,
                        session != null ? session.getType() : null);
            }
        });
    }

    @Override
    public void onSessionStateChange(AppSession.State state, Exception exception, AppSession.SessionType type) {
    }

    // ----------------------------------------------------------------------------------------
    // Fragments, dialogs, navigation
    // ----------------------------------------------------------------------------------------

    protected void showLoadingFragment() {
    }

    /**
     * Shows fragments[index] and hides the others; an index out of range hides them all.
     */
    public void showFragment(int index) {
        showFragment(index, false, false);
    }

    public void showFragment(int index, boolean hasDetails, boolean refresh) {
        if (fragments == null || isFinishing()) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (fragments[i] == null) {
                continue;
            }
            if (i == index) {
                transaction.show(fragments[i]);
            } else {
                transaction.hide(fragments[i]);
            }
        }
        transaction.commitAllowingStateLoss();
    }

    public void showDialog(DialogFragment dialog) {
        dialog.show(getSupportFragmentManager(), dialog.getClass().getName());
    }

    public void setABTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            setTitle(title);
        }
    }

    protected void gotoActivity(Class<? extends Activity> activity) {
        gotoActivity(activity, null);
    }

    protected void gotoActivity(Class<? extends Activity> activity, Bundle params) {
        gotoActivity(activity, params, false, 0);
    }

    protected void gotoActivity(Class<? extends Activity> activity, Bundle params, boolean forResult, int requestCode) {
        Intent intent = new Intent(this, activity);
        if (params != null) {
            intent.putExtras(params);
        }
        if (forResult) {
            startActivityForResult(intent, requestCode);
        } else {
            startActivity(intent);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Alert popups
    // ----------------------------------------------------------------------------------------

    /**
     * Starts the popup service (it asks the server for alerts when started) and binds to it.
     */
    public void bindPopupService() {
        if (popupServiceBound) {
            return;
        }
        Intent intent = new Intent().setClassName(this, POPUP_SERVICE);
        startService(intent);
        popupServiceBound = bindService(intent, popupConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindPopupService() {
        if (popupServiceBound) {
            popupServiceBound = false;
            unbindService(popupConnection);
        }
    }
}
