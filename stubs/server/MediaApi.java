/*
 * Stand-in for the app's backend: the media hosts. A song's media path is "<language>/<id>"
 * (Shapes.mediaPath); the app wraps it in appinit's prefixes and extensions:
 *   stream:   https://stream.media.example/mp4/T/10001.wav            the song's WAV
 *   HLS:      https://hls.media.example/T/10001.m3u8 (or T/10001/10001-q2.m3u8 for a quality)
 *             listing https://hls.media.example/T/10001/seg/<n>.wav
 *   download: https://download.media.example/T/10001[_128|_256].wav    the WAV, head encrypted
 *   talk:     https://stream.media.example/talk/e11.wav                an episode's WAV
 *   images:   https://cdn.music.example/<any path>.png                 a PNG from the path
 *   pictures: https://comments.music.example/<id>/picture              a PNG (ApiHelper.getFbProfileLink)
 * The extension is not checked (the app's defaults say .m4a before appinit answers). An unknown
 * song or episode is a 404.
 */
package server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaApi {

    private static final Pattern SEGMENT = Pattern.compile("(.+)/seg/(\\d+)\\.wav");
    private static final Pattern QUALITY = Pattern.compile("(.+)/([^/]+)-q[2-4]");

    private MediaApi() {
    }

    public static void register() {
        for (String host : Hosts.STREAM) {
            Api.route(host, "mp4/*", MediaApi::stream);
            Api.route(host, "talk/*", MediaApi::episode);
        }
        for (String host : Hosts.HLS) Api.route(host, "*", MediaApi::hls);
        for (String host : Hosts.DOWNLOAD) Api.route(host, "*", MediaApi::download);
        for (String host : Hosts.IMAGES) Api.route(host, "*", MediaApi::image);
        Api.route(Hosts.COMMENTS, "*", MediaApi::picture);
    }

    private static Reply stream(Req req) {
        JsonObject song = song(stripExtension(req.path.substring("mp4/".length())));
        if (song == null) return Reply.notFound("No song at " + req.path);
        return Reply.bytes("audio/wav", Media.wav(Catalog.str(song, "id"), 0, song.get("seconds").getAsInt()));
    }

    private static Reply hls(Req req) {
        Matcher segment = SEGMENT.matcher(req.path);
        if (segment.matches()) {
            JsonObject song = song(segment.group(1));
            int index = Integer.parseInt(segment.group(2));
            int seconds = song == null ? 0 : song.get("seconds").getAsInt();
            if (index * Media.SEGMENT_SECONDS >= seconds) return Reply.notFound("No segment at " + req.path);
            return Reply.bytes("audio/wav", Media.wav(Catalog.str(song, "id"), index * Media.SEGMENT_SECONDS,
                    Math.min(Media.SEGMENT_SECONDS, seconds - index * Media.SEGMENT_SECONDS)));
        }
        if (!req.path.endsWith(".m3u8")) return Reply.notFound("No playlist at " + req.path);
        String media = stripExtension(req.path);
        Matcher quality = QUALITY.matcher(media);
        if (quality.matches() && quality.group(1).endsWith("/" + quality.group(2))) media = quality.group(1);
        JsonObject song = song(media);
        if (song == null) return Reply.notFound("No song at " + req.path);
        String segments = "https://" + req.host + "/" + Shapes.mediaPath(song) + "/seg/";
        return Reply.bytes("application/vnd.apple.mpegurl", Media.m3u8(song.get("seconds").getAsInt(), segments)
                .getBytes(StandardCharsets.UTF_8));
    }

    private static Reply download(Req req) throws Exception {
        String media = stripExtension(req.path).replaceFirst("_(128|256)$", "");
        JsonObject song = song(media);
        if (song == null) return Reply.notFound("No song at " + req.path);
        byte[] wav = Media.wav(Catalog.str(song, "id"), 0, song.get("seconds").getAsInt());
        return Reply.bytes("application/octet-stream", Media.encryptHead(wav));
    }

    private static Reply episode(Req req) {
        JsonObject episode = Catalog.episode(stripExtension(req.path.substring("talk/".length())));
        if (episode == null) return Reply.notFound("No episode at " + req.path);
        return Reply.bytes("audio/wav", Media.wav(Catalog.str(episode, "id"), 0, episode.get("seconds").getAsInt()));
    }

    /** The colour comes from the path without its size segments, so all sizes of an image match. */
    private static Reply image(Req req) throws Exception {
        return Reply.bytes("image/png", Media.png(req.path.replaceAll("/\\d+/", "/")));
    }

    private static Reply picture(Req req) throws Exception {
        if (!req.path.endsWith("/picture")) return Reply.notFound("No route for " + req.host + "/" + req.path);
        return Reply.bytes("image/png", Media.png(req.path));
    }

    /** The catalog song whose media path this is, or null. */
    private static JsonObject song(String media) {
        JsonObject song = Catalog.row("songs", media.substring(media.lastIndexOf('/') + 1));
        return song != null && Shapes.mediaPath(song).equals(media) ? song : null;
    }

    private static String stripExtension(String path) {
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
    }
}
