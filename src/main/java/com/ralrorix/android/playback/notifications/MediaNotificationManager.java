/*
 * Keeps a media-style playback notification in step with the service's media session and uses it
 * to hold the service in the foreground. The constructor builds the transport actions and attaches
 * a controller to the session token. Once startNotification registers the controller callback,
 * each playback-state or metadata change goes through requestNotification. That method rebuilds
 * the notification with createNotification, then posts it, enters foreground or leaves foreground
 * depending on the state. mStarted tracks foreground status and isListenerRegistered tracks the
 * callback, and remotely fetched album art is applied later only if the track and state are
 * unchanged.
 */
package com.ralrorix.android.playback.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.HomeActivity;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.playback.MusicService;
import com.ralrorix.android.playback.RalrorixMediaButtonReceiver;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.AlbumArtCache;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.OfflineHelper;

import java.io.File;

public class MediaNotificationManager {

    private static final String TAG = MediaNotificationManager.class.getSimpleName();
    /**
     * Request code of the content PendingIntent; because it stays the same, FLAG_UPDATE_CURRENT
     * replaces the extras of the one pending intent instead of creating new ones.
     */
    private static final int REQUEST_CODE = 501;
    /**
     * One id shared by notify, startForeground and cancel, so every path updates the same single
     * notification.
     */
    private static final int NOTIFICATION_ID = 201;

    private final MusicService mService;
    /**
     * The token mController was built from; updateSessionToken compares it with the service's
     * current token to decide whether to rebuild the controller.
     */
    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaMetadataCompat mMetadata;
    /**
     * Latest state from the callback; createNotification asks the controller for one only while
     * this is still null, and fetchBitmapFromURLAsync compares its identity to detect a newer
     * state.
     */
    private PlaybackStateCompat mPlaybackState;
    private final NotificationManager mNotificationManager;

    private final NotificationCompat.Action mPlayAction;
    private final NotificationCompat.Action mPauseAction;
    private final NotificationCompat.Action mNextAction;
    private final NotificationCompat.Action mPrevAction;
    /**
     * True from startForeground in startNotification until stopForeground in stopNotification;
     * setNotificationPlaybackState only applies chronometer and ongoing settings while it is set.
     */
    private boolean mStarted = false;
    /**
     * Whether mMediaControllerCallback is registered on mController; the async art listener also
     * treats it as "notification still live".
     */
    private boolean isListenerRegistered = false;


    /**
     * Builds the four transport actions once; each one sends a media button intent to
     * RalrorixMediaButtonReceiver.
     */
    public MediaNotificationManager(MusicService service) throws RemoteException {

        mService = service;
        // mStarted is still false here, so this call only creates the controller; it neither
        // registers the callback nor posts anything.
        updateSessionToken();

        mNotificationManager = (NotificationManager) mService.getSystemService
                (Context.NOTIFICATION_SERVICE);

        // Play and pause both send ACTION_PLAY_PAUSE; only the icon and title differ, and
        // createNotification picks one by whether the state is STATE_PLAYING.
        mPlayAction = new NotificationCompat.Action(R.drawable.exo_controls_play,
                "Play",
                RalrorixMediaButtonReceiver.buildMediaButtonPendingIntent(mService, PlaybackStateCompat.ACTION_PLAY_PAUSE));

        mPauseAction = new NotificationCompat.Action(R.drawable.exo_controls_pause,
                "Pause",
                RalrorixMediaButtonReceiver.buildMediaButtonPendingIntent(mService, PlaybackStateCompat.ACTION_PLAY_PAUSE));

        mNextAction = new NotificationCompat.Action(R.drawable.exo_controls_next,
                "Next",
                RalrorixMediaButtonReceiver.buildMediaButtonPendingIntent(mService, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));

        mPrevAction = new NotificationCompat.Action(R.drawable.exo_controls_previous,
                "Previous",
                RalrorixMediaButtonReceiver.buildMediaButtonPendingIntent(mService, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));


        if (mNotificationManager != null) {
            // Clears any notification already posted under this id so the first one shown reflects
            // the current session.
            mNotificationManager.cancel(NOTIFICATION_ID);
        }


    }

