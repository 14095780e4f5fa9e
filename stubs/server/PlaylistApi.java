/*
 * Stand-in for the app's backend: playlists - what PlaylistsHomeActivity and its
 * feed, ManageMyPlaylistActivity and its fragments, utils/Helper and utils/FavoritesHelper call:
 *   getPlThemesAndSubThemes  api1/plthemes                   the playlist themes and their sub-themes
 *   getPlDetails             api1/publicPlaylistUserFav      a page of the public playlists: recent, popular or of a theme
 *   addPlaylistFavourite     api1/saveFavPL                  favourite a playlist
 *   sendReportAction         api1/report-action              report or share a playlist
 *   createPlaylist           svc/json_php/createpl.php       a user's new playlist, blank or with songs
 *   addToPlaylistAPI         svc/json_php/addtopl.php        songs added to it
 *   deletePlaylist           svc/json_php/deletepl.php       it deleted
 *   playlistModule           api1/myplaylist-v2              its details, its track order, a track removed (type=...)
 *   getMyPlaylistDetails     api1/getmypl                    it with its tracks
 *   updatePlaylist           www/playlist_img_upload_app.php its picture (multipart)
 *   getMoodList              api1/moodlist                   the moods and decades a playlist can be made from
 *   getMoodTracks            api1/moodtracks                 the songs of chosen moods and decades, or how many
 * Public playlists are the catalog's "playlists" (by its curators); themes are the catalog's
 * "themes", a theme's sub-themes the tags of its playlists. A user's playlists are
 * Users.User.playlists; what the User record has no field for (visibility, theme, how a smart
 * playlist was made, picture) is kept here.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlaylistApi {

    /** What a user's playlist has besides its name and songs. */
    static final class Details {
        /** plMode: 1 public, 0 private, 2 friends. */
        String mode = "1";
        /** The sub-theme (tag) or theme id it was given. */
        String theme = "";
        /** pltype and tvalue of a smart playlist: "moods" / "artists" and what was chosen. */
        String type = "";
        String value = "";
        String language = "";
        /** Pictures uploaded for it. */
        int pictures;
    }

    static final Map<String, Details> DETAILS = new HashMap<>();
    /** Reports and shares: "action/attr" by playlist id, each with the reporting rguid. */
    static final Map<String, List<String>> REPORTS = new LinkedHashMap<>();

    private static final DateTimeFormatter PL_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    private PlaylistApi() {
    }

    public static void register() {
        Api.route(Hosts.API_ONE, "plthemes", PlaylistApi::themes);
        Api.route(Hosts.API_ONE, "publicPlaylistUserFav", PlaylistApi::feed);
        Api.route(Hosts.API_ONE, "saveFavPL", PlaylistApi::favourite);
        Api.route(Hosts.API_ONE, "report-action", PlaylistApi::report);
        Api.route(Hosts.SERVICE, "svc/json_php/createpl.php", PlaylistApi::create);
        Api.route(Hosts.SERVICE, "svc/json_php/addtopl.php", PlaylistApi::addSongs);
        Api.route(Hosts.SERVICE, "svc/json_php/deletepl.php", PlaylistApi::delete);
        Api.route(Hosts.API_ONE, "myplaylist-v2", PlaylistApi::module);
        Api.route(Hosts.API_ONE, "getmypl", PlaylistApi::myPlaylist);
        Api.route(Hosts.WWW, "playlist_img_upload_app.php", PlaylistApi::picture);
        Api.route(Hosts.API_ONE, "moodlist", PlaylistApi::moods);
        Api.route(Hosts.API_ONE, "moodtracks", PlaylistApi::moodTracks);
    }

    /* DISCOVERY */

    /** {parent, child}: the themes (data/PlThemes) and, under each, the tags of its playlists. */
    private static Reply themes(Req req) {
        JsonArray parents = new JsonArray();
        JsonArray children = new JsonArray();
        for (JsonObject theme : Catalog.rows("themes")) {
            String id = Catalog.str(theme, "id");
            parents.add(theme(id, Catalog.str(theme, "title"), "0"));
            Set<String> tags = new LinkedHashSet<>();
            for (JsonObject playlist : Catalog.rows("playlists")) {
                if (Catalog.str(playlist, "theme").equals(id)) tags.addAll(Catalog.list(playlist, "tags"));
            }
            for (String tag : tags) children.add(theme(tag, Catalog.str(Catalog.row("tags", tag), "title"), id));
        }
        JsonObject json = new JsonObject();
        json.add("parent", parents);
        json.add("child", children);
        return Reply.json(json);
    }

    private static JsonObject theme(String id, String title, String parent) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("title", title);
        json.addProperty("keyword", id);
        json.addProperty("parent_id", parent);
        json.addProperty("image", Shapes.image("theme", id, 150));
        json.addProperty("created_by", "");
        return json;
    }

    /**
     * {recs, playlists}: page p (size c) of the public playlists with songs in language
     * filterLang: newest first (plFlt 2), most favourited first (plFlt 1) or of theme themeid.
     * isUsrFav is for userid.
     */
    private static Reply feed(Req req) {
        List<JsonObject> playlists = new ArrayList<>();
        for (JsonObject playlist : Catalog.rows("playlists")) {
            if (!req.param("themeid").isEmpty() && !Catalog.str(playlist, "theme").equals(req.param("themeid"))) continue;
            if (hasLanguage(playlist, req.param("filterLang"))) playlists.add(playlist);
        }
        if (req.param("plFlt").equals("1")) {
            playlists.sort(Comparator.comparing((JsonObject playlist) -> fans(Catalog.str(playlist, "id"))).reversed());
        } else {
            playlists.sort(Comparator.comparing((JsonObject playlist) -> Catalog.str(playlist, "created")).reversed());
        }
        int size = number(req.param("c"), 20);
        int page = Math.max(1, number(req.param("p"), 1));
        Users.User viewer = Users.byGuid(req.param("userid"));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(playlists.size(), page * size); i++) {
            list.add(publicPlaylist(playlists.get(i), viewer));
        }
        JsonObject json = new JsonObject();
        json.addProperty("recs", String.valueOf(playlists.size()));
        json.add("playlists", list);
        return Reply.json(json);
    }

    private static boolean hasLanguage(JsonObject playlist, String language) {
        if (language.isEmpty()) return true;
        for (String id : Catalog.list(playlist, "songs")) {
            if (Catalog.str(Catalog.albumOf(Catalog.row("songs", id)), "lang").equalsIgnoreCase(language)) return true;
        }
        return false;
    }

    /**
     * Favourites playlist plId (public or a user's) for user ip. The msg is what FavoritesHelper
     * reads: "Added to favorites!" or "Already in favorites!" are both a success.
     */
    private static Reply favourite(Req req) {
        Users.User user = Users.byGuid(req.param("ip"));
        if (user == null) return Reply.fail("Please sign in to add favorites");
        String id = req.param("plId");
        if (Catalog.row("playlists", id) == null && owned(id) == null) return Reply.fail("Playlist not found");
        return Reply.ok(user.favPlaylists.add(id) ? "Added to favorites!" : "Already in favorites!");
    }

    /** Records a report (action report) or a share of playlist id by user rguid. */
    private static Reply report(Req req) {
        if (Users.byGuid(req.param("rguid")) == null) return Reply.fail("Please sign in");
        String id = req.param("id");
        if (Catalog.row("playlists", id) == null && owned(id) == null) return Reply.fail("Playlist not found");
        REPORTS.computeIfAbsent(id, k -> new ArrayList<>())
                .add(req.param("action") + "/" + req.param("attr") + "/" + req.param("rguid"));
        return Reply.ok(req.param("action").equals("report") ? "Reported" : "Shared");
    }

    /* A USER'S PLAYLISTS */

    /**
     * {status, msg} (data/PlaylistResponse): user ip's new playlist called name (URL-encoded by
     * the app), with the catalog songs among songs (comma separated), visibility plMode, theme
     * plTheme, and for a smart playlist how it was made (pltype, tvalue).
     */
    private static Reply create(Req req) {
        Users.User user = Users.byGuid(decode(req.param("ip")));
        if (user == null) return response(0, "Please sign in to create playlists");
        String name = decode(req.param("name")).trim();
        if (name.isEmpty()) return response(0, "Please enter a playlist name");
        Users.Playlist playlist = new Users.Playlist(Users.newId("playlist"), user.rguid, name);
        playlist.songs.addAll(catalogSongs(req.param("songs")));
        user.playlists.add(playlist);
        Details details = new Details();
        details.mode = decode(req.param("plMode"));
        details.theme = decode(req.param("plTheme"));
        details.type = req.param("pltype");
        details.value = req.param("tvalue");
        details.language = req.param("chId");
        DETAILS.put(playlist.id, details);
        return response(1, "Playlist \"" + name + "\" created");
    }

    /** {status, msg}: the catalog songs among songs added to user ip's playlist plid. */
    private static Reply addSongs(Req req) {
        Users.Playlist playlist = owned(req.param("plid"));
        if (playlist == null || !playlist.owner.equals(req.param("ip"))) return response(0, "Playlist not found");
        int added = 0;
        for (String id : catalogSongs(req.param("songs"))) {
            if (!playlist.songs.contains(id)) {
                playlist.songs.add(id);
                added++;
            }
        }
        if (added == 0) return response(1, "Already in " + playlist.name);
        return response(1, added + (added == 1 ? " song" : " songs") + " added to " + playlist.name);
    }

    /** {status, msg}: user ip's playlist plid deleted. */
    private static Reply delete(Req req) {
        Users.Playlist playlist = owned(req.param("plid"));
        Users.User user = Users.byGuid(req.param("ip"));
        if (playlist == null || user == null || !playlist.owner.equals(user.rguid)) return response(0, "Playlist not found");
        user.playlists.remove(playlist);
        DETAILS.remove(playlist.id);
        for (Users.User other : Users.all()) other.favPlaylists.remove(playlist.id);
        return response(1, "Playlist deleted");
    }

    /**
     * {status, statusMsg} for user ip's playlist plid, by type: updatepl (name, plMode, plTheme),
     * updateplorder (songs: the playlist's songs in their new order; EditPlaylistTracksFragment
     * closes on "Playlist Updated"), deleteclips (pick: a song to remove).
     */
    private static Reply module(Req req) {
        Users.Playlist playlist = owned(req.param("plid"));
        if (playlist == null || !playlist.owner.equals(req.param("ip"))) return status(0, "Playlist not found");
        Details details = DETAILS.computeIfAbsent(playlist.id, k -> new Details());
        switch (req.param("type")) {
            case "updatepl":
                String name = decode(req.param("name")).trim();
                if (name.isEmpty()) return status(0, "Please enter a playlist name");
                playlist.name = name;
                details.mode = decode(req.param("plMode"));
                if (!decode(req.param("plTheme")).isEmpty()) details.theme = decode(req.param("plTheme"));
                return status(1, "Playlist details updated");
            case "updateplorder":
                List<String> order = catalogSongs(req.param("songs"));
                if (!new LinkedHashSet<>(order).equals(new LinkedHashSet<>(playlist.songs))) {
                    return status(0, "The tracks do not match the playlist");
                }
                playlist.songs.clear();
                playlist.songs.addAll(order);
                return status(1, "Playlist Updated");
            case "deleteclips":
                if (!playlist.songs.remove(req.param("pick"))) return status(0, "Track not in playlist");
                return status(1, "Track removed");
            default:
                return status(0, "Unknown action " + req.param("type"));
        }
    }

    /** data/Playlist of playlist playlistid with its tracks (data/Song); an unknown one is a 404. */
    private static Reply myPlaylist(Req req) {
        Users.Playlist playlist = owned(req.param("playlistid"));
        if (playlist == null) return Reply.notFound("No playlist " + req.param("playlistid"));
        Users.User owner = Users.byGuid(playlist.owner);
        JsonObject json = Shapes.myPlaylist(playlist, owner);
        Details details = DETAILS.computeIfAbsent(playlist.id, k -> new Details());
        if (details.pictures > 0) json.addProperty("plImg", Shapes.image("playlist", playlist.id + "-" + details.pictures, 300));
        json.addProperty("plDate", LocalDate.ofInstant(java.time.Instant.ofEpochMilli(playlist.created), ZoneOffset.UTC).format(PL_DATE));
        json.addProperty("plSongs", String.join(",", playlist.songs));
        json.addProperty("plFans", String.valueOf(fans(playlist.id)));
        json.addProperty("type", "private");
        JsonArray tracks = new JsonArray();
        for (String id : playlist.songs) tracks.add(Shapes.song(Catalog.row("songs", id)));
        json.add("tracks", tracks);
        return Reply.json(json);
    }

    /** A new picture for playlist plId of user uid (multipart form, file pl_pic_photo_file). */
    private static Reply picture(Req req) {
        Map<String, String> fields = multipartFields(req);
        Users.Playlist playlist = owned(fields.getOrDefault("plId", ""));
        if (playlist == null || !playlist.owner.equals(fields.getOrDefault("uid", ""))
                || !fields.containsKey("pl_pic_photo_file")) return status(0, "Playlist not found");
        DETAILS.computeIfAbsent(playlist.id, k -> new Details()).pictures++;
        return status(1, "Playlist picture updated");
    }

    /* MOODS */

    /** {moods}: the moods (isfilter 0) and the decades (isfilter 1, type the decade's first year). */
    private static Reply moods(Req req) {
        JsonArray moods = new JsonArray();
        for (JsonObject mood : Catalog.rows("moods")) moods.add(moodItem(Catalog.str(mood, "title"), Catalog.str(mood, "id"), 0));
        Set<Integer> decades = new java.util.TreeSet<>(Comparator.reverseOrder());
        for (JsonObject album : Catalog.rows("albums")) {
            decades.add(Integer.parseInt(Catalog.str(album, "released").substring(0, 4)) / 10 * 10);
        }
        for (int decade : decades) moods.add(moodItem(decade + "s", String.valueOf(decade), 1));
        JsonObject json = new JsonObject();
        json.add("moods", moods);
        return Reply.json(json);
    }

    private static JsonObject moodItem(String title, String type, int filter) {
        JsonObject json = new JsonObject();
        json.addProperty("title", title);
        json.addProperty("type", type);
        json.addProperty("isfilter", filter);
        json.addProperty("api", "moodtracks");
        return json;
    }

    /**
     * The songs in language l with one of the moods m and released in one of the decades year
     * (each comma separated; an empty list does not narrow). Nothing chosen: no songs. With
     * count: {count}; else {totalpages, player_songs}: page p of c songs.
     */
    private static Reply moodTracks(Req req) {
        List<String> moods = Catalog.codes(req.param("m"));
        List<String> decades = Catalog.codes(req.param("year"));
        List<JsonObject> songs = new ArrayList<>();
        if (!moods.isEmpty() || !decades.isEmpty()) {
            for (JsonObject song : Catalog.rows("songs")) {
                JsonObject album = Catalog.albumOf(song);
                if (!req.param("l").isEmpty() && !Catalog.str(album, "lang").equalsIgnoreCase(req.param("l"))) continue;
                boolean mood = moods.isEmpty() || Catalog.list(song, "moods").stream().anyMatch(moods::contains);
                String year = Catalog.str(album, "released").substring(0, 3);
                boolean decade = decades.isEmpty() || decades.stream().anyMatch(d -> d.length() == 4 && d.startsWith(year));
                if (mood && decade) songs.add(song);
            }
        }
        JsonObject json = new JsonObject();
        if (req.has("count")) {
            json.addProperty("count", songs.size());
            return Reply.json(json);
        }
        int size = number(req.param("c"), 20);
        int page = Math.max(1, number(req.param("p"), 1));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(songs.size(), page * size); i++) list.add(Shapes.song(songs.get(i)));
        json.addProperty("totalpages", Math.max(1, (songs.size() + size - 1) / size));
        json.add("player_songs", list);
        return Reply.json(json);
    }

    /* SHAPES AND HELPERS */

    /** data/Playlist of a catalog playlist, isUsrFav for the viewer. */
    private static JsonObject publicPlaylist(JsonObject playlist, Users.User viewer) {
        String id = Catalog.str(playlist, "id");
        JsonObject curator = Catalog.row("curators", Catalog.str(playlist, "owner"));
        List<String> songs = Catalog.list(playlist, "songs");
        int shares = 0;
        for (String report : REPORTS.getOrDefault(id, List.of())) {
            if (report.startsWith("share/")) shares++;
        }
        int comments = 0;
        for (Users.Comment comment : Users.COMMENTS) {
            if (comment.postId.equals(id)) comments++;
        }
        JsonObject json = new JsonObject();
        json.addProperty("permaid", id);
        json.addProperty("plName", Catalog.str(playlist, "name"));
        json.addProperty("plImg", Shapes.image("playlist", id, 300));
        json.addProperty("plThumb", Shapes.image("playlist", id, 150));
        json.addProperty("plDate", LocalDate.parse(Catalog.str(playlist, "created")).format(PL_DATE));
        json.addProperty("plDateTimestamp", Catalog.epochSeconds(Catalog.str(playlist, "created")));
        json.addProperty("song_count", songs.size());
        json.addProperty("plUserName", Catalog.str(curator, "name"));
        json.addProperty("plUserImage", Shapes.image("curator", Catalog.str(curator, "id"), 150));
        json.addProperty("plUsrId", Catalog.str(curator, "id"));
        json.addProperty("plUsrRguid", Catalog.str(curator, "guid"));
        json.addProperty("plHits", "0");
        json.addProperty("plFans", String.valueOf(fans(id)));
        json.addProperty("likeCount", fans(id));
        json.addProperty("commentCount", comments);
        json.addProperty("shareCount", shares);
        json.addProperty("isUsrFav", viewer != null && viewer.favPlaylists.contains(id));
        json.addProperty("type", "public");
        JsonArray tags = new JsonArray();
        for (String tag : Catalog.list(playlist, "tags")) {
            JsonObject item = new JsonObject();
            item.addProperty("tagid", tag);
            item.addProperty("name", Catalog.str(Catalog.row("tags", tag), "title"));
            tags.add(item);
        }
        json.add("plTags", tags);
        json.addProperty("plSongs", String.join(",", songs));
        return json;
    }

    private static int fans(String playlistId) {
        int fans = 0;
        for (Users.User user : Users.all()) {
            if (user.favPlaylists.contains(playlistId)) fans++;
        }
        return fans;
    }

    /** A user's playlist with this id, or null. */
    static Users.Playlist owned(String id) {
        for (Users.User user : Users.all()) {
            for (Users.Playlist playlist : user.playlists) {
                if (playlist.id.equals(id)) return playlist;
            }
        }
        return null;
    }

    /** The catalog song ids of a comma separated list, each once, in order. */
    private static List<String> catalogSongs(String ids) {
        Set<String> songs = new LinkedHashSet<>();
        for (String id : Catalog.codes(ids)) {
            if (Catalog.row("songs", id) != null) songs.add(id);
        }
        return new ArrayList<>(songs);
    }

    /** data/PlaylistResponse. */
    private static Reply response(int status, String msg) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("msg", msg);
        return Reply.json(json);
    }

    /** {status, statusMsg}: the form the edit screens read. */
    private static Reply status(int status, String msg) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("statusMsg", msg);
        return Reply.json(json);
    }

    /** Values the app URL-encodes itself before VolleyRequest form-encodes them again. */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /** The fields of a multipart/form-data body: text values, and file parts by name with their file name. */
    private static Map<String, String> multipartFields(Req req) {
        Map<String, String> fields = new HashMap<>();
        int at = req.contentType.indexOf("boundary=");
        if (at < 0) return fields;
        String boundary = "--" + req.contentType.substring(at + "boundary=".length()).replace("\"", "").trim();
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            String headers = part.substring(0, headersEnd);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            String value = part.substring(headersEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            fields.put(name.group(1), file.find() ? file.group(1) : value);
        }
        return fields;
    }

    private static int number(String value, int fallback) {
        return value.matches("\\d+") && Integer.parseInt(value) > 0 ? Integer.parseInt(value) : fallback;
    }
}
