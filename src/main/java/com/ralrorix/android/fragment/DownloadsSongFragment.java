/*
 * Shows the downloaded songs kept in the offline database as a paged, searchable and sortable
 * list, and deletes selected downloads both locally and on the server. On each resume, after a 500
 * ms delay, it re-reads the song count, empties the list and resubscribes a processor chain. That
 * chain asks for the first page at once and for later pages when the outer NestedScrollView
 * reaches its bottom. Each page reads segmentSize rows from offset currentIndex on an IO thread,
 * appends them to the list the adapter also holds, and reapplies the static sort preference. The
 * loading flag, currentIndex and totalCount link the scroll listener, the loader and the filter
 * sheet.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.DownloadsActivity;
import com.ralrorix.android.activity.DownloadsRecommendedActivity;
import com.ralrorix.android.activity.SongInfoActivity;
import com.ralrorix.android.activity.SongInfoDetailsActivity;
import com.ralrorix.android.adapter.SongRowEditableAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.db.OfflineDbHelper;
import com.ralrorix.android.interfaces.SongClickListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;
import com.tonyodev.fetch2.Fetch;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadsSongFragment extends Fragment {
    private static final String TAG = DownloadsSongFragment.class.getSimpleName();
    // Sort options for the downloaded song list
    private static final int SORT_DEFAULT = 0;
    private static final int SORT_A_Z = 1;
    private static final int SORT_Z_A = 2;
    private static final int SORT_RECENT = 4;
    /**
     * Static, so the chosen order is shared by every instance of this fragment and is kept when
     * the fragment is recreated within the same process; both page loaders and the filter sheet
     * read it.
     */
    private static int sortPreference = SORT_DEFAULT;
    /**
     * Created in prepareObjects, so it is null until onViewCreated has run; the search watcher and
     * the filter clicks check for null for that reason.
     */
    public SongRowEditableAdapter mSongRowAdapter;
    private View rootView;
    private Context mContext;
    private WrapContentLinearLayoutManager linearLayoutManager;
    private ProgressBar progressBar;
    private TextView tvEmptyMsg;
    private int lastVisibleItem, totalItemCount;
    private EditText edSearchView;
    private InputMethodManager mInputMethodManager;
    /**
     * The same list object is handed to the adapter, so it is cleared and refilled in place rather
     * than replaced; each change must be followed by a notify call on the adapter.
     */
    private ArrayList<Song> mOfflineSongDataList = new ArrayList<>();
    private Fetch mFetch;
    private View topContainer;
    private Handler mHandler;
    /**
     * Song count read from the database on each resume; the scroll listener compares it with
     * currentIndex to decide whether another page may exist.
     */
    private int totalCount = 0;
    /**
     * Row offset of the segment the next database read starts from; it grows by segmentSize per
     * page and is read by loadOfflineSongs when the page's query actually runs.
     */
    private int currentIndex = 0;
    /**
     * Rows per database read; with 120 songs the pages start at offsets 0, 50 and 100.
     */
    private int segmentSize = 50;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Carries page numbers from subscribeForData and the scroll listener into the loading chain;
     * only the arrival of a value matters, since the loader reads currentIndex, not the number.
     */
    private PublishProcessor<Integer> paginator = PublishProcessor.create();
    /**
     * True from the moment a page is requested until its result has been applied on the main
     * thread, so bottom-of-scroll events in between request nothing.
     */
    private boolean loading = false;
    /**
     * Reset to 1 on each resume and incremented per extra page; it is emitted and logged but does
     * not affect which rows are read.
     */
    private int pageNumber = 1;
    private final int VISIBLE_THRESHOLD = 5;
    public RecyclerView mRecyclerView;
    /**
     * Kept so the previous listener can be removed before a new one is added on the next resume;
     * otherwise listeners would pile up and each reach to the bottom would fire several times.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    /**
     * Filters the adapter live on every text change, so the shown list follows what is typed
     * without pressing search.
     */
    private final TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Logger.d("onTextChanged", s);
            // Non-empty text filters the list; emptying the box sends an empty filter to the
            // adapter.
            if (mSongRowAdapter != null) {
                if (!TextUtils.isEmpty(s)) {
                    mSongRowAdapter.getFilter().filter(s);
                } else {
                    mSongRowAdapter.getFilter().filter("");
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Row callbacks from the adapter; several of them cast mContext to DownloadsActivity or
     * BaseActivity, so the fragment must be hosted by such an activity.
     */
    SongClickListener mSongListener = new SongClickListener() {
        @Override
        public void onSongClicked(int position, Song song) {
            // While the adapter is in edit mode a tap only forwards the position to the host's
            // action mode, toggling selection instead of opening the song.
            if (mSongRowAdapter.getIsInEditMode()) {
                ((DownloadsActivity) mContext).enableActionMode(position);
            } else {
                // Online, the details screen is given only the song id; offline, the song object
                // itself is passed, since nothing can be fetched.
                if (MyMethod.isNetworkAvailable()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", song.getSongId());
                    IntentHelper.launch(mContext, SongInfoDetailsActivity.class, bundle);
                } else {
                    // A one-element list with selected_position 0 makes the info screen open on
                    // this exact song.
                    ArrayList<Song> arrayList = new ArrayList<>();
                    arrayList.add(song);

                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("data", arrayList);
                    bundle.putInt("selected_position", 0);
                    IntentHelper.launch(mContext, SongInfoActivity.class, bundle);
                }
            }
        }

        @Override
        public void onIconClicked(int position, Song song) {
            // Same edit-mode rule as a row tap: the icon also toggles selection while managing.
            if (mSongRowAdapter.getIsInEditMode()) {
                ((DownloadsActivity) mContext).enableActionMode(position);
            } else {
                // Only premium users may queue downloaded songs; others are sent to the premium
                // screen with a label naming the feature.
                if (PreferenceManager.getPremiumState()) {
                    PlaybackHelper.insertSongToQueue(song, true);
                } else {
                    IntentHelper.openPremiumScreen((BaseActivity) mContext, "Song download");
                }
            }
        }

        @Override
        public void onSongReArranged(int fromPosition, int toPosition, Song song) {

        }

        // A long press always starts action mode and returns true to consume the event, so no
        // click follows it.
        @Override
        public boolean onLongClick(int position, Song song) {
            ((DownloadsActivity) mContext).enableActionMode(position);
            return true;
        }

        @Override
        public void onSongSwiped(int position, Song song) {

        }
    };

    public static DownloadsSongFragment newInstance() {
        return new DownloadsSongFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    public void checkManageMode(boolean manageMode) {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Download manager instance; deleteSelectedDownloadedSongs removes each selected song's
        // download through it by its stored fetchId.
        mFetch = App.getInstance().getRalrorixMusicFetchInstance();
        // Handler() binds to the looper of the calling thread, which here is the main thread, so
        // the delayed reload in onResume runs on the UI thread.
        mHandler = new Handler();
        Logger.d("APP_DEBUG DownloadsSongFragment", "onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached in a field, so when the view is recreated the same
        // hierarchy, with its listeners and adapter, is returned instead of a new one.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_downloads, null);
        }
        Logger.d("APP_DEBUG DownloadsSongFragment", "onCreateView");
        return rootView;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.d("APP_DEBUG DownloadsSongFragment", "onViewCreated");
        // initObjects must run first: prepareObjects uses mRecyclerView, topContainer and rootView
        // lookups that it sets up.
        initObjects();
        prepareObjects();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("APP_DEBUG DownloadsSongFragment ", "onResume");
        // The whole reload is posted 500 ms later; onDetach removes this callback, so a reload
        // still pending when the fragment leaves never runs.
        mHandler.postDelayed(() -> {
            Logger.d("APP_DEBUG DownloadsSongFragment ", "onResume postDelayed");
            // The count is refreshed on every resume, so downloads added or deleted elsewhere
            // change how far scrolling can page.
            totalCount = (int) OfflineDbHelper.getOfflineSongsCount();
            Logger.d("APP_DEBUG DownloadsSongFragment totalCount ", totalCount);

            currentIndex = 0;
            pageNumber = 1;
            // The list is emptied and the adapter told at once, so no stale rows stay on screen
            // before the first page arrives.
            mOfflineSongDataList.clear();
            mSongRowAdapter.notifyDataSetChanged();
            // Dropping the old subscription before resubscribing keeps one live chain on the
            // paginator; two chains would each load and append every page.
            if (compositeDisposable != null) {
                compositeDisposable.clear();
            }
            // The scroll listener is set up before subscribing, so it is already active when the
            // first page comes back.
            setUpLoadMoreListener();
            subscribeForData();
        }, 500);
    }

    /**
     * Alternative loader using AsyncTask on the shared thread pool: it reads one segment at
     * currentIndex, appends it and then sorts the whole list, not just the new rows.
     */
    private void loadAsyncTask() {
        new AsyncTask<Void, Void, ArrayList<Song>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Logger.d("APP_DEBUG DownloadsSongFragment loadAsyncTask", "onPreExecute");
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected ArrayList<Song> doInBackground(Void... voids) {
                Logger.d("APP_DEBUG DownloadsSongFragment loadAsyncTask", "doInBackground");
                // Runs off the main thread; the result is handed to onPostExecute, which runs back
                // on the main thread.
                ArrayList<Song> newList = OfflineDbHelper.getOfflineSongsLazyLoad(segmentSize, currentIndex);
                Logger.d("APP_DEBUG DownloadsSongFragment loadAsyncTask newList size", newList.size());
                return newList;
            }

            @Override
            protected void onPostExecute(ArrayList<Song> newList) {
                super.onPostExecute(newList);
                Logger.d("APP_DEBUG DownloadsSongFragment loadAsyncTask", "onPostExecute");
                progressBar.setVisibility(View.GONE);
                // The segment is appended before the empty check, so the empty state shows only
                // when the whole list, not just this segment, is empty.
                mOfflineSongDataList.addAll(newList);
                Logger.d("APP_DEBUG DownloadsSongFragment loadAsyncTask mOfflineSongDataList size", mOfflineSongDataList.size());
                if (mOfflineSongDataList.size() == 0) {
                    rootView.findViewById(R.id.item_recycler_view_empty).setVisibility(View.VISIBLE);
                    tvEmptyMsg.setText(R.string.offline_no_songs_message);
                    topContainer.setVisibility(View.GONE);
                } else {
                    if (rootView != null) {
                        rootView.findViewById(R.id.item_recycler_view_empty).setVisibility(View.GONE);
                        topContainer.setVisibility(View.VISIBLE);

                        // Sorting is reapplied to the full list after each append; for SORT_RECENT
                        // the whole list is reversed each time, unlike the segment-wise handling
                        // in subscribeForData.
                        switch (sortPreference) {
                            case SORT_Z_A:
                                Logger.d("APP_DEBUG DownloadsSongFragment sortPreference", "SORT_Z_A");
                                Collections.sort(mOfflineSongDataList, (songOne, songTheOther) -> songTheOther.getSongTitle().compareToIgnoreCase(songOne.getSongTitle()));
                                break;

                            case SORT_A_Z:
                                Logger.d("APP_DEBUG DownloadsSongFragment sortPreference", "SORT_A_Z");
                                Collections.sort(mOfflineSongDataList, (songOne, songTheOther) -> songOne.getSongTitle().compareToIgnoreCase(songTheOther.getSongTitle()));
                                break;

                            case SORT_RECENT:
                                Logger.d("APP_DEBUG DownloadsSongFragment sortPreference", "SORT_RECENT");
                                Collections.reverse(mOfflineSongDataList);
                                break;

                            default:
                                Logger.d("APP_DEBUG DownloadsSongFragment sortPreference", "SORT_DEFAULT");
                                break;
                        }

                        mSongRowAdapter.notifyDataSetChanged();
                        loading = false;
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.d("APP_DEBUG DownloadsSongFragment ", "onDetach");
        if (mHandler != null) {
            // A null token removes every pending callback and message, including the delayed
            // reload from onResume.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.d("APP_DEBUG DownloadsSongFragment ", "onDestroyView");
        // clear() disposes the current subscriptions but leaves the container usable, so onResume
        // can add a new one to it later.
        compositeDisposable.clear();
    }

    private void initObjects() {
        Logger.d("APP_DEBUG DownloadsSongFragment ", "initObjects");
        progressBar = rootView.findViewById(R.id.progress_bar);
        mRecyclerView = rootView.findViewById(R.id.item_recycler_view);
        // The list sits inside a NestedScrollView; with its own nested scrolling off, the outer
        // view does the scrolling, which is what the load-more listener watches.
        mRecyclerView.setNestedScrollingEnabled(false);
        linearLayoutManager = new WrapContentLinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        tvEmptyMsg = rootView.findViewById(R.id.empty_message);
        tvEmptyMsg.setText(R.string.offline_no_songs_message);
        // The empty-state button leads to the recommended downloads screen.
        rootView.findViewById(R.id.btn_empty_action).setOnClickListener(v -> {
            IntentHelper.launch(mContext, DownloadsRecommendedActivity.class);
        });

        mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        topContainer = rootView.findViewById(R.id.top_view);

        edSearchView = rootView.findViewById(R.id.ed_search_view);
        // Handles the keyboard's action key; any other action is consumed too, because the lambda
        // always returns true.
        edSearchView.setOnEditorActionListener((v, actionId, event) -> {
            String searchString = edSearchView.getText().toString().trim();
            // Only the search action with non-blank trimmed text hides the keyboard and applies
            // the filter; a blank query leaves the current filter as it is.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (!TextUtils.isEmpty(searchString)) {
                    if (mInputMethodManager != null) {
                        // HIDE_IMPLICIT_ONLY hides the keyboard only if it was not opened
                        // explicitly.
                        mInputMethodManager.toggleSoftInput(0,
                                InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                    if (searchString.length() != 0) {
                        if (mSongRowAdapter != null) {
                            mSongRowAdapter.getFilter().filter(searchString);
                        }
                    }
                }
            }
            return true;
        });
        edSearchView.addTextChangedListener(searchWatcher);

        rootView.findViewById(R.id.btn_play_all).setOnClickListener(v -> {
            // Play-all delegates to the playback helper, which builds the queue from downloads and
            // shuffles from index 0.
            PlaybackHelper.setDownloadQueueAndShufflePlay(0);
        });

        rootView.findViewById(R.id.btn_filter).setOnClickListener(v -> {
            showFilterBottomSheet();
        });
    }

    private void prepareObjects() {
        Logger.d("APP_DEBUG DownloadsSongFragment ", "prepareObjects");
        // The adapter wraps mOfflineSongDataList itself, so every later change to that list is
        // what the RecyclerView shows after a notify call.
        mSongRowAdapter = new SongRowEditableAdapter(mContext, mOfflineSongDataList, mRecyclerView);
        mSongRowAdapter.setSongListener(mSongListener);
        mSongRowAdapter.setInEditMode(false);
        mSongRowAdapter.setShowAlbumArt(true);
        mRecyclerView.setAdapter(mSongRowAdapter);
        // Until the first page arrives, the play/filter bar is hidden and the empty container is
        // shown without its logo.
        topContainer.setVisibility(View.GONE);
        rootView.findViewById(R.id.empty_logo).setVisibility(View.GONE);
        rootView.findViewById(R.id.item_recycler_view_empty).setVisibility(View.VISIBLE);
    }

    private void setUpLoadMoreListener() {
        Logger.d("APP_DEBUG DownloadsSongFragment ", "setUpLoadMoreListener");
        // The load-more check depends on this NestedScrollView, not on RecyclerView scroll
        // callbacks, because the RecyclerView does not scroll on its own.
        NestedScrollView scrollview = ((NestedScrollView) rootView.findViewById(R.id.nested_scroll_view));
        // onResume calls this method each time, so the previous listener is detached first.
        if (scrollChangedListener != null) {
            scrollview.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        }
        scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                Logger.d("APP_DEBUG DownloadsSongFragment ", "onScrollChanged");
                // The last direct child of the scroll view is its content; its bottom edge marks
                // the end of scrollable content.
                View view = scrollview.getChildAt(scrollview.getChildCount() - 1);
                // Zero exactly at the bottom: content bottom 3000, view height 1800, scrollY 1200
                // gives 3000 - (1800 + 1200) = 0.
                int diff = (view.getBottom() - (scrollview.getHeight() + scrollview.getScrollY()));
                // Bottom of the scroll content reached: request the next page
                if (diff == 0) {
                    Logger.d("APP_DEBUG DownloadsSongFragment NestedScrollView", "End on onScrollChanged");

                    if (!loading) {
                        // Compares the count with the start of the segment already requested: with
                        // 120 songs, offsets 50 and 100 pass, then offset 150 is also requested
                        // and returns no rows, after which 120 > 150 fails and paging stops.
                        if (totalCount > currentIndex) {
                            // currentIndex is moved before emitting, so the loader, which reads
                            // the field when its query runs, picks up the new offset.
                            currentIndex = currentIndex + segmentSize;
                            pageNumber++;
                            Logger.d("APP_DEBUG DownloadsSongFragment NestedScrollView currentIndex", currentIndex);
                            Logger.d("APP_DEBUG DownloadsSongFragment NestedScrollView pageNumber", pageNumber);
                            paginator.onNext(pageNumber);
                            // Set here as well as in doOnNext, so a second bottom event arriving
                            // before the chain reacts is already blocked.
                            loading = true;
                        } else {
                            Logger.d("APP_DEBUG DownloadsSongFragment NestedScrollView currentIndex", "End Reached");
                        }
                    }
                }
            }
        };
        scrollview.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
    }

    private void subscribeForData() {
        Logger.d("APP_DEBUG DownloadsSongFragment", "subscribeForData");
        Disposable disposable = paginator
                .onBackpressureDrop()
                .doOnNext(page -> {
                    Logger.d("APP_DEBUG DownloadsSongFragment subscribeForData doOnNext page ", page);
                    // The chain is fed from the main thread, so the progress bar is shown on the
                    // UI thread before the load moves to IO.
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);
                })
                .concatMapSingle(page -> loadOfflineSongs()
                        .subscribeOn(Schedulers.io())
                        .doOnError(throwable -> {
                            Logger.d("APP_DEBUG DownloadsSongFragment subscribeForData doOnError page ", page);
                            Logger.d("APP_DEBUG DownloadsSongFragment subscribeForData doOnError throwable ", throwable.getMessage());
                            progressBar.setVisibility(View.INVISIBLE);
                        })
                        .onErrorReturn(error -> {
                            // A failed page becomes an empty list, so the error never reaches the
                            // outer stream and later pages can still be requested.
                            return new ArrayList<>();
                        })
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    // Results are observed on the main thread, so the list and views can be
                    // changed here directly.
                    progressBar.setVisibility(View.INVISIBLE);
                    Logger.d("APP_DEBUG DownloadsSongFragment subscribeForData subscribe return size ", list.size());
                    for (int i = 0; i < list.size(); i++) {
                        mOfflineSongDataList.add(list.get(i));
                    }
                    Logger.d("APP_DEBUG DownloadsSongFragment subscribeForData subscribe mOfflineSongDataList size ", mOfflineSongDataList.size());
                    if (mOfflineSongDataList.size() == 0) {
                        rootView.findViewById(R.id.item_recycler_view_empty).setVisibility(View.VISIBLE);
                        tvEmptyMsg.setText(R.string.offline_no_songs_message);
                        topContainer.setVisibility(View.GONE);
                    } else {
                        // New rows occupy the tail: with 50 rows before and 50 new, the insert
                        // starts at 100 - 50 = 50 and covers 50 positions.
                        mSongRowAdapter.notifyItemRangeInserted(mOfflineSongDataList.size() - list.size(), list.size());
                        if (rootView != null) {
                            rootView.findViewById(R.id.item_recycler_view_empty).setVisibility(View.GONE);
                            topContainer.setVisibility(View.VISIBLE);
                        }

                        // SORT_DEFAULT has no case, so new rows stay in database order at the end
                        // of the list.
                        switch (sortPreference) {
                            case SORT_Z_A:
                                Collections.sort(mOfflineSongDataList, (songOne, songTheOther) -> songTheOther.getSongTitle().compareToIgnoreCase(songOne.getSongTitle()));
                                break;

                            case SORT_A_Z:
                                Collections.sort(mOfflineSongDataList, (songOne, songTheOther) -> songOne.getSongTitle().compareToIgnoreCase(songTheOther.getSongTitle()));
                                break;

                            case SORT_RECENT:
                                // The new segment is reversed in place and then rotated to the
                                // front: [A,B] plus new [C,D] becomes [A,B,D,C], and rotating by 2
                                // gives [D,C,A,B].
                                Collections.reverse(mOfflineSongDataList.subList(mOfflineSongDataList.size() - list.size(), mOfflineSongDataList.size()));
                                Collections.rotate(mOfflineSongDataList, list.size());
                                break;
                        }
                        // A full refresh follows because sorting can move old and new rows alike,
                        // which the range insert above does not describe.
                        mSongRowAdapter.notifyDataSetChanged();
                    }
                    // Cleared on both the empty and the non-empty path, so the scroll listener can
                    // request again.
                    loading = false;
                });
        compositeDisposable.add(disposable);
        // Emits the first page right after subscribing; PublishProcessor does not replay, so an
        // earlier emission would be lost.
        paginator.onNext(pageNumber);
    }

    public Single<ArrayList<Song>> loadOfflineSongs() {
        Logger.d("APP_DEBUG DownloadsSongFragment", "loadOfflineSongs");
        // Single.just(true) only starts the chain; the query runs inside map when subscribed, here
        // on Schedulers.io() via subscribeOn.
        return Single.just(true)
                .map(ignored -> {
                    Logger.d("APP_DEBUG DownloadsSongFragment loadOfflineSongs", "start map");
                    ArrayList<Song> newList = new ArrayList<>();
                    // Each page opens its own helper and closes it at the end, so no database
                    // handle is kept between pages.
                    OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
                    offlineDbHelper.open();
                    // Returns at most segmentSize rows starting at the currentIndex value of that
                    // moment.
                    Cursor cursor = offlineDbHelper.getDownloadedUniqueSongsLimitedData(segmentSize, currentIndex);
                    newList.clear();
                    // A null cursor or one with no rows yields an empty list, which the subscriber
                    // treats like any other page.
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int songIndex = 0;
                            while (!cursor.isAfterLast()) {
                                Logger.d("APP_DEBUG DownloadsSongFragment loadOfflineSongs song Iteration ", songIndex);
                                Logger.d("APP_DEBUG DownloadsSongFragment loadOfflineSongs songName ", cursor.getString(cursor.getColumnIndex("songName")));

                                // Only the listed columns come from the database; the remaining
                                // constructor arguments are fixed defaults for every downloaded
                                // song.
                                newList.add(new Song(cursor.getInt(cursor.getColumnIndex("songId")),
                                        cursor.getString(cursor.getColumnIndex("songName")),
                                        cursor.getString(cursor.getColumnIndex("songNameEn")),
                                        cursor.getString(cursor.getColumnIndex("albumID")),
                                        cursor.getString(cursor.getColumnIndex("albumName")),
                                        cursor.getString(cursor.getColumnIndex("albumNameEn")),
                                        cursor.getString(cursor.getColumnIndex("singers")),
                                        cursor.getString(cursor.getColumnIndex("singersEN")),
                                        cursor.getString(cursor.getColumnIndex("music")),
                                        cursor.getString(cursor.getColumnIndex("musicEN")),
                                        cursor.getString(cursor.getColumnIndex("lyricist")),
                                        cursor.getString(cursor.getColumnIndex("lyricistEN")),
                                        cursor.getString(cursor.getColumnIndex("artists")),
                                        cursor.getString(cursor.getColumnIndex("artistsEN")),
                                        cursor.getString(cursor.getColumnIndex("fileURL")),
                                        cursor.getString(cursor.getColumnIndex("albumThumb")),
                                        cursor.getString(cursor.getColumnIndex("albumArt")),
                                        "0", 0, false, false, "", "", "", "track", 0,
                                        0, "0", 0L, "", "", "", 0,
                                        0, false, true, "", "", "", "0", 0, "", 0, null));
                                cursor.moveToNext();
                                songIndex++;
                            }
                        }
                        // The cursor is closed only when it is non-null, and the helper is closed
                        // in every case before the list is returned.
                        cursor.close();
                    }

                    offlineDbHelper.close();
                    return newList;
                });
    }

    public void deleteSelectedDownloadedSongs() {
        // Nothing is deleted without a network connection, not even locally; the user only sees a
        // toast.
        if (MyMethod.isNetworkAvailable()) {
            JSONObject request = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            try {
                request.put("userId", PreferenceManager.getRalrorixGuid());
                // The current time in milliseconds is sent alongside the user id, so each request
                // body differs.
                request.put("rnd", Calendar.getInstance().getTimeInMillis());
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }

            OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
            offlineDbHelper.open();
            SparseBooleanArray sparseBooleanArray = mSongRowAdapter.getSelectedSongs();
            // Walking from the last position down means removing row i only shifts rows already
            // visited, so no index is skipped.
            for (int i = (mSongRowAdapter.getItemCount() - 1); i >= 0; i--) {
                // The adapter's selection is keyed by the song's getId(), not by row position.
                if (sparseBooleanArray.get(mOfflineSongDataList.get(i).getId())) {
                    jsonArray.put(mOfflineSongDataList.get(i).getId());
                    // A song may have several stored rows for its songId; each one is cleaned up
                    // in the inner loop.
                    Cursor cursor = offlineDbHelper.getDownloadedUniqueSongsDataByFilter("songId", mOfflineSongDataList.get(i).getSongId());
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            // For each stored row the download is deleted by its fetchId, the row
                            // is removed, and the song counts of its album and playlist are
                            // decreased.
                            mFetch.delete(cursor.getInt(cursor.getColumnIndex("fetchId")));
                            Logger.d("deleteSelectedDownloadedSongs FETCH_ID", cursor.getInt(cursor.getColumnIndex("fetchId")));
                            offlineDbHelper.deleteRow("OfflineSongsTable", "songId", cursor.getString(cursor.getColumnIndex("songId")));
                            offlineDbHelper.decreaseSongCount("OfflineAlbumsTable", "albumID", cursor.getString(cursor.getColumnIndex("albumID")));
                            offlineDbHelper.decreaseSongCount("OfflinePlaylistsTable", "playlistId", cursor.getString(cursor.getColumnIndex("playlistId")));
                            Logger.d("deleteSelectedDownloaded songTitle", cursor.getString(cursor.getColumnIndex("songName")));
                            cursor.moveToNext();
                        }
                        // The song leaves the visible list only if at least one database row
                        // matched; its id has already been added to the server list either way.
                        mOfflineSongDataList.remove(i);
                        mSongRowAdapter.notifyItemRemoved(i);
                        // Rebinds the rows that moved up: with 10 rows and index 3 removed, the 9
                        // remaining rows give a range of 3 to 8, six positions.
                        mSongRowAdapter.notifyItemRangeChanged(i, mOfflineSongDataList.size() - i);
                    }
                    cursor.close();
                }
            }
            offlineDbHelper.close();
            try {
                // An empty id list means no visible song was selected, so no request is sent.
                if (jsonArray.length() == 0) {
                    ToastHelper.showLong(mContext, "No song selected!");
                } else {
                    request.put("songs", jsonArray);

                    // A GET request whose whole payload is the JSON string passed as the request
                    // parameter; the last argument is passed through to VolleyRequest as given.
                    VolleyRequest<String> volleyRequest = new VolleyRequest<>(
                            Request.Method.GET,
                            ApiHelper.deleteDownloadedSongs(),
                            String.class,
                            true
                    );

                    volleyRequest.putParam("request", request.toString());
                    volleyRequest.listener(responseObject -> {
                        Logger.d("DELETE_SONG_FROM_SERVER response", responseObject);
                    });

                    volleyRequest.errorListener(volleyError -> {
                        VolleyErrorHandler.handle(mContext, volleyRequest, volleyError, true);
                    });
                    // The response is only logged; errors go to the shared Volley error handler
                    // with the same request.
                    RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_DELETE_SONG_FROM_SERVER");
                }
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
        } else {
            // Shown when the connection check at the start fails.
            ToastHelper.showShort(mContext, "No internet connection");
        }
    }

    private void showFilterBottomSheet() {
        // Reuses the album filter layout: the ids named for playlist and favourites actions serve
        // here as the A–Z and Z–A sort buttons.
        BottomSheetDialog dialog = new BottomSheetDialog(mContext, R.style.BottomSheetTheme_Transparent);
        View view = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_filter_album, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);

        view.findViewById(R.id.action_add_to_playlist).setVisibility(View.VISIBLE);
        view.findViewById(R.id.action_add_album_favorites).setVisibility(View.VISIBLE);
        view.findViewById(R.id.filter_recent).setVisibility(View.VISIBLE);
        view.findViewById(R.id.filter_default).setVisibility(View.VISIBLE);
        view.findViewById(R.id.filter_popular).setVisibility(View.GONE);

        // The four text views are looked up once and passed to updateSelectedState on open and
        // after each choice.
        TextView tvAscending = view.findViewById(R.id.action_add_to_playlist);
        TextView tvDescending = view.findViewById(R.id.action_add_album_favorites);
        TextView tvRecent = view.findViewById(R.id.filter_recent);
        TextView tvDefault = view.findViewById(R.id.filter_default);

        updateSelectedState(tvAscending, tvDescending, tvRecent, tvDefault);
        // A–Z and Z–A only sort the rows already loaded; pages loaded later are sorted again by
        // the subscriber.
        view.findViewById(R.id.action_add_to_playlist).setOnClickListener(v -> {
            sortPreference = SORT_A_Z;
            updateSelectedState(tvAscending, tvDescending, tvRecent, tvDefault);

            // compareToIgnoreCase makes the order case-insensitive.
            Collections.sort(mOfflineSongDataList, (songOne, songTheOther) -> songOne.getSongTitle().compareToIgnoreCase(songTheOther.getSongTitle()));
            if (mSongRowAdapter != null)
                mSongRowAdapter.notifyDataSetChanged();

            dialog.dismiss();
        });

        View actionAddToFavoriteView = view.findViewById(R.id.action_add_album_favorites);
        actionAddToFavoriteView.setOnClickListener(v -> {
            sortPreference = SORT_Z_A;
            updateSelectedState(tvAscending, tvDescending, tvRecent, tvDefault);
            Collections.sort(mOfflineSongDataList, (songOne, songTheOther) -> songTheOther.getSongTitle().compareToIgnoreCase(songOne.getSongTitle()));
            if (mSongRowAdapter != null)
                mSongRowAdapter.notifyDataSetChanged();

            dialog.dismiss();
        });

        // Recent and Default replace the paged data with every offline song at once, so the
        // reloaded list covers all rows, not just the pages seen so far.
        view.findViewById(R.id.filter_recent).setOnClickListener(v -> {
            sortPreference = SORT_RECENT;
            updateSelectedState(tvAscending, tvDescending, tvRecent, tvDefault);
            mOfflineSongDataList.clear();
            mOfflineSongDataList.addAll(OfflineDbHelper.getAllOfflineSongs());
            // Pushing currentIndex to at least totalCount makes the scroll check totalCount >
            // currentIndex fail, so no further page is appended to the full list: 120 songs gives
            // 120 > 120, false.
            currentIndex = Math.max(totalCount, mOfflineSongDataList.size());
            Collections.reverse(mOfflineSongDataList);
            if (mSongRowAdapter != null)
                mSongRowAdapter.notifyDataSetChanged();

            dialog.dismiss();
        });

        // Default reloads the full list like Recent but keeps database order.
        view.findViewById(R.id.filter_default).setOnClickListener(v -> {
            sortPreference = SORT_DEFAULT;
            updateSelectedState(tvAscending, tvDescending, tvRecent, tvDefault);
            mOfflineSongDataList.clear();
            mOfflineSongDataList.addAll(OfflineDbHelper.getAllOfflineSongs());
            currentIndex = Math.max(totalCount, mOfflineSongDataList.size());
            if (mSongRowAdapter != null)
                mSongRowAdapter.notifyDataSetChanged();

            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Highlights the option matching sortPreference with the accent colour; ascending, descending
     * and recent are set to the secondary colour first.
     */
    private void updateSelectedState(TextView tvAscending, TextView tvDescending, TextView tvRecent, TextView tvDefault) {
        tvAscending.setTextColor(getResources().getColor(R.color.text_secondary));
        tvDescending.setTextColor(getResources().getColor(R.color.text_secondary));
        tvRecent.setTextColor(getResources().getColor(R.color.text_secondary));

        switch (sortPreference) {
            case SORT_A_Z:
                tvAscending.setTextColor(getResources().getColor(R.color.colorAccent));
                break;

            case SORT_RECENT:
                tvRecent.setTextColor(getResources().getColor(R.color.colorAccent));
                break;

            case SORT_Z_A:
                tvDescending.setTextColor(getResources().getColor(R.color.colorAccent));
                break;

            // Any value not matched above is shown as the default option.
            case SORT_DEFAULT:
            default:
                tvDefault.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
        }
    }
}
