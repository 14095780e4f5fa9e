/*
 * Stand-in for the IMA SDK 3.x (before 3.22) VideoProgressUpdate
 * (com.google.ads.interactivemedia.v3.api.player), which no registry serves at the API this app
 * calls. A video's position and duration in milliseconds; VIDEO_TIME_NOT_READY when unknown.
 */
package com.google.ads.interactivemedia.v3.api.player;

public final class VideoProgressUpdate {

    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

    private final long currentTimeMs;
    private final long durationMs;

    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
        this.currentTimeMs = currentTimeMs;
        this.durationMs = durationMs;
    }
}