    /**
     * Rebuilds the controller only when the token changes. The old callback is removed first so it
     * is not left attached to a stale controller. If the new token is non-null and the
     * notification is already started, the callback moves to the new controller and the
     * notification is reposted.
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mService.getSessionToken();
        // Because && binds tighter than ||, this reads as (old null and new non-null) or (old
        // non-null and different); an unchanged token skips straight to the log line.
        if (mSessionToken == null && freshToken != null ||
                mSessionToken != null && !mSessionToken.equals(freshToken)) {
            if (isListenerRegistered) {
                if (mController != null) {
                    mController.unregisterCallback(mMediaControllerCallback);
                }
                isListenerRegistered = false;
            }
            mSessionToken = freshToken;

            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mService, mSessionToken);

                if (mStarted) {
                    if (!isListenerRegistered) {
                            isListenerRegistered = true;
                            mController.registerCallback(mMediaControllerCallback);
                    }
                    requestNotification();
                }
            }
        }
        Logger.method("updateSessionToken", "Called");
    }

    /**
     * Builds the notification before acting on the state, so the paused, none and stopped cases
     * leave foreground with stopForeground(false) but still post the rebuilt notification. The
     * user then sees the paused controls and can swipe them away. If createNotification throws,
     * only the state handling runs and nothing is posted.
     */
    private void requestNotification() {

        Notification notification = null;
        try {
            notification = createNotification();
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }

        if (mPlaybackState != null) {

            switch (mPlaybackState.getState()) {
                case PlaybackStateCompat.STATE_PAUSED:
                    stopNotification(false);
                    break;
                case PlaybackStateCompat.STATE_NONE:
                    stopNotification(false);
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                    stopNotification(false);
                    break;
                case PlaybackStateCompat.STATE_ERROR:
                    stopNotification(true);
                    // On error the notification was removed by stopNotification(true), so clearing
                    // it here keeps it from being posted again.
                    notification = null;
                    break;
                default:
                    Logger.method("requestNotification", mPlaybackState.getState());
                    // Playing, buffering and every other remaining state enter foreground if not
                    // yet started; the notification built above is then also posted under the same
                    // id.
                    if (!mStarted) {
                        Logger.method("startNotification", mPlaybackState.getState());
                        startNotification();
                    }
                    break;

            }
        }

        if (notification != null) {
            mNotificationManager.notify(NOTIFICATION_ID, notification);
            Logger.method("notify", "requestNotification");
        }

    }

    /**
     * Metadata is re-read from the controller on every build, replacing whatever the callback
     * stored, while playback state is taken from the controller only when none has arrived yet.
     */
    private Notification createNotification() {
        PendingIntent dismissPendingIntent =
                RalrorixMediaButtonReceiver.buildMediaButtonPendingIntent(mService, PlaybackStateCompat.ACTION_STOP);

        mMetadata = mController.getMetadata();

        if (mPlaybackState == null) {
            mPlaybackState = mController.getPlaybackState();
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(mService, "channel.local.playback");

        int playPauseButtonPosition;

        // Compact-view indices point into the actions in the order they are added. Example: prev
        // and next both supported gives [prev, play/pause, next] and {0,1,2}; only next gives
        // [play/pause, next] and {0,1}; only prev gives [prev, play/pause] and {0,1}; neither
        // gives {0}.
        int[] compactActions = new int[]{0};


        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notificationBuilder.addAction(mPrevAction);
            playPauseButtonPosition = 1;
            compactActions = new int[]{0, playPauseButtonPosition};
        } else {
            playPauseButtonPosition = 0;
        }

        notificationBuilder.addAction(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING ?
                mPauseAction : mPlayAction);

        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(mNextAction);
            compactActions = playPauseButtonPosition == 1 ? new int[]{0, 1, 2} : new int[]{0, 1};
        }

