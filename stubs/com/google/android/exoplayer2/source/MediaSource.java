/*
 * Stand-in for ExoPlayer 2.9-2.11's MediaSource (com.google.android.exoplayer2.source), which no
 * registry serves at the API this app calls. The media a SimpleExoPlayer is prepared with. The
 * stand-in player needs one thing from it: opening the media through its data source to learn its
 * duration (the real one also feeds samples to renderers; the stand-in has no sound output).
 */
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    /**
     * Opens the media through its data source and returns its duration in milliseconds
     * (C.TIME_UNSET when it has none). Blocks; the player calls it on its loading thread. Throws
     * when the media cannot be opened or read.
     */
    long loadDurationMs() throws IOException;
}
