/*
 * Stand-in for ExoPlayer 2.9-2.11's HlsMediaSource (com.google.android.exoplayer2.source.hls), which
 * no registry serves at the API this app calls. An HLS media playlist read through a data source:
 * it must start with #EXTM3U, and its duration is the sum of its segments' #EXTINF durations.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class HlsMediaSource implements MediaSource {

    private static final String TAG_SEGMENT_DURATION = "#EXTINF:";

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    private HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri, dataSourceFactory);
        }
    }

    @Override
    public long loadDurationMs() throws IOException {
        String playlist = readPlaylist();
        if (!playlist.startsWith("#EXTM3U")) {
            throw new IOException("Input does not start with the #EXTM3U header: " + uri);
        }
        double seconds = 0;
        for (String line : playlist.split("\n")) {
            line = line.trim();
            if (line.startsWith(TAG_SEGMENT_DURATION)) {
                String value = line.substring(TAG_SEGMENT_DURATION.length());
                int comma = value.indexOf(',');
                try {
                    seconds += Double.parseDouble(comma >= 0 ? value.substring(0, comma) : value);
                } catch (NumberFormatException e) {
                    throw new IOException("Invalid segment duration: " + line, e);
                }
            }
        }
        // A master playlist lists variant streams and has no #EXTINF lines, so here it yields 0
        // ms; the real HlsMediaSource loads a variant's media playlist and takes the duration from
        // that playlist.
        return Math.round(seconds * 1000);
    }

    private String readPlaylist() throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        try {
            dataSource.open(uri);
            ByteArrayOutputStream playlist = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                playlist.write(buffer, 0, read);
            }
            return new String(playlist.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            dataSource.close();
        }
    }
}
