/*
 * Stand-in for Google Analytics (play-services-analytics), whose implementation is not served.
 * Only the members the app calls. Trackers log each hit they are sent under the tag
 * "GoogleAnalytics" instead of sending it to a collection service.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
