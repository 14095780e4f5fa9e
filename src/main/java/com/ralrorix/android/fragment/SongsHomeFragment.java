/*
 * Shows a songs screen with three tabs: trending tracks, friends' tracks and a collection of
 * trending tags. Each tab has its own RecyclerView, and the active one is chosen by the
 * isNowPlayling, isFriendsTrack and isCollectionTrack flags together with REFRESH_TAB. Each tab's
 * data comes from a Volley request whose JSON is parsed with Gson, and ad placeholder rows are
 * spliced into the result before the list is handed to its adapter. Swiping a trending row either
 * adds the song to the playback queue or opens add-to-playlist. A local download broadcast
 * receiver, registered in onResume and removed in onPause, redraws the trending list. The root
 * view is inflated only once and then reused, so the loaded lists and tab state outlive view
 * recreation.
 */
package com.ralrorix.android.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.AddFriendsActivity;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.adapter.SongsTabAdapter;
import com.ralrorix.android.adapter.SongsTabFriendsAdapter;
import com.ralrorix.android.adapter.TrendingTagsListAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.data.Tab;
import com.ralrorix.android.data.TrendingTag;
import com.ralrorix.android.db.PlayerQueueDbHelper;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.AnimationHelper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.SessionManager;
import com.ralrorix.android.utils.ToastHelper;
import com.ralrorix.android.widget.DrawableSupportButton;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;
import com.ralrorix.android.widget.RecyclerView.BottomSheetListView;
import com.ralrorix.android.widget.RecyclerView.SwipeController;
import com.ralrorix.android.widget.RecyclerView.SwipeControllerActions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that tab, filter, shuffle, refresh and invite clicks all go
 * through one switch in onClick.
 */
