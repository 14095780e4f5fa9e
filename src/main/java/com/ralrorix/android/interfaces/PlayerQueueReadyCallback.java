package com.ralrorix.android.interfaces;

import com.ralrorix.android.data.Song;

import java.util.ArrayList;

/**
 * The player queue is ready, read from the server (isFromServer) or from the local queue table.
 */
public interface PlayerQueueReadyCallback {

    void onPlayerQueueInitialized(ArrayList<Song> list, boolean isFromServer);
}
