/*
 * Stand-in for the app's backend: artists (also the artist steps of making a playlist) - what
 * ArtistsActivity and its tabs, the artist pages, utils/FavoritesHelper and SmartPlArtistsFragment
 * call:
 *   getArtistHomeDetails          api1/celebs-home-v2 (tb=1)   the artist tabs, one per cast type
 *   getArtistHomeDetails          api1/celebs-home-v2          the artists of each cast type (the "All" tab)
 *   getArtistTabDetails           api1/celebs-v2               one cast type's artists, A-Z and by popularity
 *   getArtistOverviewMultiDetails api1/celeb-overview-multi    an artist's page: counts, genres, songs, albums, related
 *   getArtistOverviewTabDetails   api1/celeb-overview-v2       a page of an artist's songs, albums or related artists
 *   addArtistFavourite            api1/saveFavCeleb            follow an artist
 *   getArtistSmartPl              api1/celebs                  the popular artists to build a playlist from
 *   getRelatedArtist              api1/getRelatedArtist-v2     the artists who share albums with some artists
 *   getMultiArtistCount           api1/getMultiArtistCount     how many songs some artists have
 *   getGeneratedList              api1/getGeneratedPlaylist    a playlist's worth of those songs
 * Artists are the catalog's "artists"; an artist's songs are those the artist is credited on
 * (RadioApi.credited), popularity is followers, then songs. An artist page is asked for by name
 * (cname); an unknown name is a 404.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ArtistApi {

    /** Cast type code -> the key of data/ArtistsGSON its artists go under on the "All" tab, and the tab title. */
    private static final String[][] CASTS = {
            {"A", "Actors", "Actors"},
            {"AC", "Actress", "Actresses"},
            {"MD", "Music", "Music Directors"},
            {"S", "Singers", "Singers"},
            {"L", "Lyricist", "Lyricists"},
            {"D", "Devotional", "Deities"},
    };

    private ArtistApi() {
    }

    public static void register() {
        Api.route(Hosts.API_ONE, "celebs-home-v2", "tb", "1", ArtistApi::tabs);
        Api.route(Hosts.API_ONE, "celebs-home-v2", ArtistApi::home);
        Api.route(Hosts.API_ONE, "celebs-v2", ArtistApi::castType);
        Api.route(Hosts.API_ONE, "celeb-overview-multi", ArtistApi::overview);
        Api.route(Hosts.API_ONE, "celeb-overview-v2", ArtistApi::overviewPage);
        Api.route(Hosts.API_ONE, "saveFavCeleb", ArtistApi::follow);
        Api.route(Hosts.API_ONE, "celebs", ArtistApi::popular);
        Api.route(Hosts.API_ONE, "getRelatedArtist-v2", ArtistApi::related);
        Api.route(Hosts.API_ONE, "getMultiArtistCount", ArtistApi::songCount);
        Api.route(Hosts.API_ONE, "getGeneratedPlaylist", ArtistApi::generated);
    }

    /* DIRECTORY */

    /** {Tabs:[Tab]}: one tab per cast type with artists in the languages l. */
    private static Reply tabs(Req req) {
        List<String> languages = Catalog.codes(req.param("l"));
        JsonArray tabs = new JsonArray();
        for (String[] cast : CASTS) {
            if (artists(cast[0], languages).isEmpty()) continue;
            JsonObject tab = new JsonObject();
            tab.addProperty("id", String.valueOf(tabs.size() + 1));
            tab.addProperty("tab", cast[2]);
            tab.addProperty("castType", cast[0]);
            tab.addProperty("type", "artist");
            tab.addProperty("icon", Shapes.image("cast", cast[0], 50));
            tab.addProperty("api", "celebs-v2");
            tab.addProperty("tag", "");
            tabs.add(tab);
        }
        JsonObject json = new JsonObject();
        json.add("Tabs", tabs);
        return Reply.json(json);
    }

    /** data/ArtistsGSON: the popular artists of each cast type in the languages l. */
    private static Reply home(Req req) {
        List<String> languages = Catalog.codes(req.param("l"));
        JsonObject json = new JsonObject();
        for (String[] cast : CASTS) {
            JsonArray list = new JsonArray();
            for (JsonObject artist : popular(artists(cast[0], languages))) list.add(artist(artist));
            json.add(cast[1], list);
        }
        return Reply.json(json);
    }

    /** {celebs (A-Z), celebs-popular}: the artists of cast type ct in the languages l. */
    private static Reply castType(Req req) {
        List<JsonObject> artists = artists(req.param("ct"), Catalog.codes(req.param("l")));
        JsonArray byName = new JsonArray();
        List<JsonObject> sorted = new ArrayList<>(artists);
        sorted.sort(Comparator.comparing(artist -> Catalog.str(artist, "name").toLowerCase()));
        for (JsonObject artist : sorted) byName.add(artist(artist));
        JsonArray byFans = new JsonArray();
        for (JsonObject artist : popular(artists)) byFans.add(artist(artist));
        JsonObject json = new JsonObject();
        json.add("celebs", byName);
        json.add("celebs-popular", byFans);
        return Reply.json(json);
    }

    /* ARTIST PAGE */

    /**
     * The artist page of cname: the header (counts, hasChannel), the genres and languages of the
     * artist's songs, page p (size c) of the songs and of the albums (of genre g when given),
     * the related artists and the page counts.
     */
    private static Reply overview(Req req) {
        JsonObject artist = byName(req.param("cname"));
        if (artist == null) return Reply.notFound("No artist " + req.param("cname"));
        List<JsonObject> all = RadioApi.credited(artist);
        List<JsonObject> songs = new ArrayList<>();
        for (JsonObject song : all) {
            if (req.param("g").isEmpty() || Catalog.str(song, "genre").equalsIgnoreCase(req.param("g"))) songs.add(song);
        }
        List<JsonObject> albums = albumsOf(songs);
        int size = number(req.param("c"), 5);
        int page = Math.max(1, number(req.param("p"), 1));

        JsonObject shape = Shapes.artist(artist);
        JsonObject json = new JsonObject();
        json.addProperty("id", Catalog.str(artist, "id"));
        json.add("profileGUID", shape.get("profileGUID"));
        json.add("name", shape.get("name"));
        json.add("name_en", shape.get("name_en"));
        json.add("imgPath", shape.get("profileImg"));
        json.add("headerImg", shape.get("headerImg"));
        json.add("chId", shape.get("chId"));
        json.add("castType", shape.get("castType"));
        json.add("castTypeName", shape.get("castTypeName"));
        json.addProperty("hasChannel", !all.isEmpty());
        json.add("fans", shape.get("fans"));
        json.add("albumCount", shape.get("albumCount"));
        json.add("songCount", shape.get("songCount"));
        json.add("recs", shape.get("songCount"));

        Map<String, Integer> genres = new LinkedHashMap<>();
        Set<String> languages = new LinkedHashSet<>();
        for (JsonObject song : all) {
            genres.merge(Catalog.str(song, "genre"), 1, Integer::sum);
            languages.add(Catalog.str(Catalog.albumOf(song), "lang"));
        }
        JsonArray genreList = new JsonArray();
        for (Map.Entry<String, Integer> genre : genres.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("key", genre.getKey());
            item.addProperty("val", Catalog.str(Catalog.row("genres", genre.getKey()), "title"));
            item.addProperty("songcount", String.valueOf(genre.getValue()));
            genreList.add(item);
        }
        json.add("presentGenresKeyVal", genreList);
        JsonArray stats = new JsonArray();
        for (String code : languages) {
            JsonObject channel = new JsonObject();
            channel.addProperty("channelName", Catalog.str(Catalog.language(code), "name"));
            channel.addProperty("chId", code);
            stats.add(channel);
        }
        JsonObject channels = new JsonObject();
        channels.add("stats", stats);
        json.add("channels", channels);

        JsonArray tracks = new JsonArray();
        for (JsonObject song : page(songs, page, size)) tracks.add(overviewSong(song));
        json.add("tracks", tracks);
        JsonArray albumList = new JsonArray();
        for (JsonObject album : page(albums, page, size)) albumList.add(overviewAlbum(album));
        json.add("albums", albumList);
        JsonArray relatedList = new JsonArray();
        for (JsonObject other : relatedTo(List.of(Catalog.str(artist, "id")))) {
            JsonObject related = artist(other);
            related.add("namne", related.get("name"));
            related.add("castTypename", related.get("castTypeName"));
            relatedList.add(related);
        }
        JsonObject related = new JsonObject();
        related.add("artists", relatedList);
        json.add("related", related);
        json.addProperty("songtotalpage", pages(songs.size(), size));
        json.addProperty("albumtotalpage", pages(albums.size(), size));
        return Reply.json(json);
    }

    /**
     * {pageCnt, tracks | albums | artists}: page p (or page) of the artist cname's songs, albums
     * (group albums) or related artists (group artists, related), c (or count) to a page, as
     * data/Song, data/Album and data/Artist.
     */
    private static Reply overviewPage(Req req) {
        JsonObject artist = byName(req.param("cname"));
        if (artist == null) return Reply.notFound("No artist " + req.param("cname"));
        int size = number(req.has("c") ? req.param("c") : req.param("count"), 50);
        int page = Math.max(1, number(req.has("p") ? req.param("p") : req.param("page"), 1));
        List<JsonObject> songs = RadioApi.credited(artist);
        String group = req.param("group");
        JsonObject json = new JsonObject();
        JsonArray list = new JsonArray();
        if (group.equals("albums")) {
            List<JsonObject> albums = albumsOf(songs);
            for (JsonObject album : page(albums, page, size)) list.add(Shapes.album(album, null));
            json.addProperty("pageCnt", pages(albums.size(), size));
            json.add("albums", list);
        } else if (group.equals("artists") || group.equals("related")) {
            List<JsonObject> related = relatedTo(List.of(Catalog.str(artist, "id")));
            for (JsonObject other : page(related, page, size)) list.add(artist(other));
            json.addProperty("pageCnt", pages(related.size(), size));
            json.add("artists", list);
        } else {
            for (JsonObject song : page(songs, page, size)) list.add(Shapes.song(song));
            json.addProperty("pageCnt", pages(songs.size(), size));
            json.add("tracks", list);
        }
        return Reply.json(json);
    }

    /**
     * Follows the artist with profile GUID artist for user ip. The msg is what FavoritesHelper
     * reads: "Added to favorites!" or "Already in favorites!" are both a success.
     */
    private static Reply follow(Req req) {
        Users.User user = Users.byGuid(req.param("ip"));
        if (user == null) return Reply.fail("Please sign in to follow artists");
        JsonObject artist = null;
        for (JsonObject row : Catalog.rows("artists")) {
            if (Catalog.str(row, "guid").equalsIgnoreCase(req.param("artist").replace("{", "").replace("}", ""))) artist = row;
        }
        if (artist == null) return Reply.fail("Artist not found");
        boolean added = user.favArtists.add(Catalog.str(artist, "guid"));
        return Reply.ok(added ? "Added to favorites!" : "Already in favorites!");
    }

    /* SMART PLAYLIST */

    /** {popular:{celebs}}: the singers and composers in the languages l, most popular first. */
    private static Reply popular(Req req) {
        List<String> languages = Catalog.codes(req.param("l"));
        List<JsonObject> artists = new ArrayList<>(artists("S", languages));
        artists.addAll(artists("MD", languages));
        JsonArray celebs = new JsonArray();
        for (JsonObject artist : popular(artists)) celebs.add(artist(artist));
        JsonObject list = new JsonObject();
        list.add("celebs", celebs);
        JsonObject json = new JsonObject();
        json.add("popular", list);
        return Reply.json(json);
    }

    /** {artists}: the artists who share albums with the artists id (comma separated ids). */
    private static Reply related(Req req) {
        JsonArray artists = new JsonArray();
        for (JsonObject artist : relatedTo(Catalog.codes(req.param("id")))) artists.add(artist(artist));
        JsonObject json = new JsonObject();
        json.add("artists", artists);
        return Reply.json(json);
    }

    /** {count}: the songs any of the artists aid (comma separated ids) is credited on. */
    private static Reply songCount(Req req) {
        JsonObject json = new JsonObject();
        json.addProperty("count", songsOf(Catalog.codes(req.param("aid"))).size());
        return Reply.json(json);
    }

    /** {tracks}: up to count of the songs of the artists aid, in catalog order. */
    private static Reply generated(Req req) {
        List<JsonObject> songs = songsOf(Catalog.codes(req.param("aid")));
        int count = number(req.param("count"), 20);
        return Reply.json(RadioApi.tracks(songs.subList(0, Math.min(count, songs.size()))));
    }

    /* HELPERS */

    /** The artist with this name (ignoring case, '-' and '+' read as spaces), or null. */
    static JsonObject byName(String name) {
        String wanted = name.replace('-', ' ').replace('+', ' ').trim();
        for (JsonObject artist : Catalog.rows("artists")) {
            if (Catalog.str(artist, "name").equalsIgnoreCase(wanted)) return artist;
        }
        return null;
    }

    /** data/Artist of a catalog artist, with hasChannel: whether it has songs to make a radio of. */
    static JsonObject artist(JsonObject artist) {
        JsonObject json = Shapes.artist(artist);
        json.addProperty("hasChannel", !RadioApi.credited(artist).isEmpty());
        return json;
    }

    /** The artists of a cast type in the languages (every language when none are given). */
    private static List<JsonObject> artists(String cast, List<String> languages) {
        List<JsonObject> artists = new ArrayList<>();
        for (JsonObject artist : Catalog.rows("artists")) {
            if (Catalog.str(artist, "cast").equalsIgnoreCase(cast)
                    && RadioApi.inLanguages(Catalog.str(artist, "lang"), languages)) artists.add(artist);
        }
        return artists;
    }

    /** Most followers first, then most songs. */
    private static List<JsonObject> popular(List<JsonObject> artists) {
        List<JsonObject> sorted = new ArrayList<>(artists);
        sorted.sort(Comparator.comparing((JsonObject artist) -> Integer.parseInt(Shapes.artist(artist).get("fans").getAsString()))
                .thenComparing(artist -> RadioApi.credited(artist).size()).reversed());
        return sorted;
    }

    /** The other artists credited on the albums of the artists ids. */
    private static List<JsonObject> relatedTo(List<String> ids) {
        Set<String> albums = new LinkedHashSet<>();
        for (String id : ids) {
            JsonObject artist = Catalog.row("artists", id);
            if (artist != null) {
                for (JsonObject song : RadioApi.credited(artist)) albums.add(Catalog.str(song, "album"));
            }
        }
        List<JsonObject> related = new ArrayList<>();
        for (JsonObject artist : Catalog.rows("artists")) {
            if (ids.contains(Catalog.str(artist, "id"))) continue;
            for (JsonObject song : RadioApi.credited(artist)) {
                if (albums.contains(Catalog.str(song, "album"))) {
                    related.add(artist);
                    break;
                }
            }
        }
        return related;
    }

    /** The songs any of the artists is credited on, each once, in catalog order. */
    private static List<JsonObject> songsOf(List<String> ids) {
        Set<JsonObject> songs = new LinkedHashSet<>();
        for (JsonObject song : Catalog.rows("songs")) {
            for (String id : ids) {
                JsonObject artist = Catalog.row("artists", id);
                if (artist != null && RadioApi.credited(artist).contains(song)) songs.add(song);
            }
        }
        return new ArrayList<>(songs);
    }

    private static List<JsonObject> albumsOf(List<JsonObject> songs) {
        Set<JsonObject> albums = new LinkedHashSet<>();
        for (JsonObject song : songs) albums.add(Catalog.albumOf(song));
        return new ArrayList<>(albums);
    }

    /** A song as the artist page reads it (song_name, movie_name, album_cd, ...). */
    private static JsonObject overviewSong(JsonObject song) {
        JsonObject shape = Shapes.song(song);
        JsonObject json = new JsonObject();
        json.add("song_id", shape.get("song_id"));
        json.add("song_name", shape.get("song_title"));
        json.add("song_name_en", shape.get("song_title_en"));
        json.add("movie_id", shape.get("albumId"));
        json.add("movie_name", shape.get("album"));
        json.add("movie_name_en", shape.get("album_en"));
        for (String field : new String[]{"music", "music_en", "lyricist", "lyricist_en", "singers", "singers_en", "chId",
                "labelId", "media", "duration", "availstatus", "hasHls", "enc"}) {
            json.add(field, shape.get(field));
        }
        json.add("cast", shape.get("actors"));
        json.add("album_year", shape.get("relYear"));
        json.add("album_cd", shape.get("cdImg"));
        return json;
    }

    private static JsonObject overviewAlbum(JsonObject album) {
        JsonObject shape = Shapes.album(album, null);
        JsonObject json = new JsonObject();
        json.add("movie_id", shape.get("album_id"));
        json.add("movie_name", shape.get("album_title"));
        json.add("movie_name_en", shape.get("album_title_en"));
        json.add("album_cd", shape.get("image_url"));
        json.add("music", shape.get("music"));
        json.add("music_en", shape.get("music_en"));
        json.add("album_year", shape.get("year"));
        return json;
    }

    private static <T> List<T> page(List<T> list, int page, int size) {
        int from = Math.min(list.size(), (page - 1) * size);
        return list.subList(from, Math.min(list.size(), from + size));
    }

    private static int pages(int count, int size) {
        return (count + size - 1) / size;
    }

    private static int number(String value, int fallback) {
        return value.matches("\\d+") && Integer.parseInt(value) > 0 ? Integer.parseInt(value) : fallback;
    }
}
