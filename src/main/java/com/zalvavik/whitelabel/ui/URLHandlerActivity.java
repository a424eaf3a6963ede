/*
 * Routes an incoming link to the screen it names, then finishes itself. An http or https link must
 * have an authority equal to the configured domain; its first path segment selects a WebLinkType,
 * and its id query parameter is the object opened in the challenge or completion profile. Any
 * other link must use one of the three app schemes; its host picks a LinkType, and its first path
 * segment is the user id or challenge hash passed on. Every failure shows a short toast through
 * onError and finishes; position and the challengeId extra are used only for the QR challenge
 * bundle.
 */
package com.zalvavik.whitelabel.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.type.ChallengeType;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.gtbase.GTBaseActivity;
import com.zalvavik.whitelabel.gtbase.GTDetailActivity;
import com.zalvavik.whitelabel.util.URLUtil;

import java.util.List;
import java.util.Map;

public class URLHandlerActivity extends GTBaseActivity {
    /*
        supported custom scheme urls:
            {scheme}://profile/{userId}
            {scheme}://qrchallenge/{challengeHash}

        supported http(s) urls on the configured domain:
            http(s)://{domain}/{webAction}?id={objectId}
     */

    public enum WebLinkType {
        /**
         * Each path is matched against the first URL path segment without regard to case; both
         * constants use the one-argument constructor, so both require an id parameter.
         */
        CHALLENGE_PROFILE(C.connection.url.webAction.challenge),
        CLAIM_PROFILE(C.connection.url.webAction.claim)
        ;

        private final String urlPath;
        private final boolean requiresIdParam;

        WebLinkType(String urlPath) {
            this(urlPath, true);
        }

        WebLinkType(String urlPath, boolean requiresIdParam) {
            this.urlPath = urlPath;
            this.requiresIdParam = requiresIdParam;
        }

        /**
         * Returns the first type whose path equals the segment without regard to case, or null for
         * null or unknown input; e.g. a segment equal to the challenge web action yields
         * CHALLENGE_PROFILE.
         */
        public static WebLinkType fromUrlPath(String urlPath) {
            if (urlPath != null) {
                for (WebLinkType urlPathType : WebLinkType.values()) {
                    if (urlPath.equalsIgnoreCase(urlPathType.getUrlPath())) {
                        return urlPathType;
                    }
                }
            }

            return null;
        }

        public String getUrlPath() {
            return urlPath;
        }

        public boolean isRequiresIdParam() {
            return requiresIdParam;
        }
    }

    public enum LinkType {
        /**
         * Custom-scheme hosts are matched against the constant names without regard to case, so a
         * host of profile or PROFILE both give PROFILE.
         */
        PROFILE(1),
        QRCHALLENGE(2)
        ;

        /**
         * The request codes are 1 and 2; fromRequestCode maps them back and returns null for any
         * other code.
         */
        private final int requestCode;

        LinkType(int requestCode) {
            this.requestCode = requestCode;
        }

        public static LinkType fromString(String path) {
            if (path != null) {
                for (LinkType type : LinkType.values()) {
                    if (path.equalsIgnoreCase(type.toString())) {
                        return type;
                    }
                }
            }

            return null;
        }

