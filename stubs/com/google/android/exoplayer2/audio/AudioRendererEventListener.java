/*
 * Stand-in for ExoPlayer 2.9-2.11's AudioRendererEventListener
 * (com.google.android.exoplayer2.audio), which no registry serves at the API this app calls. Told
 * of the stand-in player's audio output: onAudioEnabled and onAudioSessionId when the media is
 * ready, onAudioDisabled when it is replaced or the player is released. The stand-in has no
 * decoder and no audio sink (no sound output), so it never calls onAudioDecoderInitialized,
 * onAudioInputFormatChanged or onAudioSinkUnderrun.
 */
package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;

public interface AudioRendererEventListener {

    void onAudioEnabled(DecoderCounters counters);

    void onAudioSessionId(int audioSessionId);

    void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs,
                                   long initializationDurationMs);

    void onAudioInputFormatChanged(Format format);

    void onAudioSinkUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);

    void onAudioDisabled(DecoderCounters counters);
}
