/*
 * Stand-in for the app's backend: one request as the handlers see it. The params are the query
 * string and, for a form POST, the form fields (network/VolleyRequest sends putParam values as form
 * fields for POST and as a query string for GET); a form field wins over a query value of the same
 * name. A multipart/form-data body (Ion's uploads) is read by multipart() into its parts, each a
 * field's text or a file's bytes with its file name and content type; text(parts, name) reads a field.
 */
package server;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Req {

    /** A part of a multipart/form-data body: a field's text or a file's bytes. */
    public static final class Part {
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Part(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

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

    /** The text of the named part, or "" when it was not sent. */
    public static String text(Map<String, Part> parts, String name) {
        Part part = parts.get(name);
        return part == null ? "" : new String(part.data, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by name (Ion's uploads); empty for other bodies. */
    public Map<String, Part> multipart() {
        Map<String, Part> parts = new LinkedHashMap<>();
        int at = contentType.indexOf("boundary=");
        if (!contentType.startsWith("multipart/form-data") || at < 0) return parts;
        String boundaryText = contentType.substring(at + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        byte[] boundary = ("--" + boundaryText).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length;
            // "--" after a boundary ends the body
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') break;
            headersStart += 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, boundary, headersStart);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String name = null;
            String fileName = null;
            String partType = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    fileName = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    partType = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            int dataEnd = next - 2;
            if (name != null) {
                parts.put(name, new Part(fileName, partType, Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, dataEnd))));
            }
            start = next;
        }
        return parts;
    }

    private static String attribute(String header, String name) {
        for (String piece : header.split(";")) {
            String trimmed = piece.trim();
            if (trimmed.startsWith(name + "=")) return trimmed.substring(name.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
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
