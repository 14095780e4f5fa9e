/*
 * Stand-in for ExoPlayer 2.9-2.11's SimpleExoPlayer (com.google.android.exoplayer2), which no
 * registry serves at the API this app calls. A player of one media source with no sound output
 * (sound needs a device): prepare opens the media through its data source on a loading thread
 * (never on the caller's thread) and goes IDLE -> BUFFERING -> READY, or reports an
 * ExoPlaybackException and goes back to IDLE when the media cannot be opened or read. While READY
 * and playWhenReady the position advances with android.os.SystemClock and the player goes to ENDED
 * at the media's duration. Listeners are called on the looper the player was created on: at once
 * for changes the caller makes (prepare, setPlayWhenReady, seekTo), through that looper for what
 * the loading thread and the clock bring.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements Player {

    private final Context context;
    private final Handler handler;
    private final CopyOnWriteArraySet<Player.EventListener> listeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<AudioRendererEventListener> audioDebugListeners =
            new CopyOnWriteArraySet<>();
    private final Runnable endOfMedia = this::onEndOfMedia;

    /** Bumped by every prepare and release, so that the result of an older load is dropped. */
    private int loadGeneration;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = C.TIME_UNSET;
    /** The position at positionRealtimeMs; from there it advances while READY and playWhenReady. */
    private long positionMs;
    private long positionRealtimeMs;
    /** Kept as the player's settings; with no sound output nothing applies them. */
    private float volume = 1f;
    private AudioAttributes audioAttributes;
    private int audioSessionId = C.AUDIO_SESSION_ID_UNSET;
    /** Set while the audio output is enabled (between the media becoming ready and its end of use). */
    private DecoderCounters audioCounters;

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext();
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        handler = new Handler(looper);
    }

    @Override
    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void addAudioDebugListener(AudioRendererEventListener listener) {
        audioDebugListeners.add(listener);
    }

    public void setAudioAttributes(AudioAttributes audioAttributes) {
        this.audioAttributes = audioAttributes;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    /** C.AUDIO_SESSION_ID_UNSET until media first became ready. */
    public int getAudioSessionId() {
        return audioSessionId;
    }

    /** Prepares from the start, forgetting the previous media's duration. */
    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    /**
     * Replaces the media. resetPosition starts it at 0 instead of the current position;
     * resetState forgets the previous media's duration until the new one is loaded.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        int generation = ++loadGeneration;
        holdPosition();
        if (resetPosition) {
            positionMs = 0;
        }
        if (resetState) {
            durationMs = C.TIME_UNSET;
        }
        disableAudio();
        setPlaybackState(STATE_BUFFERING);
        for (Player.EventListener listener : listeners) {
            listener.onLoadingChanged(true);
        }
        new Thread(() -> load(mediaSource, generation), "ExoPlayer:Loader").start();
    }

    /** Runs on the loading thread; posts the outcome to the player's looper. */
    private void load(MediaSource mediaSource, int generation) {
        try {
            long loadedDurationMs = mediaSource.loadDurationMs();
            handler.post(() -> onLoaded(generation, loadedDurationMs));
        } catch (IOException e) {
            ExoPlaybackException error = ExoPlaybackException.createForSource(e);
            handler.post(() -> onLoadError(generation, error));
        } catch (RuntimeException e) {
            ExoPlaybackException error = ExoPlaybackException.createForUnexpected(e);
            handler.post(() -> onLoadError(generation, error));
        }
    }

    private void onLoaded(int generation, long loadedDurationMs) {
        if (generation != loadGeneration) {
            return;
        }
        durationMs = loadedDurationMs;
        if (durationMs != C.TIME_UNSET && positionMs > durationMs) {
            positionMs = durationMs;
        }
        for (Player.EventListener listener : listeners) {
            listener.onLoadingChanged(false);
        }
        enableAudio();
        setPlaybackState(STATE_READY);
    }

    private void onLoadError(int generation, ExoPlaybackException error) {
        if (generation != loadGeneration) {
            return;
        }
        for (Player.EventListener listener : listeners) {
            listener.onLoadingChanged(false);
        }
        for (Player.EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
        setPlaybackState(STATE_IDLE);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        holdPosition();
        this.playWhenReady = playWhenReady;
        notifyPlayerStateChanged();
        scheduleEndOfMedia();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    /**
     * Moves the position (kept within the media's duration once it is known). The media is
     * already open, so a READY player stays READY; an ENDED one becomes READY again.
     */
    @Override
    public void seekTo(long positionMs) {
        holdPosition();
        long position = Math.max(0, positionMs);
        this.positionMs = durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
        for (Player.EventListener listener : listeners) {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        }
        if (playbackState == STATE_ENDED && this.positionMs < durationMs) {
            setPlaybackState(STATE_READY);
        }
        scheduleEndOfMedia();
        handler.post(() -> {
            for (Player.EventListener listener : listeners) {
                listener.onSeekProcessed();
            }
        });
    }

    @Override
    public long getCurrentPosition() {
        if (!isAdvancing()) {
            return positionMs;
        }
        long position = positionMs + SystemClock.elapsedRealtime() - positionRealtimeMs;
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    /** C.TIME_UNSET until the media has been loaded. */
    @Override
    public long getDuration() {
        return durationMs;
    }

    /** Stops loading and the clock and goes back to IDLE; the player may be prepared again. */
    public void stop() {
        loadGeneration++;
        handler.removeCallbacks(endOfMedia);
        disableAudio();
        setPlaybackState(STATE_IDLE);
    }

    /** Stops loading and the clock; listeners are not called any more. */
    @Override
    public void release() {
        loadGeneration++;
        handler.removeCallbacksAndMessages(null);
        holdPosition();
        playbackState = STATE_IDLE;
        disableAudio();
    }

    private boolean isAdvancing() {
        return playbackState == STATE_READY && playWhenReady;
    }

    /** Fixes the position at now, before something changes whether it advances. */
    private void holdPosition() {
        positionMs = getCurrentPosition();
        positionRealtimeMs = SystemClock.elapsedRealtime();
    }

    private void setPlaybackState(int playbackState) {
        if (this.playbackState == playbackState) {
            return;
        }
        holdPosition();
        this.playbackState = playbackState;
        notifyPlayerStateChanged();
        scheduleEndOfMedia();
    }

    private void notifyPlayerStateChanged() {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    /** Posts the move to ENDED for the moment the advancing position reaches the duration. */
    private void scheduleEndOfMedia() {
        handler.removeCallbacks(endOfMedia);
        if (isAdvancing() && durationMs != C.TIME_UNSET) {
            handler.postDelayed(endOfMedia, durationMs - getCurrentPosition());
        }
    }

    private void onEndOfMedia() {
        holdPosition();
        positionMs = durationMs;
        setPlaybackState(STATE_ENDED);
    }

    /** The audio output comes up once media is ready; the first time it gets a session id. */
    private void enableAudio() {
        if (audioCounters != null) {
            return;
        }
        audioCounters = new DecoderCounters();
        for (AudioRendererEventListener listener : audioDebugListeners) {
            listener.onAudioEnabled(audioCounters);
        }
        if (audioSessionId == C.AUDIO_SESSION_ID_UNSET) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioSessionId = audioManager.generateAudioSessionId();
            for (AudioRendererEventListener listener : audioDebugListeners) {
                listener.onAudioSessionId(audioSessionId);
            }
        }
    }

    private void disableAudio() {
        if (audioCounters == null) {
            return;
        }
        DecoderCounters counters = audioCounters;
        audioCounters = null;
        for (AudioRendererEventListener listener : audioDebugListeners) {
            listener.onAudioDisabled(counters);
        }
    }
}
