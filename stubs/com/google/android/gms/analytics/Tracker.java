/*
 * Stand-in for play-services-analytics' Tracker (com.google.android.gms.analytics), which no
 * registry serves. Keeps the current screen name and writes each hit, with that screen name, to
 * the log (android.util.Log) instead of sending it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Tracker {

    private static final String TAG = "Tracker";

    private final int configResId;
    private String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    /** The screen that later hits belong to. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Logs the hit built by a HitBuilders builder. */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&cd", screenName);
        Log.d(TAG, "tracker " + configResId + " hit " + hit);
    }
}
