package com.ralrorix.android.playback;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.db.OfflineDbHelper;
import com.ralrorix.android.interfaces.Playback;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;

/**
 * Sits between MusicService and the current Playback (LocalPlayback, or CastPlayback while
 * casting): it carries out the media session's transport commands, publishes the playback state
 * through the service, moves on through the queue when an item ends, and reports plays to the
 * server (the play hits and the talk progress).
 */
public class PlaybackManager implements Playback.Callback {

    private static final String TAG = PlaybackManager.class.getSimpleName();

    /**
     * An item that keeps failing is retried this often before the queue moves on. LocalPlayback
     * falls back from HLS to the regular URL on the first retry.
     */
    private static final int MAX_RETRIES = 2;

    private final Context mContext;
    private final Playback.PlaybackServiceCallback mServiceCallback;
    private final MediaSessionCallback mMediaSessionCallback;
    private Playback mPlayback;
    private String mRetryMediaId;
    private int mRetryCount = 0;

    public PlaybackManager(Context context, Playback.PlaybackServiceCallback serviceCallback, Playback playback) {
        mContext = context;
        mServiceCallback = serviceCallback;
        mPlayback = playback;
        mMediaSessionCallback = new MediaSessionCallback();
        mPlayback.setCallback(this);
    }

    public Playback getPlayback() {
        return mPlayback;
    }

    public MediaSessionCompat.Callback getMediaSessionCallback() {
        return mMediaSessionCallback;
    }

    /**
     * Plays the current item of the active queue; nothing happens while the queue is empty.
     */
    public void handlePlayRequest() {
        MediaSessionCompat.QueueItem currentMusic = QueueManager.getInstance().getCurrentQueueItem();
        if (currentMusic != null) {
            mServiceCallback.onPlaybackStart();
            mPlayback.play(currentMusic);
        }
    }

    /**
     * Pausing keeps the session and the (no longer foreground) notification, so playback can be
     * resumed from there.
     */
    public void handlePauseRequest() {
        if (mPlayback.isPlaying()) {
            mPlayback.pause();
        }
        updatePlaybackState(null);
    }

    /**
     * Stops playback and releases the player; a non-null error is published with the state.
     */
    public void handleStopRequest(String withError) {
        mPlayback.stop(true);
        mServiceCallback.onPlaybackStop();
        updatePlaybackState(withError);
    }

    /**
     * Publishes the playback's state, or STATE_ERROR when an error is given.
     */
    public void updatePlaybackState(String error) {
        int state = mPlayback.getState();
        if (error != null) {
            state = PlaybackStateCompat.STATE_ERROR;
        }
        mServiceCallback.onPlaybackStateUpdated(state, error);
    }

