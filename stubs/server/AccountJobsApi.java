/*
 * Stand-in for the app's backend: onboarding, profile, privacy, blocking, sign-out and devices
 * - what the onboarding screens, the sign-in fragments, the profile screens,
 * utils/Helper's sign-out and ManageDeviceActivity / OfflineHelper call:
 *   getOnBoardMenuList        api1/onboard-menu (GET)                          the artist kinds to pick from
 *   getOnBoardArtistsList     api1/onboard-artist                              artists of the picked kinds and languages
 *   getOnBoardSaveArtistList  api1/onboard-saveartist                          the picked artists; onboarding done
 *   getTalkOnBoard            www/elastic/onboard_category_lang.php            talk languages and topics, and the saved ones
 *   setTalkOnBoardPreference  www/elastic/add_ralrorix_talk_preference_app.php the chosen talk languages and topics
 *   updateProfileDetails      svc/update_profile_v2.php                        name, username, dob, email, gender...
 *   updateProfileImage        svc/update_profileimg.php (multipart)            a new profile picture
 *   updateProfile             svc/update_profile_data_img.php (multipart)      year of birth and/or a profile picture
 *   (uploaded pictures)       cdn.music.example/profile/...                    served back as uploaded
 *   getPriceList              svc/cc_pay/pricelist.php                         the plans' prices in the caller's country
 *   getManageDetails          www/elastic/ralrorix_user_update_settings.php   who sees playlists, favourites, listening
 *   getFriendsDetailsAPI      api1/friendslist (users=blockedfriends)          the users this user blocked
 *   getFriendRequest          api1/sendfriend-request (block=1 / block=0)      block and unblock a user
 *   userSignOutDetail         svc/logout_device.php                            this device signs out
 *   addDevice                 svc/inapp.php                                    this device takes a device slot
 *   deactivateThisDevice      svc/ralrorix_in_app_device_deactive.php          this device gives its slot up
 *   deactivateOtherDevice     svc/ralrorix_device_inactive.php                 another device's slot is freed
 * A device slot is only the record ManageDeviceActivity lists; what the app does with it depends
 * on its own premium state, and nothing here changes a user's (free) subscription.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class AccountJobsApi {

    /** A device signing out (logout_device.php), kept as the record of the user's sign-outs. */
    public static final class SignOut {
        public final String rguid;
        public final String deviceToken;
        public final long time = System.currentTimeMillis();

        SignOut(String rguid, String deviceToken) {
            this.rguid = rguid;
            this.deviceToken = deviceToken;
        }
    }

    public static final List<SignOut> SIGN_OUTS = new ArrayList<>();
    /** Uploaded profile pictures by their path on the image host: content type and bytes. */
    private static final Map<String, Req.Part> PICTURES = new HashMap<>();

    private AccountJobsApi() {
    }

    public static void register() {
        Api.route(Hosts.API_ONE, "onboard-menu", AccountJobsApi::onboardMenus);
        Api.route(Hosts.API_ONE, "onboard-artist", AccountJobsApi::onboardArtists);
        Api.route(Hosts.API_ONE, "onboard-saveartist", AccountJobsApi::saveOnboardArtists);
        Api.route(Hosts.WWW, "elastic/onboard_category_lang.php", AccountJobsApi::talkOnboard);
        Api.route(Hosts.WWW, "elastic/add_ralrorix_talk_preference_app.php", AccountJobsApi::saveTalkOnboard);
        Api.route(Hosts.SERVICE, "svc/update_profile_v2.php", AccountJobsApi::updateProfile);
        Api.route(Hosts.SERVICE, "svc/update_profileimg.php", AccountJobsApi::updatePicture);
        Api.route(Hosts.SERVICE, "svc/update_profile_data_img.php", AccountJobsApi::updateYearAndPicture);
        Api.route(Hosts.IMAGES[0], "profile/*", AccountJobsApi::picture);
        Api.route(Hosts.SERVICE, "svc/cc_pay/pricelist.php", AccountJobsApi::prices);
        Api.route(Hosts.WWW, "elastic/ralrorix_user_update_settings.php", AccountJobsApi::privacy);
        Api.route(Hosts.API_ONE, "friendslist", "users", "blockedfriends", AccountJobsApi::blockedUsers);
        Api.route(Hosts.API_ONE, "sendfriend-request", "block", "1", AccountJobsApi::block);
        Api.route(Hosts.API_ONE, "sendfriend-request", "block", "0", AccountJobsApi::unblock);
        Api.route(Hosts.SERVICE, "svc/logout_device.php", AccountJobsApi::signOut);
        Api.route(Hosts.SERVICE, "svc/inapp.php", AccountJobsApi::addDevice);
        Api.route(Hosts.SERVICE, "svc/ralrorix_in_app_device_deactive.php", AccountJobsApi::deactivateThisDevice);
        Api.route(Hosts.SERVICE, "svc/ralrorix_device_inactive.php", AccountJobsApi::deactivateOtherDevice);
    }

    /* MUSIC ONBOARDING */

    /**
     * OnBoardMenuActivity's tags (data/MoodItems): one per kind of artist (cast type, gods left
     * out) that has artists in a language of "l" (any language when empty).
     */
    private static Reply onboardMenus(Req req) {
        List<String> codes = Catalog.codes(req.param("l"));
        JsonObject castTypes = Catalog.object("cast_types");
        JsonArray menus = new JsonArray();
        for (String type : castTypes.keySet()) {
            if (type.equals("D") || onboardingArtists(Arrays.asList(type), codes).isEmpty()) continue;
            JsonObject json = new JsonObject();
            String name = castTypes.get(type).getAsString();
            json.addProperty("title", name + (name.endsWith("s") ? "es" : "s"));
            json.addProperty("type", type);
            json.addProperty("isfilter", 1);
            json.addProperty("api", "onboard-artist");
            menus.add(json);
        }
        JsonObject json = new JsonObject();
        json.add("menus", menus);
        return Reply.json(json);
    }

    /**
     * data: the picked tags as the app joins them ("{...},{...}"); the artists (data/Artist) of
     * their kinds in the languages of "l".
     */
    private static Reply onboardArtists(Req req) {
        JsonArray menus = jsonArray("[" + req.param("data") + "]");
        if (menus == null || menus.size() == 0) return Reply.error(400, "No onboarding menu picked");
        List<String> types = new ArrayList<>();
        for (JsonElement menu : menus) types.add(Catalog.str(menu.getAsJsonObject(), "type"));
        JsonArray artists = new JsonArray();
        for (JsonObject artist : onboardingArtists(types, Catalog.codes(req.param("l")))) artists.add(Shapes.artist(artist));
        return Reply.json(artists);
    }

    private static List<JsonObject> onboardingArtists(List<String> types, List<String> codes) {
        List<JsonObject> artists = new ArrayList<>();
        for (JsonObject artist : Catalog.rows("artists")) {
            if (types.contains(Catalog.str(artist, "cast"))
                    && (codes.isEmpty() || codes.contains(Catalog.str(artist, "lang")))) {
                artists.add(artist);
            }
        }
        return artists;
    }

    /** ip (rguid), data: the picked artists (data/Artist JSON array); the user's onboarding is done. */
    private static Reply saveOnboardArtists(Req req) {
        Users.User user = Users.byGuid(req.param("ip"));
        if (user == null) return Reply.fail("No user with this rguid");
        JsonArray artists = jsonArray(req.param("data"));
        if (artists == null || artists.size() == 0) return Reply.fail("No artist picked");
        Set<String> ids = new LinkedHashSet<>();
        for (JsonElement artist : artists) {
            String id = Catalog.str(artist.getAsJsonObject(), "artistId");
            if (Catalog.row("artists", id) == null) return Reply.fail("Unknown artist " + id);
            ids.add(id);
        }
        user.onboardArtists.clear();
        user.onboardArtists.addAll(ids);
        user.onboarding = 1;
        return Reply.ok("Your " + ids.size() + " artists are saved");
    }

    /* TALK ONBOARDING */

    /**
     * lang_list: the languages that have talk programmes, each with its topics (", " separated
     * ids, as OnBoardTalkActivity.OnLanguageChanged splits them); category: every topic.
     * lang_pref / cat_pref: what the user (user_id) or device (device_id) saved, else the music
     * languages they chose; empty for a caller the URL does not name.
     */
    private static Reply talkOnboard(Req req) {
        JsonArray languages = new JsonArray();
        for (JsonObject language : Catalog.rows("languages")) {
            Set<String> topics = new LinkedHashSet<>();
            for (JsonObject program : Catalog.rows("programs")) {
                if (Catalog.str(program, "lang").equals(Catalog.str(language, "code"))) topics.add(Catalog.str(program, "category"));
            }
            if (topics.isEmpty()) continue;
            JsonObject json = new JsonObject();
            json.addProperty("lang", Catalog.str(language, "code"));
            json.addProperty("lang_name", Catalog.str(language, "name"));
            json.addProperty("category", String.join(", ", topics));
            languages.add(json);
        }
        JsonArray topics = new JsonArray();
        for (JsonObject category : Catalog.rows("talk_categories")) {
            String id = Catalog.str(category, "id");
            JsonObject json = new JsonObject();
            json.addProperty("vendor_feed_cat_id", id);
            json.addProperty("cat_name", Catalog.str(category, "name"));
            json.addProperty("cat_seo_url", Catalog.str(category, "name").toLowerCase(Locale.ROOT).replace(' ', '-'));
            json.addProperty("cat_img", Shapes.image("talk-category", id, 300));
            topics.add(json);
        }
        String languagePref = "";
        String topicPref = "";
        if (!req.param("user_id").isEmpty()) {
            Users.User user = Users.byGuid(req.param("user_id"));
            if (user == null) return Reply.fail("No user with this user_id");
            languagePref = user.talkLang.isEmpty() ? user.lang : user.talkLang;
            topicPref = user.talkTopics;
        } else if (!req.param("device_id").isEmpty()) {
            Users.Guest guest = Users.guest(req.param("device_id"));
            languagePref = guest.talkLang.isEmpty() ? guest.lang : guest.talkLang;
            topicPref = guest.talkTopics;
        }
        JsonObject json = new JsonObject();
        json.addProperty("lang_pref", languagePref);
        json.addProperty("cat_pref", topicPref);
        json.add("lang_list", languages);
        json.add("category", topics);
        return Reply.json(json);
    }

    /** userid or device_id, slang (language codes), cat_id (topic ids): kept for the talk home. */
    private static Reply saveTalkOnboard(Req req) {
        List<String> languages = Catalog.codes(req.param("slang"));
        List<String> topics = Catalog.codes(req.param("cat_id"));
        if (languages.isEmpty() || topics.isEmpty()) return Reply.fail("Pick talk languages and topics");
        for (String code : languages) {
            if (Catalog.language(code) == null) return Reply.fail("Unknown language " + code);
        }
        for (String topic : topics) {
            if (Catalog.row("talk_categories", topic) == null) return Reply.fail("Unknown topic " + topic);
        }
        if (!req.param("userid").isEmpty()) {
            Users.User user = Users.byGuid(req.param("userid"));
            if (user == null) return Reply.fail("No user with this userid");
            user.talkLang = String.join(",", languages);
            user.talkTopics = String.join(",", topics);
            user.onboard = true;
        } else if (!req.param("device_id").isEmpty()) {
            Users.Guest guest = Users.guest(req.param("device_id"));
            guest.talkLang = String.join(",", languages);
            guest.talkTopics = String.join(",", topics);
            guest.onboard = true;
        } else {
            return Reply.fail("userid or device_id is required");
        }
        return Reply.ok("Talk preferences saved");
    }

    /* PROFILE */

    /**
     * user_id and the fields sent (name, username, dob, email, gender, cc, zip): {"Ralrorix_User":
     * {status, msg}}, as EditProfileActivity and RegistrationCompleteFragment read it. An email
     * must be valid and not another user's.
     */
    private static Reply updateProfile(Req req) {
        Users.User user = Users.byGuid(req.param("user_id"));
        if (user == null) return profileReply("0", "No user with this user_id");
        if (req.has("email") && !req.param("email").equalsIgnoreCase(user.email)) {
            String email = req.param("email").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return profileReply("0", "Enter a valid email address");
            if (Users.byEmail(email) != null) return profileReply("0", "This email is already registered");
            user.email = email;
        }
        if (req.has("dob") && !req.param("dob").isEmpty()) {
            if (!req.param("dob").matches("(19|20)\\d\\d(-\\d\\d-\\d\\d)?")) return profileReply("0", "Enter a valid year of birth");
            user.dob = req.param("dob");
        }
        if (req.has("name")) {
            if (req.param("name").trim().isEmpty()) return profileReply("0", "The name cannot be empty");
            user.name = req.param("name").trim();
        }
        if (req.has("username") && !req.param("username").trim().isEmpty()) user.username = req.param("username").trim();
        if (req.has("gender")) user.gender = req.param("gender");
        if (!req.param("cc").isEmpty()) user.country = req.param("cc");
        if (req.has("zip")) user.zip = req.param("zip");
        return profileReply("1", "Your profile is updated");
    }

    private static Reply profileReply(String status, String msg) {
        JsonObject json = new JsonObject();
        json.add("Ralrorix_User", Reply.status(status, msg));
        return Reply.json(json);
    }

    /** uid, profileImg (file): {"Ralrorix_User":[{profileImg, msg}]}; an unknown uid is a 404. */
    private static Reply updatePicture(Req req) {
        Map<String, Req.Part> parts = req.multipart();
        Users.User user = Users.byGuid(Req.text(parts, "uid"));
        if (user == null) return Reply.notFound("No user with this uid");
        Req.Part file = parts.get("profileImg");
        if (file == null || file.fileName == null || file.data.length == 0) return Reply.error(400, "profileImg is required");
        user.profileImg = storePicture(user, file);
        JsonObject entry = new JsonObject();
        entry.addProperty("profileImg", user.profileImg);
        entry.addProperty("msg", "Your profile picture is updated");
        JsonArray entries = new JsonArray();
        entries.add(entry);
        JsonObject json = new JsonObject();
        json.add("Ralrorix_User", entries);
        return Reply.json(json);
    }

    /**
     * uid, dob (a year, may be empty), profileImg (file, optional): {status, msg, profileImg} with
     * the user's picture after the update (PersonalizeFragment stores it); an unknown uid is a 404.
     */
    private static Reply updateYearAndPicture(Req req) {
        Map<String, Req.Part> parts = req.multipart();
        Users.User user = Users.byGuid(Req.text(parts, "uid"));
        if (user == null) return Reply.notFound("No user with this uid");
        String year = Req.text(parts, "dob");
        if (!year.isEmpty() && !year.matches("(19|20)\\d\\d")) return Reply.error(400, "dob must be a year");
        Req.Part file = parts.get("profileImg");
        boolean picture = file != null && file.fileName != null && file.data.length > 0;
        if (year.isEmpty() && !picture) return Reply.error(400, "Send a year of birth or a profile picture");
        if (!year.isEmpty()) user.dob = year;
        if (picture) user.profileImg = storePicture(user, file);
        JsonObject json = Reply.status("1", "Your profile is updated");
        json.addProperty("profileImg", user.profileImg);
        return Reply.json(json);
    }

    /** Keeps the picture and answers its URL on the image host. */
    private static String storePicture(Users.User user, Req.Part file) {
        String extension = file.fileName.contains(".") ? file.fileName.substring(file.fileName.lastIndexOf('.')) : ".jpg";
        String path = "profile/" + user.userId + "-" + Users.newId("picture") + extension.toLowerCase(Locale.ROOT);
        PICTURES.put(path, file);
        return "https://" + Hosts.IMAGES[0] + "/" + path;
    }

    private static Reply picture(Req req) {
        Req.Part file = PICTURES.get(req.path);
        if (file == null) return Reply.notFound("No picture " + req.path);
        return Reply.bytes(file.contentType == null ? "image/jpeg" : file.contentType, file.data);
    }

    /**
     * cc, userid: the monthly and yearly plans in the country's currency (catalog "plans", else
     * "default"); the yearly discount is what a year costs against twelve months.
     */
    private static Reply prices(Req req) {
        JsonObject plans = Catalog.object("plans");
        JsonObject plan = plans.has(req.param("cc")) ? plans.getAsJsonObject(req.param("cc")) : plans.getAsJsonObject("default");
        double monthly = plan.get("monthly").getAsDouble();
        double yearly = plan.get("yearly").getAsDouble();
        double special = plan.get("yearly_special").getAsDouble();
        double yearPrice = special > 0 ? special : yearly;
        int discount = (int) Math.round((monthly * 12 - yearPrice) * 100 / (monthly * 12));

        JsonObject month = new JsonObject();
        month.addProperty("currency", Catalog.str(plan, "currency"));
        month.addProperty("price", monthly);
        month.addProperty("discount_percent", "0");
        month.addProperty("has_discount", false);
        JsonObject year = new JsonObject();
        year.addProperty("currency", Catalog.str(plan, "currency"));
        year.addProperty("price", yearly);
        year.addProperty("special_price", special);
        year.addProperty("discount_percent", String.valueOf(discount));
        year.addProperty("has_discount", discount > 0);
        JsonObject json = new JsonObject();
        json.add("monthly", month);
        json.add("yearly", year);
        return Reply.json(json);
    }

    /* PRIVACY AND BLOCKED USERS */

    /**
     * rguid, showpl, showfav, showlisten (1 everyone, 0 nobody, 2 friends), showmain ("1" =
     * private): read back in user-preference-v2.
     */
    private static Reply privacy(Req req) {
        Users.User user = Users.byGuid(req.param("rguid"));
        if (user == null) return Reply.fail("No user with this rguid");
        for (String mode : new String[]{"showpl", "showfav", "showlisten"}) {
            if (!req.param(mode).matches("[012]")) return Reply.fail(mode + " must be 0, 1 or 2");
        }
        user.showPl = Integer.parseInt(req.param("showpl"));
        user.showFav = Integer.parseInt(req.param("showfav"));
        user.showListen = Integer.parseInt(req.param("showlisten"));
        user.showMain = req.param("showmain").equals("1");
        return Reply.ok("Your privacy settings are saved");
    }

    /** userid: {"blockedfriends": [data/FriendProfile]}, in the order they were blocked. */
    private static Reply blockedUsers(Req req) {
        Users.User user = Users.byGuid(req.param("userid"));
        if (user == null) return Reply.fail("No user with this userid");
        JsonArray blocked = new JsonArray();
        for (String rguid : user.blocked) {
            Users.User other = Users.byGuid(rguid);
            JsonObject json = new JsonObject();
            json.addProperty("id", other.userId);
            json.addProperty("name", other.name);
            json.addProperty("dpname", other.username);
            json.addProperty("profileImg", other.profileImg);
            json.addProperty("userid", other.rguid);
            json.addProperty("isfriend", 0);
            json.addProperty("type", "");
            blocked.add(json);
        }
        JsonObject json = new JsonObject();
        json.add("blockedfriends", blocked);
        return Reply.json(json);
    }

    /** inviter blocks invitee: they stop being friends, following and asking each other. */
    private static Reply block(Req req) {
        Users.User user = Users.byGuid(req.param("inviter"));
        Users.User other = Users.byGuid(req.param("invitee"));
        if (user == null || other == null || user == other) return friendReply(0, "No such user");
        user.blocked.add(other.rguid);
        for (Users.User[] pair : new Users.User[][]{{user, other}, {other, user}}) {
            pair[0].friends.remove(pair[1].rguid);
            pair[0].following.remove(pair[1].rguid);
            pair[0].requestsIn.remove(pair[1].rguid);
            pair[0].requestsOut.remove(pair[1].rguid);
        }
        return friendReply(1, other.name + " is blocked");
    }

    private static Reply unblock(Req req) {
        Users.User user = Users.byGuid(req.param("inviter"));
        Users.User other = Users.byGuid(req.param("invitee"));
        if (user == null || other == null || !user.blocked.remove(other.rguid)) return friendReply(0, "This user is not blocked");
        return friendReply(1, other.name + " is unblocked");
    }

    /** The friend endpoint's answer: status and statusMsg, as the friends screens read it. */
    private static Reply friendReply(int status, String msg) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("statusMsg", msg);
        return Reply.json(json);
    }

    /* SIGN OUT AND DEVICES */

    /** rguid, devicetoken, dtype: the sign-out is recorded; an unknown rguid is refused. */
    private static Reply signOut(Req req) {
        Users.User user = Users.byGuid(req.param("rguid"));
        if (user == null) return Reply.fail("No user with this rguid");
        SIGN_OUTS.add(new SignOut(user.rguid, req.param("devicetoken")));
        return Reply.ok("Signed out");
    }

    /**
     * rguid, devicetoken, devicename, devicemodel, deviceversion: {status, statusmsg}; "1" when
     * the device holds a slot (already, or now that one was free), "0" when all max_device_count
     * slots are taken.
     */
    private static Reply addDevice(Req req) {
        Users.User user = Users.byGuid(req.param("rguid"));
        if (user == null) return deviceReply("0", "No user with this rguid");
        String token = req.param("devicetoken");
        if (token.isEmpty()) return deviceReply("0", "devicetoken is required");
        if (device(user, token) != null) return deviceReply("1", "This device is already active");
        int limit = Catalog.config().get("max_device_count").getAsInt();
        if (user.devices.size() >= limit) return deviceReply("0", "All " + limit + " devices are active: deactivate one first");
        Users.Device device = new Users.Device(token);
        device.name = req.param("devicename");
        device.model = req.param("devicemodel");
        device.version = req.param("deviceversion");
        user.devices.add(device);
        return deviceReply("1", device.model + " is added");
    }

    /** user_id, dtoken: this device gives its slot up. */
    private static Reply deactivateThisDevice(Req req) {
        Users.User user = Users.byGuid(req.param("user_id"));
        if (user == null) return deviceReply("0", "No user with this user_id");
        Users.Device device = device(user, req.param("dtoken"));
        if (device == null) return deviceReply("0", "This device is not active");
        user.devices.remove(device);
        return deviceReply("1", "This device is deauthorized");
    }

    /** rguid, dtoken: another of the user's devices loses its slot. */
    private static Reply deactivateOtherDevice(Req req) {
        Users.User user = Users.byGuid(req.param("rguid"));
        if (user == null) return deviceReply("0", "No user with this rguid");
        Users.Device device = device(user, req.param("dtoken"));
        if (device == null) return deviceReply("0", "No such device");
        user.devices.remove(device);
        return deviceReply("1", device.model + " is deactivated");
    }

    private static Users.Device device(Users.User user, String token) {
        for (Users.Device device : user.devices) {
            if (device.token.equals(token)) return device;
        }
        return null;
    }

    private static Reply deviceReply(String status, String msg) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("statusmsg", msg);
        return Reply.json(json);
    }

    /* PARSING */

    private static JsonArray jsonArray(String text) {
        try {
            JsonElement json = JsonParser.parseString(text);
            return json.isJsonArray() ? json.getAsJsonArray() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
