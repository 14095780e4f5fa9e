/*
 * Stand-in for the IMA SDK 3.x (before 3.22) AdsManagerLoadedEvent
 * (com.google.ads.interactivemedia.v3.api), which no registry serves at the API this app calls.
 * What AdsLoader.AdsLoadedListener would be given; the stand-in loads no ads, so none is made.
 */
package com.google.ads.interactivemedia.v3.api;

public interface AdsManagerLoadedEvent {

    AdsManager getAdsManager();
}
