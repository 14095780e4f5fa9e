/*
 * Stand-in for the app's backend: the start path - what SplashActivity, BaseActivity,
 * ChannelsActivity and utils/Helper call while the app starts:
 *   getAppInit              www/appinit.php                       the "android" config SplashActivity.parseAppInitData reads
 *   getLanguageDetail       api1/channels                         music languages and display languages
 *   getGeoIp                api1/getIPLocation                    the caller's location from the catalog's networks
 *   userDetailsRemoteAPI    api1/user-preference                  a signed-out device's choices
 *   userDetailsRemoteV2API  api1/user-preference-v2               a user's profile, subscription, favourites, devices
 *   getInboxMessages        api1/getPushNotificationALL           new releases and the user's own notices
 *   sessionAPI              api1/user_session                     app and player sessions
 *   navMenuAPI              api1/menus (sidemenu=true)            the drawer's server rows and discover categories
 *   addOneSignalId          svc/elastic/add_ralrorix_onesignal_user.php   push tokens
 *   sendUserLangPreference  www/elastic/add_ralrorix_user_prefer_language.php   language choices
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StartApi {

    /** An app or player session (Helper.startAppSessionCall / startPlayerSessionCall). */
    private static final class Session {
        final String type;
        final String rguid;
        final String deviceId;
        final String appSessionId;
        final long started = System.currentTimeMillis();
        long ended;
        String state = "";

        Session(String type, String rguid, String deviceId, String appSessionId) {
            this.type = type;
            this.rguid = rguid;
            this.deviceId = deviceId;
            this.appSessionId = appSessionId;
        }
    }

    private static final Map<String, Session> SESSIONS = new HashMap<>();
    /** Signs the Firebase custom tokens of this server run. */
    private static final byte[] TOKEN_SECRET = new byte[32];

    static {
        new SecureRandom().nextBytes(TOKEN_SECRET);
    }

    private StartApi() {
    }

    public static void register() {
        Api.route(Hosts.WWW, "appinit.php", StartApi::appInit);
        Api.route(Hosts.API_ONE, "channels", StartApi::channels);
        Api.route(Hosts.API_ONE, "getIPLocation", StartApi::geo);
        Api.route(Hosts.API_ONE, "user-preference", StartApi::devicePreferences);
        Api.route(Hosts.API_ONE, "user-preference-v2", StartApi::userPreferences);
        Api.route(Hosts.API_ONE, "getPushNotificationALL", StartApi::inbox);
        Api.route(Hosts.API_ONE, "user_session", StartApi::session);
        Api.route(Hosts.API_ONE, "menus", "sidemenu", "true", StartApi::navigationMenu);
        Api.route(Hosts.SERVICE, "svc/elastic/add_ralrorix_onesignal_user.php", StartApi::pushToken);
        Api.route(Hosts.WWW, "elastic/add_ralrorix_user_prefer_language.php", StartApi::languagePreference);
    }

    /**
     * The media prefixes point at this server, api_path_1 back at its API host. The language lists
     * name the languages the catalog has videos, moods and onboarding artists for. force_upgrade and
     * prompt_upgrade compare the caller's v with the oldest supported and the latest version.
     */
    private static Reply appInit(Req req) {
        JsonObject config = Catalog.config();
        int version = req.param("v").matches("\\d+") ? Integer.parseInt(req.param("v")) : 0;
        Set<String> video = new LinkedHashSet<>();
        for (JsonObject row : Catalog.rows("videos")) {
            video.add(Catalog.str(Catalog.albumOf(Catalog.row("songs", Catalog.str(row, "song"))), "lang"));
        }
        Set<String> forYou = new LinkedHashSet<>();
        for (JsonObject language : Catalog.rows("languages")) {
            if (language.get("for_you").getAsBoolean()) forYou.add(Catalog.str(language, "code"));
        }
        Set<String> onboard = new LinkedHashSet<>();
        for (JsonObject artist : Catalog.rows("artists")) {
            if (!Catalog.str(artist, "cast").equals("D")) onboard.add(Catalog.str(artist, "lang"));
        }
        Set<String> moods = new LinkedHashSet<>();
        for (JsonObject song : Catalog.rows("songs")) {
            if (!Catalog.list(song, "moods").isEmpty()) moods.add(Catalog.str(Catalog.albumOf(song), "lang"));
        }

        JsonObject android = new JsonObject();
        android.addProperty("api_path_1", Hosts.API_ONE_URL);
        android.addProperty("stream_path", Hosts.STREAM_URL);
        android.addProperty("hls_path", Hosts.HLS_URL);
        android.addProperty("download_path", Hosts.DOWNLOAD_URL);
        android.addProperty("firebase", Hosts.LINKS_URL);
        android.addProperty("stream_ext", ".wav");
        android.addProperty("hls_ext", ".m3u8");
        android.addProperty("download_ext", ".wav");
        android.addProperty("video_interval", config.get("video_interval").getAsInt());
        android.addProperty("banner_interval", config.get("banner_interval").getAsInt());
        android.addProperty("trial_duration", config.get("trial_duration").getAsInt());
        android.addProperty("max_device_count", config.get("max_device_count").getAsInt());
        android.add("video", strings(video));
        android.add("for_you", strings(forYou));
        android.add("onboard", strings(onboard));
        android.add("mood_available_languages", strings(moods));
        android.add("survey", config.getAsJsonObject("survey"));
        android.addProperty("force_upgrade", version < config.get("min_app_version").getAsInt());
        android.addProperty("prompt_upgrade", version < config.get("latest_app_version").getAsInt());
        JsonObject json = new JsonObject();
        json.add("android", android);
        return Reply.json(json);
    }

    /** data/Language rows: key is the code, val the name. */
    private static Reply channels(Req req) {
        JsonObject json = new JsonObject();
        json.add("channels", keyValues(Catalog.rows("languages")));
        json.add("fonts", keyValues(Catalog.rows("display_languages")));
        return Reply.json(json);
    }

    private static Reply geo(Req req) {
        JsonArray geo = new JsonArray();
        JsonObject location = location(req.remote);
        if (location != null) {
            JsonObject row = location.deepCopy();
            row.remove("net");
            geo.add(row);
        }
        JsonObject json = new JsonObject();
        json.add("geo", geo);
        return Reply.json(json);
    }

    /** The signed-out call: the device's own choices, as RemoteUserPrefAsyncTask reads them. */
    private static Reply devicePreferences(Req req) {
        Users.Guest guest = Users.guest(req.param("deviceid"));
        JsonObject userdata = new JsonObject();
        userdata.addProperty("lang", guest.lang);
        userdata.addProperty("pref_lang", guest.prefLang);
        userdata.addProperty("display_lang", guest.displayLang);
        userdata.addProperty("talk_lang", guest.talkLang);
        userdata.addProperty("onboarding", guest.onboarding);
        userdata.addProperty("onboard", guest.onboard);
        JsonObject json = new JsonObject();
        json.add("userdata", userdata);
        return Reply.json(json);
    }

    private static Reply userPreferences(Req req) {
        // ManageDeviceActivity names the user by user_id (the rguid too), everyone else by rguid
        Users.User user = Users.byGuid(req.has("rguid") ? req.param("rguid") : req.param("user_id"));
        if (user == null) return Reply.fail("No user with this rguid");
        return Reply.json(preferences(user, req));
    }

    /**
     * The user-preference-v2 answer (also the body of a successful sign-in): what
     * RemoteUserPrefV2AsyncTask, MyMethod.parseRemoteUserDetails and SignInActivity.parseUserPreference
     * read.
     */
    public static JsonObject preferences(Users.User user, Req req) {
        JsonObject detail = profile(user);

        JsonObject box = Catalog.config().getAsJsonObject("subscription_box").deepCopy();
        box.addProperty("hasBox", true);

        JsonArray myPlaylists = new JsonArray();
        for (Users.Playlist playlist : user.playlists) myPlaylists.add(Shapes.myPlaylist(playlist, user));
        JsonObject userdata = new JsonObject();
        userdata.addProperty("album_favlist", String.join(",", user.favAlbums));
        userdata.addProperty("playlist_list", String.join(",", user.favPlaylists));
        userdata.addProperty("program_favlist", String.join(",", user.favPrograms));
        userdata.addProperty("celeb_favlist_guid", String.join(",", user.favArtists));
        userdata.addProperty("songupvotelist", String.join(",", user.songUps));
        userdata.addProperty("songdownvotelist", String.join(",", user.songDowns));
        userdata.addProperty("episodeupvotelist", String.join(",", user.episodeUps));
        userdata.addProperty("episodedownvotelist", String.join(",", user.episodeDowns));
        userdata.addProperty("album_fav", user.favAlbums.size());
        userdata.addProperty("playlist_fav", user.favPlaylists.size());
        userdata.addProperty("program_fav", user.favPrograms.size());
        userdata.addProperty("celeb_fav", user.favArtists.size());
        userdata.addProperty("songlikescount", user.songUps.size());
        userdata.addProperty("episodefavtotal", user.episodeUps.size());
        userdata.addProperty("plcount", user.playlists.size());
        userdata.add("myplaylists", myPlaylists);
        userdata.addProperty("onboarding", user.onboarding);
        userdata.addProperty("onboard", user.onboard);
        userdata.addProperty("lang", user.lang);
        userdata.addProperty("pref_lang", user.prefLang);
        userdata.addProperty("display_lang", user.displayLang);
        userdata.addProperty("talk_lang", user.talkLang);
        userdata.addProperty("firebase_token", firebaseToken(user));

        JsonObject json = new JsonObject();
        json.add("user_detail", detail);
        json.add("subscription_detail", Shapes.freeSubscription());
        json.add("subscrptiontext", box);
        json.add("userdata", userdata);
        JsonObject location = location(req.remote);
        if (location != null) {
            JsonObject geodata = new JsonObject();
            geodata.addProperty("country_code", Catalog.str(location, "country_code"));
            geodata.addProperty("country_name", Catalog.str(location, "country_name"));
            json.add("geodata", geodata);
        }
        json.add("device_detail", devices(user));
        json.addProperty("showmain", user.showMain);
        json.addProperty("showpl", user.showPl);
        json.addProperty("showfav", user.showFav);
        json.addProperty("showlisten", user.showListen);
        return json;
    }

    /** The user section (user_detail / user) MyMethod.parseUserDetails and parseRemoteUserDetails read. */
    public static JsonObject profile(Users.User user) {
        JsonObject json = new JsonObject();
        json.addProperty("rguid", user.rguid);
        json.addProperty("userid", user.userId);
        json.addProperty("username", user.username);
        json.addProperty("email", user.email);
        json.addProperty("name", user.name);
        json.addProperty("displayname", user.name);
        json.addProperty("profileImg", user.profileImg);
        json.addProperty("gender", user.gender);
        json.addProperty("dob", user.dob);
        json.addProperty("country", user.country);
        json.addProperty("zip", user.zip);
        json.addProperty("registerDate", Instant.ofEpochMilli(user.registered).atZone(ZoneOffset.UTC).toLocalDate().toString());
        json.addProperty("reflink", "https://" + Hosts.WWW + "/?invitedBy=" + user.rguid);
        json.addProperty("trialUsed", "0");
        json.addProperty("trialperiod", Catalog.config().get("trial_duration").getAsString());
        return json;
    }

    /** device_detail: the devices activated for the user's downloads (data/Device). */
    public static JsonArray devices(Users.User user) {
        JsonArray devices = new JsonArray();
        for (Users.Device device : user.devices) {
            JsonObject json = new JsonObject();
            json.addProperty("devicetoken", device.token);
            json.addProperty("devicename", device.name);
            json.addProperty("devicemodel", device.model);
            json.addProperty("deviceversion", device.version);
            json.addProperty("status", "1");
            json.addProperty("type", "2");
            json.addProperty("date", Instant.ofEpochMilli(device.added).atZone(ZoneOffset.UTC).toLocalDate().toString());
            devices.add(json);
        }
        return devices;
    }

    /**
     * beamernotifylist: the newest albums and episodes in the languages of "l" (all languages when
     * empty); targetnotifylist: the user's own notices, newest first.
     */
    private static Reply inbox(Req req) {
        List<String> codes = Catalog.codes(req.param("l"));
        int count = Catalog.config().get("inbox_items").getAsInt();
        List<JsonObject> news = new ArrayList<>();
        List<JsonObject> albums = new ArrayList<>();
        for (JsonObject album : Catalog.rows("albums")) {
            if (codes.isEmpty() || codes.contains(Catalog.str(album, "lang"))) albums.add(album);
        }
        albums.sort(Comparator.comparing((JsonObject album) -> Catalog.str(album, "released")).reversed());
        for (JsonObject album : albums.subList(0, Math.min(count, albums.size()))) {
            String id = Catalog.str(album, "id");
            news.add(message(0, Catalog.str(album, "title"), "New album from " + Shapes.names(Catalog.list(album, "music")),
                    Shapes.image("album", id, 300),
                    "https://www.ralrorix.com/album/" + Catalog.str(album, "title").replace(' ', '-') + "-" + id,
                    Catalog.epochSeconds(Catalog.str(album, "released")), "album", id));
        }
        List<JsonObject[]> episodes = new ArrayList<>();
        for (JsonObject program : Catalog.rows("programs")) {
            if (!codes.isEmpty() && !codes.contains(Catalog.str(program, "lang"))) continue;
            for (int i = 0; i < program.getAsJsonArray("episodes").size(); i++) {
                episodes.add(new JsonObject[]{program, program.getAsJsonArray("episodes").get(i).getAsJsonObject()});
            }
        }
        episodes.sort(Comparator.comparing((JsonObject[] pair) -> Catalog.str(pair[1], "published")).reversed());
        for (JsonObject[] pair : episodes.subList(0, Math.min(count, episodes.size()))) {
            String id = Catalog.str(pair[1], "id");
            news.add(message(0, Catalog.str(pair[0], "name"), "New episode: " + Catalog.str(pair[1], "title"),
                    Shapes.image("program", Catalog.str(pair[0], "id"), 250), "ralrorix://music/episode/" + id,
                    Catalog.epochSeconds(Catalog.str(pair[1], "published")), "episode", id));
        }
        news.sort(Comparator.comparing((JsonObject message) -> message.get("pTimestamp").getAsLong()).reversed());

        JsonArray beamer = new JsonArray();
        for (JsonObject message : news) beamer.add(message);
        JsonArray target = new JsonArray();
        Users.User user = Users.byGuid(req.param("userid"));
        if (user != null) {
            for (int i = user.notices.size() - 1; i >= 0; i--) {
                Users.Notice notice = user.notices.get(i);
                target.add(message(notice.type, notice.title, notice.text, notice.image, notice.link, notice.time / 1000,
                        notice.sourceType, notice.sourceId));
            }
        }
        JsonObject json = new JsonObject();
        json.add("beamernotifylist", beamer);
        json.add("targetnotifylist", target);
        return Reply.json(json);
    }

    /** data/InboxMessage. */
    private static JsonObject message(int type, String title, String text, String image, String link, long seconds,
                                      String sourceType, String sourceId) {
        JsonObject json = new JsonObject();
        json.addProperty("pSubject", title);
        json.addProperty("pMessgae", text);
        json.addProperty("pImageURL", image);
        json.addProperty("pLaunchURL", link);
        json.addProperty("pTimestamp", seconds);
        json.addProperty("pSourceType", sourceType);
        json.addProperty("pSourceid", sourceId);
        json.addProperty("pNotifyType", type);
        json.addProperty("pViewed", false);
        json.addProperty("pOpened", false);
        return json;
    }

    /**
     * start opens a session and answers its session_id; end closes one; update records a player
     * session's state, and "pause" closes it (as the app drops its id on pause).
     */
    private static Reply session(Req req) {
        String type = req.param("session_type");
        if (!type.equals("app") && !type.equals("player")) return Reply.fail("Unknown session_type " + type);
        if (req.param("action").equals("start")) {
            String id = Users.newId("session");
            SESSIONS.put(id, new Session(type, req.param("rguid"), req.param("deviceid"), req.param("app_session_id")));
            JsonObject json = new JsonObject();
            json.addProperty("session_id", id);
            return Reply.json(json);
        }
        Session session = SESSIONS.get(req.param("session_id"));
        if (session == null || !session.type.equals(type)) return Reply.fail("No " + type + " session " + req.param("session_id"));
        if (session.ended != 0) return Reply.fail("Session " + req.param("session_id") + " has ended");
        switch (req.param("action")) {
            case "end":
                session.ended = System.currentTimeMillis();
                return Reply.ok("Session ended");
            case "update":
                session.state = req.param("state");
                if (session.state.equals("pause")) session.ended = System.currentTimeMillis();
                return Reply.ok("Session updated");
            default:
                return Reply.fail("Unknown action " + req.param("action"));
        }
    }

    /**
     * menu: the catalog's menu rows offered in any language of "l"; discover: per language of "l"
     * (all when empty), the categories that have albums in it.
     */
    private static Reply navigationMenu(Req req) {
        List<String> codes = Catalog.codes(req.param("l"));
        JsonArray menu = new JsonArray();
        for (JsonObject row : Catalog.rows("menus")) {
            boolean offered = codes.isEmpty();
            for (String code : codes) offered |= Catalog.list(row, "langs").contains(code);
            if (!offered) continue;
            JsonObject json = new JsonObject();
            for (String field : new String[]{"title", "genre", "icon", "api", "tag"}) {
                json.addProperty(field, Catalog.str(row, field));
            }
            menu.add(json);
        }
        JsonArray discover = new JsonArray();
        for (JsonObject language : Catalog.rows("languages")) {
            String code = Catalog.str(language, "code");
            if (!codes.isEmpty() && !codes.contains(code)) continue;
            for (JsonObject category : Catalog.rows("categories")) {
                for (JsonObject album : Catalog.rows("albums")) {
                    if (Catalog.str(album, "lang").equals(code)
                            && Catalog.list(album, "categories").contains(Catalog.str(category, "id"))) {
                        JsonObject json = new JsonObject();
                        json.addProperty("title", Catalog.str(category, "title"));
                        json.addProperty("categoryid", Catalog.str(category, "id"));
                        json.addProperty("lang", code);
                        discover.add(json);
                        break;
                    }
                }
            }
        }
        JsonObject json = new JsonObject();
        json.add("menu", menu);
        json.add("discover", discover);
        return Reply.json(json);
    }

    /** A signed-in user's token goes with the user, a signed-out device's with the device. */
    private static Reply pushToken(Req req) {
        String token = req.param("playerId");
        if (token.isEmpty()) return Reply.fail("playerId is required");
        if (!req.param("rguid").isEmpty()) {
            Users.User user = Users.byGuid(req.param("rguid"));
            if (user == null) return Reply.fail("No user with this rguid");
            user.pushTokens.add(token);
        } else {
            Users.guest(req.param("deviceid")).pushTokens.add(token);
        }
        return Reply.ok("Token saved");
    }

    private static Reply languagePreference(Req req) {
        if (!req.param("user_id").isEmpty()) {
            Users.User user = Users.byGuid(req.param("user_id"));
            if (user == null) return Reply.fail("No user with this user_id");
            user.lang = req.param("lang");
            user.prefLang = req.param("pref_lang");
            user.displayLang = req.param("display_lang");
        } else {
            Users.Guest guest = Users.guest(req.param("device_id"));
            guest.lang = req.param("lang");
            guest.prefLang = req.param("pref_lang");
            guest.displayLang = req.param("display_lang");
        }
        return Reply.ok("Language preference saved");
    }

    /** The catalog's geoip row whose IPv4 network holds the address, or null. */
    static JsonObject location(InetAddress address) {
        if (!(address instanceof Inet4Address)) return null;
        int ip = toInt(address.getAddress());
        for (JsonObject row : Catalog.rows("geoip")) {
            String[] net = Catalog.str(row, "net").split("/");
            int bits = Integer.parseInt(net[1]);
            int mask = bits == 0 ? 0 : -1 << (32 - bits);
            try {
                if ((toInt(InetAddress.getByName(net[0]).getAddress()) & mask) == (ip & mask)) return row;
            } catch (Exception e) {
                throw new IllegalStateException("Bad geoip net " + Catalog.str(row, "net"), e);
            }
        }
        return null;
    }

    private static int toInt(byte[] bytes) {
        return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
    }

    /**
     * A Firebase custom token (a JWT whose "uid" is the rguid) for the app's FirebaseAuth sign-in,
     * signed with this run's secret.
     */
    static String firebaseToken(Users.User user) {
        try {
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            JsonObject header = new JsonObject();
            // Firebase's own custom tokens are RS256-signed with a service account's private key
            // and carry iss, sub and aud claims beside uid, iat and exp; this stub signs with
            // HS256 under a random per-run secret and sets only uid, iat and exp, so Firebase Auth
            // would not accept the token.
            header.addProperty("alg", "HS256");
            header.addProperty("typ", "JWT");
            long now = System.currentTimeMillis() / 1000;
            JsonObject claims = new JsonObject();
            claims.addProperty("uid", user.rguid);
            claims.addProperty("iat", now);
            claims.addProperty("exp", now + 3600);
            String unsigned = base64.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                    + base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(TOKEN_SECRET, "HmacSHA256"));
            return unsigned + "." + base64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonArray keyValues(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        for (JsonObject row : rows) {
            JsonObject json = new JsonObject();
            json.addProperty("key", Catalog.str(row, "code"));
            json.addProperty("val", Catalog.str(row, "name"));
            array.add(json);
        }
        return array;
    }

    private static JsonArray strings(Set<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) array.add(value);
        return array;
    }
}
