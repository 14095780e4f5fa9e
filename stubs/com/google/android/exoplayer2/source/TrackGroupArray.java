/*
 * Stand-in for ExoPlayer 2.9-2.11's TrackGroupArray (com.google.android.exoplayer2.source), which
 * no registry serves at the API this app calls. Named by Player.EventListener.onTracksChanged only:
 * the stand-in player has no tracks, so no instance is ever made.
 */
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {

    private TrackGroupArray() {
    }
}
