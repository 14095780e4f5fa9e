/*
 * Stand-in for the IMA SDK 3.x (before 3.22) AdErrorEvent (com.google.ads.interactivemedia.v3.api),
 * which no registry serves at the API this app calls. What AdsLoader gives its error listeners when
 * an ads request ends without ads.
 */
package com.google.ads.interactivemedia.v3.api;

public final class AdErrorEvent {

    public interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }

    private final AdError error;

    AdErrorEvent(AdError error) {
        this.error = error;
    }

    public AdError getError() {
        return error;
    }
}
