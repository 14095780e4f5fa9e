/*
 * Stand-in for the IMA SDK 3.x (before 3.22) AdDisplayContainer
 * (com.google.ads.interactivemedia.v3.api), which no registry serves at the API this app calls.
 * Holds the view group ads would be shown in; the stand-in loads no ads, so nothing is added to it.
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

public final class AdDisplayContainer {

    private ViewGroup adContainer;

    AdDisplayContainer() {
    }

    public void setAdContainer(ViewGroup adContainer) {
        this.adContainer = adContainer;
    }
}
