/*
 * Shows the songs waiting in the offline download queue and tracks their progress while the screen
 * is in front. On resume it reads the queued count from the database and attaches a Fetch
 * listener. It then loads the queue rows on an io thread into the list that the adapter and the
 * swipe helper share; on pause the listener is removed. Listener callbacks count completions
 * against the queued count to drive the progress bar, the remaining text and the toolbar menu.
 * Swiping a row removes it from the queue table unless the song is already downloaded, and the
 * toolbar can pause, resume or remove every pending download.
 */
package com.ralrorix.android.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.SongRowEditableAdapter;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.db.OfflineDbHelper;
import com.ralrorix.android.interfaces.SongClickListener;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;
import com.ralrorix.android.widget.RecyclerView.SwipeHelper;
import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.DownloadBlock;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class DownloadingActivity extends BaseActivity {

    private static final String TAG = DownloadingActivity.class.getSimpleName();

    private TextView tvDownloadingRemaining;
    private ProgressBar downloadingProgressBar;
    private RelativeLayout downloadingProgressLay;
    private RecyclerView downloadingRecyclerView;
    private TextView tvEmptyMsg;
    private SwipeHelper itemSwipeHelper;
    public SongRowEditableAdapter mSongRowAdapter;
    /**
     * Held as the activity itself so listeners can cast it to BaseActivity for helper calls.
     */
    private Context mContext = this;
    /**
     * Shared by reference with the adapter and the swipe helper from prepareObjects, so it is
     * cleared and filled in place and must not be reassigned.
     */
    private ArrayList<Song> mDownloadingSongDataList = new ArrayList<>();
    /**
     * Set from the database queue count on each resume, and lowered by one for each swipe that
     * removes a queue row.
     */
    private int queuedCount = 0;
    /**
     * Raised by one per onCompleted event and never reset in this class, so it keeps counting
     * across resumes while queuedCount is reread.
     */
    private int downloadedCount = 0;
    /**
     * True after Pause all and false after Resume all; it picks which of those two menu items is
     * shown.
     */
    private boolean pauseFlag = false;
    private Fetch fetch;

    SongClickListener mSongListener = new SongClickListener() {
        @Override
        public void onSongClicked(int position, Song songData) {

        }

        @Override
        public void onIconClicked(int position, Song songData) {
            // Only premium users can queue a song from the icon; others are sent to the premium
            // screen with a label for the entry point.
            if (PreferenceManager.getPremiumState()) {
                PlaybackHelper.insertSongToQueue(songData, true);
            } else {
                IntentHelper.openPremiumScreen((BaseActivity) mContext, "Song download");
            }
        }

        @Override
        public boolean onLongClick(int position, Song songData) {
            return true;
        }

        @Override
        public void onSongSwiped(int position, Song songData) {
            OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
            offlineDbHelper.open();
            // Looks the song up among finished downloads; a match means the queue entry is kept
            // and the swipe is undone.
            Cursor songsCursor = offlineDbHelper.getDownloadedUniqueSongsDataByFilter("songId", songData.getSongId());
            boolean isAvailable = songsCursor != null & songsCursor.getCount() > 0;
            if (isAvailable) {
                ToastHelper.showShort(mContext, songData.getSongTitle() + " Song already downloaded, Cannot remove  from download queue");
                // Undoes the swipe: the song goes back at its old position, its entry in the swipe
                // helper's lastRemoved is dropped, and the adapter is told of the insert.
                mDownloadingSongDataList.add(position, songData);
                itemSwipeHelper.lastRemoved.delete(position);
                mSongRowAdapter.notifyItemInserted(position);
                songsCursor.close();
            } else {
                songsCursor.close();
                ToastHelper.showShort(mContext, songData.getSongTitle() + " Song removed  from download queue");
                // Deletes the queue row for this songId, then drops the song from the list and
                // lowers queuedCount so the remaining count in updateProgressLayout matches.
                offlineDbHelper.deleteRow("DownloadQueueTable", "songId", songData.getSongId());
                try {
                    // A failing removal, such as a position past the end, is only printed, and the
                    // count is still lowered.
                    mDownloadingSongDataList.remove(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                queuedCount -= 1;
                updateProgressLayout();
            }
            offlineDbHelper.close();
        }

        @Override
        public void onSongReArranged(int fromPosition, int toPosition, Song mSong) {
        }
    };
    /**
     * Callbacks from the song Fetch instance, added in onResume and removed in onPause, so they
     * fire only while the screen is in front; most of them just redraw the rows.
     */
    private FetchListener mFetchListener = new AbstractFetchListener() {
        @Override
        public void onQueued(Download download, boolean waitingOnNetwork) {
            super.onQueued(download, waitingOnNetwork);
        }

        @Override
        public void onCompleted(Download download) {
            super.onCompleted(download);
            invalidateOptionsMenu();
            downloadedCount += 1;
            // The progress bar and remaining text stay while any item is left. With 5 queued and
            // 4 done, remaining is 1 and the remaining text is still shown.
            if ((queuedCount - downloadedCount) > 0) {
                tvDownloadingRemaining.setText(getResources().getString(R.string.download_remaining_item, ((queuedCount - downloadedCount))));
                // Share of the queue done by count, with integer division: 2 done of 3 gives 66.
                // queuedCount is above zero here because it exceeds downloadedCount, which is at
                // least one.
                downloadingProgressBar.setProgress(downloadedCount * 100 / queuedCount);
                downloadingProgressLay.setVisibility(View.VISIBLE);
            } else {
                // With nothing left, the bar is hidden and the text switches to the completed
                // message.
                downloadingProgressLay.setVisibility(View.GONE);
                tvDownloadingRemaining.setText(getResources().getString(R.string.download_completed));
            }
            mSongRowAdapter.notifyDataSetChanged();
        }

        @Override
        public void onError(Download download, com.tonyodev.fetch2.Error error, Throwable throwable) {
            super.onError(download, error, throwable);
            mSongRowAdapter.notifyDataSetChanged();
        }

        @Override
        public void onStarted(Download download, List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {
            super.onStarted(download, downloadBlocks, totalBlocks);
            mSongRowAdapter.notifyDataSetChanged();
        }

        @Override
        public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
            super.onProgress(download, etaInMilliSeconds, downloadedBytesPerSecond);
            // Shows the reporting download's own percentage, replacing the count-based value set
            // in onCompleted until the next completion.
            downloadingProgressBar.setProgress(download.getProgress());
        }

        @Override
        public void onPaused(Download download) {
            super.onPaused(download);
            mSongRowAdapter.notifyDataSetChanged();
        }

        @Override
        public void onResumed(Download download) {
            super.onResumed(download);
            mSongRowAdapter.notifyDataSetChanged();
        }

        @Override
        public void onCancelled(Download download) {
            super.onCancelled(download);
        }

        @Override
        public void onRemoved(Download download) {
            super.onRemoved(download);
        }

        @Override
        public void onDeleted(Download download) {
            super.onDeleted(download);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // registerReceiver refreshes queuedCount and attaches the listener before the list reload
        // starts; updateProgressLayout then runs before that io load finishes, so it works from
        // the counts.
        registerReceiver();
        getDownloadingSongsList();
        updateProgressLayout();
    }

    /**
     * The count check runs second and so sets the final visibility: with 5 queued and 2 done the
     * layout is shown, and with 3 queued and 3 done it is hidden, whatever the list size.
     */
    private void updateProgressLayout() {
        if (mDownloadingSongDataList.size() > 0) {
            downloadingProgressLay.setVisibility(View.VISIBLE);
        } else {
            downloadingProgressLay.setVisibility(View.GONE);
        }

        if ((queuedCount - downloadedCount) > 0) {
            downloadingProgressLay.setVisibility(View.VISIBLE);
        } else {
            downloadingProgressLay.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_downloading;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initObjects finds the views that prepareObjects then wires to the adapter, so the two
        // must run in this order; onResume later relies on the adapter existing.
        initObjects();
        prepareObjects();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void initObjects() {
        // Song downloads use the app-wide Fetch instance; the same object gets the listener and
        // the pause and remove calls.
        fetch = App.getInstance().getRalrorixMusicFetchInstance();
        setToolbarWithTitle(R.string.download_queue, R.drawable.ic_close_small, false);
        baseToolbar.setNavigationOnClickListener(view -> {
            super.onBackPressed();
        });
        downloadingRecyclerView = findViewById(R.id.rv_downloading);
        tvDownloadingRemaining = findViewById(R.id.tv_remaining_download);
        downloadingProgressLay = findViewById(R.id.downloading_progress_lay);
        downloadingProgressBar = findViewById(R.id.pb_progress_download);
        tvEmptyMsg = findViewById(R.id.empty_message);
        // Both the count-based value and the per-download value are percentages from 0 to 100.
        downloadingProgressBar.setMax(100);
    }

    /**
     * The list is cleared on the calling thread; rows are read on an io thread and added to it in
     * onComplete. Views are only touched in onComplete, through runOnUiThread.
     */
    private void getDownloadingSongsList() {
        mDownloadingSongDataList.clear();
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
        // Observable.just emits the one helper, so onNext runs once and onComplete follows it.
        Observable.just(offlineDbHelper)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Observer<OfflineDbHelper>() {
                    Disposable mDisposable;
                    final ArrayList<Song> loadedSongs = new ArrayList<>();

                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(OfflineDbHelper offlineDbHelper) {
                        offlineDbHelper.open();
                        Cursor mCursor = offlineDbHelper.getDownloadingSongsData();
                        // Each row of the downloading query becomes a Song; the constructor
                        // arguments not read from the cursor are fixed literals.
                        for (mCursor.moveToFirst(); !mCursor.isAfterLast(); mCursor.moveToNext()) {
                            loadedSongs.add(
                                    new Song(mCursor.getInt(mCursor.getColumnIndex("songId")),
                                            mCursor.getString(mCursor.getColumnIndex("songName")),
                                            mCursor.getString(mCursor.getColumnIndex("songNameEn")),
                                            mCursor.getString(mCursor.getColumnIndex("albumID")),
                                            mCursor.getString(mCursor.getColumnIndex("albumName")),
                                            mCursor.getString(mCursor.getColumnIndex("albumNameEn")),
                                            mCursor.getString(mCursor.getColumnIndex("singers")),
                                            mCursor.getString(mCursor.getColumnIndex("singersEN")),
                                            mCursor.getString(mCursor.getColumnIndex("music")),
                                            mCursor.getString(mCursor.getColumnIndex("musicEN")),
                                            mCursor.getString(mCursor.getColumnIndex("lyricist")),
                                            mCursor.getString(mCursor.getColumnIndex("lyricistEN")),
                                            "", "", mCursor.getString(mCursor.getColumnIndex("fileURL")),
                                            mCursor.getString(mCursor.getColumnIndex("albumThumb")),
                                            mCursor.getString(mCursor.getColumnIndex("albumArt")),
                                            "0", 0, false, false,
                                            "", "", "",
                                            "track", 0, 0, "0",
                                            0L, "", "", "", 0, 0,
                                            false, true, "", "", "", "0", 0, "", 0, null
                                    )
                            );
                        }
                        mCursor.close();
                        offlineDbHelper.close();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        offlineDbHelper.close();
                    }

                    @Override
                    public void onComplete() {
                        mDisposable.dispose();
                        offlineDbHelper.close();
                        runOnUiThread(() -> {
                            // Rows are added here on the main thread, so the adapter's list
                            // changes only on that thread; with no rows, the empty view and
                            // message replace the list.
                            mDownloadingSongDataList.addAll(loadedSongs);
                            if (mDownloadingSongDataList.size() > 0) {
                                findViewById(R.id.downloading_recycler_view_empty).setVisibility(View.GONE);
                                downloadingProgressLay.setVisibility(View.VISIBLE);
                                downloadingRecyclerView.setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.downloading_recycler_view_empty).setVisibility(View.VISIBLE);
                                tvEmptyMsg.setText(R.string.downloading_no_songs_message);
                                downloadingProgressLay.setVisibility(View.GONE);
                                downloadingRecyclerView.setVisibility(View.GONE);
                            }
                            // Redraws the menu because the list size, which onPrepareOptionsMenu
                            // reads, has changed.
                            invalidateOptionsMenu();
                            mSongRowAdapter.notifyDataSetChanged();
                        });

                    }
                });
    }

    private void prepareObjects() {
        downloadingRecyclerView.setHasFixedSize(true);
        downloadingRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        // The adapter and the swipe helper get the same list object as this activity, which is why
        // swipes and reloads edit it in place.
        mSongRowAdapter = new SongRowEditableAdapter(mContext, mDownloadingSongDataList, downloadingRecyclerView);
        mSongRowAdapter.setSongListener(mSongListener);
        mSongRowAdapter.setInEditMode(false);
        mSongRowAdapter.setShowAlbumArt(true);
        mSongRowAdapter.setRecyclerView(downloadingRecyclerView);
        downloadingRecyclerView.setAdapter(mSongRowAdapter);
        itemSwipeHelper = new SwipeHelper(mContext, mSongRowAdapter, mDownloadingSongDataList);
        itemSwipeHelper.setItemSwipeEnabled(true, R.drawable.ic_delete);
        // Attaching the swipe helper through ItemTouchHelper lets row swipes reach the listener
        // set on the adapter above.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemSwipeHelper);
        itemTouchHelper.attachToRecyclerView(downloadingRecyclerView);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // An empty list hides all three actions, including Remove all.
        if (mDownloadingSongDataList.size() > 0) {
            if (pauseFlag) {
                menu.findItem(R.id.toolbar_resume_all).setVisible(true);
                menu.findItem(R.id.toolbar_pause_all).setVisible(false);
            } else {
                menu.findItem(R.id.toolbar_pause_all).setVisible(true);
                menu.findItem(R.id.toolbar_resume_all).setVisible(false);
            }
        } else {
            menu.findItem(R.id.toolbar_resume_all).setVisible(false);
            menu.findItem(R.id.toolbar_pause_all).setVisible(false);
            menu.findItem(R.id.toolbar_remove_all).setVisible(false);
        }
        // This block runs last and so decides. Pause or resume shows only when more than one item
        // remains: 4 queued and 2 done gives 2 and shows Pause all unless pauseFlag is set. With
        // one item or none left, all three are hidden.
        if ((queuedCount - downloadedCount) > 1) {
            if (pauseFlag) {
                menu.findItem(R.id.toolbar_resume_all).setVisible(true);
                menu.findItem(R.id.toolbar_pause_all).setVisible(false);
            } else {
                menu.findItem(R.id.toolbar_pause_all).setVisible(true);
                menu.findItem(R.id.toolbar_resume_all).setVisible(false);
            }
        } else {
            menu.findItem(R.id.toolbar_resume_all).setVisible(false);
            menu.findItem(R.id.toolbar_pause_all).setVisible(false);
            menu.findItem(R.id.toolbar_remove_all).setVisible(false);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches the Fetch listener added in onResume, so completions while the screen is away
        // are not added to downloadedCount.
        unregisterReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_downloading_toolbar, menu);
        // Sets the first choice between pause and resume; onPrepareOptionsMenu then refines it on
        // each invalidateOptionsMenu.
        if (pauseFlag) {
            menu.findItem(R.id.toolbar_resume_all).setVisible(true);
            menu.findItem(R.id.toolbar_pause_all).setVisible(false);
        } else {
            menu.findItem(R.id.toolbar_pause_all).setVisible(true);
            menu.findItem(R.id.toolbar_resume_all).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.toolbar_resume_all:
                // Resuming is handed to OfflineHelper; only the flag and the menu are handled
                // here.
                pauseFlag = false;
                invalidateOptionsMenu();
                OfflineHelper.resumeDownloads((BaseActivity) mContext);
                break;
            case R.id.toolbar_pause_all:
                pauseFlag = true;
                invalidateOptionsMenu();
                // Pauses every song download that is queued or downloading, then cancels
                // notification 202 inside the same list callback.
                fetch.getDownloads(list -> {
                    for (com.tonyodev.fetch2.Download download : list) {
                        if ((download.getStatus() == Status.QUEUED)
                                || (download.getStatus() == Status.DOWNLOADING)) {
                            fetch.pause(download.getId());
                        }
                    }
                    NotificationManager notificationManager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(202);

                });
                // Downloads on the separate image Fetch instance are paused by the same status
                // rule.
                App.getInstance().getRalrorixImageFetchInstance().getDownloads(list -> {
                    for (com.tonyodev.fetch2.Download download : list) {
                        if ((download.getStatus() == Status.QUEUED)
                                || (download.getStatus() == Status.DOWNLOADING)) {
                            App.getInstance().getRalrorixImageFetchInstance().pause(download.getId());
                        }
                    }
                });
                break;
            case R.id.toolbar_remove_all:
                OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
                // Fetch entries are removed only when the queue table was deleted; otherwise a
                // toast is shown and nothing else changes.
                boolean isDeleted = offlineDbHelper.deleteTable("DownloadQueueTable");
                offlineDbHelper.close();
                if (isDeleted) {
                    // Removes song downloads in the downloading, queued, paused and failed
                    // statuses; completed ones are not touched.
                    fetch.removeAllWithStatus(Status.DOWNLOADING);
                    fetch.removeAllWithStatus(Status.QUEUED);
                    fetch.removeAllWithStatus(Status.PAUSED);
                    fetch.removeAllWithStatus(Status.FAILED);
                    mDownloadingSongDataList.clear();
                    mSongRowAdapter.notifyDataSetChanged();
                    downloadingProgressLay.setVisibility(View.GONE);
                    // With the queue gone, the screen closes.
                    onBackPressed();
                } else
                    ToastHelper.showShort(mContext, "Something went wrong");
                break;
        }
        return true;
    }

    private void registerReceiver() {
        // queuedCount is refreshed before the listener is attached, so callbacks after this resume
        // measure against the current queue size.
        getTotalDownloadsCount();
        fetch.addListener(mFetchListener);
    }

    private void getTotalDownloadsCount() {
        // The database count is narrowed to int.
        queuedCount = (int) OfflineDbHelper.getDownloadingQueueCount();
        mSongRowAdapter.notifyDataSetChanged();
    }

    private void unregisterReceiver() {
        fetch.removeListener(mFetchListener);
    }

}
