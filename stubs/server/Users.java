/*
 * Stand-in for the app's backend: the people who use the app, kept in memory for one server run.
 * A User signs up through the app (register_app.php); a Guest is a signed-out device, known by its
 * device id, whose language and onboarding choices the server keeps too. Everything the answers
 * report about users (favourites, votes, playlists, friends, queue, comments, dedications,
 * downloads, plays, devices, inbox notices) is recorded here by the area that handles the action.
 */
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Users {

    public static final class User {
        public final String rguid;
        public final String userId;
        public final long registered = System.currentTimeMillis();
        public String email = "";
        public String password = "";
        public String username = "";
        public String name = "";
        public String gender = "";
        public String country = "";
        public String dob = "";
        public String profileImg = "";
        public String zip = "";
        /** "RALRORIX", "Google" or "FB", and the id the source gave the user. */
        public String source = "";
        public String sourceId = "";

        /** Music languages (codes, comma separated), preferred and display language, talk languages. */
        public String lang = "";
        public String prefLang = "";
        public String displayLang = "";
        public String talkLang = "";
        /** Music onboarding state: 0 until the user saved the onboarding artists. */
        public int onboarding;
        /** Whether the user saved talk onboarding preferences. */
        public boolean onboard;
        /** Talk topics (category ids, comma separated) and the artists picked at music onboarding (ids). */
        public String talkTopics = "";
        public final Set<String> onboardArtists = new LinkedHashSet<>();

        public final Set<String> favAlbums = new LinkedHashSet<>();
        public final Set<String> favPlaylists = new LinkedHashSet<>();
        public final Set<String> favPrograms = new LinkedHashSet<>();
        /** Followed artists, by profile GUID. */
        public final Set<String> favArtists = new LinkedHashSet<>();
        public final Set<String> songUps = new LinkedHashSet<>();
        public final Set<String> songDowns = new LinkedHashSet<>();
        public final Set<String> episodeUps = new LinkedHashSet<>();
        public final Set<String> episodeDowns = new LinkedHashSet<>();
        public final List<Playlist> playlists = new ArrayList<>();

        /** Friends and friend requests, by rguid; users this user follows. */
        public final Set<String> friends = new LinkedHashSet<>();
        public final Set<String> requestsIn = new LinkedHashSet<>();
        public final Set<String> requestsOut = new LinkedHashSet<>();
        public final Set<String> following = new LinkedHashSet<>();
        /** Users this user blocked, by rguid. */
        public final Set<String> blocked = new LinkedHashSet<>();

        /** The player queue (song ids), what was played, what was downloaded (song ids). */
        public final List<String> queue = new ArrayList<>();
        public final List<Play> plays = new ArrayList<>();
        public final Set<String> downloads = new LinkedHashSet<>();

        /** Devices activated for downloads (premium only, so none for the free users here). */
        public final List<Device> devices = new ArrayList<>();
        /** Push tokens registered through addOneSignalId. */
        public final Set<String> pushTokens = new LinkedHashSet<>();

        /** Privacy settings: profile public, and who sees playlists, favourites, listening (1 = everyone). */
        public boolean showMain;
        public int showPl = 1;
        public int showFav = 1;
        public int showListen = 1;

        /** The user's own inbox entries (friend requests, dedications, follows...), newest last. */
        public final List<Notice> notices = new ArrayList<>();

        User(String rguid, String userId) {
            this.rguid = rguid;
            this.userId = userId;
        }
    }

    /** A signed-out device. */
    public static final class Guest {
        public final String deviceId;
        public String lang = "";
        public String prefLang = "";
        public String displayLang = "";
        public String talkLang = "";
        public String talkTopics = "";
        public int onboarding;
        public boolean onboard;
        public final Set<String> pushTokens = new LinkedHashSet<>();

        Guest(String deviceId) {
            this.deviceId = deviceId;
        }
    }

    /** A user's own playlist. */
    public static final class Playlist {
        public final String id;
        public final String owner;
        public final long created = System.currentTimeMillis();
        public String name;
        public final List<String> songs = new ArrayList<>();

        Playlist(String id, String owner, String name) {
            this.id = id;
            this.owner = owner;
            this.name = name;
        }
    }

    public static final class Comment {
        public final String id;
        public final String postId;
        public final String serviceId;
        public final String author;
        public final long time = System.currentTimeMillis();
        /** "P" for a comment on the post, else the id of the comment it replies to. */
        public String parentId = "P";
        public String text;
        public final Set<String> ups = new LinkedHashSet<>();
        public final Set<String> downs = new LinkedHashSet<>();
        public final Set<String> reports = new LinkedHashSet<>();

        public Comment(String postId, String serviceId, String author, String text) {
            this.id = newId("comment");
            this.postId = postId;
            this.serviceId = serviceId;
            this.author = author;
            this.text = text;
        }
    }

    public static final class Dedication {
        public final String id;
        public final String from;
        public final String to;
        public final String songId;
        public final long time = System.currentTimeMillis();
        public String message;
        public boolean hidden;
        /** The lyric card the dedication carries (DedicationApi), "" for none. */
        public String cardId = "";

        public Dedication(String from, String to, String songId, String message) {
            this.id = newId("dedication");
            this.from = from;
            this.to = to;
            this.songId = songId;
            this.message = message;
        }
    }

    public static final class Play {
        public final String songId;
        public final String source;
        public final String sourceId;
        public final long time = System.currentTimeMillis();

        public Play(String songId, String source, String sourceId) {
            this.songId = songId;
            this.source = source;
            this.sourceId = sourceId;
        }
    }

    public static final class Device {
        public final String token;
        public final long added = System.currentTimeMillis();
        public String name = "";
        public String model = "";
        public String version = "";

        public Device(String token) {
            this.token = token;
        }
    }

    /**
     * An inbox entry (InboxMessage): type is its pNotifyType (1-3 and 9 friends, 4 friend request,
     * 5 dedication, others a link), link what it opens.
     */
    public static final class Notice {
        public final int type;
        public final String title;
        public final String text;
        public final String image;
        public final String link;
        public final String sourceType;
        public final String sourceId;
        public final long time = System.currentTimeMillis();

        public Notice(int type, String title, String text, String image, String link, String sourceType, String sourceId) {
            this.type = type;
            this.title = title;
            this.text = text;
            this.image = image;
            this.link = link;
            this.sourceType = sourceType;
            this.sourceId = sourceId;
        }
    }

    private static final Map<String, User> BY_GUID = new LinkedHashMap<>();
    private static final Map<String, Guest> GUESTS = new HashMap<>();
    private static final Map<String, Integer> COUNTERS = new HashMap<>();
    public static final List<Comment> COMMENTS = new ArrayList<>();
    public static final List<Dedication> DEDICATIONS = new ArrayList<>();

    private Users() {
    }

    /** A new id of a kind, counting from 1 per kind ("user" ids start at 1001). */
    public static String newId(String kind) {
        int next = COUNTERS.getOrDefault(kind, kind.equals("user") ? 1000 : 0) + 1;
        COUNTERS.put(kind, next);
        return String.valueOf(next);
    }

    public static User create() {
        User user = new User(UUID.randomUUID().toString().replace("-", ""), newId("user"));
        BY_GUID.put(user.rguid, user);
        return user;
    }

    /** The user with this rguid, or null. */
    public static User byGuid(String rguid) {
        return BY_GUID.get(rguid);
    }

    /** The user with this email (without case), or null. */
    public static User byEmail(String email) {
        for (User user : BY_GUID.values()) {
            if (user.email.toLowerCase(Locale.ROOT).equals(email.toLowerCase(Locale.ROOT))) return user;
        }
        return null;
    }

    public static List<User> all() {
        return new ArrayList<>(BY_GUID.values());
    }

    /** The signed-out device with this id, made on first contact. */
    public static Guest guest(String deviceId) {
        return GUESTS.computeIfAbsent(deviceId, Guest::new);
    }
}
