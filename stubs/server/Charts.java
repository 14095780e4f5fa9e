/*
 * Stand-in for the app's backend: what the home, browse, detail and search answers (HomeApi,
 * BrowseApi, DetailApi, FavouriteApi, SearchApi) compute from the catalog and the users - songs
 * and albums in the caller's languages, the chart order, the genre an album is browsed under,
 * public playlists and talk items in the shapes the app reads.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class Charts {

    private Charts() {
    }

    /** The user named by a request param (an rguid), or null for a signed-out caller. */
    public static Users.User viewer(Req req, String param) {
        return Users.byGuid(req.param(param));
    }

    /** Whether a row's language is one of the codes (any language when there are none). */
    public static boolean inLanguages(String lang, List<String> codes) {
        return codes.isEmpty() || codes.contains(lang);
    }

    /** The language of a song: its album's. */
    public static String lang(JsonObject song) {
        return Catalog.str(Catalog.albumOf(song), "lang");
    }

    /**
     * The genre an album is browsed under: "D" for a devotional album (one with a deity), else its
     * type ("M" a film album, "C" a compilation).
     */
    public static String genre(JsonObject album) {
        return album.has("deity") ? "D" : Catalog.str(album, "type");
    }

    /** Songs in the languages, in catalog order. */
    public static List<JsonObject> songs(List<String> codes) {
        List<JsonObject> songs = new ArrayList<>();
        for (JsonObject song : Catalog.rows("songs")) {
            if (inLanguages(lang(song), codes)) songs.add(song);
        }
        return songs;
    }

    /** Albums in the languages, newest release first. */
    public static List<JsonObject> newestAlbums(List<String> codes) {
        List<JsonObject> albums = new ArrayList<>();
        for (JsonObject album : Catalog.rows("albums")) {
            if (inLanguages(Catalog.str(album, "lang"), codes)) albums.add(album);
        }
        albums.sort(Comparator.comparing((JsonObject album) -> Catalog.str(album, "released")).reversed());
        return albums;
    }

    /** How often every user played the song. */
    public static int plays(String songId) {
        int plays = 0;
        for (Users.User user : Users.all()) {
            for (Users.Play play : user.plays) {
                if (play.songId.equals(songId)) plays++;
            }
        }
        return plays;
    }

    /** How many users liked the song. */
    public static int likes(String songId) {
        int likes = 0;
        for (Users.User user : Users.all()) {
            if (user.songUps.contains(songId)) likes++;
        }
        return likes;
    }

    /**
     * The chart: songs in the languages by plays and likes together, then newest release, then
     * catalog order.
     */
    public static List<JsonObject> chart(List<String> codes) {
        List<JsonObject> songs = songs(codes);
        List<JsonObject> ranked = new ArrayList<>(songs);
        ranked.sort(Comparator.comparingInt((JsonObject song) -> -(plays(Catalog.str(song, "id")) + likes(Catalog.str(song, "id"))))
                .thenComparing(song -> Catalog.str(Catalog.albumOf(song), "released"), Comparator.reverseOrder())
                .thenComparingInt(songs::indexOf));
        return ranked;
    }

    /** data/Song of each row. */
    public static JsonArray songArray(List<JsonObject> songs) {
        JsonArray array = new JsonArray();
        for (JsonObject song : songs) array.add(Shapes.song(song));
        return array;
    }

    /** data/Album of each row, for the viewer. */
    public static JsonArray albumArray(List<JsonObject> albums, Users.User viewer) {
        JsonArray array = new JsonArray();
        for (JsonObject album : albums) array.add(Shapes.album(album, viewer));
        return array;
    }

    /** data/Album with its songs under "track". */
    public static JsonObject albumWithTracks(JsonObject album, Users.User viewer) {
        JsonObject json = Shapes.album(album, viewer);
        json.add("track", songArray(Catalog.albumSongs(Catalog.str(album, "id"))));
        return json;
    }

    /** The songs of a list of ids (numbers or strings), skipping unknown ones. */
    public static List<JsonObject> songsOf(Iterable<?> ids) {
        List<JsonObject> songs = new ArrayList<>();
        for (Object id : ids) {
            String key = id instanceof JsonElement ? ((JsonElement) id).getAsString() : String.valueOf(id);
            JsonObject song = Catalog.row("songs", key);
            if (song != null) songs.add(song);
        }
        return songs;
    }

    /** A public playlist (data/Playlist): its curator, fans, tags and, with tracks, its songs. */
    public static JsonObject playlist(JsonObject row, Users.User viewer, boolean tracks) {
        String id = Catalog.str(row, "id");
        JsonObject curator = Catalog.row("curators", Catalog.str(row, "owner"));
        List<JsonObject> songs = songsOf(row.getAsJsonArray("songs"));
        int fans = 0;
        int plays = 0;
        for (Users.User user : Users.all()) {
            if (user.favPlaylists.contains(id)) fans++;
            for (Users.Play play : user.plays) {
                if (play.source.equals("playlist") && play.sourceId.equals(id)) plays++;
            }
        }
        int comments = 0;
        for (Users.Comment comment : Users.COMMENTS) {
            if (comment.postId.equals(id)) comments++;
        }
        JsonArray tags = new JsonArray();
        for (String tagId : Catalog.list(row, "tags")) {
            JsonObject tag = Catalog.row("tags", tagId);
            if (tag == null) continue;
            JsonObject json = new JsonObject();
            json.addProperty("tagid", tagId);
            json.addProperty("name", Catalog.str(tag, "title"));
            tags.add(json);
        }
        JsonObject json = new JsonObject();
        json.addProperty("permaid", id);
        json.addProperty("plName", Catalog.str(row, "name"));
        json.addProperty("plImg", Shapes.image("playlist", id, 300));
        json.addProperty("plThumb", Shapes.image("playlist", id, 150));
        json.addProperty("plDate", Catalog.str(row, "created"));
        json.addProperty("plDateTimestamp", Catalog.epochSeconds(Catalog.str(row, "created")));
        json.addProperty("plHits", String.valueOf(plays));
        json.addProperty("plFans", String.valueOf(fans));
        json.addProperty("likeCount", fans);
        json.addProperty("commentCount", comments);
        json.addProperty("song_count", songs.size());
        json.addProperty("plUserName", curator == null ? "" : Catalog.str(curator, "name"));
        json.addProperty("plUserImage", curator == null ? "" : Shapes.image("curator", Catalog.str(curator, "id"), 150));
        json.addProperty("plUsrId", Catalog.str(row, "owner"));
        json.addProperty("plUsrRguid", curator == null ? "" : Catalog.str(curator, "guid"));
        json.addProperty("isUsrFav", viewer != null && viewer.favPlaylists.contains(id));
        json.addProperty("availstatus", true);
        json.addProperty("type", "public");
        json.add("plTags", tags);
        if (tracks) json.add("tracks", songArray(songs));
        return json;
    }

    /** The language of a public playlist: the one most of its songs are in. */
    public static String playlistLang(JsonObject row) {
        String best = "";
        int bestCount = 0;
        List<JsonObject> songs = songsOf(row.getAsJsonArray("songs"));
        for (JsonObject song : songs) {
            int count = 0;
            for (JsonObject other : songs) {
                if (lang(other).equals(lang(song))) count++;
            }
            if (count > bestCount) {
                best = lang(song);
                bestCount = count;
            }
        }
        return best;
    }

    /** data/Program, without its episodes. */
    public static JsonObject program(JsonObject program) {
        String id = Catalog.str(program, "id");
        int followers = 0;
        for (Users.User user : Users.all()) {
            if (user.favPrograms.contains(id)) followers++;
        }
        JsonObject category = Catalog.row("talk_categories", Catalog.str(program, "category"));
        JsonObject json = new JsonObject();
        json.addProperty("program_id", id);
        json.addProperty("program_name", Catalog.str(program, "name"));
        json.addProperty("program_description", Catalog.str(program, "description"));
        json.addProperty("prog_thumb_150", Shapes.image("program", id, 150));
        json.addProperty("prog_thumb_250", Shapes.image("program", id, 250));
        json.addProperty("cat_name", category == null ? "" : Catalog.str(category, "name"));
        json.addProperty("vendor_name", Catalog.str(program, "vendor"));
        json.addProperty("follow_count", followers);
        json.addProperty("total_episodes", program.getAsJsonArray("episodes").size());
        json.addProperty("type", "program");
        return json;
    }

    /** Whether the text holds the word, without case. */
    public static boolean matches(String text, String word) {
        return text.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT));
    }
}
