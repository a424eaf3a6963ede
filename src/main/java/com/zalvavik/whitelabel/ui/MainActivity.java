/*
 * Hosts the app's main screen, which switches between loading, login and home fragments as the
 * session state changes, and also offers Play in-app updates. onCreate reads the forced-logout
 * flag and then passes the launch intent to onNewIntent, which can show an alert. onResume either
 * fires the logout trigger or may auto-login and re-run the session check. onSessionStateChange
 * clears the back stack and shows home or login. call() routes each session callback, on the UI
 * thread, to a continue-login step, a registration web screen or a login-intercept web screen.
 */
package com.zalvavik.whitelabel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.callback.PauseHandler;
import com.zalvavik.whitelabel.component.callback.SessionStateListener;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.gtbase.GTBaseActivity;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.session.AppSession.SessionType;
import com.zalvavik.whitelabel.session.AppSession.State;
import com.zalvavik.whitelabel.ui.dialog.AlertMessageDialogFragment;
import com.zalvavik.whitelabel.util.LogUtil;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

public class MainActivity extends GTBaseActivity {
	/**
	 * LOADING, LOGIN and HOME are indexes into the fragments array, so FRAGMENT_COUNT must stay
	 * larger than the largest of them.
	 */
	private static final int  FRAGMENT_COUNT = 3;
	private static final int LOADING		 = 0;
	private static final int LOGIN   		 = 1;
	private static final int HOME    		 = 2;

	/**
	 * Intent extra key; a non-empty string under it is shown in an alert dialog by onNewIntent.
	 */
	public static final String ALERT_MESSAGE = "main.alertMsg";
	
