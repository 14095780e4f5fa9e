/*
 * Tracks what plays next by keeping two in-memory lists of MediaSessionCompat.QueueItem: the
 * player queue in mPlayingQueue, and one temporary queue in mTempQueue for radio, live, talk,
 * local-file or downloads playback. The active list is picked by the queue title that
 * MusicProvider stores. Almost every method compares that title with QUEUE_TITLE_PLAYER, ignoring
 * case, and falls back to mTempQueue otherwise. The position is held as mCurrentIndex plus
 * mCurrentMediaId; setPlayingIndex keeps the two in step and copies the index to PlaybackHelper.
 * Metadata is looked up in MusicProvider by media id, and every change is reported through the
 * MetadataUpdateListener. The temporary-queue setters clear the old list, set the provider title,
 * refill the list, notify a queue switch and only then start a song.
 */
package com.ralrorix.android.playback.mediasource;

import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.ralrorix.android.data.Episode;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.interfaces.MetadataUpdateListener;
import com.ralrorix.android.playback.MusicService;
import com.ralrorix.android.playback.client.MediaBrowserHelper;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.AlbumArtCache;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Simple data provider queue for musics.
 * <p>
 * Keeps track of a current queue and a current music.
 */
public class QueueManager {
    /**
     * Queue titles are compared case-insensitively with MusicProvider's title to decide which list
     * the other methods read and change.
     */
    public static final String QUEUE_TITLE_DOWNLOADS = "Downloads";
    public static final String QUEUE_TITLE_PLAYER = "Player Queue";
    /**
     * Each constructor assigns this field, so it always refers to the most recently built
     * instance.
     */
    private static QueueManager sInstance;
    /**
     * Entries are added alongside calls to MusicProvider.addSong under the player title.
     * syncWithMusicProvider and switchToPlayerQueueAndPlay lock on this list.
     */
    private final List<MediaSessionCompat.QueueItem> mPlayingQueue;
    /**
     * Shared by every non-player queue. Each temporary-queue setter clears it first, so only one
     * such queue exists at a time.
     */
    private final List<MediaSessionCompat.QueueItem> mTempQueue;

    /**
     * Points into whichever list the provider title selects. After setPlayingIndex it is never
     * negative, but it can exceed the list size once items are removed.
     */
    private int mCurrentIndex;
    /**
     * Starts as the last listened id from preferences, so getCurrentMediaMetaData can return
     * something before any queue is loaded.
     */
    private String mCurrentMediaId;

    /**
     * The no-argument constructor can leave this null. Of all the methods, only
     * syncWithMusicProvider checks for null, so set it through setListener before calling the
     * others.
     */
    private MetadataUpdateListener mListener;

    public static final String QUEUE_TITLE_RADIO = "Radio Queue";
    public static final String QUEUE_TITLE_TALK = "Talk Queue";

    public static final String QUEUE_TITLE_LIVE = "Live Queue";
    public static final String QUEUE_TITLE_LOCAL = "Local Files";


    /**
     * Registers this instance as the shared one used by getInstance.
     */
    public QueueManager(MetadataUpdateListener listener) {
        mPlayingQueue = new ArrayList<>();
        mTempQueue = new ArrayList<>();
        mCurrentIndex = 0;
        mCurrentMediaId = PreferenceManager.getLastListenSongId();

        mListener = listener;
        sInstance = this;
    }

    /**
     * Takes the listener from the MusicService instance. Any exception from that lookup is
     * swallowed and leaves mListener null until setListener is called.
     */
    public QueueManager() {
        mPlayingQueue = new ArrayList<>();
        mTempQueue = new ArrayList<>();
        mCurrentIndex = 0;
        mCurrentMediaId = PreferenceManager.getLastListenSongId();
        try {
            mListener = MusicService.getInstance().listener;
        } catch (Exception e) {
        }
        sInstance = this;
    }

    /**
     * When no instance exists yet, the new one stores itself in sInstance from its constructor, so
     * later calls return that same object.
     */
    public static QueueManager getInstance() {
        return sInstance != null ? sInstance : new QueueManager();
    }

    /**
     * Syncing right away gives the new listener the current player queue and metadata. This
     * happens only if the provider is initialized and the player queue is active.
     */
    public void setListener(MetadataUpdateListener listener) {
        mListener = listener;
        syncWithMusicProvider();
    }

