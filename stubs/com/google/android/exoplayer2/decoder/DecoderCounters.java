/*
 * Stand-in for ExoPlayer 2.9-2.11's DecoderCounters (com.google.android.exoplayer2.decoder), which
 * no registry serves at the API this app calls. Handed to AudioRendererEventListener when the
 * stand-in's audio output is enabled and disabled; the stand-in decodes nothing, so there is
 * nothing to count.
 */
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {

    public DecoderCounters() {
    }
}
