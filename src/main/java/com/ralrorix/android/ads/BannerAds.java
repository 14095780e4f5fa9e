/*
 * Decides for each banner whether it should take part in ads. When
 * PreferenceManager.getPremiumState() is false and an AdView exists, it builds an ad request and
 * attaches a listener. Otherwise it hides the banner, and in two of the overloads it also hides
 * the banner's container. getAdRequest builds the request with three registered test devices.
 */
package com.ralrorix.android.ads;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;

public class BannerAds {
    private static final String TAG = "BannerAds";

    /**
     * There are three outcomes: a non-premium user with a view gets the listener, a premium user's
     * view is hidden, and a null view is only logged.
     */
    public static void setupAdView(final AdView adView) {
        if (!PreferenceManager.getPremiumState() && adView != null) {
            getAdRequest();
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            });
        } else if (adView != null) {
            adView.setVisibility(View.GONE);
            Logger.d(TAG, "onAdLoaded Fail");
        } else {
            Logger.d(TAG, "onAdLoaded adView null");
        }
    }

    /**
     * Uses the same checks as the single-view overload, but hides the CardView container in both
     * non-ad branches. adViewContainer must therefore be non-null whenever the ad view is null or
     * the user is premium.
     */
    public static void setupAdView(final AdView adView, CardView adViewContainer) {
        if (!PreferenceManager.getPremiumState() && adView != null) {
            getAdRequest();
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            });
        } else if (adView != null) {
            adView.setVisibility(View.GONE);
            adViewContainer.setVisibility(View.GONE);
            Logger.d(TAG, "onAdLoaded Fail");
        } else {
            Logger.d(TAG, "onAdLoaded adView null");
            adViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Here the container may be null, and it is hidden only when the ad view exists; with a null
     * ad view, nothing is hidden.
     */
    public static void setupAdView(final AdView adView, RelativeLayout adViewContainer, boolean isDynamic) {
        if (!PreferenceManager.getPremiumState() && adView != null) {
            getAdRequest();
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            });
        } else if (adView != null) {
            adView.setVisibility(View.GONE);
            if (adViewContainer != null) {
                adViewContainer.setVisibility(View.GONE);
            }
            Logger.d(TAG, "onAdLoaded Fail");
        } else {
            Logger.d(TAG, "onAdLoaded adView null");
        }
    }

    /**
     * Returns a new request on each call; the listed devices receive test ads instead of live
     * ones.
     */
    public static AdRequest getAdRequest() {
        return new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("3C26035B3475F46239734B208290AF67")
                .addTestDevice("6393F1976861DD81937A55225C073A94")
                .build();
    }

}
