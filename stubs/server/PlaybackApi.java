/*
 * Stand-in for the app's backend: playback, the player queue and car browsing.
 *   getSongDetails / apiSongDetails   api1/playhttp                      songs by comma separated ids
 *   getUserPlayerQueue                api1/user-history                  the user's player queue
 *   addSongToUserQueue                www/elastic/add_ralrorix_user_player_queue.php   songs added to it
 *   updatePlayerQueue                 www/elastic/update_delete_ralrorix_player_queue.php   the edited queue
 *   playerQueueDeleteAll              api1/user-history-delete           the queue emptied
 *   sendHitCountAlternate             api1/songhitand                    a play started (7 s in)
 *   sendHitCount                      svc/bigdata/ralrorix_daily_hit_count.php   a counted play (15 s)
 *   genericCarData                    api1/service                       the car menus (scv, id)
 * The queue keeps a sync version that every change raises; GetPlayerQueueData reloads its copy
 * when the version is newer than the one it stored. Counted plays go to the user (Users.Play) and
 * to the song's play count, which orders the car's Popular albums; plays started order Trending.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlaybackApi {

    /** The queue's sync version per user (rguid); 1 until the queue first changes. */
    private static final Map<String, Long> SYNC_VERSIONS = new HashMap<>();
    /** Counted plays per song id, of users and signed-out devices alike. */
    static final Map<String, Integer> PLAY_COUNTS = new HashMap<>();
    /** Plays started per song id (the early hit, sent whether or not the play is counted later). */
    private static final Map<String, Integer> STARTS = new HashMap<>();

    private PlaybackApi() {
    }

    public static void register() {
        Api.route(Hosts.API_ONE, "playhttp", PlaybackApi::songs);
        Api.route(Hosts.API_ONE, "user-history", PlaybackApi::queue);
        Api.route(Hosts.API_ONE, "user-history-delete", PlaybackApi::clearQueue);
        Api.route(Hosts.WWW, "elastic/add_ralrorix_user_player_queue.php", PlaybackApi::addToQueue);
        Api.route(Hosts.WWW, "elastic/update_delete_ralrorix_player_queue.php", PlaybackApi::updateQueue);
        Api.route(Hosts.API_ONE, "songhitand", PlaybackApi::playStarted);
        Api.route(Hosts.SERVICE, "svc/bigdata/ralrorix_daily_hit_count.php", PlaybackApi::playCounted);
        Api.route(Hosts.API_ONE, "service", PlaybackApi::car);
    }

    /** {"tracks":[Song]}: the known ids in the order asked, with the caller's source; unknown ids are left out. */
    private static Reply songs(Req req) {
        JsonArray tracks = new JsonArray();
        for (String id : ids(req.param("id"))) {
            JsonObject song = Catalog.row("songs", id);
            if (song == null) continue;
            JsonObject json = Shapes.song(song);
            if (!req.param("source").isEmpty()) json.addProperty("source", req.param("source"));
            if (!req.param("source_id").isEmpty()) json.addProperty("source_id", req.param("source_id"));
            tracks.add(json);
        }
        JsonObject body = new JsonObject();
        body.add("tracks", tracks);
        return Reply.json(body);
    }

    private static Reply queue(Req req) {
        Users.User user = Users.byGuid(req.param("user_id"));
        if (user == null) return Reply.fail("Unknown user");
        return Reply.json(queueBody(user));
    }

    /**
     * GetPlayerQueueData.processPlayerQueueResponse: player_list_cnt, recent_played (the last song
     * counted), sync_version and player_songs, oldest first.
     */
    private static JsonObject queueBody(Users.User user) {
        JsonArray songs = new JsonArray();
        for (String id : user.queue) songs.add(Shapes.song(Catalog.row("songs", id)));
        JsonObject body = new JsonObject();
        body.addProperty("player_list_cnt", String.valueOf(user.queue.size()));
        body.addProperty("recent_played", user.plays.isEmpty() ? "" : user.plays.get(user.plays.size() - 1).songId);
        body.addProperty("sync_version", SYNC_VERSIONS.getOrDefault(user.rguid, 1L));
        body.add("player_songs", songs);
        return body;
    }

    /** Songs already queued move to the end, as the app's queue table does. */
    private static Reply addToQueue(Req req) {
        Users.User user = Users.byGuid(req.param("user_id"));
        if (user == null) return Reply.fail("Unknown user");
        List<String> known = knownSongs(req.param("song_id"));
        if (known.isEmpty()) return Reply.fail("No such song");
        user.queue.removeAll(known);
        user.queue.addAll(known);
        changed(user);
        return Reply.ok(known.size() + " song(s) added to the queue");
    }

    /** song_id is the queue as it stays, in order; song_del_id the songs taken out. */
    private static Reply updateQueue(Req req) {
        Users.User user = Users.byGuid(req.param("user_id"));
        if (user == null) return Reply.fail("Unknown user");
        List<String> queue = knownSongs(req.param("song_id"));
        queue.removeAll(ids(req.param("song_del_id")));
        user.queue.clear();
        user.queue.addAll(queue);
        changed(user);
        return Reply.json(queueBody(user));
    }

    private static Reply clearQueue(Req req) {
        Users.User user = Users.byGuid(req.param("user_id"));
        if (user == null) return Reply.fail("Unknown user");
        user.queue.clear();
        changed(user);
        return Reply.ok("Queue cleared");
    }

    private static void changed(Users.User user) {
        SYNC_VERSIONS.put(user.rguid, SYNC_VERSIONS.getOrDefault(user.rguid, 1L) + 1);
    }

    private static Reply playStarted(Req req) {
        if (Catalog.row("songs", req.param("songId")) == null) return Reply.fail("No such song");
        STARTS.merge(req.param("songId"), 1, Integer::sum);
        return Reply.ok("Play started");
    }

    /** A signed-out device (userId "") counts towards the song only. */
    private static Reply playCounted(Req req) {
        String songId = req.param("songId");
        if (Catalog.row("songs", songId) == null) return Reply.fail("No such song");
        PLAY_COUNTS.merge(songId, 1, Integer::sum);
        Users.User user = Users.byGuid(req.param("userId"));
        if (user != null) user.plays.add(new Users.Play(songId, req.param("source"), req.param("sourceId")));
        return Reply.ok("Play counted");
    }

    /**
     * MusicService.getDefaultResult: scv is the stage, id the menu or the picked item. Browse
     * stages list {"albums"|"playlists"|"program_exclusive"|"celebs"}; playable stages list
     * {"tracks"} (or {"episode_list"} for a programme). l is the preferred language, ip the user.
     */
    private static Reply car(Req req) {
        String scv = req.param("scv");
        String id = req.param("id");
        String language = req.param("l");
        Users.User user = Users.byGuid(req.param("ip"));
        JsonObject body = new JsonObject();
        switch (scv) {
            case "newreleases":
            case "popular": {
                List<JsonObject> albums = new ArrayList<>();
                for (JsonObject album : Catalog.rows("albums")) {
                    if (inLanguage(album, language)) albums.add(album);
                }
                if (scv.equals("newreleases")) {
                    albums.sort(Comparator.comparing((JsonObject album) -> Catalog.str(album, "released")).reversed());
                } else {
                    albums.sort(Comparator.comparing(PlaybackApi::albumPlays).reversed());
                }
                body.add("albums", carAlbums(albums));
                break;
            }
            case "myfavlibs": {
                if (user == null) return Reply.fail("Unknown user");
                List<JsonObject> albums = new ArrayList<>();
                for (String albumId : user.favAlbums) {
                    JsonObject album = Catalog.row("albums", albumId);
                    if (album != null) albums.add(album);
                }
                body.add("albums", carAlbums(albums));
                break;
            }
            case "myplaylists": {
                if (user == null) return Reply.fail("Unknown user");
                JsonArray playlists = new JsonArray();
                for (Users.Playlist playlist : user.playlists) {
                    JsonObject json = new JsonObject();
                    json.addProperty("pl_id", playlist.id);
                    json.addProperty("title", playlist.name);
                    json.addProperty("image_url", Shapes.image("playlist", playlist.id, 300));
                    playlists.add(json);
                }
                body.add("playlists", playlists);
                break;
            }
            case "celebs":
            case "genres":
            case "moods": {
                JsonArray celebs = new JsonArray();
                for (JsonObject row : Catalog.rows(scv.equals("celebs") ? "artists" : scv)) {
                    if (scv.equals("celebs") && !inLanguage(row, language)) continue;
                    if (radioSongs(Catalog.str(row, "id")).isEmpty()) continue;
                    JsonObject json = new JsonObject();
                    json.addProperty("id", Catalog.str(row, "id"));
                    json.addProperty("name", Catalog.str(row, scv.equals("celebs") ? "name" : "title"));
                    json.addProperty("profileImg", Shapes.image(scv.equals("celebs") ? "artist" : scv, Catalog.str(row, "id"), 150));
                    celebs.add(json);
                }
                body.add("celebs", celebs);
                break;
            }
            case "talk": {
                JsonArray programs = new JsonArray();
                for (JsonObject program : Catalog.rows("programs")) {
                    if (!language.isEmpty() && !Catalog.str(program, "lang").equalsIgnoreCase(language)) continue;
                    JsonObject json = new JsonObject();
                    json.addProperty("vendor_feed_url_id", Catalog.str(program, "id"));
                    json.addProperty("program_name", Catalog.str(program, "name"));
                    json.addProperty("program_image_mobile", Shapes.image("program", Catalog.str(program, "id"), 300));
                    programs.add(json);
                }
                body.add("program_exclusive", programs);
                break;
            }
            case "album": {
                JsonObject album = Catalog.row("albums", id);
                if (album == null) return Reply.fail("No such album");
                body.add("tracks", tracks(Catalog.albumSongs(id)));
                break;
            }
            case "playlistdetail": {
                Users.Playlist playlist = null;
                for (Users.User owner : Users.all()) {
                    for (Users.Playlist candidate : owner.playlists) {
                        if (candidate.id.equals(id)) playlist = candidate;
                    }
                }
                if (playlist == null) return Reply.fail("No such playlist");
                body.add("tracks", tracks(songRows(playlist.songs)));
                break;
            }
            case "radio": {
                List<JsonObject> songs = radioSongs(id);
                if (songs.isEmpty()) return Reply.fail("No such station");
                body.add("tracks", tracks(songs));
                break;
            }
            case "nowplaying": {
                List<JsonObject> songs = new ArrayList<>();
                for (JsonObject song : Catalog.rows("songs")) {
                    if (inLanguage(Catalog.albumOf(song), language)) songs.add(song);
                }
                songs.sort(Comparator.comparing((JsonObject song) -> STARTS.getOrDefault(Catalog.str(song, "id"), 0)).reversed());
                body.add("tracks", tracks(songs));
                break;
            }
            case "myrecentplays": {
                if (user == null) return Reply.fail("Unknown user");
                Set<String> recent = new LinkedHashSet<>();
                for (int i = user.plays.size() - 1; i >= 0; i--) recent.add(user.plays.get(i).songId);
                body.add("tracks", tracks(songRows(new ArrayList<>(recent))));
                break;
            }
            case "episodes": {
                JsonObject program = Catalog.row("programs", id);
                if (program == null) return Reply.fail("No such programme");
                body.add("episode_list", episodes(program, user));
                break;
            }
            default:
                return Reply.fail("Unknown service " + scv);
        }
        return Reply.json(body);
    }

    private static boolean inLanguage(JsonObject row, String language) {
        return language.isEmpty() || Catalog.str(row, "lang").equalsIgnoreCase(language);
    }

    private static int albumPlays(JsonObject album) {
        int plays = 0;
        for (JsonObject song : Catalog.albumSongs(Catalog.str(album, "id"))) {
            plays += PLAY_COUNTS.getOrDefault(Catalog.str(song, "id"), 0);
        }
        for (Users.User user : Users.all()) {
            if (user.favAlbums.contains(Catalog.str(album, "id"))) plays++;
        }
        return plays;
    }

    private static JsonArray carAlbums(List<JsonObject> albums) {
        JsonArray array = new JsonArray();
        for (JsonObject album : albums) {
            JsonObject json = new JsonObject();
            json.addProperty("album_id", Catalog.str(album, "id"));
            json.addProperty("title", Catalog.str(album, "title"));
            json.addProperty("image_url_250", Shapes.image("album", Catalog.str(album, "id"), 250));
            array.add(json);
        }
        return array;
    }

    /** The station of an artist (singer, lyricist, composer or cast), a mood or a genre. */
    private static List<JsonObject> radioSongs(String id) {
        List<JsonObject> songs = new ArrayList<>();
        for (JsonObject song : Catalog.rows("songs")) {
            JsonObject album = Catalog.albumOf(song);
            if (Catalog.list(song, "singers").contains(id) || Catalog.list(song, "lyricist").contains(id)
                    || Catalog.list(album, "music").contains(id) || Catalog.list(album, "cast").contains(id)
                    || Catalog.list(song, "moods").contains(id) || Catalog.str(song, "genre").equals(id)) {
                songs.add(song);
            }
        }
        return songs;
    }

    /** A programme's episodes as the talk screens list them (TalkApi.episode), newest first. */
    private static JsonArray episodes(JsonObject program, Users.User viewer) {
        List<JsonObject> rows = new ArrayList<>();
        program.getAsJsonArray("episodes").forEach(episode -> rows.add(episode.getAsJsonObject()));
        rows.sort(Comparator.comparing((JsonObject episode) -> Catalog.str(episode, "published")).reversed());
        JsonArray array = new JsonArray();
        for (JsonObject episode : rows) array.add(TalkApi.episode(episode, viewer));
        return array;
    }

    private static JsonArray tracks(List<JsonObject> songs) {
        JsonArray tracks = new JsonArray();
        for (JsonObject song : songs) tracks.add(Shapes.song(song));
        return tracks;
    }

    private static List<JsonObject> songRows(List<String> ids) {
        List<JsonObject> songs = new ArrayList<>();
        for (String id : ids) {
            JsonObject song = Catalog.row("songs", id);
            if (song != null) songs.add(song);
        }
        return songs;
    }

    private static List<String> knownSongs(String commaIds) {
        List<String> known = new ArrayList<>();
        for (String id : ids(commaIds)) {
            if (Catalog.row("songs", id) != null && !known.contains(id)) known.add(id);
        }
        return known;
    }

    private static List<String> ids(String commaIds) {
        List<String> ids = new ArrayList<>();
        for (String id : Arrays.asList(commaIds.split(","))) {
            if (!id.trim().isEmpty()) ids.add(id.trim());
        }
        return ids;
    }
}
