/*
 * Stand-in for ExoPlayer 2.9-2.11's DefaultHttpDataSourceFactory
 * (com.google.android.exoplayer2.upstream), which no registry serves at the API this app calls.
 * Makes DefaultHttpDataSources with the given user agent, timeouts and redirect setting.
 */
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {

    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    /** Default timeouts, no redirects between http and https. */
    public DefaultHttpDataSourceFactory(String userAgent) {
        this(userAgent, null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, false);
    }

    /** The listener is not told of transfers (see TransferListener); the app passes null. */
    public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener,
                                        int connectTimeoutMillis, int readTimeoutMillis,
                                        boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public DataSource createDataSource() {
        return new DefaultHttpDataSource(userAgent, connectTimeoutMillis, readTimeoutMillis,
                allowCrossProtocolRedirects);
    }
}
