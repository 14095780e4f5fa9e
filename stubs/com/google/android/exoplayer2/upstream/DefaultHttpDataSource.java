/*
 * Stand-in for ExoPlayer 2.9-2.11's DefaultHttpDataSource (com.google.android.exoplayer2.upstream),
 * which no registry serves at the API this app calls. Reads http(s) URIs with HttpURLConnection:
 * sends the user agent, uses the given timeouts, fails with an IOException ("Response code: N") on
 * a non-2xx answer, and follows redirects between http and https itself when allowed (the platform
 * follows only same-protocol redirects).
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;

public final class DefaultHttpDataSource implements DataSource {

    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8 * 1000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8 * 1000;

    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    private HttpURLConnection connection;
    private InputStream inputStream;

    public DefaultHttpDataSource(String userAgent, int connectTimeoutMillis, int readTimeoutMillis,
                                 boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public long open(Uri uri) throws IOException {
        URL url = new URL(uri.toString());
        int redirects = 0;
        while (true) {
            HttpURLConnection candidate = (HttpURLConnection) url.openConnection();
            candidate.setConnectTimeout(connectTimeoutMillis);
            candidate.setReadTimeout(readTimeoutMillis);
            candidate.setRequestProperty("User-Agent", userAgent);
            candidate.setInstanceFollowRedirects(!allowCrossProtocolRedirects);
            int responseCode = candidate.getResponseCode();
            String location = candidate.getHeaderField("Location");
            if (allowCrossProtocolRedirects && isRedirect(responseCode) && location != null) {
                candidate.disconnect();
                if (++redirects > MAX_REDIRECTS) {
                    throw new NoRouteToHostException("Too many redirects: " + redirects);
                }
                // The Location is followed whatever its protocol; the real DefaultHttpDataSource
                // accepts only http and https targets and throws a ProtocolException for any other
                // protocol.
                url = new URL(url, location);
                continue;
            }
            if (responseCode < 200 || responseCode > 299) {
                candidate.disconnect();
                // The real DefaultHttpDataSource throws InvalidResponseCodeException here, which
                // also carries the response code and headers; this stub throws a plain IOException
                // with only the code in its message.
                throw new IOException("Response code: " + responseCode);
            }
            connection = candidate;
            inputStream = candidate.getInputStream();
            long length = candidate.getContentLengthLong();
            return length >= 0 ? length : C.LENGTH_UNSET;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int read = inputStream.read(buffer, offset, readLength);
        return read == -1 ? C.RESULT_END_OF_INPUT : read;
    }

    @Override
    public void close() throws IOException {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } finally {
            inputStream = null;
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }

    private static boolean isRedirect(int responseCode) {
        return responseCode == HttpURLConnection.HTTP_MULT_CHOICE
                || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                || responseCode == 307
                || responseCode == 308;
    }
}
