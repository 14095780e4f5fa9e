/*
 * Stand-in for ExoPlayer 2.9-2.11's Player (com.google.android.exoplayer2), which no registry
 * serves at the API this app calls. The player interface the app calls, its state constants and
 * the listener it is told of state changes, errors and seeks through.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {

    /** No media is prepared, or preparing it failed. */
    int STATE_IDLE = 1;
    /** The media is being opened; the position does not advance. */
    int STATE_BUFFERING = 2;
    /** The media is open; the position advances while playWhenReady is true. */
    int STATE_READY = 3;
    /** The position reached the end of the media. */
    int STATE_ENDED = 4;

    /** The position jumped because of a seekTo call. */
    int DISCONTINUITY_REASON_SEEK = 1;

    /**
     * Told of the player's changes on the looper the player was created on. The stand-in has no
     * timeline, track, repeat, shuffle or speed model, so it never calls onTimelineChanged,
     * onTracksChanged, onRepeatModeChanged, onShuffleModeEnabledChanged or
     * onPlaybackParametersChanged.
     */
    interface EventListener {

        void onTimelineChanged(Timeline timeline, Object manifest, int reason);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onRepeatModeChanged(int repeatMode);

        void onShuffleModeEnabledChanged(boolean shuffleModeEnabled);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity(int reason);

        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);

        void onSeekProcessed();
    }

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    void seekTo(long positionMs);

    long getCurrentPosition();

    long getDuration();

    void release();
}
