/*
 * Stand-in for com.tonyodev.fetch2.AbstractFetchListener (Fetch 3): a FetchListener that ignores
 * every event, for listeners that override only the events they need.
 */
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.DownloadBlock;

import java.util.List;

/**
 * Fetch's own class also has empty onAdded, onWaitingNetwork and onDownloadBlockUpdated methods;
 * this stub declares none of them.
 */
public abstract class AbstractFetchListener implements FetchListener {

    @Override
    public void onQueued(Download download, boolean waitingNetwork) {
    }

    @Override
    public void onStarted(Download download, List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {
    }

    @Override
    public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
    }

    @Override
    public void onCompleted(Download download) {
    }

    @Override
    public void onError(Download download, Error error, Throwable throwable) {
    }

    @Override
    public void onPaused(Download download) {
    }

    @Override
    public void onResumed(Download download) {
    }

    @Override
    public void onCancelled(Download download) {
    }

    @Override
    public void onRemoved(Download download) {
    }

    @Override
    public void onDeleted(Download download) {
    }
}
