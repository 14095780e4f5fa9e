/*
 * Keeps two in-memory queues of track metadata, the player queue and a temporary queue, each a
 * SparseArray keyed by the integer parsed from the media id, and serves them to media-browser,
 * Cast and search code. The constructor maps the stored player type to a queue title. It then
 * either asks GetPlayerQueueData for the server queue, with this object as the callback, or loads
 * the database queue in the background. Both paths set the state to INITIALIZED, and all but the
 * non-server callback sync QueueManager afterwards. getMusic, getCurrentMediaItemList and the
 * update methods pick the array by comparing the current title with "Player Queue", while
 * searches, removals and getPlayerQueue always use the player queue.
 */
package com.ralrorix.android.playback.mediasource;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.gms.cast.MediaQueueItem;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.db.PlayerQueueDbHelper;
import com.ralrorix.android.interfaces.DataReadyListener;
import com.ralrorix.android.interfaces.PlayerQueueReadyCallback;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the metadata of the player queue and of the temporary queue, keyed by media id.
 */
public class MusicProvider implements PlayerQueueReadyCallback {

    /**
     * SparseArray keeps its keys sorted, so key order, not insertion order, sets the order in
     * which every loop below returns tracks.
     */
    private final SparseArray<MediaMetadataCompat> playerQueueArray = new SparseArray<>();
    private final SparseArray<MediaMetadataCompat> tempQueueArray = new SparseArray<>();
    /**
     * Every constructor call overwrites this, and getProvider builds an instance only when none is
     * stored yet.
     */
    private static MusicProvider sProvider;
    private String queueTitle = "Player Queue";
    /**
     * Volatile because the background load and the server callback write it on other threads than
     * the readers. getPlayerQueue and searchMusic return nothing until it is INITIALIZED.
     */
    private volatile State mCurrentState;
    /**
     * Set only by fetchPlayerQueueFromServer and told of the result in onPlayerQueueInitialized.
     */
    private DataReadyListener mListener;

    public MusicProvider() {
        sProvider = this;
        // setQueueTitle holds the reverse mapping, e.g. type 3 gives "Talk Queue" and "Talk Queue"
        // stores type 3. Any title other than "Player Queue" makes lookups use tempQueueArray.
        switch (PlaybackHelper.getPlayerType()) {
            case 1:
                queueTitle = "Radio Queue";
                break;
            case 2:
                queueTitle = "Live Queue";
                break;
            case 3:
                queueTitle = "Talk Queue";
                break;
            case 4:
                queueTitle = "Downloads";
                break;
            case 5:
                queueTitle = "Local Files";
                break;
            default:
                queueTitle = "Player Queue";

        }

        mCurrentState = State.NON_INITIALIZED;

        // With a logged-in user, a network and no offline mode, the queue comes from the server
        // and arrives in onPlayerQueueInitialized. Otherwise the in-memory player queue is
        // emptied, so retrieveMedia sees size 0 and reloads it from the database.
        if (PreferenceManager.isUserLoggedIn() && MyMethod.isNetworkAvailable() && !PreferenceManager.isInOfflineMode()) {
            GetPlayerQueueData.getPlayerQueueFromServer(this);
            mCurrentState = State.NON_INITIALIZED;
        } else {
            playerQueueArray.clear();
            mCurrentState = State.NON_INITIALIZED;
            retrieveMediaAsync(null);
        }

    }

    public static MusicProvider getProvider() {
        // The constructor stores the new instance in sProvider itself, so later calls return that
        // one.
        return sProvider != null ? sProvider : new MusicProvider();
    }

    public interface Callback {
        void onMusicCatalogReady(boolean success);
    }

