/*
 * Stand-in for the app's backend: an HTTPS server on 127.0.0.1 that answers for every host name
 * the app calls (see Hosts). The tests' JVM maps those names to 127.0.0.1 with a hosts file
 * (-Djdk.net.hosts.file) and trusts the server's certificate (-Djavax.net.ssl.trustStore); the
 * certificate is made by keytool at build time for all the names and read from
 * -Dstub.server.keystore (password -Dstub.server.keystore.password). The port is 443, or
 * -Dstub.server.port. Started once per JVM by the tests (BackendServerListener).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    private static HttpsServer server;

    private BackendServer() {
    }

    /** Starts the server unless it already runs in this JVM. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        String keystore = System.getProperty("stub.server.keystore");
        String password = System.getProperty("stub.server.keystore.password");
        if (keystore == null || password == null) {
            throw new IllegalStateException("-Dstub.server.keystore and -Dstub.server.keystore.password are required");
        }
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        Catalog.load();
        Api.load();

        int port = Integer.parseInt(System.getProperty("stub.server.port", "443"));
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", BackendServer::exchange);
        https.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend-server");
            thread.setDaemon(true);
            return thread;
        }));
        https.start();
        server = https;
    }

    private static void exchange(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            Req req = new Req(exchange.getRequestMethod(), host, exchange.getRequestURI().getRawPath(),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("Content-Type"),
                    readAll(exchange.getRequestBody()), exchange.getRemoteAddress().getAddress());
            reply = Api.dispatch(req);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "Server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
