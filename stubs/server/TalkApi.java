/*
 * Stand-in for the app's backend: talk - what TalkHomeFragment, the talk category,
 * stories and originals screens, TalkRadioAdapter, the programme pages, EpisodeCardFragment,
 * utils/FavoritesHelper and utils/PlaybackHelper call:
 *   getTalkHomepageList      api1/talk-home-v1                        the talk home sections and the caller's onboard state
 *   getTalkCategoryDetails   api1/talk-category-details               a category's programmes and a page of its episodes
 *   getTalkCollection        api1/getCollection                       a story collection (a category): a page of its episodes
 *   getTalkShowAllEpisodes   www/elastic/ralrorix_episode_program_exclusive_user_latest_v2.php   the originals' episodes
 *   getTalkShowAllPrograms   www/elastic/ralrorix_program_exclusive_user_data.php               the originals
 *   getTalkRadioDetails      www/elastic/talk_radio_by_cat_lang_duration_v2.php                 a talk radio's episodes
 *   updateTalkRadioDuration  www/elastic/add_ralrorix_talk_radio_duration.php                   a talk radio's length
 *   getTalkProgramDetails    api1/talk-program-details                a programme with a page of its episodes
 *   addProgramFavourite      www/elastic/add_shows_follow.php         follow a programme
 *   removeProgramFavourite   www/elastic/delete_ralrorix_program_follow.php   unfollow it
 *   apiLikeDislike           api1/vote (source=episode)               up or down vote an episode
 *   getRelatedEpisodes       www/elastic/ralrorix_episode_detail_relate_v2.php   an episode and the rest of its programme
 *   sendEpisodeResume        www/elastic/add_ralrorix_user_talk_radio_played.php    how far a user got in an episode
 *   getRecommendedEpisodes   api1/episodelist                         episodes for the player's talk tab
 * Programmes and episodes are the catalog's "programs"; episodes list newest first. A story
 * collection is a talk category. The catalog marks the originals ("original": true).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TalkApi {

    /** Talk radio lengths in minutes, by user rguid or device id, then category id ("all" too). */
    private static final Map<String, Map<String, String>> RADIO_MINUTES = new HashMap<>();
    private static final String DEFAULT_MINUTES = "30";
    /** Where each user (rguid) is in each episode, in seconds (sendEpisodeResume); a finished one is 0 again. */
    private static final Map<String, Map<String, Integer>> RESUME = new HashMap<>();

    private TalkApi() {
    }

    public static void register() {
        Api.route(Hosts.API_ONE, "talk-home-v1", TalkApi::home);
        Api.route(Hosts.API_ONE, "talk-category-details", TalkApi::category);
        Api.route(Hosts.API_ONE, "getCollection", TalkApi::collection);
        Api.route(Hosts.WWW, "elastic/ralrorix_episode_program_exclusive_user_latest_v2.php", TalkApi::originalEpisodes);
        Api.route(Hosts.WWW, "elastic/ralrorix_program_exclusive_user_data.php", TalkApi::originals);
        Api.route(Hosts.WWW, "elastic/talk_radio_by_cat_lang_duration_v2.php", TalkApi::talkRadio);
        Api.route(Hosts.WWW, "elastic/add_ralrorix_talk_radio_duration.php", TalkApi::talkRadioMinutes);
        Api.route(Hosts.API_ONE, "talk-program-details", TalkApi::program);
        Api.route(Hosts.WWW, "elastic/add_shows_follow.php", TalkApi::follow);
        Api.route(Hosts.WWW, "elastic/delete_ralrorix_program_follow.php", TalkApi::unfollow);
        Api.route(Hosts.API_ONE, "vote", "source", "episode", TalkApi::vote);
        Api.route(Hosts.WWW, "elastic/ralrorix_episode_detail_relate_v2.php", TalkApi::relatedEpisodes);
        Api.route(Hosts.WWW, "elastic/add_ralrorix_user_talk_radio_played.php", TalkApi::resume);
        Api.route(Hosts.API_ONE, "episodelist", TalkApi::recommended);
    }

    /* HOME AND LISTS */

    /**
     * {onboard, data}: the carousel, talk radio, the categories, the programmes the user follows,
     * the latest episodes and a row of programmes per category, in the caller's talk languages
     * when they chose some (user_id, else device_id). onboard tells whether they did.
     */
    private static Reply home(Req req) {
        Users.User user = Users.byGuid(req.param("user_id"));
        List<JsonObject> programs = programs(req);
        JsonArray data = new JsonArray();

        JsonArray slides = new JsonArray();
        for (JsonObject program : programs) {
            JsonObject slide = new JsonObject();
            slide.addProperty("image", Shapes.image("program-banner", Catalog.str(program, "id"), 600));
            slides.add(slide);
        }
        section(data, "Featured", "slide", "featured", slides);

        JsonArray radios = new JsonArray();
        Map<String, String> minutes = radioMinutes(req.param("user_id"), req.param("device_id"));
        radios.add(talkRadio("all", "All", minutes));
        JsonArray categories = new JsonArray();
        for (JsonObject category : Catalog.rows("talk_categories")) {
            if (programsOf(category, programs).isEmpty()) continue;
            radios.add(talkRadio(Catalog.str(category, "id"), Catalog.str(category, "name"), minutes));
            JsonObject json = new JsonObject();
            json.addProperty("vendor_feed_cat_id", Catalog.str(category, "id"));
            json.addProperty("cat_name", Catalog.str(category, "name"));
            json.addProperty("cat_img", Shapes.image("talk-category", Catalog.str(category, "id"), 150));
            categories.add(json);
        }
        section(data, "Talk Radio", "talkradio", "talkradio", radios);
        section(data, "Categories", "category", "category", categories);

        if (user != null) {
            JsonArray followed = new JsonArray();
            for (String id : user.favPrograms) {
                JsonObject program = Catalog.row("programs", id);
                if (program != null) followed.add(program(program, user, 0, 0));
            }
            section(data, "Shows You Follow", "program", "program_follow_list", followed);
        }

        JsonArray latest = new JsonArray();
        for (JsonObject episode : episodes(programs)) latest.add(episode(episode, user));
        section(data, "Latest Episodes", "episode", "latest_episodes", latest);

        for (JsonObject category : Catalog.rows("talk_categories")) {
            JsonArray row = new JsonArray();
            for (JsonObject program : programsOf(category, programs)) row.add(program(program, user, 0, 0));
            section(data, Catalog.str(category, "name"), "program", Catalog.str(category, "id"), row);
        }

        JsonObject json = new JsonObject();
        json.addProperty("onboard", onboarded(req));
        json.add("data", data);
        return Reply.json(json);
    }

    private static void section(JsonArray data, String title, String type, String id, JsonArray items) {
        if (items.size() == 0) return;
        JsonObject section = new JsonObject();
        section.addProperty("title", title);
        section.addProperty("categorytype", type);
        section.addProperty("categoryid", id);
        section.add("data", items);
        data.add(section);
    }

    /**
     * {programs:{data}, episodes:{total, data}}: the programmes of the category cat_id and the
     * page from/size of their episodes. An unknown category is a 404.
     */
    private static Reply category(Req req) {
        JsonObject category = Catalog.row("talk_categories", req.param("cat_id"));
        if (category == null) return Reply.notFound("No talk category " + req.param("cat_id"));
        Users.User user = Users.byGuid(req.param("user_id"));
        List<JsonObject> programs = programsOf(category, programs(req));
        JsonArray programList = new JsonArray();
        for (JsonObject program : programs) programList.add(program(program, user, 0, 0));
        List<JsonObject> episodes = episodes(programs);
        JsonObject programsJson = new JsonObject();
        programsJson.add("data", programList);
        JsonObject episodesJson = new JsonObject();
        episodesJson.addProperty("total", episodes.size());
        episodesJson.add("data", page(episodes, req.param("from"), req.param("size"), user));
        JsonObject json = new JsonObject();
        json.add("programs", programsJson);
        json.add("episodes", episodesJson);
        return Reply.json(json);
    }

    /** {name, subtitle, episodes}: the page from/size of a story collection (a talk category). */
    private static Reply collection(Req req) {
        JsonObject category = Catalog.row("talk_categories", req.param("id"));
        if (category == null) return Reply.notFound("No collection " + req.param("id"));
        List<JsonObject> episodes = episodes(programsOf(category, Catalog.rows("programs")));
        JsonObject json = new JsonObject();
        json.addProperty("name", Catalog.str(category, "name"));
        json.addProperty("subtitle", episodes.size() + " episodes");
        json.add("episodes", page(episodes, req.param("from"), req.param("size"), null));
        return Reply.json(json);
    }

    /** {episode_data}: the page from/size of the originals' episodes in the languages lang. */
    private static Reply originalEpisodes(Req req) {
        JsonObject json = new JsonObject();
        json.add("episode_data", page(episodes(originals(req.param("lang"))), req.param("from"), req.param("size"),
                Users.byGuid(req.param("user_id"))));
        return Reply.json(json);
    }

    /** {program_exclusive}: the originals in the languages lang. */
    private static Reply originals(Req req) {
        Users.User user = Users.byGuid(req.param("user_id"));
        JsonArray programs = new JsonArray();
        for (JsonObject program : originals(req.param("lang"))) programs.add(program(program, user, 0, 0));
        JsonObject json = new JsonObject();
        json.add("program_exclusive", programs);
        return Reply.json(json);
    }

    private static List<JsonObject> originals(String languages) {
        List<JsonObject> programs = new ArrayList<>();
        for (JsonObject program : Catalog.rows("programs")) {
            if (program.has("original") && program.get("original").getAsBoolean()
                    && RadioApi.inLanguages(Catalog.str(program, "lang"), Catalog.codes(languages))) programs.add(program);
        }
        return programs;
    }

    /* TALK RADIO */

    private static JsonObject talkRadio(String id, String name, Map<String, String> minutes) {
        JsonObject json = new JsonObject();
        json.addProperty("cat_id", id);
        json.addProperty("cat_name", name);
        json.addProperty("cat_img", Shapes.image("talk-category", id, 150));
        json.addProperty("duration", minutes.getOrDefault(id, DEFAULT_MINUTES));
        return json;
    }

    private static Map<String, String> radioMinutes(String userId, String deviceId) {
        String key = Users.byGuid(userId) != null ? userId : deviceId;
        return RADIO_MINUTES.computeIfAbsent(key, k -> new HashMap<>());
    }

    /**
     * {radio_data}: the newest episodes of category cat_id ("all": every category) in the
     * language lang, as many as fill duration minutes (at least one).
     */
    private static Reply talkRadio(Req req) {
        List<JsonObject> programs = new ArrayList<>();
        for (JsonObject program : Catalog.rows("programs")) {
            if ((req.param("cat_id").equals("all") || Catalog.str(program, "category").equals(req.param("cat_id")))
                    && Catalog.str(program, "lang").equalsIgnoreCase(req.param("lang"))) programs.add(program);
        }
        int seconds = req.param("duration").matches("\\d+") ? Integer.parseInt(req.param("duration")) * 60 : 0;
        Users.User user = Users.byGuid(req.param("user_id"));
        JsonArray episodes = new JsonArray();
        int total = 0;
        for (JsonObject episode : episodes(programs)) {
            if (episodes.size() > 0 && total >= seconds) break;
            episodes.add(episode(episode, user));
            total += episode.get("seconds").getAsInt();
        }
        JsonObject json = new JsonObject();
        json.add("radio_data", episodes);
        return Reply.json(json);
    }

    /** Stores a talk radio's length: userid (or device_id), ch_name (the category id), duration. */
    private static Reply talkRadioMinutes(Req req) {
        if (!req.param("duration").matches("\\d+")) return Reply.fail("Invalid duration");
        radioMinutes(req.param("userid"), req.param("device_id")).put(req.param("ch_name"), req.param("duration"));
        return Reply.ok("Duration updated");
    }

    /* PROGRAMME */

    /** {programs}: the programme pid with the page from/size of its episodes; unknown pid: 404. */
    private static Reply program(Req req) {
        JsonObject program = Catalog.row("programs", req.param("pid"));
        if (program == null) return Reply.notFound("No programme " + req.param("pid"));
        int from = number(req.param("from"), 0);
        int size = number(req.param("size"), 20);
        JsonObject json = new JsonObject();
        json.add("programs", program(program, Users.byGuid(req.param("user_id")), from, size));
        return Reply.json(json);
    }

    /**
     * Follows programme feed_id for user userid. The reply's msg is what FavoritesHelper reads:
     * "Program Added to Favorite" on success.
     */
    private static Reply follow(Req req) {
        Users.User user = Users.byGuid(req.param("userid"));
        if (user == null) return Reply.fail("Please sign in to follow");
        if (Catalog.row("programs", req.param("feed_id")) == null) return Reply.fail("Program not found");
        user.favPrograms.add(req.param("feed_id"));
        return Reply.ok("Program Added to Favorite");
    }

    /** {found}: whether userid followed programme feed_id (and now does not). */
    private static Reply unfollow(Req req) {
        Users.User user = Users.byGuid(req.param("userid"));
        JsonObject json = new JsonObject();
        json.addProperty("found", user != null && user.favPrograms.remove(req.param("feed_id")));
        return Reply.json(json);
    }

    /**
     * {action, statusMsg}: vote 1 (up) or 0 (down) on episode id by user ip. The same vote again
     * takes it back ("delete"), the other vote moves it ("update"), a first vote is "create".
     */
    private static Reply vote(Req req) {
        Users.User user = Users.byGuid(req.param("ip"));
        JsonObject json = new JsonObject();
        if (user == null || Catalog.episode(req.param("id")) == null) {
            json.addProperty("action", "");
            json.addProperty("statusMsg", user == null ? "Please sign in to vote" : "Episode not found");
            return Reply.json(json);
        }
        boolean up = req.param("vote").equals("1");
        String id = req.param("id");
        java.util.Set<String> same = up ? user.episodeUps : user.episodeDowns;
        java.util.Set<String> other = up ? user.episodeDowns : user.episodeUps;
        String action;
        if (same.remove(id)) {
            action = "delete";
        } else {
            action = other.remove(id) ? "update" : "create";
            same.add(id);
        }
        json.addProperty("action", action);
        json.addProperty("statusMsg", action.equals("delete") ? "Vote removed" : "Thanks for your vote");
        return Reply.json(json);
    }

    /**
     * {episode, related}: episode podcast_id and the other episodes of its programme. An
     * unknown episode has neither.
     */
    private static Reply relatedEpisodes(Req req) {
        JsonObject episode = Catalog.episode(req.param("podcast_id"));
        JsonObject json = new JsonObject();
        if (episode == null) return Reply.json(json);
        Users.User user = Users.byGuid(req.param("user_id"));
        json.add("episode", episode(episode, user));
        JsonArray related = new JsonArray();
        for (JsonObject other : episodes(List.of(Catalog.programOf(Catalog.str(episode, "id"))))) {
            if (other != episode) related.add(episode(other, user));
        }
        json.add("related", related);
        return Reply.json(json);
    }

    /**
     * Keeps user_id's place in episode podcast_id: cur_duration seconds while playing (type 1) or
     * skipped (3), back to the start once completed (2). Signed-out players are not kept.
     */
    private static Reply resume(Req req) {
        Users.User user = Users.byGuid(req.param("user_id"));
        if (user == null) return Reply.fail("Not signed in");
        if (Catalog.episode(req.param("podcast_id")) == null) return Reply.fail("Episode not found");
        int seconds = req.param("type").equals("2") ? 0 : number(req.param("cur_duration"), 0);
        RESUME.computeIfAbsent(user.rguid, k -> new HashMap<>()).put(req.param("podcast_id"), seconds);
        return Reply.ok("Saved");
    }

    /** {episodes}: the newest episodes in the caller's talk languages, up to 20. */
    private static Reply recommended(Req req) {
        Users.User user = Users.byGuid(req.param("user_id"));
        JsonArray episodes = new JsonArray();
        for (JsonObject episode : episodes(programs(req))) {
            if (episodes.size() < 20) episodes.add(episode(episode, user));
        }
        JsonObject json = new JsonObject();
        json.add("episodes", episodes);
        return Reply.json(json);
    }

    /* SHAPES */

    /**
     * data/Program with the page from/size of its episodes (size 0: none), follow_count from the
     * users who follow it.
     */
    static JsonObject program(JsonObject program, Users.User viewer, int from, int size) {
        String id = Catalog.str(program, "id");
        List<JsonObject> episodes = episodes(List.of(program));
        int followers = 0;
        for (Users.User user : Users.all()) {
            if (user.favPrograms.contains(id)) followers++;
        }
        JsonObject json = new JsonObject();
        json.addProperty("program_id", id);
        json.addProperty("program_name", Catalog.str(program, "name"));
        json.addProperty("program_description", Catalog.str(program, "description"));
        json.addProperty("prog_thumb_150", Shapes.image("program", id, 150));
        json.addProperty("prog_thumb_250", Shapes.image("program", id, 250));
        json.addProperty("episode_img", episodes.isEmpty() ? "" : Shapes.image("episode", Catalog.str(episodes.get(0), "id"), 250));
        json.addProperty("cat_name", Catalog.str(Catalog.row("talk_categories", Catalog.str(program, "category")), "name"));
        json.addProperty("vendor_name", Catalog.str(program, "vendor"));
        json.addProperty("follow_count", followers);
        json.addProperty("total_episodes", episodes.size());
        json.addProperty("type", "program");
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(episodes.size(), from + size); i++) page.add(episode(episodes.get(i), viewer));
        json.add("episodes", page);
        return json;
    }

    /** data/Episode: its audio on the talk media host, votes counted from the users, the viewer's place in it. */
    static JsonObject episode(JsonObject episode, Users.User viewer) {
        String id = Catalog.str(episode, "id");
        JsonObject program = Catalog.programOf(id);
        String programId = Catalog.str(program, "id");
        int ups = 0;
        int downs = 0;
        for (Users.User user : Users.all()) {
            if (user.episodeUps.contains(id)) ups++;
            if (user.episodeDowns.contains(id)) downs++;
        }
        JsonObject json = new JsonObject();
        json.addProperty("podcast_id", id);
        json.addProperty("podcast_title", Catalog.str(episode, "title"));
        json.addProperty("podcast_url", Hosts.TALK_URL + id + ".wav");
        json.addProperty("thumb_150", Shapes.image("episode", id, 150));
        json.addProperty("thumb_250", Shapes.image("episode", id, 250));
        json.addProperty("program_id", programId);
        json.addProperty("program_name", Catalog.str(program, "name"));
        json.addProperty("program_title", Catalog.str(program, "name"));
        json.addProperty("prog_thumb_150", Shapes.image("program", programId, 150));
        json.addProperty("prog_thumb_250", Shapes.image("program", programId, 250));
        json.addProperty("lang", Catalog.str(program, "lang"));
        json.addProperty("vendor_id", Catalog.str(program, "vendor").toLowerCase().replaceAll("[^a-z0-9]+", "-"));
        json.addProperty("vendor_name", Catalog.str(program, "vendor"));
        json.addProperty("parent_cat", Catalog.str(Catalog.row("talk_categories", Catalog.str(program, "category")), "name"));
        json.addProperty("cur_duration", String.valueOf(viewer == null ? 0
                : RESUME.getOrDefault(viewer.rguid, Map.of()).getOrDefault(id, 0)));
        json.addProperty("total_duration", String.valueOf(episode.get("seconds").getAsInt()));
        json.addProperty("upvotes", ups);
        json.addProperty("downvotes", downs);
        json.addProperty("pubdate_timestamp", Catalog.epochSeconds(Catalog.str(episode, "published")));
        json.addProperty("type", "episode");
        return json;
    }

    /* HELPERS */

    /** The programmes in the caller's talk languages (all of them when none were chosen). */
    private static List<JsonObject> programs(Req req) {
        Users.User user = Users.byGuid(req.param("user_id"));
        String languages = user != null ? user.talkLang
                : req.param("device_id").isEmpty() ? "" : Users.guest(req.param("device_id")).talkLang;
        List<JsonObject> programs = new ArrayList<>();
        for (JsonObject program : Catalog.rows("programs")) {
            if (inTalkLanguages(Catalog.str(program, "lang"), languages)) programs.add(program);
        }
        return programs;
    }

    /** Talk languages are kept as codes or names, comma separated. */
    private static boolean inTalkLanguages(String code, String languages) {
        List<String> chosen = Catalog.codes(languages);
        if (chosen.isEmpty()) return true;
        JsonObject language = Catalog.language(code);
        for (String choice : chosen) {
            if (choice.equalsIgnoreCase(code) || (language != null && Catalog.str(language, "name").equalsIgnoreCase(choice))) {
                return true;
            }
        }
        return false;
    }

    private static boolean onboarded(Req req) {
        Users.User user = Users.byGuid(req.param("user_id"));
        if (user != null) return user.onboard;
        return !req.param("device_id").isEmpty() && Users.guest(req.param("device_id")).onboard;
    }

    private static List<JsonObject> programsOf(JsonObject category, List<JsonObject> programs) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject program : programs) {
            if (Catalog.str(program, "category").equals(Catalog.str(category, "id"))) list.add(program);
        }
        return list;
    }

    /** The programmes' episodes, newest first. */
    private static List<JsonObject> episodes(List<JsonObject> programs) {
        List<JsonObject> episodes = new ArrayList<>();
        for (JsonObject program : programs) {
            for (JsonElement episode : program.getAsJsonArray("episodes")) episodes.add(episode.getAsJsonObject());
        }
        episodes.sort(Comparator.comparing((JsonObject episode) -> Catalog.str(episode, "published")).reversed());
        return episodes;
    }

    private static JsonArray page(List<JsonObject> episodes, String from, String size, Users.User viewer) {
        int start = number(from, 0);
        int end = Math.min(episodes.size(), start + number(size, 20));
        JsonArray page = new JsonArray();
        for (int i = start; i < end; i++) page.add(episode(episodes.get(i), viewer));
        return page;
    }

    private static int number(String value, int fallback) {
        return value.matches("\\d+") ? Integer.parseInt(value) : fallback;
    }
}
