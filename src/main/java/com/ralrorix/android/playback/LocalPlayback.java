/*
 * Plays queue items through the shared ExoPlayer held by MusicService, choosing a media source by
 * queue and item: a full or HLS stream URL, a talk or live-loop URL, a local file, or a decrypted
 * offline download. It also handles audio focus, the headphone-unplug receiver and a Wi-Fi lock
 * around playback. play() is the entry point: it requests focus, decides whether the media
 * changed, builds and prepares a source, then calls configurePlayerState to apply volume and
 * resume. Offline songs are decrypted by DecryptSongAsyncTask, which calls back decryptionComplete
 * to prepare the player. A 15-second timer and, for the talk queue, a progress timer report
 * through the Callback, while ExoPlayerEventListener forwards state changes, completion and errors
 * and applies pending seeks.
 */
package com.ralrorix.android.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.ralrorix.android.async.DecryptSongAsyncTask;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.constant.VariableHelper;
import com.ralrorix.android.interfaces.OnDecryptionComplete;
import com.ralrorix.android.interfaces.Playback;
import com.ralrorix.android.playback.mediasource.MusicProvider;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;

public final class LocalPlayback implements Playback, OnDecryptionComplete {

    private static final String TAG = LocalPlayback.class.getSimpleName();
    // The volume we set the media player to when we lose audio focus, but are
    // allowed to reduce the volume instead of stopping playback.
    private static final float VOLUME_DUCK = 0.2f;
    // The volume we set the media player when we have audio focus.
    private static final float VOLUME_NORMAL = 1.0f;
    // we don't have audio focus, and can't duck (play at a low volume)
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    // we have full audio focus
    private static final int AUDIO_FOCUSED = 2;
    /**
     * The single listener instance that play() adds to the player and releaseResources(true)
     * removes again, so both calls refer to the same object.
     */
    private final ExoPlayerEventListener mEventListener = new ExoPlayerEventListener();
    // we don't have audio focus, but can play at a low volume ("ducking")
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    /**
     * Matches only the headphones-unplugged broadcast; used by registerAudioNoisyReceiver for
     * mAudioNoisyReceiver.
     */
    private final IntentFilter mAudioNoisyIntentFilter =
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * These play types are the first argument of sendTalkPlayingDetails: 1 for a progress tick, 2
     * when a talk item ran to its end, 3 when it was left before its end.
     */
    private static int PODCAST_PLAY_TYPE_PLAYING = 1;
    private static int PODCAST_PLAY_TYPE_COMPLETED = 2;
    private static int PODCAST_PLAY_TYPE_SKIPPED = 3;
    private final Context mContext;
    private final AudioManager mAudioManager;
    private final WifiManager.WifiLock mWifiLock;
    private Callback mCallback;
    private boolean mAudioNoisyReceiverRegistered;
    /**
     * Starts empty, so the first play() with any non-empty media id counts as a media change.
     */
    private String mCurrentMediaId = "";
    /**
     * Rewritten by handleMediaPlayback to an HLS, regular or offline path, so after a play it may
     * no longer equal the metadata's media URI.
     */
    private String mCurrentMediaUrl = "";
    /**
     * Holds one of the three AUDIO_* values. It starts at no focus, so configurePlayerState pauses
     * until tryToGetAudioFocus or the focus listener grants focus.
     */
    private int mCurrentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
    /**
     * Set by play() and by a transient focus loss while playing. configurePlayerState consumes it
     * when it resumes, and isPlaying() treats it as playing.
     */
    private boolean mPlayOnFocusGain = false;
    private MediaMetadataCompat mMediaMetadataCompat;
    /**
     * Becomes true once the 15-second timer has sent its hit and is cleared by resetTimer. While
     * it is true, a resume of the same item does not restart the timer.
     */
    private boolean isSentToServer = false;
    /**
     * Set while a talk item's progress timer runs. play() reads it to decide whether the previous
     * talk item still needs a skipped or completed report.
     */
    private boolean isTalkPlaying = false;
    /**
     * Talk duration in milliseconds, taken from the metadata; used both as the progress timer's
     * length and as the total sent with each report.
     */
    private long talkTotalDuration = 0;
    /**
     * Either 0 or 1. handleMediaPlayback sets it on the first HLS retry, and the player listener
     * clears it once the player reports a state.
     */
    private int retryAttempt = 0;
    /**
     * mTimer is the fixed 15-second hit timer; mTalkTimer is rebuilt for each talk item in
     * startTimer.
     */
    private CountDownTimer mTimer, mTalkTimer;
    /**
     * Set on STATE_ENDED just before onCompletion, read by the next play() to report a talk item
     * as completed rather than skipped, then cleared.
     */
    private boolean fromCompleted = false;

