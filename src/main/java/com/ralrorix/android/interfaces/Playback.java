/*
 * Declares the contract for a player that plays MediaSessionCompat queue items, tracks state,
 * position and the current media id, and can retry. Callback carries completion, state changes,
 * errors and hit reports back from the player to the object registered through setCallback.
 * PlaybackServiceCallback separately reports start, stop and state updates, with an error string,
 * to a service.
 */
package com.ralrorix.android.interfaces;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

public interface Playback {

    void start();

    void stop(boolean notifyListeners);

    void setState(int state);

    int getState();

    boolean isConnected();

    boolean isPlaying();

    long getCurrentStreamPosition();

    void updateLastKnownStreamPosition();

    void play(MediaSessionCompat.QueueItem item);

    void pause();

    void seekTo(long position);

    void setCurrentMediaId(String mediaId);

    String getCurrentMediaId();

    MediaMetadataCompat getCurrentMedia();

    /**
     * The player reports through the Callback set here, so it should be set before start or play
     * if events are to be received.
     */
    void setCallback(Callback callback);

    void retryPlay();

    interface Callback {

        void onCompletion(boolean isComplete);

        void onPlaybackStatusChanged(int state);

        void onError(String error);

        void setCurrentMediaId(String mediaId);

        void sendPlayerHit(String mid);

        void sendPlayerHitAlternate(String mid);

        /**
         * Passes the metadata together with the current position and total duration, so a receiver
         * does not need to query the player again.
         */
        void sendTalkPlayingDetails(int playType, MediaMetadataCompat metadata,
                                    long currentPosition, long totalDuration);
    }

    interface PlaybackServiceCallback {
        void onPlaybackStart();

        void onPlaybackStop();

        void onPlaybackStateUpdated(int state, String error);

    }
}