    /**
     * Rebuilds mPlayingQueue from the provider's stored player queue. It does nothing until the
     * provider reports that it is initialized.
     */
    public void syncWithMusicProvider() {
        if (MusicProvider.getProvider().isInitialized()) {
            synchronized (mPlayingQueue) {
                mPlayingQueue.clear();
                mPlayingQueue.addAll(QueueHelper.convertToQueue(MusicProvider.getProvider().getPlayerQueue()));
                // When a temporary queue is active, the player list is refreshed silently and the
                // position and listener are left alone.
                if (getCurrentQueueTitle().equalsIgnoreCase(QUEUE_TITLE_PLAYER)) {
                    // The rebuild can shift items, so the position is found again from the last
                    // listened id rather than kept as a number.
                    setPlayingIndexById(QUEUE_TITLE_PLAYER,PreferenceManager.getLastListenSongId());
                    if (mListener != null) {
                        mListener.onQueueUpdated(QUEUE_TITLE_PLAYER, mPlayingQueue);
                        mListener.onMetadataChanged(getCurrentMediaMetaData());
                    }
                }
            }
        }
    }

    /**
     * The active title belongs to MusicProvider; this class reads it on almost every call and
     * writes it only in the temporary-queue setters.
     */
    public static String getCurrentQueueTitle() {
        return (MusicProvider.getProvider().getQueueTitle());
    }

    /**
     * When no id is known yet, the id is taken from the item at mCurrentIndex in the active list.
     * For example, index 5 in a three-item list throws IndexOutOfBoundsException. The catch then
     * resets the index to 0, which also adopts the first item's id if that item is playable, and
     * looks the id up again.
     */
    public MediaMetadataCompat getCurrentMediaMetaData() {
        MediaMetadataCompat metaData;
        try {
            if (TextUtils.isEmpty(mCurrentMediaId) && getCurrentQueueSize() != 0) {
                if (getCurrentQueueTitle().equalsIgnoreCase(QUEUE_TITLE_PLAYER)) {
                    setCurrentMediaId(mPlayingQueue.get(mCurrentIndex).getDescription().getMediaId());
                } else {
                    setCurrentMediaId(mTempQueue.get(mCurrentIndex).getDescription().getMediaId());
                }
            }
            // getMetaDataById never returns null, so callers get either the stored metadata or the
            // placeholder.
            metaData = getMetaDataById(mCurrentMediaId);
        } catch (IndexOutOfBoundsException ex) {
            setPlayingIndex(0);
            metaData = getMetaDataById(mCurrentMediaId);
        }
        return metaData;
    }

    /**
     * Builds a new metadata list in queue order for the active list. Ids the provider does not
     * know become the placeholder from convertToMetaData(null).
     */
    public ArrayList<MediaMetadataCompat> getCurrentPlayingQueue() {

        if (getCurrentQueueTitle().equalsIgnoreCase(QUEUE_TITLE_PLAYER)) {
            ArrayList<MediaMetadataCompat> queue = new ArrayList<>();
            for (int i = 0; i < mPlayingQueue.size(); i++) {
                queue.add(getMetaDataById(mPlayingQueue.get(i).getDescription().getMediaId()));
            }
            return queue;
        } else {
            ArrayList<MediaMetadataCompat> queue = new ArrayList<>();
            for (int i = 0; i < mTempQueue.size(); i++) {
                queue.add(getMetaDataById(mTempQueue.get(i).getDescription().getMediaId()));
            }
            return queue;
        }

    }

    /**
     * Returns true only when the queue id is found. A negative index from the lookup is also
     * passed to playSongAtIndex, which ignores it through its bounds check.
     */
    public boolean playSongWithQueueId(long queueId) {
        if (getCurrentQueueTitle().equalsIgnoreCase(QUEUE_TITLE_PLAYER)) {
            int index = QueueHelper.getMusicIndexOnQueue(mPlayingQueue, queueId);
            playSongAtIndex(index);
            return index >= 0;
        } else {
            int index = QueueHelper.getMusicIndexOnQueue(mTempQueue, queueId);
            playSongAtIndex(index);
            return index >= 0;
        }

    }

