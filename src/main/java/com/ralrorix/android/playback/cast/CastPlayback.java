/*
 * Plays the current queue on a Cast receiver through RemoteMediaClient, while an embedded
 * AsyncHttpServer on port 8080 serves local song files and media-store album art for the receiver
 * to fetch. start registers the remote status listener and opens the server, stop undoes both, and
 * play calls start itself when stopped. Remote status and metadata callbacks drive
 * updatePlaybackState and setMetadataFromRemote, which copy player state, current media id and
 * stream duration into the Callback and QueueManager. play has two paths: ordinary queues resume,
 * jump within the receiver's queue or load the whole queue, while the "Live Queue" first asks the
 * live radio API for a sync position and loads a single item once a response has arrived. A
 * 15-second CountDownTimer, restarted when a track starts, reports a player hit through the
 * Callback at most once per run.
 */
package com.ralrorix.android.playback.cast;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.MediaQueue;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.interfaces.Playback;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.playback.mediasource.MusicProvider;
import com.ralrorix.android.playback.mediasource.QueueHelper;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.TimeStampUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation of Playback that talks to Cast.
 */
public final class CastPlayback implements Playback {

    /**
     * Key under which each cast item's custom data holds the local media id; play and
     * setMetadataFromRemote use it to match receiver items back to local tracks.
     */
    public static final String MEDIA_ID = "media_id";
    private final Context mAppContext;
    private final RemoteMediaClient mRemoteMediaClient;
    private final CastSession mCastSession;
    /**
     * Scratch flag used only inside play: it is set when the receiver already holds the requested
     * track, and cleared at the end of the normal-queue branch so each call starts from false.
     */
    private boolean handled = false;
    private final AsyncHttpServer server;
    private Callback mCallback;
    private String mCurrentMediaId;
    private long mCurrentPosition;
    private int mPlaybackState;
    /**
     * Becomes true once sendPlayerHit has fired for the current timer run; resetTimer clears it,
     * and pause and stop cancel the timer only while it is still false.
     */
    private boolean isSentToServer = false;
    /**
     * True from the moment the live-position request is queued until its response is parsed or an
     * error arrives; while set, play only logs instead of sending another request.
     */
    private boolean isWaitingForLiveResponse = false;
    /**
     * Set by a successful live response; the next live-queue play then loads the track directly
     * and clears it again.
     */
    private boolean isLiveResponseReceived = false;
    /**
     * Stops the live queue from reporting completion more than once for repeated IDLE_FINISHED
     * statuses; playing, paused and buffering statuses clear it.
     */
    private boolean isCompleted = false;

    /**
     * Starts true so the first start or play registers the listener and opens the server; stop
     * sets it back.
     */
    private boolean isStopped = true;

    /**
     * Runs 15 seconds with a tick about every second, and is restarted from the full 15 seconds by
     * each startTimer call.
     */
    private CountDownTimer mTimer = new CountDownTimer(15000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division makes this true while 8000 to 8999 ms remain, about seven seconds
            // after the timer starts, giving an alternate report before the full hit.
            if (!isSentToServer && millisUntilFinished/1000 == 8) {
                mCallback.sendPlayerHitAlternate(getCurrentMediaId());
            }
        }

