/*
 * Stand-in for the IMA SDK 3.x (before 3.22) AdsManager (com.google.ads.interactivemedia.v3.api),
 * which no registry serves at the API this app calls. The controls of loaded ads; the stand-in
 * loads no ads, so no AdsManager is ever handed out.
 */
package com.google.ads.interactivemedia.v3.api;

public interface AdsManager {

    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void addAdEventListener(AdEvent.AdEventListener listener);

    void init();

    void start();

    void pause();

    void resume();

    void destroy();
}
