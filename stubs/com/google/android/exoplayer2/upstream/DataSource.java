/*
 * Stand-in for ExoPlayer 2.9-2.11's DataSource (com.google.android.exoplayer2.upstream), which no
 * registry serves at the API this app calls. A source of bytes that the stand-in media sources
 * open and read on the player's loading thread. It is opened with the media's Uri (the real one
 * takes a DataSpec).
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    /** Makes data sources; the app hands one to the media source factories. */
    interface Factory {
        DataSource createDataSource();
    }

    /** Opens the data at uri; returns its length in bytes, or C.LENGTH_UNSET when unknown. */
    long open(Uri uri) throws IOException;

    /**
     * Reads up to readLength bytes into buffer at offset; returns how many were read, or
     * C.RESULT_END_OF_INPUT at the end of the data.
     */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    /** Closes what open opened. */
    void close() throws IOException;
}
