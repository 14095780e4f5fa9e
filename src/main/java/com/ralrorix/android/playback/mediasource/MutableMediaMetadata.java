/*
 * Pairs a track id with its MediaMetadataCompat and defines string keys for extra fields beyond
 * the standard MediaMetadataCompat keys. Equality and hashing use only the track id. As a result,
 * the metadata can be replaced through its public field without changing the object's identity in
 * a set or map.
 */
package com.ralrorix.android.playback.mediasource;

import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

public class MutableMediaMetadata {

    /**
     * Custom keys for MediaMetadataCompat entries. Some stored strings differ from their constant
     * names, e.g. METADATA_KEY_LANGUAGE_CODE is stored as "chId", so code that reads and writes
     * these fields must share the constants.
     */
    public final static String METADATA_KEY_ALBUM_ID = "albumId";
    public final static String METADATA_KEY_IS_OFFLINE = "isOffline";
    public final static String METADATA_KEY_VENDOR_ID = "vendorId";
    public final static String METADATA_KEY_SOURCE_ID = "sourceId";
    public final static String METADATA_KEY_SOURCE = "source";
    public final static String METADATA_KEY_IS_LOCAL = "isLocal";
    public final static String METADATA_KEY_LANGUAGE_CODE = "chId";
    public final static String METADATA_KEY_CAT_ID = "categoryId";
    public final static String METADATA_KEY_ALBUM_EN = "albumEn";

    public final static String METADATA_KEY_ARTIST_EN = "artistEn";

    public final static String METADATA_KEY_WRITER_EN = "writerEn";

    public final static String METADATA_KEY_COMPOSER_EN = "composerEn";

    public final static String METADATA_KEY_TITLE_EN = "titleEn";

    public final static String METADATA_KEY_SINGERS = "singers";

    public final static String METADATA_KEY_SINGERS_EN = "singersEn";

    public final static String METADATA_KEY_UPVOTE = "upvote";

    public final static String METADATA_KEY_DOWNVOTE = "downvote";

    public final static String METADATA_KEY_LABEL_ID = "labelId";

    public final static String METADATA_KEY_PROGRAM_TITLE = "programName";

    public final static String METADATA_KEY_LIVE_FEED_TYPE = "liveFeedType";

    public final static String METADATA_KEY_START_TIME = "startTime";

    public final static String METADATA_KEY_END_TIME = "endTime";

    public final static String METADATA_REL_YEAR = "relYear";

    public final static String METADATA_KEY_HAS_HLS = "hasHls";


    /**
     * Public and not final, so holders may swap in rebuilt metadata; this has no effect on equals
     * or hashCode.
     */
    public MediaMetadataCompat metadata;
    public final String trackId;

    public MutableMediaMetadata(String trackId,
                                MediaMetadataCompat metadata) {
        this.metadata = metadata;
        this.trackId = trackId;

    }

    @Override
    public int hashCode() {
        // A null trackId makes this throw NullPointerException, while equals tolerates null
        // through TextUtils.equals.
        return trackId.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Checks the exact class, so a subclass instance never equals a MutableMediaMetadata, even
        // with the same id.
        if (o == null || o.getClass() != MutableMediaMetadata.class) {
            return false;
        }
        MutableMediaMetadata that = (MutableMediaMetadata) o;
        return TextUtils.equals(trackId, that.trackId);
    }
}
