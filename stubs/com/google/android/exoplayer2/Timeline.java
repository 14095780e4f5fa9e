/*
 * Stand-in for ExoPlayer 2.9-2.11's Timeline (com.google.android.exoplayer2), which no registry
 * serves at the API this app calls. Named by Player.EventListener.onTimelineChanged only: the
 * stand-in player plays one media item with one duration (SimpleExoPlayer.getDuration) and keeps
 * no timeline, so no instance is ever made.
 */
package com.google.android.exoplayer2;

public final class Timeline {

    private Timeline() {
    }
}
