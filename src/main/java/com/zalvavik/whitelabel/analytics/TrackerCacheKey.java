package com.zalvavik.whitelabel.analytics;

/**
 * The Google Analytics trackers the app keeps.
 */
public enum TrackerCacheKey {
    APP_TRACKER
}