        if (mMetadata != null && mMetadata.getDescription() != null) {

            MediaDescriptionCompat description = mMetadata.getDescription();

            Bitmap art = null;
            String artUrl = null;

            // Art selection: a cache hit is used directly with no fetch. On a miss, a downloaded
            // album image is used if it exists. Otherwise a non-local track gets a placeholder and
            // keeps artUrl, so the async fetch below replaces it. A local track uses its own
            // bitmap. With no icon URI the notification has no large icon.
            if (description.getIconUri() != null) {

                artUrl = description.getIconUri().toString();
                art = AlbumArtCache.getInstance().getBigImage(artUrl);
                if (art == null) {
                    File file = new File(OfflineHelper.getDownloadImagePath(mMetadata.getString("albumId")));
                    if (file.exists()) {
                        art = BitmapFactory.decodeFile(file.getAbsolutePath());
                        artUrl = null;
                    } else if (!"true".equalsIgnoreCase(mMetadata.getString("isLocal"))) {
                        // placeholder until the remote art has been fetched
                        art = BitmapFactory.decodeResource(mService.getResources(), R.drawable.img_notification_small_icon);
                    } else {
                        art = new Song(mMetadata).getLocalBitmap();
                        artUrl = null;
                    }
                } else {
                    artUrl = null;
                }

            }

            notificationBuilder
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(
                                    compactActions)
                            .setMediaSession(mSessionToken)
                            .setShowCancelButton(true)
                            .setCancelButtonIntent(dismissPendingIntent))
                    .setSmallIcon(R.drawable.img_notification_small_icon)
                    .setColor(App.getInstance().getResources().getColor(R.color.colorAccent))
                    .setDeleteIntent(dismissPendingIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(createContentIntent(mService))
                    .setContentTitle(description.getTitle())
                    .setContentText(description.getSubtitle())
                    .setLargeIcon(art)
                    .setDeleteIntent(dismissPendingIntent);


            // artUrl is non-null only in the placeholder case, so a fetch is started only when the
            // shown art is temporary; the same builder is handed over so the repost keeps all the
            // settings made here.
            if (artUrl != null) {
                fetchBitmapFromURLAsync(artUrl, notificationBuilder);
            }


        } else {

            // No metadata available, just show empty notification
            notificationBuilder
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(
                                    compactActions)
                            .setMediaSession(mSessionToken)
                            .setShowCancelButton(true)
                            .setCancelButtonIntent(dismissPendingIntent))
                    .setColor(App.getInstance().getResources().getColor(R.color.colorAccent))
                    .setSmallIcon(R.drawable.img_notification_small_icon)
                    .setDeleteIntent(dismissPendingIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(createContentIntent(mService))
                    .setDeleteIntent(dismissPendingIntent);

        }

        // Runs after the content is set because, while playing, it also calls startForeground with
        // the finished notification.
        setNotificationPlaybackState(notificationBuilder);

