/*
 * Stand-in for play-services-analytics' HitBuilders (com.google.android.gms.analytics), which no
 * registry serves. Builds the parameters of a hit for Tracker.send.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

    private HitBuilders() {
    }

    /** A screen view hit ("&t" = "screenview"). */
    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> params = new HashMap<>();
            params.put("&t", "screenview");
            return params;
        }
    }
}
