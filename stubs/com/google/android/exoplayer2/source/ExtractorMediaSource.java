/*
 * Stand-in for ExoPlayer 2.9-2.11's ExtractorMediaSource (com.google.android.exoplayer2.source),
 * which no registry serves at the API this app calls. Progressive media read through a data
 * source. Like the real extractors it sniffs the content rather than trusting the URI's extension;
 * the one container it understands is WAV (RIFF/WAVE), whose fmt chunk's byte rate and data chunk's
 * size give the duration. Anything else fails as unrecognised input.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.EOFException;
import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    private ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri, dataSourceFactory);
        }
    }

    @Override
    public long loadDurationMs() throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        try {
            dataSource.open(uri);
            return readWavDurationMs(dataSource);
        } finally {
            dataSource.close();
        }
    }

    private long readWavDurationMs(DataSource dataSource) throws IOException {
        byte[] riffHeader = new byte[12];
        readFully(dataSource, riffHeader, riffHeader.length);
        // Only a RIFF/WAVE header gets past this check, whereas the real ExtractorMediaSource,
        // with its default extractors, also reads MP3, MP4, Ogg, FLAC and other containers; for
        // input none of them recognises it throws UnrecognizedInputFormatException, not a plain
        // IOException.
        if (!hasTag(riffHeader, 0, "RIFF") || !hasTag(riffHeader, 8, "WAVE")) {
            throw new IOException("None of the available extractors could read the stream: " + uri);
        }
        long byteRate = 0;
        byte[] chunkHeader = new byte[8];
        while (true) {
            readFully(dataSource, chunkHeader, chunkHeader.length);
            long chunkSize = littleEndian32(chunkHeader, 4);
            if (hasTag(chunkHeader, 0, "data")) {
                if (byteRate == 0) {
                    throw new IOException("WAV data chunk without a valid fmt chunk: " + uri);
                }
                return chunkSize * 1000 / byteRate;
            }
            // Chunks are padded to an even size.
            long paddedSize = chunkSize + (chunkSize & 1);
            if (hasTag(chunkHeader, 0, "fmt ")) {
                byte[] format = new byte[(int) paddedSize];
                readFully(dataSource, format, format.length);
                byteRate = littleEndian32(format, 8);
            } else {
                skip(dataSource, paddedSize);
            }
        }
    }

    private static void readFully(DataSource dataSource, byte[] buffer, int length) throws IOException {
        int offset = 0;
        while (offset < length) {
            int read = dataSource.read(buffer, offset, length - offset);
            if (read == C.RESULT_END_OF_INPUT) {
                throw new EOFException();
            }
            offset += read;
        }
    }

    private static void skip(DataSource dataSource, long length) throws IOException {
        byte[] scratch = new byte[4096];
        while (length > 0) {
            int read = dataSource.read(scratch, 0, (int) Math.min(scratch.length, length));
            if (read == C.RESULT_END_OF_INPUT) {
                throw new EOFException();
            }
            length -= read;
        }
    }

    private static boolean hasTag(byte[] data, int offset, String tag) {
        for (int i = 0; i < 4; i++) {
            if (data[offset + i] != tag.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static long littleEndian32(byte[] data, int offset) {
        return (data[offset] & 0xFFL)
                | (data[offset + 1] & 0xFFL) << 8
                | (data[offset + 2] & 0xFFL) << 16
                | (data[offset + 3] & 0xFFL) << 24;
    }
}
