/*
 * Shows the downloaded albums in a paged list read from the local offline database, with search,
 * sorting and deletion of selected albums. Half a second after each resume, the paging state is
 * reset, a scroll-to-end listener is installed and a new subscription to a page processor is made.
 * Each page number emitted loads the next block of rows on an IO thread and appends it to the
 * single list the adapter shares. The bottom sheet re-sorts or reloads that same list. Deletion
 * walks the adapter's selection to remove Fetch downloads and database rows, then sends the
 * collected song ids to the server.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.database.Cursor;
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
import android.widget.Button;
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
import com.ralrorix.android.activity.DownloadsActivity;
import com.ralrorix.android.activity.DownloadsRecommendedActivity;
import com.ralrorix.android.adapter.AlbumAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.db.OfflineDbHelper;
import com.ralrorix.android.interfaces.AlbumListener;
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

/**
 * Must be hosted by a DownloadsActivity, because every album listener callback casts the context
 * to that class.
 */
public class DownloadsAlbumFragment extends Fragment {

    private static final String TAG = DownloadsAlbumFragment.class.getSimpleName();
    private Context mContext;

    private View rootView;

    private View topContainer;

    public AlbumAdapter mAlbumRowAdapter;
    private ArrayList<Album> mOfflineAlbumDataList = new ArrayList<>();

    private ProgressBar progressBar;

    private Fetch mFetch;

    /**
     * Static, so the chosen sort is shared by every instance and outlives view recreation for the
     * life of the process. 0 is default order, 1 is name ascending, 2 is name descending and 4 is
     * recent.
     */
    private static int sortPreference = 0;

    private InputMethodManager mInputMethodManager;

    public RecyclerView mRecyclerView;

    private EditText edSearchView;

    /**
     * Count of offline albums, reread from the database on each resume. The scroll listener stops
     * asking for pages once currentIndex is no longer below it.
     */
    private int totalCount = 0;
    /**
     * Row offset of the page to load. loadOfflineAlbums reads it when the query runs, so it must
     * be advanced before the page number is emitted.
     */
    private int currentIndex = 0;
    /**
     * Rows requested per page.
     */
    private int segmentSize = 50;
    /**
     * Holds the page subscription. It is cleared on each resume before a new one is made, so only
     * one subscriber appends to the list.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Emits page numbers. As a PublishProcessor it keeps nothing for late subscribers, so the
     * subscriber must exist before the first emission.
     */
    private PublishProcessor<Integer> paginator = PublishProcessor.create();
    /**
     * True while a page is in flight, so repeated scroll events at the bottom emit only one
     * request. It is reset after the page is appended.
     */
    private boolean loading = false;
    /**
     * Only logged downstream; which rows load is decided by currentIndex.
     */
    private int pageNumber = 1;

