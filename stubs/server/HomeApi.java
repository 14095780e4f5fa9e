/*
 * Stand-in for the app's backend: the home screen's tabs - what ForYouFragment,
 * SongsHomeFragment, MusicHomeFragment, BrowseActivity, TopCategoryActivity, ExploreTracksActivity,
 * FriendsTrackActivity and TrendingTrackListActivity call:
 *   getEditorsPick              api1/getEditorsPick-v2            the For You feed's sections
 *   getForYouDetails            api1/foryou-v1                    the songs of a For You card
 *   getHomeRecentPlayData       www/elastic/ralrorix_user_recently_played_detail.php   the user's recent plays
 *   getHomepageList             api1/home-mobile-v4               the Music tab's sections
 *   getMusicCategory, getBrosweMenus   api1/menus (GET, not the drawer's)   categories; with tab=true the album genres
 *   getTrendingDetailsAPI       api1/ralrorix-trending            the chart, by page
 *   getTop10TrackDetails        api1/ralrorix-top10-multi         the chart's first ten
 *   getTrendingFreindsDetails   api1/friendstracks-activity       what the user's friends played
 *   getFriendsTracks            api1/friendstracks-activity-track the friends who played a song
 *   getUserTracks               api1/trending-activity-track      everyone who played a song
 *   getTrendingList             api1/getTopics                    the tags (collections) with songs
 *   getTrendingTrack            api1/getTopicTracks               a tag's songs
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class HomeApi {

    /** The album genres the browse tabs and the genre filters offer ("g"). */
    private static final String[][] GENRES = {{"M", "Movies"}, {"C", "Compilations"}, {"D", "Devotional"}};

    private HomeApi() {
    }

    public static void register() {
        Api.route(Hosts.API_ONE, "getEditorsPick-v2", HomeApi::forYou);
        Api.route(Hosts.API_ONE, "foryou-v1", HomeApi::forYouTracks);
        Api.route(Hosts.WWW, "elastic/ralrorix_user_recently_played_detail.php", HomeApi::recentPlays);
        Api.route(Hosts.API_ONE, "home-mobile-v4", HomeApi::musicHome);
        Api.route(Hosts.API_ONE, "menus", HomeApi::menus);
        Api.route(Hosts.API_ONE, "ralrorix-trending", HomeApi::trending);
        Api.route(Hosts.API_ONE, "ralrorix-top10-multi", HomeApi::top10);
        Api.route(Hosts.API_ONE, "friendstracks-activity", HomeApi::friendsTracks);
        Api.route(Hosts.API_ONE, "friendstracks-activity-track", HomeApi::friendsOfTrack);
        Api.route(Hosts.API_ONE, "trending-activity-track", HomeApi::listenersOfTrack);
        Api.route(Hosts.API_ONE, "getTopics", HomeApi::topics);
        Api.route(Hosts.API_ONE, "getTopicTracks", HomeApi::topicTracks);
    }

    /**
     * The feed in the languages of "l": the premium promo (the app hides it from premium users),
     * an instant mix of the chart, the newest albums, one card per mood, stories from the talk
     * programmes, what is new in each language, the recent plays' place (signed-in users) and the
     * categories to discover.
     */
    private static Reply forYou(Req req) {
        List<String> codes = Catalog.codes(req.param("l"));
        Users.User viewer = Charts.viewer(req, "user_id");
        JsonArray feed = new JsonArray();

        JsonObject promo = new JsonObject();
        JsonObject box = Catalog.config().getAsJsonObject("subscription_box");
        promo.addProperty("id", "premium");
        promo.addProperty("featuretitle", Catalog.str(box, "title"));
        promo.addProperty("title", Catalog.str(box, "subtitle"));
        promo.addProperty("subtitle", Catalog.str(box, "subtitle"));
        promo.addProperty("footer", Catalog.str(box, "button"));
        promo.addProperty("mainimg", Shapes.image("promo", "premium", 600));
        promo.addProperty("data", "premium");
        // the promo card's look, light and dark
        String[][] colors = {{"feature-color", "#00c288", "#2cffc0"}, {"title-color", "#000000", "#ffffff"},
                {"subtitle-color", "#6a6868", "#f5f5f5"}, {"footer-color", "#11b719", "#f5f5f5"}};
        for (String[] color : colors) {
            promo.addProperty(color[0], color[1]);
            promo.addProperty(color[0] + "-dark", color[2]);
        }
        feed.add(section("promos", "promos", "", array(promo)));

        List<JsonObject> chart = Charts.chart(codes);
        List<JsonObject> mix = chart.subList(0, Math.min(10, chart.size()));
        int seconds = 0;
        for (JsonObject song : mix) seconds += song.get("seconds").getAsInt();
        JsonObject instant = card("instant", "instant", "Instant Mix", "The songs everyone plays now",
                Shapes.image("foryou", "instant", 300), String.join(",", codes));
        instant.addProperty("tracks", String.valueOf(mix.size()));
        instant.addProperty("duration", String.valueOf(seconds));
        feed.add(section("instantplay", "instantplay", "Instant Mix", array(instant)));

        JsonObject albums = section("album", "album", "New Releases", Charts.albumArray(Charts.newestAlbums(codes), viewer));
        albums.addProperty("subtitle", "Fresh albums in your languages");
        albums.addProperty("hasseeall", true);
        albums.addProperty("api", "newrelease");
        feed.add(albums);

        JsonArray moods = new JsonArray();
        for (JsonObject mood : Catalog.rows("moods")) {
            if (moodSongs(Catalog.str(mood, "id"), codes).isEmpty()) continue;
            moods.add(card(Catalog.str(mood, "id"), "moods", Catalog.str(mood, "title"), "",
                    Shapes.image("mood", Catalog.str(mood, "id"), 300), String.join(",", codes)));
        }
        feed.add(section("moodsfor", "moodsfor", "Moods", moods));

        JsonArray stories = new JsonArray();
        for (JsonObject program : Catalog.rows("programs")) {
            if (!Charts.inLanguages(Catalog.str(program, "lang"), codes)) continue;
            for (int i = 0; i < program.getAsJsonArray("episodes").size(); i++) {
                JsonObject episode = program.getAsJsonArray("episodes").get(i).getAsJsonObject();
                JsonObject story = card(Catalog.str(episode, "id"), "episode", Catalog.str(episode, "title"),
                        Catalog.str(program, "name"), Shapes.image("episode", Catalog.str(episode, "id"), 250),
                        Catalog.str(program, "lang"));
                story.addProperty("collectionid", Catalog.str(program, "id"));
                story.addProperty("duration", Catalog.str(episode, "seconds"));
                stories.add(story);
            }
        }
        if (stories.size() > 0) feed.add(section("stories", "stories", "Stories", stories));

        JsonArray news = new JsonArray();
        for (JsonObject language : Catalog.rows("languages")) {
            String code = Catalog.str(language, "code");
            if (!Charts.inLanguages(code, codes)) continue;
            JsonObject card = card(code, "news", Catalog.str(language, "name") + " this week", "The newest releases",
                    Shapes.image("news", code, 300), code);
            card.addProperty("tag", Catalog.str(language, "name").toLowerCase(Locale.ROOT));
            JsonArray images = new JsonArray();
            for (JsonObject album : Charts.newestAlbums(Catalog.codes(code))) images.add(Shapes.image("album", Catalog.str(album, "id"), 150));
            card.add("dataimg", images);
            news.add(card);
        }
        feed.add(section("talknews", "talknews", "What's New", news));

        if (viewer != null) feed.add(section("recentplay", "recentplay", "Recently Played", new JsonArray()));

        JsonArray discover = new JsonArray();
        for (JsonObject language : Catalog.rows("languages")) {
            String code = Catalog.str(language, "code");
            if (!Charts.inLanguages(code, codes)) continue;
            for (JsonObject category : Catalog.rows("categories")) {
                if (BrowseApi.categoryAlbums(Catalog.str(category, "id"), Catalog.codes(code)).isEmpty()) continue;
                JsonObject json = new JsonObject();
                json.addProperty("title", Catalog.str(category, "title"));
                json.addProperty("lang", code);
                json.addProperty("icon", Shapes.image("discover", Catalog.str(category, "id"), 150));
                json.addProperty("position", discover.size());
                json.addProperty("categoryid", Catalog.str(category, "id"));
                discover.add(json);
            }
        }
        feed.add(section("discover", "discover", "Discover", discover));
        return Reply.json(feed);
    }

    /**
     * The songs of a For You card: "instant" the chart's first ten in the card's languages,
     * "moods" the mood's songs, "news" the language's songs from its newest albums. An unknown
     * card is 404. A shared card comes by its share code ("type.id") alone.
     */
    private static Reply forYouTracks(Req req) {
        String id = req.param("id");
        String type = req.param("type");
        if (type.isEmpty() && req.param("sharecode").contains(".")) {
            type = req.param("sharecode").substring(0, req.param("sharecode").indexOf('.'));
            id = req.param("sharecode").substring(type.length() + 1);
        }
        List<String> codes = Catalog.codes(req.param("l"));
        List<JsonObject> songs;
        switch (type) {
            case "instant":
                List<JsonObject> chart = Charts.chart(codes);
                songs = chart.subList(0, Math.min(10, chart.size()));
                break;
            case "moods":
                if (Catalog.row("moods", id) == null) return Reply.notFound("No mood " + id);
                songs = moodSongs(id, codes);
                break;
            case "news":
                if (Catalog.language(id) == null) return Reply.notFound("No language " + id);
                songs = new ArrayList<>();
                for (JsonObject album : Charts.newestAlbums(Catalog.codes(id))) songs.addAll(Catalog.albumSongs(Catalog.str(album, "id")));
                break;
            default:
                return Reply.notFound("No For You card " + type + "/" + id);
        }
        JsonObject json = new JsonObject();
        json.add("tracks", Charts.songArray(songs));
        return Reply.json(json);
    }

    /** The user's plays, newest first, one entry per album (or per song played on its own). */
    private static Reply recentPlays(Req req) {
        Users.User user = Charts.viewer(req, "user_id");
        if (user == null) return Reply.fail("No user with this user_id");
        Map<String, JsonObject> seen = new LinkedHashMap<>();
        for (int i = user.plays.size() - 1; i >= 0; i--) {
            Users.Play play = user.plays.get(i);
            JsonObject song = Catalog.row("songs", play.songId);
            if (song == null) continue;
            JsonObject album = Catalog.albumOf(song);
            JsonObject entry = new JsonObject();
            if (play.source.equals("album")) {
                String key = "album/" + Catalog.str(album, "id");
                if (seen.containsKey(key)) continue;
                entry.addProperty("source", "album");
                entry.addProperty("source_id", Catalog.str(album, "id"));
                entry.addProperty("source_title", Catalog.str(album, "title"));
                entry.addProperty("source_sub_title", Shapes.names(Catalog.list(album, "music")));
                entry.addProperty("source_img", Shapes.image("album", Catalog.str(album, "id"), 300));
                entry.add("album", Shapes.album(album, user));
                seen.put(key, entry);
            } else {
                String key = "track/" + play.songId;
                if (seen.containsKey(key)) continue;
                entry.addProperty("source", "track");
                entry.addProperty("source_id", play.songId);
                entry.addProperty("source_title", Catalog.str(song, "title"));
                entry.addProperty("source_sub_title", Catalog.str(album, "title"));
                entry.addProperty("source_img", Shapes.image("album", Catalog.str(album, "id"), 300));
                entry.add("track", Shapes.song(song));
                seen.put(key, entry);
            }
        }
        JsonArray data = new JsonArray();
        for (JsonObject entry : seen.values()) data.add(entry);
        JsonObject json = new JsonObject();
        json.add("data", data);
        return Reply.json(json);
    }

    /**
     * The Music tab: a slide of the newest album covers, the chart's first ten, one album row per
     * category that has albums in the languages, and the artists credited on them.
     */
    private static Reply musicHome(Req req) {
        List<String> codes = Catalog.codes(req.param("l"));
        JsonArray sections = new JsonArray();

        JsonArray slides = new JsonArray();
        for (JsonObject album : Charts.newestAlbums(codes)) {
            JsonObject slide = new JsonObject();
            slide.addProperty("image", Shapes.image("album", Catalog.str(album, "id"), 600));
            slides.add(slide);
        }
        sections.add(musicSection("New This Month", "slide", "newrelease", false, slides));

        List<JsonObject> chart = Charts.chart(codes);
        sections.add(musicSection("Top 10", "track", "top10", true, Charts.songArray(chart.subList(0, Math.min(10, chart.size())))));

        for (JsonObject category : Catalog.rows("categories")) {
            List<JsonObject> albums = BrowseApi.categoryAlbums(Catalog.str(category, "id"), codes);
            if (albums.isEmpty()) continue;
            sections.add(musicSection(Catalog.str(category, "title"), "album", Catalog.str(category, "id"), true,
                    Charts.albumArray(albums, null)));
        }

        Set<String> artistIds = new LinkedHashSet<>();
        for (JsonObject song : Charts.songs(codes)) {
            artistIds.addAll(Catalog.list(song, "singers"));
            artistIds.addAll(Catalog.list(Catalog.albumOf(song), "music"));
        }
        JsonArray artists = new JsonArray();
        for (String id : artistIds) artists.add(Shapes.artist(Catalog.row("artists", id)));
        sections.add(musicSection("Artists", "artist", "artists", true, artists));
        return Reply.json(sections);
    }

    /**
     * Without "tab": the catalog's menu rows offered in the languages of "l" (MusicCategory). With
     * tab=true: the album genres that have albums in those languages, as browse tabs and genre
     * filters.
     */
    private static Reply menus(Req req) {
        List<String> codes = Catalog.codes(req.param("l"));
        JsonArray rows = new JsonArray();
        if (req.param("tab").equals("true")) {
            for (String[] genre : GENRES) {
                boolean offered = false;
                for (JsonObject album : Charts.newestAlbums(codes)) offered |= Charts.genre(album).equals(genre[0]);
                if (!offered) continue;
                JsonObject json = new JsonObject();
                json.addProperty("title", genre[1]);
                json.addProperty("genre", genre[0]);
                json.addProperty("icon", genre[1].toLowerCase(Locale.ROOT));
                json.addProperty("api", "browse-v2");
                json.addProperty("tag", "");
                rows.add(json);
            }
            return Reply.json(rows);
        }
        for (JsonObject row : Catalog.rows("menus")) {
            boolean offered = codes.isEmpty();
            for (String code : codes) offered |= Catalog.list(row, "langs").contains(code);
            if (!offered) continue;
            JsonObject json = new JsonObject();
            for (String field : new String[]{"title", "genre", "icon", "api", "tag"}) json.addProperty(field, Catalog.str(row, field));
            json.addProperty("index", String.valueOf(rows.size()));
            rows.add(json);
        }
        return Reply.json(rows);
    }

    /**
     * The chart in the languages of "l", narrowed to an album genre by "g", page "p" of "c"
     * songs; totalItems counts them all.
     */
    private static Reply trending(Req req) {
        List<JsonObject> songs = new ArrayList<>();
        for (JsonObject song : Charts.chart(Catalog.codes(req.param("l")))) {
            if (req.param("g").isEmpty() || Charts.genre(Catalog.albumOf(song)).equals(req.param("g"))) songs.add(song);
        }
        int count = req.param("c").matches("\\d+") ? Integer.parseInt(req.param("c")) : 50;
        int page = req.param("p").matches("\\d+") ? Math.max(1, Integer.parseInt(req.param("p"))) : 1;
        int from = Math.min(songs.size(), (page - 1) * count);
        JsonObject json = new JsonObject();
        json.addProperty("totalItems", String.valueOf(songs.size()));
        json.add("tracks", Charts.songArray(songs.subList(from, Math.min(songs.size(), from + count))));
        return Reply.json(json);
    }

    /** The chart's first ten in the languages of "l", in chart order. */
    private static Reply top10(Req req) {
        List<JsonObject> chart = Charts.chart(Catalog.codes(req.param("l")));
        JsonObject json = new JsonObject();
        json.add("tracks", Charts.songArray(chart.subList(0, Math.min(10, chart.size()))));
        return Reply.json(json);
    }

    /**
     * The songs the user's friends played, most recent first, each with the friends who played it
     * (totalCount, friends); an album genre "g" narrows them. With no friends the answer is "empty"
     * (the invite picture), with friends who played nothing an empty "tracks".
     */
    private static Reply friendsTracks(Req req) {
        Users.User user = Charts.viewer(req, "ip");
        if (user == null) return Reply.fail("No user with this ip");
        JsonObject json = new JsonObject();
        if (user.friends.isEmpty()) {
            json.addProperty("empty", Shapes.image("invite", "friends", 600));
            return Reply.json(json);
        }
        Map<String, Set<String>> listeners = new LinkedHashMap<>();
        List<Users.Play> plays = new ArrayList<>();
        for (String friend : user.friends) {
            Users.User other = Users.byGuid(friend);
            if (other != null) plays.addAll(other.plays);
        }
        plays.sort((a, b) -> Long.compare(b.time, a.time));
        for (Users.Play play : plays) {
            for (String friend : user.friends) {
                Users.User other = Users.byGuid(friend);
                if (other != null && other.plays.contains(play)) listeners.computeIfAbsent(play.songId, k -> new LinkedHashSet<>()).add(friend);
            }
        }
        JsonArray tracks = new JsonArray();
        for (Map.Entry<String, Set<String>> entry : listeners.entrySet()) {
            JsonObject song = Catalog.row("songs", entry.getKey());
            if (song == null) continue;
            if (!req.param("g").isEmpty() && !Charts.genre(Catalog.albumOf(song)).equals(req.param("g"))) continue;
            JsonObject track = Shapes.song(song);
            JsonArray friends = new JsonArray();
            for (String guid : entry.getValue()) friends.add(profile(Users.byGuid(guid), true));
            track.addProperty("totalCount", friends.size());
            track.add("friends", friends);
            tracks.add(track);
        }
        json.add("tracks", tracks);
        return Reply.json(json);
    }

    /** The user's friends who played the song. */
    private static Reply friendsOfTrack(Req req) {
        Users.User user = Charts.viewer(req, "ip");
        if (user == null) return Reply.fail("No user with this ip");
        if (Catalog.row("songs", req.param("id")) == null) return Reply.notFound("No song " + req.param("id"));
        JsonArray users = new JsonArray();
        for (String guid : user.friends) {
            Users.User friend = Users.byGuid(guid);
            if (friend != null && played(friend, req.param("id"))) users.add(profile(friend, true));
        }
        JsonObject json = new JsonObject();
        json.add("users", users);
        return Reply.json(json);
    }

    /** Everyone who played the song and shows what they listen to. */
    private static Reply listenersOfTrack(Req req) {
        if (Catalog.row("songs", req.param("id")) == null) return Reply.notFound("No song " + req.param("id"));
        JsonArray users = new JsonArray();
        for (Users.User user : Users.all()) {
            if (user.showListen == 1 && played(user, req.param("id"))) users.add(profile(user, false));
        }
        JsonObject json = new JsonObject();
        json.add("users", users);
        return Reply.json(json);
    }

    /** The tags that have songs in the languages of "l" (TrendingTag), most songs first. */
    private static Reply topics(Req req) {
        List<String> codes = Catalog.codes(req.param("l"));
        List<JsonObject> tags = new ArrayList<>();
        for (JsonObject tag : Catalog.rows("tags")) {
            if (!tagSongs(Catalog.str(tag, "id"), codes).isEmpty()) tags.add(tag);
        }
        tags.sort((a, b) -> tagSongs(Catalog.str(b, "id"), codes).size() - tagSongs(Catalog.str(a, "id"), codes).size());
        JsonArray array = new JsonArray();
        for (JsonObject tag : tags) {
            List<JsonObject> songs = tagSongs(Catalog.str(tag, "id"), codes);
            JsonObject json = new JsonObject();
            json.addProperty("name", Catalog.str(tag, "title"));
            json.addProperty("name_utf", Catalog.str(tag, "title"));
            json.addProperty("subtitle", songs.size() + " songs");
            json.addProperty("tagid", Catalog.str(tag, "id"));
            json.addProperty("type", "tag");
            json.addProperty("chId", codes.size() == 1 ? codes.get(0) : String.join(",", codes));
            array.add(json);
        }
        JsonObject json = new JsonObject();
        json.add("tags", array);
        return Reply.json(json);
    }

    /** A tag's songs in the languages of "l"; an unknown tag is 404. */
    private static Reply topicTracks(Req req) {
        JsonObject tag = Catalog.row("tags", req.param("tag"));
        if (tag == null) return Reply.notFound("No tag " + req.param("tag"));
        List<JsonObject> songs = tagSongs(req.param("tag"), Catalog.codes(req.param("l")));
        JsonObject json = new JsonObject();
        json.addProperty("name", Catalog.str(tag, "title"));
        json.addProperty("totalTracks", String.valueOf(songs.size()));
        json.addProperty("chId", req.param("l"));
        json.add("tracks", Charts.songArray(songs));
        return Reply.json(json);
    }

    static List<JsonObject> moodSongs(String mood, List<String> codes) {
        List<JsonObject> songs = new ArrayList<>();
        for (JsonObject song : Charts.songs(codes)) {
            if (Catalog.list(song, "moods").contains(mood)) songs.add(song);
        }
        return songs;
    }

    static List<JsonObject> tagSongs(String tag, List<String> codes) {
        List<JsonObject> songs = new ArrayList<>();
        for (JsonObject song : Charts.songs(codes)) {
            if (Catalog.list(song, "tags").contains(tag)) songs.add(song);
        }
        return songs;
    }

    private static boolean played(Users.User user, String songId) {
        for (Users.Play play : user.plays) {
            if (play.songId.equals(songId)) return true;
        }
        return false;
    }

    /** data/FriendProfile. */
    private static JsonObject profile(Users.User user, boolean friend) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.rguid);
        json.addProperty("name", user.name);
        json.addProperty("dpname", user.name);
        json.addProperty("profileImg", user.profileImg);
        json.addProperty("userid", user.rguid);
        json.addProperty("fuid", user.userId);
        json.addProperty("isfriend", friend ? "1" : "0");
        json.addProperty("type", "USER");
        return json;
    }

    /** data/ForYouData. */
    private static JsonObject card(String id, String type, String title, String subtitle, String image, String chId) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("type", type);
        json.addProperty("title", title);
        json.addProperty("subtitle", subtitle);
        json.addProperty("img", image);
        json.addProperty("imgdark", image);
        json.addProperty("img_type", "png");
        json.addProperty("chId", chId);
        json.addProperty("sharecode", type + "." + id);
        return json;
    }

    private static JsonObject section(String categoryId, String categoryType, String title, JsonArray data) {
        JsonObject json = new JsonObject();
        json.addProperty("categoryid", categoryId);
        json.addProperty("categorytype", categoryType);
        json.addProperty("title", title);
        json.add("data", data);
        return json;
    }

    private static JsonObject musicSection(String title, String type, String categoryId, boolean seeAll, JsonArray data) {
        JsonObject json = section(categoryId, type, title, data);
        json.addProperty("hasseeall", seeAll);
        return json;
    }

    private static JsonArray array(JsonObject item) {
        JsonArray array = new JsonArray();
        array.add(item);
        return array;
    }
}
