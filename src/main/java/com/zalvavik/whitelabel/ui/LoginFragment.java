package com.zalvavik.whitelabel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.login.FacebookLogin;
import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.exception.GTException;
import com.zalvavik.whitelabel.session.AppSession;

/**
 * The login screen of MainActivity: a Facebook button, a single sign-on button (when its page is
 * set) and an e-mail form. A login that succeeds goes to MainActivity as a session callback, which
 * shows the home; a failed e-mail login shows the server's error on the form.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, AppSession.StatusCallback {
	public static boolean HAS_EMAIL_LOGIN = App.getContext().getResources().getBoolean(R.bool.setting_login_email);
	public static boolean HAS_FACEBOOK_LOGIN = App.getContext().getResources().getBoolean(R.bool.setting_login_facebook);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.login_fragment, container, false);
		rootView.findViewById(R.id.btnLoginEmail).setVisibility(HAS_EMAIL_LOGIN ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.btnLoginFacebook).setVisibility(HAS_FACEBOOK_LOGIN ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.btnLoginSaml).setVisibility(getString(R.string.setting_url_saml_login).isEmpty() ? View.GONE : View.VISIBLE);
		rootView.findViewById(R.id.btnLoginEmail).setOnClickListener(this);
		rootView.findViewById(R.id.btnLoginFacebook).setOnClickListener(this);
		rootView.findViewById(R.id.btnLoginSaml).setOnClickListener(this);
		rootView.findViewById(R.id.btnLoginSubmit).setOnClickListener(this);
		return rootView;
	}

	/**
	 * Shows the e-mail form in place of the login buttons, or the buttons again. MainActivity is
	 * told, so that Back closes the form.
	 */
	public void displayEmailForm(boolean show) {
		View rootView = getView();
		if (rootView == null)
			return;
		rootView.findViewById(R.id.ltLoginEmailForm).setVisibility(show ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.ltLoginButtons).setVisibility(show ? View.GONE : View.VISIBLE);
		rootView.findViewById(R.id.txtLoginError).setVisibility(View.GONE);
		((MainActivity) getActivity()).setOnEmailFormView(show);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnLoginEmail:
				displayEmailForm(true);
				break;
			case R.id.btnLoginSubmit:
				View rootView = getView();
				String email = ((EditText) rootView.findViewById(R.id.txtLoginEmail)).getText().toString().trim();
				String password = ((EditText) rootView.findViewById(R.id.txtLoginPassword)).getText().toString();
				v.setEnabled(false);
				AppSession.loginWithEmail(email, password, this);
				break;
			case R.id.btnLoginFacebook:
				final MainActivity mainActivity = (MainActivity) getActivity();
				// A new sign-in may continue to the API login again.
				mainActivity.setAttemptedContinueLogin(false);
				FacebookLogin.logIn(mainActivity, new FacebookLogin.Callback() {
					@Override
					public void onSuccess(String accessToken) {
						AppSession.loginWithToken(AppSession.SessionType.FACEBOOK, accessToken, mainActivity);
					}
				});
				break;
			case R.id.btnLoginSaml:
				// the sign-in page hands the session back to PopupWebviewActivity (success=true)
				startActivity(new Intent(getActivity(), PopupWebviewActivity.class)
						.putExtra(PopupWebviewActivity.WEBVIEW_URL, getString(R.string.setting_url_saml_login))
						.putExtra("SAMLLOGIN", true));
				break;
		}
	}

	/**
	 * The reply of the e-mail login. A session goes on to MainActivity; otherwise the form shows
	 * the error and stays.
	 */
	@Override
	public void call(AppSession session, Exception exception) {
		View rootView = getView();
		if (rootView == null)
			return;
		rootView.findViewById(R.id.btnLoginSubmit).setEnabled(true);
		if (session != null) {
			displayEmailForm(false);
			((MainActivity) getActivity()).call(session, null);
		} else {
			TextView error = rootView.findViewById(R.id.txtLoginError);
			error.setText(exception instanceof GTException ? ((GTException) exception).getDetail()
					: exception != null ? exception.getMessage() : null);
			error.setVisibility(View.VISIBLE);
		}
	}
}
