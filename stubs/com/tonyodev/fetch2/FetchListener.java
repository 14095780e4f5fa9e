/*
 * Stand-in for com.tonyodev.fetch2.FetchListener (Fetch 3): what Fetch tells its listeners about
 * the downloads of its namespace. Called on the main looper.
 */
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.DownloadBlock;

import java.util.List;

public interface FetchListener {

    /** The download waits for its turn; waitingNetwork is true while it waits for a network. */
    void onQueued(Download download, boolean waitingNetwork);

    void onStarted(Download download, List<? extends DownloadBlock> downloadBlocks, int totalBlocks);

    void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond);

    void onCompleted(Download download);

    void onError(Download download, Error error, Throwable throwable);

    void onPaused(Download download);

    void onResumed(Download download);

    void onCancelled(Download download);

    void onRemoved(Download download);

    void onDeleted(Download download);
}
