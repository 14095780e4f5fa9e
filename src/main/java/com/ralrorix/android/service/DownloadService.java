/*
 * Runs a foreground download queue for songs. onHandleIntent takes the songs staged in
 * BaseActivity.MyDownloadDataHolder, drops the ones already downloaded, and writes the rest to the
 * downloading tables. beginNextDownload then starts the head of that queue on the shared music
 * Fetch instance, along with its album art. Each completion or failure callback in mFetchListener
 * records the result and calls beginNextDownload again, so songs are started one after another
 * until the queue is empty and onDownloadsCompleted runs. Progress goes out as local broadcasts
 * and as notification 202. The static showNotification reaches the live service through mService.
 */
package com.ralrorix.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.DownloadsActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.constant.VariableHelper;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.db.OfflineDbHelper;
import com.ralrorix.android.interfaces.AlertDialogListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.AlertHelper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.EnqueueAction;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onHandleIntent only stages the batch and starts the first song; the rest of the work happens
 * later, in Fetch listener callbacks.
 */
public class DownloadService extends IntentService {
    private static final String TAG = DownloadService.class.getSimpleName();
    /**
     * Set in the constructor. The static showNotification calls startForeground on it and
     * onDownloadsCompleted uses it as a context, so neither may run before an instance exists.
     */
    private static DownloadService mService;
    /**
     * Copied from the "sync_flag" extra and passed to bulkInsertDownloadingDB. It marks whether
     * queued rows came from a sync.
     */
    private static boolean isFromSync = false;
    /**
     * Keeps mFetchListener from being registered twice on the shared Fetch instance across several
     * intents. It is reset only after removeListener in onDownloadsCompleted, so the next batch
     * registers the listener again.
     */
    private static boolean isListenerAdded = false;
    /**
     * When true, song and art URLs get "isDownloadDebug" appended, and onError follows the
     * completion path instead of the failure path.
     */
    private static boolean isDownloadDebug = false;

    /**
     * Songs of the current batch. enqueueDownloads removes already downloaded songs with
     * remove(Object), so matching depends on Song.equals.
     */
    private final ArrayList<Song> receivedSongQueue = new ArrayList<>();

    private int fetchStatus = 0;
    /**
     * Replaced by the "pl_data" extra on each handled intent. It supplies the playlist image and
     * the playlist data for bulkInsertDownloadingDB.
     */
    private Playlist mPlaylist = new Playlist();

    /**
     * The name passed to super names the IntentService worker thread that runs onHandleIntent.
     */
    public DownloadService() {
        super("DownloadService");
        mService = this;
    }