    /**
     * Does not start playback itself. It moves the position and tells the listener the new index,
     * and an index outside the active list is ignored without any callback.
     */
    private void playSongAtIndex(int index) {
        if (getCurrentQueueTitle().equalsIgnoreCase(QUEUE_TITLE_PLAYER)) {
            if (index >= 0 && index < mPlayingQueue.size()) {
                setPlayingIndex(index);
                mListener.onCurrentQueueIndexUpdated(mCurrentIndex);
            }
        } else {
            if (index >= 0 && index < mTempQueue.size()) {
                setPlayingIndex(index);
                mListener.onCurrentQueueIndexUpdated(mCurrentIndex);
            }
        }
    }

    /**
     * A negative index is clamped to 0, so a failed lookup that returns -1 selects the first item.
     * The media id changes only when QueueHelper accepts the index; otherwise the previous id is
     * kept.
     */
    private void setPlayingIndex(int index) {
        mCurrentIndex = Math.max(index, 0);
        PlaybackHelper.setPlayingIndex(mCurrentIndex);
        MediaSessionCompat.QueueItem currentMusic = getCurrentQueueItem();
        if (currentMusic != null) {
            setCurrentMediaId(currentMusic.getDescription().getMediaId());
        }
    }

    /**
     * Falls back to convertToMetaData(null) so that callers never receive null.
     */
    public MediaMetadataCompat getMetaDataById(String mediaId) {
        MediaMetadataCompat music = MusicProvider.getProvider()
                .getMusic(mediaId);
        return music != null ? music : QueueHelper.convertToMetaData(null);
    }

    /**
     * Returns null when QueueHelper says the index is not playable in the active list, so callers
     * must check for null.
     */
    public MediaSessionCompat.QueueItem getCurrentQueueItem() {
        if (getCurrentQueueTitle().equalsIgnoreCase(QUEUE_TITLE_PLAYER)) {
            if (!QueueHelper.isIndexPlayable(mCurrentIndex, mPlayingQueue)) {
                return null;
            }
            return mPlayingQueue.get(mCurrentIndex);
        } else {
            if (!QueueHelper.isIndexPlayable(mCurrentIndex, mTempQueue)) {
                return null;
            }
            return mTempQueue.get(mCurrentIndex);
        }


    }

    /**
     * Always reads mPlayingQueue, whatever title is active, and wraps each item's provider
     * metadata in a Song.
     */
    public ArrayList<Song> getPlayerQueue() {
        ArrayList<Song> songs = new ArrayList<>();
        for (int i = 0; i < mPlayingQueue.size(); i++) {
            MediaMetadataCompat metadata = getMetaDataById(mPlayingQueue.get(i).getDescription().getMediaId());
            Song song = new Song(metadata);
            songs.add(song);
        }
        return songs;
    }

    /**
     * The id is persisted only while the player queue is active, so playing a temporary queue
     * never overwrites the saved resume point.
     */
    private void setCurrentMediaId(String mediaId) {
        mCurrentMediaId = mediaId;
        if(getCurrentQueueTitle().equalsIgnoreCase(QUEUE_TITLE_PLAYER)){
            PreferenceManager.setLastListenSongId(mediaId);
        }

    }


