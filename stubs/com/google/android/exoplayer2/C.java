/*
 * Stand-in for ExoPlayer 2.9-2.11's C (com.google.android.exoplayer2), which no registry serves at
 * the API this app calls. Holds the constants the app and the other stand-in classes use.
 */
package com.google.android.exoplayer2;

public final class C {

    /** An unknown time or duration. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    /** An unknown length of data. */
    public static final long LENGTH_UNSET = -1;

    /** What a data source's read returns at the end of its data. */
    public static final int RESULT_END_OF_INPUT = -1;

    /** No audio session has been given to the player yet. */
    public static final int AUDIO_SESSION_ID_UNSET = 0;

    public static final int CONTENT_TYPE_MUSIC = android.media.AudioAttributes.CONTENT_TYPE_MUSIC;

    public static final int USAGE_MEDIA = android.media.AudioAttributes.USAGE_MEDIA;

    private C() {
    }
}
