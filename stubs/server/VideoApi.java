/*
 * Stand-in for the app's backend: videos - what VideosHomeFragment and
 * VideoPlayerActivity call:
 *   getVideoMenuList     api1/videos-menu                                the video menus
 *   getYoutubeVideoList  api1/videos                                     a page of a menu's videos
 *   getVideoHitCount     www/bigdata/ralrorix_video_daily_hit_count.php  one play of a video
 * Videos are the catalog's "videos", each the video of a song; video_src is the catalog's video
 * id, which VideoPlayerActivity opens as a YouTube link. The menus are "latest", "popular" (most
 * played here) and the album categories that have videos.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class VideoApi {

    /** Plays of each video (song id -> count) sent by getVideoHitCount. */
    private static final Map<String, Integer> PLAYS = new HashMap<>();

    private VideoApi() {
    }

    public static void register() {
        Api.route(Hosts.API_ONE, "videos-menu", VideoApi::menus);
        Api.route(Hosts.API_ONE, "videos", VideoApi::videos);
        Api.route(Hosts.WWW, "bigdata/ralrorix_video_daily_hit_count.php", VideoApi::hit);
    }

    /** {category:[{name, type}]}: the type is the filterval the video list is asked with. */
    private static Reply menus(Req req) {
        JsonArray menus = new JsonArray();
        menus.add(menu("Latest", "latest"));
        menus.add(menu("Most Watched", "popular"));
        for (JsonObject category : Catalog.rows("categories")) {
            if (!videosIn(Catalog.str(category, "id")).isEmpty()) {
                menus.add(menu(Catalog.str(category, "title"), Catalog.str(category, "id")));
            }
        }
        JsonObject json = new JsonObject();
        json.add("category", menus);
        return Reply.json(json);
    }

    private static JsonObject menu(String name, String type) {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("type", type);
        return json;
    }

    /**
     * {curpage, totalpages, videos}: page p (size c) of the videos of menu filterval in the
     * languages l: latest first, most played first, or a category's newest first. An unknown menu
     * has no videos.
     */
    private static Reply videos(Req req) {
        String menu = req.param("filterval");
        List<JsonObject> videos = menu.equals("latest") || menu.equals("popular") ? Catalog.rows("videos") : videosIn(menu);
        List<String> languages = Catalog.codes(req.param("l"));
        videos.removeIf(video -> !RadioApi.inLanguages(Catalog.str(Catalog.albumOf(songOf(video)), "lang"), languages));
        videos.sort(Comparator.comparing((JsonObject video) -> Catalog.str(video, "published")).reversed());
        if (menu.equals("popular")) {
            videos.sort(Comparator.comparing((JsonObject video) -> PLAYS.getOrDefault(Catalog.str(video, "song"), 0)).reversed());
        }
        int size = req.param("c").matches("\\d+") ? Math.max(1, Integer.parseInt(req.param("c"))) : 20;
        int page = req.param("p").matches("\\d+") ? Math.max(1, Integer.parseInt(req.param("p"))) : 1;
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(videos.size(), page * size); i++) list.add(video(videos.get(i)));
        JsonObject json = new JsonObject();
        json.addProperty("curpage", page);
        json.addProperty("totalpages", Math.max(1, (videos.size() + size - 1) / size));
        json.add("videos", list);
        return Reply.json(json);
    }

    /** Counts a play of the video of song songId; an unknown song is refused. */
    private static Reply hit(Req req) {
        for (JsonObject video : Catalog.rows("videos")) {
            if (Catalog.str(video, "song").equals(req.param("songId"))) {
                PLAYS.merge(req.param("songId"), 1, Integer::sum);
                return Reply.ok("Counted");
            }
        }
        return Reply.fail("Unknown video");
    }

    private static List<JsonObject> videosIn(String category) {
        List<JsonObject> videos = new ArrayList<>();
        for (JsonObject video : Catalog.rows("videos")) {
            if (Catalog.list(Catalog.albumOf(songOf(video)), "categories").contains(category)) videos.add(video);
        }
        return videos;
    }

    private static JsonObject songOf(JsonObject video) {
        return Catalog.row("songs", Catalog.str(video, "song"));
    }

    /** data/Video. */
    private static JsonObject video(JsonObject video) {
        JsonObject song = songOf(video);
        JsonObject album = Catalog.albumOf(song);
        JsonObject label = Catalog.row("labels", Catalog.str(album, "label"));
        String published = Catalog.str(video, "published");
        String songId = Catalog.str(song, "id");
        int plays = PLAYS.getOrDefault(songId, 0);
        JsonObject json = new JsonObject();
        json.addProperty("song_id", songId);
        json.addProperty("song_title", Catalog.str(song, "title"));
        json.addProperty("album_id", Catalog.str(album, "id"));
        json.addProperty("album_title", Catalog.str(album, "title"));
        json.addProperty("labelId", Integer.parseInt(Catalog.str(album, "label")));
        json.addProperty("label_name", label == null ? "" : Catalog.str(label, "name"));
        json.addProperty("alltime_count", plays);
        json.addProperty("monthly_count", plays);
        json.addProperty("date", LocalDate.parse(published).format(DateTimeFormatter.ofPattern("dd MMM yyyy")));
        json.addProperty("timestamp", Catalog.epochSeconds(published));
        json.addProperty("type", "video");
        json.addProperty("video_src", Catalog.str(video, "src"));
        json.addProperty("image_big", Shapes.image("video", Catalog.str(video, "id"), 480));
        json.addProperty("image_small", Shapes.image("video", Catalog.str(video, "id"), 160));
        json.addProperty("chId", Catalog.str(album, "lang"));
        return json;
    }
}