    /**
     * Skip to the item in the queue, looping to the end if necessary.
     *
     * @return true if the state was updated, false if nothing changed.
     */
    public boolean skipQueuePosition(int amount) {
        // Player queue branch. Shuffle and repeat modes are read from PlaybackHelper on each call,
        // not stored in this class.
        if (getCurrentQueueTitle().equalsIgnoreCase(QUEUE_TITLE_PLAYER)) {
            if (mPlayingQueue.size() == 0)
                return false;


            // In shuffle mode the requested step is replaced by a random positive amount, and the
            // modulo below wraps it. For example, size 5, current 2 and amount 13 give 15 % 5 = 0.
            if (PlaybackHelper.getShuffleMode() != PlaybackStateCompat.SHUFFLE_MODE_NONE) {
                Random rand = new Random();
                amount = Math.abs(rand.nextInt());
            }

            int index = mCurrentIndex + amount;
            // The index is rewritten only when already at the first item. Repeat-one stays at 0,
            // repeat-all or shuffle jumps to the last item, and any other mode returns false. From
            // a later item, the computed index is kept and left to the playable check below.
            if (index <= 0) { //Position is pointing to the first list
                if (mCurrentIndex == 0) {
                    if (PlaybackHelper.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE) {
                        index = 0;
                    } else if (PlaybackHelper.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ALL || PlaybackHelper.getShuffleMode() != PlaybackStateCompat.SHUFFLE_MODE_NONE) {
                        index = mPlayingQueue.size() - 1; // play to the last song in the list
                    } else
                        return false;
                }
            } else {
                // Repeat-one replays the current item. Repeat-all or shuffle wraps around: size 4,
                // current 3 and amount 1 give 4 % 4 = 0. Otherwise, skipping past the end leaves
                // the queue.
                if (PlaybackHelper.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE) {
                    index = mCurrentIndex;
                } else if (PlaybackHelper.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ALL || PlaybackHelper.getShuffleMode() != PlaybackStateCompat.SHUFFLE_MODE_NONE) {
                    index = index % mPlayingQueue.size();
                } else {
                    if (index >= mPlayingQueue.size()) {
                        // The autoplay preference decides between asking PlaybackHelper for
                        // recommended songs and stopping playback. In both cases the position here
                        // is unchanged, so false is returned.
                        if (PreferenceManager.getAutoPlayRecommendationState()) {
                            PlaybackHelper.playRecommendedSongs(false);
                        } else {
                            try {
                                // An exception from the transport controls is only printed, so the
                                // method still returns false.
                                MediaBrowserHelper.getTransportControls().stop();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        return false;
                    }
                }
            }
            // The final guard: an index that QueueHelper rejects makes the skip fail without
            // changing the position.
            if (!QueueHelper.isIndexPlayable(index, mPlayingQueue)) {
                return false;
            }
            playSongAtIndex(index);

            return true;
        } else if (getCurrentQueueTitle().equalsIgnoreCase(QUEUE_TITLE_LOCAL)) {
            if (mTempQueue.size() == 0)
                return false;
            if (PlaybackHelper.getShuffleMode() != PlaybackStateCompat.SHUFFLE_MODE_NONE) {
                Random rand = new Random();
                amount = Math.abs(rand.nextInt());
            }

            int index = mCurrentIndex + amount;
            if (index <= 0) { //Position is pointing to the first list
                if (mCurrentIndex == 0) {
                    if (PlaybackHelper.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE) {
                        index = 0;
                    } else if (PlaybackHelper.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ALL || PlaybackHelper.getShuffleMode() != PlaybackStateCompat.SHUFFLE_MODE_NONE) {
                        index = mTempQueue.size() - 1; // play to the last song in the list
                    } else
                        return false;
                }
            } else {
                if (PlaybackHelper.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE) {
                    index = mCurrentIndex;
                } else if (PlaybackHelper.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ALL || PlaybackHelper.getShuffleMode() != PlaybackStateCompat.SHUFFLE_MODE_NONE) {
                    index = index % mTempQueue.size();
                } else {
                    if (index >= mTempQueue.size()) {
                        MediaBrowserHelper.getTransportControls().stop();
                        return false;
                    }
                }
            }
            if (!QueueHelper.isIndexPlayable(index, mTempQueue)) {
                return false;
            }
            playSongAtIndex(index);
            return true;
        } else {
            // Radio, live, talk and downloads queues ignore repeat and shuffle. A backward skip is
            // clamped, so current 0 with amount -1 replays the first item.
            if (mTempQueue.size() > 0) {

                int index = mCurrentIndex + amount;
                if (index < 0) {
                    // skip backwards before the first song will keep you on the first song
                    index = 0;

                } else if (index >= mTempQueue.size()) {
                    // Only the radio queue hands over to recommendations at its end, and only when
                    // the autoplay preference is on. The other queues stop.
                    if (getCurrentQueueTitle().equalsIgnoreCase(QUEUE_TITLE_RADIO) && PreferenceManager.getAutoPlayRecommendationState()) {
                        PlaybackHelper.playRecommendedSongs(false);
                        return false;
                    }
                    // skipping past the end of the temp queue stops playback
                    try {
                        MediaBrowserHelper.getTransportControls().stop();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return false;
                } else {
                    // Sets the index before the playable check. playSongAtIndex below sets it
                    // again and also notifies the listener.
                    setPlayingIndex(index);
                }
                if (!QueueHelper.isIndexPlayable(index, mTempQueue)) {
                    return false;
                }
                playSongAtIndex(index);
                return true;

            } else {
                return false;
            }
        }
    }

    /**
     * The size of the list the current title selects, not of both lists together.
     */
    public int getCurrentQueueSize() {
        if (getCurrentQueueTitle().equalsIgnoreCase(QUEUE_TITLE_PLAYER)) {
            return mPlayingQueue.size();
        } else {
            return mTempQueue.size();
        }
    }

    /**
     * This tells the listener about the player queue but does not change the provider's title, so
     * the index is checked against whichever list that title selects. An index of -1 only
     * notifies.
     */
    public void switchToPlayerQueueAndPlay(int index) {
        synchronized (mPlayingQueue) {
            mListener.onPlayingQueueSwitch(QUEUE_TITLE_PLAYER, mPlayingQueue);
            if (index != -1)
                playSongAtIndex(index);
        }
    }

    /**
     * Pushes the current item's metadata to the listener and fetches its album art if missing.
     */
    public void updateMetadata() {

        // Having no current item is reported as a retrieval error instead of sending metadata.
        MediaSessionCompat.QueueItem currentTrack = getCurrentQueueItem();

        if (currentTrack == null) {
            mListener.onMetadataRetrieveError();
            return;
        }

        String musicId = currentTrack.getDescription().getMediaId();
        MediaMetadataCompat metadata = MusicProvider.getProvider().getMusic(musicId);


        // An id the provider does not know ends the update without any listener callback.
        if (metadata == null) {
            return;
        }


        // Sent immediately, possibly without art. A successful art fetch below sends the metadata
        // a second time.
        mListener.onMetadataChanged(metadata);

        // Set the proper album artwork on the media session, so it can be shown in the
        // locked screen and in other places.
        if (metadata.getDescription().getIconBitmap() == null && metadata.getDescription().getIconUri() != null) {
            // Art is fetched only when the description has an icon URI but no bitmap yet.
            String albumUri = metadata.getDescription().getIconUri().toString();
            AlbumArtCache.getInstance().fetch(albumUri, new AlbumArtCache.FetchListener() {
                @Override
                public void onFetched(String artUrl, Bitmap bitmap, Bitmap icon) {
                    // The art is stored in the provider for that track even if another track has
                    // become current.
                    MusicProvider.getProvider().updateMusicArt(
                            musicId, bitmap, icon);

                    // If we are still playing the same music
                    MediaSessionCompat.QueueItem currentMusic = getCurrentQueueItem();
                    // The current item is read again when the callback runs, and metadata is
                    // re-sent only if it still has the fetched track's id.
                    if (currentMusic == null) {
                        return;
                    }
                    String currentPlayingId = currentMusic.getDescription().getMediaId();
                    if (musicId != null && musicId.equals(currentPlayingId)) {
                        mListener.onMetadataChanged(
                                MusicProvider.getProvider().getMusic(currentPlayingId));
                    }
                }
            });
        }
    }


    /**
     * A raw index that is not revalidated, so after removals it can point past the end of the
     * active list.
     */
    public int getCurrentPlayingIndex() {
        return mCurrentIndex;
    }

    public String getCurrentMediaId() {
        return mCurrentMediaId;
    }

    /**
     * A negative duration is ignored. A duration equal to the stored one returns early, so the
     * listener sees no repeated callbacks. When the provider has no metadata, the duration is
     * still written and the listener is notified.
     */
    public void updateMediaDuration(long duration) {
        MediaSessionCompat.QueueItem currentTrack = getCurrentQueueItem();
        if (currentTrack == null || duration < 0) {
            return;
        }

        String musicId = currentTrack.getDescription().getMediaId();

        MediaMetadataCompat metaData = MusicProvider.getProvider().getMusic(musicId);

        if (metaData != null && metaData.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) == duration) return;

        MusicProvider.getProvider().updateMetaDuration(musicId, duration);
        mListener.onMetadataChanged(MusicProvider.getProvider().getMusic(musicId));

    }

    /**
     * Playing a song while a temporary queue is active discards that queue and switches the
     * listener to the player queue. With playSong false, the song is added to the player list
     * without any switch.
     */
    public void addSongToQueue(Song song, boolean playSong) {
        if (!getCurrentQueueTitle().equalsIgnoreCase(QUEUE_TITLE_PLAYER) && playSong) {
            mTempQueue.clear();
            MusicProvider.getProvider().deleteTempQueue();
            mListener.onPlayingQueueSwitch(QUEUE_TITLE_PLAYER, mPlayingQueue);
        }


        // Duplicates are detected by id. The provider's addSong is still called for a duplicate,
        // but the local list gains the item only when it is absent.
        int index = QueueHelper.getMusicIndexOnQueue(mPlayingQueue, song.getId());


        MusicProvider.getProvider().addSong(QUEUE_TITLE_PLAYER, song.getMediaMetaData());
        if (index == -1) {
            MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(song.getMediaMetaData().getDescription(), song.getId());
            mPlayingQueue.add(item);
        }

        // PlaybackHelper receives a rebuilt Song list so that its copy matches mPlayingQueue after
        // the addition.
        PlaybackHelper.setPlayerQueue(getPlayerQueue());
        mListener.onQueueUpdated(QUEUE_TITLE_PLAYER, mPlayingQueue);
        if (playSong) {
            // The song is looked up by its song id in whichever list the provider title now
            // selects.
            playSongWithId(song.getSongId());
        }

    }

    /**
     * Works like playSongWithQueueId but matches a media id string. Returns true when the id is
     * found.
     */
    public boolean playSongWithId(String mediaId) {
        if (getCurrentQueueTitle().equalsIgnoreCase(QUEUE_TITLE_PLAYER)) {
            int index = QueueHelper.getMusicIndexOnQueue(mPlayingQueue, mediaId);
            playSongAtIndex(index);
            return index >= 0;
        } else {
            int index = QueueHelper.getMusicIndexOnQueue(mTempQueue, mediaId);
            playSongAtIndex(index);
            return index >= 0;
        }

    }


    /**
     * The songs are first passed through removal by song id and then appended. The current id,
     * read before the removal, is used afterwards to find the position again, because the indices
     * may have shifted.
     */
    public void addSongsToQueue(ArrayList<Song> songs) {
        try {

            String activeSongId = deleteSongs(songs);
            for (Song song : songs) {
                insertSongToQueue(song);
            }
            PlaybackHelper.setPlayerQueue(getPlayerQueue());
            mListener.onQueueUpdated(QUEUE_TITLE_PLAYER, mPlayingQueue);
            if (!TextUtils.isEmpty(activeSongId)) {
                setPlayingIndexById(QUEUE_TITLE_PLAYER,activeSongId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds one song in the same way as addSongToQueue, without notifying the listener or updating
     * PlaybackHelper, because the caller does that once for the whole batch.
     */
    private void insertSongToQueue(Song song) {
        int index = QueueHelper.getMusicIndexOnQueue(mPlayingQueue, song.getId());

        MusicProvider.getProvider().addSong(QUEUE_TITLE_PLAYER, song.getMediaMetaData());
        if (index == -1) {
            MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(song.getMediaMetaData().getDescription(), song.getId());
            mPlayingQueue.add(item);
        }
    }

    /**
     * Reads the current item's id before anything is removed. When there is no current item, the
     * null dereference is caught and the last listened id from preferences is returned instead.
     */
    private String deleteSongs(ArrayList<Song> songs) {
        String songId = PreferenceManager.getLastListenSongId();
        try {
            MediaSessionCompat.QueueItem item = getCurrentQueueItem();
            songId = item.getDescription().getMediaId();
        } catch (Exception ex) {
        }
        try {
            for (Song song : songs) {
                QueueHelper.removeSongFromQueue(mPlayingQueue, song.getSongId());
                MusicProvider.getProvider().removeSong(song);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return songId;
    }

    /**
     * The current id comes from the media controller's metadata, or from mCurrentMediaId if that
     * lookup throws. After the removal, the position is found again by that id, and a negative
     * result from the lookup is clamped to 0 by setPlayingIndex.
     */
    public void deleteSong(Song song) {
        try {
            String songId = null;
            try {
                MediaControllerCompat controller = MediaBrowserHelper.getMediaController();
                songId = controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
            } catch (Exception ex) {
                songId = mCurrentMediaId;
            }
            QueueHelper.removeSongFromQueue(mPlayingQueue, song.getSongId());
            MusicProvider.getProvider().removeSong(song);
            mListener.onQueueUpdated(QUEUE_TITLE_PLAYER, mPlayingQueue);
            setPlayingIndexById(QUEUE_TITLE_PLAYER,songId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Changes the position only when queueMode matches the active title. For example, with the
     * radio title active and the player title passed in, nothing happens. The player title
     * searches mPlayingQueue and any other title searches mTempQueue.
     */
    public void setPlayingIndexById(String queueMode,String mediaId) {
        if (getCurrentQueueTitle().equalsIgnoreCase(QUEUE_TITLE_PLAYER) && getCurrentQueueTitle().equalsIgnoreCase(queueMode)) {
            int index = QueueHelper.getMusicIndexOnQueue(mPlayingQueue, mediaId);
            setPlayingIndex(index);
            Logger.d("setPlayingIndexById ", mediaId + " is at " + index);
        } else {
            if (getCurrentQueueTitle().equalsIgnoreCase(queueMode)) {
                int index = QueueHelper.getMusicIndexOnQueue(mTempQueue, mediaId);
                setPlayingIndex(index);
                Logger.d("setPlayingIndexById ", mediaId + " is at " + index);
            }

        }

    }

    /**
     * Each song id is parsed with Integer.parseInt to form the queue id, so a non-numeric id
     * throws NumberFormatException. An index at or past the end shows a toast instead of playing.
     */
    public void setRadioQueue(final ArrayList<Song> songs, int index) {
        mTempQueue.clear();
        MusicProvider.getProvider().deleteTempQueue();
        MusicProvider.getProvider().setQueueTitle(QUEUE_TITLE_RADIO);
        for (Song song : songs) {
            MusicProvider.getProvider().addSong(QUEUE_TITLE_RADIO, song.getMediaMetaData());
            MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(song.getMediaMetaData().getDescription(), Integer.parseInt(song.getSongId()));
            mTempQueue.add(item);
        }

        mListener.onPlayingQueueSwitch(QUEUE_TITLE_RADIO, mTempQueue);
        if (index < songs.size()) {
            playSongWithId(songs.get(index).getSongId());
        } else {
            ToastHelper.showShort(App.getInstance(), "No songs to play!");
        }

    }

    /**
     * Built the same way as the radio queue, but without the bounds check, so index must lie
     * within songs.
     */
    public void setLiveRadioQueue(final ArrayList<Song> songs, int index) {
        mTempQueue.clear();
        MusicProvider.getProvider().deleteTempQueue();
        MusicProvider.getProvider().setQueueTitle(QUEUE_TITLE_LIVE);

        for (Song song : songs) {
            MusicProvider.getProvider().addSong(QUEUE_TITLE_LIVE, song.getMediaMetaData());
            MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(song.getMediaMetaData().getDescription(), Integer.parseInt(song.getSongId()));
            mTempQueue.add(item);
        }

        mListener.onPlayingQueueSwitch(QUEUE_TITLE_LIVE, mTempQueue);
        playSongWithId(songs.get(index).getSongId());
    }

    /**
     * Each episode is converted to metadata by QueueHelper. Its podcast id is parsed as an int for
     * the queue id and also used to start playback, so the id must be numeric and index must be in
     * range.
     */
    public void setTalkQueue(final ArrayList<Episode> episodes, int index) {
        mTempQueue.clear();
        MusicProvider.getProvider().deleteTempQueue();
        MusicProvider.getProvider().setQueueTitle(QUEUE_TITLE_TALK);

        for (Episode episode : episodes) {
            MusicProvider.getProvider().addSong(QUEUE_TITLE_TALK, QueueHelper.convertToMetaData(episode));
            MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(QueueHelper.convertToMetaData(episode).getDescription(), Integer.parseInt(episode.getPodcastId()));
            mTempQueue.add(item);
        }

        mListener.onPlayingQueueSwitch(QUEUE_TITLE_TALK, mTempQueue);
        playSongWithId(episodes.get(index).getPodcastId());
    }

    /**
     * The list is cleared and the switch is announced at once, but the list is filled later:
     * iteration runs on the io scheduler and items arrive on the main thread. The queue is
     * announced and a song is played only in onComplete, and songId is matched as a string.
     */
    public void setLocalQueueAndPlay(final ArrayList<Song> newQueue, final int songId) {
        mTempQueue.clear();
        MusicProvider.getProvider().deleteTempQueue();
        MusicProvider.getProvider().setQueueTitle(QUEUE_TITLE_LOCAL);
        mListener.onPlayingQueueSwitch(QUEUE_TITLE_LOCAL, mTempQueue);
        ToastHelper.showLong(App.getInstance(), "Preparing queue!!!");
        Observable.fromIterable(newQueue)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Song>() {
                    private Disposable mDisposable;

                    @Override
                    public void onSubscribe(Disposable d) {
                        this.mDisposable = d;
                    }

                    @Override
                    public void onNext(Song s) {
                        MusicProvider.getProvider().addSong(QUEUE_TITLE_LOCAL, s.getMediaMetaData());
                        MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(s.getMediaMetaData().getDescription(), s.getId());
                        // Inserts each item at its song's position in newQueue. Items arrive in
                        // order, so the third song goes to index 2, which is the end of the list
                        // at that moment.
                        mTempQueue.add(newQueue.indexOf(s), item);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // After an error, onComplete does not run, so the queue stays partly
                        // filled and no song is started. The exception is only written to the log
                        // file.
                        Logger.writeExceptionFile(e);
                    }

                    @Override
                    public void onComplete() {
                        mListener.onQueueUpdated(QUEUE_TITLE_LOCAL, mTempQueue);
                        playSongWithId(String.valueOf(songId));
                        // Disposing after completion releases the subscription that was kept from
                        // onSubscribe.
                        mDisposable.dispose();
                    }
                });


    }

    /**
     * An index of -1 selects the first item without notifying the listener. Any other index goes
     * through playSongAtIndex, which ignores out-of-range values.
     */
    public void setDownloadsQueue(final ArrayList<Song> songs, int index) {

        mTempQueue.clear();
        MusicProvider.getProvider().deleteTempQueue();
        MusicProvider.getProvider().setQueueTitle(QUEUE_TITLE_DOWNLOADS);

        for (Song song : songs) {
            MusicProvider.getProvider().addSong(QUEUE_TITLE_DOWNLOADS, song.getMediaMetaData());
            MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(song.getMediaMetaData().getDescription(), song.getId());
            mTempQueue.add(item);
        }

        mListener.onPlayingQueueSwitch(QUEUE_TITLE_DOWNLOADS, mTempQueue);
        if (index != -1)
            playSongAtIndex(index);
        else
            setPlayingIndex(0);
    }

    /**
     * Only forwards the new mode to the listener. The skip logic reads shuffle mode from
     * PlaybackHelper, not from here.
     */
    public void setShuffleMode(int shuffleMode) {
        mListener.onShuffleStateChanged(shuffleMode);
    }

    public void setRepeatMode(int repeatMode) {
        mListener.onRepeatModeChanged(repeatMode);
    }

    /**
     * Clears the position and both local lists, but leaves the provider's queue title unchanged.
     * Passing true empties the current id, which is also persisted while the player title is
     * active, so getCurrentMediaMetaData will take the id from the queue again.
     */
    public void clearPlayerQueue(boolean resetCurrentMediaId) {

        try {
            MediaControllerCompat.TransportControls transportControls = MediaBrowserHelper.getTransportControls();
            if (transportControls != null) {
                // Any failure while stopping is ignored, so the clearing below always runs.
                transportControls.stop();
            }
        } catch (Exception e) {
        }
        mCurrentIndex = 0;
        PlaybackHelper.setPlayingIndex(0);
        mPlayingQueue.clear();
        mTempQueue.clear();
        if(resetCurrentMediaId){
            setCurrentMediaId("");
        }
        // Only the provider's player queue is deleted here. Its temporary queue is removed by the
        // temporary-queue setters and by addSongToQueue.
        MusicProvider.getProvider().deletePlayerQueue();
    }
}
