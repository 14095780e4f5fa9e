/*
 * Stand-in for the IMA SDK 3.x (before 3.22) AdEvent (com.google.ads.interactivemedia.v3.api),
 * which no registry serves at the API this app calls. An event of a playing ad, with the event
 * types the app handles; the stand-in loads no ads, so none is ever sent.
 */
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {

    enum AdEventType {
        LOADED,
        CONTENT_PAUSE_REQUESTED,
        CONTENT_RESUME_REQUESTED,
        STARTED,
        COMPLETED,
        ALL_ADS_COMPLETED
    }

    interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }

    AdEventType getType();
}
