/*
 * Builds the downloads home screen as a vertical list of rows, from either on-device data or
 * suggestions fetched from the server. Loading starts from onResume, or from setUserVisibleHint
 * when the tab becomes visible, through a half-second delayed post on a handler that is cleared on
 * detach. loadData picks the source from premium state, offline mode, network availability, the
 * download queue and the offline song count. Every path writes into mOfflineHomeDataList, which
 * the RowAdapter reads directly, so each change is followed by notifyDataSetChanged on the main
 * thread. The offline path runs two background jobs at once: one reads albums and playlists from
 * the database, and one builds collections and artists from a cached home JSON file and puts its
 * rows at the front.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.DownloadsActivity;
import com.ralrorix.android.adapter.RowAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.OfflineCollection;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.data.RowItem;
import com.ralrorix.android.data.Skeleton;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.db.OfflineDbHelper;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadsHomeFragment extends Fragment {

    private static final String TAG = DownloadsHomeFragment.class.getSimpleName();
    private Context mContext;
    public RecyclerView mRecyclerView;
    /**
     * The adapter holds this same list object, so rows added or cleared here appear only after
     * notifyDataSetChanged is called.
     */
    private ArrayList<RowItem> mOfflineHomeDataList = new ArrayList<>();
    /**
     * Filled by readFromFile and passed whole into the Artists row, so that row shows whatever
     * this list holds.
     */
    private ArrayList<OfflineCollection> mOfflineArtistList = new ArrayList<>();
    private ArrayList<OfflineCollection> mOfflineCollectionsList = new ArrayList<>();
    /**
     * Reused on every offline load; the Albums and Playlists rows point at these field lists, not
     * at copies.
     */
    private ArrayList<Album> mOfflineAlbumsList = new ArrayList<>();
    private ArrayList<Playlist> mOfflinePlaylistsList = new ArrayList<>();
    private View rootView;
    private RowAdapter mOfflineRowAdapter;
    /**
     * Created in onCreate and used to delay loadData; onDetach drops its pending posts.
     */
    private Handler mHandler;
    public ConstraintLayout emptyContainer;
    public Button btnEmptySync;
    public TextView tvEmptyMsg;
    public ImageView ivEmptyLogo;
    private TextView tvHeaderTitle, tvHeaderDesc;

    public DownloadsHomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    public static DownloadsHomeFragment newInstance() {
        return new DownloadsHomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned again when the view is recreated, so the finders
        // in initObjects run again on the same views.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_downloads_home, null);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initObjects();
        prepareObjects();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.d("DownloadsHomeFragment setUserVisibleHint", isVisibleToUser);

        // Refresh tab data:
        if (isVisibleToUser) {
            if (rootView != null) {
                // Calls onResume directly so a tab that becomes visible reloads its data; the null
                // check skips tabs whose view has not been created yet.
                onResume();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden tabs skip loading here and load later through setUserVisibleHint.
        if (!getUserVisibleHint()) return;
        // The 500 ms delay runs loadData on the main thread after the resume has finished;
        // repeated resumes each queue their own load.
        mHandler.postDelayed(this::loadData, 500);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mHandler != null) {
            // Passing null removes every pending callback, so a queued loadData cannot touch views
            // or context after the fragment is detached.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private void initObjects() {
        mRecyclerView = rootView.findViewById(R.id.item_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        // rootView is reused, so without this check each view creation would add another divider.
        if (mRecyclerView.getItemDecorationCount() == 0)
            mRecyclerView.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        tvHeaderTitle = rootView.findViewById(R.id.tv_header_title);
        tvHeaderDesc = rootView.findViewById(R.id.tv_header_desc);
        ivEmptyLogo = rootView.findViewById(R.id.iv_empty_logo);
        tvEmptyMsg = rootView.findViewById(R.id.tv_empty_message);
        btnEmptySync = rootView.findViewById(R.id.btn_empty_sync);
        emptyContainer = rootView.findViewById(R.id.item_recycler_view_empty);
        btnEmptySync.setText(mContext.getResources().getString(R.string.sync_now));
        btnEmptySync.setOnClickListener(view -> {
            // This cast requires the host to be a BaseActivity, or the click throws.
            OfflineHelper.syncSongFromServer((BaseActivity) mContext);
            // If the host is not a DownloadsActivity, the cast fails and is only printed, and the
            // sync still starts.
            try {
                ((DownloadsActivity) mContext).mSwipeRefreshLayout.setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void prepareObjects() {
        // The adapter is given the shared row list, so later loads only change the list and
        // notify.
        mOfflineRowAdapter = new RowAdapter(mContext, mOfflineHomeDataList, mRecyclerView,
                DownloadsHomeFragment.class.getSimpleName(), null, "", "", null);
        mRecyclerView.setAdapter(mOfflineRowAdapter);
    }

    public void loadData() {
        Logger.d("loadDataFromDb", "DownloadsHomeFragment");
        // Premium users get local rows when offline, while downloads are queued, or with more than
        // 20 offline songs. For example, online with an empty queue and 21 songs goes offline, but
        // 20 songs loads server suggestions.
        if (PreferenceManager.getPremiumState()) {
            // The single | evaluates both sides, so the network check always runs even in offline
            // mode.
            if (PreferenceManager.isInOfflineMode() | !MyMethod.isNetworkAvailable()) {
                loadPremiumOfflineData();
            } else if (OfflineDbHelper.getDownloadingQueueCount() > 0) {
                loadPremiumOfflineData();
            } else if (OfflineDbHelper.getOfflineSongsCount() > 20) {
                loadPremiumOfflineData();
            } else {
                loadDownloadsDefaultData();
            }
        } else {
            if (MyMethod.isNetworkAvailable()) {
                loadDownloadsDefaultData();
            } else {
                // Non-premium users without network keep the current rows, and only a toast is
                // shown.
                ToastHelper.showShort(mContext, "Please check your internet connection");
            }
        }

    }

    /**
     * Hides the header and list and shows the empty state, with songsCount put into the prompt
     * string.
     */
    public void loadDownloadsEmptyData(int songsCount) {
        tvHeaderTitle.setVisibility(View.GONE);
        tvHeaderDesc.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.VISIBLE);
        tvEmptyMsg.setText(mContext.getResources().getString(R.string.sync_added_songs_count_prompt, songsCount));
    }

    public void loadDownloadsDefaultData() {
        // Old rows are cleared and shown as gone at once, because the server response only
        // appends.
        mOfflineHomeDataList.clear();
        if (mOfflineRowAdapter != null)
            mOfflineRowAdapter.notifyDataSetChanged();
        tvHeaderTitle.setVisibility(View.VISIBLE);
        tvHeaderDesc.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.GONE);
        getDownloadSuggestionDetails();
    }

    public void loadPremiumOfflineData() {
        // Clearing first keeps the two background jobs below from adding to rows left by an
        // earlier load.
        mOfflineHomeDataList.clear();
        if (mOfflineRowAdapter != null)
            mOfflineRowAdapter.notifyDataSetChanged();
        tvHeaderTitle.setVisibility(View.GONE);
        tvHeaderDesc.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.GONE);
        // readFromFile starts its own background job, which runs at the same time as the one
        // below. Both build their rows in the background and add them to mOfflineHomeDataList on
        // the main thread.
        readFromFile();
        Observable.fromCallable(() -> {
            ArrayList<RowItem> rows = new ArrayList<>();
            // The field lists are cleared and refilled on the io thread, and the rows built here
            // hold references to them.
            mOfflineAlbumsList.clear();

            mOfflineAlbumsList.addAll(OfflineDbHelper.getAllOfflineAlbums(0));

            // Empty sections get no row, so the list may end up with only the rows from
            // readFromFile.
            if (mOfflineAlbumsList.size() > 0) {
                Skeleton skeletonOffline = new Skeleton();
                skeletonOffline.setTitle(getResources().getString(R.string.albums));
                skeletonOffline.setHasseeall(true);
                skeletonOffline.setType("OFFLINE_ALBUM");
                rows.add(new RowItem(skeletonOffline, mOfflineAlbumsList, RowItem.ALBUM));
            }

            mOfflinePlaylistsList.clear();

            mOfflinePlaylistsList.addAll(OfflineDbHelper.getAllOfflinePlaylists(0));

            if (mOfflinePlaylistsList.size() > 0) {
                Skeleton skeletonPlaylists = new Skeleton();
                skeletonPlaylists.setTitle(getResources().getString(R.string.playlists));
                skeletonPlaylists.setHasseeall(true);
                skeletonPlaylists.setType("OFFLINE_PLAYLISTS");
                rows.add(new RowItem(skeletonPlaylists, mOfflinePlaylistsList, RowItem.PLAYLISTS));
            }
            // Rows come back in a fixed order, Albums before Playlists, and are appended to the
            // end of the shared list.
            return rows;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    Logger.d("TAG", result);
                    mOfflineHomeDataList.addAll(result);
                    if (mOfflineRowAdapter != null)
                        mOfflineRowAdapter.notifyDataSetChanged();
                }, throwable -> {
                    throwable.printStackTrace();
                    // On failure no rows are added, but the adapter is still refreshed so the
                    // cleared list is shown.
                    if (mOfflineRowAdapter != null)
                        mOfflineRowAdapter.notifyDataSetChanged();
                });
    }

    //get downloads dynamic suggestion from server
    private void getDownloadSuggestionDetails() {
        // A GET for a JSONObject; the response is parsed on the listener and failures go to the
        // shared Volley error handler.
        VolleyRequest<JSONObject> volleyRequest = new VolleyRequest<>(Request.Method.GET, ApiHelper.getDownloadSuggestion(), JSONObject.class, false);
        volleyRequest.listener(this::parseDownloadSuggestionResponse);
        volleyRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, volleyRequest, error, true));
        // The tag names this request in the shared queue.
        RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_DOWNLOAD_SUGGESTION_HOME");
    }

    private void parseDownloadSuggestionResponse(JSONObject response) {
        try {
            // A response without "myplaylists" adds nothing and skips the notify. A missing field
            // inside an entry throws, and the rows parsed before it stay in the list and are
            // shown.
            if (response != null && response.has("myplaylists")) {

                JSONArray contentsArray = response.getJSONObject("myplaylists").getJSONArray("playlists");

                for (int index = 0; index < contentsArray.length(); index++) {
                    JSONObject jsonObject = contentsArray.getJSONObject(index);

                    // Entries typed "playlist", in any case, are built field by field; any other
                    // type is mapped into an Album by Gson, so their field names must match Album.
                    if (jsonObject.getString("type").equalsIgnoreCase("playlist")) {

                        Playlist playlist = new Playlist();

                        playlist.setPlName(jsonObject.getString("plName"));
                        playlist.setPlImage(jsonObject.getString("plImg"));
                        playlist.setPlDate(jsonObject.getString("plDate"));
                        playlist.setSongCount(jsonObject.getInt("songCnt"));
                        playlist.setPlSongs(jsonObject.getString("tracks"));
                        playlist.setId(jsonObject.getString("permaid"));

                        // Each entry becomes its own single row, appended in server order after
                        // anything already in the list.
                        mOfflineHomeDataList.add(new RowItem(playlist, RowItem.PLAYLIST_SINGLE));
                    } else {
                        Album album = new GsonBuilder().create().fromJson(String.valueOf(jsonObject), new TypeToken<Album>() {
                        }.getType());
                        mOfflineHomeDataList.add(new RowItem(album, RowItem.ALBUM_SINGLE));
                    }

                }
                mOfflineRowAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // The exception is written to the log file and the adapter refreshed, so the rows
            // parsed so far are shown.
            Logger.writeExceptionFile(e);
            if (mOfflineRowAdapter != null)
                mOfflineRowAdapter.notifyDataSetChanged();
        }
    }

    public void readFromFile() {
        // The file is read on the calling thread before the background job starts; null or empty
        // content returns early, and then only the albums and playlists job adds rows.
        String jsonHome = OfflineHelper.readFromHomeFile(mContext);
        if (App.isDebug)
            Logger.d("readFromFile", jsonHome);
        if (TextUtils.isEmpty(jsonHome)) return;

        Observable.fromCallable(() -> {
            ArrayList<RowItem> rows = new ArrayList<>();
            try {
                // A malformed file throws here into the catch below, and no rows come back.
                JSONObject json = new JSONObject(jsonHome);

                //OFFLINE STATIC SUGGESTIONS
                mOfflineCollectionsList.clear();
                // Local_files Skeleton
                Skeleton skeletonOffline = new Skeleton();
                skeletonOffline.setTitle(getResources().getString(R.string.local_files));
                skeletonOffline.setType("LOCAL_SONGS");
                // Local files always come first at position 0, and each later collection takes the
                // next free position. For example, with offline songs, no most-played data and two
                // moods, the positions are 0, 1, 2 and 3.
                skeletonOffline.setPosition(0);
                mOfflineCollectionsList.add(new OfflineCollection(new ArrayList<Song>(), skeletonOffline));
                int dataPosition = 1;
                // Recently_Added Skeleton
                if (OfflineDbHelper.getOfflineSongsCount() > 0) {

                    Skeleton skeletonRecently = new Skeleton();
                    skeletonRecently.setTitle(getResources().getString(R.string.recently_added));
                    skeletonRecently.setType("OFFLINE_RECENT");
                    skeletonRecently.setPosition(dataPosition);
                    ArrayList recentlyAddedList = OfflineDbHelper.getAllOfflineSongs();
                    // The reversed list is capped at its first 50 entries; 120 songs give songs 0
                    // to 49 of the reversed order.
                    Collections.reverse(recentlyAddedList);
                    if (recentlyAddedList.size() > 50) {
                        ArrayList<Song> songsList = new ArrayList<>(recentlyAddedList.subList(0, 50));
                        mOfflineCollectionsList.add(new OfflineCollection(songsList, skeletonRecently));
                    } else mOfflineCollectionsList.add(new OfflineCollection(recentlyAddedList, skeletonRecently));

                    dataPosition++;
                }
                // Mostly_Played Skeleton
                if (OfflineDbHelper.getOfflineMostPlayCount() > 0) {
                    Skeleton skeletonMostPlayed = new Skeleton();
                    skeletonMostPlayed.setTitle(getResources().getString(R.string.mostly_played));
                    skeletonMostPlayed.setType("OFFLINE_MOST_PLAY");
                    skeletonMostPlayed.setPosition(dataPosition);
                    mOfflineCollectionsList.add(new OfflineCollection(OfflineDbHelper.getOfflineMostPlay(), skeletonMostPlayed));
                    dataPosition++;
                }
                // Moods Skeleton
                if (json.has("moods")) {

                    JSONArray jArr = json.getJSONArray("moods");
                    for (int index = 0; index < jArr.length(); index++) {

                        Skeleton mCollectionData = new Skeleton();
                        mCollectionData.setTitle(jArr.getJSONObject(index).optString("title"));
                        mCollectionData.setTitleEn(jArr.getJSONObject(index).optString("title_en"));
                        mCollectionData.setCategorytype(jArr.getJSONObject(index).optString("categorytype"));
                        mCollectionData.setType("OFFLINE_MOODS");
                        mCollectionData.setPosition(dataPosition);
                        ArrayList<String> trackList = new ArrayList<>();
                        // A mood without "tracksarr" throws to the outer catch before the
                        // Collections row is added, so the job returns no rows.
                        JSONArray trackArray = jArr.getJSONObject(index).getJSONArray("tracksarr");
                        for (int i = 0, count = trackArray.length(); i < count; i++) {
                            try {
                                trackList.add(trackArray.getString(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        mOfflineCollectionsList.add(new OfflineCollection(mCollectionData, trackList));
                        dataPosition++;
                    }
                }

                // The Collections row is added even when it holds only the local files entry.
                Skeleton collections = new Skeleton();
                collections.setTitle(getResources().getString(R.string.collections));

                // The rows go in at 0, which keeps Collections first even if the albums and
                // playlists job has already appended its rows.
                rows.add(new RowItem(collections, mOfflineCollectionsList, RowItem.OFFLINE_COLLECTION));

                // Artists Skeleton
                if (json.has("artists")) {
                    mOfflineArtistList.clear();
                    JSONArray artistArray = json.getJSONArray("artists");
                    for (int index = 0; index < artistArray.length(); index++) {

                        Skeleton mArtistData = new Skeleton();
                        mArtistData.setTitle(artistArray.getJSONObject(index).optString("title"));
                        mArtistData.setTitleEn(artistArray.getJSONObject(index).optString("title_en"));
                        mArtistData.setCategorytype(artistArray.getJSONObject(index).optString("castType"));
                        mArtistData.setChId(artistArray.getJSONObject(index).optString("chId"));
                        mArtistData.setType("OFFLINE_ARTISTS");
                        // Artist positions restart at 0 for each load and follow the JSON order,
                        // not the running collection count.
                        mArtistData.setPosition(index);

                        ArrayList<String> trackList = new ArrayList<>();
                        // A failure here reaches the outer catch after Collections was already
                        // added, so that row is still returned without Artists.
                        JSONArray trackArray = artistArray.getJSONObject(index).getJSONArray("tracksarr");
                        for (int i = 0, count = trackArray.length(); i < count; i++) {
                            try {
                                trackList.add(trackArray.getString(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        mOfflineArtistList.add(new OfflineCollection(mArtistData, trackList));
                    }
                }
                // The Artists row is added only when at least one artist exists.
                if (mOfflineArtistList.size() > 0) {
                    Skeleton artists = new Skeleton();
                    artists.setTitle(getResources().getString(R.string.artists));
                    // Collections was added just above, so Artists always follows it directly.
                    rows.add(new RowItem(artists, mOfflineArtistList, RowItem.OFFLINE_ARTIST));
                }

            } catch (Exception e) {
                Logger.d("ReadFomFile exception", e.getMessage());
                e.printStackTrace();
            }
            return rows;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    Logger.d("TAG2", result);
                    // Inserting at index 0 puts these rows ahead of any rows already in the list,
                    // whichever job finishes first.
                    mOfflineHomeDataList.addAll(0, result);
                    if (mOfflineRowAdapter != null)
                        mOfflineRowAdapter.notifyDataSetChanged();
                });
    }
}