        @Override
        public void onFinish() {
            // The flag keeps the full hit to one report per run, and lets pause and stop know that
            // the hit has already gone out.
            if (!isSentToServer) {
                mCallback.sendPlayerHit(getCurrentMediaId());
                isSentToServer = true;
            }
        }
    };

    public CastPlayback(final Context context) {
        mAppContext = context.getApplicationContext();
        // getCurrentCastSession is dereferenced without a check, so the object must be built while
        // a cast session exists.
        CastContext castContext = CastContext.getSharedInstance(mAppContext);
        mCastSession = castContext.getSessionManager()
                .getCurrentCastSession();
        mRemoteMediaClient = mCastSession.getRemoteMediaClient();
        server = new AsyncHttpServer();

        // Serves local song files and album art to the cast receiver
        server.get("/", (request, response) -> {
            String path;
            // A mediaId query streams the file at the track's METADATA_KEY_MEDIA_URI, which is
            // used directly as a filesystem path.
            if (request.getQuery().containsKey("mediaId")) {
                String mediaId = request.getQuery().getString("mediaId");
                path = QueueManager.getInstance().getMetaDataById(mediaId).getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
                response.sendFile(new File(path));
            } else if (request.getQuery().containsKey("artUrl")) {
                // The artUrl parameter arrives URL-encoded and is decoded before it is parsed as a
                // URI.
                Uri filePathUri = Uri.parse(URLDecoder.decode(request.getQuery().getString("artUrl")));
                // Only the media store's album art, the URIs that OfflineHelper.getLocalAlbumArtUrl hands out
                Cursor cursor = filePathUri.toString().matches("content://media/external/audio/albumart/\\d+")
                        ? App.getInstance().getContentResolver().query(filePathUri, null, null, null, null) : null;
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        // The media store's DATA column holds the album art's file path.
                        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        path = cursor.getString(column_index);
                    } else {
                        // A URI that does not match the album-art pattern, or a query with no row,
                        // resolves to an empty path instead of a query result.
                        path = "";
                    }
                } finally {
                    // The finally block closes the cursor even if reading the column throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                response.sendFile(new File(path));
            }
        });
    }

    @Override
    public void start() {
        // The guard keeps start idempotent, so a second call neither registers the listener twice
        // nor listens on port 8080 again.
        if (isStopped) {
            isStopped = false;
            mRemoteMediaClient.registerCallback(mRemoteMediaClientListener);
            server.listen(8080);
        }
        Logger.d("CastPlayback", "start");
    }

    @Override
    public void setState(int state) {
        this.mPlaybackState = state;
    }

    @Override
    public int getState() {
        return mPlaybackState;
    }

    /**
     * Translates the receiver's player state into PlaybackStateCompat values. Playing and paused
     * also refresh metadata from the receiver; idle leaves mPlaybackState unchanged and only
     * reports completion when the idle reason is FINISHED, ignoring every other idle reason.
     */
    private void updatePlaybackState() {

        int status = mRemoteMediaClient.getPlayerState();
        int idleReason = mRemoteMediaClient.getIdleReason();
        switch (status) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                mPlaybackState = PlaybackStateCompat.STATE_PLAYING;
                isCompleted = false;
                setMetadataFromRemote();
                if (mCallback != null) {
                    mCallback.onPlaybackStatusChanged(mPlaybackState);
                }
                break;

            case MediaStatus.PLAYER_STATE_PAUSED:
                mPlaybackState = PlaybackStateCompat.STATE_PAUSED;
                isCompleted = false;
                setMetadataFromRemote();
                if (mCallback != null) {
                    mCallback.onPlaybackStatusChanged(mPlaybackState);
                }
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
                if (idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                    if (mCallback != null) {
                        // For ordinary queues every finished status resets the position and
                        // reports completion; for the live queue only the first one does until
                        // isCompleted is cleared.
                        if (!QueueManager.getInstance().getCurrentQueueTitle().equalsIgnoreCase("Live Queue")) {
                            mCurrentPosition = 0;
                            mCallback.onCompletion(false);
                        } else if (!isCompleted){
                            // Live queue completes only once per track
                            mCurrentPosition = 0;
                            mCallback.onCompletion(false);
                            isCompleted = true;
                        }
                    }
                }
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                mPlaybackState = PlaybackStateCompat.STATE_BUFFERING;
                isCompleted = false;
                if (mCallback != null) {
                    mCallback.onPlaybackStatusChanged(mPlaybackState);
                }
                break;
            default:
                Logger.d("State default : ", String.valueOf(status));
        }
    }

    @Override
    public void updateLastKnownStreamPosition() {
        mCurrentPosition = getCurrentStreamPosition();
    }

    @Override
    public long getCurrentStreamPosition() {
        // When disconnected, this returns the last cached position, for example the value stored
        // by pause or seekTo.
        if (!isConnected()) {
            return mCurrentPosition;

        }
        // Each connected read also refreshes the cached position that later loads start from.
        mCurrentPosition = (int) mRemoteMediaClient.getApproximateStreamPosition();
        return mCurrentPosition;

    }

    /**
     * Only status and metadata updates are acted on; the remaining callbacks are deliberately
     * empty.
     */
    private RemoteMediaClient.Callback mRemoteMediaClientListener = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            updatePlaybackState();
        }

        @Override
        public void onMetadataUpdated() {
            setMetadataFromRemote();
        }

        @Override
        public void onQueueStatusUpdated() {

        }

        @Override
        public void onPreloadStatusUpdated() {

        }

        @Override
        public void onSendingRemoteMediaRequest() {

        }

        @Override
        public void onAdBreakStatusUpdated() {

        }
    };

    /**
     * Reads the media id from the receiver's current item. When it differs from the cached id it
     * pushes the new id to the Callback and refreshes the cached position. QueueManager metadata
     * and duration are refreshed on every call, even when the id is unchanged. Exceptions are
     * logged here and never reach the remote callback.
     */
    private void setMetadataFromRemote() {
        try {
            // With no current item on the receiver, nothing is updated, not even the duration.
            if (mRemoteMediaClient.getCurrentItem() == null) {
                return;
            }
            MediaInfo mediaInfo = mRemoteMediaClient.getCurrentItem().getMedia();
            JSONObject customData = mediaInfo.getCustomData();
            if (customData != null && customData.has(MEDIA_ID)) {
                Logger.d("MediaInfoCustomData ", customData.toString());
                String mediaId = customData.getString(MEDIA_ID);
                if (!TextUtils.equals(mCurrentMediaId, mediaId)) {
                    mCurrentMediaId = mediaId;
                    if (mCallback != null) {
                        mCallback.setCurrentMediaId(mediaId);
                    }
                    updateLastKnownStreamPosition();
                }
            }
            // This runs even when the custom data lacks a media id.
            QueueManager.getInstance().updateMetadata();
            QueueManager.getInstance().updateMediaDuration(mediaInfo.getStreamDuration());
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
    }

    @Override
    public MediaMetadataCompat getCurrentMedia() {
        return QueueManager.getInstance().getMetaDataById(mCurrentMediaId);
    }

    @Override
    public boolean isConnected() {
        return mCastSession != null && mCastSession.isConnected();
    }

    @Override
    public boolean isPlaying() {
        if (isConnected()) {
            return mRemoteMediaClient.isPlaying();
        }
        return false;
    }


    @Override
    public void play(MediaSessionCompat.QueueItem item) {

        try {
            // play may follow stop, so the listener and the HTTP server are restarted first.
            if (isStopped) {
                start();
            }
            String mediaId = item.getDescription().getMediaId();
            // Compared against the id from before this call, since later steps overwrite
            // mCurrentMediaId.
            boolean isNewMusic = !TextUtils.equals(mediaId, mCurrentMediaId);
            // QueueManager's playing index moves before any remote request, so it changes even if
            // that request later throws.
            QueueManager.getInstance().setPlayingIndexById(QueueManager.getInstance().getCurrentQueueTitle(), mediaId);

            if (!QueueManager.getInstance().getCurrentQueueTitle().equalsIgnoreCase("Live Queue")) {
                // The previous track's decrypted copy is deleted only when moving to a different
                // track outside repeat-one, because repeat-one plays the same file again.
                if (isNewMusic && PlaybackHelper.getRepeatMode() != PlaybackStateCompat.REPEAT_MODE_ONE) {
                    OfflineHelper.deleteDecryptedSong(mCurrentMediaId);
                }

                // Under repeat-one every play counts as a new track, so the timer and
                // TRACK_INITIATE restart for each repetition.
                if (PlaybackHelper.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE) {
                    isNewMusic = true;
                }
                // The timer also restarts when the hit was not yet sent, such as resuming after
                // pause cancelled it, so the 15 seconds begin again.
                if (isNewMusic || !isSentToServer) {
                    EventHelper.playbackEvent("TRACK_INITIATE");

                    resetTimer();
                    startTimer();
                }

                // Without a media status the receiver holds no session, so handled stays false and
                // the whole queue is loaded.
                if (mRemoteMediaClient.getMediaStatus() != null) {
                    MediaQueueItem currentItem = mRemoteMediaClient.getCurrentItem();
                    // If the receiver's current item is already this track, it is only resumed.
                    if (currentItem != null && currentItem.getMedia().getCustomData().optString(MEDIA_ID, "").equalsIgnoreCase(mediaId)) {
                        mRemoteMediaClient.play();
                        handled = true;
                    } else {
                        // See if the song we're trying to play is in the queue
                        // If so, tell the remote player to rejump to that song.
                        MediaQueue mediaQueue = mRemoteMediaClient.getMediaQueue();

                        // Otherwise the receiver's queue is scanned by index for an item whose
                        // custom data id matches, and the receiver jumps to it.
                        for (int i = 0; i < mediaQueue.getItemCount(); i++) {
                            MediaQueueItem queueItem = mRemoteMediaClient.getMediaStatus().getQueueItem(i);
                            if (queueItem != null && queueItem.getMedia().getCustomData().optString(MEDIA_ID, "").equalsIgnoreCase(mediaId)) {
                                mRemoteMediaClient.queueJumpToItem(queueItem.getItemId(), queueItem.getCustomData());
                                handled = true;
                            }
                        }
                    }


                }
                // If nothing matched, the whole queue is loaded starting at this track, and
                // loadAllMedia sets mCurrentMediaId itself; after a resume or jump the id is set
                // in the else branch.
                if (!handled) {
                    loadAllMedia(mediaId);
                    handled = true;
                } else {
                    mCurrentMediaId = mediaId;
                }

                // Buffering is reported until the receiver's next status update maps the real
                // state.
                handled = false;
                mPlaybackState = PlaybackStateCompat.STATE_BUFFERING;
                if (mCallback != null) {
                    mCallback.onPlaybackStatusChanged(PlaybackStateCompat.STATE_BUFFERING);

                }
            } else {
                if (isNewMusic || !isSentToServer) {
                    resetTimer();
                    startTimer();

                    EventHelper.playbackEvent("TRACK_INITIATE");
                }
                MediaStatus mediaStatus = mRemoteMediaClient.getMediaStatus();
                // While a live response is outstanding, repeated calls only log. Once a response
                // has been received, or when there is no media status, or when the track has
                // completed, the track is loaded directly with autoplay and the received flag is
                // cleared.
                if (mediaStatus != null && !isCompleted && !isLiveResponseReceived) {
                    if (!isWaitingForLiveResponse) {
                        getLiveSongSeekPosition();
                    } else {
                        Logger.t("WaitingForLiveResponse ", mediaId);
                    }
                }
                else {
                        loadMedia(mediaId, true);
                        isLiveResponseReceived = false;
                    }

            }

        } catch (Exception e) {
            e.printStackTrace();
            if (mCallback != null) {
                mCallback.onError(e.getMessage());
            }
        }

    }

    @Override
    public void retryPlay() {

    }

    @Override
    public void pause() {
        try {
            // Without an active remote session, pause makes no remote request and keeps the cached
            // position.
            if (mRemoteMediaClient.hasMediaSession()) {
                mRemoteMediaClient.pause();
                // Save location of where we paused, so we can resume from there.
                mCurrentPosition = (int) mRemoteMediaClient.getApproximateStreamPosition();

            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mCallback != null) {
                mCallback.onError(e.getMessage());
            }
        }

        // Pausing before the hit is sent cancels the timer, and because isSentToServer stays false
        // the next play restarts the full 15 seconds.
        if (!isSentToServer) {
            resetTimer();
        }
    }

    @Override
    public void seekTo(long position) {
        // With no current track, the position is only cached and no remote request is made.
        if (mCurrentMediaId == null) {
            mCurrentPosition = position;
            return;
        }
        try {
            if (mRemoteMediaClient.hasMediaSession()) {
                mRemoteMediaClient.seek(position);
                mCurrentPosition = position;
            } else {
                mCurrentPosition = position;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mCallback != null) {
                mCallback.onError(e.getMessage());
            }
        }
    }

    @Override
    public void setCurrentMediaId(String mediaId) {
        this.mCurrentMediaId = mediaId;
    }

    @Override
    public String getCurrentMediaId() {
        return mCurrentMediaId;
    }

    @Override
    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    @Override
    public void stop(boolean notifyListeners) {
        // Unregistering the listener first stops receiver updates from changing state after the
        // stop.
        mRemoteMediaClient.unregisterCallback(mRemoteMediaClientListener);

        // If the hit was already sent the timer has finished; otherwise it is cancelled so that no
        // late report fires.
        if (!isSentToServer) {
            resetTimer();
        }

        mPlaybackState = PlaybackStateCompat.STATE_STOPPED;
        if (notifyListeners && mCallback != null) {
            mCallback.onPlaybackStatusChanged(mPlaybackState);
        }

        Logger.d("CastPlayback", "stop");

        // The server stops and isStopped is set, so the next start or play reopens both.
        server.stop();
        isStopped = true;
    }

    /**
     * The cached position is kept only when the same id is reloaded; a new id starts at 0.
     * MusicProvider supplies the queue ordered from mediaId onward, and it is loaded at index 0
     * with the receiver's own repeat turned off, followed by an explicit seek to the same
     * position.
     */
    private void loadAllMedia(String mediaId) throws JSONException {
        if (!TextUtils.equals(mediaId, mCurrentMediaId)) {
            mCurrentMediaId = mediaId;
            mCurrentPosition = 0;
        }

        JSONObject customData = new JSONObject();
        customData.put(MEDIA_ID, mediaId);

        MediaQueueItem[] queue = MusicProvider.getProvider().getCastMediaQueueInOrder(mediaId);
        mRemoteMediaClient.queueLoad(queue, 0,
                MediaStatus.REPEAT_MODE_REPEAT_OFF, mCurrentPosition,
                customData);
        mRemoteMediaClient.seek(mCurrentPosition);
    }

    /**
     * Loads a single item using the current queue title and returns silently when the provider has
     * no metadata for the id, leaving the cached id and position unchanged. The options carry
     * autoplay, the media id custom data, the cached position and normal rate.
     */
    private void loadMedia(String mediaId, boolean autoPlay) throws JSONException {

        MediaMetadataCompat musicMetadata = MusicProvider.getProvider().getMusic(mediaId);
        if (musicMetadata == null) {
            return;
        }
        if (!TextUtils.equals(mediaId, mCurrentMediaId)) {
            mCurrentMediaId = mediaId;
            mCurrentPosition = 0;
        }

        JSONObject customData = new JSONObject();
        customData.put(MEDIA_ID, mediaId);
        MediaInfo media = QueueHelper.toCastMediaMetadata(QueueManager.getInstance().getCurrentQueueTitle(), musicMetadata, customData);
        MediaLoadOptions options = new MediaLoadOptions.Builder()
                .setAutoplay(autoPlay)
                .setCustomData(customData)
                .setPlayPosition(mCurrentPosition)
                .setPlaybackRate(1.0)
                .build();
        mRemoteMediaClient.load(media, options);
    }

    private void startTimer() {
        mTimer.start();
    }

    /**
     * Cancelling and clearing the flag together let the next run report its hit again.
     */
    private void resetTimer() {
        mTimer.cancel();
        isSentToServer = false;
    }


    /**
     * Asks the live radio API where the live stream currently is, sending the preferred language,
     * time zone offset and current time together with the sync and v flags.
     */
    private void getLiveSongSeekPosition() {

        VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getLiveRadio(), JSONObject.class, true);

        request.putParam("l", PreferenceManager.getPreferredLanguageCode());
        request.putParam("tz", TimeStampUtils.getTimeZoneOffset());
        request.putParam("time", TimeStampUtils.getCurrentTime());

        request.putParam("sync", "1");
        request.putParam("v", "1");

        // On success the "tracks" array is parsed with Song.LiveDeserializer, and the songs are
        // passed to PlaybackHelper together with "order" and "seektime", each defaulting to 0.
        request.listener(response -> {
            if (response != null) {
                try {
                    Type listType = new TypeToken<ArrayList<Song>>() {
                    }.getType();
                    Gson gson = new GsonBuilder().registerTypeAdapter(listType, new Song.LiveDeserializer()).create();

                    // A missing "tracks" array makes toString throw, so the catch path clears both
                    // flags and reports the error through the Callback.
                    ArrayList<Song> songs = gson.fromJson(response.optJSONArray("tracks").toString(), listType);
                    isWaitingForLiveResponse = false;
                    isLiveResponseReceived = true;
                    PlaybackHelper.setLiveQueueAndPlay(PlaybackHelper.getLiveLanguageCode(), songs, response.optInt("order", 0), response.optInt("seektime", 0));
                } catch (Exception e) {
                    isWaitingForLiveResponse = false;
                    isLiveResponseReceived = false;
                    e.printStackTrace();
                    if (mCallback != null) {
                        mCallback.onError(e.getMessage());
                    }


                }

            }
        });

        // A network failure clears both live flags and stops playback, notifying the listeners.
        request.errorListener(volleyError -> {
            volleyError.printStackTrace();
            isWaitingForLiveResponse = false;
            isLiveResponseReceived = false;
            stop(true);
        });
        // Buffering is reported and the waiting flag is set before the request is queued, so a
        // play that arrives in between only logs.
        mPlaybackState = PlaybackStateCompat.STATE_BUFFERING;
        if (mCallback != null) {
            mCallback.onPlaybackStatusChanged(mPlaybackState);
        }

        isWaitingForLiveResponse = true;
        isLiveResponseReceived = false;
        RequestManager.getInstance().addToRequestQueue(request, "API_LIVE_SEEK_REQUEST");
    }


}
