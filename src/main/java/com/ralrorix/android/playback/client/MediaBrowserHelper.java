/*
 * Keeps one process-wide connection to the music service's media session and passes its controller
 * events on to any number of registered listeners. onStart builds and connects a
 * MediaBrowserCompat. When the connection callback fires, it creates the MediaControllerCompat,
 * hooks the shared controller callback, replays the current state, hands the controller to the
 * seek bar, and subscribes to the browser root so that loaded children are added to the queue and
 * playback is prepared. All state is static, so getMediaController and getTransportControls throw
 * until onConnected has run. onStop tears the connection down only once no listener remains
 * registered.
 */
package com.ralrorix.android.playback.client;

import android.content.ComponentName;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.ralrorix.android.playback.MediaSeekBar;
import com.ralrorix.android.playback.MusicService;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaBrowserHelper {
    private static final String TAG = MediaBrowserHelper.class.getSimpleName();
    /**
     * Created in onStart and cleared in onStop or onConnectionFailed; while it is non-null,
     * further onStart calls do not build another browser.
     */
    private static MediaBrowserCompat mMediaBrowser;
    /**
     * Assigned only in onConnected, so it is null before the first connection and again after
     * onStop.
     */
    private static MediaControllerCompat mMediaController;
    private static MediaBrowserHelper mInstance;
    /**
     * Copy-on-write iteration works on a snapshot, so a listener may register or unregister from
     * inside a callback while performOnAllCallbacks is looping.
     */
    private static final CopyOnWriteArrayList<MediaControllerCompat.Callback> mCallbackList = new CopyOnWriteArrayList<>();
    private MediaSeekBar mSeekBar;

    private static MediaBrowserCompat.SubscriptionCallback mMediaBrowserSubscriptionCallback = new MediaBrowserCompat.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
            // Children that arrive when no controller exists, for example after onStop cleared it,
            // are dropped.
            if (mMediaController != null) {
                for (MediaBrowserCompat.MediaItem mediaItem : children) {
                    mMediaController.addQueueItem(mediaItem.getDescription());
                }
                // Prepare runs only after every child has been queued.
                mMediaController.getTransportControls().prepare();
            }
        }
    };

    private static MediaControllerCompat.Callback mMediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onSessionDestroyed() {
            // Only pushes a null playback state to listeners; the browser and controller fields
            // are left as they are.
            MediaBrowserHelper.onDisconnected();
        }

        @Override
        public void onPlaybackStateChanged(final PlaybackStateCompat state) {
            performOnAllCallbacks((callback) -> callback.onPlaybackStateChanged(state));
        }

        @Override
        public void onMetadataChanged(final MediaMetadataCompat metadata) {
            performOnAllCallbacks((callback) -> callback.onMetadataChanged(metadata));
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            performOnAllCallbacks((callback) -> callback.onQueueChanged(queue));
        }

        @Override
        public void onSessionReady() {
            super.onSessionReady();
        }

        @Override
        public void onQueueTitleChanged(CharSequence title) {
            super.onQueueTitleChanged(title);
            performOnAllCallbacks((callback) -> callback.onQueueTitleChanged(title));
        }
    };

    public MediaBrowserHelper() {
        // Each construction replaces the shared instance, so the seek bar belongs to whichever
        // object was created last.
        mInstance = this;
    }

    public static void registerCallback(MediaControllerCompat.Callback callback) {
        if (callback != null) {
            // addIfAbsent means a listener registered twice still receives each event once.
            mCallbackList.addIfAbsent(callback);
            // A late listener is brought up to date with the controller's current values; before
            // connection it gets nothing here and receives the replay from onConnected instead.
            if (mMediaController != null) {
                MediaMetadataCompat metadata = mMediaController.getMetadata();
                if (metadata != null) {
                    callback.onMetadataChanged(metadata);
                }
                PlaybackStateCompat playbackState = mMediaController.getPlaybackState();
                if (playbackState != null) {
                    callback.onPlaybackStateChanged(playbackState);
                }
                List<MediaSessionCompat.QueueItem> queueItems = mMediaController.getQueue();
                if (queueItems != null) {
                    callback.onQueueChanged(queueItems);
                }
                CharSequence queueTitle = mMediaController.getQueueTitle();
                if (queueTitle != null) {
                    callback.onQueueTitleChanged(queueTitle);
                }
            }
        }
    }

    public static void setSeekBar(MediaSeekBar seekBar) {
        // The previous seek bar is detached first so that it stops following the controller.
        if (getInstance().mSeekBar != null) {
            getInstance().mSeekBar.disconnectController();
        }
        getInstance().mSeekBar = seekBar;
        // Before connection this passes a null controller; onConnected calls it again once a
        // controller exists.
        setMediaControllerToSeekBar();
    }

    private static synchronized MediaBrowserHelper getInstance() {
        if (mInstance == null) {
            mInstance = new MediaBrowserHelper();
        }
        return mInstance;
    }

    private static void setMediaControllerToSeekBar() {
        if (getInstance().mSeekBar != null) {
            getInstance().mSeekBar.setMediaController(mMediaController);
        }
    }

    public static MediaControllerCompat.TransportControls getTransportControls() {
        return getMediaController().getTransportControls();
    }

    public static MediaControllerCompat getMediaController() {
        if (mMediaController == null) {
            throw new IllegalStateException("MediaController is null!");
        }
        return mMediaController;
    }

    private static void onDisconnected() {
        resetState();
    }

    private static void resetState() {
        // A null playback state is how listeners learn that the session is gone.
        performOnAllCallbacks((callback) -> callback.onPlaybackStateChanged(null));
        Logger.d(TAG, "resetState: ");
    }

    private static void performOnAllCallbacks(CallbackCommand command) {
        for (MediaControllerCompat.Callback callback : mCallbackList) {
            if (callback != null) {
                command.perform(callback);
            }
        }
    }

    public static void unRegisterCallback(MediaControllerCompat.Callback callback) {
        if (callback != null) {
            mCallbackList.remove(callback);
        }
    }

    private interface CallbackCommand {
        void perform(MediaControllerCompat.Callback callback);
    }

    /**
     * Synchronized with onStop so that setup and teardown of the static fields cannot interleave.
     */
    public static synchronized void onStart() {
        Logger.d(TAG, "onStart");
        try {
            // A non-null browser means a connect was already requested, so a repeated onStart does
            // nothing.
            if (mMediaBrowser == null) {
                mMediaBrowser = new MediaBrowserCompat(App.getInstance(),
                        new ComponentName(App.getInstance(), MusicService.class),
                        mMediaBrowserConnectionCallback,
                        null);
                if (!mMediaBrowser.isConnected()) {
                    Logger.d(TAG, "onStart: Connecting MediaBrowser");
                    mMediaBrowser.connect();
                }
            } else {
                Logger.d(TAG, "onStart: Already Connected MediaBrowser");
            }
        } catch (Exception e) {
            // A failure leaves mMediaBrowser as it was assigned, which blocks a later onStart from
            // retrying until onStop or onConnectionFailed clears it.
            Logger.d(TAG, "onStart: Connecting MediaBrowser Exception" + e.getMessage());
            Logger.writeExceptionFile(e);
        }
    }

    public static synchronized void onStop() {
        Logger.d(TAG, "onStop");
        // The connection survives while any listener is registered, so callers must unregister
        // before onStop for it to actually disconnect.
        if (mCallbackList.isEmpty()) {
            if (mMediaController != null) {
                mMediaController.unregisterCallback(mMediaControllerCallback);
            }
            if (mMediaBrowser != null) {
                mMediaBrowser.disconnect();
                Logger.d(TAG, "onStop: Releasing MediaController, Disconnecting from MediaBrowser");
            }
            // Clearing both fields lets the next onStart build a fresh browser.
            mMediaController = null;
            mMediaBrowser = null;
        }
    }

    private static MediaBrowserCompat.ConnectionCallback mMediaBrowserConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            super.onConnected();
            try {
                Logger.d(TAG, "onConnected");
                if (mMediaBrowser != null) {
                    mMediaController = new MediaControllerCompat(App.getInstance(), mMediaBrowser.getSessionToken());
                } else {
                    // Fallback when the browser field was cleared before this callback ran; it
                    // takes the token straight from the service's session.
                    mMediaController = new MediaControllerCompat(App.getInstance(), MusicService.getInstance().mSession.getSessionToken());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                if (mMediaController != null) {
                    mMediaController.registerCallback(mMediaControllerCallback);
                    // Replays the current state through the shared callback so existing listeners
                    // update on connect; null values are passed on unchanged, and the queue title
                    // is not replayed here.
                    mMediaControllerCallback.onMetadataChanged(mMediaController.getMetadata());
                    mMediaControllerCallback.onQueueChanged(mMediaController.getQueue());
                    mMediaControllerCallback.onPlaybackStateChanged(mMediaController.getPlaybackState());
                    // This completes the seek bar hookup that setSeekBar could not do before
                    // connection.
                    setMediaControllerToSeekBar();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                // Subscribing needs a live connection; the getRoot result names the parent whose
                // children fill the queue.
                if (mMediaBrowser != null && mMediaBrowser.isConnected()) {
                    mMediaBrowser.subscribe(mMediaBrowser.getRoot(), mMediaBrowserSubscriptionCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onConnectionFailed() {
            super.onConnectionFailed();
            Logger.d(TAG, "onConnectionFailed");
            // Clearing the field lets the next onStart attempt a new connection.
            mMediaBrowser = null;
        }

        @Override
        public void onConnectionSuspended() {
            super.onConnectionSuspended();
            Logger.d(TAG, "onConnectionSuspended");
        }
    };
}
