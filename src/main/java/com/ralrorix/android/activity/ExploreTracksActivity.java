/*
 * Lists either the Top 10 or the Trending tracks and offers bulk actions on them. onCreate wires
 * the views, binds the list adapter and a shimmer skeleton, then works out which category to show
 * from a Firebase dynamic link, the intent's data URI or a parcelable "data" extra. That
 * asynchronous callback sets the toolbar and starts a Volley request. Its response is parsed with
 * Gson into mSongList, ad placeholder rows are inserted and the adapter is refreshed. The play,
 * queue, download and add-to-playlist buttons act on mSongList, and a local broadcast receiver,
 * live from onResume to onStop, redraws the list when download state changes.
 */
package com.ralrorix.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.SongsTabAdapter;
import com.ralrorix.android.ads.BannerAds;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.MusicCategory;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Screen state lives in mSongList and mCategoryData: parsing replaces the first, the deep-link
 * callback sets the second, and onClick reads both.
 */
@SuppressWarnings({"unchecked", "unused"})
public class ExploreTracksActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ExploreTracksActivity.class.getSimpleName();
    // Time of the last list response, whether ignored or not; it starts at 0, so the first
    // response always passes the MIN_DELAY_MS check.
    private long mLastResponseTime;
    private RecyclerView exploreRecyclerView;
    private SwipeRefreshLayout swipeView;
    private ArrayList<Song> mSongList;
    private SongsTabAdapter mTrackAdapter;
    private SkeletonScreen skeletonScreen;

    // Both request listeners drop a response that arrives within 5000 ms of the previous response.
    private static final long MIN_DELAY_MS = 5000;
    private MusicCategory mCategoryData = new MusicCategory();
    // Holds the activity itself; onClick casts it back to BaseActivity for the download service.
    private Context mContext = ExploreTracksActivity.this;


    @Override
    protected int getContentViewId() {
        return R.layout.activity_explore_track;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the saved display language code before the activity is
        // attached to it.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initObjects must run first: it finds exploreRecyclerView and swipeView, which
        // prepareObjects and the deep-link callback use.
        initObjects();
        prepareObjects();
        // Category resolution is asynchronous, so the list is fetched only after the link lookup
        // completes; until then the skeleton rows show.
        processDeepLink();
        InterstitialAdHelper.showAdIfNecessary();

        // The event name is "FE_" plus the class name.
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void processDeepLink() {
        FirebaseAnalytics.getInstance(App.getInstance());

        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnCompleteListener(this, task -> {
                    Uri deepLink = null;
                    // The intent's data URI is used when the lookup failed or found no pending
                    // link.
                    if (task.isSuccessful() && task.getResult() != null) {

                        PendingDynamicLinkData firebaseDynamicLink = task.getResult();
                        if (firebaseDynamicLink != null) {
                            deepLink = firebaseDynamicLink.getLink();
                        }
                    } else if (getIntent().getData() != null) {
                        deepLink = getIntent().getData();
                    }

                    if (deepLink != null) {
                        // A custom-scheme link sets Trending only for the host "trending"; other
                        // hosts under this scheme leave mCategoryData untouched.
                        if (deepLink.getScheme().equalsIgnoreCase("ralrorix")) {
                            if (deepLink.getHost().equalsIgnoreCase("trending")) {
                                mCategoryData.setTitle("Trending");
                            }
                        } else if (deepLink.getHost().equalsIgnoreCase("www.ralrorix.com")) {
                            Logger.d("ExploreTracks deepLink", deepLink);
                            String path = deepLink.getLastPathSegment();
                            switch (path) {
                                case "top10":
                                    mCategoryData.setTitle("Top 10");
                                    break;
                                case "trending":
                                    mCategoryData.setTitle("Trending");
                                    break;
                                default:
                                    mCategoryData.setTitle("Trending");
                                    break;
                            }
                        }
                    } else if (getIntent() != null) {
                        // With no link at all, the category comes from the parcelable "data"
                        // extra, replacing the default object.
                        mCategoryData = getIntent().getParcelableExtra("data");
                    }

                    // The title picks the data source; titles other than Top 10 and Trending start
                    // no request, so the skeleton stays visible.
                    if (mCategoryData.getTitle().equalsIgnoreCase("Top 10")) {
                        setToolbarWithTitle("Top 10", R.drawable.ic_back_arrow_small);
                        getTop10Details();
                        // Top 10 has no pull-to-refresh: the swipe gesture is disabled and any
                        // spinner is stopped.
                        swipeView.setEnabled(false);
                        swipeView.setRefreshing(false);
                    } else if (mCategoryData.getTitle().equalsIgnoreCase("Trending")) {
                        setToolbarWithTitle("Trending", R.drawable.ic_back_arrow_small);
                        getTrendingDetails();

                        swipeView.setColorSchemeResources(R.color.colorAccent);
                        swipeView.setEnabled(true);
                        // A pull shows the spinner for one second, independent of the request,
                        // then refetches; the listener drops the result if it arrives within 5000
                        // ms of the previous response.
                        swipeView.setOnRefreshListener(() -> {
                            swipeView.setRefreshing(true);
                            Logger.d("SwipeRefreshLayout", "OnRefresh");
                            new Handler().postDelayed(() -> swipeView.setRefreshing(false), 1000);
                            getTrendingDetails();
                        });
                    }

                    baseToolbar.setNavigationOnClickListener(v -> {
                        Logger.d("NavigationOnClick", "ExploreTracksActivity");
                        // Inside the lambda, super refers to the superclass implementation of
                        // onBackPressed.
                        super.onBackPressed();
                    });
                });
    }

    private void initObjects() {
        // Initial toolbar title; the deep-link callback replaces it once the category is known.
        setToolbarWithTitle(R.string.browse, R.drawable.ic_back_arrow_small, false);
        exploreRecyclerView = findViewById(R.id.explore_recycler_view);
        exploreRecyclerView.setHasFixedSize(true);
        // All four bulk-action buttons go to onClick, which tells them apart by view id.
        findViewById(R.id.song_action_playall).setOnClickListener(this);
        findViewById(R.id.song_action_add_to_queue).setOnClickListener(this);
        findViewById(R.id.song_action_addtopl).setOnClickListener(this);
        findViewById(R.id.song_action_download_all).setOnClickListener(this);
        swipeView = findViewById(R.id.swipe);
    }

    //region GET TOP 10 DATA
    private void getTop10Details() {
        // Language codes go into the URL of this GET; the String body is handed to
        // parseTop10Details.
        VolleyRequest mVolleyRequest = new VolleyRequest(Request.Method.GET, ApiHelper.getTop10TrackDetails(PreferenceManager.getSelectedLanguageCodes()), String.class, true);
        mVolleyRequest.listener((Response.Listener<String>) response -> {
            long now = System.currentTimeMillis();
            // Example: a first response at t=0 is parsed. A second at t=3000 ms gives elapsed 3000
            // < 5000 and is dropped. A third at t=7000 ms gives elapsed 4000, measured from the
            // dropped one, so it is dropped too.
            long elapsed = now - mLastResponseTime;
            // The timestamp is updated for every response, ignored or not
            mLastResponseTime = now;
            if (elapsed < MIN_DELAY_MS) {
                Logger.d("Too fast: ignored", "getTop10Details request");
                return;
            }
            parseTop10Details(response);
        });
        mVolleyRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, mVolleyRequest, error, true));
        RequestManager.getInstance().addToRequestQueue(mVolleyRequest, "API_TOP10");
    }
    //endregion

    //region GET TRENDING DATA
    private void getTrendingDetails() {
        // Unlike Top 10, the language codes and the fixed values below are passed as request
        // parameters.
        VolleyRequest mVolleyRequest = new VolleyRequest(ApiHelper.getTrendingDetailsAPI(), String.class, true);
        mVolleyRequest.putParam("l", PreferenceManager.getSelectedLanguageCodes());
        mVolleyRequest.putParam("lutf", PreferenceManager.getDisplayLanguageCode());


        mVolleyRequest.putParam("g", "M");
        mVolleyRequest.putParam("c", "60");
        mVolleyRequest.putParam("p", "1");
        mVolleyRequest.listener((Response.Listener<String>) response -> {
            long now = System.currentTimeMillis();
            long elapsed = now - mLastResponseTime;
            // The timestamp is updated for every response, ignored or not
            mLastResponseTime = now;
            // Same throttle as getTop10Details and the same mLastResponseTime field, so responses
            // of either request count against each other.
            if (elapsed < MIN_DELAY_MS) {
                Logger.d("Too fast: ignored", "getTrendingDetails request");
                return;
            }
            parseTrendingDetails(response);
        });
        mVolleyRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, mVolleyRequest, error, true));
        RequestManager.getInstance().addToRequestQueue(mVolleyRequest, "API_TRENDING");
    }
    //endregion

    //region PARSE TOP 10 DATA
    private void parseTop10Details(String response) {

        // A null body leaves both the list and the skeleton as they are.
        if (response == null) {
            return;
        }

        try {
            // The skeleton is hidden before parsing, so it disappears even if the JSON is
            // malformed.
            skeletonScreen.hide();
            JSONObject responseObject = new JSONObject(response);
            // The list is cleared only after the JSON has parsed; if "tracks" is missing, it stays
            // empty and no ad rows are added.
            mSongList.clear();

            if (responseObject.has("tracks")) {
                // Gson builds a new list from the tracks array, replacing the cleared one; setData
                // below passes it to the adapter.
                mSongList = (ArrayList<Song>) new GsonBuilder().create().fromJson(String.valueOf(responseObject.getJSONArray("tracks")), new TypeToken<ArrayList<Song>>() {
                }.getType());
            }

            // Insert an ad placeholder every seventh position
            for (int i = 0; i < mSongList.size(); i++) {
                // The list grows as ads are inserted, so the loop reaches the new positions. For
                // example, 12 songs become 14 rows with ads at 0 and 7, each followed by six
                // songs. 13 songs gain a third ad at 14 before the last song. An empty list gets
                // none.
                if (i % 7 == 0) {
                    Song song = new Song();
                    song.setSongType("AD_LARGE_DYNAMIC");
                    mSongList.add(i, song);
                }
            }

            mTrackAdapter.setData(mSongList);
            mTrackAdapter.notifyDataSetChanged();

        } catch (Exception ex) {
            // Parse errors are written to the exception file; the list keeps whatever state it had
            // reached.
            Logger.writeExceptionFile(ex);
        }
    }
    //endregion

    //region PARSE TRENDING DATA
    private void parseTrendingDetails(String response) {

        // Same steps as parseTop10Details, including the ad rows at every seventh index.
        if (response == null) {
            return;
        }


        try {
            skeletonScreen.hide();
            JSONObject responseObject = new JSONObject(response);
            mSongList.clear();

            if (responseObject.has("tracks")) {
                mSongList = (ArrayList<Song>) new GsonBuilder().create().fromJson(String.valueOf(responseObject.getJSONArray("tracks")), new TypeToken<ArrayList<Song>>() {
                }.getType());
            }

            // Insert an ad placeholder every seventh position
            for (int i = 0; i < mSongList.size(); i++) {
                // For example, 5 tracks become 6 rows, with one ad at index 0.
                if (i % 7 == 0) {
                    Song song = new Song();
                    song.setSongType("AD_LARGE_DYNAMIC");
                    mSongList.add(i, song);
                }
            }

            mTrackAdapter.setData(mSongList);
            mTrackAdapter.notifyDataSetChanged();

        } catch (Exception ex) {
            Logger.writeExceptionFile(ex);
        }
    }
    //endregion

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.song_action_playall:
                // Play all and add-to-queue pass the same list and differ only in the boolean.
                PlaybackHelper.insertSongsToQueue(mSongList, "track", true);
                break;
            case R.id.song_action_add_to_queue:
                PlaybackHelper.insertSongsToQueue(mSongList, "track", false);
                break;
            case R.id.song_action_download_all: {
                // The analytics label follows the category, with "Track" for any other title.
                if (mCategoryData.getTitle().equalsIgnoreCase("Top 10")) {
                    EventHelper.eventDownloadClicked("Top 10");
                } else if (mCategoryData.getTitle().equalsIgnoreCase("Trending")) {
                    EventHelper.eventDownloadClicked("Trending");
                } else {
                    EventHelper.eventDownloadClicked("Track");
                }

                // The cast holds because mContext is this activity, which is a BaseActivity.
                OfflineHelper.startDownloadService((BaseActivity) mContext, mSongList);
            }
            break;
            case R.id.song_action_addtopl:

                // Without a network connection the button does nothing; without a login it opens
                // sign-in instead.
                if (MyMethod.isNetworkAvailable()) {

                    if (PreferenceManager.isUserLoggedIn()) {
                        if (mSongList != null) {
                            StringBuilder mSongIdBuilder = new StringBuilder();
                            // Builds a comma-separated id list that skips ad rows, e.g. [ad, song
                            // 11, song 42] gives "11,42".
                            for (int m = 0; m < mSongList.size(); m++) {
                                if ("AD_LARGE_DYNAMIC".equals(mSongList.get(m).getSongType())) {
                                    continue;
                                }
                                if (mSongIdBuilder.length() != 0) {
                                    mSongIdBuilder.append(",");
                                }
                                mSongIdBuilder.append(mSongList.get(m).getSongId());
                            }
                            String mSongId = mSongIdBuilder.toString();
                            if (mCategoryData.getTitle().equalsIgnoreCase("Top 10")) {
                                // A pinned playlist receives the songs directly; otherwise the
                                // playlist picker is shown. Titles other than Top 10 and Trending
                                // do nothing.
                                if (!TextUtils.isEmpty(PreferenceManager.getPinnedPlaylist())) {
                                    Helper.addToPlaylist(mContext, PreferenceManager.getPinnedPlaylist(), mSongId, "Top10");
                                } else {
                                    Helper.showAddToPlaylist(mContext, mSongId, "", "Top10", false);
                                }
                            } else if (mCategoryData.getTitle().equalsIgnoreCase("Trending")) {
                                if (!TextUtils.isEmpty(PreferenceManager.getPinnedPlaylist())) {
                                    Helper.addToPlaylist(mContext, PreferenceManager.getPinnedPlaylist(), mSongId, "Trending");
                                } else {
                                    Helper.showAddToPlaylist(mContext, mSongId, "", "Trending", false);
                                }
                            }
                        }
                    } else {
                        IntentHelper.openSignInScreen(mContext);
                    }
                }
                break;
        }
    }


    private void prepareObjects() {
        // The adapter is constructed with this first, empty list.
        mSongList = new ArrayList<>();

        exploreRecyclerView.setHasFixedSize(true);
        exploreRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mTrackAdapter = new SongsTabAdapter(mContext, mSongList, true, exploreRecyclerView, ExploreTracksActivity.class.getSimpleName(), "Track");
        mTrackAdapter.setHasStableIds(true);
        exploreRecyclerView.setAdapter(mTrackAdapter);

        // Ten shimmer rows of the song-item layout cover the list until a parse method hides them.
        skeletonScreen = Skeleton.bind(exploreRecyclerView)
                .adapter(mTrackAdapter)
                .shimmer(true)
                .angle(10)
                .frozen(false)
                .duration(300)
                .count(10)
                .load(R.layout.layout_shimmer_song_items)
                .show();
        AdView adView = findViewById(R.id.ad_banner_smart);
        BannerAds.setupAdView(adView);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered while resumed and removed in onStop, not onPause, so updates
        // still arrive while the screen is paused but visible.
        registerReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver();
    }

    //region BROADCASTER
    private boolean mReceiversRegistered;

    private void registerReceiver() {
        // Unregistering first stops a repeated onResume without onStop from registering the
        // receiver twice.
        unregisterReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_QUEUED");
        intentFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS");
        intentFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED");
        intentFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_REMOVE");
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadingProgressReceiver, intentFilter);
        mReceiversRegistered = true;
    }

    private void unregisterReceiver() {
        if (mReceiversRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadingProgressReceiver);
            mReceiversRegistered = false;
        }
    }

    // Refreshes the track list when a download's state changes.
    private final BroadcastReceiver mDownloadingProgressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each listed action only redraws rows from the adapter's current data; intent extras
            // are not read.
            switch (intent.getAction()) {
                case "com.ralrorix.android.ACTION_DOWNLOAD_QUEUED":
                case "com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS":
                case "com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED":
                case "com.ralrorix.android.ACTION_DOWNLOAD_REMOVE":
                    mTrackAdapter.notifyDataSetChanged();
            }
        }
    };
    //endregion


}
