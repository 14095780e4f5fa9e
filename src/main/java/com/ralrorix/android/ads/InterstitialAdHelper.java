/*
 * Sets up AdMob interstitial ads, but only for users whose premium state from PreferenceManager is
 * false. showAdIfNecessary counts page visits in the shared static
 * VariableHelper.VISITED_PAGE_COUNT. Each time the count reaches INTERSTITIAL_AD_INTERVAL_COUNT,
 * it resets to zero and calls showAd. showAppLaunchInterstialAd runs the same setup at once for a
 * separate app-launch ad unit. Each setup builds an AdRequest with two test devices, creates an
 * InterstitialAd on the application instance, reads the ad unit id from string resources and
 * attaches an empty AdListener.
 */
package com.ralrorix.android.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ralrorix.android.R;
import com.ralrorix.android.constant.VariableHelper;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;

public class InterstitialAdHelper {
    /**
     * Log tag taken from the class name, so it follows the class if it is renamed.
     */
    private static final String TAG = InterstitialAdHelper.class.getSimpleName();

    /**
     * Counts page visits for non-premium users and sets up an AdMob interstitial ad
     * once VariableHelper.INTERSTITIAL_AD_INTERVAL_COUNT pages have been visited.
     */
    public static void showAdIfNecessary() {
        // Premium users never reach the counter, so their visits do not move it toward the next
        // ad.
        if (!PreferenceManager.getPremiumState()) {
            // Increment the page visit count
            VariableHelper.VISITED_PAGE_COUNT += 1;
            Logger.d(TAG, "VISITED_PAGE_COUNT: " + VariableHelper.VISITED_PAGE_COUNT);
            // Check if ad has to be set up
            if (VariableHelper.VISITED_PAGE_COUNT == VariableHelper.INTERSTITIAL_AD_INTERVAL_COUNT) {
                // The counter resets before the ad is set up, so the next ad needs another full
                // interval; with an interval of 5, visits 1 to 4 only count, and visit 5 resets
                // the counter to 0 and calls showAd.
                VariableHelper.VISITED_PAGE_COUNT = 0;
                // Any exception from ad setup is swallowed here and never reaches the caller; the
                // counter has already been reset by then.
                try {
                    showAd();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Sets up an AdMob interstitial ad; the ad is not loaded.
     */
    private static void showAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("821EE5541FAB4757C6CDD1437D00062B")
                .build();
        // The application instance is the context, so the ad object is not tied to any Activity.
        InterstitialAd interstitial = new InterstitialAd(App.getInstance());
        interstitial.setAdUnitId(App.getInstance().getResources().getString(R.string.google_interstitial_ad_id));
        // Anonymous listener that overrides no callbacks, so every ad event uses AdListener's
        // default behaviour.
        AdListener listener = new AdListener() {
        };
        interstitial.setAdListener(listener);
    }

    /**
     * Sets up an AdMob interstitial video ad; the ad is not loaded.
     */
    private static void showVideoAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("821EE5541FAB4757C6CDD1437D00062B")
                .build();
        InterstitialAd interstitial = new InterstitialAd(App.getInstance());
        interstitial.setAdUnitId(App.getInstance().getResources().getString(R.string.google_interstitial_video_ad_id));
        AdListener listener = new AdListener() {
        };
        interstitial.setAdListener(listener);
    }

    public static void showAppLaunchInterstialAd() {
        // No page counter applies here; premium state is the only gate.
        if (!PreferenceManager.getPremiumState()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("821EE5541FAB4757C6CDD1437D00062B")
                    .build();
            InterstitialAd interstitial = new InterstitialAd(App.getInstance());
            // Reads its own ad unit id resource, separate from the page-interval ad's id.
            interstitial.setAdUnitId(App.getInstance().getResources().getString(R.string.google_interstitial_ad_id_app_launch));
            AdListener listener = new AdListener() {
            };
            interstitial.setAdListener(listener);
        }
    }
}
