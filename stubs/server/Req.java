/*
 * Stand-in for the app's backend: one request as the handlers see it. The params are the query
 * string and, for a form POST, the form fields (network/VolleyRequest sends putParam values as form
 * fields for POST and as a query string for GET); a form field wins over a query value of the same
 * name.
 */
package server;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Req {
    public final String method;
    /** The Host header without a port, lower case. */
    public final String host;
    /** The path without leading and trailing slashes, e.g. "svc/register_app.php". */
    public final String path;
    public final Map<String, String> params = new LinkedHashMap<>();
    public final String contentType;
    public final byte[] body;
    public final InetAddress remote;

    Req(String method, String host, String rawPath, String rawQuery, String contentType, byte[] body, InetAddress remote) {
        this.method = method;
        this.host = host;
        this.path = trimSlashes(decode(rawPath));
        this.contentType = contentType == null ? "" : contentType;
        this.body = body;
        this.remote = remote;
        parse(rawQuery);
        if (this.contentType.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** The named param, or "" when it was not sent. */
    public String param(String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    public boolean has(String name) {
        return params.containsKey(name);
    }

    static String trimSlashes(String path) {
        int start = 0;
        int end = path.length();
        while (start < end && path.charAt(start) == '/') start++;
        while (end > start && path.charAt(end - 1) == '/') end--;
        return path.substring(start, end);
    }

    /**
     * "a=1&b=2". A GET whose URL already had a query gets VolleyRequest's "?k=v" appended, so '?'
     * separates pairs too.
     */
    private void parse(String query) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("[&?]")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.put(name, value);
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
