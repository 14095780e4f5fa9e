/*
 * Shows a category of albums, and the tracks returned with them, in one list that switches between
 * an album view and a song view. The category comes from a resolved dynamic link, the intent URI
 * or a parcelable "data" extra, and it decides which of three requests fills the list. Tag and
 * genre responses are parsed into holding lists, sorted by a shared static preference and copied
 * into the lists the adapters were built on, with an ad placeholder at every seventh position. A
 * 5-second response guard, a shuffle-play request over the listed albums and a download receiver
 * registered between onResume and onPause complete the screen.
 */
package com.ralrorix.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.ItemRowAlbumDetailAdapter;
import com.ralrorix.android.adapter.SongsTabAdapter;
import com.ralrorix.android.ads.BannerAds;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.MusicCategory;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.LockableBottomSheetBehavior;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.widget.RecyclerView.SwipeController;
import com.ralrorix.android.widget.RecyclerView.SwipeControllerActions;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExploreAlbumsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * TAG is also part of the page-visit analytics event name logged in onCreate.
     */
    private final static String TAG = ExploreAlbumsActivity.class.getSimpleName();
    /**
     * Minimum gap between two list responses; a response that arrives within 5000 ms of the
     * previous one is dropped by the time guards.
     */
    private static final long MIN_DELAY_MS = 5000;
    /**
     * Static, so the chosen order is shared by every instance of this screen and kept for as long
     * as the process lives; values other than 1 to 3 leave the data unsorted.
     */
    private static int sortPreference = 3; // 1.A-Z  2.Z-A  3.Popularity
    /**
     * mContext is the activity itself, which is why the browse error handler can cast it back to
     * BaseActivity.
     */
    private Context mContext = this;
    /**
     * Starts true, so the album adapter is attached first; the two load methods keep it in step
     * with the adapter on screen.
     */
    private boolean isAlbumView = true;
    private RecyclerView recycleViewSongs;
    private TextView btnSwitchAlbumView, btnSwitchSongView;
    private ImageView btnShuffle, btnFilter;
    private MusicCategory mCategoryData;
    private SwipeController swipeController = null;
    private ItemRowAlbumDetailAdapter mAlbumDetailAdapter;
    private SongsTabAdapter mSongRowAdapter;
    /**
     * Time of the last list response that reached a listener, ignored ones included; it starts at
     * zero, so the first response always passes the guard.
     */
    private long mLastResponseTime;
    /**
     * Records whether the download receiver is registered, so unregisterReceiver removes it only
     * once.
     */
    private boolean mReceiversRegistered;
    /**
     * The temp lists hold parsed items without ad placeholders; sortData rebuilds the displayed
     * lists from them, so re-sorting never stacks extra ads.
     */
    private ArrayList<Song> tempSongList = new ArrayList<>();
    private ArrayList<Album> tempAlbumList = new ArrayList<>();
    /**
     * These are the lists handed to the adapters in prepareObjects; they are cleared and refilled
     * in place, never reassigned, and they contain the ad placeholder rows.
     */
    private ArrayList<Song> mSongList = new ArrayList<>();
    private ArrayList<Album> mAlbumList = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context using the stored display language code before the activity is set
        // up.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_explore_album;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // processDeepLink below only attaches a completion listener; that listener calls
        // prepareObjects, which uses the views initViews assigns, so the list is configured only
        // after the link lookup completes.
        super.onCreate(savedInstanceState);

        //Process deeplink and fetch data
        processDeepLink();
        //Initiate views
        initViews();

        BannerAds.setupAdView((AdView) findViewById(R.id.ad_banner_smart), (CardView) findViewById(R.id.ad_view));
        setUpAd();
        InterstitialAdHelper.showAdIfNecessary();

        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void setUpAd() {
        // Premium users get the ad container made INVISIBLE, so it still takes its space in the
        // layout.
        if (PreferenceManager.getPremiumState()) {
            findViewById(R.id.ad_view).setVisibility(View.INVISIBLE);
        } else {
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.ad_view));
            bottomSheetBehavior.setGestureInsetBottomIgnored(true);
            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View view, int i) {
                    if (i == BottomSheetBehavior.STATE_DRAGGING) {
                        // The cast requires the ad_view layout to use LockableBottomSheetBehavior;
                        // the sheet is locked as soon as the user starts dragging it.
                        LockableBottomSheetBehavior bottomSheetBehavior = (LockableBottomSheetBehavior) BottomSheetBehavior.from(findViewById(R.id.ad_view));
                        bottomSheetBehavior.setLocked(true);
                    }
                }

                @Override
                public void onSlide(View view, float v) {
                }
            });
            // An empty playback queue selects the player peek height; any queued track selects the
            // player-with-menu peek height.
            if (QueueManager.getInstance().getCurrentQueueSize() == 0) {
                int peekHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(peekHeight);
            } else {
                int peekHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_with_menu_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(peekHeight);
            }
        }
    }

    //Method to initiate views and variables
    private void initViews() {
        btnSwitchAlbumView = findViewById(R.id.btn_switch_album_view);
        btnSwitchSongView = findViewById(R.id.btn_switch_song_view);
        btnShuffle = findViewById(R.id.btn_shuffle);
        btnFilter = findViewById(R.id.btn_filter);
        // The filter is shown by default; getBrowseAlbumDetails hides it again on the devotional
        // path.
        btnFilter.setVisibility(View.VISIBLE);
        recycleViewSongs = findViewById(R.id.recycle_view_songs);
    }

    //Method to set album list to recycler view
    private void loadAlbumsToRecyclerView() {
        // isAlbumView is set before the adapter swap so later responses and onClick know which
        // list is on screen; the highlighted toggle follows the active view.
        isAlbumView = true;
        btnSwitchAlbumView.setBackground(mContext.getResources().getDrawable(R.drawable.shape_card_primary_fill_stroke_padding));
        btnSwitchSongView.setBackground(mContext.getResources().getDrawable(R.color.transparent));
        recycleViewSongs.setAdapter(mAlbumDetailAdapter);
    }

    //Method to handle deep link
    private void processDeepLink() {
        // The returned instance is not kept; the call is made only for its side effect of creating
        // the analytics instance.
        FirebaseAnalytics.getInstance(App.getInstance());
        // The listener is bound to this activity, so it is dropped if the activity stops before
        // the lookup completes.
        FirebaseDynamicLinks.getInstance().getDynamicLink(this.getIntent()).addOnCompleteListener(this, task -> {
            Uri deepLink = null;
            // A resolved dynamic link takes priority. The raw intent URI is used only when the
            // lookup fails or its result is null, and the "data" extra only when neither yields a link.
            if (task.isSuccessful() && task.getResult() != null) {
                PendingDynamicLinkData pendingDynamicLinkData = task.getResult();
                if (pendingDynamicLinkData != null) {
                    deepLink = pendingDynamicLinkData.getLink();
                }
            } else if (getIntent().getData() != null) {
                deepLink = getIntent().getData();
            }
            // A found link gets a fresh MusicCategory filled from its last path segment, but only
            // for the expected host; a link on another host leaves the category with whatever its
            // constructor gives it.
            if (deepLink != null) {
                mCategoryData = new MusicCategory();
                if (deepLink.getHost().equalsIgnoreCase("www.music-app.example")) {
                    Logger.d("ExploreAlbums deepLink", deepLink);
                    // Known segments map to a fixed title and either a genre code, read later by
                    // getAlbumsByGenre, or the "albums-by-tag-v3" API with a tag; a null segment
                    // is switched on as "" and so reaches the default branch.
                    switch (deepLink.getLastPathSegment() == null ? "" : deepLink.getLastPathSegment()) {
                        case "compilation":
                            mCategoryData.setTitle("Compilation");
                            mCategoryData.setGenre("C");
                            break;
                        case "drama":
                            mCategoryData.setTitle("Drama");
                            mCategoryData.setGenre("DR");
                            break;
                        case "pop":
                            mCategoryData.setTitle("Pop");
                            mCategoryData.setGenre("P");
                            break;
                        case "story-and-dialogue":
                            mCategoryData.setTitle("Story & Dialogue");
                            mCategoryData.setGenre("SD");
                            break;
                        case "movies":
                            mCategoryData.setTitle("Movies");
                            mCategoryData.setGenre("M");
                            break;
                        case "devotional":
                            mCategoryData.setTitle("Devotional");
                            mCategoryData.setGenre("D");
                            break;
                        case "world-music":
                            mCategoryData.setTitle("World Music");
                            mCategoryData.setGenre("WM");
                            break;
                        case "fusion":
                            mCategoryData.setTitle("Fusion");
                            mCategoryData.setGenre("F");
                            break;
                        case "healing-and-therapy":
                            mCategoryData.setTitle("Healing and Therapy");
                            mCategoryData.setGenre("HL");
                            break;
                        case "meditation":
                            mCategoryData.setTitle("Meditation");
                            mCategoryData.setGenre("ME");
                            break;
                        case "relaxation":
                            mCategoryData.setTitle("Relaxation");
                            mCategoryData.setGenre("RX");
                            break;
                        case "yoga":
                            mCategoryData.setTitle("Yoga");
                            mCategoryData.setGenre("Y");
                            break;
                        case "pregnancy":
                            mCategoryData.setTitle("Pregnancy");
                            mCategoryData.setGenre("PR");
                            break;
                        case "mantra":
                            mCategoryData.setTitle("Mantra");
                            mCategoryData.setGenre("MA");
                            break;
                        case "love-songs":
                            mCategoryData.setTitle("Love");
                            mCategoryData.setApi("albums-by-tag-v3");
                            mCategoryData.setTag("Valentines");
                            break;
                        case "children":
                            mCategoryData.setTitle("Kids");
                            mCategoryData.setApi("albums-by-tag-v3");
                            mCategoryData.setTag("Children");
                            break;
                        default:
                            // Unknown segments become a tag request using the segment itself, e.g.
                            // "summer-hits" gives the title "SUMMER HITS" and the tag
                            // "summer-hits".
                            mCategoryData.setTitle(deepLink.getLastPathSegment().replace("-", " ").toUpperCase());
                            mCategoryData.setApi("albums-by-tag-v3");
                            mCategoryData.setTag(deepLink.getLastPathSegment());
                            break;
                    }
                }
            } else if (getIntent() != null) {
                // With no link at all, the category is read from the "data" extra of the launching
                // intent.
                mCategoryData = getIntent().getParcelableExtra("data");
            }
            // prepareObjects runs before the request so the toolbar title and both adapters exist
            // when the response arrives.
            prepareObjects();
            // The tag API wins first, then the devotional browse, whose genre parameter is the
            // category's tag; every other category goes to the genre request.
            if (mCategoryData.getApi().equalsIgnoreCase("albums-by-tag-v3")) {
                getAlbumsByTag();
            } else if (mCategoryData.getApi().equalsIgnoreCase("devotional")) {
                getBrowseAlbumDetails(mCategoryData.getTag());
            } else {
                getAlbumsByGenre();
            }
        });
    }

    //To set on click listeners and set adapters
    private void prepareObjects() {
        // Called only from the link callback, after mCategoryData is set, so the toolbar title can
        // be read from it.
        btnSwitchAlbumView.setOnClickListener(this);
        btnSwitchSongView.setOnClickListener(this);
        btnShuffle.setOnClickListener(this);
        btnFilter.setOnClickListener(this);

        setToolbarWithTitle(mCategoryData.getTitle(), R.drawable.ic_back_arrow_small);
        baseToolbar.setNavigationOnClickListener(v -> onBackPressed());

        recycleViewSongs.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));

        // Both adapters are built on mAlbumList and mSongList, the lists that sortData and the
        // browse response refill in place.
        mAlbumDetailAdapter = new ItemRowAlbumDetailAdapter(mContext, ExploreAlbumsActivity.class.getSimpleName(), mAlbumList, recycleViewSongs);
        mAlbumDetailAdapter.setOrigin("MusicCategory");
        mSongRowAdapter = new SongsTabAdapter(mContext, mSongList, true, recycleViewSongs, ExploreAlbumsActivity.class.getSimpleName(), "MusicCategory");
        // Swipe actions index mSongList by adapter position: the left action inserts that song
        // into the playback queue, with any failure only printed, and the right action opens the
        // add-to-playlist dialog for the song and its album.
        swipeController = new SwipeController(new SwipeControllerActions() {
            @Override
            public void onLeftClicked(int position) {
                try {
                    PlaybackHelper.insertSongToQueue(mSongList.get(position), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRightClicked(int position) {
                Helper.showAddToPlaylist(mContext, mSongList.get(position).getSongId(), mSongList.get(position).getAlbumId(), "SongInfo", false);
            }
        }, mContext);

        // The touch helper is attached to the RecyclerView itself, so the swipe callbacks stay
        // attached whichever adapter is showing.
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);
        itemTouchhelper.attachToRecyclerView(recycleViewSongs);

        // On this first call isAlbumView is still true, so the album view shows until the user
        // switches.
        if (isAlbumView) {
            loadAlbumsToRecyclerView();
        } else {
            loadSongsToRecyclerView();
        }
    }

    //Api to fetch album list
    private void getAlbumsByTag() {
        // Tag request: the selected languages, the category tag and the display language go in
        // "l", "tg" and "lutf", along with the public IP and the country code.
        VolleyRequest<JSONObject> albumDetailRequest = new VolleyRequest<>(ApiHelper.getAlbumListByTag(), JSONObject.class, false);
        albumDetailRequest.putParam("l", PreferenceManager.getSelectedLanguageCodes());
        albumDetailRequest.putParam("tg", mCategoryData.getTag());
        albumDetailRequest.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        albumDetailRequest.putParam("userip", PreferenceManager.getPublicIPAddress());
        albumDetailRequest.putParam("country", PreferenceManager.getUserCountryCode());
        albumDetailRequest.listener(response -> {
            /*************** Time-guarding ******************/
            long now = System.currentTimeMillis();
            // Time guard, shared by all three list requests through mLastResponseTime: the
            // timestamp is replaced before the check, so an ignored response also restarts the
            // window. E.g. after a response at 0 s, one at 3 s is dropped, and one at 6 s is
            // dropped too, since only 3 s passed since the dropped one.
            long previousResponseTime = mLastResponseTime;
            mLastResponseTime = now;
            if (now - previousResponseTime < MIN_DELAY_MS) {
                Logger.d("Too fast: ignored", "API_EXPLORE_ALBUMS_BY_TAG request");
                return;
            }
            /*************** Time-guarding ******************/
            parseAlbumData(response);
        });
        // Errors go to VolleyErrorHandler together with the request; the list on screen is left as
        // it was.
        albumDetailRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, albumDetailRequest, error, true));
        RequestManager.getInstance().addToRequestQueue(albumDetailRequest, "API_EXPLORE_ALBUMS_BY_TAG");
    }

    //Method to set song list to recycler view
    private void loadSongsToRecyclerView() {
        // Mirror of loadAlbumsToRecyclerView; the song adapter lists the tracks that came with the
        // tag or genre response.
        isAlbumView = false;
        btnSwitchAlbumView.setBackground(mContext.getResources().getDrawable(R.color.transparent));
        btnSwitchSongView.setBackground(mContext.getResources().getDrawable(R.drawable.shape_card_primary_fill_stroke_padding));
        recycleViewSongs.setAdapter(mSongRowAdapter);
    }

    //Api for browsing albums for devotional
    public void getBrowseAlbumDetails(String genre) {
        // Results on this path bypass the holding lists and sortData, and the filter button is
        // hidden so the sort sheet cannot be opened here.
        btnFilter.setVisibility(View.GONE);
        VolleyRequest<JSONObject> albumDetailRequest = new VolleyRequest<>(ApiHelper.getBrowseAlbums(), JSONObject.class, false);
        albumDetailRequest.putParam("l", PreferenceManager.getSelectedLanguageCodes());
        albumDetailRequest.putParam("g", genre);
        albumDetailRequest.putParam("sf", "recent");
        albumDetailRequest.putParam("c", "60");
        albumDetailRequest.putParam("p", "1");
        albumDetailRequest.putParam("userip", PreferenceManager.getPublicIPAddress());
        albumDetailRequest.putParam("country", PreferenceManager.getUserCountryCode());
        albumDetailRequest.listener(response -> {
            /*************** Time-guarding ******************/
            long now = System.currentTimeMillis();
            // Same guard as in getAlbumsByTag, on the same shared timestamp.
            long previousResponseTime = mLastResponseTime;
            mLastResponseTime = now;
            if (now - previousResponseTime < MIN_DELAY_MS) {
                Logger.d("Too fast: ignored", "API_EXPLORE_ALBUMS request");
                return;
            }
            /*************** Time-guarding ******************/
            Gson gson = new GsonBuilder().create();
            try {
                // The "album" array replaces mAlbumList directly, with no sorting and no ad
                // placeholders; if the array is missing, the exception comes after the list was
                // cleared, and it is only logged.
                mAlbumList.clear();
                mAlbumList.addAll(gson.fromJson(String.valueOf(response.getJSONArray("album")),
                        new TypeToken<ArrayList<Album>>() {
                        }.getType()));
                // The adapter is attached and refreshed only in album view; in song view the new
                // albums appear on switching back.
                if (isAlbumView) {
                    loadAlbumsToRecyclerView();
                    mAlbumDetailAdapter.notifyDataSetChanged();
                }
                // This path fills no songs, and the song toggle is made invisible.
                btnSwitchSongView.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
        });
        albumDetailRequest.errorListener(error -> {
            ((BaseActivity) mContext).hideLoadingDialog();
            VolleyErrorHandler.handle(mContext, albumDetailRequest, error, true);
        });
        RequestManager.getInstance().addToRequestQueue(albumDetailRequest, "API_EXPLORE_ALBUMS");
    }

    //Method to parse album data
    private void parseAlbumData(JSONObject response) {
        // Parses a tag or genre response: both "album" and "tracks" must be arrays; if either is
        // missing the exception is logged, sortData is never reached and the lists on screen stay
        // as they were.
        final Type listType = new TypeToken<ArrayList<Album>>() {
        }.getType();
        final Type listSongsType = new TypeToken<ArrayList<Song>>() {
        }.getType();
        // The holding lists are cleared first so each response replaces the previous one instead
        // of adding to it.
        tempAlbumList.clear();
        tempSongList.clear();
        Gson gson = new GsonBuilder().create();
        try {
            tempAlbumList.addAll(gson.fromJson(String.valueOf(response.getJSONArray("album")), listType));
            tempSongList.addAll(gson.fromJson(String.valueOf(response.getJSONArray("tracks")), listSongsType));
            // Reattaches the adapter that matches the current view before sortData refills the
            // shared lists and notifies.
            if (isAlbumView) {
                loadAlbumsToRecyclerView();
            } else {
                loadSongsToRecyclerView();
            }
            sortData();
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
    }

    //Api to fetch album list
    private void getAlbumsByGenre() {
        // Same extra parameters as the tag request, except that the genre code goes in "g" in
        // place of the tag, with fixed "svc", "sf", "c" and "p" values.
        VolleyRequest<JSONObject> albumDetailRequest = new VolleyRequest<>(ApiHelper.getAlbumListByCategory(), JSONObject.class, false);
        albumDetailRequest.putParam("l", PreferenceManager.getSelectedLanguageCodes());
        albumDetailRequest.putParam("svc", "just_in");
        albumDetailRequest.putParam("g", mCategoryData.getGenre());
        albumDetailRequest.putParam("sf", "popular");
        albumDetailRequest.putParam("c", "60");
        albumDetailRequest.putParam("p", "1");
        albumDetailRequest.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        albumDetailRequest.putParam("userip", PreferenceManager.getPublicIPAddress());
        albumDetailRequest.putParam("country", PreferenceManager.getUserCountryCode());
        albumDetailRequest.listener(response -> {
            /*************** Time-guarding ******************/
            long now = System.currentTimeMillis();
            // Same guard as in getAlbumsByTag, on the same shared timestamp.
            long previousResponseTime = mLastResponseTime;
            mLastResponseTime = now;
            if (now - previousResponseTime < MIN_DELAY_MS) {
                Logger.d("Too fast: ignored", "API_EXPLORE_ALBUMS_BY_CATEGORY request");
                return;
            }
            /*************** Time-guarding ******************/
            parseAlbumData(response);
        });
        albumDetailRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, albumDetailRequest, error, true));
        RequestManager.getInstance().addToRequestQueue(albumDetailRequest, "API_EXPLORE_ALBUMS_BY_CATEGORY");
    }

    //Method to sort the data in an order specified
    private void sortData() {
        // The displayed lists are cleared, the holding lists sorted in place, copied over and
        // given ad placeholders; the notify calls inside the switch fire while the displayed lists
        // are still empty, and the last two refresh the finished lists.
        mAlbumList.clear();
        mSongList.clear();
        switch (sortPreference) {
            case 1:
                // A-Z and Z-A compare the English album and song names, ignoring case.
                Collections.sort(tempAlbumList, (lhs, rhs) -> lhs.getAlbumNameEn().compareToIgnoreCase(rhs.getAlbumNameEn()));
                Collections.sort(tempSongList, (lhs, rhs) -> lhs.getSongTitleEn().compareToIgnoreCase(rhs.getSongTitleEn()));
                mAlbumDetailAdapter.notifyDataSetChanged();
                mSongRowAdapter.notifyDataSetChanged();
                break;
            case 2:
                Collections.sort(tempAlbumList, (lhs, rhs) -> rhs.getAlbumNameEn().compareToIgnoreCase(lhs.getAlbumNameEn()));
                Collections.sort(tempSongList, (lhs, rhs) -> rhs.getSongTitleEn().compareToIgnoreCase(lhs.getSongTitleEn()));
                mAlbumDetailAdapter.notifyDataSetChanged();
                mSongRowAdapter.notifyDataSetChanged();
                break;
            case 3:
                // Popularity: albums are sorted by getOrder descending, then reversed, giving
                // ascending order with ties in reverse order, e.g. orders 3, 1, 2 sort to 3, 2, 1
                // and end as 1, 2, 3; songs go by monthly count, highest first.
                Collections.sort(tempAlbumList, (lhs, rhs) -> Integer.compare(rhs.getOrder(), lhs.getOrder()));
                Collections.reverse(tempAlbumList);
                Collections.sort(tempSongList, (lhs, rhs) -> Integer.compare(rhs.getMonthlyCount(), lhs.getMonthlyCount()));
                mAlbumDetailAdapter.notifyDataSetChanged();
                mSongRowAdapter.notifyDataSetChanged();
                break;
            default:
                mAlbumDetailAdapter.notifyDataSetChanged();
                mSongRowAdapter.notifyDataSetChanged();
                break;
        }
        mAlbumList.addAll(tempAlbumList);
        mSongList.addAll(tempSongList);
        // A placeholder goes in at each index divisible by 7 while the list grows, so ads sit at
        // 0, 7, 14 and so on, with six items between them. E.g. 10 albums become 12 rows: ad,
        // albums 1 to 6, ad, albums 7 to 10; an empty list gets no ad.
        for (int i = 0; i < mAlbumList.size(); i++) {
            if (i % 7 == 0) {
                Album albumAd = new Album();
                albumAd.setType("AD_LARGE_DYNAMIC");
                mAlbumList.add(i, albumAd);
                mAlbumDetailAdapter.notifyItemChanged(i);
            }
        }
        for (int i = 0; i < mSongList.size(); i++) {
            // Same placement for songs, marked through the song type field.
            if (i % 7 == 0) {
                Song songAd = new Song();
                songAd.setSongType("AD_LARGE_DYNAMIC");
                mSongList.add(i, songAd);
                mSongRowAdapter.notifyItemChanged(i);
            }
        }

        mAlbumDetailAdapter.notifyDataSetChanged();
        mSongRowAdapter.notifyDataSetChanged();
    }

    //Method to show the bottom sheet
    private void showFilterBottomSheet() {
        // The recent and default options are hidden, leaving three; the views with ids
        // action_add_to_playlist and action_add_album_favorites act as the A-Z and Z-A options.
        BottomSheetDialog dialog = new BottomSheetDialog(mContext, R.style.BottomSheetTheme_Transparent);
        View bottomView = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_filter_album, null);
        dialog.setContentView(bottomView);
        dialog.setCanceledOnTouchOutside(true);
        bottomView.findViewById(R.id.filter_recent).setVisibility(View.GONE);
        bottomView.findViewById(R.id.filter_default).setVisibility(View.GONE);
        TextView sortAToZ = bottomView.findViewById(R.id.action_add_to_playlist);
        TextView sortZToA = bottomView.findViewById(R.id.action_add_album_favorites);
        TextView sortByPopularity = bottomView.findViewById(R.id.filter_popular);

        // Highlights the stored preference as the sheet opens.
        updateSelectedState(sortAToZ, sortZToA, sortByPopularity);

        bottomView.findViewById(R.id.action_add_to_playlist).setOnClickListener(v -> {
            // Each option stores its choice in the static field, recolors the options, re-sorts
            // the loaded data with no new request and closes the sheet.
            sortPreference = 1;
            updateSelectedState(sortAToZ, sortZToA, sortByPopularity);
            sortData();
            dialog.dismiss();
        });

        bottomView.findViewById(R.id.action_add_album_favorites).setOnClickListener(v -> {
            sortPreference = 2;
            updateSelectedState(sortAToZ, sortZToA, sortByPopularity);
            sortData();
            dialog.dismiss();
        });

        bottomView.findViewById(R.id.filter_popular).setOnClickListener(v -> {
            sortPreference = 3;
            updateSelectedState(sortAToZ, sortZToA, sortByPopularity);
            sortData();
            dialog.dismiss();
        });

        dialog.show();
    }

    //To handle all on clicks
    @Override
    public void onClick(View v) {
        // Each toggle acts only when the other view is showing, so tapping the active toggle does
        // nothing.
        switch (v.getId()) {
            case R.id.btn_switch_album_view:
                if (!isAlbumView)
                    loadAlbumsToRecyclerView();
                break;
            case R.id.btn_switch_song_view:
                if (isAlbumView)
                    loadSongsToRecyclerView();
                break;
            case R.id.btn_shuffle:
                shufflePlayAlbums();
                break;
            case R.id.btn_filter:
                showFilterBottomSheet();
                break;
        }
    }

    private void shufflePlayAlbums() {
        // Every album in mAlbumList is joined, skipping ad placeholders, e.g. "12,34". An empty
        // album list sends an empty aIds.
        StringBuilder sb = new StringBuilder();
        for (Album a : mAlbumList) {
            if ("AD_LARGE_DYNAMIC".equals(a.getType()))
                continue;
            if (sb.length() != 0)
                sb.append(",");
            sb.append(a.getAlbumId());
        }
        // Sent even when the album list is empty, in which case "aIds" is an empty string.
        VolleyRequest<JSONObject> shuffledTracksRequest = new VolleyRequest<>(ApiHelper.getShuffledSongsForAlbums(), JSONObject.class, true);
        shuffledTracksRequest.putParam("aIds", sb.toString());
        shuffledTracksRequest.putParam("v", "2");
        shuffledTracksRequest.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        shuffledTracksRequest.putParam("userip", PreferenceManager.getPublicIPAddress());
        shuffledTracksRequest.putParam("country", PreferenceManager.getUserCountryCode());
        // A response without a "tracks" array is ignored; otherwise the returned songs go to
        // setShuffleRadioQueueAndPlay, starting at index 0.
        shuffledTracksRequest.listener(response -> {
            Gson gson = new Gson();
            JSONArray songsArray = response.optJSONArray("tracks");
            if (songsArray == null)
                return;
            ArrayList<Song> songArrayList = gson.fromJson(songsArray.toString(), new TypeToken<ArrayList<Song>>() {
            }.getType());
            PlaybackHelper.setShuffleRadioQueueAndPlay(songArrayList, 0);
        });
        RequestManager.getInstance().addToRequestQueue(shuffledTracksRequest, "API_EXPLORE_ALBUMS_SHUFFLED_TRACKS");
    }

    private void updateSelectedState(TextView sortAToZ, TextView sortZToA, TextView sortByPopularity) {
        // All three options are reset to the secondary color before one is accented; a preference
        // outside 1 to 3 accents the popularity option.
        sortAToZ.setTextColor(getResources().getColor(R.color.text_secondary));
        sortZToA.setTextColor(getResources().getColor(R.color.text_secondary));
        sortByPopularity.setTextColor(getResources().getColor(R.color.text_secondary));
        switch (sortPreference) {
            case 1:
                sortAToZ.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case 2:
                sortZToA.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case 3:
                sortByPopularity.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            default:
                sortByPopularity.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
        }
    }

    //Broadcast Receiver to handle download events
    private final BroadcastReceiver mDownloadingProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the four download actions refreshes every row of the song adapter; other
            // actions are ignored.
            switch (intent.getAction()) {
                case "com.ralrorix.android.ACTION_DOWNLOAD_QUEUED":
                case "com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS":
                case "com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED":
                case "com.ralrorix.android.ACTION_DOWNLOAD_REMOVE":
                    mSongRowAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    //On Resume - Register Receivers
    @Override
    public void onResume() {
        // Registration in onResume and removal in onPause limit the receiver to the time the
        // screen is in the foreground.
        super.onResume();
        registerReceiver();
    }

    //On Pause - Unregister Receivers
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    //Method to Register Receivers
    private void registerReceiver() {
        // Attempt to unregister receivers
        unregisterReceiver();

        // Declare the filter to be used on the receiver
        IntentFilter downloadFilter = new IntentFilter();
        // These actions must match the cases in mDownloadingProgressReceiver; registration goes
        // through LocalBroadcastManager, so only broadcasts sent that way within the app reach it.
        downloadFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_QUEUED");
        downloadFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS");
        downloadFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED");
        downloadFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_REMOVE");

        // Attach receivers and listeners
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDownloadingProgressReceiver, downloadFilter);
        // The flag is set only after registering, so the next unregisterReceiver call, including
        // the one at the start of this method, removes the receiver exactly once.
        mReceiversRegistered = true;
    }

    //Method to unregister receivers
    private void unregisterReceiver() {
        // The flag lets this run before any registration, as registerReceiver does, and makes a
        // second call do nothing.
        if (mReceiversRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDownloadingProgressReceiver);
            mReceiversRegistered = false;
        }
    }
}
