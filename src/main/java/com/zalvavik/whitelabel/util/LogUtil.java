/*
 * Debug logging helpers: plain log lines, a log that also shows a toast in debuggable builds, and
 * stack traces turned into text.
 */
package com.zalvavik.whitelabel.util;

import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalvavik.whitelabel.component.App;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtil {

    public static void log(String tag, String msg) {
        // String.valueOf turns a null message into the text "null", so a message is always passed.
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * Logs, and shows the message as a toast too, in a debuggable build only.
     */
    public static void logAndToast(String tag, String method, final String msg) {
        log(tag, method + ": " + msg);
        // The debuggable flag is read from the app's info on each call, so builds without it only
        // log.
        if ((App.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Posting to the main looper lets callers on background threads still have the toast
            // shown on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    App.toastMsg(msg);
                }
            });
        }
    }

    public static String getStackTrace(Throwable throwable) {
        if (throwable == null) {
            // A null throwable gives an empty string instead of throwing.
            return "";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
