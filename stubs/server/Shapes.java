/*
 * Stand-in for the app's backend: catalog rows and users as the JSON the app's parsers read
 * (data/Song, data/Album, data/Artist, data/Playlist, the subscription section of
 * MyMethod.parseRemoteUserDetails), with the field names and types those classes declare. Counts
 * (votes, fans) come from what the users did.
 */
package server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Shapes {

    private Shapes() {
    }

    /** An image URL on the image host, e.g. images/album/300/501.png; MediaApi draws it. */
    public static String image(String kind, String id, int size) {
        return Hosts.IMAGE_URL + kind + "/" + size + "/" + id + ".png";
    }

    /** "m:ss", as Song.duration is read (Song.getDurationAsLong). */
    public static String duration(int seconds) {
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }

    /** The names of artist ids, ", " separated. */
    public static String names(List<String> artistIds) {
        List<String> names = new ArrayList<>();
        for (String id : artistIds) {
            JsonObject artist = Catalog.row("artists", id);
            if (artist != null) names.add(Catalog.str(artist, "name"));
        }
        return String.join(", ", names);
    }

    /** The media path of a song: its language and id, e.g. "T/10001" (appinit's prefixes wrap it). */
    public static String mediaPath(JsonObject song) {
        return Catalog.str(Catalog.albumOf(song), "lang") + "/" + Catalog.str(song, "id");
    }

    /** data/Song. */
    public static JsonObject song(JsonObject song) {
        JsonObject album = Catalog.albumOf(song);
        String id = Catalog.str(song, "id");
        String released = Catalog.str(album, "released");
        JsonObject label = Catalog.row("labels", Catalog.str(album, "label"));
        int ups = 0;
        int downs = 0;
        for (Users.User user : Users.all()) {
            if (user.songUps.contains(id)) ups++;
            if (user.songDowns.contains(id)) downs++;
        }
        JsonObject json = new JsonObject();
        json.addProperty("song_id", song.get("id").getAsInt());
        json.addProperty("song_title", Catalog.str(song, "title"));
        json.addProperty("song_title_en", Catalog.str(song, "title"));
        json.addProperty("albumId", Catalog.str(album, "id"));
        json.addProperty("album", Catalog.str(album, "title"));
        json.addProperty("album_en", Catalog.str(album, "title"));
        json.addProperty("singers", names(Catalog.list(song, "singers")));
        json.addProperty("singers_en", names(Catalog.list(song, "singers")));
        json.addProperty("music", names(Catalog.list(album, "music")));
        json.addProperty("music_en", names(Catalog.list(album, "music")));
        json.addProperty("lyricist", names(Catalog.list(song, "lyricist")));
        json.addProperty("lyricist_en", names(Catalog.list(song, "lyricist")));
        json.addProperty("actors", names(Catalog.list(album, "cast")));
        json.addProperty("actors_en", names(Catalog.list(album, "cast")));
        json.addProperty("media", mediaPath(song));
        json.addProperty("cdImg50", image("album", Catalog.str(album, "id"), 50));
        json.addProperty("cdImg", image("album", Catalog.str(album, "id"), 300));
        json.addProperty("duration", duration(song.get("seconds").getAsInt()));
        json.addProperty("hasHls", song.get("hls").getAsBoolean());
        json.addProperty("enc", true);
        json.addProperty("source", "track");
        json.addProperty("source_id", id);
        json.addProperty("type", "track");
        json.addProperty("upvotes", ups);
        json.addProperty("downvotes", downs);
        json.addProperty("relYear", released.substring(0, 4));
        json.addProperty("timestamp", Catalog.epochSeconds(released));
        json.addProperty("labelName", label == null ? "" : Catalog.str(label, "name"));
        json.addProperty("labelId", Catalog.str(album, "label"));
        json.addProperty("chId", Catalog.str(album, "lang"));
        json.addProperty("availstatus", true);
        return json;
    }

    /** data/Album, without its tracks; isUsrFav for the viewer (null when signed out). */
    public static JsonObject album(JsonObject album, Users.User viewer) {
        String id = Catalog.str(album, "id");
        String released = Catalog.str(album, "released");
        List<JsonObject> songs = Catalog.albumSongs(id);
        int seconds = 0;
        for (JsonObject song : songs) seconds += song.get("seconds").getAsInt();
        int fans = 0;
        for (Users.User user : Users.all()) {
            if (user.favAlbums.contains(id)) fans++;
        }
        List<String> music = Catalog.list(album, "music");
        JsonObject json = new JsonObject();
        json.addProperty("album_id", id);
        json.addProperty("album_title", Catalog.str(album, "title"));
        json.addProperty("album_title_en", Catalog.str(album, "title"));
        json.addProperty("title", Catalog.str(album, "title"));
        json.addProperty("actors", names(Catalog.list(album, "cast")));
        json.addProperty("actors_en", names(Catalog.list(album, "cast")));
        json.addProperty("cast", names(Catalog.list(album, "cast")));
        json.addProperty("music", names(music));
        json.addProperty("music_en", names(music));
        json.addProperty("music_dir_image", music.isEmpty() ? "" : image("artist", music.get(0), 150));
        json.addProperty("image_thumb_50", image("album", id, 50));
        json.addProperty("image_url", image("album", id, 300));
        json.addProperty("isUsrFav", viewer != null && viewer.favAlbums.contains(id));
        json.addProperty("availstatus", true);
        json.addProperty("timestamp", Catalog.epochSeconds(released));
        json.addProperty("chId", Catalog.str(album, "lang"));
        json.addProperty("albumType", Catalog.str(album, "type"));
        json.addProperty("favcount", fans);
        json.addProperty("song_count", songs.size());
        json.addProperty("trackCount", String.valueOf(songs.size()));
        json.addProperty("totalDuration", duration(seconds));
        json.addProperty("relYear", released.substring(0, 4));
        json.addProperty("year", released.substring(0, 4));
        return json;
    }

    /** data/Artist: counts of the albums and songs the artist is credited on, and followers. */
    public static JsonObject artist(JsonObject artist) {
        String id = Catalog.str(artist, "id");
        String guid = Catalog.str(artist, "guid");
        Set<String> albums = new LinkedHashSet<>();
        int songs = 0;
        for (JsonObject song : Catalog.rows("songs")) {
            JsonObject album = Catalog.albumOf(song);
            if (Catalog.list(song, "singers").contains(id) || Catalog.list(song, "lyricist").contains(id)
                    || Catalog.list(album, "music").contains(id) || Catalog.list(album, "cast").contains(id)
                    || Catalog.str(album, "deity").equals(id)) {
                songs++;
                albums.add(Catalog.str(album, "id"));
            }
        }
        int fans = 0;
        for (Users.User user : Users.all()) {
            if (user.favArtists.contains(guid)) fans++;
        }
        JsonObject json = new JsonObject();
        json.addProperty("artistId", id);
        json.addProperty("profileGUID", guid);
        json.addProperty("name", Catalog.str(artist, "name"));
        json.addProperty("name_en", Catalog.str(artist, "name"));
        json.addProperty("profileImg", image("artist", id, 150));
        json.addProperty("headerImg", image("artist-header", id, 600));
        json.addProperty("castType", Catalog.str(artist, "cast"));
        json.addProperty("castTypeName", Catalog.str(Catalog.object("cast_types"), Catalog.str(artist, "cast")));
        json.addProperty("chId", Catalog.str(artist, "lang"));
        json.addProperty("fans", String.valueOf(fans));
        json.addProperty("albumCount", String.valueOf(albums.size()));
        json.addProperty("songCount", String.valueOf(songs));
        return json;
    }

    /** An entry of userdata.myplaylists (Playlist.PlayListArrayDeserializer): tracks is the id list. */
    public static JsonObject myPlaylist(Users.Playlist playlist, Users.User owner) {
        JsonObject json = new JsonObject();
        json.addProperty("permaid", playlist.id);
        json.addProperty("plName", playlist.name);
        json.addProperty("plImg", image("playlist", playlist.id, 300));
        json.addProperty("plDateTimestamp", playlist.created / 1000);
        json.addProperty("song_count", playlist.songs.size());
        json.addProperty("plUserName", owner.name);
        json.addProperty("plUserImage", owner.profileImg);
        json.addProperty("plUsrId", owner.userId);
        json.addProperty("plUsrRguid", owner.rguid);
        json.addProperty("tracks", String.join(",", playlist.songs));
        return json;
    }

    /**
     * The subscription section (subscription_detail / subscription): every user is free.
     * account_type "0" is what MyMethod.parseRemoteUserDetails, parseUserDetails and
     * SignInActivity.parseUserPreference read as not premium.
     */
    public static JsonObject freeSubscription() {
        JsonObject json = new JsonObject();
        json.addProperty("usertype", "free");
        json.addProperty("account_type", "0");
        json.addProperty("account_status", "4");
        json.addProperty("trialStatus", "0");
        json.addProperty("no_months", "0");
        json.addProperty("price", "0");
        json.addProperty("offer_percentage", 0);
        return json;
    }
}
