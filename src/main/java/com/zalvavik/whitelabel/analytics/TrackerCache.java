/*
 * Creates Google Analytics trackers lazily and keeps one per TrackerCacheKey. getTracker looks the
 * key up in the EnumMap, and on a miss builds a tracker from the application context and the
 * tracking-id string resource, stores it, and returns the same instance on every later call.
 */
package com.zalvavik.whitelabel.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zalvavik.whitelabel.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * Makes each Google Analytics tracker once, on first use, and keeps it. Callers hold LOCK.
 */
public class TrackerCache {

    public final Object LOCK = new Object();

    private final Context context;
    private final Map<TrackerCacheKey, Tracker> trackers = new EnumMap<>(TrackerCacheKey.class);

    public TrackerCache(Context context) {
        // Only the application context is stored, so the cache never holds on to the caller's own
        // context.
        this.context = context.getApplicationContext();
    }

    public Tracker getTracker(TrackerCacheKey key) {
        Tracker tracker = trackers.get(key);
        if (tracker == null) {
            // Every key gets a tracker built from the same tracking-id resource; only the key
            // decides which cached instance is returned.
            tracker = GoogleAnalytics.getInstance(context).newTracker(context.getString(R.string.setting_ga_tracking_id));
            trackers.put(key, tracker);
        }
        return tracker;
    }
}
