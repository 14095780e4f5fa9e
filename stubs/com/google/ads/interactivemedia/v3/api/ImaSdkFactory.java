/*
 * Stand-in for the IMA SDK 3.x (before 3.22) ImaSdkFactory
 * (com.google.ads.interactivemedia.v3.api), which no registry serves at the API this app calls.
 * Makes the stand-in's ads loader, ad display container and ads request. There is no ad service
 * behind the stand-in: every ads request ends with an AdErrorEvent (see AdsLoader).
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;

public final class ImaSdkFactory {

    private static ImaSdkFactory instance;

    private ImaSdkFactory() {
    }

    public static synchronized ImaSdkFactory getInstance() {
        if (instance == null) {
            instance = new ImaSdkFactory();
        }
        return instance;
    }

    public AdsLoader createAdsLoader(Context context) {
        return new AdsLoader(context);
    }

    public AdDisplayContainer createAdDisplayContainer() {
        return new AdDisplayContainer();
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest();
    }
}