    /**
     * A single listener shared by all downloads on the music Fetch instance. Fetch identifies each
     * download by its identifier or group, which getSongRequest sets from the song's getId().
     */
    private FetchListener mFetchListener = new AbstractFetchListener() {

        @Override
        public void onQueued(Download download, boolean waitingNetwork) {
            super.onQueued(download, waitingNetwork);
            Logger.t(TAG, "SongQueued : " + download.getTag());
            // A queued song broadcasts QUEUED and refreshes the notification with its title.
            publishProgress(download, "com.ralrorix.android.ACTION_DOWNLOAD_QUEUED");
        }

        @Override
        public void onCompleted(Download download) {
            Logger.t(TAG, "SongCompleted : " + download.getTag());
            EventHelper.logFBEvent("RALRORIX_DOWNLOAD", "Success");
            // The song moves into the downloaded tables before the COMPLETED broadcast, so a
            // receiver that re-reads the database already finds it. Only after that is the next
            // queued song started.
            insertToDownloadedDb(download);
            publishProgress(download, "com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED");
            beginNextDownload();

            // The stored download count is incremented first, then read back and sent as a user
            // property.
            PreferenceManager.increaseAppDownloadCount();
            FirebaseHelper.setUserProperty("FA_DownloadCount", String.valueOf(PreferenceManager.getAppDownloadCount()));
        }

        @Override
        public void onError(Download download, Error error, Throwable throwable) {
            super.onError(download, error, throwable);
            if (throwable != null) {
                throwable.printStackTrace();
            }

            // In debug mode a failed download is handled as if it had completed
            if (isDownloadDebug) {
                Logger.t(TAG, "SongCompleted : " + download.getTag());
                EventHelper.logFBEvent("RALRORIX_DOWNLOAD", "Success");
                insertToDownloadedDb(download);
                publishProgress(download, "com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED");
                beginNextDownload();

                PreferenceManager.increaseAppDownloadCount();
                FirebaseHelper.setUserProperty("FA_DownloadCount", String.valueOf(PreferenceManager.getAppDownloadCount()));
            } else {
                Logger.t(TAG, "SongError : " + download.getUrl());
                EventHelper.logFBEvent("RALRORIX_DOWNLOAD", "Failed");

                // Stores Fetch's failure status against the song id carried in the download's
                // group. The failed row is not moved to the downloaded tables.
                OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
                offlineDbHelper.open();
                offlineDbHelper.setFetchStatus(String.valueOf(download.getGroup()), download.getStatus().getValue());
                offlineDbHelper.close();

                // A failure still sends COMPLETED, with downloadedSongId, and still calls
                // beginNextDownload, so the batch keeps going after a bad song.
                publishProgress(download, "com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED");
                beginNextDownload();

                // Reports the failed song id with the user guid. The response is ignored, and
                // request errors go to VolleyErrorHandler with its last flag set to false.
                VolleyRequest<String> mRequest = new VolleyRequest<>(ApiHelper.sendDownloadErrorReport(), String.class, true);
                mRequest.putParam("rguid", PreferenceManager.getRalrorixGuid());
                mRequest.putParam("songId", String.valueOf(download.getGroup()));
                mRequest.listener(response -> {

                });
                mRequest.errorListener(volleyError -> {
                    VolleyErrorHandler.handle(App.getInstance(), mRequest, volleyError, false);
                });
                RequestManager.getInstance().addToRequestQueue(mRequest, "API_DOWNLOAD_ERROR_REPORT");
            }
        }

        @Override
        public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
            // Example: progress 42, downloaded 5,242,880 bytes and total 12,582,912 bytes give
            // "42% - 5.00MB/12.00MB". The byte counts are narrowed to int for the progress bar,
            // which holds only below 2^31 bytes.
            String progressLabel = download.getProgress() + "% - " + getBytesToMBString(download.getDownloaded()) + "/" + getBytesToMBString(download.getTotal());
            showNotification(download.getTag(), progressLabel, (int) download.getDownloaded(), (int) download.getTotal(), false);
        }

        @Override
        public void onPaused(Download download) {
            Logger.t(TAG, "SongPaused : " + download.getTag());
        }

        @Override
        public void onResumed(Download download) {
            Logger.t(TAG, "SongResumed : " + download.getTag());
        }

        @Override
        public void onCancelled(Download download) {
            Logger.t(TAG, "Cancelled : " + download.getIdentifier());
            // A cancelled download tells listeners to drop it with the REMOVE action. Unlike a
            // failure, it does not advance the queue.
            publishProgress(download, "com.ralrorix.android.ACTION_DOWNLOAD_REMOVE");
        }

        @Override
        public void onRemoved(Download download) {
            Logger.t(TAG, "SongRemoved : " + download.getIdentifier());
        }

