/*
 * Stand-in for the app's backend: categories, browse and devotional - what
 * ShowAllAlbumCategoryFragment, ExploreAlbumsActivity, BrowseTabFragment, DevotionalActivity,
 * DevotionalFragment, DevotionalTagActivity and the search's artist tabs call:
 *   getAlbumListByCategory      api1/category-album-multi     a category's albums and their songs
 *   getAlbumListByTag           api1/albums-by-tag-multi      the albums and songs of a song tag
 *   getBrowseAlbums             api1/browse-v2                albums of a genre, sorted, by decade
 *   getShuffledSongsForAlbums   api1/shuffleplay              the songs of some albums, shuffled
 *   getDevotionalTabs           api1/devotional-menus         one tab per deity
 *   getDevotionalHomepageList   api1/homepage-by-genre-multi  a deity tab's rows
 *   getDevotionalTagDetails     api1/songs-by-tag-multi       the devotional songs of a tag
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public final class BrowseApi {

    private BrowseApi() {
    }

    public static void register() {
        Api.route(Hosts.API_ONE, "category-album-multi", BrowseApi::categoryAlbums);
        Api.route(Hosts.API_ONE, "albums-by-tag-multi", BrowseApi::tagAlbums);
        Api.route(Hosts.API_ONE, "browse-v2", BrowseApi::browse);
        Api.route(Hosts.API_ONE, "shuffleplay", BrowseApi::shuffle);
        Api.route(Hosts.API_ONE, "devotional-menus", BrowseApi::devotionalTabs);
        Api.route(Hosts.API_ONE, "homepage-by-genre-multi", BrowseApi::devotionalHome);
        Api.route(Hosts.API_ONE, "songs-by-tag-multi", BrowseApi::devotionalTag);
    }

    /** The albums of a category in the languages, newest first. */
    static List<JsonObject> categoryAlbums(String category, List<String> codes) {
        List<JsonObject> albums = new ArrayList<>();
        for (JsonObject album : Charts.newestAlbums(codes)) {
            if (Catalog.list(album, "categories").contains(category)) albums.add(album);
        }
        return albums;
    }

    /**
     * svc names the list: a category id, "compilations" (the editors' compilations), "newrelease"
     * (the newest albums) or "just_in" (the newest albums of the genre or category "g"), sorted by
     * "sf" (popular: most favourited and played first). An unknown svc is 404.
     */
    private static Reply categoryAlbums(Req req) {
        List<String> codes = Catalog.codes(req.param("l"));
        String svc = req.param("svc");
        List<JsonObject> albums;
        switch (svc) {
            case "compilations":
                albums = new ArrayList<>();
                for (JsonObject album : Charts.newestAlbums(codes)) {
                    if (Catalog.str(album, "type").equals("C")) albums.add(album);
                }
                break;
            case "newrelease":
                albums = Charts.newestAlbums(codes);
                break;
            case "just_in":
                albums = new ArrayList<>();
                for (JsonObject album : Charts.newestAlbums(codes)) {
                    String g = req.param("g");
                    if (g.isEmpty() || Charts.genre(album).equals(g) || Catalog.list(album, "categories").contains(g)) albums.add(album);
                }
                break;
            default:
                if (Catalog.row("categories", svc) == null) return Reply.notFound("No category " + svc);
                albums = categoryAlbums(svc, codes);
        }
        if (req.param("sf").equals("popular")) albums.sort(Comparator.comparingInt(album -> -popularity(album)));
        int count = req.param("c").matches("\\d+") ? Integer.parseInt(req.param("c")) : albums.size();
        return albumsAndTracks(albums.subList(0, Math.min(count, albums.size())), Charts.viewer(req, "rGuid"));
    }

    /** The albums holding songs of the tag "tg" in the languages, and those songs; an unknown tag is 404. */
    private static Reply tagAlbums(Req req) {
        if (Catalog.row("tags", req.param("tg")) == null) return Reply.notFound("No tag " + req.param("tg"));
        List<JsonObject> songs = HomeApi.tagSongs(req.param("tg"), Catalog.codes(req.param("l")));
        Set<JsonObject> albums = new LinkedHashSet<>();
        for (JsonObject song : songs) albums.add(Catalog.albumOf(song));
        JsonObject json = new JsonObject();
        json.add("album", Charts.albumArray(new ArrayList<>(albums), null));
        json.add("tracks", Charts.songArray(songs));
        return Reply.json(json);
    }

    /**
     * Albums of the genre "g" in the languages, sorted by "sf": "Albums" by title, "recent" newest
     * first, "popular" most favourited and played first, "Decade" only those released in the
     * decade "Decade", newest first. Page "p" of "c" when given.
     */
    private static Reply browse(Req req) {
        List<JsonObject> albums = new ArrayList<>();
        for (JsonObject album : Charts.newestAlbums(Catalog.codes(req.param("l")))) {
            if (req.param("g").isEmpty() || Charts.genre(album).equals(req.param("g"))) albums.add(album);
        }
        switch (req.param("sf").toLowerCase(Locale.ROOT)) {
            case "albums":
                albums.sort(Comparator.comparing(album -> Catalog.str(album, "title").toLowerCase(Locale.ROOT)));
                break;
            case "popular":
                albums.sort(Comparator.comparingInt(album -> -popularity(album)));
                break;
            case "decade":
                if (!req.param("Decade").matches("\\d{4}")) return Reply.fail("Decade must be a year like 1990");
                int decade = Integer.parseInt(req.param("Decade"));
                albums.removeIf(album -> {
                    int year = Integer.parseInt(Catalog.str(album, "released").substring(0, 4));
                    return year < decade || year >= decade + 10;
                });
                break;
            default:
                break;
        }
        if (req.param("c").matches("\\d+")) {
            int count = Integer.parseInt(req.param("c"));
            int page = req.param("p").matches("\\d+") ? Math.max(1, Integer.parseInt(req.param("p"))) : 1;
            int from = Math.min(albums.size(), (page - 1) * count);
            albums = albums.subList(from, Math.min(albums.size(), from + count));
        }
        JsonObject json = new JsonObject();
        json.add("album", Charts.albumArray(albums, null));
        return Reply.json(json);
    }

    /** The songs of the albums "aIds" in random order; no known album is 404. */
    private static Reply shuffle(Req req) {
        List<JsonObject> songs = new ArrayList<>();
        for (String id : Catalog.codes(req.param("aIds"))) songs.addAll(Catalog.albumSongs(id));
        if (songs.isEmpty()) return Reply.notFound("No album " + req.param("aIds"));
        Collections.shuffle(songs, new Random());
        JsonObject json = new JsonObject();
        json.add("tracks", Charts.songArray(songs));
        return Reply.json(json);
    }

    /** One tab per deity of the catalog's devotional section in the languages of "l". */
    private static Reply devotionalTabs(Req req) {
        List<String> codes = Catalog.codes(req.param("l"));
        JsonArray tabs = new JsonArray();
        for (JsonObject row : Catalog.rows("devotional")) {
            if (!Charts.inLanguages(Catalog.str(row, "lang"), codes)) continue;
            JsonObject tab = new JsonObject();
            tab.addProperty("title", Catalog.str(row, "title"));
            tab.addProperty("type", Catalog.str(row, "tag"));
            tabs.add(tab);
        }
        JsonObject json = new JsonObject();
        json.add("Tabs", tabs);
        return Reply.json(json);
    }

    /**
     * A deity tab ("g" = its tag): a slide of its album covers, its albums, the deity and the
     * singers of those albums, and the song tags of those albums as specials. An unknown tab is
     * 404.
     */
    private static Reply devotionalHome(Req req) {
        JsonObject row = devotional(req.param("g"));
        if (row == null) return Reply.notFound("No devotional tab " + req.param("g"));
        List<JsonObject> albums = deityAlbums(Catalog.str(row, "deity"));
        JsonArray slides = new JsonArray();
        JsonArray albumArray = Charts.albumArray(albums, null);
        Set<String> artists = new LinkedHashSet<>();
        artists.add(Catalog.str(row, "deity"));
        Set<String> tags = new LinkedHashSet<>();
        for (JsonObject album : albums) {
            JsonObject slide = new JsonObject();
            slide.addProperty("image", Shapes.image("album", Catalog.str(album, "id"), 600));
            slides.add(slide);
            for (JsonObject song : Catalog.albumSongs(Catalog.str(album, "id"))) {
                artists.addAll(Catalog.list(song, "singers"));
                for (String tag : Catalog.list(song, "tags")) {
                    if (Catalog.row("tags", tag) != null) tags.add(Catalog.str(Catalog.row("tags", tag), "title"));
                }
            }
        }
        JsonArray artistArray = new JsonArray();
        for (String id : artists) artistArray.add(Shapes.artist(Catalog.row("artists", id)));
        JsonArray specials = new JsonArray();
        for (String tag : tags) {
            JsonObject special = new JsonObject();
            special.addProperty("title", tag);
            specials.add(special);
        }
        String title = Catalog.str(row, "title");
        JsonArray sections = new JsonArray();
        sections.add(devotionalSection(title, "slide", slides));
        sections.add(devotionalSection(title + " Albums", "album", albumArray));
        sections.add(devotionalSection("Artists", "artist", artistArray));
        sections.add(devotionalSection("Specials", "devotionalspl", specials));
        return Reply.json(sections);
    }

    /** The devotional songs (of albums with a deity) carrying the tag, by title or id, in "l". */
    private static Reply devotionalTag(Req req) {
        String tag = req.param("tag");
        List<JsonObject> songs = new ArrayList<>();
        for (JsonObject song : Charts.songs(Catalog.codes(req.param("l")))) {
            if (!Catalog.albumOf(song).has("deity")) continue;
            for (String id : Catalog.list(song, "tags")) {
                JsonObject row = Catalog.row("tags", id);
                if (id.equalsIgnoreCase(tag) || (row != null && Catalog.str(row, "title").equalsIgnoreCase(tag))) {
                    songs.add(song);
                    break;
                }
            }
        }
        JsonObject json = new JsonObject();
        json.add("tracks", Charts.songArray(songs));
        return Reply.json(json);
    }

    private static JsonObject devotional(String tag) {
        for (JsonObject row : Catalog.rows("devotional")) {
            if (Catalog.str(row, "tag").equals(tag)) return row;
        }
        return null;
    }

    private static List<JsonObject> deityAlbums(String deity) {
        List<JsonObject> albums = new ArrayList<>();
        for (JsonObject album : Charts.newestAlbums(new ArrayList<>())) {
            if (Catalog.str(album, "deity").equals(deity)) albums.add(album);
        }
        return albums;
    }

    private static JsonObject devotionalSection(String title, String type, JsonArray data) {
        JsonObject json = new JsonObject();
        json.addProperty("title", title);
        json.addProperty("categoryid", type);
        json.addProperty("categorytype", type);
        json.add("data", data);
        return json;
    }

    /** Favourites of the album plus plays of its songs. */
    static int popularity(JsonObject album) {
        int score = 0;
        for (Users.User user : Users.all()) {
            if (user.favAlbums.contains(Catalog.str(album, "id"))) score++;
        }
        for (JsonObject song : Catalog.albumSongs(Catalog.str(album, "id"))) score += Charts.plays(Catalog.str(song, "id"));
        return score;
    }

    private static Reply albumsAndTracks(List<JsonObject> albums, Users.User viewer) {
        List<JsonObject> songs = new ArrayList<>();
        for (JsonObject album : albums) songs.addAll(Catalog.albumSongs(Catalog.str(album, "id")));
        JsonObject json = new JsonObject();
        json.add("album", Charts.albumArray(albums, viewer));
        json.add("tracks", Charts.songArray(songs));
        return Reply.json(json);
    }
}