    /**
     * The transport actions controllers may offer. A live station cannot be skipped or sought.
     */
    public long getAvailableActions() {
        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM
                | PlaybackStateCompat.ACTION_SET_REPEAT_MODE
                | PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE;
        if (mPlayback.isPlaying()) {
            actions |= PlaybackStateCompat.ACTION_PAUSE;
        } else {
            actions |= PlaybackStateCompat.ACTION_PLAY;
        }
        if (!QueueManager.getCurrentQueueTitle().equalsIgnoreCase(QueueManager.QUEUE_TITLE_LIVE)) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    | PlaybackStateCompat.ACTION_SEEK_TO;
        }
        return actions;
    }

    /**
     * Hands playback over to another Playback (Cast session started or ended). The new one takes
     * the item and position; it plays on if resumePlaying and the old one was playing.
     */
    public void switchToPlayback(Playback playback, boolean resumePlaying) {
        int oldState = mPlayback.getState();
        long position = mPlayback.getCurrentStreamPosition();
        String currentMediaId = mPlayback.getCurrentMediaId();
        mPlayback.stop(false);
        playback.setCallback(this);
        playback.setCurrentMediaId(currentMediaId);
        playback.seekTo(position < 0 ? 0 : position);
        playback.start();
        mPlayback = playback;
        switch (oldState) {
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_PAUSED:
                mPlayback.pause();
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                MediaSessionCompat.QueueItem currentMusic = QueueManager.getInstance().getCurrentQueueItem();
                if (resumePlaying && currentMusic != null) {
                    mPlayback.play(currentMusic);
                } else if (!resumePlaying) {
                    mPlayback.pause();
                } else {
                    mPlayback.stop(true);
                }
                break;
            default:
                break;
        }
        updatePlaybackState(null);
    }

    /* Playback.Callback */

    /**
     * The item ended (false), or could not be played at all (true); the queue moves on either
     * way, honouring repeat and shuffle.
     */
    @Override
    public void onCompletion(boolean isComplete) {
        if (!isComplete) {
            PreferenceManager.increaseCompletedPlayCount();
            EventHelper.playbackEvent(EventHelper.PLAYBACK_COMPLETED);
        }
        QueueManager.getInstance().skipQueuePosition(1);
    }

    @Override
    public void onPlaybackStatusChanged(int state) {
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            mRetryMediaId = null;
            mRetryCount = 0;
        }
        updatePlaybackState(null);
    }

    /**
     * Retries the item; after MAX_RETRIES the error is published and the next item plays.
     */
    @Override
    public void onError(String error) {
        Logger.d(TAG, "onError: " + error);
        String mediaId = mPlayback.getCurrentMediaId();
        if (!TextUtils.equals(mediaId, mRetryMediaId)) {
            mRetryMediaId = mediaId;
            mRetryCount = 0;
        }
        if (mRetryCount < MAX_RETRIES) {
            mRetryCount++;
            mPlayback.retryPlay();
        } else {
            mRetryMediaId = null;
            mRetryCount = 0;
            updatePlaybackState(error);
            QueueManager.getInstance().skipQueuePosition(1);
        }
    }

    /**
     * The Cast receiver moved to another item of the queue.
     */
    @Override
    public void setCurrentMediaId(String mediaId) {
        QueueManager.getInstance().setPlayingIndexById(QueueManager.getCurrentQueueTitle(), mediaId);
    }

    /**
     * The item has played for 15 seconds: one counted play. A downloaded song played from its
     * file goes into the offline play report, which HomeActivity sends later; any other play is
     * sent now.
     */
    @Override
    public void sendPlayerHit(String mid) {
        PreferenceManager.increaseSessionPlayCount();
        PreferenceManager.increaseAppPlayCount();
        EventHelper.playbackEvent(EventHelper.PLAYBACK_15_SEC);
        if (isPlayingOffline(mid)) {
            OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
            offlineDbHelper.open();
            offlineDbHelper.insertReportData(mid);
            offlineDbHelper.close();
        } else {
            sendHit(ApiHelper.sendHitCount(), mid, "API_SEND_HIT_COUNT");
        }
    }

    /**
     * Sent a few seconds into an item, before the counted play, so plays that are cancelled early
     * are known too.
     */
    @Override
    public void sendPlayerHitAlternate(String mid) {
        if (!isPlayingOffline(mid)) {
            sendHit(ApiHelper.sendHitCountAlternate(), mid, "API_SEND_HIT_COUNT_ALTERNATE");
        }
    }

    /**
     * Stores how far the user got in an episode, so it can resume there: type 1 playing,
     * 2 completed, 3 skipped; positions in milliseconds, sent in seconds.
     */
    @Override
    public void sendTalkPlayingDetails(int playType, MediaMetadataCompat metadata,
                                       long currentPosition, long totalDuration) {
        VolleyRequest<String> request = new VolleyRequest<>(ApiHelper.sendEpisodeResume(), String.class, true);
        request.putParam("user_id", PreferenceManager.getRalrorixGuid());
        request.putParam("device_id", Helper.getDeviceMac());
        request.putParam("podcast_id", metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        request.putParam("program_id", metadata.getString("albumId"));
        request.putParam("type", String.valueOf(playType));
        request.putParam("cur_duration", String.valueOf(currentPosition / 1000));
        request.putParam("total_duration", String.valueOf(totalDuration / 1000));
        request.listener(response -> Logger.d("API_SEND_EPISODE_RESUME", response));
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, false));
        RequestManager.getInstance().addToRequestQueue(request, "API_SEND_EPISODE_RESUME");
    }

    /**
     * The same rule LocalPlayback plays by: a downloaded song, in the player or downloads queue,
     * for a premium user.
     */
    private boolean isPlayingOffline(String mid) {
        String queueTitle = QueueManager.getCurrentQueueTitle();
        return (queueTitle.equalsIgnoreCase(QueueManager.QUEUE_TITLE_PLAYER) || queueTitle.equalsIgnoreCase(QueueManager.QUEUE_TITLE_DOWNLOADS))
                && OfflineHelper.isAvailableOffline(mid) && PreferenceManager.getPremiumState();
    }

    private void sendHit(String url, String mid, String tag) {
        VolleyRequest<String> request = new VolleyRequest<>(url, String.class, true);
        request.putParam("songId", mid);
        request.putParam("userId", PreferenceManager.getRalrorixGuid());
        request.putParam("deviceId", Helper.getDeviceMac());
        MediaMetadataCompat metadata = mPlayback.getCurrentMedia();
        if (metadata != null) {
            request.putParam("albumId", metadata.getString("albumId"));
            request.putParam("labelId", metadata.getString("labelId"));
            request.putParam("source", metadata.getString("source"));
            request.putParam("sourceId", metadata.getString("sourceId"));
        }
        request.listener(response -> Logger.d(tag, response));
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, false));
        RequestManager.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * The session callback: transport controls from the app's screens, the notification, media
     * buttons, and car or Cast controllers.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlay() {
            handlePlayRequest();
        }

        @Override
        public void onPause() {
            handlePauseRequest();
        }

        @Override
        public void onStop() {
            handleStopRequest(null);
        }

        /**
         * QueueManager starts the next item itself, or stops (or plays recommendations) at the
         * end of the queue.
         */
        @Override
        public void onSkipToNext() {
            QueueManager.getInstance().skipQueuePosition(1);
        }

        @Override
        public void onSkipToPrevious() {
            QueueManager.getInstance().skipQueuePosition(-1);
        }

        @Override
        public void onSeekTo(long position) {
            mPlayback.seekTo(position);
            updatePlaybackState(null);
        }

        @Override
        public void onSkipToQueueItem(long queueId) {
            QueueManager.getInstance().playSongWithQueueId(queueId);
        }

        /**
         * An item picked in a browser (car mode): played from the active queue.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            QueueManager.getInstance().playSongWithId(mediaId);
        }

        @Override
        public void onSetRepeatMode(int repeatMode) {
            PlaybackHelper.setRepeatMode(repeatMode);
        }

        @Override
        public void onSetShuffleMode(int shuffleMode) {
            PlaybackHelper.setShuffleMode(shuffleMode);
        }
    }
}
