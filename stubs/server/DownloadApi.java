/*
 * Stand-in for the app's backend: downloads and offline listening - what
 * service/DownloadService, utils/OfflineHelper, the Downloads screens and HomeActivity call:
 *   addDownloadedSongsToServer     www/elastic/add_ralrorix_songs_download.php            a song this device downloaded
 *   sendDownloadErrorReport        www/song_download_error.php                            a download that failed
 *   syncDownloadedSongsFromServer  www/elastic/user_album_song_download_list_newformat.php the user's downloads (all devices)
 *   deleteDownloadedSongs          www/elastic/download_song_delete_list.php              songs deleted from the downloads
 *   sendOfflineDelayedHit          www/elastic/add_ralrorix_song_report_elastic.php       plays made offline, per song and day
 *   getDownloadSuggestion          api1/downloadservice                                   what to download: favourites, playlists, recent plays
 *   apiOfflineMoodsArtists         api1/offline-onetouch-v2                               the downloaded songs by mood and by artist
 * The media files themselves come from MediaApi's download host. A user's downloads are kept with
 * the source each song was downloaded from (album or playlist), as the sync list hands them back.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DownloadApi {

    /** A failed download the app reported: who, which song, when. */
    public static final class DownloadError {
        public final String rguid;
        public final String songId;
        public final long time = System.currentTimeMillis();

        DownloadError(String rguid, String songId) {
            this.rguid = rguid;
            this.songId = songId;
        }
    }

    /** Per user (rguid), the downloaded songs in the order they came, each with its source. */
    private static final Map<String, Map<String, JsonObject>> SOURCES = new HashMap<>();
    public static final List<DownloadError> ERRORS = new CopyOnWriteArrayList<>();

    private DownloadApi() {
    }

    public static void register() {
        Api.route(Hosts.WWW, "elastic/add_ralrorix_songs_download.php", DownloadApi::addDownloads);
        Api.route(Hosts.WWW, "song_download_error.php", DownloadApi::downloadError);
        Api.route(Hosts.WWW, "elastic/user_album_song_download_list_newformat.php", DownloadApi::downloadList);
        Api.route(Hosts.WWW, "elastic/download_song_delete_list.php", DownloadApi::deleteDownloads);
        Api.route(Hosts.WWW, "elastic/add_ralrorix_song_report_elastic.php", DownloadApi::offlinePlays);
        Api.route(Hosts.API_ONE, "downloadservice", DownloadApi::suggestions);
        Api.route(Hosts.API_ONE, "offline-onetouch-v2", DownloadApi::moodsAndArtists);
    }

    /**
     * request = {userId, dtype, rnd, songs:[{song_id, source, source_id, plName?, plImg?}]}: the
     * songs join the user's downloads; update_time is when the list last changed.
     */
    private static Reply addDownloads(Req req) {
        JsonObject request = json(req.param("request"));
        Users.User user = request == null ? null : Users.byGuid(Catalog.str(request, "userId"));
        if (user == null) return Reply.fail("Unknown user");
        JsonArray songs = request.getAsJsonArray("songs");
        if (songs == null) return Reply.fail("No songs");
        int added = 0;
        for (JsonElement element : songs) {
            JsonObject entry = element.getAsJsonObject();
            String songId = Catalog.str(entry, "song_id");
            if (Catalog.row("songs", songId) == null) continue;
            user.downloads.add(songId);
            sources(user).put(songId, entry);
            added++;
        }
        if (added == 0) return Reply.fail("Unknown song");
        JsonObject json = Reply.status("1", added + " songs added");
        json.addProperty("update_time", System.currentTimeMillis());
        return Reply.json(json);
    }

    /** rguid, songId: kept for the download service's records. */
    private static Reply downloadError(Req req) {
        Users.User user = Users.byGuid(req.param("rguid"));
        if (user == null) return Reply.fail("Unknown user");
        ERRORS.add(new DownloadError(user.rguid, req.param("songId")));
        return Reply.ok("Error recorded");
    }

    /**
     * userId (query): {songs_list:{"<songId>": Song}, albums:[Album], playlist:[{permaid, plName,
     * plImg, song_count}]}: each song with the source it was downloaded from, oldest download first;
     * the albums of those songs and the playlists they were downloaded from (MigrationHelper), each
     * counting its downloaded songs. Empty arrays when there are none.
     */
    private static Reply downloadList(Req req) {
        Users.User user = Users.byGuid(req.param("userId"));
        if (user == null) return Reply.fail("Unknown user");
        JsonObject list = new JsonObject();
        Map<String, JsonObject> albums = new LinkedHashMap<>();
        Map<String, JsonObject> playlists = new LinkedHashMap<>();
        for (String songId : user.downloads) {
            JsonObject song = Shapes.song(Catalog.row("songs", songId));
            JsonObject source = sources(user).get(songId);
            if (source != null && !Catalog.str(source, "source").isEmpty()) {
                song.addProperty("source", Catalog.str(source, "source"));
                song.addProperty("source_id", Catalog.str(source, "source_id"));
            }
            list.add(songId, song);
            String albumId = Catalog.str(song, "albumId");
            JsonObject album = albums.get(albumId);
            if (album == null) {
                album = Shapes.album(Catalog.row("albums", albumId), user);
                album.remove("song_count");
                albums.put(albumId, album);
            }
            count(album);
            if (source != null && Catalog.str(source, "source").equals("playlist")) {
                String playlistId = Catalog.str(source, "source_id");
                JsonObject playlist = playlists.get(playlistId);
                if (playlist == null) {
                    playlist = new JsonObject();
                    playlist.addProperty("permaid", playlistId);
                    playlist.addProperty("plName", Catalog.str(source, "plName"));
                    playlist.addProperty("plImg", Catalog.str(source, "plImg").isEmpty()
                            ? Shapes.image("playlist", playlistId, 300) : Catalog.str(source, "plImg"));
                    playlists.put(playlistId, playlist);
                }
                count(playlist);
            }
        }
        JsonArray albumList = new JsonArray();
        albums.values().forEach(albumList::add);
        JsonArray playlistList = new JsonArray();
        playlists.values().forEach(playlistList::add);
        JsonObject json = new JsonObject();
        json.add("songs_list", list);
        json.add("albums", albumList);
        json.add("playlist", playlistList);
        return Reply.json(json);
    }

    /** One more downloaded song in an album or playlist of the download list. */
    private static void count(JsonObject item) {
        item.addProperty("song_count", item.has("song_count") ? item.get("song_count").getAsInt() + 1 : 1);
    }

    /** request = {userId, rnd, songs:[ids]}: the songs leave the user's downloads. */
    private static Reply deleteDownloads(Req req) {
        JsonObject request = json(req.param("request"));
        Users.User user = request == null ? null : Users.byGuid(Catalog.str(request, "userId"));
        if (user == null) return Reply.fail("Unknown user");
        JsonArray songs = request.getAsJsonArray("songs");
        int removed = 0;
        if (songs != null) {
            for (JsonElement songId : songs) {
                if (user.downloads.remove(songId.getAsString())) removed++;
                sources(user).remove(songId.getAsString());
            }
        }
        return Reply.ok(removed + " songs deleted");
    }

    /**
     * request = {songs:[{songId, timeStamp (day), songCount}]}, userId, deviceId: each counted play
     * joins the user's plays (source "download").
     */
    private static Reply offlinePlays(Req req) {
        Users.User user = Users.byGuid(req.param("userId"));
        if (user == null) return Reply.fail("Unknown user");
        JsonObject request = json(req.param("request"));
        if (request == null || request.getAsJsonArray("songs") == null) return Reply.fail("No report");
        int plays = 0;
        for (JsonElement element : request.getAsJsonArray("songs")) {
            JsonObject entry = element.getAsJsonObject();
            String songId = Catalog.str(entry, "songId");
            if (Catalog.row("songs", songId) == null) continue;
            int count = Integer.parseInt(Catalog.str(entry, "songCount"));
            for (int i = 0; i < count; i++) user.plays.add(new Users.Play(songId, "download", songId));
            plays += count;
        }
        return Reply.ok(plays + " plays recorded");
    }

    /**
     * ip (rguid), l (preferred language; else the user's languages, else all): myfavlibs.albums =
     * the user's favourite albums, or the language's albums when there are none;
     * myplaylists.playlists = the user's own and favourite playlists, or the curated ones when there
     * are none (type "playlist"), and the language's compilations (type "album"); myrecentplays =
     * the songs the user played, newest first.
     */
    private static Reply suggestions(Req req) {
        Users.User user = Users.byGuid(req.param("ip"));
        if (user == null) return Reply.fail("Unknown user");
        List<String> langs = Catalog.codes(req.param("l"));
        if (langs.isEmpty()) langs = Catalog.codes(user.prefLang.isEmpty() ? user.lang : user.prefLang);
        if (langs.isEmpty()) {
            for (JsonObject language : Catalog.rows("languages")) langs.add(Catalog.str(language, "code"));
        }

        JsonArray albums = new JsonArray();
        for (String albumId : user.favAlbums) {
            JsonObject album = Catalog.row("albums", albumId);
            if (album != null) albums.add(Shapes.album(album, user));
        }
        if (albums.size() == 0) {
            for (JsonObject album : Catalog.rows("albums")) {
                if (langs.contains(Catalog.str(album, "lang"))) albums.add(Shapes.album(album, user));
            }
        }

        JsonArray playlists = new JsonArray();
        for (Users.Playlist playlist : user.playlists) {
            playlists.add(playlist(playlist.id, playlist.name, playlist.songs,
                    Instant.ofEpochMilli(playlist.created).atZone(ZoneOffset.UTC).toLocalDate().toString()));
        }
        for (String playlistId : user.favPlaylists) {
            JsonObject playlist = Catalog.row("playlists", playlistId);
            if (playlist != null) {
                playlists.add(playlist(playlistId, Catalog.str(playlist, "name"), Catalog.list(playlist, "songs"),
                        Catalog.str(playlist, "created")));
            }
        }
        if (playlists.size() == 0) {
            for (JsonObject playlist : Catalog.rows("playlists")) {
                playlists.add(playlist(Catalog.str(playlist, "id"), Catalog.str(playlist, "name"), Catalog.list(playlist, "songs"),
                        Catalog.str(playlist, "created")));
            }
        }
        for (JsonObject album : Catalog.rows("albums")) {
            if (Catalog.str(album, "type").equals("C") && langs.contains(Catalog.str(album, "lang"))) {
                JsonObject compilation = Shapes.album(album, user);
                compilation.addProperty("type", "album");
                playlists.add(compilation);
            }
        }

        JsonArray tracks = new JsonArray();
        Set<String> played = new LinkedHashSet<>();
        for (int i = user.plays.size() - 1; i >= 0; i--) played.add(user.plays.get(i).songId);
        for (String songId : played) {
            JsonObject song = Catalog.row("songs", songId);
            if (song != null) tracks.add(Shapes.song(song));
        }

        JsonObject json = new JsonObject();
        json.add("myfavlibs", section("albums", albums));
        json.add("myplaylists", section("playlists", playlists));
        json.add("myrecentplays", section("tracks", tracks));
        return Reply.json(json);
    }

    /**
     * rguid, songids (the downloaded songs): moods = the songs grouped by the catalog's moods,
     * artists = grouped by singer, each with the artist's cast type, language and image.
     */
    private static Reply moodsAndArtists(Req req) {
        if (Users.byGuid(req.param("rguid")) == null) return Reply.fail("Unknown user");
        Map<String, JsonArray> byMood = new LinkedHashMap<>();
        Map<String, JsonArray> byArtist = new LinkedHashMap<>();
        for (String songId : Catalog.codes(req.param("songids"))) {
            JsonObject song = Catalog.row("songs", songId);
            if (song == null) continue;
            for (String mood : Catalog.list(song, "moods")) byMood.computeIfAbsent(mood, k -> new JsonArray()).add(songId);
            for (String singer : Catalog.list(song, "singers")) byArtist.computeIfAbsent(singer, k -> new JsonArray()).add(songId);
        }
        JsonArray moods = new JsonArray();
        for (Map.Entry<String, JsonArray> entry : byMood.entrySet()) {
            JsonObject mood = Catalog.row("moods", entry.getKey());
            if (mood == null) continue;
            JsonObject json = new JsonObject();
            json.addProperty("title", Catalog.str(mood, "title"));
            json.addProperty("title_en", Catalog.str(mood, "title"));
            json.addProperty("categorytype", Catalog.str(mood, "id"));
            json.add("tracksarr", entry.getValue());
            moods.add(json);
        }
        JsonArray artists = new JsonArray();
        for (Map.Entry<String, JsonArray> entry : byArtist.entrySet()) {
            JsonObject artist = Catalog.row("artists", entry.getKey());
            if (artist == null) continue;
            JsonObject json = new JsonObject();
            json.addProperty("title", Catalog.str(artist, "name"));
            json.addProperty("title_en", Catalog.str(artist, "name"));
            json.addProperty("castType", Catalog.str(artist, "cast"));
            json.addProperty("chId", Catalog.str(artist, "lang"));
            json.addProperty("image", Shapes.image("artist", entry.getKey(), 150));
            json.add("tracksarr", entry.getValue());
            artists.add(json);
        }
        JsonObject json = new JsonObject();
        json.add("moods", moods);
        json.add("artists", artists);
        return Reply.json(json);
    }

    /** A suggested playlist as DownloadsHomeFragment and DownloadRecommendedParentFragment read it. */
    private static JsonObject playlist(String id, String name, List<String> songs, String date) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "playlist");
        json.addProperty("permaid", id);
        json.addProperty("plName", name);
        json.addProperty("plImg", Shapes.image("playlist", id, 300));
        json.addProperty("plDate", date);
        json.addProperty("songCnt", songs.size());
        json.addProperty("tracks", String.join(",", songs));
        return json;
    }

    private static JsonObject section(String name, JsonArray items) {
        JsonObject json = new JsonObject();
        json.add(name, items);
        return json;
    }

    private static Map<String, JsonObject> sources(Users.User user) {
        return SOURCES.computeIfAbsent(user.rguid, k -> new LinkedHashMap<>());
    }

    /** The JSON object a "request" param carries, or null when it is not one. */
    private static JsonObject json(String text) {
        try {
            JsonElement json = JsonParser.parseString(text);
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
