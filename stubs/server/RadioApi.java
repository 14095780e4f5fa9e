/*
 * Stand-in for the app's backend: radio and live radio - what RadioActivity,
 * RadioHomeFragment, the instrument screens, RalrorixLiveActivity and utils/PlaybackHelper call:
 *   getRadioTabs           api1/radio-tab      the radio tabs that have stations in the languages asked for
 *   getRadioHomeData       api1/radiohome-v2   the sections of the home tab, or the stations of another tab;
 *                                              popular=1 (PlayerBrowserDialog): "popularradio", every tab's
 *                                              stations, the most counted plays of their songs first
 *   getRadioSongs          api1/radio-v2       the songs of an artist, mood, genre, decade, instrument or category radio
 *   getRadioCategoryData   api1/nonstop-v2     star radio: the songs of the albums of an album's lead star
 *   getInstrumentsDetails  api1/instruments    the instruments, or the artists heard on one instrument
 *   getLiveRadiosList      api1/live-lang      every live station at the item on air now
 *   getLiveRadio           api1/getRadio       one station's programme on air: its items, the one playing and how far in
 * Stations are the catalog's "radios" (one per kind and reference, in a language), every artist
 * (an artist radio plays whatever the artist is credited on) and the "live" stations with their
 * day schedule. Songs are picked from the catalog in its order.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class RadioApi {

    /** The radio tabs after "home": tab type -> title, the artist cast code for artist tabs. */
    private static final String[][] TABS = {
            {"singers", "Singers", "S"},
            {"musicdirs", "Music Directors", "MD"},
            {"actors", "Actors", "A"},
            {"actresses", "Actresses", "AC"},
            {"lyricists", "Lyricists", "L"},
            {"moods", "Moods", "mood"},
            {"genres", "Genres", "genre"},
            {"decades", "Decades", "decade"},
            {"instruments", "Instruments", "instrument"},
    };

    /** The station kinds of the catalog's radios: castType code and castTypeName. */
    private static final Map<String, String[]> KINDS = new LinkedHashMap<>();

    static {
        KINDS.put("mood", new String[]{"MO", "Mood"});
        KINDS.put("genre", new String[]{"CT", "Genre"});
        KINDS.put("decade", new String[]{"CD", "Decade"});
        KINDS.put("instrument", new String[]{"IN", "Instrument"});
    }

    private RadioApi() {
    }

    public static void register() {
        Api.route(Hosts.API_ONE, "radio-tab", RadioApi::tabs);
        Api.route(Hosts.API_ONE, "radiohome-v2", RadioApi::home);
        Api.route(Hosts.API_ONE, "radio-v2", RadioApi::radioSongs);
        Api.route(Hosts.API_ONE, "nonstop-v2", RadioApi::starRadioSongs);
        Api.route(Hosts.API_ONE, "instruments", RadioApi::instruments);
        Api.route(Hosts.API_ONE, "live-lang", RadioApi::liveStations);
        Api.route(Hosts.API_ONE, "getRadio", RadioApi::liveRadio);
    }

    /* TABS AND STATIONS */

    /** [{type, title, imageTemplate}]: "home", then each tab with stations in the languages l. */
    private static Reply tabs(Req req) {
        List<String> languages = Catalog.codes(req.param("l"));
        JsonArray tabs = new JsonArray();
        tabs.add(tab("home", "Home", "square"));
        for (String[] tab : TABS) {
            if (!stations(tab[0], languages).isEmpty()) {
                tabs.add(tab(tab[0], tab[1], KINDS.containsKey(tab[2]) ? "square" : "round"));
            }
        }
        return Reply.json(tabs);
    }

    private static JsonObject tab(String type, String title, String imageTemplate) {
        JsonObject tab = new JsonObject();
        tab.addProperty("type", type);
        tab.addProperty("title", title);
        tab.addProperty("imageTemplate", imageTemplate);
        return tab;
    }

    /**
     * The "home" tab: one-touch (the live stations and the mood radios), live radio, star radio
     * and a row per kind of catalog radio, empty sections left out. Any other tab: its stations
     * under the tab's type. An unknown tab has no sections. popular=1 (sent without a type): only
     * "popularradio", the stations of every tab, the most played first (ties in the catalog's order).
     */
    private static Reply home(Req req) {
        List<String> languages = Catalog.codes(req.param("l"));
        JsonObject sections = new JsonObject();
        String type = req.param("type");
        if (req.param("popular").equals("1")) {
            List<JsonObject> stations = new ArrayList<>();
            for (String[] tab : TABS) stations.addAll(stations(tab[0], languages));
            stations.sort(Comparator.comparingInt(station -> -plays(station)));
            JsonArray popular = new JsonArray();
            stations.forEach(popular::add);
            section(sections, "popularradio", "Popular Radio", popular);
        } else if (type.equalsIgnoreCase("home")) {
            JsonArray oneTouch = new JsonArray();
            JsonArray live = new JsonArray();
            for (JsonObject station : Catalog.rows("live")) {
                if (inLanguages(Catalog.str(station, "lang"), languages)) {
                    oneTouch.add(liveRadio(station));
                    live.add(liveRadio(station));
                }
            }
            for (JsonObject radio : catalogRadios("mood", languages)) oneTouch.add(radio(radio));
            section(sections, "onetouch", "One Touch Radio", oneTouch);
            section(sections, "liveradio", "Ralrorix Live", live);
            JsonArray stars = new JsonArray();
            for (JsonObject radio : catalogRadios("star", languages)) {
                JsonObject album = newestAlbumOf(Catalog.str(radio, "ref"));
                if (album != null) stars.add(Shapes.album(album, Users.byGuid(req.param("userid"))));
            }
            section(sections, "starradio", "Star Radio", stars);
            String[][] rows = {{"artist", "Artist Radio"}, {"mood", "Mood Radio"}, {"genre", "Genre Radio"},
                    {"decade", "Decade Radio"}, {"instrument", "Instrument Radio"}};
            for (String[] row : rows) {
                JsonArray radios = new JsonArray();
                for (JsonObject radio : catalogRadios(row[0], languages)) radios.add(radio(radio));
                section(sections, row[0] + "radio", row[1], radios);
            }
        } else {
            for (String[] tab : TABS) {
                if (tab[0].equalsIgnoreCase(type)) {
                    JsonArray stations = new JsonArray();
                    for (JsonObject station : stations(tab[0], languages)) stations.add(station);
                    section(sections, tab[0], tab[1], stations);
                }
            }
        }
        return Reply.json(sections);
    }

    private static void section(JsonObject sections, String key, String title, JsonArray data) {
        if (data.size() == 0) return;
        JsonObject section = new JsonObject();
        section.addProperty("title", title);
        section.add("data", data);
        sections.add(key, section);
    }

    /** The stations of a tab: every artist of its cast type, or the catalog radios of its kind. */
    private static List<JsonObject> stations(String tabType, List<String> languages) {
        List<JsonObject> stations = new ArrayList<>();
        for (String[] tab : TABS) {
            if (!tab[0].equals(tabType)) continue;
            if (KINDS.containsKey(tab[2])) {
                for (JsonObject radio : catalogRadios(tab[2], languages)) stations.add(radio(radio));
            } else {
                for (JsonObject artist : Catalog.rows("artists")) {
                    if (Catalog.str(artist, "cast").equals(tab[2]) && inLanguages(Catalog.str(artist, "lang"), languages)
                            && !credited(artist).isEmpty()) {
                        stations.add(artistRadio(artist, Catalog.str(artist, "id")));
                    }
                }
            }
        }
        return stations;
    }

    private static List<JsonObject> catalogRadios(String kind, List<String> languages) {
        List<JsonObject> radios = new ArrayList<>();
        for (JsonObject radio : Catalog.rows("radios")) {
            if (Catalog.str(radio, "kind").equals(kind) && inLanguages(Catalog.str(radio, "lang"), languages)) {
                radios.add(radio);
            }
        }
        return radios;
    }

    /** data/Radio of a catalog radio (not a star radio, which is shown as its star's album). */
    private static JsonObject radio(JsonObject radio) {
        String kind = Catalog.str(radio, "kind");
        String ref = Catalog.str(radio, "ref");
        if (kind.equals("artist")) return artistRadio(Catalog.row("artists", ref), Catalog.str(radio, "id"));
        String name = kind.equals("decade") ? ref + "s" : Catalog.str(Catalog.row(kind + "s", ref), "title");
        JsonObject json = new JsonObject();
        json.addProperty("id", Catalog.str(radio, "id"));
        json.addProperty("name", name);
        json.addProperty("name_en", name);
        json.addProperty("profileImg", Shapes.image(kind, ref, 150));
        json.addProperty("castType", KINDS.get(kind)[0]);
        json.addProperty("castTypeName", KINDS.get(kind)[1]);
        json.addProperty("chId", Catalog.str(radio, "lang"));
        return json;
    }

    /** The counted plays of the songs the station plays (radio-v2 with its castTypeName, name and chId). */
    private static int plays(JsonObject station) {
        int plays = 0;
        for (JsonObject song : songs(Catalog.str(station, "castTypeName"), Catalog.str(station, "name"), Catalog.str(station, "chId"))) {
            plays += PlaybackApi.PLAY_COUNTS.getOrDefault(Catalog.str(song, "id"), 0);
        }
        return plays;
    }

    private static JsonObject artistRadio(JsonObject artist, String id) {
        JsonObject shape = Shapes.artist(artist);
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        for (String field : new String[]{"name", "name_en", "profileImg", "headerImg", "castType", "castTypeName",
                "profileGUID", "artistId", "chId"}) {
            json.add(field, shape.get(field));
        }
        return json;
    }

    /** A live station as a radio tile: RadioAdapter and OneTouchAdapter tune in for "Live". */
    private static JsonObject liveRadio(JsonObject station) {
        JsonObject json = new JsonObject();
        json.addProperty("id", Catalog.str(station, "id"));
        json.addProperty("name", Catalog.str(station, "title"));
        json.addProperty("name_en", Catalog.str(station, "title"));
        json.addProperty("profileImg", Shapes.image("live", Catalog.str(station, "id"), 150));
        json.addProperty("castType", "live");
        json.addProperty("castTypeName", "Live");
        json.addProperty("chId", Catalog.str(station, "lang"));
        return json;
    }

    /* RADIO SONGS */

    /**
     * {tracks}: the songs of the station named cname whose kind the caller gives in ct, as the
     * callers send it: a cast code or name for an artist (S, Singer, singers, MD, music, ...), or
     * mood, genre, decade, instrument, hits (a category). Stations other than artists keep to the
     * language l. An unknown kind or name has no tracks.
     */
    private static Reply radioSongs(Req req) {
        return Reply.json(tracks(songs(req.param("ct"), req.param("cname"), req.param("l"))));
    }

    private static List<JsonObject> songs(String castType, String cname, String l) {
        String kind = kindOf(castType);
        String name = cname.replace('-', ' ').replace('+', ' ').trim();
        List<JsonObject> songs = new ArrayList<>();
        if (kind.equals("artist")) {
            JsonObject artist = ArtistApi.byName(name);
            if (artist != null) songs = credited(artist);
        } else if (!kind.isEmpty()) {
            List<String> languages = Catalog.codes(l);
            for (JsonObject song : Catalog.rows("songs")) {
                JsonObject album = Catalog.albumOf(song);
                if (inLanguages(Catalog.str(album, "lang"), languages) && matches(kind, name, song, album)) songs.add(song);
            }
        }
        return songs;
    }

    /** The kind of station a ct names, "" when none. */
    static String kindOf(String castType) {
        String ct = castType.toLowerCase(Locale.ROOT).replace(" ", "");
        switch (ct) {
            case "s": case "singer": case "singers":
            case "md": case "music": case "musicdirector": case "musicdirectors": case "musicdirs":
            case "a": case "actor": case "actors":
            case "ac": case "actress": case "actresses":
            case "l": case "lyricist": case "lyricists":
            case "d": case "god": case "deity": case "deities":
            case "in": case "instrumentalist": case "instrumentalists":
                return "artist";
            case "mo": case "mood": case "moods":
                return "mood";
            case "ct": case "genre": case "genres":
                return "genre";
            case "cd": case "decade": case "decades":
                return "decade";
            case "instrument": case "instruments":
                return "instrument";
            case "ca": case "hits": case "category":
                return "category";
            default:
                return "";
        }
    }

    private static boolean matches(String kind, String name, JsonObject song, JsonObject album) {
        switch (kind) {
            case "mood":
                return namedIn("moods", name, Catalog.list(song, "moods"));
            case "genre":
                return namedIn("genres", name, List.of(Catalog.str(song, "genre")));
            case "instrument":
                return namedIn("instruments", name, Catalog.list(song, "instruments"));
            case "category":
                return namedIn("categories", name, Catalog.list(album, "categories"));
            case "decade":
                String digits = name.replaceAll("\\D", "");
                if (digits.length() != 4) return false;
                int year = Integer.parseInt(Catalog.str(album, "released").substring(0, 4));
                return year / 10 == Integer.parseInt(digits) / 10;
            default:
                return false;
        }
    }

    /** Whether one of the ids of a kind (moods, genres, ...) has the name as its id or title. */
    private static boolean namedIn(String kind, String name, List<String> ids) {
        for (String id : ids) {
            JsonObject row = Catalog.row(kind, id);
            if (id.equalsIgnoreCase(name) || (row != null && Catalog.str(row, "title").equalsIgnoreCase(name))) return true;
        }
        return false;
    }

    /** Every song the artist is credited on: as a singer, lyricist, composer, in the cast, or as the deity. */
    static List<JsonObject> credited(JsonObject artist) {
        String id = Catalog.str(artist, "id");
        List<JsonObject> songs = new ArrayList<>();
        for (JsonObject song : Catalog.rows("songs")) {
            JsonObject album = Catalog.albumOf(song);
            if (Catalog.list(song, "singers").contains(id) || Catalog.list(song, "lyricist").contains(id)
                    || Catalog.list(album, "music").contains(id) || Catalog.list(album, "cast").contains(id)
                    || Catalog.str(album, "deity").equals(id)) {
                songs.add(song);
            }
        }
        return songs;
    }

    /**
     * Star radio, the non-stop station built on an album: the songs of every album that has the
     * album's lead star (first of its cast) in its cast, or the album's own songs when it has no
     * cast. An unknown album has no tracks.
     */
    private static Reply starRadioSongs(Req req) {
        JsonObject album = Catalog.row("albums", req.param("id"));
        List<JsonObject> songs = new ArrayList<>();
        if (album != null) {
            List<String> cast = Catalog.list(album, "cast");
            for (JsonObject other : Catalog.rows("albums")) {
                if (other == album || (!cast.isEmpty() && Catalog.list(other, "cast").contains(cast.get(0)))) {
                    songs.addAll(Catalog.albumSongs(Catalog.str(other, "id")));
                }
            }
        }
        return Reply.json(tracks(songs));
    }

    /** The newest album with the artist in its cast, or null. */
    private static JsonObject newestAlbumOf(String artistId) {
        JsonObject newest = null;
        for (JsonObject album : Catalog.rows("albums")) {
            if (Catalog.list(album, "cast").contains(artistId)
                    && (newest == null || Catalog.str(album, "released").compareTo(Catalog.str(newest, "released")) > 0)) {
                newest = album;
            }
        }
        return newest;
    }

    /* INSTRUMENTS */

    /**
     * {data}: without instrument, the instruments heard on songs in the languages l (name and
     * image, as data/Artist); with instrument (a name), the singers and composers of those songs,
     * each with a subtitle of the instrument and how many of their songs have it. An unknown
     * instrument has none.
     */
    private static Reply instruments(Req req) {
        List<String> languages = Catalog.codes(req.param("l"));
        JsonArray data = new JsonArray();
        if (req.param("instrument").isEmpty()) {
            for (JsonObject instrument : Catalog.rows("instruments")) {
                if (songsWith(Catalog.str(instrument, "id"), languages).isEmpty()) continue;
                JsonObject json = new JsonObject();
                json.addProperty("artistId", Catalog.str(instrument, "id"));
                json.addProperty("name", Catalog.str(instrument, "title"));
                json.addProperty("name_en", Catalog.str(instrument, "title"));
                json.addProperty("profileImg", Shapes.image("instrument", Catalog.str(instrument, "id"), 300));
                json.addProperty("castTypeName", "Instrument");
                data.add(json);
            }
        } else {
            JsonObject instrument = null;
            for (JsonObject row : Catalog.rows("instruments")) {
                if (Catalog.str(row, "title").equalsIgnoreCase(req.param("instrument"))
                        || Catalog.str(row, "id").equalsIgnoreCase(req.param("instrument"))) instrument = row;
            }
            if (instrument != null) {
                Map<String, Integer> counts = new LinkedHashMap<>();
                for (JsonObject song : songsWith(Catalog.str(instrument, "id"), languages)) {
                    Set<String> artists = new LinkedHashSet<>(Catalog.list(song, "singers"));
                    artists.addAll(Catalog.list(Catalog.albumOf(song), "music"));
                    for (String id : artists) counts.merge(id, 1, Integer::sum);
                }
                for (Map.Entry<String, Integer> count : counts.entrySet()) {
                    JsonObject artist = Shapes.artist(Catalog.row("artists", count.getKey()));
                    artist.addProperty("hasChannel", true);
                    artist.addProperty("subtitle", Catalog.str(instrument, "title") + " \u2022 " + count.getValue()
                            + (count.getValue() == 1 ? " song" : " songs"));
                    data.add(artist);
                }
            }
        }
        JsonObject json = new JsonObject();
        json.add("data", data);
        return Reply.json(json);
    }

    private static List<JsonObject> songsWith(String instrumentId, List<String> languages) {
        List<JsonObject> songs = new ArrayList<>();
        for (JsonObject song : Catalog.rows("songs")) {
            if (Catalog.list(song, "instruments").contains(instrumentId)
                    && inLanguages(Catalog.str(Catalog.albumOf(song), "lang"), languages)) songs.add(song);
        }
        return songs;
    }

    /* LIVE */

    /** [item]: each live station's item on air at the caller's time ("time", HH:mm:ss). */
    private static Reply liveStations(Req req) {
        LocalTime now = time(req.param("time"));
        JsonArray stations = new JsonArray();
        for (JsonObject station : Catalog.rows("live")) {
            OnAir onAir = onAir(station, now);
            if (onAir != null) stations.add(onAir.items.get(onAir.index));
        }
        return Reply.json(stations);
    }

    /**
     * {tracks, order, seektime}: the programme on air on the station of language l (a code or a
     * language name): its items in order, the index of the one playing and the seconds into it.
     * A language without a station has no tracks.
     */
    private static Reply liveRadio(Req req) {
        JsonObject station = null;
        for (JsonObject row : Catalog.rows("live")) {
            JsonObject language = Catalog.language(Catalog.str(row, "lang"));
            if (Catalog.str(row, "lang").equalsIgnoreCase(req.param("l"))
                    || (language != null && Catalog.str(language, "name").equalsIgnoreCase(req.param("l")))) {
                station = row;
            }
        }
        OnAir onAir = station == null ? null : onAir(station, time(req.param("time")));
        JsonObject json = new JsonObject();
        JsonArray tracks = new JsonArray();
        if (onAir != null) {
            onAir.items.forEach(tracks::add);
            json.addProperty("order", onAir.index);
            json.addProperty("seektime", onAir.seek);
        }
        json.add("tracks", tracks);
        return Reply.json(json);
    }

    /** A programme on air: its items, the playing one and the seconds into it. */
    private static final class OnAir {
        final List<JsonObject> items = new ArrayList<>();
        int index;
        int seek;
    }

    /**
     * The schedule's programme at the time; its songs play in a loop from the programme's start,
     * so the item and position follow from the seconds since then.
     */
    private static OnAir onAir(JsonObject station, LocalTime now) {
        int second = now.toSecondOfDay();
        for (com.google.gson.JsonElement element : station.getAsJsonArray("schedule")) {
            JsonObject programme = element.getAsJsonObject();
            int start = secondOfDay(Catalog.str(programme, "start"));
            int end = secondOfDay(Catalog.str(programme, "end"));
            if (second < start || second >= end) continue;
            OnAir onAir = new OnAir();
            int total = 0;
            List<String> ids = Catalog.list(programme, "songs");
            for (int i = 0; i < ids.size(); i++) {
                JsonObject song = Catalog.row("songs", ids.get(i));
                JsonObject item = Shapes.song(song);
                item.addProperty("type", "track");
                item.addProperty("order", i);
                item.addProperty("progname", Catalog.str(programme, "program"));
                item.addProperty("starttime", Catalog.str(programme, "start"));
                item.addProperty("endtime", Catalog.str(programme, "end"));
                item.addProperty("chId", Catalog.str(station, "lang"));
                onAir.items.add(item);
                total += song.get("seconds").getAsInt();
            }
            int into = (second - start) % total;
            for (String id : ids) {
                int seconds = Catalog.row("songs", id).get("seconds").getAsInt();
                if (into < seconds) break;
                into -= seconds;
                onAir.index++;
            }
            onAir.seek = into;
            return onAir;
        }
        return null;
    }

    private static int secondOfDay(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60;
    }

    private static LocalTime time(String time) {
        try {
            return LocalTime.parse(time);
        } catch (Exception e) {
            return LocalTime.now();
        }
    }

    /* HELPERS */

    /** Whether a language code is one of the codes asked for; no codes means every language. */
    static boolean inLanguages(String code, List<String> languages) {
        if (languages.isEmpty()) return true;
        for (String language : languages) {
            if (language.equalsIgnoreCase(code)) return true;
        }
        return false;
    }

    /** {tracks:[Song]}. */
    static JsonObject tracks(List<JsonObject> songs) {
        JsonArray tracks = new JsonArray();
        for (JsonObject song : songs) tracks.add(Shapes.song(song));
        JsonObject json = new JsonObject();
        json.add("tracks", tracks);
        return json;
    }
}
