/*
 * Stand-in for the app's backend: search - what SearchActivity, SearchDefaultFragment,
 * SearchRecentAdapter, SearchCategoryActivity and Helper.fetchAndPlayListenMix call:
 *   apiSearch                api1/searchinstant-v3          the result page: artist header, listen mix, top results, playlists
 *   getSearchInstant         api1/searchinstant-v2          the results by category (SearchGSON)
 *   searchDefaultAPI         api1/getSearchRecentTrending   (GET) discover categories, the caller's recent searches, trending searches
 *   removeSearchHistoryAPI   api1/getSearchRecentTrending   (POST, rm=1) drops one of the caller's recent searches
 *   apiSearchPlayMix         api1/getQueryBuilder           the songs of a listen mix
 *   getVoiceSearch           api1/ralrorix-speech           (multipart: audio file, lang, lutf, rguid) {text}: the words
 *                                                           recognised in the recording; recognition here is a
 *                                                           stand-in that recognises no words, so text is ""
 * A word matches what holds it, without case: song and album titles, artist, playlist, programme
 * and episode names, and for songs also their singers and tags. Songs, albums and artists are
 * those of the languages asked for. Every search of searchinstant-v3 is kept as a recent search
 * of its caller (rguid, else device id) and counts towards the trending searches.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SearchApi {

    /** Recent searches per caller (rguid, or device id when signed out), newest last. */
    private static final Map<String, List<String>> RECENT = new HashMap<>();
    /** How often each query was searched, and when last. */
    private static final Map<String, Integer> COUNTS = new LinkedHashMap<>();
    private static final Map<String, Long> LAST = new HashMap<>();
    /** Recent searches kept per caller. */
    private static final int RECENT_KEPT = 10;

    private SearchApi() {
    }

    public static void register() {
        Api.route(Hosts.API_ONE, "searchinstant-v3", SearchApi::search);
        Api.route(Hosts.API_ONE, "searchinstant-v2", SearchApi::categories);
        Api.route(Hosts.API_ONE, "getSearchRecentTrending", "rm", "1", SearchApi::removeRecent);
        Api.route(Hosts.API_ONE, "getSearchRecentTrending", SearchApi::recentAndTrending);
        Api.route(Hosts.API_ONE, "getQueryBuilder", SearchApi::listenMix);
        Api.route(Hosts.API_ONE, "ralrorix-speech", SearchApi::speech);
    }

    /**
     * celebdata: the first matching artist; listen: a mix of the matching songs (title = the
     * query); top_list: matching songs, albums, artists, programmes and episodes (TopSearch);
     * playlist: matching playlists. Nothing matched leaves all four out.
     */
    private static Reply search(Req req) {
        String query = text(req.param("srchtxt"));
        if (query.isEmpty()) return Reply.fail("srchtxt is required");
        remember(caller(req), query);
        List<String> codes = Catalog.codes(req.param("l"));
        JsonObject json = new JsonObject();
        List<JsonObject> artists = artists(query, codes);
        if (!artists.isEmpty()) json.add("celebdata", Shapes.artist(artists.get(0)));
        List<JsonObject> songs = songs(query, codes);
        if (!songs.isEmpty()) {
            JsonObject listen = new JsonObject();
            listen.addProperty("title", query);
            JsonArray images = new JsonArray();
            Set<String> albums = new LinkedHashSet<>();
            for (JsonObject song : songs) albums.add(Catalog.str(song, "album"));
            for (String album : albums) images.add(Shapes.image("album", album, 150));
            listen.add("imageList", images);
            json.add("listen", listen);
        }
        JsonArray top = new JsonArray();
        for (JsonObject song : songs) {
            JsonObject album = Catalog.albumOf(song);
            top.add(topSearch(Catalog.str(song, "id"), Catalog.str(song, "title"), Catalog.str(album, "title"),
                    Shapes.image("album", Catalog.str(album, "id"), 150), "track", Catalog.str(album, "lang"),
                    Catalog.str(album, "released").substring(0, 4), "", ""));
        }
        for (JsonObject album : albums(query, codes)) {
            top.add(topSearch(Catalog.str(album, "id"), Catalog.str(album, "title"), Shapes.names(Catalog.list(album, "music")),
                    Shapes.image("album", Catalog.str(album, "id"), 150), "album", Catalog.str(album, "lang"),
                    Catalog.str(album, "released").substring(0, 4), "", ""));
        }
        for (JsonObject artist : artists) {
            JsonObject shape = Shapes.artist(artist);
            top.add(topSearch(Catalog.str(artist, "id"), Catalog.str(artist, "name"), Catalog.str(shape, "castTypeName"),
                    Catalog.str(shape, "profileImg"), "celeb", Catalog.str(artist, "lang"), "", Catalog.str(shape, "castTypeName"),
                    Catalog.str(artist, "cast")));
        }
        for (JsonObject program : programs(query, codes)) {
            top.add(topSearch(Catalog.str(program, "id"), Catalog.str(program, "name"), Catalog.str(program, "vendor"),
                    Shapes.image("program", Catalog.str(program, "id"), 150), "program", Catalog.str(program, "lang"), "", "", ""));
        }
        for (JsonObject[] pair : episodes(query, codes)) {
            top.add(topSearch(Catalog.str(pair[1], "id"), Catalog.str(pair[1], "title"), Catalog.str(pair[0], "name"),
                    Shapes.image("episode", Catalog.str(pair[1], "id"), 150), "episode", Catalog.str(pair[0], "lang"), "", "", ""));
        }
        if (top.size() > 0) json.add("top_list", top);
        JsonArray playlists = new JsonArray();
        for (JsonObject playlist : playlists(query, codes)) playlists.add(Charts.playlist(playlist, Charts.viewer(req, "rguid"), false));
        if (playlists.size() > 0) json.add("playlist", playlists);
        return Reply.json(json);
    }

    /** SearchGSON: every category's matches in the languages of "lang". */
    private static Reply categories(Req req) {
        String query = text(req.param("srchtxt"));
        if (query.isEmpty()) return Reply.fail("srchtxt is required");
        List<String> codes = Catalog.codes(req.param("lang"));
        JsonObject json = new JsonObject();
        json.add("songs_list", Charts.songArray(songs(query, codes)));
        json.add("albums_list", Charts.albumArray(albums(query, codes), null));
        JsonArray artists = new JsonArray();
        for (JsonObject artist : artists(query, codes)) artists.add(Shapes.artist(artist));
        json.add("celeb_list", artists);
        JsonArray playlists = new JsonArray();
        for (JsonObject playlist : playlists(query, codes)) playlists.add(Charts.playlist(playlist, null, false));
        json.add("public_play_list", playlists);
        JsonArray programs = new JsonArray();
        for (JsonObject program : programs(query, codes)) programs.add(Charts.program(program));
        json.add("program_list", programs);
        JsonArray episodes = new JsonArray();
        for (JsonObject[] pair : episodes(query, codes)) episodes.add(TalkApi.episode(pair[1], null));
        json.add("episode_list", episodes);
        json.add("video_list", new JsonArray());
        return Reply.json(json);
    }

    /**
     * discover: the categories with albums in the languages of "l" and the menu rows offered in
     * them; recentsearch: the caller's searches, newest first; trending: the most searched
     * queries, most first.
     */
    private static Reply recentAndTrending(Req req) {
        List<String> codes = Catalog.codes(req.param("l"));
        JsonArray discover = new JsonArray();
        for (JsonObject category : Catalog.rows("categories")) {
            List<JsonObject> albums = BrowseApi.categoryAlbums(Catalog.str(category, "id"), codes);
            if (albums.isEmpty()) continue;
            JsonObject json = new JsonObject();
            json.addProperty("title", Catalog.str(category, "title"));
            json.addProperty("categoryid", Catalog.str(category, "id"));
            json.addProperty("lang", Catalog.str(albums.get(0), "lang"));
            discover.add(json);
        }
        JsonArray menu = new JsonArray();
        for (JsonObject row : Catalog.rows("menus")) {
            boolean offered = codes.isEmpty();
            for (String code : codes) offered |= Catalog.list(row, "langs").contains(code);
            if (!offered) continue;
            JsonObject json = new JsonObject();
            for (String field : new String[]{"title", "genre", "icon", "api", "tag"}) json.addProperty(field, Catalog.str(row, field));
            menu.add(json);
        }
        JsonObject discoverJson = new JsonObject();
        discoverJson.add("discover", discover);
        discoverJson.add("menu", menu);

        JsonArray recent = new JsonArray();
        List<String> mine = RECENT.getOrDefault(callerOf(req.param("ip"), req.param("deviceid")), new ArrayList<>());
        for (int i = mine.size() - 1; i >= 0; i--) recent.add(mine.get(i));

        List<String> queries = new ArrayList<>(COUNTS.keySet());
        queries.sort((a, b) -> COUNTS.get(b) - COUNTS.get(a));
        JsonArray trending = new JsonArray();
        for (String query : queries.subList(0, Math.min(10, queries.size()))) {
            JsonObject json = new JsonObject();
            json.addProperty("name", query);
            json.addProperty("name_utf", query);
            json.addProperty("type", "search");
            json.addProperty("orders", String.valueOf(COUNTS.get(query)));
            json.addProperty("timestamp", LAST.get(query) / 1000);
            trending.add(json);
        }
        JsonObject json = new JsonObject();
        json.add("discover", discoverJson);
        json.add("recentsearch", recent);
        json.add("trending", trending);
        return Reply.json(json);
    }

    /** Drops "srchtxt" from the caller's recent searches; one the caller never made is refused. */
    private static Reply removeRecent(Req req) {
        List<String> mine = RECENT.get(callerOf(text(req.param("rguid")), req.param("deviceid")));
        String query = text(req.param("srchtxt"));
        if (mine == null || !mine.remove(query)) return Reply.fail("No recent search " + query);
        return Reply.ok(query + " removed");
    }

    /** The songs matching the mix's title in the languages of "l". */
    private static Reply listenMix(Req req) {
        String query = text(req.param("srchtxt"));
        if (query.isEmpty()) return Reply.fail("srchtxt is required");
        JsonObject json = new JsonObject();
        json.add("tracks", Charts.songArray(songs(query, Catalog.codes(req.param("l")))));
        return Reply.json(json);
    }

    /**
     * SearchActivity.sendVoiceQuery: {text}, the words recognised in the "audio" recording, which
     * the app then searches. No recogniser runs here: it recognises no words. No audio file is a 400.
     */
    private static Reply speech(Req req) {
        Req.Part audio = req.multipart().get("audio");
        if (audio == null || audio.fileName == null) return Reply.error(400, "audio is required");
        JsonObject json = new JsonObject();
        json.addProperty("text", "");
        return Reply.json(json);
    }

    private static List<JsonObject> songs(String query, List<String> codes) {
        List<JsonObject> songs = new ArrayList<>();
        for (JsonObject song : Charts.songs(codes)) {
            StringBuilder text = new StringBuilder(Catalog.str(song, "title")).append('|')
                    .append(Catalog.str(Catalog.albumOf(song), "title")).append('|')
                    .append(Shapes.names(Catalog.list(song, "singers")));
            for (String tag : Catalog.list(song, "tags")) {
                JsonObject row = Catalog.row("tags", tag);
                if (row != null) text.append('|').append(Catalog.str(row, "title"));
            }
            if (Charts.matches(text.toString(), query)) songs.add(song);
        }
        return songs;
    }

    private static List<JsonObject> albums(String query, List<String> codes) {
        List<JsonObject> albums = new ArrayList<>();
        for (JsonObject album : Charts.newestAlbums(codes)) {
            if (Charts.matches(Catalog.str(album, "title"), query)) albums.add(album);
        }
        return albums;
    }

    private static List<JsonObject> artists(String query, List<String> codes) {
        List<JsonObject> artists = new ArrayList<>();
        for (JsonObject artist : Catalog.rows("artists")) {
            if (Charts.inLanguages(Catalog.str(artist, "lang"), codes) && Charts.matches(Catalog.str(artist, "name"), query)) artists.add(artist);
        }
        return artists;
    }

    private static List<JsonObject> playlists(String query, List<String> codes) {
        List<JsonObject> playlists = new ArrayList<>();
        for (JsonObject playlist : Catalog.rows("playlists")) {
            if (Charts.inLanguages(Charts.playlistLang(playlist), codes) && Charts.matches(Catalog.str(playlist, "name"), query)) {
                playlists.add(playlist);
            }
        }
        return playlists;
    }

    private static List<JsonObject> programs(String query, List<String> codes) {
        List<JsonObject> programs = new ArrayList<>();
        for (JsonObject program : Catalog.rows("programs")) {
            if (Charts.inLanguages(Catalog.str(program, "lang"), codes) && Charts.matches(Catalog.str(program, "name"), query)) {
                programs.add(program);
            }
        }
        return programs;
    }

    private static List<JsonObject[]> episodes(String query, List<String> codes) {
        List<JsonObject[]> episodes = new ArrayList<>();
        for (JsonObject program : Catalog.rows("programs")) {
            if (!Charts.inLanguages(Catalog.str(program, "lang"), codes)) continue;
            for (int i = 0; i < program.getAsJsonArray("episodes").size(); i++) {
                JsonObject episode = program.getAsJsonArray("episodes").get(i).getAsJsonObject();
                if (Charts.matches(Catalog.str(episode, "title"), query)) episodes.add(new JsonObject[]{program, episode});
            }
        }
        return episodes;
    }

    /** data/TopSearch. */
    private static JsonObject topSearch(String id, String title, String subtitle, String image, String source, String chId,
                                        String year, String castTypeName, String type) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("title", title);
        json.addProperty("subtitle", subtitle);
        json.addProperty("image", image);
        json.addProperty("source", source);
        json.addProperty("chId", chId);
        json.addProperty("relYear", year);
        json.addProperty("castTypeName", castTypeName);
        json.addProperty("type", type);
        return json;
    }

    /** Keeps the query as the caller's newest recent search and counts it. */
    private static void remember(String caller, String query) {
        List<String> mine = RECENT.computeIfAbsent(caller, k -> new ArrayList<>());
        mine.remove(query);
        mine.add(query);
        while (mine.size() > RECENT_KEPT) mine.remove(0);
        COUNTS.merge(query, 1, Integer::sum);
        LAST.put(query, System.currentTimeMillis());
    }

    private static String caller(Req req) {
        return callerOf(req.param("rguid"), req.param("deviceid"));
    }

    private static String callerOf(String rguid, String deviceId) {
        return rguid.isEmpty() ? "device:" + deviceId : rguid;
    }

    /**
     * The query as typed. The app URL-encodes it before VolleyRequest encodes it again as a form
     * field, so what arrives may still hold %XX escapes.
     */
    private static String text(String value) {
        String text = value;
        if (text.contains("%")) {
            try {
                text = URLDecoder.decode(text, StandardCharsets.UTF_8.name());
            } catch (Exception e) {
                // a lone '%' is part of the query
            }
        }
        return text.trim();
    }
}
