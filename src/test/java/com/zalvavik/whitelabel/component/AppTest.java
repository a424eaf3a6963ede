/*
 * Checks App's settings at startup, the background flag as activities pause and resume, the
 * analytics hits it writes to the log, and how a chosen language is applied, stored and reverted.
 * The locale test resets App.locale and the JVM default at its end, because both are static and
 * outlive the test.
 */
package com.zalvavik.whitelabel.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zalvavik.whitelabel.util.LanguageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appStartsWithItsSettingsAndFollowsItsActivities() throws Exception {
        assertTrue(App.getContext() instanceof App);
        assertTrue(App.isMaster());
        assertEquals(1, App.getMasterId());
        assertFalse(App.isBundle());
        assertEquals("com.zalvavik.whitelabel", App.getAppPackage());
        // No activity has resumed yet, so the app counts as having been in the background.
        assertTrue(App.isWasInBackground());

        // the registered lifecycle helper ends the background scan when an activity resumes
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertFalse(App.isWasInBackground());
        controller.pause();
        // A real-time wait of 2.5 s after the pause; the flag is expected to be set only after it.
        Thread.sleep(2500);
        assertTrue(App.isWasInBackground());
        controller.resume();
        assertFalse(App.isWasInBackground());
    }

    @Test
    public void analyticsHitsGoToGoogleAnalyticsAndFirebase() {
        ShadowLog.clear();
        App.sendAnalyticsScreenNameHit("Home");
        App.sendAnalyticsEventActionHit("Vote", "challenge 201", null);
        // An empty screen name sends nothing: three calls give only two Google Analytics lines and
        // two Firebase entries below.
        App.sendAnalyticsScreenNameHit("");

        String hits = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            hits += item.msg + "\n";
        }
        // Each hit is one log line, so the joined text splits into two parts; split drops the
        // trailing empty part.
        assertEquals(2, hits.split("\n").length);
        assertTrue(hits, hits.contains("cd=Home") && hits.contains("t=screenview"));
        assertTrue(hits, hits.contains("ea=Vote") && hits.contains("ec=button") && hits.contains("el=challenge 201"));
        assertEquals(2, ShadowLog.getLogsForTag("Firebase Analytics").size());
        // Firebase entries are written at debug level.
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("Firebase Analytics").get(0).type);
    }

    @Test
    public void languageChoiceTakesEffectPersistsAndReverts() {
        Context context = RuntimeEnvironment.getApplication();
        LanguageUtil.enabledLanguages(context);
        // Building the enabled list leaves Turkish out of LanguageUtil.languages.
        assertFalse(java.util.Arrays.asList(LanguageUtil.languages).contains("Turkish"));

        // updateLocale takes the language's display name and stores its code; changeLocale then
        // applies it to the default locale and to the context's configuration.
        LanguageUtil.updateLocale(context, "Svenska");
        App.changeLocale(context);
        assertEquals("sv", Locale.getDefault().getLanguage());
        assertEquals("sv", context.getResources().getConfiguration().locale.getLanguage());
        assertEquals("sv", context.getSharedPreferences("language", Context.MODE_PRIVATE).getString("language", null));

        LanguageUtil.updateLocale(context, "中文(繁體)");
        // revertPreviousLocale undoes the Chinese choice, so applying the locale again yields
        // Swedish.
        App.revertPreviousLocale(context);
        App.changeLocale(context);
        assertEquals("sv", Locale.getDefault().getLanguage());

        LanguageUtil.updateLocale(context, "Default");
        // Choosing Default removes the stored language rather than storing a value.
        assertNull(context.getSharedPreferences("language", Context.MODE_PRIVATE).getString("language", null));
        App.locale = null;
        Locale.setDefault(Locale.US);
    }
}
