/*
 * Stand-in for the app's backend: My Ralrorix and friends, computed from what the
 * users did (Users) and the catalog:
 *   getMyRalrorixHome          api1/myraaga-home-v2   the counts and recent plays of the My Ralrorix home
 *   getMyRalrorixSvc           api1/myraaga-page      one list of the user's library, by svc
 *   getFriendsDetailsAPI       api1/friendslist       friends, followers or following; with
 *                                                     fuid, that user's profile as the viewer may see it
 *   getSuggestedUser           api1/suggestlist       people the user may know
 *   getFriendRequest           api1/sendfriend-request   request, accept, follow/unfollow (blocking and the
 *                                                     blocked list are AccountJobsApi's)
 *   pendingFriendRequestsAPI   api1/pendinglist       requests waiting for the user's answer
 *   getFbAutoFriendRequest     api1/fbautofriends-v2  befriends the Facebook friends who use the app
 * People are data/FriendProfile rows whose isfriend says what they are to the viewer: 1 friend,
 * 0 nobody, 3 the viewer asked them, 2 they asked the viewer, 4 the viewer.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class SocialApi {

    /** The friend request link AcceptFriendRequestActivity and HomeActivity read. */
    private static final String REQUEST_LINK = "https://www.musicsite.example/friendrequest";

    private SocialApi() {
    }

    public static void register() {
        Api.route(Hosts.API_ONE, "myraaga-home-v2", SocialApi::home);
        Api.route(Hosts.API_ONE, "myraaga-page", SocialApi::library);
        Api.route(Hosts.API_ONE, "friendslist", SocialApi::people);
        Api.route(Hosts.API_ONE, "suggestlist", SocialApi::suggestions);
        Api.route(Hosts.API_ONE, "sendfriend-request", SocialApi::friendRequest);
        Api.route(Hosts.API_ONE, "pendinglist", SocialApi::pending);
        Api.route(Hosts.API_ONE, "fbautofriends-v2", SocialApi::facebookFriends);
    }

    /* MY RALRORIX */

    /** MyRalrorixHomeFragment.handleMyRalrorixHomeResponse: the counts and the latest plays. */
    private static Reply home(Req req) {
        Users.User user = Users.byGuid(req.param("ip"));
        if (user == null) return Reply.fail("No user with this rguid");
        JsonObject json = new JsonObject();
        json.addProperty("followingCount", String.valueOf(user.following.size()));
        json.addProperty("followersCount", String.valueOf(followers(user).size()));
        json.addProperty("plCount", String.valueOf(user.playlists.size()));
        json.addProperty("mylikescount", String.valueOf(likes(user).size()));
        json.addProperty("favplCount", String.valueOf(favPlaylists(user).size()));
        json.addProperty("favAlbumsCount", String.valueOf(user.favAlbums.size()));
        json.addProperty("favCastCount", String.valueOf(favArtists(user).size()));
        json.addProperty("showFollowsCount", String.valueOf(user.favPrograms.size()));
        json.add("recentplays", songs(page(recentPlays(user), "5", "1")));
        return Reply.json(json);
    }

    /**
     * The list named by svc, under the key MyRalrorixTabChildFragment and AttachmentActivity read
     * (favPrg answers under "favProgram"). c and p page it (p counts from 1; 0 is the first page too).
     */
    private static Reply library(Req req) {
        Users.User user = Users.byGuid(req.param("ip"));
        if (user == null) return Reply.fail("No user with this rguid");
        String c = req.param("c");
        String p = req.param("p");
        JsonObject json = new JsonObject();
        switch (req.param("svc")) {
            case "playlists": {
                List<Users.Playlist> playlists = new ArrayList<>(user.playlists);
                Collections.reverse(playlists);
                JsonArray array = new JsonArray();
                for (Users.Playlist playlist : page(playlists, c, p)) array.add(Shapes.myPlaylist(playlist, user));
                json.add("playlists", array);
                break;
            }
            case "recentplays":
                json.add("recentplays", songs(page(recentPlays(user), c, p)));
                break;
            case "mylikes":
                json.add("mylikes", songs(page(likes(user), c, p)));
                break;
            case "favAlbums": {
                JsonArray array = new JsonArray();
                for (JsonObject album : page(newestFirst(user.favAlbums, "albums"), c, p)) array.add(Shapes.album(album, user));
                json.add("favAlbums", array);
                break;
            }
            case "favArtists": {
                JsonArray array = new JsonArray();
                for (JsonObject artist : page(favArtists(user), c, p)) array.add(Shapes.artist(artist));
                json.add("favArtists", array);
                break;
            }
            case "favPL": {
                JsonArray array = new JsonArray();
                for (String id : page(favPlaylists(user), c, p)) array.add(publicPlaylist(id, user));
                json.add("favPL", array);
                break;
            }
            case "favPrg": {
                JsonArray array = new JsonArray();
                for (JsonObject program : page(newestFirst(user.favPrograms, "programs"), c, p)) array.add(Charts.program(program));
                json.add("favProgram", array);
                break;
            }
            case "dedicationcard": {
                List<DedicationApi.Card> cards = DedicationApi.cardsOf(user);
                JsonArray array = new JsonArray();
                for (DedicationApi.Card card : page(cards, c, p)) array.add(DedicationApi.lyricCard(card));
                json.add("carddetail", array);
                json.addProperty("carddetail_count", cards.size());
                break;
            }
            default:
                return Reply.fail("Unknown svc " + req.param("svc"));
        }
        return Reply.json(json);
    }

    /** The songs the user played, newest first, each once. */
    private static List<JsonObject> recentPlays(Users.User user) {
        Set<String> seen = new LinkedHashSet<>();
        for (int i = user.plays.size() - 1; i >= 0; i--) seen.add(user.plays.get(i).songId);
        List<JsonObject> songs = new ArrayList<>();
        for (String id : seen) {
            JsonObject song = Catalog.row("songs", id);
            if (song != null) songs.add(song);
        }
        return songs;
    }

    /** The songs the user voted up, newest first. */
    private static List<JsonObject> likes(Users.User user) {
        return newestFirst(user.songUps, "songs");
    }

    /** The followed artists, newest first (favArtists holds profile GUIDs). */
    private static List<JsonObject> favArtists(Users.User user) {
        List<String> guids = new ArrayList<>(user.favArtists);
        Collections.reverse(guids);
        List<JsonObject> artists = new ArrayList<>();
        for (String guid : guids) {
            for (JsonObject artist : Catalog.rows("artists")) {
                if (Catalog.str(artist, "guid").equals(guid)) artists.add(artist);
            }
        }
        return artists;
    }

    /** The favourite playlists that still exist (the catalog's or a user's), newest first. */
    private static List<String> favPlaylists(Users.User user) {
        List<String> ids = new ArrayList<>();
        for (String id : user.favPlaylists) {
            if (Catalog.row("playlists", id) != null || userPlaylist(id) != null) ids.add(id);
        }
        Collections.reverse(ids);
        return ids;
    }

    private static List<JsonObject> newestFirst(Set<String> ids, String kind) {
        List<JsonObject> rows = new ArrayList<>();
        for (String id : ids) {
            JsonObject row = Catalog.row(kind, id);
            if (row != null) rows.add(0, row);
        }
        return rows;
    }

    /** Page p (from 1; 0 and below are page 1) of c items; everything when c is not a number. */
    static <T> List<T> page(List<T> items, String c, String p) {
        int size;
        try {
            size = Integer.parseInt(c);
        } catch (NumberFormatException e) {
            return items;
        }
        int number;
        try {
            number = Math.max(1, Integer.parseInt(p));
        } catch (NumberFormatException e) {
            number = 1;
        }
        int from = Math.min(items.size(), (number - 1) * size);
        return items.subList(from, Math.min(items.size(), from + size));
    }

    private static JsonArray songs(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        for (JsonObject song : rows) array.add(Shapes.song(song));
        return array;
    }

    /** A user's own playlist with this id, or null. */
    private static Users.Playlist userPlaylist(String id) {
        for (Users.User owner : Users.all()) {
            for (Users.Playlist playlist : owner.playlists) {
                if (playlist.id.equals(id)) return playlist;
            }
        }
        return null;
    }

    /**
     * data/Playlist as the plain-Gson lists read it (favourites, a friend's playlists): no "tracks",
     * which these readers take as a song array.
     */
    private static JsonObject publicPlaylist(String id, Users.User viewer) {
        JsonObject json = new JsonObject();
        int fans = 0;
        for (Users.User user : Users.all()) {
            if (user.favPlaylists.contains(id)) fans++;
        }
        JsonObject row = Catalog.row("playlists", id);
        if (row != null) {
            JsonObject curator = Catalog.row("curators", Catalog.str(row, "owner"));
            json.addProperty("permaid", id);
            json.addProperty("plName", Catalog.str(row, "name"));
            json.addProperty("plImg", Shapes.image("playlist", id, 300));
            json.addProperty("plThumb", Shapes.image("playlist", id, 150));
            json.addProperty("plDateTimestamp", Catalog.epochSeconds(Catalog.str(row, "created")));
            json.addProperty("song_count", Catalog.list(row, "songs").size());
            json.addProperty("plUserName", curator == null ? "" : Catalog.str(curator, "name"));
            json.addProperty("plUsrId", Catalog.str(row, "owner"));
            json.addProperty("type", "public");
        } else {
            Users.Playlist playlist = userPlaylist(id);
            Users.User owner = Users.byGuid(playlist.owner);
            json.addProperty("permaid", playlist.id);
            json.addProperty("cId", playlist.id);
            json.addProperty("plName", playlist.name);
            json.addProperty("plImg", Shapes.image("playlist", playlist.id, 300));
            json.addProperty("plThumb", Shapes.image("playlist", playlist.id, 150));
            json.addProperty("plDateTimestamp", playlist.created / 1000);
            json.addProperty("createdDate", (int) (playlist.created / 1000));
            json.addProperty("song_count", playlist.songs.size());
            json.addProperty("plUserName", owner == null ? "" : name(owner));
            json.addProperty("plUserImage", owner == null ? "" : owner.profileImg);
            json.addProperty("plUsrId", owner == null ? "" : owner.userId);
            json.addProperty("plUsrRguid", playlist.owner);
            json.addProperty("type", "public");
        }
        json.addProperty("plFans", String.valueOf(fans));
        json.addProperty("isUsrFav", viewer != null && viewer.favPlaylists.contains(id));
        return json;
    }

    /* FRIENDS */

    /**
     * users = friends | followers | following: that list of the subject (the
     * fuid user, else userid) under the same key, plus friendscount; count limits it and filterid
     * (comma separated ids) leaves people out. With fuid also the subject's profile, favourites
     * and playlists, as far as their privacy lets the viewer see them.
     */
    private static Reply people(Req req) {
        Users.User viewer = user(req.param("userid"));
        if (viewer == null) return Reply.fail("No user with this userid");
        Users.User subject = req.param("fuid").isEmpty() ? viewer : user(req.param("fuid"));
        if (subject == null) return Reply.fail("No user with this fuid");
        String users = req.param("users").isEmpty() ? "friends" : req.param("users");
        List<Users.User> list;
        switch (users) {
            case "friends":
                list = byGuids(subject.friends);
                break;
            case "followers":
                list = followers(subject);
                break;
            case "following":
                list = byGuids(subject.following);
                break;
            default:
                return Reply.fail("Unknown users " + users);
        }
        List<String> filter = Arrays.asList(req.param("filterid").split(","));
        List<Users.User> shown = new ArrayList<>();
        for (Users.User person : list) {
            if (blocks(viewer, person)) continue;
            if (filter.contains(person.userId) || filter.contains(person.rguid)) continue;
            shown.add(person);
        }
        JsonArray array = new JsonArray();
        for (Users.User person : page(shown, req.param("count"), "1")) array.add(profile(person, viewer));
        JsonObject json = new JsonObject();
        json.add(users, array);
        json.addProperty("friendscount", subject.friends.size());
        if (!req.param("fuid").isEmpty()) addProfile(json, subject, viewer);
        return Reply.json(json);
    }

    /** The header FriendsProfileActivity reads, the favourites and the playlists it lists. */
    private static void addProfile(JsonObject json, Users.User subject, Users.User viewer) {
        boolean self = subject == viewer;
        boolean friends = viewer.friends.contains(subject.rguid);
        json.addProperty("userid", subject.rguid);
        json.addProperty("name", name(subject));
        json.addProperty("profileImg", subject.profileImg);
        json.addProperty("fofview", self || blocks(viewer, subject) ? 0 : 1);
        json.addProperty("friendsflag", friends ? 1 : 0);
        json.addProperty("followerflag", subject.following.contains(viewer.rguid) ? 1 : 0);
        json.addProperty("followingflag", viewer.following.contains(subject.rguid) ? 1 : 0);
        json.addProperty("followercount", followers(subject).size());
        json.addProperty("followingcount", subject.following.size());
        json.addProperty("listencount", subject.plays.size());

        boolean favouritesShown = self || visible(subject.showFav, friends);
        JsonArray favorites = new JsonArray();
        if (favouritesShown) {
            for (JsonObject album : newestFirst(subject.favAlbums, "albums")) {
                String id = Catalog.str(album, "id");
                favorites.add(favourite("albums", id, Catalog.str(album, "title"),
                        Shapes.names(Catalog.list(album, "music")), Shapes.image("album", id, 300), ""));
            }
            for (JsonObject artist : favArtists(subject)) {
                String id = Catalog.str(artist, "id");
                favorites.add(favourite("artists", id, Catalog.str(artist, "name"),
                        Catalog.str(Catalog.object("cast_types"), Catalog.str(artist, "cast")),
                        Shapes.image("artist", id, 150), Catalog.str(artist, "lang")));
            }
            for (String id : favPlaylists(subject)) {
                JsonObject playlist = publicPlaylist(id, viewer);
                favorites.add(favourite("playlists", id, playlist.get("plName").getAsString(),
                        playlist.get("song_count").getAsString(), playlist.get("plImg").getAsString(), ""));
            }
        }
        json.add("favorites", favorites);
        json.addProperty("favAlbumsCount", favouritesShown ? subject.favAlbums.size() : 0);
        json.addProperty("favouriteCount", favorites.size());

        JsonArray playlists = new JsonArray();
        if (self || visible(subject.showPl, friends)) {
            for (int i = subject.playlists.size() - 1; i >= 0; i--) {
                playlists.add(publicPlaylist(subject.playlists.get(i).id, viewer));
            }
        }
        json.add("playlists", playlists);
        json.addProperty("plCount", playlists.size());
    }

    /** A privacy setting: 1 lets everyone see, any other value only friends. */
    private static boolean visible(int setting, boolean friends) {
        return setting == 1 || friends;
    }

    /** An entry of "favorites" as data/FavouritesDeserializer reads it. */
    private static JsonObject favourite(String source, String id, String title, String subTitle, String image, String chid) {
        JsonObject json = new JsonObject();
        json.addProperty("source", source);
        json.addProperty("source_id", id);
        json.addProperty("source_title", title);
        json.addProperty("source_sub_title", subTitle);
        json.addProperty("source_img", image);
        json.addProperty("source_chid", chid);
        return json;
    }

    /**
     * Everyone the user is not yet friends with and neither blocked: most friends in common first,
     * then those who listen in the languages of "l", then the newest.
     */
    private static Reply suggestions(Req req) {
        Users.User viewer = Users.byGuid(req.param("userid"));
        if (viewer == null) return Reply.fail("No user with this userid");
        List<String> codes = Catalog.codes(req.param("l"));
        List<Users.User> people = new ArrayList<>();
        for (Users.User person : Users.all()) {
            if (person != viewer && !viewer.friends.contains(person.rguid) && !blocks(viewer, person)) people.add(person);
        }
        people.sort(Comparator.comparingInt((Users.User person) -> -mutualFriends(viewer, person))
                .thenComparingInt(person -> sharesLanguage(person, codes) ? 0 : 1)
                .thenComparingLong(person -> -person.registered));
        JsonArray array = new JsonArray();
        for (Users.User person : people) array.add(profile(person, viewer));
        JsonObject json = new JsonObject();
        json.add("friends", array);
        return Reply.json(json);
    }

    private static int mutualFriends(Users.User a, Users.User b) {
        int count = 0;
        for (String guid : a.friends) {
            if (b.friends.contains(guid)) count++;
        }
        return count;
    }

    private static boolean sharesLanguage(Users.User person, List<String> codes) {
        for (String code : Catalog.codes(person.lang)) {
            if (codes.contains(code)) return true;
        }
        return false;
    }

    /**
     * inviter acts on invitee: accept=1 takes invitee's request, follow=1/0 follows or unfollows,
     * none asks invitee to be friends (accepting at once when invitee had asked too); block=1/0 is
     * AccountJobsApi's. Answers {status, statusMsg}; the invitee finds requests, acceptances and
     * new followers in the inbox. Users who blocked one another cannot connect.
     */
    private static Reply friendRequest(Req req) {
        Users.User inviter = Users.byGuid(req.param("inviter"));
        if (inviter == null) return status(0, "Please sign in again");
        Users.User invitee = user(req.param("invitee"));
        if (invitee == null || invitee == inviter) return status(0, "This user could not be found");
        if (blocks(inviter, invitee)) return status(0, "You can't connect with this user");
        if (req.has("follow")) {
            if (req.param("follow").equals("1")) {
                if (inviter.following.add(invitee.rguid)) {
                    notify(invitee, 2, name(inviter) + " started following you", inviter);
                }
                return status(1, "You are following " + name(invitee));
            }
            inviter.following.remove(invitee.rguid);
            return status(1, "You unfollowed " + name(invitee));
        }
        if (req.param("accept").equals("1")) {
            if (!inviter.requestsIn.contains(invitee.rguid)) return status(0, "There is no friend request from " + name(invitee));
            befriend(inviter, invitee);
            notify(invitee, 1, name(inviter) + " accepted your friend request", inviter);
            return status(1, "You and " + name(invitee) + " are now friends");
        }
        if (inviter.friends.contains(invitee.rguid)) return status(0, "You are already friends with " + name(invitee));
        if (inviter.requestsIn.contains(invitee.rguid)) {
            befriend(inviter, invitee);
            notify(invitee, 1, name(inviter) + " accepted your friend request", inviter);
            return status(1, "You and " + name(invitee) + " are now friends");
        }
        if (!inviter.requestsOut.add(invitee.rguid)) return status(0, "Already Request has been sent");
        invitee.requestsIn.add(inviter.rguid);
        invitee.notices.add(new Users.Notice(4, name(inviter), name(inviter) + " sent you a friend request",
                inviter.profileImg, REQUEST_LINK + "?senderid=" + inviter.rguid + "&sendername=" + encode(name(inviter))
                + "&senderimg=" + encode(inviter.profileImg), "user", inviter.userId));
        return status(1, "Friend request sent to " + name(invitee));
    }

    /** {pending: the people who asked the user to be friends}. */
    private static Reply pending(Req req) {
        Users.User viewer = Users.byGuid(req.param("userid"));
        if (viewer == null) return Reply.fail("No user with this userid");
        JsonArray array = new JsonArray();
        for (Users.User person : byGuids(viewer.requestsIn)) array.add(profile(person, viewer));
        JsonObject json = new JsonObject();
        json.add("pending", array);
        return Reply.json(json);
    }

    /** Helper.fbAutoFriend: the users signed up with one of these Facebook ids become friends. */
    private static Reply facebookFriends(Req req) {
        Users.User viewer = Users.byGuid(req.param("userid"));
        if (viewer == null) return Reply.fail("No user with this userid");
        List<String> ids = Arrays.asList(req.param("fbids").split(","));
        JsonArray array = new JsonArray();
        for (Users.User person : Users.all()) {
            if (person != viewer && person.source.equals("FB") && ids.contains(person.sourceId) && !blocks(viewer, person)) {
                befriend(viewer, person);
                array.add(profile(person, viewer));
            }
        }
        JsonObject json = Reply.status("1", array.size() + " Facebook friends added");
        json.add("friends", array);
        return Reply.json(json);
    }

    private static void befriend(Users.User a, Users.User b) {
        a.friends.add(b.rguid);
        b.friends.add(a.rguid);
        a.requestsIn.remove(b.rguid);
        a.requestsOut.remove(b.rguid);
        b.requestsIn.remove(a.rguid);
        b.requestsOut.remove(a.rguid);
    }

    /** An inbox entry about another user; its link is that user's id, which the inbox opens as a profile. */
    private static void notify(Users.User to, int type, String text, Users.User about) {
        to.notices.add(new Users.Notice(type, name(about), text, about.profileImg, about.userId, "user", about.userId));
    }

    /** Whether either of the two blocked the other. */
    static boolean blocks(Users.User a, Users.User b) {
        return a.blocked.contains(b.rguid) || b.blocked.contains(a.rguid);
    }

    private static List<Users.User> followers(Users.User user) {
        List<Users.User> followers = new ArrayList<>();
        for (Users.User other : Users.all()) {
            if (other.following.contains(user.rguid)) followers.add(other);
        }
        return followers;
    }

    private static List<Users.User> byGuids(Set<String> guids) {
        List<Users.User> users = new ArrayList<>();
        for (String guid : guids) {
            Users.User user = Users.byGuid(guid);
            if (user != null) users.add(user);
        }
        return users;
    }

    /** A user by rguid or by user id (FriendProfile.id, which the profile screens send as fuid). */
    static Users.User user(String id) {
        Users.User user = Users.byGuid(id);
        if (user != null) return user;
        for (Users.User other : Users.all()) {
            if (other.userId.equals(id)) return other;
        }
        return null;
    }

    /** The name others see: the display name, else the user name, else the email's local part. */
    static String name(Users.User user) {
        if (!user.name.isEmpty()) return user.name;
        if (!user.username.isEmpty()) return user.username;
        return user.email.contains("@") ? user.email.substring(0, user.email.indexOf('@')) : user.email;
    }

    /** data/FriendProfile of person, as the viewer sees them. */
    static JsonObject profile(Users.User person, Users.User viewer) {
        int relation;
        if (person == viewer) relation = 4;
        else if (viewer.friends.contains(person.rguid)) relation = 1;
        else if (viewer.requestsOut.contains(person.rguid)) relation = 3;
        else if (viewer.requestsIn.contains(person.rguid)) relation = 2;
        else relation = 0;
        JsonObject json = new JsonObject();
        json.addProperty("id", person.userId);
        json.addProperty("name", name(person));
        json.addProperty("dpname", name(person));
        json.addProperty("profileImg", person.profileImg);
        json.addProperty("userid", person.rguid);
        json.addProperty("fuid", person.userId);
        json.addProperty("isfriend", relation);
        return json;
    }

    /** {status, statusMsg}: what the friend actions show (as a toast). */
    private static Reply status(int status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("statusMsg", message);
        json.addProperty("msg", message);
        return Reply.json(json);
    }

    /** A query value, with spaces as %20. */
    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
