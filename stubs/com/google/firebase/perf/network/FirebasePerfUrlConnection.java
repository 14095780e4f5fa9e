/*
 * Stand-in for firebase-perf's FirebasePerfUrlConnection (com.google.firebase.perf.network), which
 * no registry serves. Opens the URL's stream as URL.openStream does; the real one also times the
 * request for performance monitoring, which the stand-in leaves out.
 */
package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }
}