    /**
     * setCallback must be called before any playback starts, because both timer callbacks call
     * mCallback without a null check.
     */
    LocalPlayback(Context context) {
        this.mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // A full Wi-Fi lock is acquired each time a source is prepared and released in
        // releaseResources whenever it is held.
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "ralrorix_lock");
        // Counts 15000 ms in 1000 ms ticks. onFinish sends the hit unless it was already sent.
        mTimer = new CountDownTimer(15000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                /** PlayerHitAlternate for intimating early cancellation */
                if (!isSentToServer && (millisUntilFinished / 1000) == 8) {
                    mCallback.sendPlayerHitAlternate(getCurrentMediaId());
                }

            }

            @Override
            public void onFinish() {
                if (!isSentToServer) {
                    isSentToServer = true;
                    mCallback.sendPlayerHit(getCurrentMediaId());
                }
            }
        };

    }


    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isPlaying() {
        // Counts a pending resume as playing even while the player is paused, so the noisy
        // receiver also pauses a start that is still waiting for focus.
        return mPlayOnFocusGain || (MusicService.getInstance().getExoPlayer() != null && MusicService.getInstance().getExoPlayer().getPlayWhenReady());
    }

    @Override
    public long getCurrentStreamPosition() {
        // Returns 0 when MusicService has no player.
        return MusicService.getInstance().getExoPlayer() != null
                ? MusicService.getInstance().getExoPlayer().getCurrentPosition() : 0;
    }

    @Override
    public void updateLastKnownStreamPosition() {
        // Current position is obtained directly from ExoPlayer in
        // getCurrentStreamPosition, so we don't need to update the
        // PlaybackState.
    }

    @Override
    public void play(MediaSessionCompat.QueueItem item) {
        String currentQueue = "";

        // Player session calls are made only when an app session exists: a new player session is
        // started if none exists, otherwise the existing one is marked as playing.
        if (!TextUtils.isEmpty(PreferenceManager.getAppSessionID())) {

            if (TextUtils.isEmpty(PreferenceManager.getPlayerSessionID())) {
                Helper.startPlayerSessionCall();
            } else {
                Helper.updatePlayerSessionCall("playing");
            }

        }

        // Set before requesting focus so that configurePlayerState, reached further down, resumes
        // playback once focus is held.
        mPlayOnFocusGain = true;
        tryToGetAudioFocus();
        registerAudioNoisyReceiver();
        String mediaId = item.getDescription().getMediaId();


        boolean mediaHasChanged = !TextUtils.equals(mediaId, mCurrentMediaId);

        // On a real track change with repeat-one off, the previous track's decrypted copy is
        // deleted before the new id is adopted. With repeat-one the copy is kept.
        if (mediaHasChanged && PlaybackHelper.getRepeatMode() != PlaybackStateCompat.REPEAT_MODE_ONE) {
            //if not Repeating one song then delete the decrypted file
            OfflineHelper.deleteDecryptedSong(mCurrentMediaId);
            mCurrentMediaId = mediaId;
        }

        // Repeat-one forces the rebuild path even for the same id. For example, replaying item "a"
        // with repeat-one releases the Wi-Fi lock and prepares a new source, instead of only
        // resuming.
        if (PlaybackHelper.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE) {
            mCurrentMediaId = mediaId;
            mediaHasChanged = true;
        }

        //If talkQueue then calculate Talk duration and send hit to server

        currentQueue = QueueManager.getInstance().getCurrentQueueTitle();
        // Reports the previous talk item before metadata is replaced, so mMediaMetadataCompat
        // still describes that item here. Both reports pass talkTotalDuration as position and
        // total; only the play type differs, depending on fromCompleted.
        if (mediaHasChanged && currentQueue.equalsIgnoreCase("Talk Queue")) {
            if (isTalkPlaying) {
                if (!fromCompleted) {
                    Logger.t("Talk_onSkipped", String.valueOf(talkTotalDuration));
                    mCallback.sendTalkPlayingDetails(PODCAST_PLAY_TYPE_SKIPPED, mMediaMetadataCompat, talkTotalDuration, talkTotalDuration);
                } else {
                    Logger.t("Talk_onFinish", String.valueOf(talkTotalDuration));
                    mCallback.sendTalkPlayingDetails(PODCAST_PLAY_TYPE_COMPLETED, mMediaMetadataCompat, talkTotalDuration, talkTotalDuration);
                }
            }
        }


        // Cleared so that the next item change without a natural end is reported as a skip.
        fromCompleted = false;

        QueueManager.getInstance().setPlayingIndexById(QueueManager.getInstance().getCurrentQueueTitle(), mCurrentMediaId);

        // Same item with an existing player: restart the hit timer only if the hit was not sent
        // yet, then apply focus and resume.
        if (!mediaHasChanged && MusicService.getInstance().getExoPlayer() != null) {
            if (!isSentToServer) {
                resetTimer();
                startTimer();
                EventHelper.playbackEvent("TRACK_INITIATE");
            }
            configurePlayerState();
            Logger.t("mediaHasChanged", "false");
        } else {
            EventHelper.playbackEvent("TRACK_INITIATE");
            // Only the Wi-Fi lock is released here; the player object is kept and reused.
            releaseResources(false); // release everything except the player

            mMediaMetadataCompat = MusicProvider.getProvider().getMusic(
                    item.getDescription().getMediaId());
            // Without metadata for the id, play() stops here and skips updateMetadata.
            if (mMediaMetadataCompat == null)
                return;

            mCurrentMediaUrl = mMediaMetadataCompat.getString(
                    MediaMetadataCompat.METADATA_KEY_MEDIA_URI);

            if (mCurrentMediaUrl != null) {
                // Spaces are encoded as %20 before the URL is passed to Uri.parse.
                mCurrentMediaUrl = mCurrentMediaUrl.replace(" ", "%20");

                // MusicService creates the player lazily on the first play that needs one.
                if (MusicService.getInstance().getExoPlayer() == null) {
                    MusicService.getInstance().initializePlayer();

                }
                MusicService.getInstance().getExoPlayer().addListener(mEventListener);
                // Set the ExoPlayer.AudioComponent.
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(C.CONTENT_TYPE_MUSIC)
                        .setUsage(C.USAGE_MEDIA)
                        .build();

                MusicService.getInstance().getExoPlayer().setAudioAttributes(audioAttributes);

                MediaSource mediaSource;

                // ExoPlayer's HTTP factory uses the default connect and read timeouts; the final
                // true allows redirects between http and https.
                DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(mContext, "Ralrorix"),null,
                        DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                        DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                        true);
                // The default factory uses the HTTP factory for network URIs and also reads file,
                // asset and content URIs.
                DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(mContext, null, dataSourceFactory);

                String queueTitle = QueueManager.getInstance().getCurrentQueueTitle();
                // Offline playback requires the Player Queue or Downloads queue, a downloaded copy
                // and the premium state.
                boolean shouldPlayOffline = ((queueTitle.equalsIgnoreCase("Player Queue")) || (queueTitle.equalsIgnoreCase("Downloads")))
                        && OfflineHelper.isAvailableOffline(mCurrentMediaId) && PreferenceManager.getPremiumState();

                // The branches are tested in order. Any URL containing "http" that is not played
                // offline takes this branch, so the Talk and Live branches below only see other
                // URLs or offline cases.
                if (!shouldPlayOffline && mCurrentMediaUrl.contains("http")) {
                    /** Playing mUrl as full URL e.g pcast URL */
                    Logger.d("MEDIA_URL Playing Direct Full URL", mCurrentMediaUrl);
                    if (mCurrentMediaUrl.contains(VariableHelper.MEDIA_EXTENSION_HLS)) {
                        Logger.d("MEDIA_URL Playing Direct Full URL HLS", mCurrentMediaUrl);
                        mediaSource = new HlsMediaSource.Factory(defaultDataSourceFactory).createMediaSource(Uri.parse(mCurrentMediaUrl));
                    } else {
                        mediaSource = new ExtractorMediaSource.Factory(defaultDataSourceFactory).createMediaSource(Uri.parse(mCurrentMediaUrl));
                    }

                } else if (QueueManager.getInstance().getCurrentQueueTitle().equalsIgnoreCase("Talk Queue")) {

                    Logger.d("TALK Playing PodcastURL", mCurrentMediaUrl);
                    mediaSource = new ExtractorMediaSource.Factory(defaultDataSourceFactory).createMediaSource(Uri.parse(mCurrentMediaUrl));

                } else if (QueueManager.getInstance().getCurrentQueueTitle().equalsIgnoreCase("Live Queue") && (mMediaMetadataCompat.getString("liveFeedType").equalsIgnoreCase("loop"))) {
                    mediaSource = new ExtractorMediaSource.Factory(defaultDataSourceFactory).createMediaSource(Uri.parse(mCurrentMediaUrl));
                    Logger.t("LIVE_RADIO_BUMPER_URL", mCurrentMediaUrl);
                } else {
                    // The remaining cases go to handleMediaPlayback, which may return null when it
                    // prepares the player itself, starts decryption or gives up.
                    mediaSource = handleMediaPlayback(defaultDataSourceFactory, false);
                }

                // A null source means there is nothing to prepare here, so the lock, state and
                // timers are left untouched.
                if (mediaSource != null) {
                    MusicService.getInstance().getExoPlayer().prepare(mediaSource);
                    mWifiLock.acquire();
                    configurePlayerState();
                    // Reset before start, so isSentToServer is false and a full 15-second count
                    // begins for the new source, along with a fresh talk timer when in the talk
                    // queue.
                    resetTimer();
                    startTimer();
                }


            }


        }
        // Runs on both the resume and the rebuild path, but not after the early return for missing
        // metadata.
        QueueManager.getInstance().updateMetadata();

    }


    @Override
    public void setState(int state) {
        // There is no need to keep a cached state for LocalPlayback since
        // it can be obtained directly from ExoPlayer.
    }

    @Override
    public void retryPlay() {
        // Rebuilds the source for the current item with retry set. For an HLS item, the first
        // retry falls back to the regular URL, and a second consecutive retry calls
        // onCompletion(false) and prepares nothing. The player must already exist.
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(App.getInstance(), "Ralrorix"),null,
                DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                true);
        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(App.getInstance(),null, dataSourceFactory);
        MediaSource mediaSource = handleMediaPlayback(defaultDataSourceFactory, true);


        if (mediaSource != null) {
            MusicService.getInstance().getExoPlayer().prepare(mediaSource);
            mWifiLock.acquire();
            configurePlayerState();
            resetTimer();
            startTimer();
        }
    }

    @Override
    public void pause() {
        // Marks the player session as paused only when both an app session and a player session
        // exist.
        if (!TextUtils.isEmpty(PreferenceManager.getAppSessionID()) && !TextUtils.isEmpty(PreferenceManager.getPlayerSessionID())) {
            Helper.updatePlayerSessionCall("pause");
        }
        if (MusicService.getInstance().getExoPlayer() != null) {
            MusicService.getInstance().getExoPlayer().setPlayWhenReady(false);
            Logger.t("setPlayWhenReady", false);
        }
        // Keeps the player so the item can resume, and drops only the Wi-Fi lock.
        releaseResources(false); // we can also release the Wifi lock, if we're not streaming
        unregisterAudioNoisyReceiver();
        // If the hit has not been sent, the timer is cancelled and re-armed from zero, so a later
        // resume needs another full 15 seconds.
        if (!isSentToServer) {
            resetTimer();
        }

        // Resuming the same item restarts the talk timer only through startTimer, which play()
        // calls only while the hit has not been sent.
        if (mTalkTimer != null) {
            mTalkTimer.cancel();
        }
    }

    @Override
    public void seekTo(long position) {
        Logger.t("SeekTo called with ", String.valueOf(position));
        if (MusicService.getInstance().getExoPlayer() != null) {
            // Registers the unplug receiver so that removing headphones after a seek still pauses
            // playback.
            registerAudioNoisyReceiver();
            MusicService.getInstance().getExoPlayer().seekTo(position);
        }
    }

    @Override
    public void start() {
        // Nothing to do.
    }

    @Override
    public void stop(boolean notifyListeners) {
        // Gives up focus, drops the receiver, and releases both the player and the Wi-Fi lock.
        giveUpAudioFocus();
        unregisterAudioNoisyReceiver();
        releaseResources(true);
    }

    @Override
    public String getCurrentMediaId() {
        return mCurrentMediaId;
    }

    @Override
    public void setCurrentMediaId(String mediaId) {
        this.mCurrentMediaId = mediaId;
    }

    @Override
    public int getState() {
        // Maps ExoPlayer states: IDLE and ENDED become paused, READY becomes playing or paused
        // depending on playWhenReady, and no player gives STATE_NONE.
        if (MusicService.getInstance().getExoPlayer() == null) {
            return PlaybackStateCompat.STATE_NONE;
        }
        switch (MusicService.getInstance().getExoPlayer().getPlaybackState()) {
            case Player.STATE_IDLE:
                return PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_BUFFERING:
                return PlaybackStateCompat.STATE_BUFFERING;
            case Player.STATE_READY:
                return MusicService.getInstance().getExoPlayer().getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_ENDED:
                return PlaybackStateCompat.STATE_PAUSED;
            default:
                return PlaybackStateCompat.STATE_NONE;
        }
    }

    @Override
    public MediaMetadataCompat getCurrentMedia() {
        return mMediaMetadataCompat;
    }

    @Override
    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    /**
     * Called when an offline song has been decrypted; prepares the player with the decrypted file.
     */
    @Override
    public void decryptionComplete(String decryptedFilePath, String songId) {
        try {
            // Called when DecryptSongAsyncTask finishes. On any exception, if a downloaded copy
            // exists the decrypted file is deleted and decryption starts again from the download
            // path; otherwise the item is completed through onCompletion(true).
            ExtractorMediaSource extractorMediaSource = new ExtractorMediaSource.Factory(new DefaultDataSourceFactory(
                    App.getInstance(), Util.getUserAgent(App.getInstance(), "Ralrorix"))).
                    createMediaSource(Uri.parse(decryptedFilePath));

            MusicService.getInstance().getExoPlayer().prepare(extractorMediaSource);
            mWifiLock.acquire();
            configurePlayerState();
            resetTimer();
            startTimer();
        } catch (Exception e) {
            if (OfflineHelper.isAvailableOffline(songId)) {
                /** If error is due to miss-configured Offline song then will create a fresh copy of song again */
                OfflineHelper.deleteDecryptedSong(songId);
                new DecryptSongAsyncTask(this, mCurrentMediaId).execute(OfflineHelper.getDownloadSongPath(mCurrentMediaId));
            } else {
                if (mCallback != null) {
                    mCallback.onCompletion(true);
                }
            }
            e.printStackTrace();
        }
    }

    /**
     * Callers make sure the player exists. Without focus this delegates to pause(), which also
     * drops the Wi-Fi lock and the receiver. With focus it sets volume 0.2 when ducking and 1.0
     * otherwise.
     */
    private void configurePlayerState() {
        if (mCurrentAudioFocusState == AUDIO_NO_FOCUS_NO_DUCK) {
            // We don't have audio focus and can't play
            pause();
        } else {
            registerAudioNoisyReceiver();
            if (mCurrentAudioFocusState == AUDIO_NO_FOCUS_CAN_DUCK) {
                // We're permitted to play, but only if we 'duck', ie: play softly
                MusicService.getInstance().getExoPlayer().setVolume(VOLUME_DUCK);
            } else {
                MusicService.getInstance().getExoPlayer().setVolume(VOLUME_NORMAL);
            }

            // If we were playing when we lost focus, we need to resume playing.
            if (mPlayOnFocusGain) {
                // A pending resume on a paused player with player type 2 and no pending seek
                // reopens live radio instead of simply setting playWhenReady.
                if (!MusicService.getInstance().getExoPlayer().getPlayWhenReady() && PlaybackHelper.getPlayerType() == 2 && PlaybackHelper.getSeekTime() == 0) {
                    PlaybackHelper.openLiveRadio(mContext, false);
                } else {
                    MusicService.getInstance().getExoPlayer().setPlayWhenReady(true);
                }
                Logger.t("setPlayWhenReady", true);
                // Cleared after use so that later focus changes resume playback only if a
                // transient loss sets it again.
                mPlayOnFocusGain = false;
            }
        }
    }

    /**
     * Re-arms the 15-second hit timer; the talk timer is not affected.
     */
    private void resetTimer() {
        mTimer.cancel();
        isSentToServer = false;
    }

    /**
     * Starts the hit timer and, in the talk queue, a progress timer. The talk path needs
     * mMediaMetadataCompat to be set; outside the talk queue any running talk timer is cancelled.
     */
    private void startTimer() {
        mTimer.start();
        String currentQueue = QueueManager.getInstance().getCurrentQueueTitle();

        if (currentQueue.equalsIgnoreCase("Talk Queue")) {
            isTalkPlaying = true;
            if (mTalkTimer != null) {
                mTalkTimer.cancel();
            }
            // A missing duration reads as 0, which makes the countdown finish at once and report
            // the item as completed.
            talkTotalDuration = mMediaMetadataCompat.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);

            // Runs on wall-clock time for the full duration, ticking every 15000 ms. For example,
            // a 60000 ms talk item reports its player position about every 15 seconds, then
            // onFinish reports completed with 60000 of 60000.
            mTalkTimer = new CountDownTimer(talkTotalDuration, 15000) {
                @Override
                public void onTick(long l) {
                    isTalkPlaying = true;
                    if (MusicService.getInstance().getExoPlayer() != null) {
                        Logger.t("Talk_onTick ", MusicService.getInstance().getExoPlayer().getCurrentPosition());
                        mCallback.sendTalkPlayingDetails(PODCAST_PLAY_TYPE_PLAYING, mMediaMetadataCompat, MusicService.getInstance().getExoPlayer().getCurrentPosition(), talkTotalDuration);
                    }
                }

                @Override
                public void onFinish() {
                    isTalkPlaying = false;
                    try {
                        Logger.t("Talk_onFinish", String.valueOf(talkTotalDuration));
                        mCallback.sendTalkPlayingDetails(PODCAST_PLAY_TYPE_COMPLETED, mMediaMetadataCompat, talkTotalDuration, talkTotalDuration);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cancel();
                }
            }.start();
        } else {
            if (mTalkTimer != null) {
                mTalkTimer.cancel();
            }
        }
    }

    /**
     * Try to get the system audio focus.
     */
    private void tryToGetAudioFocus() {
        // Requests permanent music focus. Only granted or not-granted results are mapped here; the
        // ducking state comes only from the focus listener.
        int result =
                mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mCurrentAudioFocusState = AUDIO_FOCUSED;
            Logger.t("AudioFocus", "AUDIO_FOCUSED");
        } else {
            mCurrentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
            Logger.t("AudioFocus", "AUDIO_NO_FOCUS_NO_DUCK");
        }
    }

    /**
     * Registers the "noisy" receiver (headphones unplugged) if it is not registered yet.
     */
    private void registerAudioNoisyReceiver() {
        // The flag prevents a second registration, and unregisterAudioNoisyReceiver checks the
        // same flag.
        if (!mAudioNoisyReceiverRegistered) {
            mContext.registerReceiver(mAudioNoisyReceiver, mAudioNoisyIntentFilter);
            mAudioNoisyReceiverRegistered = true;
        }
    }

    /**
     * Releases the Wi-Fi lock and, if requested, the ExoPlayer instance.
     */
    private void releaseResources(boolean releasePlayer) {
        // The player is released only on request. Clearing mPlayOnFocusGain stops a pending resume
        // from carrying over to a new player.
        if (releasePlayer && MusicService.getInstance().getExoPlayer() != null) {
            MusicService.getInstance().getExoPlayer().release();
            MusicService.getInstance().getExoPlayer().removeListener(mEventListener);
            MusicService.getInstance().releasePlayer();
            mPlayOnFocusGain = false;
        }
        // The isHeld check avoids releasing a lock that is not held, which the platform rejects.
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    private void unregisterAudioNoisyReceiver() {
        if (mAudioNoisyReceiverRegistered) {
            try {
                // Errors from unregistering are only logged; the flag is cleared in any case.
                mContext.unregisterReceiver(mAudioNoisyReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mAudioNoisyReceiverRegistered = false;
        }
    }

    private void giveUpAudioFocus() {
        // The state drops to no focus only if abandoning focus succeeded.
        if (mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mCurrentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    /**
     * Handles OnAudioFocusChanged events
     */
    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // A transient loss records whether the player was playing, so regaining focus
                    // resumes it. A permanent loss does not set that flag, so playback stays
                    // paused. Example: a call arrives while playing, which pauses; when focus
                    // returns, volume is set to 1.0 and play resumes.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            mCurrentAudioFocusState = AUDIO_FOCUSED;
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            mCurrentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
                            mPlayOnFocusGain = MusicService.getInstance().getExoPlayer() != null && MusicService.getInstance().getExoPlayer().getPlayWhenReady();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            mCurrentAudioFocusState = AUDIO_NO_FOCUS_CAN_DUCK;
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            mCurrentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
                            break;
                        default:
                    }

                    // Focus changes are applied to the player only when one exists.
                    if (MusicService.getInstance().getExoPlayer() != null) {
                        configurePlayerState();
                    }
                }
            };

    /**
     * Returns a source for the caller to prepare, or null when the work happens elsewhere. Offline
     * decryption prepares later in decryptionComplete, a local file prepares here, and an
     * exhausted retry prepares nothing.
     */
    private MediaSource handleMediaPlayback(DataSource.Factory dataSourceFactory, boolean retry) {
        /** Checking media availability either at LocalPlayer or at ServerSide */
        String currentQueue = QueueManager.getInstance().getCurrentQueueTitle();

        boolean shouldPlayOffline = ((currentQueue.equalsIgnoreCase("Player Queue")) || (currentQueue.equalsIgnoreCase("Downloads")))
                && OfflineHelper.isAvailableOffline(mCurrentMediaId) && PreferenceManager.getPremiumState();

        // HLS is chosen when the "hasHls" metadata text is "1" or the URL contains the HLS
        // extension, and only in the premium state.
        boolean shouldPlayHLS = (mMediaMetadataCompat.getText("hasHls").toString().equalsIgnoreCase("1") || mCurrentMediaUrl.contains(VariableHelper.MEDIA_EXTENSION_HLS)) && PreferenceManager.getPremiumState();

        Logger.t(TAG, "MEDIA_URL DEFAULT : " + mCurrentMediaUrl);

        if (shouldPlayOffline) {
            mCurrentMediaUrl = OfflineHelper.getDownloadSongPath(mCurrentMediaId);
            // Decryption runs asynchronously, and its result reaches decryptionComplete.
            new DecryptSongAsyncTask(this, mCurrentMediaId).execute(OfflineHelper.getDownloadSongPath(mCurrentMediaId));
            Logger.t(TAG, "MEDIA_URL OFFLINE : " + mCurrentMediaUrl);
            return null;
        } else if (shouldPlayHLS) {
            if (retry) {
                // The first retry rebuilds from the metadata's original URI as a regular URL and
                // marks the attempt. The next retry, before any state change clears the count,
                // resets it and ends the item through onCompletion(false).
                if (retryAttempt == 0) {
                    //try with regularUrl
                    retryAttempt = 1;
                    if (mMediaMetadataCompat != null)
                        mCurrentMediaUrl = mMediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);

                    mCurrentMediaUrl = ApiHelper.getRegularURL(mCurrentMediaUrl);

                    Logger.t(TAG, "handleMediaPlayback onRetry MEDIA_URL SongURL : " + mCurrentMediaUrl);
                    return new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(mCurrentMediaUrl));
                } else {
                    retryAttempt = 0;
                    Logger.t(TAG, "handleMediaPlayback onRetry retryAttempt exceeds MEDIA_URL SongURL : " + mCurrentMediaUrl);
                    if (mCallback != null) {
                        mCallback.onCompletion(false);
                    }
                }
            } else {
                // The URL returned for HLS may not contain the HLS extension, and in that case a
                // plain extractor source is used instead.
                mCurrentMediaUrl = ApiHelper.getHlsURL(mCurrentMediaUrl, false);
                Logger.t(TAG, "MEDIA_URL SongURL_HLS : " + mCurrentMediaUrl);
                if (mCurrentMediaUrl.contains(VariableHelper.MEDIA_EXTENSION_HLS)) {
                    return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(mCurrentMediaUrl));
                } else {
                    return new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(mCurrentMediaUrl));
                }
            }
        } else if (currentQueue.equalsIgnoreCase("Local Files")) {
            // Local files are prepared directly with a fresh data source, then null is returned so
            // the caller does not prepare a second time; any failure completes the item through
            // onCompletion(true).
            try {
                Logger.t(TAG, "MEDIA_URL LOCAL : " + mCurrentMediaUrl);
                ExtractorMediaSource extractorMediaSource = new ExtractorMediaSource.Factory(new DefaultDataSourceFactory(
                        App.getInstance(), Util.getUserAgent(App.getInstance(), "Ralrorix"))).
                        createMediaSource(Uri.parse(mCurrentMediaUrl));
                MusicService.getInstance().getExoPlayer().prepare(extractorMediaSource);
                mWifiLock.acquire();
                configurePlayerState();
                resetTimer();

            } catch (Exception e) {
                if (mCallback != null) {
                    mCallback.onCompletion(true);
                }
                e.printStackTrace();
            }
            return null;
        } else {
            mCurrentMediaUrl = ApiHelper.getRegularURL(mCurrentMediaUrl);
            Logger.t(TAG, "MEDIA_URL SongURL_REGULAR : " + mCurrentMediaUrl);
            return new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(mCurrentMediaUrl));
        }
        // Reached only after the retry limit is exhausted, following onCompletion(false).
        return null;
    }

    /**
     * BroadcastReceiver that pauses playback when the audio output becomes noisy (headphones disconnected)
     */
    private final BroadcastReceiver mAudioNoisyReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Pauses on unplug if the player is playing or a resume is pending.
                    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                        Logger.t("Headphones", " disconnected.");
                        if (isPlaying()) {
                            pause();
                        }
                    }
                }
            };

    /**
     * Listener Class for ExoPlayer Call backs
     */
    private final class ExoPlayerEventListener implements Player.EventListener {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            // Nothing to do.
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // IDLE, BUFFERING and READY share one path: apply any pending seek for the queue, then
            // report the mapped state and the duration.
            switch (playbackState) {
                case Player.STATE_IDLE:
                case Player.STATE_BUFFERING:
                case Player.STATE_READY: {
                    if (mCallback != null && (MusicService.getInstance().getExoPlayer() != null)) {
                        String currentQueue = QueueManager.getInstance().getCurrentQueueTitle();
                        if (currentQueue.equalsIgnoreCase("Talk Queue")) {
                            float currentDuration = 0;
                            try {
                                // The saved talk resume point is in seconds, stored as a string;
                                // if parsing fails it stays 0 and no seek happens.
                                currentDuration = Float.parseFloat(PlaybackHelper.getTalkQueue().get(PlaybackHelper.getPlayingIndex()).getCurrentDuration());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (MusicService.getInstance().getExoPlayer().getCurrentPosition() < currentDuration) {
                                // For example, a saved value of "90.5" is truncated to 90 before
                                // scaling, so the player seeks to 90000 ms. Resetting the value to
                                // "0" makes the seek happen only once.
                                MusicService.getInstance().getExoPlayer().seekTo(((long) currentDuration) * 1000);
                                PlaybackHelper.getTalkQueue().get(PlaybackHelper.getPlayingIndex()).setCurrentDuration("0");
                            }
                        } else if (currentQueue.equalsIgnoreCase("Live Queue")) {
                            if (PlaybackHelper.getSeekTime() > 0) {
                                // The pending live seek is stored in seconds and converted to
                                // milliseconds, then cleared so it is applied once.
                                MusicService.getInstance().getExoPlayer().seekTo(PlaybackHelper.getSeekTime() * 1000);
                                PlaybackHelper.setSeekTime(0);
                            }
                        }
                        Logger.t(TAG, "MEDIA_URL onPlayerStateChanged STATE_READY");
                        if (retryAttempt > 0) {
                            retryAttempt = 0;
                            Logger.t(TAG, "MEDIA_URL clears retryAttempt : " + mCurrentMediaUrl);
                        }
                        mCallback.onPlaybackStatusChanged(getState());
                        QueueManager.getInstance().updateMediaDuration(MusicService.getInstance().getExoPlayer().getDuration());
                    }

                    break;
                }

                case Player.STATE_ENDED: {
                    Logger.t(TAG, "MEDIA_URL onPlayerStateChanged STATE_ENDED");
                    if (mCallback != null) {
                        // Set before onCompletion so that the play() triggered by completion
                        // reports the talk item as completed.
                        fromCompleted = true;
                        mCallback.onCompletion(false);
                    }
                    break;
                }
                default:
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            String what;
            // Takes the message from the cause that matches the error type; any other type uses
            // the error's own text. The result is passed on as the error message.
            switch (error.type) {
                case ExoPlaybackException.TYPE_SOURCE:
                    what = error.getSourceException().getMessage();
                    break;
                case ExoPlaybackException.TYPE_RENDERER:
                    what = error.getRendererException().getMessage();
                    break;
                case ExoPlaybackException.TYPE_UNEXPECTED:
                    what = error.getUnexpectedException().getMessage();
                    break;
                default:
                    what = "Unknown: " + error;
            }
            if (mCallback != null) {
                Logger.t(TAG, "MEDIA_URL onPlayerError : " + what);
                mCallback.onError("ExoPlayer error " + what);
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onSeekProcessed() {
        }

    }
}
