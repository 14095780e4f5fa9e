/*
 * Stand-in for the IMA SDK 3.x (before 3.22) ContentProgressProvider
 * (com.google.ads.interactivemedia.v3.api.player), which no registry serves at the API this app
 * calls. Where the SDK reads the app's content position to schedule ads; with no ads loaded the
 * stand-in never asks.
 */
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {

    VideoProgressUpdate getContentProgress();
}
