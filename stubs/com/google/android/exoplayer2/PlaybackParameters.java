/*
 * Stand-in for ExoPlayer 2.9-2.11's PlaybackParameters (com.google.android.exoplayer2), which no
 * registry serves at the API this app calls. Named by
 * Player.EventListener.onPlaybackParametersChanged only: the app never changes the speed or pitch,
 * so the stand-in player always plays at normal speed and no instance is ever made.
 */
package com.google.android.exoplayer2;

public final class PlaybackParameters {

    private PlaybackParameters() {
    }
}