	/**
	 * Keeps the Facebook continue-login to one attempt per activity instance, unless
	 * setAttemptedContinueLogin resets it.
	 */
	private boolean attemptedContinueLogin	 = false;
	/**
	 * True while the loading fragment was the last one shown, because showFragment recomputes it
	 * on every switch.
	 */
	private boolean loadingScreen			 = false;
	private	ExitAppHandler eah				 = null;
	/**
	 * Static, so it outlives the activity; a cancelled update sets it and the next onResume clears
	 * it instead of checking. For example: cancel, then resume (check skipped), then resume again
	 * (check runs).
	 */
	private static boolean delayUpdate;
	/**
	 * Request code that lets onActivityResult recognise the result of the update flow.
	 */
	private static int UPDATE_REQUEST    = 9124;
	/**
	 * Static, so the instance getter and setter below share one value across all MainActivity
	 * instances.
	 */
	public static boolean isOnEmailFormView = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the flag is already current for anything the base class
		// runs and for the onResume branch.
		AppSession.logout = App.checkForceLogout(this);
		super.onCreate(savedInstanceState);
		// load the intent extra if any
		onNewIntent(getIntent());
	}
	@Override
	public void onResume() {
		super.onResume();
		// With the logout flag set, auto-login and the session check are skipped; only a live
		// session gets the logout trigger.
		if (AppSession.logout) {
			if (AppSession.getActiveSession() != null) {
				// fire the force logout dialog for the active session
				AppSession.logoutTrigger.setLogout(true);
			}
		}
		else {
			if (LoginFragment.HAS_EMAIL_LOGIN)
				if (AppSession.isTriggerAutoLogin())	AppSession.autoLogin(this);
			
			// A session check is only re-run when the loading fragment was the last one shown and
			// no check is on its way, so a resume on the login or home screen, or the first resume
			// after the check of onCreate, does not restart it.
			if (loadingScreen && !sessionCheckPending)  initiateSessionCheckAsync();
		}
		
		// The update check runs only when the resource setting enables it.
		if (getResources().getBoolean(R.bool.setting_app_update_enabled)) {
			if (!delayUpdate) checkAppUpdate();
			else delayUpdate = false;
		}

		App.setBundleId(getResources().getInteger(R.integer.setting_bundle_no));
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A missing or empty message is ignored; the dialog is tagged with its class name in the
		// fragment manager.
		if (intent.hasExtra(ALERT_MESSAGE)) {
			String alertMsg = intent.getStringExtra(ALERT_MESSAGE);
			if (!TextUtils.isEmpty(alertMsg)) {
				AlertMessageDialogFragment frag = AlertMessageDialogFragment.newInstance(alertMsg);
				frag.show(getSupportFragmentManager(), frag.getClass().getName());
			}
		}
	}

	/**
	 * Asks Play asynchronously for update info, and only when an update is available and an
	 * immediate update is allowed does it show a Yes/No prompt. Yes starts the immediate flow with
	 * UPDATE_REQUEST, so its result comes back through onActivityResult.
	 */
	private void checkAppUpdate() {
		try {
			final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
			final MainActivity context = this;

			Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

			appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
				@Override
				public void onSuccess(final AppUpdateInfo appupdate) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
					if(appupdate.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appupdate.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
						dialogBuilder.setTitle(App.getContext().getString(R.string.txt_confirm_app_update_title));
						dialogBuilder.setMessage(App.getContext().getString(R.string.txt_confirm_app_update));
						dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// A failure to start the flow is only logged; the prompt is
									// not shown again until a later resume.
									appUpdateManager.startUpdateFlowForResult(appupdate, AppUpdateType.IMMEDIATE, context, UPDATE_REQUEST);
								} catch (Exception e) {
									LogUtil.getStackTrace(e);
								}
							}
						});
						dialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						AlertDialog dialog = dialogBuilder.create();
						dialog.show();
					}
				}
			});
		} catch (Exception e) {
			// Only covers creating the manager and requesting the info; the success listener runs
			// later, outside this try.
			LogUtil.log("Error", e.toString());
		}
	}

	/**
	 * Handles the result of the in-app update flow.
	 *
	 * @param requestCode Request code of the finished activity.
	 * @param resultCode {@code RESULT_CANCELED} postpones the next update prompt.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes go to the superclass; an update result other than RESULT_CANCELED
		// leaves delayUpdate unchanged.
		if ((requestCode == UPDATE_REQUEST)) {
			if (resultCode == RESULT_CANCELED) {
				// skip the update check on the next resume
				delayUpdate = true;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void setupFragments(FragmentManager fm) {
		// The layout must be set before findFragmentById, since the three fragments are declared
		// in it.
		setContentView(R.layout.main);
		fragments		= new Fragment[FRAGMENT_COUNT];
		fragments[LOGIN]   		= fm.findFragmentById(R.id.frgLogin);
		fragments[LOADING] 		= fm.findFragmentById(R.id.frgLoading);
		fragments[HOME]    		= fm.findFragmentById(R.id.frgHome);
	}

	@Override
	public void onSessionStateChange(final State state, final Exception exception, final SessionType sessionType) {
		super.onSessionStateChange(state, exception, sessionType);
		// While the activity is not resumed, only the superclass handles the change.
		if (isResumed) {
			showLoadingFragment();
			FragmentManager fm = getSupportFragmentManager();
			// The entry count is read once before popping, so each existing entry gets one pop
			// request.
			for(int i = 0, backStackCount = fm.getBackStackEntryCount(); i < backStackCount; i++) { // Get rid of the back stack.
				fm.popBackStack();
			}
			// Home is shown only when logged in and no forced logout is pending; every other case
			// lands on login.
			if (AppSession.isLoggedIn() && !AppSession.logout) {
				App.sendAnalyticsScreenNameHit(getString(R.string.analytics_key_view_home));
				showFragment(HOME);
				// The home fragment must implement SessionStateListener, or this cast throws.
				SessionStateListener ssl = 
						(SessionStateListener) fragments[HOME];
				ssl.onSessionStateChange(state, exception, sessionType);
				if (fragments[HOME] instanceof HomeTopicListFragment) {
					((HomeTopicListFragment) ssl).refreshDeck();
				}
				
				if (state != null && state.isFirstLogin()) {
					if (App.HAS_TOUR && App.SHOW_TOUR_DURING_FIRST_LOGIN)
						gotoActivity(TourActivity.class);
					// Cleared even when the tour is disabled, so the first-login handling runs
					// only once per state.
					state.setFirstLogin(false);
				}

			} else {
				App.sendAnalyticsScreenNameHit(getString(R.string.analytics_key_view_login));
				showFragment(LOGIN);
			}			
		}
	}
	
	@Override
	protected void showLoadingFragment() {
		super.showLoadingFragment();
		showFragment(LOADING);
		loadingScreen = true;
	}

	@Override
	public void call(final AppSession mSession, final Exception exception){
		final MainActivity callback = this;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mSession != null) {
					// The three cases are tested in order and at most one runs. Continue-login
					// needs a Facebook session that requires API login and has not been tried yet.
					if (mSession.getType() == SessionType.FACEBOOK && !attemptedContinueLogin && mSession.requireAPILogin()) {
						// Set before continueLogin, so a callback that re-enters call() cannot
						// start a second attempt.
						attemptedContinueLogin = true;
						App.forceLogoutToggle(App.getContext(), false);
						mSession.continueLogin(mSession.getState(),exception,callback,true);
					}
					else if (mSession.requireRegistrationForm()) {
						mSession.resetRegistrationFormDisplayFlag();

						//use default registration
						if (getResources().getString(R.string.setting_url_complete_registration).isEmpty()) {
							gotoActivity(RegisterWebActivity.class, 
									RegisterWebActivity.generateParameterBundle(AppSession.curSessionKey(), getResources()));
						}
						else { //use custom registration form based on url setting.
							String reUrl = getResources().getString(R.string.setting_url_complete_registration);
							String callbackUrl = getResources().getString(R.string.setting_url_complete_registration_callback);
							Bundle b = new Bundle();
							b.putString("title", "Update Username");

							String url = "";
							if (!reUrl.isEmpty()) {
								// The session key fills both format strings. For example, reUrl
								// "reg?k=%s", callback "&cb=%s" and key "abc" give
								// "reg?k=abc&cb=abc".
								url = String.format(reUrl, AppSession.curSessionKey());
								if (!callbackUrl.isEmpty())
									url = url + String.format(callbackUrl, AppSession.curSessionKey());
							}
							b.putString("url", url);
							b.putBoolean("COMPLETEREGISTRATION", true);
							gotoActivity(PopupWebviewActivity.class, b);
						}
					}
					else if (mSession.requireLoginInterceptForm())
					{
						// The display flag is reset even when no intercept URL exists, in which
						// case nothing opens.
						mSession.resetLoginInterceptDisplayFlag();
						if(mSession.getState().getLoginInterceptUrl() != null){
							Bundle b = new Bundle();
							b.putString("url", mSession.getState().getLoginInterceptUrl());
							b.putString("title", "Update");
							b.putBoolean("useAuthorizationHeader", true);
							b.putBoolean("LOGININTERCEPT",true);
							b.putBoolean("showActionBar",true);
							gotoActivity(PopupWebviewActivity.class, b);
						}
					}
				}
			}
		});
		// Runs right after posting. On the UI thread the Runnable has already run; from another
		// thread it may still be pending.
		super.call(mSession, exception);
	}

	public void setAttemptedContinueLogin(boolean attemptedContinueLogin) {
		this.attemptedContinueLogin = attemptedContinueLogin;
	}

	public boolean isOnEmailFormView() {
		return isOnEmailFormView;
	}

	public void setOnEmailFormView(boolean isOnEmailFormView) {
		MainActivity.isOnEmailFormView = isOnEmailFormView;
	}

	@Override
	public void showFragment(int mainRawId) {
		super.showFragment(mainRawId);
		// Every fragment switch updates loadingScreen, so onResume re-runs the session check only
		// when loading was shown last.
		loadingScreen = (mainRawId == LOADING);
	}

	@Override
	public void onBackPressed() {
		// While the email form is shown, Back hides it instead of leaving the screen.
		if(isOnEmailFormView()){
			((LoginFragment)fragments[LOGIN]).displayEmailForm(false);
		}else{
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy(){
		if (eah != null) eah.onDestroy();
		super.onDestroy();
	}

	/**
	 * processMessage finishes the activity whenever the message holds a "result" map, whether or
	 * not it succeeded. On a non-success code it first passes any error string to
	 * logoutErrorCheck. storeMessage returns true for every message.
	 */
	private static class ExitAppHandler extends PauseHandler {
		Activity activity;

		public ExitAppHandler(Activity a) {
			this.activity = a;
		}

		@Override
		protected void processMessage(Message msg) {
			if (msg != null && msg.getData() != null) {
				MultiMap result = (MultiMap)msg.getData().getSerializable("result");
				if (result != null) {
					if (result.getInt(C.api.keyName.code) != C.api.resultCode.success) {
						String error = result.getString(C.api.keyName.error);
						if (error != null) {
							AppSession.logoutErrorCheck(error, false);
						}
					}
					activity.finish();
				}
			}
		}

		@Override
		protected boolean storeMessage(Message msg) {
			return true;
		}
	}
}
