/*
 * Stand-in for com.tonyodev.fetch2core.DownloadBlock (Fetch 3): one slice of a download's file,
 * as split by the downloader's getFileSlicingCount, with the bytes of that slice already written.
 */
package com.tonyodev.fetch2core;

public class DownloadBlock {

    private final int downloadId;
    private final int blockPosition;
    private final long startByte;
    private final long endByte;
    private final long downloadedBytes;

    public DownloadBlock(int downloadId, int blockPosition, long startByte, long endByte, long downloadedBytes) {
        this.downloadId = downloadId;
        this.blockPosition = blockPosition;
        this.startByte = startByte;
        this.endByte = endByte;
        this.downloadedBytes = downloadedBytes;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public int getBlockPosition() {
        return blockPosition;
    }

    public long getStartByte() {
        return startByte;
    }

    public long getEndByte() {
        return endByte;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }
}
