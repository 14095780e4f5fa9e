/*
 * Stand-in for the app's backend: an answer (status, content type, body).
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

public final class Reply {
    final int status;
    final String contentType;
    final byte[] body;

    private Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Reply json(JsonElement json) {
        return json(200, json);
    }

    public static Reply json(int status, JsonElement json) {
        return new Reply(status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** {"status":"1","msg":msg}: the success form the app's callers read. */
    public static Reply ok(String msg) {
        return json(status("1", msg));
    }

    /** {"status":"0","msg":msg}: the refusal the app's callers show or log. */
    public static Reply fail(String msg) {
        return json(status("0", msg));
    }

    public static JsonObject status(String status, String msg) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("msg", msg);
        return json;
    }

    public static Reply text(String text) {
        return bytes("text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply bytes(String contentType, byte[] body) {
        return new Reply(200, contentType, body);
    }

    public static Reply notFound(String message) {
        return error(404, message);
    }

    public static Reply error(int status, String message) {
        return new Reply(status, "text/plain; charset=UTF-8", message.getBytes(StandardCharsets.UTF_8));
    }
}