public class SongsHomeFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = SongsHomeFragment.class.getSimpleName();

    /**
     * Cached view hierarchy. onCreateView inflates and loads data only while this is null, so
     * later calls return the same views with their current contents.
     */
    private View rootView;
    /**
     * Set in onAttach and cast to BaseActivity in several places to show or hide the loading
     * dialog, so the host must be a BaseActivity or those casts throw ClassCastException.
     */
    private Context mContext;
    private RecyclerView mRecyclerView, mCollectionRecyclerView, mFriendRecyclerView;
    private DrawableSupportButton btnInviteFriend;
    private AppCompatTextView tvInviteFriend;
    private ImageView imgInviteDefault, ivShuffle, ivFilter;
    private MaterialButton tvRefresh;
    private ConstraintLayout refreshLay, emptyScreen;
    private TextView tvNowPlaying, tvCollection, tvFriends;
    /**
     * Trending rows with ad placeholders mixed in. A full reload points this field at a newly
     * parsed list, which is why the adapter then receives it through setData.
     */
    private ArrayList<Song> mSongsWithAdArrayList;
    /**
     * Friends' rows with ad placeholders, replaced on each friends fetch in the same way as the
     * trending list.
     */
    private ArrayList<Song> mSongsFriendArrayList;
    private ArrayList<TrendingTag> mTrendingList;
    private SongsTabAdapter songsTabAdapter;
    private TrendingTagsListAdapter mTrendingListAdapter;
    private SongsTabFriendsAdapter hotTabFriendAdapter;
    /**
     * Guards unregisterReceiver so that LocalBroadcastManager is asked to unregister only after a
     * matching register.
     */
    private boolean mReceiversRegistered;
    /**
     * Kept so the previous listener can be removed before a new one is added; otherwise each
     * reload would stack another listener on the same RecyclerView.
     */
    private RecyclerView.OnScrollListener nowPlayScrollListener, friendsScrollListener;
    /**
     * Rounded-up page count from the server's totalItems divided by itemsCount. For example, 101
     * items at 50 per page gives 2.02, which rounds up to 3.
     */
    private int pageTotalCount = 1;
    /**
     * Sent as the page parameter only when getAllSongsList runs with isLoadMore true; full reloads
     * always request page 1.
     */
    private int pageCurrentCount = 1;
    /**
     * Page size sent as the count parameter and used as the divisor for pageTotalCount.
     */
    private int itemsCount = 50;
    private SwipeController swipeController = null;
    /**
     * Created in onCreateView before getAllWidgets posts a delayed callback on it. onDetach clears
     * it and sets it to null.
     */
    private Handler handler;
    /**
     * The value "all" (compared case-insensitively) means no genre parameter is sent. Any other
     * value is sent as the genre parameter on trending and friends requests.
     */
    private String filterGenre = "all";
    /**
     * Row index of the chosen entry in the genre bottom sheet. It is used only to colour that row;
     * 0 is the synthetic "All" entry.
     */
    int selectedFilterPos = 0;

    /**
     * Delay before the first setRefreshBtn check: 60 * 1000 = 60000 ms.
     */
    private long time = 60 * 1000; //1min(60000)
    /**
     * Tab flags. Every tab switch (now playing, friends, collection) assigns all three, so exactly
     * one is true after any switch. Trending is the starting tab.
     */
    private boolean isNowPlayling = true;
    private boolean isFriendsTrack = false, isCollectionTrack = false;
    /**
     * Active tab id for refresh-button logic: NOW_PLAYING_TAB, FRIENDS_TAB, or 3 for the
     * collection tab. The button can be visible only while this equals NOW_PLAYING_TAB.
     */
    private int REFRESH_TAB = 1;
    public static final int NOW_PLAYING_TAB = 1, FRIENDS_TAB = 2;
    /**
     * Read from the boolean "id" argument. When true, the fragment opens on the collection tab
     * instead of loading trending tracks.
     */
    private boolean fromForYouPage = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A missing "id" key leaves fromForYouPage false, because Bundle.getBoolean returns false
        // by default.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fromForYouPage = getArguments().getBoolean("id");
        }
    }

    /**
     * Static, so the highlighted option in showFilterBottomSheet is shared by every instance of
     * this fragment. 1, 2 and 3 map to movies, devotional and compilations.
     */
    private static int sortPreference = 1;

    SwipeRefreshLayout swipeView;

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // One-time setup. The handler must exist before getAllWidgets runs, because getAllWidgets
        // posts the delayed refresh-button check on it. bindWidgetsWithAnEvent must run before any
        // data load, because the loads write to the lists and adapters it creates.
        if (rootView == null) {
            handler = new Handler();
            rootView = layoutInflater.inflate(R.layout.fragment_songs_home, null);
            getAllWidgets();
            bindWidgetsWithAnEvent();
            if (fromForYouPage) {
                setUpCollectionTab();
            } else {
                // The first trending load requests page 1 and is skipped entirely when there is no
                // network; pull-to-refresh or a tab click loads it later.
                if (MyMethod.isNetworkAvailable())
                    getAllSongsList(false, filterGenre);
            }
            EventHelper.eventContentHomeViewed("Songs");
            EventHelper.eventContentType("RALRORIX_TAB_SONGS", "TrendingDefault");
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause, so download broadcasts reach the list only
        // while the fragment is resumed.
        registerReceiver();
    }

    private void registerReceiver() {
        // Unregisters first so that a repeated registration cannot attach the same receiver twice.
        unregisterReceiver();

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_QUEUED");
        intentFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS");
        intentFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED");
        intentFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_REMOVE");
        // Depends on mContext, which onAttach sets before onResume can run.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDownloadingProgressReceiver, intentFilter);
        mReceiversRegistered = true;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    private void unregisterReceiver() {
        if (mReceiversRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDownloadingProgressReceiver);
            mReceiversRegistered = false;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Unlike the guarded body of onCreateView, this runs every time a view is created, so the
        // rating prompt and page-visit event fire on each recreation.
        super.onViewCreated(view, savedInstanceState);
        IntentHelper.openRatingScreen(mContext, "PlayCount");
        FirebaseHelper.logEvent("FE_SongsHomeFragment", "PAGE_VISIT");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the pending delayed setRefreshBtn so it cannot touch views after the fragment
        // leaves its host.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Looks up the views, routes clicks to onClick, sets up pull-to-refresh and schedules the
     * refresh-button check. It leaves only the trending list visible, matching the initial
     * isNowPlayling state.
     */
    private void getAllWidgets() {
        mRecyclerView = rootView.findViewById(R.id.item_recycler_view);
        mCollectionRecyclerView = rootView.findViewById(R.id.item_trending_list_rv);
        mFriendRecyclerView = rootView.findViewById(R.id.item_recycler_view_friends);
        btnInviteFriend = rootView.findViewById(R.id.btn_invite_friends);
        tvInviteFriend = rootView.findViewById(R.id.tv_invite_friends);
        imgInviteDefault = rootView.findViewById(R.id.img_invite_default);
        tvRefresh = rootView.findViewById(R.id.tv_refresh);
        refreshLay = rootView.findViewById(R.id.refresh_lay);
        ivShuffle = rootView.findViewById(R.id.iv_shuffle);
        ivFilter = rootView.findViewById(R.id.iv_filter);
        tvNowPlaying = rootView.findViewById(R.id.tv_now_playing);
        tvCollection = rootView.findViewById(R.id.tv_collection_tab);
        emptyScreen = rootView.findViewById(R.id.empty_screen);
        tvFriends = rootView.findViewById(R.id.tv_friend_tab);
        // Runs the exit animation, whose start callback hides the refresh button, so it begins
        // hidden.
        animateRefreshBtn(false);
        ivShuffle.setOnClickListener(this);
        ivFilter.setOnClickListener(this);
        tvNowPlaying.setOnClickListener(this);
        tvFriends.setOnClickListener(this);
        tvCollection.setOnClickListener(this);
        tvRefresh.setOnClickListener(this);
        swipeView = rootView.findViewById(R.id.swipe);
        swipeView.setColorSchemeResources(R.color.colorAccent);
        swipeView.setEnabled(true);
        swipeView.setOnRefreshListener(this::refresh);
        // After 60000 ms, setRefreshBtn shows the button only if the stored preference allows it
        // and the trending tab is active.
        handler.postDelayed(this::setRefreshBtn, time); //refresh button after 1min
        visibleEmptyScreen(false);
        btnInviteFriend.setOnClickListener(this);
        mRecyclerView.setVisibility(View.VISIBLE);
        mCollectionRecyclerView.setVisibility(View.INVISIBLE);
        mFriendRecyclerView.setVisibility(View.INVISIBLE);
    }

    /**
     * With true, the empty screen shows and both shuffle and filter are hidden. With false, the
     * empty screen hides and filter is shown, but shuffle's visibility is left unchanged. In both
     * cases the refresh button becomes GONE.
     */
    private void visibleEmptyScreen(boolean visibility) {
        if (visibility) {
            emptyScreen.setVisibility(View.VISIBLE);
            ivShuffle.setVisibility(View.INVISIBLE);
            ivFilter.setVisibility(View.INVISIBLE);
        } else {
            emptyScreen.setVisibility(View.INVISIBLE);
            ivFilter.setVisibility(View.VISIBLE);
        }
        tvRefresh.setVisibility(View.GONE);
    }

    /**
     * With true, the entry animation calls setRefreshBtn as it starts, so the final visibility
     * still depends on the preference and the tab. With false, the exit animation hides the button
     * at its start.
     */
    private void animateRefreshBtn(boolean visibility) {
        if (visibility) {
            AnimationHelper.topEntry(mContext, tvRefresh, 500, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    setRefreshBtn();
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            AnimationHelper.topExit(mContext, tvRefresh, 500, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    tvRefresh.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Applies only on the trending tab. It compares only the minute and second fields of the
     * current time with the last stored show time, so any hour or day matches. For example, last
     * 10:05:30 and now 14:05:30 hides the button and clears the session flag. Now 10:06:00 shows
     * the button and stores the time, but only while the session flag is set. On other tabs it
     * sets the session flag and hides the button.
     */
    private void visibleHideRefreshBtn() {
        if (NOW_PLAYING_TAB == REFRESH_TAB) {
            Calendar calendarLast = Calendar.getInstance();
            calendarLast.setTimeInMillis(PreferenceManager.getRefreshLastShownTime());
            Calendar calendarCurrent = Calendar.getInstance();
            if (calendarCurrent.get(Calendar.MINUTE) == calendarLast.get(Calendar.MINUTE)
                    && calendarCurrent.get(Calendar.SECOND) == calendarLast.get(Calendar.SECOND)) {
                SessionManager.setRefreshSession(false);
                tvRefresh.setVisibility(View.INVISIBLE);
                Logger.e("shown time Current", DateFormat.format("h:mm aa", calendarLast));
            } else {
                if (SessionManager.getRefreshSession()) {
                    PreferenceManager.setRefreshLastShownTime(calendarCurrent.getTimeInMillis());
                    tvRefresh.setVisibility(View.VISIBLE);
                } else {
                    tvRefresh.setVisibility(View.INVISIBLE);
                }
            }
            Logger.e("shown time Last", DateFormat.format("h:mm aa", calendarLast));
        } else {
            SessionManager.setRefreshSession(true);
            tvRefresh.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Clearing the refresh preference makes later setRefreshBtn calls hide the button. The spinner
     * is dismissed after a fixed 1000 ms, whether or not the request has finished. Only the
     * trending or friends list is reloaded; the collection tab just hides the empty screen.
     */
    private void refresh() {
        PreferenceManager.storeRefreshButtonPreference(false);
        swipeView.setRefreshing(true);
        Logger.d("SwipeRefreshLayout", "OnRefresh");
        new Handler().postDelayed(() -> swipeView.setRefreshing(false), 1000);
        if (isNowPlayling) {
            getAllSongsList(false, filterGenre);
        } else if (isFriendsTrack)
            getFriendsTracksList(filterGenre);
        if (isCollectionTrack) {
            visibleEmptyScreen(false);
        }
        // Always scrolls the trending RecyclerView, even when another tab is active.
        mRecyclerView.smoothScrollToPosition(0);
    }

    /**
     * Loads trending tracks. With isLoadMore true, page pageCurrentCount is appended. With
     * false, page 1 replaces the list and ad rows are inserted.
     */
    private void getAllSongsList(final boolean isLoadMore, String filterGenre) {
        // Parameters are language codes, display language, public IP and country, plus an optional
        // genre, the page size and the page number.
        VolleyRequest volleyRequest = new VolleyRequest<>(ApiHelper.getTrendingDetailsAPI(), String.class, true);
        volleyRequest.putParam("l", PreferenceManager.getSelectedLanguageCodes());
        volleyRequest.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        volleyRequest.putParam("userip", PreferenceManager.getPublicIPAddress());
        volleyRequest.putParam("country", PreferenceManager.getUserCountryCode());
        if (!filterGenre.equalsIgnoreCase("all"))
            volleyRequest.putParam("g", filterGenre);
        volleyRequest.putParam("c", "" + itemsCount); //count
        if (!isLoadMore) //page
            volleyRequest.putParam("p", "1"); //page
        else
            volleyRequest.putParam("p", "" + pageCurrentCount); //page
        volleyRequest.putParam("userip", PreferenceManager.getPublicIPAddress());

        volleyRequest.listener((Response.Listener<String>) response -> {
            try {
                if (response != null) {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing or empty totalItems leaves pageTotalCount at its previous value.
                    // The division is done in float before rounding up, so 120 items gives 2.4 and
                    // then 3.
                    if (jsonObject.has("totalItems") && !TextUtils.isEmpty(jsonObject.getString("totalItems"))) {
                        pageTotalCount = (int) Math.ceil(Float.parseFloat(jsonObject.getString("totalItems")) / itemsCount);
                    }
                    Gson gson = new GsonBuilder().create();
                    if (isLoadMore) {

                        // Appended pages get no ad rows; ads are inserted only on a full reload.
                        mSongsWithAdArrayList.addAll(gson.fromJson(String.valueOf(jsonObject.getJSONArray("tracks")), new TypeToken<ArrayList<Song>>() {
                        }.getType()));
                        songsTabAdapter.notifyDataSetChanged();
                        setRefreshBtn();
                    } else {
                        // The field is then pointed at the freshly parsed list, which the ad loop
                        // mutates before setData hands it to the adapter.
                        mSongsWithAdArrayList.clear();
                        mSongsWithAdArrayList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("tracks")), new TypeToken<ArrayList<Song>>() {
                        }.getType());
                        // Inserting at i shifts later tracks down, and size() is re-read on every
                        // pass, so ads land at rows 0, 7, 14 and so on, each followed by six
                        // tracks. For example, 10 tracks T0..T9 become ad, T0..T5, ad, T6..T9,
                        // with 12 rows in total. An empty list gets no ad rows.
                        for (int i = 0; i < mSongsWithAdArrayList.size(); i++) {
                            //insert an ad item at every seventh position
                            if (i % 7 == 0) {
                                Song ad = new Song();
                                ad.setSongType("AD_LARGE_DYNAMIC");
                                mSongsWithAdArrayList.add(i, ad);
                            }
                        }
                        songsTabAdapter.setData(mSongsWithAdArrayList);
                    }

                    // Re-attached after every successful parse; attachLoadMoreListener removes the
                    // previous listener first.
                    attachLoadMoreListener("nowPlayTab");
                } else {
                    ((BaseActivity) mContext).hideLoadingDialog();
                }
            } catch (Exception e) {
                ((BaseActivity) mContext).hideLoadingDialog();
                Logger.writeExceptionFile(e);
            }
        });
        // HTTP and network failures are passed to VolleyErrorHandler; only parse failures reach
        // the catch block above.
        volleyRequest.errorListener(error -> {
            VolleyErrorHandler.handle(mContext, volleyRequest, error, true);
        });
        RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_SONGS_TAB_TRENDING");
    }

    /**
     * Visible only when the stored refresh preference is true and REFRESH_TAB is the trending tab;
     * every other combination hides the button.
     */
    private void setRefreshBtn() {
        if (PreferenceManager.getRefreshButtonPreference()) {
            if (NOW_PLAYING_TAB == REFRESH_TAB) {
                tvRefresh.setVisibility(View.VISIBLE);
            } else {
                tvRefresh.setVisibility(View.INVISIBLE);
            }
        } else {
            tvRefresh.setVisibility(View.INVISIBLE);
        }
    }

    private void getFriendsTracksList(String filterGenre) {
        ((BaseActivity) mContext).showLoadingDialog(true);
        // The loading dialog shown just before this is hidden again in
        // parseTrendingFriendTabDetails or by its catch block. The request sends no page or count
        // parameters.
        VolleyRequest volleyRequest = new VolleyRequest<>(ApiHelper.getTrendingFreindsDetails(), String.class, false);
        // The value from getRalrorixGuid is sent under the "ip" key, separate from the "userip"
        // parameter.
        volleyRequest.putParam("ip", PreferenceManager.getRalrorixGuid());
        if (!filterGenre.equalsIgnoreCase("all"))
            volleyRequest.putParam("g", filterGenre);
        volleyRequest.putParam("userip", PreferenceManager.getPublicIPAddress());
        volleyRequest.putParam("country", PreferenceManager.getUserCountryCode());
        volleyRequest.listener((Response.Listener<String>) this::parseTrendingFriendTabDetails);
        volleyRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, volleyRequest, error, false));
        RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_SONGS_TAB_FRIENDS_SONGS");
    }

    /**
     * A "tracks" key replaces the list and shows the empty screen when it has zero tracks. An
     * "empty" key clears the list and loads its image URL into the invite image, with a drawable
     * used on load failure; the empty screen shows only for a non-empty URL. A null response goes
     * straight to the empty screen.
     */
    private void parseTrendingFriendTabDetails(final String response) {
        if (response != null) {
            Song addAdviewItem;
            try {
                ((BaseActivity) mContext).hideLoadingDialog();
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("tracks")) {
                    mFriendRecyclerView.setVisibility(View.VISIBLE);
                    mSongsFriendArrayList.clear();
                    try {
                        Gson gson = new GsonBuilder().create();
                        // If Gson throws here, the inner catch leaves the field holding the list
                        // that was just cleared, and the empty-screen state is left unchanged.
                        mSongsFriendArrayList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("tracks")), new TypeToken<ArrayList<Song>>() {
                        }.getType());
                        // The empty check uses the track count before ad rows are added, so zero
                        // tracks shows the empty screen instead of an ad-only list.
                        if (mSongsFriendArrayList.size() > 0)
                            visibleEmptyScreen(false);
                        else
                            visibleEmptyScreen(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (jsonObject.has("empty")) {
                    mSongsFriendArrayList.clear();
                    String url = jsonObject.optString("empty");
                    if (!TextUtils.isEmpty(url)) {
                        GlideApp.with(mContext).load(url).error(R.drawable.img_friends_activity_default).into(imgInviteDefault);
                        visibleEmptyScreen(true);
                    }
                }
                // Uses the same every-seventh-row ad insertion as the trending list, starting at
                // row 0.
                for (int i = 0; i < mSongsFriendArrayList.size(); i++) {
                    //insert an ad item at every seventh position
                    if (i % 7 == 0) {
                        addAdviewItem = new Song();
                        addAdviewItem.setSongType("AD_LARGE_DYNAMIC");
                        mSongsFriendArrayList.add(i, addAdviewItem);
                    }
                }
                hotTabFriendAdapter.setData(mSongsFriendArrayList);
                attachLoadMoreListener("friendsTab");
                hotTabFriendAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                ((BaseActivity) mContext).hideLoadingDialog();
                Logger.writeExceptionFile(e);
            }
        } else
            visibleEmptyScreen(true);
    }

    /**
     * Despite the name, neither listener requests another page. When a scroll state change finds
     * that the list cannot scroll further down (direction 1), the listener adds bottom padding,
     * and the trending listener also re-checks the refresh button. Any other tabName does nothing.
     */
    private void attachLoadMoreListener(String tabName) {
        switch (tabName) {
            case "nowPlayTab":
                if (nowPlayScrollListener != null)
                    mRecyclerView.removeOnScrollListener(nowPlayScrollListener);
                nowPlayScrollListener = new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView view, int scrollState) {
                        super.onScrollStateChanged(view, scrollState);
                        if (!view.canScrollVertically(1)) {
                            setBottomPadding(view);
                            setRefreshBtn();
                        }
                    }
                };
                mRecyclerView.addOnScrollListener(nowPlayScrollListener);
                break;
            case "friendsTab":
                if (friendsScrollListener != null)
                    mFriendRecyclerView.removeOnScrollListener(friendsScrollListener);
                friendsScrollListener = new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView view, int scrollState) {
                        super.onScrollStateChanged(view, scrollState);
                        if (!view.canScrollVertically(1)) {
                            setBottomPadding(view);
                        }
                    }
                };
                mFriendRecyclerView.addOnScrollListener(friendsScrollListener);
                break;
        }
    }

    /**
     * Premium users get padding for the player and menu peek height; others get the taller
     * ad-plus-player height. The left, top and right padding are reset to 0.
     */
    private void setBottomPadding(RecyclerView recyclerView) {
        if (PreferenceManager.getPremiumState())
            recyclerView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.bottom_sheet_player_with_menu_peek_height));
        else
            recyclerView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.bottom_sheet_ad_with_player_menu_peek_height));
    }

    /**
     * Loads the collection tab's tags with the same language and location parameters and the same
     * ad-row pattern as the trending tracks, using TrendingTag.setType for the ad marker.
     */
    private void getCollectionCategoryList() {
        VolleyRequest volleyRequest = new VolleyRequest<>(ApiHelper.getTrendingList(), String.class, true);
        volleyRequest.putParam("l", PreferenceManager.getSelectedLanguageCodes());
        volleyRequest.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        volleyRequest.putParam("userip", PreferenceManager.getPublicIPAddress());
        volleyRequest.putParam("country", PreferenceManager.getUserCountryCode());

        volleyRequest.listener((Response.Listener<String>) response -> {
            try {
                if (response != null) {
                    JSONObject jsonObject = new JSONObject(response);
                    // Clears the previous tag list before the field is replaced by the parsed
                    // "tags" array; a missing "tags" key throws into the catch below.
                    mTrendingList.clear();
                    Gson gson = new GsonBuilder().create();
                    mTrendingList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("tags")), new TypeToken<ArrayList<TrendingTag>>() {
                    }.getType());

                    for (int i = 0; i < mTrendingList.size(); i++) {
                        //insert an ad item at every seventh position
                        if (i % 7 == 0) {
                            TrendingTag ad = new TrendingTag();
                            ad.setType("AD_LARGE_DYNAMIC");
                            mTrendingList.add(i, ad);
                        }
                    }
                    mTrendingListAdapter.setData(mTrendingList);
                } else {
                    ((BaseActivity) mContext).hideLoadingDialog();
                }
            } catch (Exception e) {
                ((BaseActivity) mContext).hideLoadingDialog();
                Logger.writeExceptionFile(e);
            }
        });
        volleyRequest.errorListener(error -> {
            VolleyErrorHandler.handle(mContext, volleyRequest, error, true);
        });
        RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_COLLECTION_LIST");
    }


    /**
     * Creates the trending and friends lists and adapters once per inflated view, and attaches
     * swipe actions to the trending list only. The collection adapter is created separately, each
     * time setUpCollectionTab runs.
     */
    private void bindWidgetsWithAnEvent() {
        mSongsWithAdArrayList = new ArrayList<>();
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        // Receives isNowPlayling's value at construction. That value is true here, because this
        // runs before any tab switch, including the collection switch made for fromForYouPage.
        songsTabAdapter = new SongsTabAdapter(mContext, mSongsWithAdArrayList, isNowPlayling, mRecyclerView,
                SongsHomeFragment.class.getSimpleName(), "songs");
        mRecyclerView.setAdapter(songsTabAdapter);

        mSongsFriendArrayList = new ArrayList<>();
        mFriendRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        hotTabFriendAdapter = new SongsTabFriendsAdapter(mContext, mSongsFriendArrayList, mFriendRecyclerView);
        mFriendRecyclerView.setAdapter(hotTabFriendAdapter);

        // Swipe positions index mSongsWithAdArrayList directly, and that list includes the ad
        // placeholder rows.
        swipeController = new SwipeController(new SwipeControllerActions() {
            @Override
            public void onLeftClicked(int position) {
                try {
                    Song song = mSongsWithAdArrayList.get(position);
                    PreferenceManager.setVideoAdReadyStatus(false);
                    if (PreferenceManager.getVideoAdReadyStatus()) {
                        ArrayList<Song> items = new ArrayList<>();
                        items.add(song);
                        IntentHelper.openImAdActivity(0, items);
                    } else {
                        // Builds the queue database row. followers is stored empty, and labelId
                        // and labelName reuse the album id and name.
                        final ContentValues values = new ContentValues();
                        values.put("isliveNowplaying", 0);
                        values.put("hasHls", song.getHlsState());
                        values.put("songId", song.getId());
                        values.put("songName", song.getSongTitle());
                        values.put("songNameEn", song.getSongTitleEn());
                        values.put("albumID", song.getAlbumId());
                        values.put("albumName", song.getAlbumName());
                        values.put("albumNameEn", song.getAlbumNameEn());
                        values.put("artists", song.getArtist());
                        values.put("artistsEn", song.getArtistEn());
                        values.put("lyricist", song.getLyricist());
                        values.put("lyricistEn", song.getLyricistEn());
                        values.put("music", song.getMusic());
                        values.put("musicEn", song.getMusicEn());
                        values.put("singers", song.getSingers());
                        values.put("singersEn", song.getSingersEn());
                        values.put("mediaURL", song.getMediaUrl());
                        values.put("albumArt", song.getAlbumArt());
                        values.put("duration", song.getDuration());
                        values.put("followers", "");
                        values.put("language", song.getLanguage());
                        values.put("labelId", song.getAlbumId());
                        values.put("labelName", song.getAlbumName());
                        // A song with no source is tagged as "track", with its own song id as
                        // source id. The Song object itself is updated so the in-memory queue
                        // entry matches the stored row.
                        if (!TextUtils.isEmpty(song.getSource())) {
                            values.put("source", song.getSource());
                        } else {
                            values.put("source", "track");
                            song.setSource("track");
                            song.setSourceId(song.getSongId());
                        }
                        values.put("sourceId", song.getSourceId());

                        // Runs on the thread pool. It removes the song's id from the database and
                        // the queue manager before inserting it into both, and the toast is posted
                        // back to the UI thread.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                PlayerQueueDbHelper dbHandler = new PlayerQueueDbHelper();
                                dbHandler.removeSongFromQueue(song.getId());
                                QueueManager.getInstance().deleteSong(song);
                                dbHandler.insertSong(values);
                                QueueManager.getInstance().addSongToQueue(song, false);
                                ((BaseActivity) mContext).runOnUiThread(() -> ToastHelper.showShort(App.getInstance(), "Track added to Queue"));
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        // For logged-in users the song is also sent to the server queue straight
                        // away, without waiting for the background insert.
                        if (PreferenceManager.isUserLoggedIn()) {
                            PlaybackHelper.sendSongToUserQueue(song, song.getSongId());
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the left action, including an out-of-range position, is
                    // only printed, so the swipe has no visible effect.
                    e.printStackTrace();
                }
            }

            @Override
            public void onRightClicked(int position) {
                // Unlike the left action, this has no try/catch, so an invalid position throws.
                Helper.showAddToPlaylist(mContext, mSongsWithAdArrayList.get(position).getSongId(), mSongsWithAdArrayList.get(position).getAlbumId(), "SongInfo", false);
            }
        }, mContext);

        // Only mRecyclerView gets swipe handling; friends and collection rows do not respond to
        // swipes.
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);
        itemTouchhelper.attachToRecyclerView(mRecyclerView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_invite_friends:
                // Logged-in users open AddFriendsActivity with SEEALL set to false; everyone else
                // is sent to sign-in.
                if (PreferenceManager.isUserLoggedIn()) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("SEEALL", false);
                    Intent intent = new Intent(mContext, AddFriendsActivity.class);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                } else {
                    IntentHelper.openSignInScreen(mContext);
                }
                break;

            case R.id.tv_refresh:
                // refresh clears the button preference, so the following setRefreshBtn hides the
                // button. The exit animation then keeps it hidden.
                SessionManager.setRefreshSession(false);
                refresh();
                setRefreshBtn();
                tvRefresh.setVisibility(View.INVISIBLE);
                animateRefreshBtn(false);
                visibleEmptyScreen(false);
                break;

            case R.id.iv_filter:
                setupFilterBottomSheet();
                break;
            case R.id.iv_shuffle:
                // Shuffles the current tab's list in place, ad rows included, before
                // queueing it.
                ArrayList<Song> shuffleList = isFriendsTrack ? mSongsFriendArrayList : mSongsWithAdArrayList;
                // On the collection tab isFriendsTrack is false, so it is the trending list that
                // gets shuffled and queued.
                Collections.shuffle(shuffleList);
                PlaybackHelper.insertSongsToQueue(shuffleList, "track", true);
                break;

            case R.id.tv_collection_tab:
                setUpCollectionTab();
                break;

            case R.id.tv_now_playing:
                // Switches to trending: hides the invite views, shows only the trending list and
                // reloads page 1 with the current genre filter.
                EventHelper.eventContentType("RALRORIX_TAB_SONGS", "NowPlaying");
                isNowPlayling = true;
                REFRESH_TAB = NOW_PLAYING_TAB;
                isFriendsTrack = false;
                isCollectionTrack = false;
                btnInviteFriend.setVisibility(View.INVISIBLE);
                tvInviteFriend.setVisibility(View.INVISIBLE);
                imgInviteDefault.setVisibility(View.INVISIBLE);
                refreshLay.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
                mCollectionRecyclerView.setVisibility(View.GONE);
                mFriendRecyclerView.setVisibility(View.GONE);
                tvNowPlaying.setBackground(mContext.getResources().getDrawable(R.drawable.shape_card_primary_fill_stroke_padding));
                tvCollection.setBackground(mContext.getResources().getDrawable(R.color.transparent));
                tvFriends.setBackground(mContext.getResources().getDrawable(R.color.transparent));
                getAllSongsList(false, filterGenre);
                setRefreshBtn();
                break;

            case R.id.tv_friend_tab:
                EventHelper.eventContentType("RALRORIX_TAB_SONGS", "FriendsActivity");
                isNowPlayling = false;
                REFRESH_TAB = FRIENDS_TAB;
                isFriendsTrack = true;
                isCollectionTrack = false;
                // Setting the session flag means visibleHideRefreshBtn will allow the button once
                // trending is active again.
                SessionManager.setRefreshSession(true);
                visibleEmptyScreen(false);
                mRecyclerView.setVisibility(View.GONE);
                mCollectionRecyclerView.setVisibility(View.GONE);
                mFriendRecyclerView.setVisibility(View.VISIBLE);
                refreshLay.setVisibility(View.VISIBLE);
                // Must come after visibleEmptyScreen(false), which had just made the filter
                // visible; the friends tab shows shuffle instead.
                ivFilter.setVisibility(View.GONE);
                ivShuffle.setVisibility(View.VISIBLE);
                tvRefresh.setVisibility(View.GONE);
                tvNowPlaying.setBackground(mContext.getResources().getDrawable(R.color.transparent));
                tvCollection.setBackground(mContext.getResources().getDrawable(R.color.transparent));
                tvFriends.setBackground(mContext.getResources().getDrawable(R.drawable.shape_card_primary_fill_stroke_padding));

                // Logged-out users are sent to sign-in and shown the invite prompt, and the
                // refresh layout is hidden. The later setRefreshBtn hides the button because
                // REFRESH_TAB is now FRIENDS_TAB.
                if (PreferenceManager.isUserLoggedIn()) {
                    getFriendsTracksList(filterGenre);
                } else {
                    IntentHelper.openSignInScreen(mContext);
                    btnInviteFriend.setVisibility(View.VISIBLE);
                    tvInviteFriend.setVisibility(View.VISIBLE);
                    imgInviteDefault.setVisibility(View.VISIBLE);
                    refreshLay.setVisibility(View.INVISIBLE);
                }
                setRefreshBtn();
                break;
        }
    }

    /**
     * Switches to the collection tab. Each call builds a new tag list and a new
     * TrendingTagsListAdapter, then fetches the tags.
     */
    private void setUpCollectionTab() {
        EventHelper.eventContentType("RALRORIX_TAB_SONGS", "CollectionTrack");
        isNowPlayling = false;
        // The value 3 matches neither public tab constant, so setRefreshBtn keeps the refresh
        // button hidden on this tab.
        REFRESH_TAB = 3;
        isFriendsTrack = false;
        isCollectionTrack = true;
        visibleEmptyScreen(false);
        SessionManager.setRefreshSession(true);
        tvRefresh.setVisibility(View.GONE);
        btnInviteFriend.setVisibility(View.INVISIBLE);
        tvInviteFriend.setVisibility(View.INVISIBLE);
        imgInviteDefault.setVisibility(View.INVISIBLE);
        refreshLay.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        mCollectionRecyclerView.setVisibility(View.VISIBLE);
        mFriendRecyclerView.setVisibility(View.GONE);

        mTrendingList = new ArrayList<>();
        mCollectionRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        mTrendingListAdapter = new TrendingTagsListAdapter(mContext, mCollectionRecyclerView, mTrendingList);
        mCollectionRecyclerView.setAdapter(mTrendingListAdapter);
        tvCollection.setBackground(mContext.getResources().getDrawable(R.drawable.shape_card_primary_fill_stroke_padding));
        tvNowPlaying.setBackground(mContext.getResources().getDrawable(R.color.transparent));
        tvFriends.setBackground(mContext.getResources().getDrawable(R.color.transparent));
        getCollectionCategoryList();
        setRefreshBtn();
    }

    /**
     * Each of the four download actions only redraws the trending list, so download state can show
     * on its rows. Friends and collection lists are not notified.
     */
    private final BroadcastReceiver mDownloadingProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.ralrorix.android.ACTION_DOWNLOAD_QUEUED":
                case "com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS":
                case "com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED":
                case "com.ralrorix.android.ACTION_DOWNLOAD_REMOVE":
                    songsTabAdapter.notifyDataSetChanged();
                    break;

            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors registerReceiver in onResume; the flag keeps a second unregister from reaching
        // LocalBroadcastManager.
        unregisterReceiver();
    }

    /**
     * The sheet is shown at once and its list is filled when the genre response arrives. Row 0 is
     * a synthetic "All" entry with type "all"; each array element adds a row with id i + 1, its
     * title, and its genre as type. An element missing a key is skipped by the inner catch.
     */
    private void setupFilterBottomSheet() {
        List<Tab> genreList = new ArrayList<>();
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(mContext, R.style.BottomSheetTheme_Transparent);
        View sheetView = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_subtheme, null);

        bottomSheetDialog.setContentView(sheetView);
        bottomSheetDialog.setCanceledOnTouchOutside(true);

        VolleyRequest volleyRequest = new VolleyRequest<>(Request.Method.GET, ApiHelper.getBrosweMenus(),
                JSONArray.class, true);
        volleyRequest.putParam("l", PreferenceManager.getSelectedLanguageCodes());
        volleyRequest.putParam("tab", "true");


        volleyRequest.listener((Response.Listener<JSONArray>) response -> {
            try {
                if (response != null) {
                    Tab model = new Tab();
                    model.setId("0");
                    model.setTitle("All");
                    model.setType("all");

                    genreList.add(model);

                    for (int i = 0; i < response.length(); i++) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = response.getJSONObject(i);

                            model = new Tab();
                            model.setId(String.valueOf(i + 1));
                            model.setTitle(jsonObject.getString("title"));
                            model.setType(jsonObject.getString("genre"));
                            genreList.add(model);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    BottomSheetListView listView = (BottomSheetListView) sheetView.findViewById(R.id.category_list);
                    ArrayAdapter arrayAdapter = new ArrayAdapter<Tab>(mContext, R.layout.adapter_bottomsheet,
                            R.id.item_title, genreList) {
                        @NonNull
                        @Override
                        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);

                            // Colours the row whose position equals selectedFilterPos in the
                            // accent colour and every other row in the secondary colour.
                            if (selectedFilterPos == position) {
                                ((TextView) view.findViewById(R.id.item_title)).setTextColor(getResources().getColor(R.color.colorAccent));
                            } else {
                                ((TextView) view.findViewById(R.id.item_title)).setTextColor(getResources().getColor(R.color.text_secondary));
                            }
                            return view;
                        }
                    };
                    listView.setAdapter(arrayAdapter);
                    arrayAdapter.notifyDataSetChanged();

                    // Stores the row's type as the new filter and its position for highlighting.
                    // It then reloads page 1 of trending when isNowPlayling is set, otherwise the
                    // friends list, and closes the sheet.
                    listView.setOnItemClickListener((parent, view, position, id) -> {
                        filterGenre = genreList.get(position).getType();
                        selectedFilterPos = position;
                        if (isNowPlayling)
                            getAllSongsList(false, filterGenre);
                        else
                            getFriendsTracksList(filterGenre);
                        arrayAdapter.notifyDataSetChanged();
                        bottomSheetDialog.dismiss();
                    });
                }
            } catch (Exception e) {
                // Any failure while building the list shows a toast and closes the sheet; request
                // errors go to VolleyErrorHandler instead.
                ToastHelper.showLong(mContext, "Something  went wrong, please try again later!!");
                bottomSheetDialog.dismiss();
                e.printStackTrace();
            }
        });
        volleyRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, volleyRequest, error, true));

        RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_SONGS_FILTER");
        bottomSheetDialog.show();
    }

    /**
     * Reuses the album filter layout: it hides two options and relabels the other three as movies,
     * devotional and compilations. These set the filter codes "M", "D" and "C" and store 1, 2 or 3
     * in sortPreference.
     */
    private void showFilterBottomSheet() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(mContext, R.style.BottomSheetTheme_Transparent);
        View sheetView = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_filter_album, null);
        bottomSheetDialog.setContentView(sheetView);
        bottomSheetDialog.setCanceledOnTouchOutside(true);

        (sheetView.findViewById(R.id.filter_recent)).setVisibility(View.GONE);
        (sheetView.findViewById(R.id.filter_default)).setVisibility(View.GONE);

        TextView movies = sheetView.findViewById(R.id.action_add_to_playlist);
        TextView devotional = sheetView.findViewById(R.id.action_add_album_favorites);
        TextView compilations = sheetView.findViewById(R.id.filter_popular);
        movies.setText(getResources().getString(R.string.movies));
        devotional.setText(getResources().getString(R.string.devotional));
        compilations.setText(getResources().getString(R.string.compilations));


        updateSelectedState(movies, devotional, compilations);

        (sheetView.findViewById(R.id.action_add_to_playlist)).setOnClickListener(v -> {
            sortPreference = 1;
            updateSelectedState(movies, devotional, compilations);
            filterGenre = "M";
            // Only the movies option checks the active tab; the devotional and compilations
            // options always reload the trending list.
            if (isNowPlayling)
                getAllSongsList(false, filterGenre);
            else
                getFriendsTracksList(filterGenre);
            bottomSheetDialog.dismiss();
        });

        (sheetView.findViewById(R.id.action_add_album_favorites)).setOnClickListener(v -> {
            sortPreference = 2;
            updateSelectedState(movies, devotional, compilations);
            filterGenre = "D";
            getAllSongsList(false, filterGenre);
            bottomSheetDialog.dismiss();
        });


        (sheetView.findViewById(R.id.filter_popular)).setOnClickListener(v -> {
            sortPreference = 3;
            updateSelectedState(movies, devotional, compilations);
            filterGenre = "C";
            getAllSongsList(false, filterGenre);
            bottomSheetDialog.dismiss();
        });
        bottomSheetDialog.show();
    }

    /**
     * Resets all three labels to the secondary colour, then highlights the one matching
     * sortPreference. Any value other than 2 or 3 highlights movies.
     */
    private void updateSelectedState(@NonNull TextView movies, @NonNull TextView devotional, @NonNull TextView compilations) {
        movies.setTextColor(getResources().getColor(R.color.text_secondary));
        devotional.setTextColor(getResources().getColor(R.color.text_secondary));
        compilations.setTextColor(getResources().getColor(R.color.text_secondary));
        switch (sortPreference) {
            case 1:
                movies.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case 2:
                devotional.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case 3:
                compilations.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            default:
                movies.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
        }

    }

}
