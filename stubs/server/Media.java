/*
 * Stand-in for the app's backend: the media it computes. Audio is a WAV file (RIFF/WAVE, PCM 16-bit
 * mono, 16 kHz) holding a tone whose pitch comes from the item's id; HLS playlists list WAV
 * segments with #EXTINF durations; downloads have their first 256 bytes encrypted as
 * async/DecryptSongAsyncTask decrypts them (AES/CBC/NoPadding, its 32-byte key and 16-byte IV);
 * images are a small PNG of one colour made from the image's path.
 */
package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class Media {

    public static final int SAMPLE_RATE = 16000;
    /** Length of an HLS segment, in seconds. */
    public static final int SEGMENT_SECONDS = 3;

    /** The key and IV of DecryptSongAsyncTask (keyValue, salt). */
    private static final byte[] DOWNLOAD_KEY = new byte[32];
    private static final byte[] DOWNLOAD_IV = new byte[16];

    private Media() {
    }

    /** A WAV of the given length, starting at offset seconds into the item's tone. */
    public static byte[] wav(String id, int offset, int seconds) {
        int samples = SAMPLE_RATE * seconds;
        double frequency = 220 + Math.floorMod(id.hashCode(), 48) * 10;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2);
        wav.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        wav.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        wav.putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2);
        wav.putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        long start = (long) offset * SAMPLE_RATE;
        for (int i = 0; i < samples; i++) {
            double t = (start + i) / (double) SAMPLE_RATE;
            wav.putShort((short) (Math.sin(2 * Math.PI * frequency * t) * 8000));
        }
        return wav.array();
    }

    /** An HLS media playlist: segments of SEGMENT_SECONDS (the last one shorter) at segmentUrl + index. */
    public static String m3u8(int seconds, String segmentUrl) {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:"
                + SEGMENT_SECONDS + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int index = 0; index * SEGMENT_SECONDS < seconds; index++) {
            int length = Math.min(SEGMENT_SECONDS, seconds - index * SEGMENT_SECONDS);
            playlist.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n", (double) length))
                    .append(segmentUrl).append(index).append(".wav\n");
        }
        return playlist.append("#EXT-X-ENDLIST\n").toString();
    }

    /** The file with its first 256 bytes encrypted with DecryptSongAsyncTask's key and IV. */
    public static byte[] encryptHead(byte[] file) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DOWNLOAD_KEY, "AES"), new IvParameterSpec(DOWNLOAD_IV));
        byte[] head = cipher.doFinal(file, 0, 256);
        byte[] out = file.clone();
        System.arraycopy(head, 0, out, 0, 256);
        return out;
    }

    /** A 64x64 PNG of one colour made from the path. */
    public static byte[] png(String path) throws Exception {
        int hash = path.hashCode();
        Color colour = Color.getHSBColor(Math.floorMod(hash, 360) / 360f, 0.45f, 0.55f + Math.floorMod(hash >> 9, 30) / 100f);
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) image.setRGB(x, y, colour.getRGB());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
