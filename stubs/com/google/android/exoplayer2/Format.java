/*
 * Stand-in for ExoPlayer 2.9-2.11's Format (com.google.android.exoplayer2), which no registry
 * serves at the API this app calls. Named by AudioRendererEventListener.onAudioInputFormatChanged
 * only: the stand-in player decodes nothing, so it never reports a format and no instance is ever
 * made.
 */
package com.google.android.exoplayer2;

public final class Format {

    private Format() {
    }
}
