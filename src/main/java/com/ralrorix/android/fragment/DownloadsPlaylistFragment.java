/*
 * Shows the downloaded playlists from the offline database in a paged list, with search, a sort
 * sheet and bulk deletion of the songs in selected playlists. Each resume waits 500 ms, resets the
 * list and offset, then attaches a scroll listener and subscribes to the `paginator` stream.
 * Reaching the bottom of the scroll view advances `currentIndex` and emits a page number. Each
 * emission runs `loadOfflinePlaylists` on an IO thread and appends the rows on the main thread,
 * then re-sorts them by `sortPreference`. `mOfflinePlaylistDataList` is the same list the adapter
 * renders, so every change goes through it in place.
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
import com.ralrorix.android.adapter.PlaylistDetailsAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.db.OfflineDbHelper;
import com.ralrorix.android.interfaces.PlaylistListener;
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

public class DownloadsPlaylistFragment extends Fragment {

    /**
     * Besides logging, it builds the analytics event name sent from `onViewCreated`.
     */
    private static final String TAG = DownloadsPlaylistFragment.class.getSimpleName();
    private Context mContext;

    private Fetch mFetch;

    private View rootView;
    public RecyclerView mRecyclerView;
    public PlaylistDetailsAdapter mPlRowAdapter;
    /**
     * This instance is handed to the adapter in `prepareObjects`, so it is cleared and refilled
     * but never reassigned; a new list would leave the adapter showing the old one.
     */
    private ArrayList<Playlist> mOfflinePlaylistDataList = new ArrayList<>();
    private EditText edSearchView;
    private InputMethodManager mInputMethodManager;
    private View topContainer;
    private TextView tvEmptyMsg;
    private Handler mHandler;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    private ProgressBar progressBar;
    /**
     * Holds the number of offline playlists, read on each resume; the scroll listener compares it
     * with `currentIndex` to decide whether another page exists.
     */
    private int totalCount = 0;
    /**
     * Holds the row offset the next database query starts from. It is raised before a page is
     * requested, because the loader reads it when it runs.
     */
    private int currentIndex = 0;
    private int segmentSize = 50;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private PublishProcessor<Integer> paginator = PublishProcessor.create();
    /**
     * Is true while a page is being fetched, so repeated scroll events at the bottom do not queue
     * more pages.
     */
    private boolean loading = false;
    /**
     * The emitted page number only travels through logs; the query offset comes from
     * `currentIndex`.
     */
    private int pageNumber = 1;

    /**
     * Being static, the choice is shared by every instance and outlives a recreated fragment.
     * Value 0 is default order, 1 is name A–Z, 2 is name Z–A and 4 is reversed order.
     */
    private static int sortPreference = 0;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    public static DownloadsPlaylistFragment newInstance() {
        return new DownloadsPlaylistFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFetch = App.getInstance().getRalrorixMusicFetchInstance();
        mHandler = new Handler();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_downloads, null);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initObjects();
        prepareObjects();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume rebuilds the list from scratch. The delay posts the reload to the handler
        // so `onDetach` can cancel it.
        mHandler.postDelayed(() -> {
            Logger.d("APP_DEBUG DownloadsPlaylistFragment ", "onResume postDelayed");
            totalCount = (int) OfflineDbHelper.getOfflinePlaylistsCount();
            Logger.d("APP_DEBUG DownloadsPlaylistFragment totalCount ", totalCount);
            mOfflinePlaylistDataList.clear();
            currentIndex = 0;
            // Clearing disposes the previous subscription to `paginator`. Without this, each
            // resume would add another subscriber, and every emitted page would be loaded and
            // appended once per subscriber.
            if(compositeDisposable != null){
                compositeDisposable.clear();
            }
            setUpLoadMoreListener();
            subscribeForData();
        }, 500);
    }

    @Override
    public void onDetach() {
        if(mHandler != null){
            // Drops a reload that is still pending, so it cannot run after the fragment has left
            // its activity.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDetach();
    }

    private void initObjects() {
        rootView.findViewById(R.id.btn_play_all).setOnClickListener(v -> {
            PlaybackHelper.setDownloadQueueAndShufflePlay(0);
        });
        rootView.findViewById(R.id.btn_filter).setOnClickListener(v -> {
            showFilterBottomSheet();
        });

        tvEmptyMsg = rootView.findViewById(R.id.empty_message);
        tvEmptyMsg.setText(R.string.offline_no_playlists_message);
        Button btn_action = rootView.findViewById(R.id.btn_empty_action);
        btn_action.setOnClickListener(v -> {
            IntentHelper.launch(mContext, DownloadsRecommendedActivity.class);
        });
        rootView.findViewById(R.id.empty_logo).setVisibility(View.INVISIBLE);

        topContainer = rootView.findViewById(R.id.top_view);
        edSearchView = (EditText) rootView.findViewById(R.id.ed_search_view);

        mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The search key hides the keyboard and filters when the text is non-empty. The listener
        // returns true in both branches, so the editor action is always consumed.
        edSearchView.setOnEditorActionListener((v, actionId, event) -> {
            String searchText = edSearchView.getText().toString().trim();

            if (actionId == EditorInfo.IME_ACTION_SEARCH && !TextUtils.isEmpty(searchText)) {
                if (mInputMethodManager != null)
                    mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                if (searchText.length() != 0 && mPlRowAdapter != null)
                    mPlRowAdapter.getFilter().filter(searchText);
                return true;
            }
            return true;
        });

        edSearchView.addTextChangedListener(searchWatcher);

        progressBar = rootView.findViewById(R.id.progress_bar);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.item_recycler_view);
        // The list sits inside a `NestedScrollView`, so the outer view does the scrolling; paging
        // therefore watches that view rather than the `RecyclerView`.
        mRecyclerView.setNestedScrollingEnabled(false);
        RecyclerView.LayoutManager mLayoutManager = new WrapContentLinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Shows the empty view and hides the search bar until the first page arrives and the
     * subscriber decides which state applies.
     */
    private void prepareObjects(){
        mPlRowAdapter = new PlaylistDetailsAdapter(mContext, DownloadsPlaylistFragment.class.getSimpleName(), mOfflinePlaylistDataList, mPlListener, mRecyclerView);
        mPlRowAdapter.setOrigin("Offline");
        mRecyclerView.setAdapter(mPlRowAdapter);
        rootView.findViewById(R.id.item_recycler_view_empty).setVisibility(View.VISIBLE);
        topContainer.setVisibility(View.GONE);
    }

    private void setUpLoadMoreListener() {
        Logger.d("APP_DEBUG DownloadsPlaylistFragment ", "setUpLoadMoreListener");
        // Removing the old listener first keeps repeated resumes from stacking listeners that
        // would each request pages.
        final NestedScrollView scrollview = (NestedScrollView) rootView.findViewById(R.id.nested_scroll_view);
        if (scrollListener != null) {
            scrollview.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
        scrollview.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                Logger.d("APP_DEBUG DownloadsPlaylistFragment ", "onScrollChanged");
                View view = scrollview.getChildAt(scrollview.getChildCount() - 1);
                // Measures how far the bottom of the last child lies below the visible area. For
                // example, a child bottom of 2000, a height of 800 and a scrollY of 1200 give 0,
                // which means the exact bottom.
                int diff = (view.getBottom() - (scrollview.getHeight() + scrollview
                        .getScrollY()));

                if (diff == 0) {
                    // scrolled to the bottom: request the next page
                    Logger.d("APP_DEBUG DownloadsPlaylistFragment NestedScrollView", "Scroll End of page");
                    if(!loading){
                        // With 120 playlists and pages of 50, the offset goes 0, 50, 100 and then
                        // 150, which returns no rows. After that, 120 > 150 fails and paging
                        // stops.
                        if(totalCount > currentIndex){
                            currentIndex = currentIndex + segmentSize;
                            pageNumber = pageNumber + 1;
                            Logger.d("APP_DEBUG DownloadsPlaylistFragment NestedScrollView currentIndex", currentIndex);
                            Logger.d("APP_DEBUG DownloadsPlaylistFragment NestedScrollView pageNumber", pageNumber);
                            paginator.onNext(pageNumber);
                            loading = true;
                        } else {
                            Logger.d("APP_DEBUG DownloadsPlaylistFragment NestedScrollView currentIndex", "Pagination End Reached");
                        }

                    }

                }
            }
        });
    }

    private void subscribeForData(){
        Logger.d("APP_DEBUG DownloadsPlaylistFragment", "subscribeForData");
        // `onBackpressureDrop` discards page numbers that downstream has not requested.
        // `concatMapSingle` runs one load at a time in emission order, so pages are appended in
        // sequence.
        Disposable disposable = paginator.onBackpressureDrop()
                .doOnNext(integer -> {
                    Logger.d("APP_DEBUG DownloadsPlaylistFragment subscribeForData doOnNext page ", integer);
                    // This runs on the emitting thread. Emissions come from the scroll listener
                    // and from the handler post, both on the main thread, so the progress bar can
                    // be touched here.
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);
                })
                .concatMapSingle(page -> {
                    return loadOfflinePlaylists()
                            .subscribeOn(Schedulers.io())
                            .doOnError(throwable -> {
                                Logger.d("APP_DEBUG DownloadsPlaylistFragment subscribeForData doOnError page ", page);
                                Logger.d("APP_DEBUG DownloadsPlaylistFragment subscribeForData doOnError throwable ", throwable.getMessage());
                                progressBar.setVisibility(View.INVISIBLE);
                            })
                            .onErrorReturn(throwable -> {
                                return new ArrayList<>();
                            });
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    progressBar.setVisibility(View.INVISIBLE);
                    Logger.d("APP_DEBUG DownloadsPlaylistFragment subscribeForData subscribe return size ", result.size());
                    for (int i = 0; i < result.size(); i++) {
                        mOfflinePlaylistDataList.add(result.get(i));
                    }
                    Logger.d("APP_DEBUG DownloadsPlaylistFragment subscribeForData subscribe mOfflinePlaylistDataList size ", mOfflinePlaylistDataList.size());
                    // An empty combined list, not an empty page, switches to the empty state. A
                    // later page with no rows leaves the loaded entries shown.
                    if (mOfflinePlaylistDataList.size() == 0) {
                        rootView.findViewById(R.id.item_recycler_view_empty).setVisibility(View.VISIBLE);
                        tvEmptyMsg.setText(R.string.offline_no_playlists_message);
                        topContainer.setVisibility(View.GONE);
                    } else {
                        mPlRowAdapter.notifyDataSetChanged();
                        if (rootView != null) {
                            rootView.findViewById(R.id.item_recycler_view_empty).setVisibility(View.GONE);
                            topContainer.setVisibility(View.VISIBLE);
                        }
                        // Each new page is appended unsorted, so the active order is reapplied to
                        // the whole list. Name sorts compare case-insensitively.
                        switch (sortPreference){
                            case 1:
                                Collections.sort(mOfflinePlaylistDataList, (playlist, t1) -> playlist.getPlName().compareToIgnoreCase(t1.getPlName()));
                                break;
                            case 2:
                                Collections.sort(mOfflinePlaylistDataList, (playlist, t1) -> t1.getPlName().compareToIgnoreCase(playlist.getPlName()));
                                break;
                            case 4:
                                // Under order 4 the earlier rows are stored reversed. Reversing
                                // that prefix restores their order, and reversing everything puts
                                // the newest rows first. For example, [C,B,A] plus new [D,E]
                                // becomes [A,B,C,D,E] and then [E,D,C,B,A].
                                Collections.reverse(mOfflinePlaylistDataList.subList(0, mOfflinePlaylistDataList.size() - result.size()));
                                Collections.reverse(mOfflinePlaylistDataList);
                                break;
                        }
                    }
                    // Reset only after the results are applied, so the next bottom-of-scroll event
                    // can request another page.
                    loading = false;
                });

        compositeDisposable.add(disposable);
        // `PublishProcessor` does not replay, so this first emission has to follow the
        // subscription; it triggers the initial page at offset 0.
        paginator.onNext(pageNumber);
    }

    /**
     * The work inside `map` runs only when subscribed, so under `subscribeOn(Schedulers.io())` the
     * database read happens off the main thread. It reads `currentIndex` at that moment. Each call
     * opens and closes its own helper, and passes `segmentSize` and `currentIndex` to the limited
     * query. Only the ID, name, images, song count and user name come from the cursor; the other
     * `Playlist` fields get fixed defaults.
     */
    public Single<ArrayList<Playlist>> loadOfflinePlaylists() {
        Logger.d("APP_DEBUG DownloadsPlaylistFragment", "loadOfflinePlaylists");
        return Single.just(true).map(ignored -> {
            Logger.d("APP_DEBUG DownloadsPlaylistFragment loadOfflinePlaylists", "start map");
            ArrayList<Playlist> dbPlaylistDataList = new ArrayList<>();

            int iter = 0;
            OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
            offlineDbHelper.open();
            Cursor c = offlineDbHelper.getDownloadedUniquePlaylistsLimitedData(segmentSize, currentIndex);

            dbPlaylistDataList.clear();
            // A null cursor yields an empty list, which the subscriber treats like any other page.
            if (c != null) {
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        Logger.d("APP_DEBUG DownloadsPlaylistFragment loadOfflinePlaylists Playlist Iteration ", iter);
                        Logger.d("APP_DEBUG DownloadsPlaylistFragment loadOfflinePlaylists Playlist Name ",
                                c.getString(c.getColumnIndex("playlistName")));
                        Playlist dbPlaylistData = new Playlist(
                                c.getString(c.getColumnIndex("playlistId")), "",
                                c.getString(c.getColumnIndex("playlistName")),
                                c.getString(c.getColumnIndex("playListImage")),
                                "", 0L, 0, "", "", c.getInt(c.getColumnIndex("songCount")),
                                c.getString(c.getColumnIndex("userName")),
                                c.getString(c.getColumnIndex("playListThumb")),
                                "", "", "", 0, 0, 0, false, true, "public", new ArrayList<>(), new ArrayList<>());
                        dbPlaylistDataList.add(dbPlaylistData);
                        c.moveToNext();
                        iter++;
                    }
                }
                c.close();
            }
            offlineDbHelper.close();
            return dbPlaylistDataList;
        });
    }

    /**
     * Removes every song of each selected playlist from the download manager and the offline
     * tables, then reports the song IDs to the server. Nothing is changed when the network check
     * fails, so local and server state are only touched together.
     */
    public void deleteSelectedDownloadedSongs() {

        if (MyMethod.isNetworkAvailable()) {
            JSONObject mJSONRequest = new JSONObject();
            JSONArray songsJSONArr = new JSONArray();

            try {
                mJSONRequest.put("userId", PreferenceManager.getRalrorixGuid());
                // The current time in milliseconds is sent with the request as `rnd`.
                mJSONRequest.put("rnd", Calendar.getInstance().getTimeInMillis());
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }

            OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
            offlineDbHelper.open();

            SparseBooleanArray selectedItems = mPlRowAdapter.getSelectedItemsBooleanArray();
            int selectedItemCount = mPlRowAdapter.getItemCount();

            // Walks positions from last to first. If dismissing position i shifts later entries,
            // those entries have already been handled, so the remaining indexes still match
            // `mOfflinePlaylistDataList`.
            for (int i = (selectedItemCount - 1); i >= 0; i--) {

                if (selectedItems.get(i)) {

                    Cursor c = offlineDbHelper.getDownloadedUniqueSongsDataByFilter("playlistId", mOfflinePlaylistDataList.get(i).getId());
                    Logger.d("deleteSelectedDownloaded plTitle", mOfflinePlaylistDataList.get(i).getPlName());
                    // For each song row, it records the ID for the server, deletes the download by
                    // its fetch ID, deletes the song row, and lowers the song counts of its album
                    // and playlist.
                    if (c.moveToFirst()) {
                        while (!c.isAfterLast()) {
                            songsJSONArr.put(c.getString(c.getColumnIndex("songId")));
                            mFetch.delete(c.getInt(c.getColumnIndex("fetchId")));
                            offlineDbHelper.deleteRow("OfflineSongsTable", "songId",
                                    c.getString(c.getColumnIndex("songId")));
                            offlineDbHelper.decreaseSongCount("OfflineAlbumsTable", "albumID",
                                    c.getString(c.getColumnIndex("albumID")));
                            offlineDbHelper.decreaseSongCount("OfflinePlaylistsTable", "playlistId",
                                    c.getString(c.getColumnIndex("playlistId")));
                            c.moveToNext();
                        }
                    }
                    c.close();

                    mPlRowAdapter.onItemDismiss(i);
                }
            }
            offlineDbHelper.close();

            try {
                // This check runs after the local pass. Selected playlists with no song rows have
                // already been dismissed from the adapter before the toast appears.
                if (songsJSONArr.length() == 0 ) {
                    ToastHelper.showLong(mContext, "No song selected!");
                    return;
                }
                mJSONRequest.put("songs", songsJSONArr);
                // The JSON body travels as the `request` parameter of a GET. A successful response
                // is only logged, and errors go to the shared Volley handler.
                VolleyRequest<String> mVolleyRequest = new VolleyRequest<>(Request.Method.GET, ApiHelper.deleteDownloadedSongs(),
                        String.class, true);
                mVolleyRequest.putParam("request", mJSONRequest.toString());
                mVolleyRequest.listener(response -> {
                    Logger.d("DELETE_SONG_FROM_SERVER response", response);
                });
                mVolleyRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, mVolleyRequest, error, true));

                RequestManager.getInstance().addToRequestQueue(mVolleyRequest, "API_DELETE_SONG_FROM_SERVER");
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
        } else {
            ToastHelper.showShort(mContext, "No internet connection");
        }

    }

    /**
     * Reuses the album filter layout. The view IDs map to name A–Z, name Z–A, reversed and default
     * order, and the popular option is hidden.
     */
    private void showFilterBottomSheet(){
        BottomSheetDialog dialog = new BottomSheetDialog(mContext, R.style.BottomSheetTheme_Transparent);
        View view = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_filter_album, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);

        view.findViewById(R.id.action_add_to_playlist).setVisibility(View.VISIBLE);
        view.findViewById(R.id.action_add_album_favorites).setVisibility(View.VISIBLE);
        view.findViewById(R.id.filter_recent).setVisibility(View.VISIBLE);
        view.findViewById(R.id.filter_default).setVisibility(View.VISIBLE);
        view.findViewById(R.id.filter_popular).setVisibility(View.GONE);

        TextView tagName = view.findViewById(R.id.action_add_to_playlist);
        TextView tagFav = view.findViewById(R.id.action_add_album_favorites);
        TextView tagRecent = view.findViewById(R.id.filter_recent);
        TextView tagDefault = view.findViewById(R.id.filter_default);
        updateSelectedState(tagName, tagFav, tagRecent, tagDefault);
        View viewTag = view.findViewById(R.id.action_add_to_playlist);
        viewTag.setOnClickListener(v -> {
            sortPreference = 1;
            updateSelectedState(tagName, tagFav, tagRecent, tagDefault);
            // Sorts only the pages loaded so far; pages loaded later are merged by the
            // subscriber's re-sort.
            Collections.sort(mOfflinePlaylistDataList, (playlist, t1) -> {
                return playlist.getPlName().compareToIgnoreCase(t1.getPlName());
            });
            if (mPlRowAdapter != null)
                mPlRowAdapter.notifyDataSetChanged();
            dialog.dismiss();
        });
        View viewTagFav = view.findViewById(R.id.action_add_album_favorites);
        viewTagFav.setOnClickListener(v -> {
            sortPreference = 2;
            updateSelectedState(tagName, tagFav, tagRecent, tagDefault);
            Collections.sort(mOfflinePlaylistDataList, (playlist, t1) -> {
                return t1.getPlName().compareToIgnoreCase(playlist.getPlName());
            });
            if (mPlRowAdapter != null)
                mPlRowAdapter.notifyDataSetChanged();
            dialog.dismiss();
        });
        View viewTagRecent = view.findViewById(R.id.filter_recent);
        viewTagRecent.setOnClickListener(v -> {
            sortPreference = 4;
            updateSelectedState(tagName, tagFav, tagRecent, tagDefault);

            // Replaces the paged list with every offline playlist at once. Setting `currentIndex`
            // to `totalCount` makes the scroll listener report the end, so no page is appended on
            // top of the full list.
            mOfflinePlaylistDataList.clear();
            mOfflinePlaylistDataList.addAll(OfflineDbHelper.getAllOfflinePlaylists(-1));
            currentIndex = totalCount;
            Collections.reverse(mOfflinePlaylistDataList);
            if (mPlRowAdapter != null) {
                mPlRowAdapter.notifyDataSetChanged();
            }

            dialog.dismiss();
        });
        View viewTagDefault = view.findViewById(R.id.filter_default);
        viewTagDefault.setOnClickListener(v -> {
            sortPreference = 0;
            updateSelectedState(tagName, tagFav, tagRecent, tagDefault);
            mOfflinePlaylistDataList.clear();
            mOfflinePlaylistDataList.addAll(OfflineDbHelper.getAllOfflinePlaylists(-1));
            currentIndex = totalCount;
            if (mPlRowAdapter != null) {
                mPlRowAdapter.notifyDataSetChanged();
            }
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Resets three options to the secondary colour and highlights the active one. Any value
     * outside 1, 2 and 4 highlights default.
     */
    private void updateSelectedState(TextView tagName, TextView tagFav, TextView tagRecent, TextView tagDefault) {
        tagName.setTextColor(getResources().getColor(R.color.text_secondary));
        tagFav.setTextColor(getResources().getColor(R.color.text_secondary));
        tagRecent.setTextColor(getResources().getColor(R.color.text_secondary));
        switch (sortPreference){
            case 0:
                tagDefault.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case 1:
                tagName.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case 2:
                tagFav.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case 4:
                tagRecent.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            default:
                tagDefault.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
        }
    }
    /**
     * All three callbacks start action mode in the host. The cast means the fragment must be
     * attached to a `DownloadsActivity`.
     */
    private PlaylistListener mPlListener = new PlaylistListener() {
        @Override
        public void onPlaylistRowClicked(int position, Playlist playlist) {
            ((DownloadsActivity) mContext).enableActionMode(position);
        }

        @Override
        public void onIconClicked(int position, Playlist playlist) {
            ((DownloadsActivity) mContext).enableActionMode(position);
        }

        @Override
        public void onPlaylistRowLongClicked(int position) {
            ((DownloadsActivity) mContext).enableActionMode(position);
        }
    };

    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Filters on every keystroke, so results update without pressing the search key.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            Logger.d("onTextChanged", s);
            if (mPlRowAdapter != null)
                mPlRowAdapter.getFilter().filter(s);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Hides the search bar in manage mode and shows it otherwise. The page subscriber also sets
     * this view's visibility whenever a page arrives.
     */
    public void checkManageMode(boolean isCameInManageMode) {

        if (isCameInManageMode)
            topContainer.setVisibility(View.GONE);
        else
            topContainer.setVisibility(View.VISIBLE);

    }
}
