/*
 * Stand-in for ExoPlayer 2.9-2.11's AudioAttributes (com.google.android.exoplayer2.audio), which no
 * registry serves at the API this app calls. What the audio is (content type, usage), as given to
 * SimpleExoPlayer.setAudioAttributes.
 */
package com.google.android.exoplayer2.audio;

public final class AudioAttributes {

    /** One of C.CONTENT_TYPE_ constants. */
    public final int contentType;
    /** One of C.USAGE_ constants. */
    public final int usage;

    private AudioAttributes(int contentType, int usage) {
        this.contentType = contentType;
        this.usage = usage;
    }

    public static final class Builder {

        private int contentType = android.media.AudioAttributes.CONTENT_TYPE_UNKNOWN;
        private int usage = android.media.AudioAttributes.USAGE_MEDIA;

        public Builder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setUsage(int usage) {
            this.usage = usage;
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(contentType, usage);
        }
    }
}
