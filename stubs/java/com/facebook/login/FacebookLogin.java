/*
 * Stand-in for the Facebook sign-in service, which is not rebuilt here: it opens no dialog and
 * asks no one, and at once hands back the access token of this machine's one test account.
 * The server stand-in takes that token at its Facebook login action.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class FacebookLogin {
    /** The token the stand-in hands back; the server stand-in knows it. */
    public static final String TEST_ACCESS_TOKEN = "local-facebook-token";

    public interface Callback {
        void onSuccess(String accessToken);
    }

    /**
     * Signs in and reports the token on the main thread, after the caller returns, as the real
     * service does after its dialog.
     */
    public static void logIn(Activity activity, Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(TEST_ACCESS_TOKEN));
    }
}
