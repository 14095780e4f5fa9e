/*
 * Stand-in for the app's backend: song likes and album favourites - what the song like
 * buttons (SongInfoDetailsActivity, SongInfoFragment, SongRowHolder, SongsTabAdapter,
 * SongsTabFriendsAdapter, PlayerFragment, SongCardFragment) and FavoritesHelper.addAlbumFav call.
 * What a user keeps here comes back in the user-preference-v2 answer (songupvotelist,
 * songdownvotelist, album_favlist), from which the app fills FavoritesHelper on the next load.
 * The other follows are their areas': artists ArtistApi (saveFavCeleb), playlists PlaylistApi
 * (saveFavPL), programmes and episode votes TalkApi.
 *   apiLikeDislike          api1/vote            vote 1 likes a song, 0 takes the like back (or votes it down)
 *   addAlbumFavourite       api1/userfav-album   favourite an album
 */
package server;

import com.google.gson.JsonObject;

import java.util.Set;

public final class FavouriteApi {

    private FavouriteApi() {
    }

    public static void register() {
        Api.route(Hosts.API_ONE, "vote", FavouriteApi::vote);
        Api.route(Hosts.API_ONE, "userfav-album", FavouriteApi::favouriteAlbum);
    }

    /**
     * A vote on a song by the user "ip" (TalkApi takes the episodes' votes, source=episode). vote 1: a new like is "create",
     * a down vote turned into a like "update", a song already liked stays liked ("update"). vote 0:
     * a like is taken back ("delete"); without a like, a down vote is recorded ("create") or taken
     * back ("delete"). statusMsg says what happened.
     */
    private static Reply vote(Req req) {
        Users.User user = Charts.viewer(req, "ip");
        if (user == null) return Reply.fail("No user with this ip");
        String id = req.param("id");
        if (Catalog.row("songs", id) == null) return Reply.notFound("No song " + id);
        Set<String> ups = user.songUps;
        Set<String> downs = user.songDowns;
        String action;
        String message;
        switch (req.param("vote")) {
            case "1":
                action = ups.contains(id) || downs.contains(id) ? "update" : "create";
                downs.remove(id);
                ups.add(id);
                message = "Added to your likes";
                break;
            case "0":
                if (ups.remove(id)) {
                    action = "delete";
                    message = "Removed from your likes";
                } else if (downs.remove(id)) {
                    action = "delete";
                    message = "Vote removed";
                } else {
                    downs.add(id);
                    action = "create";
                    message = "You voted it down";
                }
                break;
            default:
                return Reply.fail("vote must be 1 or 0");
        }
        JsonObject json = new JsonObject();
        json.addProperty("action", action);
        json.addProperty("statusMsg", message);
        return Reply.json(json);
    }

    private static Reply favouriteAlbum(Req req) {
        Users.User user = Charts.viewer(req, "ip");
        if (user == null) return Reply.fail("No user with this ip");
        if (Catalog.row("albums", req.param("aId")) == null) return Reply.notFound("No album " + req.param("aId"));
        return added(user.favAlbums.add(req.param("aId")));
    }

    /** The msg FavoritesHelper.parseResponse reads. */
    private static Reply added(boolean isNew) {
        JsonObject json = new JsonObject();
        json.addProperty("msg", isNew ? "Added to favorites!" : "Already in favorites!");
        return Reply.json(json);
    }
}
