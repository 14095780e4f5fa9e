/*
 * Stand-in for the app's backend: the catalog, read once from catalog.json (the file named by
 * -Dstub.server.catalog, else server/catalog.json on the class path, else stubs/server/catalog.json
 * under the working directory). Every array of rows with an "id" is indexed by it. Rows keep the
 * file's own field names; Shapes turns them into the JSON the app reads.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Catalog {

    private static JsonObject data;
    private static final Map<String, Map<String, JsonObject>> INDEX = new HashMap<>();

    private Catalog() {
    }

    static synchronized void load() throws Exception {
        if (data != null) return;
        String path = System.getProperty("stub.server.catalog");
        InputStream in = path != null ? new FileInputStream(path) : Catalog.class.getResourceAsStream("catalog.json");
        if (in == null) in = new FileInputStream(new File("stubs/server/catalog.json"));
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> kind : data.entrySet()) {
            if (!kind.getValue().isJsonArray()) continue;
            Map<String, JsonObject> byId = new LinkedHashMap<>();
            for (JsonElement row : kind.getValue().getAsJsonArray()) {
                if (row.isJsonObject() && row.getAsJsonObject().has("id")) {
                    byId.put(row.getAsJsonObject().get("id").getAsString(), row.getAsJsonObject());
                }
            }
            INDEX.put(kind.getKey(), byId);
        }
    }

    /** The "config" object. */
    public static JsonObject config() {
        return object("config");
    }

    /** A top-level object of the file, e.g. "cast_types". */
    public static JsonObject object(String name) {
        return data.getAsJsonObject(name);
    }

    /** Every row of a kind ("songs", "albums", "artists", ...), in file order. */
    public static List<JsonObject> rows(String kind) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : data.getAsJsonArray(kind)) rows.add(row.getAsJsonObject());
        return rows;
    }

    /** The row of a kind with that id, or null. */
    public static JsonObject row(String kind, String id) {
        Map<String, JsonObject> byId = INDEX.get(kind);
        return byId == null || id == null ? null : byId.get(id);
    }

    /** A string field, "" when absent. */
    public static String str(JsonObject row, String field) {
        JsonElement value = row.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** An array field as strings, empty when absent. */
    public static List<String> list(JsonObject row, String field) {
        List<String> values = new ArrayList<>();
        JsonArray array = row.getAsJsonArray(field);
        if (array != null) {
            for (JsonElement value : array) values.add(value.getAsString());
        }
        return values;
    }

    /** The songs of an album, in file order. */
    public static List<JsonObject> albumSongs(String albumId) {
        List<JsonObject> songs = new ArrayList<>();
        for (JsonObject song : rows("songs")) {
            if (str(song, "album").equals(albumId)) songs.add(song);
        }
        return songs;
    }

    /** The album a song belongs to. */
    public static JsonObject albumOf(JsonObject song) {
        return row("albums", str(song, "album"));
    }

    /** A talk episode (a row of a programme's "episodes"), or null. */
    public static JsonObject episode(String id) {
        for (JsonObject program : rows("programs")) {
            for (JsonElement episode : program.getAsJsonArray("episodes")) {
                if (str(episode.getAsJsonObject(), "id").equals(id)) return episode.getAsJsonObject();
            }
        }
        return null;
    }

    /** The programme an episode belongs to, or null. */
    public static JsonObject programOf(String episodeId) {
        for (JsonObject program : rows("programs")) {
            for (JsonElement episode : program.getAsJsonArray("episodes")) {
                if (str(episode.getAsJsonObject(), "id").equals(episodeId)) return program;
            }
        }
        return null;
    }

    /** The language codes of a comma separated "l" param ("T,H"), blanks dropped. */
    public static List<String> codes(String param) {
        List<String> codes = new ArrayList<>();
        for (String code : Arrays.asList(param.split(","))) {
            if (!code.trim().isEmpty()) codes.add(code.trim());
        }
        return codes;
    }

    /** The language row of a code, e.g. "T", matched without case; null when unknown. */
    public static JsonObject language(String code) {
        for (JsonObject language : rows("languages")) {
            if (str(language, "code").equalsIgnoreCase(code)) return language;
        }
        return null;
    }

    /** Seconds since the epoch of a "yyyy-MM-dd" date, at midnight UTC. */
    public static long epochSeconds(String date) {
        return LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
    }
}
