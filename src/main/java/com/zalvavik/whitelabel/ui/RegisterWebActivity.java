/*
 * Opens the server's registration page in a WebView and watches each finished page for a
 * completion flag. generateParameterBundle builds the page address with the session key as a query
 * parameter, and the screen title. onCreate loads that address, and the WebViewClient checks each
 * finished URL. When the flag's value is "true", it marks the active session and closes.
 */
package com.zalvavik.whitelabel.ui;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.gtbase.GTBaseActivity;
import com.zalvavik.whitelabel.session.AppSession;

/**
 * The default registration form, a web page on the server that the new user completes. When
 * the page reports completed=true the session's registration is marked complete and the screen
 * closes.
 */
public class RegisterWebActivity extends GTBaseActivity {
    private static final String KEY_URL = "register.url";
    private static final String KEY_TITLE = "register.title";

    public static Bundle generateParameterBundle(String sessionKey, Resources res) {
        Bundle bundle = new Bundle();
        // Uri.Builder encodes the key and appends it as one query parameter, after any query the
        // registration URL already has.
        bundle.putString(KEY_URL, Uri.parse(C.connection.url.registrationUrl).buildUpon()
                .appendQueryParameter(C.connection.url.param.sessionKey, sessionKey).build().toString());
        // The title is resolved at bundle time, so it uses the caller's resources.
        bundle.putString(KEY_TITLE, res.getString(R.string.title_register));
        return bundle;
    }

    @Override
    protected void setupFragments(FragmentManager fm) {
        setContentView(R.layout.register_web_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        // Without extras there is no URL to load, so the screen closes at once.
        if (b == null) {
            finish();
            return;
        }
        setABTitle(b.getString(KEY_TITLE));

        WebView webView = findViewById(R.id.wvRegister);
        // Enabled so the registration page's scripts run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the exact string "true" counts. A missing parameter gives null and the page
                // stays open.
                if ("true".equals(Uri.parse(url).getQueryParameter(C.connection.url.callback.completed))) {
                    AppSession session = AppSession.getActiveSession();
                    // With no active session nothing is marked, but the screen still closes.
                    if (session != null)
                        session.setRegistrationComplete(true);
                    finish();
                }
            }
        });
        webView.loadUrl(b.getString(KEY_URL));
    }
}