    /**
     * Loads the player queue from the database in the background and reports
     * through the callback whether the provider is initialized.
     */
    public void retrieveMediaAsync(final Callback callback) {
        // An initialized provider needs no reload, and the callback gets true on the caller's
        // thread.
        if (isInitialized()) {
            // Nothing to do, execute callback immediately
            if (null != callback)
                callback.onMusicCatalogReady(true);
            return;
        }

        // Emits the given callback, or a no-op one when it is null, so the load in onNext runs
        // even without a listener.
        Observable<Callback> observable = new Observable<Callback>() {
            @Override
            protected void subscribeActual(Observer<? super Callback> observer) {
                if (null != callback) {
                    observer.onNext(callback);
                } else {
                    observer.onNext((Callback) isReady -> {});
                }
                observer.onComplete();
            }
        };

        // Subscription runs on the IO scheduler and onNext, which does the database load, on the
        // AsyncTask thread pool, so the callback is also invoked on a pool thread and not on the
        // caller's.
        observable
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                .subscribe(new Observer<Callback>() {

                    Disposable mDisposable;

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        this.mDisposable = disposable;
                    }

                    @Override
                    public void onNext(Callback callback) {
                        // Reports true only if retrieveMedia ended in INITIALIZED.
                        callback.onMusicCatalogReady(retrieveMedia() == State.INITIALIZED);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.t("onError ", throwable);
                    }

                    @Override
                    public void onComplete() {
                        // Disposes the subscription after the single emission.
                        mDisposable.dispose();
                    }
                });
    }

    /**
     * Synchronized so concurrent loads and the synchronized readers never see the array half
     * filled.
     */
    private synchronized State retrieveMedia() {
        try {
            PlayerQueueDbHelper playerQueueDbHelper = new PlayerQueueDbHelper();

            // Loads only when memory is empty and the database has rows. A non-empty array is kept
            // as it is, and an empty database still counts as initialized with an empty queue. For
            // example, 0 tracks in memory and 12 rows in the database loads 12 tracks.
            if (playerQueueArray.size() == 0 && playerQueueDbHelper.getPlayerQueueCount() != 0) {
                // Get the player queue details from the database and initialize
                // that
                mCurrentState = State.INITIALIZING;

                playerQueueArray.clear();

                List<Song> list = playerQueueDbHelper.getQueuedSongs();
                for (Song song : list) {
                    MediaMetadataCompat media = QueueHelper.convertToMetaData(song);
                    // Keyed by song id, so songs sharing an id keep only the last one read.
                    playerQueueArray.put(song.getId(), media);
                }
            }
            mCurrentState = State.INITIALIZED;
        } catch (ConcurrentModificationException exception) {
            // The state is settled below and the queue is synced anyway
        } finally {
            // If the exception is thrown before the state becomes INITIALIZED, it is left at
            // INITIALIZING or earlier and is reset to NON_INITIALIZED here, so a later call tries
            // again.
            if (!isInitialized()) {
                mCurrentState = State.NON_INITIALIZED;
            }
        }
        // Runs even after a failed load, so QueueManager mirrors the array as it stands.
        QueueManager.getInstance().syncWithMusicProvider();
        return mCurrentState;
    }

    /**
     * Resetting the state makes getPlayerQueue and searches return empty lists until
     * onPlayerQueueInitialized marks the provider initialized again.
     */
    public void fetchPlayerQueueFromServer(DataReadyListener listener) {
        mListener = listener;
        if (null != listener) {
            listener.onDataRetrieveBegin(0, false);
        }
        mCurrentState = State.NON_INITIALIZED;
        GetPlayerQueueData.getPlayerQueueFromServer(this);
    }

    /**
     * Returns at most one item: the track whose key matches mediaId in the current queue, or an
     * empty list.
     */
    public List<MediaBrowserCompat.MediaItem> getMediaList(String mediaId) {

        List<MediaBrowserCompat.MediaItem> listOfMediaItems = new ArrayList<>();

        MediaMetadataCompat metadataCompat = getMusic(mediaId);

        if (metadataCompat != null) {
            listOfMediaItems.add(QueueHelper.createMediaItem(metadataCompat));
        }
        return listOfMediaItems;
    }

    /**
     * A non-numeric or null id falls back to key -1 instead of throwing, and the title comparison
     * ignores case.
     */
    public MediaMetadataCompat getMusic(String mediaId) throws IndexOutOfBoundsException {
        int key = -1;
        try {
            key = Integer.parseInt(mediaId);
        } catch (NumberFormatException nfe) {
            key = -1;
        }
        if (queueTitle.equalsIgnoreCase("Player Queue")) {
            return playerQueueArray.get(key, null);

        } else {
            return tempQueueArray.get(key, null);
        }
    }

    /**
     * Adds only if the id is absent from the named queue, so an existing entry is never replaced.
     * A non-numeric id can still reach Integer.parseInt here and throw NumberFormatException.
     */
    void addSong(String queue, MediaMetadataCompat metadata) {
        String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);

        if (!isAlreadyInQueue(queue, mediaId)) {
            if (queue.equalsIgnoreCase("Player Queue")) {

                int key = Integer.parseInt(mediaId);
                playerQueueArray.put(key, metadata);
            } else {
                int key = Integer.parseInt(mediaId);
                tempQueueArray.put(key, metadata);
            }
        }
    }

    /**
     * Returns the songs of the player queue in key order, or an empty list
     * if the provider is not initialized.
     */
    Iterable<MediaMetadataCompat> getPlayerQueue() {
        if (mCurrentState != State.INITIALIZED) {
            return Collections.emptyList();
        }
        // For example, ids 30, 7 and 12 come back as 7, 12, 30.
        List<MediaMetadataCompat> playerQueue = new ArrayList<>();
        for (int i = 0; i < playerQueueArray.size(); i++) {
            playerQueue.add(playerQueueArray.get(playerQueueArray.keyAt(i)));
        }
        return playerQueue;

    }

    /**
     * Stores the title as given, then records the matching player type for the constructor's next
     * mapping. Unknown titles store type 0 but keep their own text, so lookups still use
     * tempQueueArray.
     */
    public void setQueueTitle(String queuetitle) {
        queueTitle = queuetitle;
        if (queuetitle.equalsIgnoreCase("Player Queue")) {
            PlaybackHelper.setPlayerType(0);
        } else if (queuetitle.equalsIgnoreCase("Downloads")) {
            PlaybackHelper.setPlayerType(4);
        } else if (queuetitle.equalsIgnoreCase("Local Files")) {
            PlaybackHelper.setPlayerType(5);
        } else if (queuetitle.equalsIgnoreCase("Radio Queue")) {
            PlaybackHelper.setPlayerType(1);
        } else if (queuetitle.equalsIgnoreCase("Talk Queue")) {
            PlaybackHelper.setPlayerType(3);
        } else if (queuetitle.equalsIgnoreCase("Live Queue")) {
            PlaybackHelper.setPlayerType(2);
        } else {
            PlaybackHelper.setPlayerType(0);
        }
    }

    /**
     * Builds at most 50 Cast items, starting at startMediaId and wrapping round the playing queue
     * with a modulo.
     */
    public MediaQueueItem[] getCastMediaQueueInOrder(String startMediaId) throws JSONException {
        ArrayList<MediaMetadataCompat> playingQueue = QueueManager.getInstance().getCurrentPlayingQueue();

        // For example, a 60-track queue with the start at index 55 yields indexes 55 to 59, then 0
        // to 44.
        int maxNumberOfQueueItems = Math.min(playingQueue.size(), 50);
        MediaQueueItem mMediaItems[] = new MediaQueueItem[maxNumberOfQueueItems];
        int startIndex = QueueHelper.getMusicIndexOnQueue(QueueManager.getInstance().getCurrentPlayingQueue(), startMediaId);
        for (int index = 0; index < playingQueue.size() && index < mMediaItems.length; index++) {
            int queueIndex = startIndex % playingQueue.size();
            MediaMetadataCompat metaData = playingQueue.get(queueIndex);

            JSONObject customData = new JSONObject();
            customData.put("media_id", metaData.getDescription().getMediaId());

            mMediaItems[index] = new MediaQueueItem.Builder(QueueHelper.toCastMediaMetadata(getQueueTitle(),
                    metaData, customData))
                    .setAutoplay(true)
                    .setPreloadTime(20)
                    .build();
            // startIndex carries the running offset, and the modulo above turns it back to 0 past
            // the end.
            startIndex++;
        }
        return mMediaItems;
    }

    public synchronized List<MediaBrowserCompat.MediaItem> getPlayerMediaItemList() {
        List<MediaBrowserCompat.MediaItem> playerQueue = new ArrayList<>();

        for (int playerQueueItemNumber = 0; playerQueueItemNumber < playerQueueArray.size()
                ; playerQueueItemNumber++) {
            // Null values are skipped, so createMediaItem is only given real tracks.
            if (playerQueueArray.get(playerQueueArray.keyAt(playerQueueItemNumber)) != null) {
                playerQueue.add(
                        QueueHelper.createMediaItem(
                                playerQueueArray.get(playerQueueArray.keyAt(playerQueueItemNumber)))
                );
            }
        }

        return playerQueue;
    }

    public synchronized List<MediaBrowserCompat.MediaItem> getCurrentMediaItemList() {
        List<MediaBrowserCompat.MediaItem> currentQueue = new ArrayList<>();
        // Lists whichever queue the current title selects; with any other title this is the
        // temporary queue.
        if (queueTitle.equals("Player Queue")) {
            for (int playerQueueItemNumber = 0;
                 playerQueueItemNumber < playerQueueArray.size()
                    ; playerQueueItemNumber++) {
                if (playerQueueArray.get(playerQueueArray.keyAt(playerQueueItemNumber)) != null) {
                    currentQueue.add(
                            QueueHelper.createMediaItem(
                                    playerQueueArray.get(playerQueueArray.keyAt(playerQueueItemNumber)))
                    );
                }
            }
        } else {
            for (int tempQueueItemNumber = 0;
                 tempQueueItemNumber < tempQueueArray.size();
                 tempQueueItemNumber++) {
                if (tempQueueArray.get(
                        tempQueueArray.keyAt(tempQueueItemNumber)) != null) {
                    currentQueue.add(
                            QueueHelper.createMediaItem(
                                    tempQueueArray.get(tempQueueArray.keyAt(tempQueueItemNumber)))
                    );
                }
            }
        }
        return currentQueue;
    }

    String getQueueTitle() {
        return queueTitle;
    }

    /**
     * Replaces the album art and display icon of a track.
     * Synchronized so that the queue maps are not modified concurrently.
     *
     * @param mediaId       id of the track
     * @param updatedBitMap album art
     * @param iconBitmap    display icon
     */
    synchronized void updateMusicArt(String mediaId, Bitmap updatedBitMap, Bitmap iconBitmap) {
        // The old entry is copied into a builder so only the two bitmaps change. A missing track
        // leaves both arrays untouched.
        MediaMetadataCompat track = getMusic(mediaId);
        MediaMetadataCompat updatedMetadata = null;

        if (track != null) {
            updatedMetadata = new MediaMetadataCompat.Builder(track)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, updatedBitMap)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, iconBitmap)
                    .build();
        }
        if (updatedMetadata != null) {
            int key = -1;
            try {
                key = Integer.parseInt(mediaId);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                key = -1;
            }

            // Written back under the same key to the array that getMusic read from, replacing the
            // old entry.
            if (queueTitle.equalsIgnoreCase("Player Queue")) {
                playerQueueArray.put(key, updatedMetadata);
            } else {
                tempQueueArray.put(key, updatedMetadata);
            }
        }

    }

    synchronized void updateMetaDuration(String mediaId, long duration) {
        // Uses the same copy-and-replace steps as updateMusicArt, changing only the duration.
        MediaMetadataCompat track = getMusic(mediaId);
        MediaMetadataCompat updatedMetadata = null;

        if (track != null) {
            updatedMetadata = new MediaMetadataCompat.Builder(track)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                    .build();
        }
        if (updatedMetadata != null) {
            if (queueTitle.equalsIgnoreCase("Player Queue")) {
                int key = Integer.parseInt(mediaId);
                playerQueueArray.put(key, updatedMetadata);
            } else {
                int key = Integer.parseInt(mediaId);
                tempQueueArray.put(key, updatedMetadata);
            }
        }

    }

    public boolean isInitialized() {
        return mCurrentState == State.INITIALIZED;
    }

    @Override
    public void onPlayerQueueInitialized(ArrayList<Song> list, boolean isFromServer) {
        // When the songs do not come from the server, they are handed to
        // PlaybackHelper.insertSongsToQueue and the state is set without touching the arrays here.
        if (isFromServer) {

            // Locks the provider so the rebuild does not interleave with retrieveMedia or the
            // synchronized readers.
            synchronized (this) {
            // Still pick up things from the database if the fetched player queue is empty
            if (list.isEmpty()) {
                // Adds the database songs to the caller's list itself, so the listener below
                // receives them too.
                list.addAll(new PlayerQueueDbHelper().getQueuedSongs());

                // Initialize the list
                playerQueueArray.clear();
                // Only this branch clears the temporary queue as well.
                tempQueueArray.clear();

                // initialize the PlayerQueueArray from the fetched songs
                for (Song currentSong : list) {
                    MediaMetadataCompat metaData = currentSong.getMediaMetaData();

                    // Keys come from the metadata's media id, which must be numeric or
                    // Integer.parseInt throws NumberFormatException.
                    playerQueueArray.put(Integer.parseInt(
                            metaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)), metaData);

                }
            } else {
                playerQueueArray.clear();
                for (Song currentSong : list) {
                    MediaMetadataCompat metaData = currentSong.getMediaMetaData();

                    playerQueueArray.put(Integer.parseInt(
                            metaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)), metaData);
                }
            }
            }

            // Sync the queue manager with this provider.
            mCurrentState = State.INITIALIZED;
            QueueManager.getInstance().syncWithMusicProvider();

        } else {
            PlaybackHelper.insertSongsToQueue(list, "", false);

            mCurrentState = State.INITIALIZED;
        }

        // Inform the listener that the player queue data is ready.
        if (null != mListener) {
            // Uses the same 0 that fetchPlayerQueueFromServer passed to onDataRetrieveBegin.
            mListener.onDataRetrievedSuccess(0, list);
        }
    }

    /**
     * A non-numeric id is looked up as key -1 rather than failing.
     */
    private boolean isAlreadyInQueue(String queue, String mediaId) {
        int key = -1;
        try {
            key = Integer.parseInt(mediaId);
        } catch (NumberFormatException nfe) {
            key = -1;
        }
        if (queue.equalsIgnoreCase("Player Queue")) {
            MediaMetadataCompat value = playerQueueArray.get(key, null);
            return !(value == null);
        } else {
            MediaMetadataCompat value = tempQueueArray.get(key, null);
            return !(value == null);
        }
    }

    void removeSong(Song song) {
        // Removes from the player queue only, and SparseArray.remove ignores an id that is not
        // present.
        playerQueueArray.remove(song.getId());
    }

    void deletePlayerQueue() {
        playerQueueArray.clear();
    }

    void deleteTempQueue(){
        tempQueueArray.clear();
    }

    /**
     * Case-insensitive substring search on the title, over the player queue only.
     */
    List<MediaMetadataCompat> searchMusicBySongTitle(String query) {
        return searchMusic(MediaMetadataCompat.METADATA_KEY_TITLE, query);
    }

    private List<MediaMetadataCompat> searchMusic(String metadataField, String query) {

        List<MediaMetadataCompat> mediaMetaData = new ArrayList<>();
        try {
            // Returns an empty list before initialization, e.g. right after
            // fetchPlayerQueueFromServer.
            if (mCurrentState != State.INITIALIZED) {
                return Collections.emptyList();
            }

            // An empty query returns the whole player queue
            if (!TextUtils.isEmpty(query)) {
                // Both sides are lower-cased, so "ROCK" matches the title "Soft Rock Hits".
                query = query.toLowerCase();
                Logger.t(metadataField, query);
                for (int index = 0; index < playerQueueArray.size(); index++) {
                    MediaMetadataCompat track = playerQueueArray.get(playerQueueArray.keyAt(index));
                    // Check for null before using "contains".
                    if (null != track.getString(metadataField)
                            && track.getString(metadataField).toLowerCase().contains(query)) {

                        mediaMetaData.add(track);
                    }
                }
            } else {
                for (int index = 0; index < playerQueueArray.size(); index++) {
                    mediaMetaData.add(playerQueueArray.get(playerQueueArray.keyAt(index)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mediaMetaData;
    }

    List<MediaMetadataCompat> searchMusicByAlbum(String album) {
        return searchMusic(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
    }

    List<MediaMetadataCompat> searchMusicByArtist(String artist) {
        return searchMusic(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
    }

    List<MediaMetadataCompat> searchMusicByGenre(String genre) {
        return searchMusic(MediaMetadataCompat.METADATA_KEY_GENRE, genre);
    }

    /**
     * Only INITIALIZED lets readers see the queue, and INITIALIZING is set just during the
     * database load.
     */
    private enum State {
        NON_INITIALIZED, INITIALIZING, INITIALIZED
    }

}
