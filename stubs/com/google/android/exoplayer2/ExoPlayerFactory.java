/*
 * Stand-in for ExoPlayer 2.9-2.11's ExoPlayerFactory (com.google.android.exoplayer2), which no
 * registry serves at the API this app calls. Makes the stand-in SimpleExoPlayer.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /**
     * A player whose listeners are called on the calling thread's looper (the main looper when
     * the calling thread has none). The stand-in plays one audio stream and has no tracks to
     * choose between, so the track selector is not used.
     */
    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector) {
        return new SimpleExoPlayer(context);
    }
}