    private TextView tvEmptyMsg;
    private Handler mHandler;
    /**
     * Kept so the previous listener can be removed before another is added on each resume.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    public DownloadsAlbumFragment() {
        // Required empty public constructor
    }

    public static DownloadsAlbumFragment newInstance() {
        return new DownloadsAlbumFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate on the main thread, so the delayed resume work posted to it runs on
        // the main thread.
        mHandler = new Handler();
        mFetch = App.getInstance().getRalrorixMusicFetchInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // The inflated view is kept in rootView and returned again when the view is recreated,
            // so listeners and the adapter set on it earlier stay attached. It is inflated without
            // a parent.
            rootView = inflater.inflate(R.layout.fragment_downloads, null);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initObjects must run first, because prepareObjects uses mRecyclerView and topContainer,
        // which it looks up.
        initObjects();
        prepareObjects();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    @Override
    public void onResume() {
        super.onResume();
        // After 500 ms the paging state is rebuilt from scratch: the album count is reread, the
        // shared list emptied, the offset and page reset, and the old subscription disposed before
        // a new listener and subscription are made. Each resume therefore shows the database as it
        // is now.
        mHandler.postDelayed(() -> {
            Logger.d("APP_DEBUG DownloadsAlbumFragment ", "onResume postDelayed");
            totalCount = (int) OfflineDbHelper.getOfflineAlbumsCount();
            Logger.d("APP_DEBUG DownloadsAlbumFragment totalCount ", totalCount);
            mOfflineAlbumDataList.clear();
            currentIndex = 0;
            pageNumber = 1;
            if (compositeDisposable != null) {
                compositeDisposable.clear();
            }
            setUpLoadMoreListener();
            // subscribeForData subscribes first and then emits the current page, so loading
            // restarts from offset 0.
            subscribeForData();
        }, 500);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mHandler != null) {
            // Drops a pending resume reload so it cannot run after the fragment leaves its host.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private void initObjects() {

        rootView.findViewById(R.id.btn_play_all).setOnClickListener(view -> {
            PlaybackHelper.setDownloadQueueAndShufflePlay(0);
        });

        rootView.findViewById(R.id.btn_filter).setOnClickListener(view -> {
            showFilterBottomSheet();
        });

        tvEmptyMsg = rootView.findViewById(R.id.empty_message);
        tvEmptyMsg.setText(R.string.offline_no_albums_message);
        Button btnOfflineAction = rootView.findViewById(R.id.btn_empty_action);

        btnOfflineAction.setOnClickListener(view -> IntentHelper.launch(mContext, DownloadsRecommendedActivity.class));

        topContainer = rootView.findViewById(R.id.top_view);

        // setting up for the search view
        edSearchView = (EditText) rootView.findViewById(R.id.ed_search_view);

        mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Filters only on the keyboard search action with non-empty trimmed text, hiding the soft
        // keyboard first. The listener returns true in both branches, so every editor action is
        // consumed.
        edSearchView.setOnEditorActionListener((v, actionId, event) -> {
            String searchText = edSearchView.getText().toString().trim();
            if (actionId == EditorInfo.IME_ACTION_SEARCH && !TextUtils.isEmpty(searchText)) {
                if (mInputMethodManager != null) {
                    mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
                if (searchText.length() != 0) {
                    if (mAlbumRowAdapter != null) mAlbumRowAdapter.getFilter().filter(searchText);
                }
                return true;
            }
            return true;
        });
        // Filters live as the text changes, alongside the search action above.
        edSearchView.addTextChangedListener(searchWatcher);

        progressBar = rootView.findViewById(R.id.progress_bar);

        // recyclerview for albums
        mRecyclerView = rootView.findViewById(R.id.item_recycler_view);
        // Nested scrolling is off, so the list scrolls with the enclosing NestedScrollView. The
        // load-more listener therefore watches that scroll view rather than the RecyclerView.
        mRecyclerView.setNestedScrollingEnabled(false);
        WrapContentLinearLayoutManager mLayoutManager = new WrapContentLinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

    }

    private void prepareObjects() {
        // The adapter wraps mOfflineAlbumDataList itself, so every clear, add, sort and reverse on
        // that list is what the adapter shows after a notify.
        mAlbumRowAdapter = new AlbumAdapter(mContext, DownloadsAlbumFragment.class.getSimpleName(), mAlbumListener, mOfflineAlbumDataList, mRecyclerView);
        mAlbumRowAdapter.setOrigin("Offline");
        mRecyclerView.setAdapter(mAlbumRowAdapter);

        // Starts in the empty state with the top container hidden until the first page with rows
        // arrives.
        rootView.findViewById(R.id.item_recycler_view_empty).setVisibility(View.VISIBLE);
        topContainer.setVisibility(View.GONE);
    }

    private void setUpLoadMoreListener() {
        Logger.d("APP_DEBUG DownloadsAlbumFragment ", "setUpLoadMoreListener");
        NestedScrollView scrollView = (NestedScrollView) rootView.findViewById(R.id.nested_scroll_view);
        // Removing the earlier listener keeps repeated resumes from stacking listeners that would
        // each emit pages.
        if (scrollListener != null) {
            scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                Logger.d("APP_DEBUG DownloadsAlbumFragment ", "onScrollChanged");
                // The last child is the scroll content. The end is reached when the content's
                // bottom equals the visible height plus the scroll offset.
                View view = scrollView.getChildAt(scrollView.getChildCount() - 1);

                // Only a difference of exactly zero counts, so this fires when the scroll view
                // rests at its very end.
                if (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()) == 0) {
                    Logger.d("APP_DEBUG DownloadsAlbumFragment NestedScrollView", "End on onScrollChanged");
                    if (!loading) {
                        // With totalCount 120 and segmentSize 50, the first scroll to the end
                        // moves the offset from 0 to 50 and emits page 2. The next moves it from
                        // 50 to 100 and emits page 3.
                        if (totalCount > currentIndex) {
                            currentIndex = currentIndex + segmentSize;
                            pageNumber++;
                            Logger.d("APP_DEBUG DownloadsAlbumFragment NestedScrollView currentIndex", currentIndex);
                            Logger.d("APP_DEBUG DownloadsAlbumFragment NestedScrollView pageNumber", pageNumber);
                            paginator.onNext(pageNumber);
                            // Blocks further page requests until the subscriber resets loading
                            // after appending.
                            loading = true;
                        } else {
                            Logger.d("APP_DEBUG DownloadsAlbumFragment NestedScrollView currentIndex", "End Reached");
                        }
                    }
                }
            }
        });
    }

    private void subscribeForData() {
        Logger.d("APP_DEBUG DownloadsAlbumFragment", "subscribeForData");
        // concatMapSingle handles pages one at a time and in order. onBackpressureDrop drops
        // emissions the chain cannot accept at that moment instead of queuing them.
        Disposable disposable = paginator
                .onBackpressureDrop()
                .doOnNext(page -> {
                    Logger.d("APP_DEBUG DownloadsAlbumFragment subscribeForData doOnNext page ", page);
                    // Runs on the emitting thread, which is the main thread here, so the progress
                    // bar can be changed directly.
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);
                })
                .concatMapSingle(page -> loadOfflineAlbums()
                        .subscribeOn(Schedulers.io())
                        .doOnError(throwable -> {
                            Logger.d("APP_DEBUG DownloadsAlbumFragment subscribeForData doOnError page ", page);
                            Logger.d("APP_DEBUG DownloadsAlbumFragment subscribeForData doOnError throwable ", throwable.getMessage());
                            progressBar.setVisibility(View.INVISIBLE);
                        })
                        .onErrorReturn(throwable -> new ArrayList<>())
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(albumDataList -> {
                    progressBar.setVisibility(View.INVISIBLE);
                    Logger.d("APP_DEBUG DownloadsAlbumFragment subscribeForData subscribe return size ", albumDataList.size());
                    for (int i = 0; i < albumDataList.size(); i++) {
                        mOfflineAlbumDataList.add(albumDataList.get(i));
                    }
                    Logger.d("APP_DEBUG DownloadsAlbumFragment subscribeForData subscribe mOfflineAlbumDataList size ", mOfflineAlbumDataList.size());
                    // The empty state depends on the whole accumulated list, not on this page, so
                    // an empty later page leaves earlier rows visible.
                    if (mOfflineAlbumDataList.size() == 0) {
                        rootView.findViewById(R.id.item_recycler_view_empty).setVisibility(View.VISIBLE);
                        tvEmptyMsg.setText(R.string.offline_no_albums_message);
                        topContainer.setVisibility(View.GONE);
                    } else {
                        mAlbumRowAdapter.notifyDataSetChanged();
                        if (rootView != null) {
                            rootView.findViewById(R.id.item_recycler_view_empty).setVisibility(View.GONE);
                            topContainer.setVisibility(View.VISIBLE);
                        }

                        // The current sort is reapplied after each page, so appended rows follow
                        // the chosen order. Preference 0 keeps the order the database returned.
                        switch (sortPreference) {
                            case 1:
                                //ascending
                                Collections.sort(mOfflineAlbumDataList, (album, album1) -> album.getAlbumName().compareToIgnoreCase(album1.getAlbumName()));
                                break;
                            case 2:
                                Collections.sort(mOfflineAlbumDataList, (album, album1) -> album1.getAlbumName().compareToIgnoreCase(album.getAlbumName()));
                                break;
                            // Recent order is the reverse of database order, so the new page is
                            // reversed and moved to the front. Example: [C,B,A] plus page [D,E]
                            // becomes [C,B,A,D,E]; reversing the last two gives [C,B,A,E,D];
                            // rotating by 2 gives [E,D,C,B,A].
                            case 4:
                                Collections.reverse(mOfflineAlbumDataList.subList(mOfflineAlbumDataList.size() - albumDataList.size(), mOfflineAlbumDataList.size()));
                                Collections.rotate(mOfflineAlbumDataList, albumDataList.size());
                                break;

                        }
                    }
                    // Reset after success and after an error alike, since errors arrive here as
                    // empty lists.
                    loading = false;
                });
        compositeDisposable.add(disposable);
        // Emitted only after subscribing, because the PublishProcessor would otherwise drop this
        // first page.
        paginator.onNext(pageNumber);
    }

    public Single<ArrayList<Album>> loadOfflineAlbums() {
        Logger.d("APP_DEBUG DownloadsAlbumFragment", "loadOfflineAlbums");

        // Single.just(true).map defers the query until subscription. It therefore runs on the IO
        // scheduler the caller applies and reads currentIndex at that moment.
        return Single.just(true).map(ignored -> {

            Logger.d("APP_DEBUG DownloadsAlbumFragment loadOfflineAlbums", "start map");
            ArrayList albumList = new ArrayList<Album>();
            // A new helper is opened and closed for each page.
            OfflineDbHelper mOfflineDbHelper = new OfflineDbHelper();
            mOfflineDbHelper.open();

            // Passes segmentSize and currentIndex as this page's size and start.
            Cursor mCursor = mOfflineDbHelper.getDownloadedUniqueAlbumsLimitedData(segmentSize, currentIndex);

            albumList.clear();

            // A null cursor yields an empty list.
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    int iterator = 0;
                    while (!mCursor.isAfterLast()) {
                        Logger.d("APP_DEBUG DownloadsAlbumFragment loadOfflineAlbums Album Iteration ", iterator);
                        Logger.d("APP_DEBUG DownloadsAlbumFragment loadOfflineAlbums Album Name ", mCursor.getString(mCursor.getColumnIndex("albumName")));
                        // Only the id, the names, the thumb and art, music and song count come
                        // from the cursor. The other Album fields get empty strings, zeros, fixed
                        // flags and an empty list.
                        albumList.add(new Album(
                                mCursor.getString(mCursor.getColumnIndex("albumID")),
                                mCursor.getString(mCursor.getColumnIndex("albumName")),
                                mCursor.getString(mCursor.getColumnIndex("albumNameEn")),
                                "",
                                "",
                                mCursor.getString(mCursor.getColumnIndex("albumThumb")),
                                mCursor.getString(mCursor.getColumnIndex("albumArt")),
                                false,
                                true,
                                0L,
                                "",
                                "",
                                mCursor.getString(mCursor.getColumnIndex("music")),
                                "",
                                "",
                                "",
                                0,
                                mCursor.getInt(mCursor.getColumnIndex("songCount")),
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                0,
                                new ArrayList<>()));
                        mCursor.moveToNext();
                        iterator++;
                    }
                }
                mCursor.close();
            }

            mOfflineDbHelper.close();
            return albumList;
        });
    }

    /**
     * Works only when the network is available at the start. Otherwise nothing is removed and a
     * toast is shown.
     */
    public void deleteSelectedDownloadedSongs() {
        if (MyMethod.isNetworkAvailable()) {
            JSONObject requestMap = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            try {
                requestMap.put("userId", PreferenceManager.getRalrorixGuid());
                requestMap.put("rnd", Calendar.getInstance().getTimeInMillis());
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }

            OfflineDbHelper mOfflineDbHelper = new OfflineDbHelper();
            Cursor mCursor;
            mOfflineDbHelper.open();

            // The selection is indexed by adapter position, and the same positions index
            // mOfflineAlbumDataList, so the two must be in step.
            SparseBooleanArray array = mAlbumRowAdapter.getSelectedItemsBooleanArray();
            // Walks positions from last to first, so removing an item with onItemDismiss does not
            // shift positions still to be checked.
            for (int i = mAlbumRowAdapter.getItemCount() - 1; i >= 0; i--) {
                if (array.get(i)) {
                    // Finds each selected album's songs by their albumID.
                    mCursor = mOfflineDbHelper.getDownloadedUniqueSongsDataByFilter("albumID", mOfflineAlbumDataList.get(i).getAlbumId());
                    Logger.d("deleteSelectedDownloaded albumTitle", mOfflineAlbumDataList.get(i).getAlbumName());
                    // For each song, its id is queued for the server, its Fetch download is
                    // deleted by fetch id, its row is removed, and the song counts of its album
                    // and playlist rows are lowered.
                    if (mCursor.moveToFirst()) {
                        while (!mCursor.isAfterLast()) {
                            jsonArray.put(mCursor.getString(mCursor.getColumnIndex("songId")));
                            mFetch.delete(mCursor.getInt(mCursor.getColumnIndex("fetchId")));
                            Logger.d("deleteSelectedDownloadedSongs FETCH_ID", mCursor.getInt(mCursor.getColumnIndex("fetchId")));
                            mOfflineDbHelper.deleteRow("OfflineSongsTable", "songId", mCursor.getString(mCursor.getColumnIndex("songId")));
                            mOfflineDbHelper.decreaseSongCount("OfflineAlbumsTable", "albumID", mCursor.getString(mCursor.getColumnIndex("albumID")));
                            mOfflineDbHelper.decreaseSongCount("OfflinePlaylistsTable", "playlistId", mCursor.getString(mCursor.getColumnIndex("playlistId")));
                            mCursor.moveToNext();
                        }
                    }
                    mCursor.close();
                    mAlbumRowAdapter.onItemDismiss(i);
                }
            }
            mOfflineDbHelper.close();

            try {
                // Local removal has already happened at this point. The server call is made only
                // when at least one song id was collected; otherwise the toast is shown.
                if (jsonArray.length() == 0) {
                    ToastHelper.showShort(mContext, "No song selected!");
                } else {
                    requestMap.put("songs", jsonArray);
                    // The whole request JSON, holding userId, rnd and the songs array, is sent as
                    // a single "request" parameter of a GET.
                    VolleyRequest mRequest = new VolleyRequest(Request.Method.GET, ApiHelper.deleteDownloadedSongs(), String.class, true);
                    mRequest.putParam("request", requestMap.toString());
                    mRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, mRequest, error, true));
                    RequestManager.getInstance().addToRequestQueue(mRequest, "API_DELETE_SONG_FROM_SERVER");
                }
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }

        } else
            ToastHelper.showShort(mContext, "No internet connection");
    }

    private void showFilterBottomSheet() {

        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(mContext, R.style.BottomSheetTheme_Transparent);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // This local rootView shadows the fragment's field, so the lookups below search the
        // sheet's layout.
        View rootView = inflater.inflate(R.layout.bottom_sheet_filter_album, null);
        mBottomSheetDialog.setContentView(rootView);
        mBottomSheetDialog.setCanceledOnTouchOutside(true);

        // The action_add_to_playlist and action_add_album_favorites rows serve as the ascending
        // and descending options, and filter_popular is hidden.
        rootView.findViewById(R.id.action_add_to_playlist).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.action_add_album_favorites).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.filter_recent).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.filter_default).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.filter_popular).setVisibility(View.GONE);

        final TextView tvAsend = rootView.findViewById(R.id.action_add_to_playlist);
        final TextView tvDesc = rootView.findViewById(R.id.action_add_album_favorites);
        final TextView tvRecent = rootView.findViewById(R.id.filter_recent);
        final TextView tvDefault = rootView.findViewById(R.id.filter_default);


        // Highlights the option matching the current sortPreference before the sheet is shown.
        updateSelectedState(tvAsend, tvDesc, tvRecent, tvDefault);

        final TextView tvAscendingFilter = rootView.findViewById(R.id.action_add_to_playlist);
        // Sorts the list in place and stores the preference, so later pages are re-sorted the same
        // way.
        tvAscendingFilter.setOnClickListener((view) -> {
            sortPreference = 1;
            updateSelectedState(tvAsend, tvDesc, tvRecent, tvDefault);
            Collections.sort(mOfflineAlbumDataList, (album, album1) -> album.getAlbumName().compareToIgnoreCase(album1.getAlbumName()));
            if (mAlbumRowAdapter != null)
                mAlbumRowAdapter.notifyDataSetChanged();
            mBottomSheetDialog.dismiss();
        });
        final View tvDescendingFilter = rootView.findViewById(R.id.action_add_album_favorites);
        tvDescendingFilter.setOnClickListener((view) -> {
            sortPreference = 2;
            updateSelectedState(tvAsend, tvDesc, tvRecent, tvDefault);
            Collections.sort(mOfflineAlbumDataList, (album, album1) -> album1.getAlbumName().compareToIgnoreCase(album.getAlbumName()));
            if (mAlbumRowAdapter != null)
                mAlbumRowAdapter.notifyDataSetChanged();
            mBottomSheetDialog.dismiss();
        });
        // Replaces the paged rows with what getAllOfflineAlbums(-1) returns, in reverse order.
        // currentIndex is set to that size so the scroll listener treats those rows as already
        // loaded.
        rootView.findViewById(R.id.filter_recent).setOnClickListener(view -> {
            sortPreference = 4;
            updateSelectedState(tvAsend, tvDesc, tvRecent, tvDefault);
            mOfflineAlbumDataList.clear();
            mOfflineAlbumDataList.addAll(OfflineDbHelper.getAllOfflineAlbums(-1));
            currentIndex = mOfflineAlbumDataList.size();
            Collections.reverse(mOfflineAlbumDataList);
            if (mAlbumRowAdapter != null)
                mAlbumRowAdapter.notifyDataSetChanged();
            mBottomSheetDialog.dismiss();
        });
        // Same reload as the recent option, but keeps the order the database returned.
        rootView.findViewById(R.id.filter_default).setOnClickListener(view -> {
            sortPreference = 0;
            updateSelectedState(tvAsend, tvDesc, tvRecent, tvDefault);
            mOfflineAlbumDataList.clear();
            mOfflineAlbumDataList.addAll(OfflineDbHelper.getAllOfflineAlbums(-1));
            currentIndex = mOfflineAlbumDataList.size();
            if (mAlbumRowAdapter != null)
                mAlbumRowAdapter.notifyDataSetChanged();
            mBottomSheetDialog.dismiss();
        });
        mBottomSheetDialog.show();
    }

    /**
     * Sets three options to the secondary color and gives the accent color to the one matching
     * sortPreference. Any value other than 1, 2 or 4 highlights the default option.
     */
    private void updateSelectedState(TextView tvAsend, TextView tvDesc, TextView tvRecent, TextView tvDefault) {
        tvAsend.setTextColor(getResources().getColor(R.color.text_secondary));
        tvDesc.setTextColor(getResources().getColor(R.color.text_secondary));
        tvRecent.setTextColor(getResources().getColor(R.color.text_secondary));

        switch (DownloadsAlbumFragment.sortPreference) {
            case 0:
                tvDefault.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case 1:
                tvAsend.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case 2:
                tvDesc.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case 4:
                tvRecent.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            default:
                tvDefault.setTextColor(getResources().getColor(R.color.colorAccent));
        }
    }

    /**
     * Row click, icon click and long click all start action mode at the given position on the
     * host. The host must be a DownloadsActivity or the cast throws ClassCastException.
     */
    AlbumListener mAlbumListener = new AlbumListener() {
        @Override
        public void onAlbumRowClicked(int position, Album album) {
            ((DownloadsActivity) mContext).enableActionMode(position);
        }

        @Override
        public void onIconClicked(int position, Album album) {
            ((DownloadsActivity) mContext).enableActionMode(position);
        }

        @Override
        public void onAlbumRowLongClicked(int position) {
            ((DownloadsActivity) mContext).enableActionMode(position);
        }
    };


    /**
     * Only onTextChanged acts; it hands each new text to the adapter's filter.
     */
    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Logger.d("onTextChanged", s);
            // Empty text is passed on too, so clearing the field resets the filter.
            if (mAlbumRowAdapter != null)
                mAlbumRowAdapter.getFilter().filter(s);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Hides the top container while manage mode is on and shows it otherwise.
     */
    public void checkManageMode(boolean isManageModeOn) {
        if (isManageModeOn) {
            topContainer.setVisibility(View.GONE);
        } else {
            topContainer.setVisibility(View.VISIBLE);
        }
    }
}
