/*
 * Shows a single page in a full-screen AdvancedWebView and watches finished page URLs for markers
 * that complete a flow. onCreate reads the launch extras into flags and chooses the web view
 * client: the PDF viewer, the default browser or the challenge-image container. It then loads the
 * URL, optionally with a bearer token header. onPageFinished checks each loaded URL against the
 * enabled flags. Registration, login intercept, SAML login and team creation each react to their
 * own query marker by updating AppSession, restarting MainActivity, broadcasting or finishing.
 * App's popup-visible flag is set on create and cleared on destroy.
 */
package com.zalvavik.whitelabel.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.util.DisplayUtil;
import com.zalvavik.whitelabel.util.LogUtil;
import com.zalvavik.whitelabel.web.DefaultBrowser;
import com.zalvavik.whitelabel.web.PDFBrowser;

import im.delight.android.webview.AdvancedWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class PopupWebviewActivity extends Activity implements
        AdvancedWebView.Listener {

    public static final String WEBVIEW_TITLE = "title";
    public static final String WEBVIEW_URL = "url";
    public static final String WEBVIEW_AUTHORIZATION_HEADER = "useAuthorizationHeader";
    public static final String WEBVIEW_SHOW_ACTION_BAR = "showActionBar";
    /**
     * The flags below are set only from intent extras in onCreate. onPageFinished then reads them
     * to decide which completion markers to act on.
     */
    private String title, url;
    private boolean completeRegistration = false;
    private boolean loginIntercept = false;
    private boolean samlLogin = false;
    private boolean teamCreate = false;
    private boolean isVideo = false;
    private boolean isPdf = false;
    private boolean isChallengeImage = false;
    private boolean useAuthHeader = false;
    private boolean showActionBar = false;
    private AdvancedWebView wvPopup;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.setting_secure_page)) {
            // this makes it flagged as secured and wont allow the user to take a screenshot
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.webview_popup_fragment);
        // Paired with setPopupVisible(false) in onDestroy.
        App.setPopupVisible(true);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            // With no extras every flag stays false and url is left null.
            title = "No Url found";
        } else {
            if (extras.containsKey(WEBVIEW_TITLE)) {
                title = extras.getString(WEBVIEW_TITLE);
            }
            if (extras.containsKey(WEBVIEW_URL)) {
                url = extras.getString(WEBVIEW_URL);
            }
            if (extras.containsKey(WEBVIEW_SHOW_ACTION_BAR)) {
                showActionBar = extras.getBoolean(WEBVIEW_SHOW_ACTION_BAR);
            }
            if (extras.containsKey("COMPLETEREGISTRATION")) {
                completeRegistration = extras.getBoolean("COMPLETEREGISTRATION");
            }
            if (extras.containsKey("SAMLLOGIN")) {
                samlLogin = extras.getBoolean("SAMLLOGIN");
            }
            if (extras.containsKey("LOGININTERCEPT")) {
                loginIntercept = extras.getBoolean("LOGININTERCEPT");
                // This runs after the URL extra has been read, so the callback is appended to that
                // URL. onPageFinished later watches for this same domain to detect the end of the
                // login.
                url = url + "?callback_url=https://" + getResources().getString(R.string.web_url_domain);
            }
            if (extras.containsKey("TEAMCREATE")) {
                teamCreate = extras.getBoolean("TEAMCREATE");
            }
            if (extras.containsKey("ISVIDEO")) {
                isVideo = extras.getBoolean("ISVIDEO");
            }
            if (extras.containsKey("ISPDF")) {
                isPdf = extras.getBoolean("ISPDF");
            }
            if(extras.containsKey("ISCHALLENGEIMAGE")) {
                isChallengeImage = extras.getBoolean("ISCHALLENGEIMAGE");
            }
            // Only the key's presence counts, so a stored false still turns the header on.
            if (extras.containsKey(WEBVIEW_AUTHORIZATION_HEADER)) {
                useAuthHeader = true;
            }
        }

        // Video forces landscape and hides the action bar even if the caller asked for it.
        if (isVideo) {
            showActionBar = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        if (showActionBar) {
            ((TextView) findViewById(R.id.web_title)).setText(title);
            findViewById(R.id.action_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.web_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        // setup default settings
        wvPopup = findViewById(R.id.wvPopup);
        wvPopup.setListener(this, this);


        // To handle downloads
        wvPopup.setDownloadListener(new DownloadListener() {
            // Every download is handed to another app through ACTION_VIEW rather than saved by the
            // web view.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        if (isPdf) {
            wvPopup.setWebViewClient(new PDFBrowser(this));
            // wvPopup is replaced by the returned view, which is why the null check follows.
            wvPopup = PDFBrowser.initializeSettings(wvPopup, url);
        }

        // Load page(s)
        if (wvPopup != null) {
            // The challenge-image path sets neither browser client and lets DisplayUtil mount the
            // view in the custom container instead.
            if(!isChallengeImage) {
                // a PDF keeps the PDFBrowser set above
                if (!isPdf) {
                    wvPopup.setWebViewClient(new DefaultBrowser(this));
                }
            } else {
                FrameLayout frameLayout = (FrameLayout) findViewById(R.id.customWebViewContainer);
                wvPopup = DisplayUtil.activateWebView(wvPopup, frameLayout, null, this);
            }

            if (useAuthHeader) {
                // The token is read from the current session at load time and passed with this
                // loadUrl call only.
                String authString = "Bearer " + AppSession.curSessionKey();
                HashMap<String, String> headerMap = new HashMap<>();
                headerMap.put("Authorization", authString);
                wvPopup.loadUrl(url, headerMap);
            } else {
                wvPopup.loadUrl(url);
            }
        }
    }

    /**
     * Called after each page load. The checks below are independent ifs, so one URL can trigger
     * more than one flow when several flags are set. Matching uses the lowercased URL, so markers
     * such as COMPLETED=TRUE also count.
     */
    @Override
    public void onPageFinished(String qurl) {

        // the query part may carry login data, so it is left out of the log
        Log.d("CurrentURL: ", qurl.split("\\?")[0]);

        //complete registration
        if (completeRegistration
                && (qurl.toLowerCase().contains("completed=true"))) {
            // Marks registration complete and asks for an auto-login. MainActivity is then started
            // as a new task, which clears this popup and the screens below it.
            AppSession.getActiveSession().setRegistrationComplete(true);
            AppSession.setTriggerAutoLogin(true);
            App.forceLogoutToggle(this, false);

            Intent activityIntent = new Intent();
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activityIntent.setClass(App.getContext(), MainActivity.class);
            startActivity(activityIntent);
        }

        //login intercept completion
        if (loginIntercept
                && (qurl.toLowerCase().contains("https://" + getResources().getString(R.string.web_url_domain)) && qurl
                .toLowerCase().contains("completed=true"))) {
            AppSession activeSession = AppSession.getActiveSession();
            // Without a session the page still closes, but no session flags change.
            if (activeSession != null) {
                activeSession.setLoginIntercept(false);
                AppSession.setTriggerAutoLogin(false);
                App.forceLogoutToggle(this, false);
            }
            finish();
        }

        //saml login completion
        if (samlLogin && (qurl.toLowerCase().contains("success=true"))) {
            MultiMap resultMap = null;
            try {
                // If parsing fails, for example on a malformed percent escape, this returns early,
                // leaving the session untouched and the page open.
                resultMap = getQueryParams(qurl);
            } catch (Exception ex) {
                LogUtil.log("error", ex.toString());
                // without the login data there is no login to complete
                return;
            }
            AppSession activeSession = AppSession.getActiveSession();
            if (activeSession == null) {
                // A missing session is replaced by a new EMAIL-type session, so the login data has
                // somewhere to go.
                activeSession = new AppSession(AppSession.SessionType.EMAIL);
            }
            if (resultMap != null) {
                activeSession.webViewCompleteLogin(resultMap);
            }
            activeSession.setRegistrationComplete(true);
            AppSession.setTriggerAutoLogin(true);

            Intent activityIntent = new Intent();
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activityIntent.setClass(App.getContext(), MainActivity.class);
            startActivity(activityIntent);
        }

        //team creation
        if (teamCreate && (qurl.toLowerCase().contains("created=true"))) {
            Intent i = new Intent();
            // Receivers registered for this action learn that the team was created; the popup then
            // closes.
            i.setAction("com.zalvavik.TEAM_CREATED");
            i.putExtra("teamCreated", true);
            sendBroadcast(i);
            this.finish();
        }

    }

    /**
     * Splits the URL on '?' and decodes each '&'-separated pair, splitting on the first '=' only.
     * Example: "cb?success=true&name=a%20b&flag" gives success="true", name="a b" and flag="". A
     * URL with no '?' gives an empty map, and text after a second '?' is ignored.
     */
    public static MultiMap getQueryParams(String url)
            throws UnsupportedEncodingException {
        MultiMap params = new MultiMap();
        String[] urlParts = url.split("\\?");
        if (urlParts.length < 2) {
            return params;
        }
        String query = urlParts[1];
        for (String param : query.split("&")) {
            String pair[] = param.split("=", 2);
            String key = URLDecoder.decode(pair[0], "UTF-8");
            String value = pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "";
            params.putString(key, value);
        }
        return params;
    }


    @Override
    protected void onDestroy() {
        App.setPopupVisible(false);
        if (wvPopup != null) {
            // Releases the web view when the activity goes away.
            wvPopup.destroy();
        }
        super.onDestroy();
    }

    /**
     * The remaining Listener callbacks are required by the interface and do nothing here.
     */
    @Override
    public void onPageStarted(String url, Bitmap favicon) {

    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }

    @Override
    public void onPause() {
        if (isPdf) {
            // For PDFs the cache, including disk files, is cleared each time the screen pauses.
            wvPopup.clearCache(true);
        }
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Passes activity results on to the web view as well.
        wvPopup.onActivityResult(requestCode, resultCode, intent);
    }

}
