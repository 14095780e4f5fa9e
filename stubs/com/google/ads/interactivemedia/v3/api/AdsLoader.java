/*
 * Stand-in for the IMA SDK 3.x (before 3.22) AdsLoader (com.google.ads.interactivemedia.v3.api),
 * which no registry serves at the API this app calls. There is no ad service behind the stand-in,
 * so no ad ever loads: requestAds ends, on the main looper as the real one reports, with an
 * AdErrorEvent ("no ads") to the error listeners, and the ads-loaded listeners are never called.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdsLoader {

    private static final String TAG = "AdsLoader";

    /** Told when an ads request has loaded ads. */
    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }

    private final Handler mainHandler;
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final List<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<>();

    AdsLoader(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void requestAds(AdsRequest request) {
        AdErrorEvent event = new AdErrorEvent(new AdError(
                "No ads available for ad tag " + request.getAdTagUrl()));
        mainHandler.post(() -> {
            for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                listener.onAdError(event);
            }
        });
    }

    /** The app's content finished; with no ads loaded there is no post-roll to play. */
    public void contentComplete() {
        Log.d(TAG, "contentComplete: no ads loaded, no post-roll to play");
    }
}