        @Override
        public void onDeleted(Download download) {
            Logger.t(TAG, "Deleted : " + download.getIdentifier());
        }
    };


    /**
     * Synchronized on the service instance, so broadcasts from concurrent callbacks go out one at
     * a time. Only the COMPLETED action carries downloadedSongId, which is the Fetch identifier,
     * that is, the song's getId().
     */
    private synchronized void publishProgress(Download download, String action) {
        Intent intent = new Intent(action);
        if (action.equals("com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED")) {
            intent.putExtra("downloadedSongId", download.getIdentifier());
        }
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);

        // Every published event resets the text to "Downloading..." under the song's title, until
        // the next onProgress replaces it.
        showNotification(download.getTag(), "Downloading...", (int) download.getDownloaded(), (int) download.getTotal(), false);
    }

    /**
     * Every call builds a fresh notification and posts it under id 202, both as the foreground
     * notification and through NotificationManager. Each call therefore replaces the previous one
     * instead of adding another. Calls with total 0 and current 0 show no progress bar. Tapping
     * the notification opens DownloadsActivity, and FLAG_CANCEL_CURRENT replaces the previous
     * PendingIntent each time.
     */
    private static void showNotification(String title, String desc, int current, int total, boolean finished) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getInstance(), "channel.local.download.progress");
        Intent downloadsIntent = new Intent(App.getInstance(), DownloadsActivity.class);
        PendingIntent downloadIntent = PendingIntent.getActivity(App.getInstance(), 0, downloadsIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentTitle(title);
        builder.setContentText(desc);
        builder.setProgress(total, current, false);
        builder.setSmallIcon(R.drawable.img_notification_small_icon);
        builder.setAutoCancel(true);
        builder.setColor(App.getInstance().getResources().getColor(R.color.colorAccent));
        builder.setContentIntent(downloadIntent);
        if (finished) {
            builder.setOngoing(false);
            // The sound only plays on the finished notification. Progress updates stay ongoing and
            // silent.
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);

            // The default notification tone is also played directly. Any failure, including
            // getRingtone returning null, is only printed, so the notification is still posted.
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(App.getInstance(), notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            builder.setOngoing(true);
        }

        Notification downloadNotification = builder.build();
        // Static code reaches the running service only through mService. startForeground keeps the
        // service in the foreground while Fetch keeps working after onHandleIntent returns.
        mService.startForeground(202, downloadNotification);

        NotificationManager notificationManager = (NotificationManager) App.getInstance().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(202, downloadNotification);
    }

    private static String getBytesToMBString(long bytes) {
        // Locale.ENGLISH keeps "." as the decimal separator on every device. Example: 1,572,864
        // bytes is 1.5 MiB and formats as "1.50MB".
        return String.format(Locale.ENGLISH, "%.2fMB", bytes / (1024.00 * 1024.00));
    }


    /**
     * Removes notification 202 before delegating, so a stop made through this instance clears the
     * download notification.
     */
    @Override
    public boolean stopService(Intent name) {
        NotificationManager notificationManager = (NotificationManager) App.getInstance().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(202);
        return super.stopService(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // super.onStartCommand is what queues the intent for onHandleIntent; its return value is
        // discarded. START_REDELIVER_INTENT is 3 and START_STICKY is 1, so the OR is 3, which is
        // plain redeliver-intent behaviour.
        super.onStartCommand(intent, flags, startId);
        return START_REDELIVER_INTENT | START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "OnDestroy");
        // Clears the app-wide in-progress flag that beginNextDownload sets when a song is
        // enqueued.
        App.isDownloadInProgress = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The songs come from the static holder, not from the intent. An intent that arrives while
        // the holder is empty does nothing.
        if (BaseActivity.MyDownloadDataHolder.hasData()) {

            // The queue is replaced, not appended, so songs from an earlier intent are dropped
            // from memory. Songs already written to the database stay there.
            receivedSongQueue.clear();
            receivedSongQueue.addAll(BaseActivity.MyDownloadDataHolder.getData());

            mPlaylist = intent.getParcelableExtra("pl_data");
            isFromSync = intent.getBooleanExtra("sync_flag", false);
            fetchStatus = intent.getIntExtra("fetch_status", 0);

            // Registration happens only once; later intents reuse the existing listener.
            if (!isListenerAdded) {
                App.getInstance().getRalrorixMusicFetchInstance().addListener(mFetchListener);
                isListenerAdded = true;
            }

            // The service goes foreground with a plain "Downloading..." notification before any
            // database or network work starts.
            showNotification("Downloading...", "", 0, 0, false);
            enqueueDownloads();
        }
    }


    /**
     * Rebuilds every already downloaded song from the database, filling only the metadata columns
     * and using placeholders for the rest. Each one is removed from receivedSongQueue, so the bulk
     * insert skips songs that are already downloaded.
     */
    public void enqueueDownloads() {
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
        Cursor unqData = offlineDbHelper.getDownloadedUniqueSongsData();
        for (unqData.moveToFirst(); !unqData.isAfterLast(); unqData.moveToNext()) {
            Song song = new Song(unqData.getInt(unqData.getColumnIndex("songId")),
                    unqData.getString(unqData.getColumnIndex("songName")),
                    unqData.getString(unqData.getColumnIndex("songNameEn")),
                    unqData.getString(unqData.getColumnIndex("albumID")),
                    unqData.getString(unqData.getColumnIndex("albumName")),
                    unqData.getString(unqData.getColumnIndex("albumNameEn")),
                    unqData.getString(unqData.getColumnIndex("singers")),
                    unqData.getString(unqData.getColumnIndex("singersEN")),
                    unqData.getString(unqData.getColumnIndex("music")),
                    unqData.getString(unqData.getColumnIndex("musicEN")),
                    unqData.getString(unqData.getColumnIndex("lyricist")),
                    unqData.getString(unqData.getColumnIndex("lyricistEN")),
                    unqData.getString(unqData.getColumnIndex("artists")),
                    unqData.getString(unqData.getColumnIndex("artistsEN")),
                    unqData.getString(unqData.getColumnIndex("fileURL")),
                    unqData.getString(unqData.getColumnIndex("albumThumb")),
                    unqData.getString(unqData.getColumnIndex("albumArt")),
                    "0", 0, false, false,
                    "", "", "", "track", 0, 0,
                    "0", 0L, "",
                    "", "",
                    0, 0, false, true, "",
                    "", "", "0",
                    0, "", 0, null);
            receivedSongQueue.remove(song);
        }
        unqData.close();
        offlineDbHelper.close();

        // Only the remaining songs are written, together with the playlist and the sync flag.
        // beginNextDownload reads its queue from this table.
        offlineDbHelper.bulkInsertDownloadingDB(receivedSongQueue, mPlaylist, isFromSync);

        // The playlist image is fetched once per batch, and only when the playlist has one. On an
        // enqueue error a new request for the same playlist is built just to get its id for
        // resume. The expected "already exists" error is not logged.
        if (!TextUtils.isEmpty(mPlaylist.getPlImage())) {
            App.getInstance().getRalrorixImageFetchInstance().enqueue(getPlImageFetchRequest(mPlaylist), enqueuedRequest -> {
                Logger.t(TAG, "PlaylistImageEnqueued : " + enqueuedRequest.getUrl());
            }, error -> {
                App.getInstance().getRalrorixImageFetchInstance().resume(getPlImageFetchRequest(mPlaylist).getId());

                if (!error.toString().equalsIgnoreCase("REQUEST_WITH_FILE_PATH_ALREADY_EXIST"))
                    Logger.t(TAG, "PlaylistImageError : " + error.toString());
            });
        }

        // Starts the first song; every later song is started from the listener callbacks.
        beginNextDownload();
    }


    /**
     * The image is stored under a path keyed by the playlist id. DO_NOT_ENQUEUE_IF_EXISTING keeps
     * a second batch for the same playlist from fetching it again. The tag is the playlist name.
     */
    public Request getPlImageFetchRequest(Playlist playlist) {
        Request request = new Request(playlist.getPlImage(), OfflineHelper.getDownloadImagePath(playlist.getId()));
        request.setTag(playlist.getPlName());
        request.setEnqueueAction(EnqueueAction.DO_NOT_ENQUEUE_IF_EXISTING);
        return request;
    }


    /**
     * Reads the head of the download queue. A fetchId other than -1 means an earlier Fetch
     * download exists for that song. That download is removed and deleted, and the column is set
     * back to -1 before a new request is enqueued, so the song restarts from scratch. When the
     * queue is empty, the batch is finished instead.
     */
    private void beginNextDownload() {
        int fetchId;
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
        offlineDbHelper.open();
        Cursor data = offlineDbHelper.firstItemInDownloadQueue();
        if (data.getCount() > 0 && data.moveToFirst()) {
            fetchId = data.getInt(data.getColumnIndex("fetchId"));
            Song song = new Song(data.getInt(data.getColumnIndex("songId")),
                    data.getString(data.getColumnIndex("songName")),
                    data.getString(data.getColumnIndex("songNameEn")),
                    data.getString(data.getColumnIndex("albumID")),
                    data.getString(data.getColumnIndex("albumName")),
                    data.getString(data.getColumnIndex("albumNameEn")),
                    data.getString(data.getColumnIndex("singers")),
                    data.getString(data.getColumnIndex("singersEN")),
                    data.getString(data.getColumnIndex("music")),
                    data.getString(data.getColumnIndex("musicEN")),
                    data.getString(data.getColumnIndex("lyricist")),
                    data.getString(data.getColumnIndex("lyricistEN")),
                    data.getString(data.getColumnIndex("artists")),
                    data.getString(data.getColumnIndex("artistsEN")),
                    data.getString(data.getColumnIndex("fileURL")),
                    data.getString(data.getColumnIndex("albumThumb")),
                    data.getString(data.getColumnIndex("albumArt")),
                    "0", 0, false, false,
                    "", "", "", "track", 0, 0,
                    "0", 0L, "",
                    "", "", 0, 0,
                    false, true, "", "", "",
                    "0", 0, "", 0, null);

            // With too little space, nothing is enqueued and nothing here advances the queue. Only
            // the alert is shown.
            if (hasEnoughMemory()) {
                if (fetchId != -1) {
                    offlineDbHelper.setFetchId(song.getSongId(), -1);

                    App.getInstance().getRalrorixMusicFetchInstance().remove(fetchId);
                    App.getInstance().getRalrorixMusicFetchInstance().delete(fetchId);
                }

                Request songRequest = getSongRequest(song, isDownloadDebug);
                App.getInstance().getRalrorixMusicFetchInstance().enqueue(songRequest, enqueuedRequest -> {
                    // The new Fetch id is stored, and the in-progress flag set, only after Fetch
                    // confirms the enqueue. An enqueue error is only logged.
                    offlineDbHelper.setFetchId(song.getSongId(), songRequest.getId());
                    App.isDownloadInProgress = true;
                    Logger.t(TAG, "SongEnqueued : " + enqueuedRequest.getUrl() + " | " + songRequest.getTag());
                }, error -> {
                    Logger.e(TAG, "SongEnqueueError : " + songRequest.toString() + " " + error.toString());
                });

                // The album art is queued next to the song, and its outcome does not affect the
                // song or the queue.
                Request imgRequest = getImageRequest(song, isDownloadDebug);
                App.getInstance().getRalrorixImageFetchInstance().enqueue(imgRequest, enqueuedRequest -> {
                    Logger.t(TAG, "ImageEnqueued : " + enqueuedRequest.getUrl() + " | " + imgRequest.getTag());
                }, error -> {
                    Logger.e(TAG, "ImageEnqueueError : " + imgRequest.getUrl() + " | " + error.toString());
                });
            } else {
                showLowMemoryAlert();
            }
        } else {
            App.isDownloadInProgress = false;
            onDownloadsCompleted();
        }

        data.close();
        offlineDbHelper.close();
    }

    /**
     * Usable space of the data directory, converted to megabytes, must be strictly greater than
     * VariableHelper.MINIMUM_AVAILABLE_MEMORY_SIZE. Equal space counts as too little.
     */
    private static boolean hasEnoughMemory() {
        double availableMemory = Helper.convertBytesToMegaBytes(Environment.getDataDirectory().getUsableSpace());

        return availableMemory > VariableHelper.MINIMUM_AVAILABLE_MEMORY_SIZE;
    }


    /**
     * The URL is built by MyMethod from the media URL and the song's encryption state, and the
     * file path is keyed by getSongId(). Group and identifier are both the song's getId(), which
     * the listener reads back for database lookups and broadcasts. REPLACE_EXISTING overwrites a
     * download already at that path.
     */
    public static Request getSongRequest(Song song, boolean isDownloadDebug) {
        Request request;
        if (isDownloadDebug) {
            request = new Request(MyMethod.getDownloadingMediaUrl(song.getMediaUrl() + "isDownloadDebug", song.getEncState()), OfflineHelper.getDownloadSongPath(song.getSongId()));
        } else {
            request = new Request(MyMethod.getDownloadingMediaUrl(song.getMediaUrl(), song.getEncState()), OfflineHelper.getDownloadSongPath(song.getSongId()));
        }
        request.setTag(song.getSongTitle());
        request.setGroupId(song.getId());
        request.setIdentifier(song.getId());
        request.setEnqueueAction(EnqueueAction.REPLACE_EXISTING);
        return request;
    }

    /**
     * The art is stored under a path keyed by the album id, so songs from the same album share one
     * file. DO_NOT_ENQUEUE_IF_EXISTING avoids fetching it a second time.
     */
    public static Request getImageRequest(Song song, boolean isDownloadDebug) {
        Request request;
        if (isDownloadDebug) {
            request = new Request(song.getAlbumArt() + "isDownloadDebug", OfflineHelper.getDownloadImagePath(song.getAlbumId()));
        } else {
            request = new Request(song.getAlbumArt(), OfflineHelper.getDownloadImagePath(song.getAlbumId()));
        }
        request.setTag(song.getSongTitle());
        request.setGroupId(song.getId());
        request.setIdentifier(song.getId());
        request.setEnqueueAction(EnqueueAction.DO_NOT_ENQUEUE_IF_EXISTING);
        return request;
    }

    /**
     * The dialog uses request id 108, and the listener dismisses it only when the reported button
     * equals that same value.
     */
    private static void showLowMemoryAlert() {
        AlertDialogListener listener = (requestId, button, dialog) -> {
            if (button == 108)
                dialog.dismiss();
        };

        AlertHelper.showMessage(App.getInstance(), 108, App.getInstance().getResources().getString(R.string.not_enough_space),
                App.getInstance().getResources().getString(R.string.not_enough_space_title),
                App.getInstance().getResources().getString(R.string.ok), listener, "", "");
    }

    /**
     * Called when the queue is empty. It first sweeps every download Fetch reports as COMPLETED
     * through insertToDownloadedDb. It then unregisters the listener and resets the flag, so the
     * next batch can register again. Finally it posts the finished notification with sound and
     * reloads the offline home data. Any exception is only printed.
     */
    private void onDownloadsCompleted() {
        try {
            removeCompletedDownloadsFromQueue();
            App.getInstance().getRalrorixMusicFetchInstance().removeListener(mFetchListener);
            isListenerAdded = false;

            showNotification("Downloads Completed", "", 0, 0, true);

            OfflineHelper.getOfflineHomeData(DownloadService.mService, () -> Unit.INSTANCE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeCompletedDownloadsFromQueue() {
        // The list arrives asynchronously from Fetch, so these inserts may run after
        // onDownloadsCompleted has already returned.
        App.getInstance().getRalrorixMusicFetchInstance().getDownloadsWithStatus(Status.COMPLETED, list -> {
            for (Download downloadData : list) {
                insertToDownloadedDb(downloadData);
            }
        });
    }

    /**
     * Looks up the downloading rows whose songId equals the Fetch identifier. Each row is copied
     * into song, album and playlist values, with songCount 1 and the Fetch download id as fetchId.
     * The song's row is then deleted from DownloadQueueTable. When no row matches, nothing is
     * written or deleted.
     */
    private void insertToDownloadedDb(Download download) {
        ContentValues songColumn = new ContentValues();
        ContentValues albColumn = new ContentValues();
        ContentValues plColumn = new ContentValues();

        OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
        offlineDbHelper.open();
        Cursor data = offlineDbHelper.getDownloadingUniqueSongsDataByFilter("songId", String.valueOf(download.getIdentifier()));
        for (data.moveToFirst(); !data.isAfterLast(); data.moveToNext()) {

            songColumn.put("albumID", data.getString(data.getColumnIndex("albumID")));
            songColumn.put("playlistId", data.getString(data.getColumnIndex("playlistId")));
            songColumn.put("fetchId", String.valueOf(download.getId()));
            songColumn.put("songId", data.getInt(data.getColumnIndex("songId")));
            songColumn.put("songName", data.getString(data.getColumnIndex("songName")));
            songColumn.put("songNameEn", data.getString(data.getColumnIndex("songNameEn")));
            songColumn.put("albumName", data.getString(data.getColumnIndex("albumName")));
            songColumn.put("albumNameEn", data.getString(data.getColumnIndex("albumNameEn")));
            songColumn.put("albumArt", data.getString(data.getColumnIndex("albumArt")));
            songColumn.put("albumThumb", data.getString(data.getColumnIndex("albumThumb")));
            songColumn.put("music", data.getString(data.getColumnIndex("music")));
            songColumn.put("musicEN", data.getString(data.getColumnIndex("musicEN")));
            songColumn.put("singers", data.getString(data.getColumnIndex("singers")));
            songColumn.put("singersEN", data.getString(data.getColumnIndex("singersEN")));
            songColumn.put("lyricist", data.getString(data.getColumnIndex("lyricist")));
            songColumn.put("lyricistEN", data.getString(data.getColumnIndex("lyricistEN")));
            songColumn.put("artists", data.getString(data.getColumnIndex("artists")));
            songColumn.put("artistsEN", data.getString(data.getColumnIndex("artistsEN")));
            songColumn.put("fileURL", data.getString(data.getColumnIndex("fileURL")));
            songColumn.put("filePath", data.getString(data.getColumnIndex("filePath")));
            songColumn.put("duration", data.getString(data.getColumnIndex("duration")));
            songColumn.put("langId", data.getString(data.getColumnIndex("langId")));
            songColumn.put("labelId", data.getString(data.getColumnIndex("labelId")));
            songColumn.put("timeStamp", data.getString(data.getColumnIndex("timeStamp")));

            albColumn.put("albumID", data.getString(data.getColumnIndex("albumID")));
            albColumn.put("albumName", data.getString(data.getColumnIndex("albumName")));
            albColumn.put("albumNameEn", data.getString(data.getColumnIndex("albumNameEn")));
            albColumn.put("albumArt", data.getString(data.getColumnIndex("albumArt")));
            albColumn.put("albumThumb", data.getString(data.getColumnIndex("albumThumb")));
            albColumn.put("songCount", 1);

            plColumn.put("playlistId", data.getString(data.getColumnIndex("playlistId")));
            plColumn.put("playlistName", data.getString(data.getColumnIndex("playlistName")));
            plColumn.put("playListImage", data.getString(data.getColumnIndex("playListImage")));
            plColumn.put("playListThumb", data.getString(data.getColumnIndex("playListThumb")));
            plColumn.put("userName", data.getString(data.getColumnIndex("userName")));
            plColumn.put("songCount", 1);

            // Songs without a playlist are attributed to their album
            String playlistId = data.getString(data.getColumnIndex("playlistId")).equalsIgnoreCase("") ? data.getString(data.getColumnIndex("albumID")) : data.getString(data.getColumnIndex("playlistId"));
            // Example: playlistId "" with albumID "77" gives source "album" and sourceId "77".
            // Example: playlistId "12" gives source "playlist" and sourceId "12".
            String sourceType = data.getString(data.getColumnIndex("playlistId")).equalsIgnoreCase("") ? "album" : "playlist";
            songColumn.put("source", sourceType);
            songColumn.put("sourceId", playlistId);

            // A row with isFromSync "0" is reported to the server and also writes the playlist
            // values. A synced row writes only the song and album values and sends no report.
            if (data.getString(data.getColumnIndex("isFromSync")).equalsIgnoreCase("0")) {
                sendDownloadStatusToServer(offlineDbHelper, String.valueOf(download.getIdentifier()), sourceType, playlistId);
                offlineDbHelper.insertSongDownloadedDb(songColumn, albColumn, plColumn);
            } else {
                offlineDbHelper.insertSongDownloadedDb(songColumn, albColumn);
            }
            // The queue row is deleted after the insert. This advances the queue that
            // beginNextDownload reads next.
            offlineDbHelper.deleteRow("DownloadQueueTable", "songId", String.valueOf(download.getIdentifier()));
        }

        data.close();
        offlineDbHelper.close();
    }

    /**
     * Sends one song as a single-item "songs" array, along with the user guid, the device type and
     * a millisecond timestamp in "rnd". The whole payload is serialized into the "request"
     * parameter. For playlist sources, the name and image come from OfflinePlaylistsTable and stay
     * "" when no row matches. Every failure, while building or in the response, is written to the
     * exception file, and the download flow goes on.
     */
    private static void sendDownloadStatusToServer(OfflineDbHelper offlineDbHelper, String songId, String sourceType, String sourceId) {
        try {
            JSONObject object = new JSONObject();
            object.put("song_id", songId);
            object.put("source", sourceType);
            object.put("source_id", sourceId);
            if (sourceType.equalsIgnoreCase("playlist")) {
                Cursor data = offlineDbHelper.getRowByFilter("OfflinePlaylistsTable", "playlistId", sourceId);
                String playlistName = "";
                String playlistImage = "";
                if (data.moveToFirst()) {
                    playlistName = data.getString(data.getColumnIndex("playlistName"));
                    playlistImage = data.getString(data.getColumnIndex("playListImage"));
                }

                object.put("plName", playlistName);
                object.put("plImg", playlistImage);

                data.close();
            }

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(object);

            JSONObject data = new JSONObject();
            data.put("userId", PreferenceManager.getRalrorixGuid());
            data.put("dtype", "Android");
            data.put("rnd", Calendar.getInstance().getTimeInMillis());
            data.put("songs", jsonArray);

            VolleyRequest<JSONObject> mRequest = new VolleyRequest<>(ApiHelper.addDownloadedSongsToServer(), JSONObject.class, true);
            mRequest.putParam("request", data.toString());
            mRequest.listener(response -> {
                try {
                    // Only update_time is read from the response, and only to be logged.
                    if (response.has("update_time")) {
                        Logger.d("ADD_SONG_TO_SERVER", response.getLong("update_time"));
                    }
                } catch (Exception e) {
                    Logger.writeExceptionFile(e);
                }
            });
            mRequest.errorListener(volleyError -> {
                VolleyErrorHandler.handle(App.getInstance(), mRequest, volleyError, false);
            });
            RequestManager.getInstance().addToRequestQueue(mRequest, "API_ADD_SONG_TO_SERVER");
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
    }

}
