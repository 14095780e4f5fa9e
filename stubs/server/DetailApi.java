/*
 * Stand-in for the app's backend: the detail pages - what AlbumFragment,
 * PublicPlaylistFragment, MyPlaylistFragment, SongInfoDetailsActivity and PlaybackHelper's
 * recommendations call:
 *   getAlbumDetails             api1/album-v1              an album with its songs and music director
 *   getRelatedDetails           api1/celeb-info            the album's cast and crew, related albums
 *   getPublicPlaylistDetails    api1/public-pldetail       a public (or shared own) playlist with its songs
 *   getSongRecommendations      api1/userRecommendation    songs like the given ones
 *   getTrackDetailsAPI          api1/track                 a song with its artists
 * Unknown ids are 404, which the app's error listeners handle. PlaylistApi answers getmypl,
 * report-action and saveFavPL.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DetailApi {

    private DetailApi() {
    }

    public static void register() {
        Api.route(Hosts.API_ONE, "album-v1", DetailApi::album);
        Api.route(Hosts.API_ONE, "celeb-info", DetailApi::related);
        Api.route(Hosts.API_ONE, "public-pldetail", DetailApi::publicPlaylist);
        Api.route(Hosts.API_ONE, "userRecommendation", DetailApi::recommendations);
        Api.route(Hosts.API_ONE, "track", DetailApi::track);
    }

    /** AlbumGSON: the album with its songs (isUsrFav for rGuid) and its music director's profile. */
    private static Reply album(Req req) {
        JsonObject album = Catalog.row("albums", req.param("aId"));
        if (album == null) return Reply.notFound("No album " + req.param("aId"));
        JsonObject json = new JsonObject();
        json.add("album", Charts.albumWithTracks(album, Charts.viewer(req, "rGuid")));
        List<String> music = Catalog.list(album, "music");
        if (!music.isEmpty()) json.add("artistprofile", Shapes.artist(Catalog.row("artists", music.get(0))));
        json.add("smartmix", new JsonArray());
        return Reply.json(json);
    }

    /**
     * "id" lists the album's people as "A:name", "MD:name", "S:name", "L:name" (names as the
     * album's songs give them): celebs are those artists, relatedalbums the other albums in the
     * language of "l" that share a music director, cast member or category with album "aId".
     */
    private static Reply related(Req req) {
        JsonObject album = Catalog.row("albums", req.param("aId"));
        if (album == null) return Reply.notFound("No album " + req.param("aId"));
        Set<JsonObject> celebs = new LinkedHashSet<>();
        for (String entry : req.param("id").split(",")) {
            String name = entry.contains(":") ? entry.substring(entry.indexOf(':') + 1).trim() : entry.trim();
            for (JsonObject artist : Catalog.rows("artists")) {
                if (Catalog.str(artist, "name").equalsIgnoreCase(name) || Catalog.str(artist, "id").equals(name)) celebs.add(artist);
            }
        }
        JsonArray celebArray = new JsonArray();
        for (JsonObject artist : celebs) celebArray.add(Shapes.artist(artist));
        List<JsonObject> relatedAlbums = new ArrayList<>();
        for (JsonObject other : Charts.newestAlbums(Catalog.codes(req.param("l")))) {
            if (other == album) continue;
            boolean shares = false;
            for (String id : Catalog.list(album, "music")) shares |= Catalog.list(other, "music").contains(id);
            for (String id : Catalog.list(album, "cast")) shares |= Catalog.list(other, "cast").contains(id);
            for (String id : Catalog.list(album, "categories")) shares |= Catalog.list(other, "categories").contains(id);
            if (shares) relatedAlbums.add(other);
        }
        JsonObject json = new JsonObject();
        json.add("celebs", celebArray);
        json.add("relatedalbums", Charts.albumArray(relatedAlbums, Charts.viewer(req, "rGuid")));
        return Reply.json(json);
    }

    /**
     * A catalog playlist by "pId", or by "cld" (the content id the app decodes from base64) a
     * user's own playlist, with its songs.
     */
    private static Reply publicPlaylist(Req req) {
        if (!req.param("pId").isEmpty()) {
            JsonObject row = Catalog.row("playlists", req.param("pId"));
            if (row == null) return Reply.notFound("No playlist " + req.param("pId"));
            return Reply.json(Charts.playlist(row, Charts.viewer(req, "rguid"), true));
        }
        Users.User[] owner = new Users.User[1];
        Users.Playlist playlist = userPlaylist(req.param("cld"), owner);
        if (playlist == null) return Reply.notFound("No playlist " + req.param("cld"));
        return Reply.json(ownPlaylist(playlist, owner[0]));
    }

    /**
     * Songs in the seeds' languages sharing tags, moods or genre with the seed songs "ids" (most
     * shared first, then by chart), the seeds left out, at most ten. Without seeds: the chart's
     * first ten in the languages of the user "ip" (all when signed out). Seeds that are all
     * unknown are 404.
     */
    private static Reply recommendations(Req req) {
        List<JsonObject> seeds = Charts.songsOf(Catalog.codes(req.param("ids")));
        List<JsonObject> songs;
        if (seeds.isEmpty()) {
            if (!req.param("ids").trim().isEmpty()) return Reply.notFound("No song " + req.param("ids"));
            Users.User user = Charts.viewer(req, "ip");
            songs = Charts.chart(Catalog.codes(user == null ? "" : user.lang));
        } else {
            Set<String> langs = new LinkedHashSet<>();
            for (JsonObject seed : seeds) langs.add(Charts.lang(seed));
            List<JsonObject> chart = Charts.chart(new ArrayList<>(langs));
            Map<JsonObject, Integer> scores = new HashMap<>();
            for (JsonObject song : chart) {
                if (seeds.contains(song)) continue;
                int score = 0;
                for (JsonObject seed : seeds) {
                    for (String tag : Catalog.list(song, "tags")) if (Catalog.list(seed, "tags").contains(tag)) score++;
                    for (String mood : Catalog.list(song, "moods")) if (Catalog.list(seed, "moods").contains(mood)) score++;
                    if (Catalog.str(song, "genre").equals(Catalog.str(seed, "genre"))) score++;
                }
                if (score > 0) scores.put(song, score);
            }
            songs = new ArrayList<>(scores.keySet());
            songs.sort(Comparator.comparingInt((JsonObject song) -> -scores.get(song)).thenComparingInt(chart::indexOf));
        }
        JsonObject json = new JsonObject();
        json.add("tracks", Charts.songArray(songs.subList(0, Math.min(10, songs.size()))));
        return Reply.json(json);
    }

    /** {track: Song, celebTrack: its singers, lyricists, music directors and cast}. */
    private static Reply track(Req req) {
        JsonObject song = Catalog.row("songs", req.param("id"));
        if (song == null) return Reply.notFound("No song " + req.param("id"));
        JsonObject album = Catalog.albumOf(song);
        Set<String> ids = new LinkedHashSet<>(Catalog.list(song, "singers"));
        ids.addAll(Catalog.list(album, "music"));
        ids.addAll(Catalog.list(song, "lyricist"));
        ids.addAll(Catalog.list(album, "cast"));
        JsonArray artists = new JsonArray();
        for (String id : ids) artists.add(Shapes.artist(Catalog.row("artists", id)));
        JsonObject json = new JsonObject();
        json.add("track", Shapes.song(song));
        json.add("celebTrack", artists);
        return Reply.json(json);
    }

    /** A user's playlist by id (also base64 of the id, as a shared content id may come), and its owner. */
    static Users.Playlist userPlaylist(String id, Users.User[] owner) {
        List<String> keys = new ArrayList<>();
        keys.add(id);
        try {
            keys.add(new String(Base64.getDecoder().decode(id), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            // not base64: the plain id only
        }
        for (Users.User user : Users.all()) {
            for (Users.Playlist playlist : user.playlists) {
                if (keys.contains(playlist.id)) {
                    owner[0] = user;
                    return playlist;
                }
            }
        }
        return null;
    }

    private static JsonObject ownPlaylist(Users.Playlist playlist, Users.User owner) {
        JsonObject json = Shapes.myPlaylist(playlist, owner);
        json.add("tracks", Charts.songArray(Charts.songsOf(playlist.songs)));
        json.addProperty("cId", playlist.id);
        json.addProperty("availstatus", true);
        return json;
    }
}
