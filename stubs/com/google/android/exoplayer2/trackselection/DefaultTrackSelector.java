/*
 * Stand-in for ExoPlayer 2.9-2.11's DefaultTrackSelector
 * (com.google.android.exoplayer2.trackselection), which no registry serves at the API this app
 * calls. The app only makes one to hand to ExoPlayerFactory.newSimpleInstance; the stand-in player
 * plays one audio stream and has no tracks to select, so it holds nothing.
 */
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {

    public DefaultTrackSelector() {
    }
}