        public static LinkType fromRequestCode(int requestCode) {

            for (LinkType linkType : LinkType.values()) {
                if (linkType.getRequestCode() == requestCode) {
                    return linkType;
                }
            }

            return null;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

    /**
     * List position from the item.position extra, -1 when it is absent, passed on to the QR
     * challenge bundle.
     */
    private int position;
    /**
     * Full text of the custom-scheme URI, set before routing so that forwardToClaimChallenge can
     * put it in the claim bundle.
     */
    private String claimUrl;
    private String challenge_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that the base class sees the session check as delayed while
        // this screen starts.
        delaySessionCheck = true;

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri uri = intent.getData(); // get the data
        position = intent.getIntExtra("item.position", -1);
        challenge_id = intent.getStringExtra("challengeId");

        String scheme = null;
        if (uri != null) {
            scheme = uri.getScheme();
        }

        final String URL_SCHEME_HTTP = getString(R.string.web_url_http);
        final String URL_SCHEME_HTTPS = getString(R.string.web_url_https);

        // A null uri leaves scheme null, which matches neither scheme string, so it falls to the
        // custom-scheme branch and fails there.
        if (URL_SCHEME_HTTP.equals(scheme) || URL_SCHEME_HTTPS.equals(scheme)) {//For https, used for app link
            String err = "";

            String host = uri.getAuthority();// receive the host (with the port, as the domain setting has it) from the URL

            // A mismatch, including a missing host, ends with an error that names the host when
            // there is one.
            if (!C.connection.url.domain.equals(host)) {
                err = getString(R.string.txt_failure_url_host);
                if (!TextUtils.isEmpty(host)) {
                    err += ": " + host;
                }
                onError(err);
                return;
            }

            List<String> pathSegmentList = uri.getPathSegments();
            String urlPath = null;
            // Only the first path segment is looked up; e.g. for /a/b only a decides the link
            // type.
            if (pathSegmentList != null && pathSegmentList.size() > 0) {
                urlPath = pathSegmentList.get(0);
            }

            WebLinkType wlType = WebLinkType.fromUrlPath(urlPath);

            if (wlType == null) {
                err = getString(R.string.txt_failure_url_path);
                if (!TextUtils.isEmpty(urlPath)) {
                    err += ": " + urlPath;
                }
                onError(err);
                return;
            }

            final String objectId;

            // Query parsing is left to URLUtil; a null result is treated like a missing id.
            Map<String, String> queryParams = URLUtil.parseQueryStringForParams(uri.getQuery());

            if (queryParams != null) {
                objectId = queryParams.get(C.connection.url.param.id);
            } else {
                objectId = null;
            }

            // Both current types require an id, so a link without an id parameter stops here.
            if (wlType.isRequiresIdParam() && objectId == null) {
                onError(getString(R.string.txt_failure_url_object_id));
                return;
            }

            // objectId becomes the detail screen's scope id; after either branch starts its
            // target, control falls through to finish.
            switch (wlType) {
                case CHALLENGE_PROFILE:
                    gotoActivity(ChallengeProfileActivity.class, GTDetailActivity.generateParameterBundle(objectId));
                    break;
                case CLAIM_PROFILE:
                    gotoActivity(CompletionProfileActivity.class, GTDetailActivity.generateParameterBundle(objectId));
                    break;
            }
        } else {
            boolean isUri = false;

            // A non-http link needs a non-null uri with one of the app schemes; otherwise the
            // invalid-QR error ends the activity.
            if (uri != null && isAppScheme(this, scheme)) {
                isUri = true;
            }

            if (!isUri) {
                onError(getString(R.string.txt_failure_invalidqr));
                return;
            }

            claimUrl = uri.toString();

            List<String> pathSegmentList = uri.getPathSegments();
            // The host names the link type and the first path segment carries the id; e.g.
            // {scheme}://profile/42 opens the profile pager for user 42.
            if (pathSegmentList != null && pathSegmentList.size() > 0) {
                String challengeHash = pathSegmentList.get(0);
                String host = uri.getHost();
                LinkType type = LinkType.fromString(host);
                if (type == null) {
                    onError(getString(R.string.txt_failure_invalidqr));
                    return;
                }
                switch (type) {
                    case PROFILE:
                        forwardToProfile(challengeHash);
                        break;
                    case QRCHALLENGE:
                        forwardToClaimChallenge(challengeHash, challenge_id);
                        break;
                }
            } else {
                onError(getString(R.string.txt_failure_invalidqr));
                return;
            }
        }

        // Reached only after a successful forward; every error path has already finished through
        // onError and returned.
        finish();
    }

    /**
     * Whether the scheme is one of the app's custom schemes, compared without regard to case.
     */
    static boolean isAppScheme(Context context, String scheme) {
        // A null scheme never matches, because equalsIgnoreCase returns false for a null argument.
        return context.getString(R.string.app_urlscheme).equalsIgnoreCase(scheme) || context.getString(R.string.general_urlscheme).equalsIgnoreCase(scheme)
                || context.getString(R.string.alternative_urlscheme).equalsIgnoreCase(scheme);
    }

    private void forwardToProfile(String userId) {
        Bundle params = UserProfilePagerActivity.generateParameterBundle(userId);
        // isURLEntry marks the profile as opened from a link.
        params.putBoolean("isURLEntry", true);
        gotoActivity(UserProfilePagerActivity.class, params);
    }

    private void forwardToClaimChallenge(String challengeHash, String challengeId) {
        // The claim bundle carries the hash, the challengeId extra, the list position, the QR
        // type, a URL-entry flag and the full claim URL.
        gotoActivity(CompleteChallengeActivity.class, new CompleteChallengeActivity.BundleBuilder(
                challengeHash,challengeId, position)
                .type(ChallengeType.QR)
                .urlEntry(true)
                .claimUrl(claimUrl).
                        build());
    }

    private void onError(String err) {
        // onError toasts and then finishes, so callers return right after calling it.
        App.toastMsg(err, Toast.LENGTH_SHORT);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result that comes back closes this activity as well.
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    /**
     * No fragments are set up, since this activity only forwards and finishes.
     */
    @Override
    protected void setupFragments(FragmentManager fragmentManager) {
    }
}
