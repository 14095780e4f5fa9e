/*
 * Stand-in for play-services-analytics' GoogleAnalytics (com.google.android.gms.analytics), which
 * no registry serves. Makes the stand-in Trackers; nothing is sent anywhere (see Tracker).
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker for the tracker configuration in the given XML resource. */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