        return notificationBuilder.build();

    }


    /**
     * Static so code without a manager instance can build the same tap target. NEW_TASK with
     * CLEAR_TASK replaces any existing task with a fresh HomeActivity that reads the openPlayer
     * extra.
     */
    public static PendingIntent createContentIntent(MusicService service){

        // Build the PendingIntent that goes off when the notification is touched:
        // open HomeActivity with the player shown.
        Intent openUI = new Intent(service, HomeActivity.class);
        openUI.putExtra("openPlayer", true);
        openUI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(
                service, REQUEST_CODE, openUI,
                PendingIntent.FLAG_UPDATE_CURRENT);

    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        if (mPlaybackState != null && mStarted) {

            if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                    && mPlaybackState.getPosition() >= 0) {
                // Backdating "when" by the playback position makes the chronometer show elapsed
                // track time; for example, position 30000 ms sets when to now minus 30 s, so it
                // reads 0:30.
                builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                        .setShowWhen(true)
                        .setUsesChronometer(true);
                mService.startForeground(NOTIFICATION_ID, builder.build());
            } else {
                builder.setWhen(0)
                        .setShowWhen(false)
                        .setUsesChronometer(false);
            }

            // Ongoing only while playing, so a paused notification can be swiped away, which fires
            // the delete intent sending ACTION_STOP.
            builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
        }
    }

    /**
     * With removeNotification false the callback stays registered, so a later playing state
     * restarts foreground through requestNotification. With true the notification is removed and
     * updates stop until startNotification registers again.
     */
    public void stopNotification(boolean removeNotification) {

        if (mStarted) {
            mService.stopForeground(removeNotification);
            mStarted = false;
            Logger.method("stopNotification", mPlaybackState.getState());
        }

        if (isListenerRegistered){
            if (removeNotification) {
                isListenerRegistered = false;
                mController.unregisterCallback(mMediaControllerCallback);
            }
        }

    }

    /**
     * Registers the callback on the main looper, so state changes rebuild the notification on the
     * main thread. If the build fails, it returns without entering foreground. When already
     * started, the notification is built but not posted.
     */
    public void startNotification() {
        if (!isListenerRegistered){
            if (mController != null) {
                try {
                    // Callbacks are delivered on the main looper.
                    mController.registerCallback(mMediaControllerCallback, new Handler(Looper.getMainLooper()));
                    isListenerRegistered = true;
                } catch (Exception e){
                    e.printStackTrace();
                    isListenerRegistered = false;
                }
            }
        }
        Notification notification = null;
        try {
            notification = createNotification();
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
        if (notification == null) {
            Logger.method("startNotification", mPlaybackState.getState());
            return;
        }
        if (!mStarted) {
            // The service is started as a foreground service and then promoted at once with
            // startForeground, which Android requires soon after startForegroundService on API 26
            // and later.
            ContextCompat.startForegroundService(App.getInstance(), new Intent(App.getInstance(), MusicService.class));
            mService.startForeground(NOTIFICATION_ID, notification);
            mStarted = true;
        }
    }

    private final MediaControllerCompat.Callback mMediaControllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onSessionDestroyed() {
                    super.onSessionDestroyed();
                    try {
                        // A destroyed session usually means the service now has a different token
                        // or none; updateSessionToken moves the callback accordingly, and a
                        // RemoteException removes the notification instead.
                        updateSessionToken();
                    } catch (RemoteException e) {
                        stopNotification(true);
                    }
                }

                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    // Stored before rebuilding because createNotification only falls back to the
                    // controller's state when this field is null.
                    mPlaybackState = state;
                    requestNotification();
                }

                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    // createNotification reads metadata from the controller again, so this value
                    // mainly matters to the async art check between rebuilds.
                    mMetadata = metadata;
                    requestNotification();
                }
            };

    private void fetchBitmapFromURLAsync(final String bitmapUrl, NotificationCompat.Builder builder) {
        // Compared by reference, so any state delivered after this point, even one with equal
        // values, makes the fetched art be dropped.
        final PlaybackStateCompat requestedState = mPlaybackState;

        AlbumArtCache.getInstance().fetch(bitmapUrl, new AlbumArtCache.FetchListener() {
            @Override
            public void onFetched(String artUrl, Bitmap bitmap, Bitmap icon) {
                // The art is applied only if it still matches the current track's icon URI and
                // playback state, and the notification is still live. Otherwise a slow fetch would
                // overwrite a newer notification or repost a removed one.
                if (isListenerRegistered && mPlaybackState == requestedState
                        && mMetadata != null && mMetadata.getDescription().getIconUri() != null
                        && mMetadata.getDescription().getIconUri().toString().equals(artUrl)) {

                    // Only the large icon changes, and this uses notify rather than
                    // startForeground, so foreground status is left as it is.
                    builder.setLargeIcon(bitmap);
                    mNotificationManager.notify(NOTIFICATION_ID, builder.build());
                    Logger.method("notify", "fetchBitmapFromURLAsync");
                }
            }
        });

    }


    /**
     * stopNotification(true) leaves foreground and unregisters the callback so nothing reposts
     * afterwards; cancelAll then removes every notification this app posted through the manager,
     * not only this id.
     */
    public void onDestroy(){
        stopNotification(true);
        mNotificationManager.cancelAll();
    }




}
