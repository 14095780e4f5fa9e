/*
 * Stand-in for the app's backend: song dedications and lyric cards:
 *   getDedicationCard            api1/dedicationcards          the ready-made cards, in the languages of "l"
 *   getDedicationCardDetails     api1/dedicationcards-detail   one ready-made card, or (ctype=1) a user's card
 *   getDedicationBG              api1/dedication-bgcards       the backgrounds a card can be drawn on
 *   getDedicationCardGenerater   www/friends_song_dedication_card_generate_elastic.php
 *                                multipart: a card the app drew (its PNG and settings) becomes the
 *                                user's (or, with ispreview=yes, a preview until saved); postcard=T
 *                                with "friends" also dedicates it to them. Form onlyid=1: saves a preview.
 *   sendDedicationCard           www/friends_song_dedication_card_send_elastic.php   dedicates a card
 *   toggleDedicationPrivacyAPI   www/friend_song_dedication_update_privacy.php
 *   getDedicationDetails         api1/songdedication           what the receiver opens
 *   removeLyricCard              api1/deletecard               deletes a user's card
 *   (card pictures)              www/dedicationcard/<id>.png   the PNG the app uploaded
 * The moods and mood tracks the dedication screens pick songs from are PlaylistApi's.
 * A dedication reaches its receiver as an inbox entry (type 5) whose link is the dedication URL
 * ApiHelper.getDedicationWebUrl makes, with the card's id as dedicationId.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class DedicationApi {

    /** A card a user made: its picture and what it was drawn with. */
    public static final class Card {
        public final String id = Users.newId("card");
        public final String owner;
        public final long time = System.currentTimeMillis();
        public String songId = "";
        public String title = "";
        public String content = "";
        public String textColor = "";
        public String alignment = "";
        public String font = "";
        public String opacity = "";
        public int fontSize;
        public String background = "";
        public String location = "";
        public byte[] image;
        /** False for a preview that was not saved. */
        public boolean saved;
        public boolean hidden;

        Card(String owner) {
            this.owner = owner;
        }
    }

    private static final List<Card> CARDS = new ArrayList<>();
    private static final String GENERATE = "friends_song_dedication_card_generate_elastic.php";
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    private DedicationApi() {
    }

    public static void register() {
        Api.route(Hosts.API_ONE, "dedicationcards", DedicationApi::readyCards);
        Api.route(Hosts.API_ONE, "dedicationcards-detail", DedicationApi::cardDetail);
        Api.route(Hosts.API_ONE, "dedication-bgcards", DedicationApi::backgrounds);
        Api.route(Hosts.API_ONE, "songdedication", DedicationApi::received);
        Api.route(Hosts.API_ONE, "deletecard", DedicationApi::delete);
        Api.route(Hosts.WWW, GENERATE, DedicationApi::generate);
        Api.route(Hosts.WWW, GENERATE, "onlyid", "1", DedicationApi::save);
        Api.route(Hosts.WWW, "friends_song_dedication_card_send_elastic.php", DedicationApi::send);
        Api.route(Hosts.WWW, "friend_song_dedication_update_privacy.php", DedicationApi::privacy);
        Api.route(Hosts.WWW, "dedicationcard/*", DedicationApi::picture);
    }

    /** The saved cards of a user, newest first (myraaga-page svc=dedicationcard). */
    static List<Card> cardsOf(Users.User user) {
        List<Card> cards = new ArrayList<>();
        for (Card card : CARDS) {
            if (card.owner.equals(user.rguid) && card.saved) cards.add(0, card);
        }
        return cards;
    }

    /** data/MyRalrorixLyricCard. */
    static JsonObject lyricCard(Card card) {
        JsonObject song = Catalog.row("songs", card.songId);
        JsonObject json = new JsonObject();
        json.addProperty("cardid", card.id);
        json.addProperty("song", Catalog.str(song, "title"));
        json.addProperty("song_id", card.songId);
        json.addProperty("album", Catalog.str(Catalog.albumOf(song), "title"));
        json.addProperty("chId", Catalog.str(Catalog.albumOf(song), "lang"));
        json.addProperty("font", card.font);
        json.addProperty("previewimg", pictureUrl(card));
        json.addProperty("textalignment", card.alignment);
        json.addProperty("textcolor", card.textColor);
        json.addProperty("opacity", card.opacity);
        json.addProperty("bgimg", card.background.isEmpty() ? pictureUrl(card) : card.background);
        json.addProperty("title", card.title);
        return json;
    }

    private static String pictureUrl(Card card) {
        return "https://" + Hosts.WWW + "/dedicationcard/" + card.id + ".png";
    }

    private static Card card(String id) {
        for (Card card : CARDS) {
            if (card.id.equals(id)) return card;
        }
        return null;
    }

    /* READY-MADE CARDS, BACKGROUNDS, MOODS */

    /** {dedication, curpage, totalpages, headtxt}: the ready-made cards whose song is in "l", c per page. */
    private static Reply readyCards(Req req) {
        List<String> codes = Catalog.codes(req.param("l"));
        List<JsonObject> cards = new ArrayList<>();
        for (JsonObject row : Catalog.rows("dedication_cards")) {
            JsonObject song = Catalog.row("songs", Catalog.str(row, "song"));
            if (codes.isEmpty() || codes.contains(Catalog.str(Catalog.albumOf(song), "lang"))) cards.add(row);
        }
        int size = number(req.param("c"), 50);
        int page = Math.max(1, number(req.param("p"), 1));
        JsonArray array = new JsonArray();
        for (JsonObject row : SocialApi.page(cards, String.valueOf(size), String.valueOf(page))) array.add(readyCard(row));
        JsonObject json = new JsonObject();
        json.add("dedication", array);
        json.addProperty("curpage", page);
        json.addProperty("totalpages", Math.max(1, (cards.size() + size - 1) / size));
        json.addProperty("headtxt", SocialApi.encode("Dedicate a song to someone special"));
        return Reply.json(json);
    }

    /** data/DedicationCard of a ready-made card. */
    private static JsonObject readyCard(JsonObject row) {
        String id = Catalog.str(row, "id");
        JsonObject song = Catalog.row("songs", Catalog.str(row, "song"));
        JsonObject album = Catalog.albumOf(song);
        JsonObject json = new JsonObject();
        json.addProperty("cardId", id);
        json.addProperty("title", Catalog.str(row, "title"));
        json.addProperty("cardname", Catalog.str(row, "title"));
        json.addProperty("keyword", Catalog.str(row, "keyword"));
        json.addProperty("song", Catalog.str(song, "title"));
        json.addProperty("songId", Catalog.str(song, "id"));
        json.addProperty("content", Catalog.str(row, "content"));
        json.addProperty("album", Catalog.str(album, "title"));
        json.addProperty("chId", Catalog.str(album, "lang"));
        json.addProperty("previewimg", Shapes.image("dedication-card", id, 450));
        json.addProperty("iconimg", Shapes.image("dedication-card", id, 150));
        json.addProperty("font", Catalog.str(row, "font"));
        json.addProperty("textcolor", Catalog.str(row, "textcolor"));
        json.addProperty("textAlignment", Catalog.str(row, "align"));
        json.addProperty("font_size", row.get("font_size").getAsInt());
        json.addProperty("bgimg", Shapes.image("dedication-bg", Catalog.str(row, "background"), 600));
        json.addProperty("editable", true);
        json.addProperty("type", "ITEM");
        return json;
    }

    /** {dedication_detail}: a user's card (ctype=1) or a ready-made one. */
    private static Reply cardDetail(Req req) {
        JsonObject detail;
        if (req.param("ctype").equals("1")) {
            Card card = card(req.param("id"));
            if (card == null) return Reply.fail("No card " + req.param("id"));
            JsonObject song = Catalog.row("songs", card.songId);
            JsonObject album = Catalog.albumOf(song);
            detail = new JsonObject();
            detail.addProperty("cardId", card.id);
            detail.addProperty("title", card.title);
            detail.addProperty("song", Catalog.str(song, "title"));
            detail.addProperty("songId", card.songId);
            detail.addProperty("content", card.content);
            detail.addProperty("album", Catalog.str(album, "title"));
            detail.addProperty("chId", Catalog.str(album, "lang"));
            detail.addProperty("previewimg", pictureUrl(card));
            detail.addProperty("font", card.font);
            detail.addProperty("textcolor", card.textColor);
            detail.addProperty("textAlignment", card.alignment);
            detail.addProperty("opacity", card.opacity);
            detail.addProperty("font_size", card.fontSize);
            detail.addProperty("bgimg", card.background.isEmpty() ? pictureUrl(card) : card.background);
            detail.addProperty("editable", true);
        } else {
            JsonObject row = Catalog.row("dedication_cards", req.param("id"));
            if (row == null) return Reply.fail("No card " + req.param("id"));
            detail = readyCard(row);
        }
        JsonObject json = new JsonObject();
        json.add("dedication_detail", detail);
        return Reply.json(json);
    }

    /** {bgcards}: data/DedicationCard rows whose bgimg is the background. */
    private static Reply backgrounds(Req req) {
        JsonArray array = new JsonArray();
        for (JsonObject row : Catalog.rows("dedication_backgrounds")) {
            String id = Catalog.str(row, "id");
            JsonObject json = new JsonObject();
            json.addProperty("cardId", id);
            json.addProperty("title", Catalog.str(row, "title"));
            json.addProperty("bgimg", Shapes.image("dedication-bg", id, 600));
            json.addProperty("previewimg", Shapes.image("dedication-bg", id, 150));
            json.addProperty("type", "ITEM");
            array.add(json);
        }
        JsonObject json = new JsonObject();
        json.add("bgcards", array);
        return Reply.json(json);
    }

    /* USERS' CARDS */

    /**
     * A card drawn in the app: the multipart "image" (a PNG) with its song and settings. Answers
     * {status, msg, id, songid, img}.
     */
    private static Reply generate(Req req) {
        Map<String, Req.Part> parts = req.multipart();
        if (parts.isEmpty()) return Reply.fail("The card must be sent as multipart/form-data");
        Users.User owner = Users.byGuid(Req.text(parts, "fromrguid"));
        if (owner == null) return Reply.fail("Please sign in to make a card");
        JsonObject song = Catalog.row("songs", Req.text(parts, "songid"));
        if (song == null) return Reply.fail("Please add a song to your dedication");
        byte[] image = parts.containsKey("image") ? parts.get("image").data : null;
        if (image == null || image.length < PNG.length || !Arrays.equals(Arrays.copyOf(image, PNG.length), PNG)) {
            return Reply.fail("The card picture must be a PNG image");
        }
        Card card = new Card(owner.rguid);
        card.songId = Catalog.str(song, "id");
        card.title = Req.text(parts, "titlecard").isEmpty() ? Catalog.str(song, "title") : Req.text(parts, "titlecard");
        card.content = Req.text(parts, "content");
        card.textColor = Req.text(parts, "textcolor");
        card.alignment = Req.text(parts, "textalignment");
        card.font = Req.text(parts, "textfont");
        card.opacity = Req.text(parts, "opacity");
        card.fontSize = number(Req.text(parts, "font_size"), 0);
        card.background = Req.text(parts, "bgimg");
        card.location = Req.text(parts, "location");
        card.image = image;
        card.saved = !Req.text(parts, "ispreview").equals("yes");
        CARDS.add(card);
        if (Req.text(parts, "postcard").equals("T")) {
            for (String id : Req.text(parts, "friends").split(",")) dedicate(card, owner, SocialApi.user(id.trim()));
        }
        JsonObject json = Reply.status("1", card.saved ? "Your card is saved" : "Your preview is ready");
        json.addProperty("id", card.id);
        json.addProperty("songid", card.songId);
        json.addProperty("img", pictureUrl(card));
        return Reply.json(json);
    }

    /** DedicationPreviewActivity: the owner (rguid) keeps a preview. Unknown cards are a 404. */
    private static Reply save(Req req) {
        Card card = card(req.param("id"));
        if (card == null) return Reply.notFound("No card " + req.param("id"));
        if (!card.owner.equals(req.param("rguid"))) return Reply.error(403, "This card belongs to another user");
        card.saved = true;
        return Reply.ok("Your card is saved");
    }

    /**
     * DedicationSenderActivity: fromrguid dedicates the card whose picture is "image" to the
     * friends in torguid (comma separated ids).
     */
    private static Reply send(Req req) {
        Users.User owner = Users.byGuid(req.param("fromrguid"));
        if (owner == null) return Reply.fail("Please sign in to dedicate");
        Card card = null;
        for (Card candidate : CARDS) {
            if (pictureUrl(candidate).equals(req.param("image"))) card = candidate;
        }
        if (card == null || !card.owner.equals(owner.rguid)) return Reply.fail("No such card to dedicate");
        int sent = 0;
        for (String id : req.param("torguid").split(",")) {
            if (dedicate(card, owner, SocialApi.user(id.trim()))) sent++;
        }
        return sent == 0 ? Reply.fail("Dedications go to friends only") : Reply.ok("Dedicated to " + sent + " friends");
    }

    /**
     * A dedication of the card to a friend of its owner: recorded in Users.DEDICATIONS and put in
     * the friend's inbox. False for anyone who is not a friend.
     */
    private static boolean dedicate(Card card, Users.User from, Users.User to) {
        if (to == null || !from.friends.contains(to.rguid)) return false;
        Users.Dedication dedication = new Users.Dedication(from.rguid, to.rguid, card.songId, card.content);
        dedication.cardId = card.id;
        Users.DEDICATIONS.add(dedication);
        String name = SocialApi.name(from);
        String link = "https://" + Hosts.WWW + "/dedication/?senderId=" + from.rguid + "&senderName=" + SocialApi.encode(name)
                + "&senderImage=" + SocialApi.encode(from.profileImg) + "&songId=" + card.songId + "&dedicationId=" + card.id;
        to.notices.add(new Users.Notice(5, name, name + " dedicated " + Catalog.str(Catalog.row("songs", card.songId), "title")
                + " to you", pictureUrl(card), link, "dedication", card.id));
        return true;
    }

    /** {status, msg}: hides (privacy 1) or shows the card to others. */
    private static Reply privacy(Req req) {
        Card card = card(req.param("cardId"));
        if (card == null) return Reply.fail("No card " + req.param("cardId"));
        card.hidden = req.param("privacy").equals("1");
        for (Users.Dedication dedication : Users.DEDICATIONS) {
            if (dedication.cardId.equals(card.id)) dedication.hidden = card.hidden;
        }
        return Reply.ok(card.hidden ? "Your card is private" : "Your card is public");
    }

    /**
     * DedicationReceiverActivity: {dedication, tracks} of the card "id" sent by "sid". A private
     * card opens only for its owner and the friends it was dedicated to (rid).
     */
    private static Reply received(Req req) {
        Card card = card(req.param("id"));
        if (card == null || !card.owner.equals(req.param("sid"))) return Reply.fail("This dedication could not be found");
        if (card.hidden && !card.owner.equals(req.param("rid"))) {
            boolean receiver = false;
            for (Users.Dedication dedication : Users.DEDICATIONS) {
                receiver |= dedication.cardId.equals(card.id) && dedication.to.equals(req.param("rid"));
            }
            if (!receiver) return Reply.fail("This dedication is private");
        }
        Users.User owner = Users.byGuid(card.owner);
        JsonObject song = Catalog.row("songs", card.songId);
        JsonObject dedication = new JsonObject();
        dedication.addProperty("id", card.id);
        dedication.addProperty("songId", card.songId);
        dedication.addProperty("image", pictureUrl(card));
        dedication.addProperty("message", card.content);
        dedication.addProperty("senderName", SocialApi.name(owner));
        dedication.addProperty("senderImage", owner.profileImg);
        dedication.addProperty("date", LocalDate.ofEpochDay(card.time / 86400000L).toString());
        JsonArray tracks = new JsonArray();
        tracks.add(Shapes.song(song));
        JsonObject json = new JsonObject();
        json.add("dedication", dedication);
        json.add("tracks", tracks);
        return Reply.json(json);
    }

    /** DedicationLyricCardAdapter (type=user, id): the card is deleted. Unknown cards are a 404. */
    private static Reply delete(Req req) {
        Card card = card(req.param("id"));
        if (card == null) return Reply.notFound("No card " + req.param("id"));
        CARDS.remove(card);
        return Reply.ok("Your card is deleted");
    }

    private static Reply picture(Req req) {
        String name = req.path.substring(req.path.lastIndexOf('/') + 1);
        Card card = card(name.endsWith(".png") ? name.substring(0, name.length() - 4) : name);
        if (card == null) return Reply.notFound("No card picture " + req.path);
        return Reply.bytes("image/png", card.image);
    }

    private static int number(String text, int otherwise) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
