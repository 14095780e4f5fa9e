/*
 * Stand-in for ExoPlayer 2.9-2.11's DefaultDataSourceFactory
 * (com.google.android.exoplayer2.upstream), which no registry serves at the API this app calls.
 * Makes data sources that read file URIs and plain paths from the file system, content URIs through
 * the ContentResolver, and hand every other URI (http, https) to the base factory's data source.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final DataSource.Factory baseDataSourceFactory;

    /** http(s) goes to a DefaultHttpDataSourceFactory with this user agent. */
    public DefaultDataSourceFactory(Context context, String userAgent) {
        this(context, null, new DefaultHttpDataSourceFactory(userAgent));
    }

    /** The listener is not told of transfers (see TransferListener); the app passes null. */
    public DefaultDataSourceFactory(Context context, TransferListener listener,
                                    DataSource.Factory baseDataSourceFactory) {
        this.context = context.getApplicationContext();
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new LocalOrBaseDataSource(context, baseDataSourceFactory.createDataSource());
    }

    /** Reads file and content URIs itself; any other scheme goes to the base data source. */
    private static final class LocalOrBaseDataSource implements DataSource {

        private final Context context;
        private final DataSource baseDataSource;
        private InputStream localStream;
        private DataSource openedBaseSource;

        LocalOrBaseDataSource(Context context, DataSource baseDataSource) {
            this.context = context;
            this.baseDataSource = baseDataSource;
        }

        @Override
        public long open(Uri uri) throws IOException {
            String scheme = uri.getScheme();
            if (scheme == null || "file".equals(scheme)) {
                File file = new File(uri.getPath());
                localStream = new FileInputStream(file);
                return file.length();
            }
            if ("content".equals(scheme)) {
                localStream = context.getContentResolver().openInputStream(uri);
                if (localStream == null) {
                    throw new FileNotFoundException("Could not open input stream for: " + uri);
                }
                return C.LENGTH_UNSET;
            }
            openedBaseSource = baseDataSource;
            return baseDataSource.open(uri);
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            if (openedBaseSource != null) {
                return openedBaseSource.read(buffer, offset, readLength);
            }
            int read = localStream.read(buffer, offset, readLength);
            return read == -1 ? C.RESULT_END_OF_INPUT : read;
        }

        @Override
        public void close() throws IOException {
            if (openedBaseSource != null) {
                openedBaseSource.close();
                openedBaseSource = null;
            }
            if (localStream != null) {
                localStream.close();
                localStream = null;
            }
        }
    }
}
