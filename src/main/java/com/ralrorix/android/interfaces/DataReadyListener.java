package com.ralrorix.android.interfaces;

import com.ralrorix.android.data.Song;

import java.util.ArrayList;

/**
 * Progress of a data fetch (the player queue from the server): begun, delivered, or failed.
 */
public interface DataReadyListener {

    void onDataRetrieveBegin(int requestId, boolean isShowLoading);

    void onDataRetrievedSuccess(int requestId, ArrayList<Song> data);

    void onDataRetrieveFailed(int requestId, String message);
}
