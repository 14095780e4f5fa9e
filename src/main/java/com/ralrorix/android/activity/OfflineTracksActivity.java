/*
 * Lists the songs of an offline collection that arrives as a parcel under the "data" extra, and
 * can add a row of online recommendations below them. For mood and artist collections, song ids
 * are first resolved against the offline database on a background thread, and the list is built
 * afterwards. When the network is available, a request then fetches tracks, drops any already
 * shown, and appends a "Recommended" row. Play-all, add-to-queue and shuffle buttons push the
 * received songs into the playback queue. Download broadcasts, registered from onResume until
 * onStop, only trigger a full list refresh.
 */
package com.ralrorix.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.google.android.gms.ads.AdView;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.RowAdapter;
import com.ralrorix.android.ads.BannerAds;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.OfflineCollection;
import com.ralrorix.android.data.RowItem;
import com.ralrorix.android.data.Skeleton;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.db.OfflineDbHelper;
import com.ralrorix.android.interfaces.SongListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;
import com.ralrorix.android.widget.RecyclerView.RecyclerViewEmptySupport;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class OfflineTracksActivity extends BaseActivity implements View.OnClickListener, SongListener {

    private RecyclerViewEmptySupport exploreRecyclerView;
    private RowAdapter mRowAdapter;
    private boolean mReceiversRegistered;
    private View itemRecyclerViewEmpty;
    private SwipeRefreshLayout swipeView;
    private TextView tvEmptyMessage;
    private OfflineCollection mOfflineCollection;
    private Context mContext;
    private Skeleton mSkeleton;
    /**
     * mRowItemList is handed to the adapter at construction and is later cleared and appended in
     * place, never reassigned, followed by notifyDataSetChanged.
     */
    private ArrayList<RowItem> mRowItemList = new ArrayList<>();
    private String mType;
    /**
     * Holds the songs shown in the first row and used by the play, queue and shuffle buttons. It
     * may be replaced by the parcel's own list in getData.
     */
    private ArrayList<Song> mReceivedSongList = new ArrayList<>();
    /**
     * Recommendation results left after filtering. They are cleared on each rebuild so that a
     * repeated generateRecyclerView does not stack duplicates.
     */
    private ArrayList<Song> mRecommendedSongList = new ArrayList<>();
    /**
     * Ids of the songs already shown, used to filter recommendations.
     */
    private ArrayList<String> mGeneratedSongIdsList = new ArrayList<>();
    /**
     * Song ids carried by mood and artist collections, looked up one by one in the offline
     * database.
     */
    private ArrayList<String> mReceivedSongIdList = new ArrayList<>();

    public OfflineTracksActivity() {
        // mContext is simply this activity. It is used for the layout manager, the adapter and the
        // error handlers.
        mContext = this;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the display language code, so resources such as the row
        // titles resolve in the chosen language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: initObjects finds the views, prepareObjects attaches the adapter to the
        // recycler found there, and getData then fills the adapter's list.
        initObjects();
        prepareObjects();
        getData();
        BannerAds.setupAdView((AdView) findViewById(R.id.ad_banner_smart));
    }

    private void initObjects() {
        this.exploreRecyclerView = (RecyclerViewEmptySupport) findViewById(R.id.explore_recycler_view);
        this.itemRecyclerViewEmpty = findViewById(R.id.item_recycler_view_empty);
        this.tvEmptyMessage = (TextView) findViewById(R.id.empty_message);
        this.swipeView = (SwipeRefreshLayout) findViewById(R.id.swipe);
        // Pull-to-refresh stays disabled on this screen, so the swipe gesture never triggers a
        // reload.
        this.swipeView.setEnabled(false);
        this.exploreRecyclerView.setHasFixedSize(true);
        this.exploreRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this.mContext));
        this.exploreRecyclerView.setEmptyView(this.itemRecyclerViewEmpty);
    }

    private void prepareObjects() {
        /*
         * setup toolbar
         */
        this.setToolbarWithTitle("Tracks", R.drawable.ic_back_arrow_small);

        this.baseToolbar.setNavigationOnClickListener(v -> OfflineTracksActivity.super.onBackPressed());

        findViewById(R.id.song_action_playall).setOnClickListener(view -> {
            if (mReceivedSongList != null) {
                PlaybackHelper.insertSongsToQueue(mReceivedSongList, "track", true);
            }
        });
        findViewById(R.id.song_action_add_to_queue).setOnClickListener(view -> {
            if (mReceivedSongList != null) {
                PlaybackHelper.insertSongsToQueue(mReceivedSongList, "track", false);
            }
        });
        findViewById(R.id.song_action_shuffle_play).setOnClickListener(view -> {
            if (mReceivedSongList != null) {
                // Shuffles a copy, so the order of mReceivedSongList, which is also shown in the
                // list, stays unchanged.
                ArrayList<Song> shuffledList = new ArrayList<>(mReceivedSongList);
                Collections.shuffle(shuffledList);
                // The trailing flag is true here and for play-all, and false for add-to-queue.
                PlaybackHelper.insertSongsToQueue(shuffledList, "track", true);
            }
        });

        /*
         * setup recycler
         */
        this.mRowAdapter = new RowAdapter(this.mContext, mRowItemList, exploreRecyclerView, OfflineTracksActivity.class.getSimpleName(), this, "", "", null);
        mRowAdapter.setOrigin("OfflineTracks");
        // Stable ids let the RecyclerView match rows across the many full notifyDataSetChanged
        // refreshes this screen performs.
        mRowAdapter.setHasStableIds(true);
        this.exploreRecyclerView.setAdapter(this.mRowAdapter);
    }

    private void getData() {
        try {
            // Without the "data" extra nothing is loaded, and the empty message keeps the text it
            // has in the layout.
            if (getIntent() != null && getIntent().hasExtra("data")) {
                tvEmptyMessage.setText("Loading");
                this.mOfflineCollection = getIntent().getParcelableExtra("data");
                // The skeleton supplies the type that picks the loading path, the toolbar title,
                // and the parameters for the recommendation requests.
                this.mSkeleton = mOfflineCollection.mSkeleton;
                this.mType = mSkeleton.getType();
                if (mOfflineCollection.mDataList != null) {
                    // The parcel's list replaces the field, so any database rows found later are
                    // appended to that same list.
                    this.mReceivedSongList = mOfflineCollection.mDataList;
                }
                if (mOfflineCollection.mDataIdList != null) {
                    this.mReceivedSongIdList = mOfflineCollection.mDataIdList;
                }
                setToolbarWithTitle(mSkeleton.getTitle(), R.drawable.ic_back_arrow_small);
                this.baseToolbar.setNavigationOnClickListener(v -> OfflineTracksActivity.super.onBackPressed());
                // Only these two types resolve ids through the database before building the list.
                // Every other type builds it at once from the parcel's songs.
                if (mType.equalsIgnoreCase("OFFLINE_MOODS") || mType.equalsIgnoreCase("OFFLINE_ARTISTS")) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            // A null or empty id list skips opening the database, but
                            // onPostExecute still builds the list.
                            if (mReceivedSongIdList != null && mReceivedSongIdList.size() > 0) {
                                OfflineDbHelper dbHelper = new OfflineDbHelper();
                                dbHelper.open();
                                for (int i = 0; i < mReceivedSongIdList.size(); i++) {
                                    // Each id is queried separately, and every row its cursor
                                    // returns is appended. For example, with three ids where one
                                    // returns no rows, two songs are added.
                                    Cursor mCursor = dbHelper.getDownloadedUniqueSongsDataByFilter("songId", mReceivedSongIdList.get(i));
                                    if (mCursor != null) {
                                        if (mCursor.moveToFirst()) {
                                            while (mCursor.isAfterLast() == false) {
                                                // Only the columns stored offline come from the
                                                // cursor. Every other constructor argument is a
                                                // fixed default.
                                                Song song = new Song(mCursor.getInt(mCursor.getColumnIndex("songId")),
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
                                                        mCursor.getString(mCursor.getColumnIndex("artists")),
                                                        mCursor.getString(mCursor.getColumnIndex("artistsEN")),
                                                        mCursor.getString(mCursor.getColumnIndex("fileURL")),
                                                        mCursor.getString(mCursor.getColumnIndex("albumThumb")),
                                                        mCursor.getString(mCursor.getColumnIndex("albumArt")),
                                                        "0", 0, false, false, "",
                                                        "", "", "track", 0, 0, "0", 0L, "", "", "", 0, 0,
                                                        false, true, "", "", "", "0", 0, "", 0,
                                                        null);
                                                mReceivedSongList.add(song);
                                                mCursor.moveToNext();
                                            }
                                        }
                                        // Each cursor is closed inside the loop. The database is
                                        // closed once, after all ids have been processed.
                                        mCursor.close();
                                    }
                                }
                                dbHelper.close();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // onPostExecute runs on the main thread, so the adapter and views are
                            // updated there rather than on the worker thread.
                            generateRecyclerView();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    generateRecyclerView();
                }
            }
        } catch (Exception e) {
            // Any exception while unpacking the parcel or choosing a path leaves this text in the
            // empty message.
            tvEmptyMessage.setText("Something went wrong");
            e.printStackTrace();
        }
    }

    private void generateRecyclerView() {
        mRecommendedSongList.clear();
        mGeneratedSongIdsList.clear();
        if (mReceivedSongList != null) {
            if (mReceivedSongList.size() > 0) {
                for (int i = 0; i < mReceivedSongList.size(); i++) {
                    // These ids, for example "1" and "2", are what the recommendation callbacks
                    // compare against.
                    mGeneratedSongIdsList.add(mReceivedSongList.get(i).getSongId());
                }
                if (mReceivedSongList.size() > 0) {
                    // The list is rebuilt with a single "Songs" row. A recommendations row, if
                    // any, is appended later by the network callback.
                    mRowItemList.clear();
                    Skeleton songsSkeleton = new Skeleton();
                    songsSkeleton.setTitle(getResources().getString(R.string.songs));
                    mRowItemList.add(new RowItem(songsSkeleton, mReceivedSongList, RowItem.OFFLINE_TRACK));
                    this.mRowAdapter.notifyDataSetChanged();
                    // The play, queue and shuffle buttons appear only once at least one song is
                    // listed.
                    findViewById(R.id.song_action_container).setVisibility(View.VISIBLE);
                    tvEmptyMessage.setVisibility(View.GONE);
                } else {
                    findViewById(R.id.song_action_container).setVisibility(View.GONE);
                }

                // Recommendations are requested only for mood and artist collections, and only
                // when at least one song is listed.
                if (mType.equalsIgnoreCase("OFFLINE_MOODS")) {
                    getMoodsRecommendation();
                } else if (mType.equalsIgnoreCase("OFFLINE_ARTISTS")) {
                    getArtistsRecommendation();
                }
            } else {
                // With no songs, the adapter is still notified so the empty view reflects zero
                // rows.
                this.mRowAdapter.notifyDataSetChanged();
            }
        } else {
            this.mRowAdapter.notifyDataSetChanged();
        }
    }

    private void getMoodsRecommendation() {
        if (MyMethod.isNetworkAvailable()) {
            // The request sends the selected language codes, the display language code, "20" under
            // "c", and the category type in lowercase as "theme" when it is not empty.
            final VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getDedicationList(),
                    JSONObject.class, true);
            request.putParam("l", PreferenceManager.getSelectedLanguageCodes());
            request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
            request.putParam("c", "20");
            if (!TextUtils.isEmpty(mSkeleton.getCategorytype())) {
                request.putParam("theme", mSkeleton.getCategorytype().toLowerCase());
            }
            request.listener((Response.Listener<JSONObject>) jsonObject -> {
                try {
                    ArrayList<Song> list = new ArrayList<>();
                    // The "tracks" array is turned back into a string and parsed by Gson into a
                    // list of Song objects.
                    list.addAll(new GsonBuilder().create().fromJson(String.valueOf(jsonObject.getJSONArray("tracks")), new TypeToken<ArrayList<Song>>() {
                    }.getType()));

                    for (int i = 0; i < list.size(); i++) {
                        // Drops tracks already on screen. With shown ids ["1","2"] and response
                        // ids ["2","3","4"], only "3" and "4" are added.
                        if (!mGeneratedSongIdsList.contains(list.get(i).getSongId())) {
                            mRecommendedSongList.add(list.get(i));
                        }
                    }

                    Skeleton recommendedSkeleton = new Skeleton();
                    recommendedSkeleton.setTitle(getResources().getString(R.string.recommended));
                    recommendedSkeleton.setSubTitle(getResources().getString(R.string.suggestion_hint));
                    // The row is added only if something survives filtering, but the adapter is
                    // refreshed either way.
                    if (mRecommendedSongList.size() > 0) {
                        mRowItemList.add(new RowItem(recommendedSkeleton, mRecommendedSongList, RowItem.OFFLINE_TRACK));
                    }
                    mRowAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    // A response that fails to parse still refreshes the list, and the exception
                    // is written to the log file.
                    mRowAdapter.notifyDataSetChanged();
                    Logger.writeExceptionFile(e);
                }
            });
            // Network errors go to VolleyErrorHandler together with this request.
            request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
            RequestManager.getInstance().addToRequestQueue(request, "API_OFFLINE_MOODS_RECOMMENDATION");
        } else {
            // Offline, no request is made and only the songs row is shown.
            mRowAdapter.notifyDataSetChanged();
        }
    }

    private void getArtistsRecommendation() {
        if (MyMethod.isNetworkAvailable()) {
            final VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getArtistOverviewDetails(),
                    JSONObject.class, true);
            // Unlike the moods request, "l" carries the skeleton's getChId value instead of the
            // selected language codes.
            request.putParam("l", mSkeleton.getChId());
            request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
            request.putParam("c", "20");
            if (!TextUtils.isEmpty(mSkeleton.getTitleEn())) {
                // The English title is preferred, with hyphens turned into spaces; for example
                // "Some-Name" is sent as "Some Name". Otherwise the displayed title is used the
                // same way.
                request.putParam("cname", mSkeleton.getTitleEn().replace("-", " "));
            } else {
                request.putParam("cname", mSkeleton.getTitle().replace("-", " "));
            }
            request.putParam("ct", mSkeleton.getCategorytype());
            request.listener((Response.Listener<JSONObject>) jsonObject -> {
                try {
                    ArrayList<Song> list = new ArrayList<>(new GsonBuilder().create().fromJson(String.valueOf(jsonObject.getJSONArray("tracks")), new TypeToken<ArrayList<Song>>() {
                    }.getType()));
                    for (int i = 0; i < list.size(); i++) {
                        if (!mGeneratedSongIdsList.contains(list.get(i).getSongId())) {
                            mRecommendedSongList.add(list.get(i));
                        }
                    }
                    Skeleton recommendedSkeleton = new Skeleton();
                    recommendedSkeleton.setTitle(getResources().getString(R.string.recommended));
                    recommendedSkeleton.setSubTitle(getResources().getString(R.string.suggestion_hint));
                    if (mRecommendedSongList.size() > 0) {
                        // Artist recommendations are added as RowItem.TRACK rows, while mood
                        // recommendations use RowItem.OFFLINE_TRACK.
                        mRowItemList.add(new RowItem(recommendedSkeleton, mRecommendedSongList, RowItem.TRACK));
                    }
                    mRowAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    // Here a parse failure is logged and an error message is shown, without
                    // refreshing the adapter.
                    Logger.writeExceptionFile(e);
                    Helper.errorMessage(mContext);
                }
            });
            request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
            RequestManager.getInstance().addToRequestQueue(request, "API_OFFLINE_ARTISTS_RECOMMENDATION");
        } else {
            mRowAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the options menu empty.
        return true;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    public void onClick(View v) {
        // Handles the same two button ids as the lambdas set in prepareObjects, with the same true
        // and false flags.
        switch (v.getId()) {
            case R.id.song_action_playall:
                PlaybackHelper.insertSongsToQueue(mReceivedSongList, "track", true);
                break;
            case R.id.song_action_add_to_queue:
                PlaybackHelper.insertSongsToQueue(mReceivedSongList, "track", false);
                break;
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_offline_explore_track;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering on every resume is harmless: registerReceiver first removes any earlier
        // registration.
        registerReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The receiver is removed in onStop, so list refreshes from download events happen only
        // while the screen is visible.
        unregisterReceiver();
    }

    /**
     * Register receiver
     */
    private void registerReceiver() {
        // Unregistering first keeps a single registration when onResume runs more than once before
        // onStop.
        unregisterReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_QUEUED");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_REMOVE");
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadingProgressReceiver, filter);
        // This flag lets unregisterReceiver skip the call when nothing is registered, for example
        // in an onStop without a prior registration.
        mReceiversRegistered = true;
    }

    /**
     * Un-Register receivers
     */
    private void unregisterReceiver() {
        if (mReceiversRegistered) {
            LocalBroadcastManager.getInstance(OfflineTracksActivity.this).unregisterReceiver(mDownloadingProgressReceiver);
            mReceiversRegistered = false;
        }
    }

    /**
     * Receiver to get download status
     */
    private final BroadcastReceiver mDownloadingProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.ralrorix.android.ACTION_DOWNLOAD_QUEUED": {
                    break;
                }
                case "com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS": {
                    break;
                }
                case "com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED": {
                    break;
                }
                case "com.ralrorix.android.ACTION_DOWNLOAD_REMOVE": {
                    break;
                }
            }
            // Whichever of the four actions arrives, the result is the same full adapter refresh,
            // so every row is rebound.
            mRowAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onSongRowLongClicked(int position) {

    }

    @Override
    public void onIconClicked(int position, Song song) {
        // The song is tagged with source "track" and its own id as the source id, then queued on
        // its own with the flag set to true.
        song.setSource("track");
        song.setSourceId(song.getSongId());
        PlaybackHelper.insertSongToQueue(song, true);
    }
}
