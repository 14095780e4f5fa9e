package com.ralrorix.android.interfaces;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.List;

/**
 * Changes QueueManager reports to the music service: the current item's metadata, the current
 * index, the queue itself, and the shuffle and repeat modes.
 */
public interface MetadataUpdateListener {

    void onMetadataChanged(MediaMetadataCompat metadata);

    void onMetadataRetrieveError();

    void onCurrentQueueIndexUpdated(int queueIndex);

    void onQueueUpdated(String title, List<MediaSessionCompat.QueueItem> newQueue);

    void onPlayingQueueSwitch(String newTitle, List<MediaSessionCompat.QueueItem> newQueue);

    void onShuffleStateChanged(int shuffleState);

    void onRepeatModeChanged(int repeatMode);
}
