/*
 * Runs a bottom sheet with six tabs: the player queue, episodes, online radio, live radio,
 * downloads and local songs. playerInView picks the tab, and loadData sends it to one loader per
 * tab; each loader swaps the RecyclerView's layout manager and adapter. The three network tabs
 * fill the shared mDataList through Volley requests. Queue and downloads fill mSongList through a
 * SongRowAdapter, and local songs come from a MediaStore cursor loader. The calls must run in this
 * order: onAttach sets mActivity, onCreate reads the starting tab, onCreateDialog inflates the
 * views, then initObjects and prepareObjects run, and prepareObjects makes the first loadData
 * call.
 */
package com.ralrorix.android.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.QueueEditActivity;
import com.ralrorix.android.adapter.LocalSongAdapter;
import com.ralrorix.android.adapter.PlayerBrowserAdapter;
import com.ralrorix.android.adapter.SongRowAdapter;
import com.ralrorix.android.ads.BannerAds;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Radio;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.interfaces.SongListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.playback.mediasource.MusicProvider;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.TimeStampUtils;
import com.ralrorix.android.widget.RecyclerView.RecyclerViewEmptySupport;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerBrowserDialog extends BottomSheetDialogFragment {


    /**
     * Tab identifiers. The same numbers are compared with PlaybackHelper.getPlayerType(), passed
     * to QueueEditActivity under "type" and handed to EventHelper.playerTabClicked, so each must
     * match the player-type numbering used there.
     */
    private static final int TYPE_PLAYER_QUEUE = 0;
    private static final int TYPE_ONLINE_RADIO = 1;
    private static final int TYPE_RALRORIX_LIVE = 2;
    private static final int TYPE_EPISODE = 3;
    private static final int TYPE_DOWNLOAD_QUEUE = 4;
    private static final int TYPE_LOCAL_SONGS = 5;

    /**
     * Request code checked in onRequestPermissionsResult, where only this code with a granted
     * result triggers loading of local songs.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 402;

    private RecyclerViewEmptySupport mRecyclerView;
    private PlayerBrowserAdapter mAdapter;
    private BaseActivity mActivity;
    /**
     * Created once and passed to every restartLoader call, so all local-song loads report to this
     * one callback.
     */
    private LoaderCallback mLoaderCallback = new LoaderCallback();

    /**
     * Tab currently shown. It starts as online radio and is overwritten in onCreate by the "type"
     * argument. Stale network responses are detected by comparing against it.
     */
    private int playerInView = TYPE_ONLINE_RADIO;
    private ImageView btmSheetClose, ivEmptyLogo;
    private ImageView btmSheetEdit, btmSheetSync;
    private TextView btmSheetTitle;
    private TextView bottomTabQueue, bottomTabTalk, bottomTabRadio, bottomTabLive, bottomTabDownloads,
            bottomTabLocal;
    private TextView tvEmptyMessage;

    /**
     * Shared backing list for the episode, live and radio adapters. Each new PlayerBrowserAdapter
     * wraps this same instance, so clearing or filling it changes whatever network tab is on
     * screen.
     */
    private ArrayList<Object> mDataList = new ArrayList<>();
    /**
     * Backing list for the queue, downloads and local tabs. It is package-private so
     * PlayerQueueFetchListener can refill it. getLocalSongs can point this field at the list
     * returned by PlaybackHelper.getLocalQueue() instead.
     */
    ArrayList<Song> mSongList = new ArrayList<>();
    /**
     * Rebuilt each time the queue or downloads tab loads. It stays null until one of them has
     * loaded, which onPlaybackStateUpdated checks before using it.
     */
    SongRowAdapter mPlayerQueueAdapter;
    private LocalSongAdapter mLocalSongAdapter;
    /**
     * Assigned in onCreateDialog before initObjects runs, because initObjects looks up the
     * empty-state views through this field rather than its parameter.
     */
    View mRootView;
    /**
     * Set from the permission check in prepareObjects and from onRequestPermissionsResult. It
     * decides whether getLocalSongs queries MediaStore or asks for permission.
     */
    private boolean hasStoragePermission = false;
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The tab type is read back in onCreate to choose the starting tab. A value outside the six
     * constants matches no loader in loadData and leaves the list unfilled.
     */
    public static PlayerBrowserDialog newInstance(int type, boolean isLoop) {
        PlayerBrowserDialog fragment = new PlayerBrowserDialog();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putBoolean("load", isLoop);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Caches the header, tab and list views and sets up the banner ad. Non-premium users get a top
     * margin of 56 on the list through MyMethod.setMargins, while premium users get none.
     */
    void initObjects(View v) {
        mRecyclerView = v.findViewById(R.id.recycle_view_player_queue);
        btmSheetEdit = v.findViewById(R.id.btm_sheet_edit);
        btmSheetSync = v.findViewById(R.id.btm_sheet_sync);

        btmSheetClose = v.findViewById(R.id.btm_sheet_close);
        btmSheetTitle = v.findViewById(R.id.btm_sheet_title);

        bottomTabQueue = v.findViewById(R.id.bottom_tab_queue);
        bottomTabTalk = v.findViewById(R.id.bottom_tab_talk);
        bottomTabRadio = v.findViewById(R.id.bottom_tab_radio);
        bottomTabLive = v.findViewById(R.id.bottom_tab_live);
        bottomTabDownloads = v.findViewById(R.id.bottom_tab_downloads);
        bottomTabLocal = v.findViewById(R.id.bottom_tab_local);

        ivEmptyLogo = mRootView.findViewById(R.id.empty_logo);
        tvEmptyMessage = mRootView.findViewById(R.id.empty_message);

        AdView mAdViewBanner = v.findViewById(R.id.ad_banner_smart);
        BannerAds.setupAdView(mAdViewBanner);

        if (!PreferenceManager.getPremiumState()) {
            MyMethod.setMargins(mRecyclerView, mActivity, 0, 56, 0, 0);
        } else {
            MyMethod.setMargins(mRecyclerView, mActivity, 0, 0, 0, 0);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // mActivity comes from onAttach, which runs before this, so the dialog and inflater are
        // built on the hosting BaseActivity.
        BottomSheetDialog dialog = new BottomSheetDialog(mActivity, R.style.BottomSheetTheme_Transparent);
        mRootView = LayoutInflater.from(mActivity).inflate(R.layout.bottom_player_browser, null);
        // The root must be the dialog's content before setViewHeight, because
        // BottomSheetBehavior.from is called on mRootView's parent container.
        dialog.setContentView(mRootView);
        dialog.setCanceledOnTouchOutside(true);
        setViewHeight();
        // initObjects must come before prepareObjects, since prepareObjects attaches listeners to
        // the cached views and then calls loadData, which writes to them.
        initObjects(mRootView);
        prepareObjects();
        return dialog;
    }

    void prepareObjects() {
        // This only records the current grant. The permission is requested later, from
        // getLocalSongs, when the local tab is opened without it.
        if (ContextCompat.checkSelfPermission(mActivity, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            hasStoragePermission = true;
        }

        mRecyclerView.setHasFixedSize(true);
        // The empty layout holds the logo and message that loadData and the loaders set to
        // "loading" or "no data".
        mRecyclerView.setEmptyView(mRootView.findViewById(R.id.empty_layout));

        btmSheetClose.setOnClickListener(view -> {
            dismiss();
        });

        btmSheetSync.setOnClickListener(view -> {
            // The sync icon's drawable is cast directly, so the layout must give this ImageView an
            // AnimationDrawable; otherwise a click throws ClassCastException.
            final AnimationDrawable drawable = (AnimationDrawable) btmSheetSync.getDrawable();
            // The listener starts the animation when the fetch begins. On either outcome it
            // refills mSongList from the player queue and stops the animation.
            MusicProvider.getProvider()
                    .fetchPlayerQueueFromServer(new PlayerQueueFetchListener(this, drawable));

        });

        // Opens the queue editor with the tab in view. The result goes to the hosting activity
        // under request code 12, not to this fragment, and the sheet closes right away.
        btmSheetEdit.setOnClickListener(view -> {
            EventHelper.eventFeatureUsed("Queue Manage");
            Bundle bundle = new Bundle();
            bundle.putInt("type", playerInView);

            Intent intent = new Intent(mActivity, QueueEditActivity.class);
            intent.putExtras(bundle);
            mActivity.startActivityForResult(intent, 12);

            dismiss();
        });

        bottomTabQueue.setOnClickListener(view -> onBottomTabClicked(TYPE_PLAYER_QUEUE));

        bottomTabTalk.setOnClickListener(view -> onBottomTabClicked(TYPE_EPISODE));

        bottomTabRadio.setOnClickListener(view -> onBottomTabClicked(TYPE_ONLINE_RADIO));

        bottomTabLive.setOnClickListener(view -> onBottomTabClicked(TYPE_RALRORIX_LIVE));

        bottomTabLocal.setOnClickListener(view -> onBottomTabClicked(TYPE_LOCAL_SONGS));

        // Downloads is gated twice. A guest is sent to sign-in and a non-premium user to the
        // premium screen. In both cases playerInView is left unchanged, so the current tab stays
        // shown.
        bottomTabDownloads.setOnClickListener(v -> {
            if (PreferenceManager.isUserLoggedIn()) {
                if (PreferenceManager.getPremiumState()) {
                    onBottomTabClicked(TYPE_DOWNLOAD_QUEUE);
                } else {
                    IntentHelper.openPremiumScreen(mActivity, "Downloads Tab");
                }
            } else {
                IntentHelper.openSignInScreen(mActivity);
            }

        });
        // Loads the starting tab chosen in onCreate.
        loadData();
    }

    /**
     * Tapping the tab already in view closes the sheet; any other tab becomes current and is
     * reloaded. The same Facebook event name is logged for every tab before that check.
     */
    private void onBottomTabClicked(int type) {
        EventHelper.logFBEvent("RALRORIX_LIVE_CLICKED", "PlayerTab");
        if (playerInView != type) {
            playerInView = type;
            EventHelper.playerTabClicked(type);
            loadData();
        } else {
            dismiss();
        }

    }

    private void loadData() {
        // Each load first resets the empty state to a loading message. A loader then replaces it
        // with no_data when nothing arrives.
        ivEmptyLogo.setImageResource(R.drawable.ic_languages);
        tvEmptyMessage.setText(R.string.loading_data);
        switch (playerInView) {
            case TYPE_PLAYER_QUEUE:
                getPlayerQueueList();
                break;
            case TYPE_EPISODE:
                getEpisodeList();
                break;
            case TYPE_ONLINE_RADIO:
                getRadioList();
                break;
            case TYPE_RALRORIX_LIVE:
                getLiveRadioList();
                break;
            case TYPE_DOWNLOAD_QUEUE:
                getDownloadsList();
                break;
            case TYPE_LOCAL_SONGS:
                getLocalSongs();
                break;
        }
        // Header and tab styling are refreshed after dispatch. Network loaders have only queued
        // their requests by then, so the title does not depend on their results.
        updateSelectedItemState();
        setViewHeight();
    }

    private SongListener onPlayerQueueSongClicked = new SongListener() {
        @Override
        public void onIconClicked(int position, Song song) {
            // If the player is already on the queue source, it jumps to the song by id. Otherwise
            // the queue becomes the playing source, starting at the tapped row.
            if (PlaybackHelper.getPlayerType() == TYPE_PLAYER_QUEUE) {

                QueueManager.getInstance().playSongWithId(song.getSongId());
            } else {
                PlaybackHelper.setPlayerQueueAndPlay(position);
            }
        }

        @Override
        public void onSongRowLongClicked(int position) {

        }
    };

    private SongListener onDownloadsQueueSongClicked = new SongListener() {
        @Override
        public void onIconClicked(int position, Song song) {
            // Same choice as for the queue, for the download source. The adapter is refreshed on
            // both paths so the playing-row indicator moves.
            if (PlaybackHelper.getPlayerType() == TYPE_DOWNLOAD_QUEUE) {

                QueueManager.getInstance().playSongWithId(song.getSongId());
                mPlayerQueueAdapter.notifyDataSetChanged();
            } else {
                PlaybackHelper.setDownloadQueueAndPlayAsync(position);
                mPlayerQueueAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onSongRowLongClicked(int position) {

        }
    };

    /**
     * Whether a response for the tab of the given type, requested while the given adapter was
     * shown, comes after the user left that tab. Its loading dialog is hidden then.
     */
    private boolean isForTabOutOfView(int type, PlayerBrowserAdapter requestAdapter) {
        // Both checks are needed. Example: leave episodes for radio and come back before the first
        // request returns. playerInView matches TYPE_EPISODE again, but mAdapter is the newer
        // adapter, so the first response is dropped instead of being appended to the new one.
        if (playerInView == type && requestAdapter == mAdapter) return false;
        mActivity.hideLoadingDialog();
        return true;
    }

    /**
     * Builds the queue tab from PlaybackHelper.getPlayerQueue() in one synchronous call. The
     * skeleton and loading dialog are shown and hidden within the same call.
     */
    private void getPlayerQueueList() {
        mActivity.showLoadingDialog(true);
        // Cleared before the new adapter wraps it, so the rows left by the downloads or local tab
        // are not shown under the queue adapter.
        mSongList.clear();
        mPlayerQueueAdapter =
                new SongRowAdapter(mActivity, mSongList, false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity,
                LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mPlayerQueueAdapter);
        SkeletonScreen skeletonScreen = Skeleton.bind(mRecyclerView)
                .adapter(mPlayerQueueAdapter)
                .shimmer(true)
                .angle(10)
                .frozen(false)
                .duration(300)
                .count(10)
                .load(R.layout.layout_shimmer_song_items)
                .show();

        mSongList.addAll(PlaybackHelper.getPlayerQueue());
        // The click listener, album art and play animation are set only when the queue has songs.
        // An empty queue just switches the empty message to no_data.
        if (mSongList.size() > 0) {
            mPlayerQueueAdapter.setSongListener(onPlayerQueueSongClicked);
            mPlayerQueueAdapter.setShowAlbumArt(true);
            mPlayerQueueAdapter.setShowPlayAnimation(mActivity.mIsPlaying);
            mPlayerQueueAdapter.notifyDataSetChanged();
        } else {
            tvEmptyMessage.setText(R.string.no_data);
        }
        skeletonScreen.hide();
        mActivity.hideLoadingDialog();

        // When the queue is the playing source, the list scrolls to the playing index so the
        // current song is in view.
        if (PlaybackHelper.getPlayerType() == TYPE_PLAYER_QUEUE) {
            int position = PlaybackHelper.getPlayingIndex();
            linearLayoutManager.scrollToPosition(position);
            Logger.d(" PlayerQueue scrollToPosition", position);
        }
    }

    private void getEpisodeList() {
        mDataList.clear();
        mAdapter = new PlayerBrowserAdapter(mActivity, mDataList, view -> onPlayerItemSelected(view));
        // Kept in a final local so the response handler can tell whether this request's adapter is
        // still the one on screen.
        final PlayerBrowserAdapter episodeAdapter = mAdapter;
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter);
        SkeletonScreen skeletonScreen = Skeleton.bind(mRecyclerView)
                .adapter(mAdapter)
                .shimmer(true)
                .angle(10)
                .frozen(false)
                .duration(300)
                .count(5)
                .load(R.layout.layout_shimmer_player_episode)
                .show();

        VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getRecommendedEpisodes(),
                JSONObject.class, true);

        // After onboarding, a signed-in user sends only user_id and a guest sends only device_id,
        // with the other value blank. Before onboarding, both ids are sent.
        if (PreferenceManager.getOnBoardPreference()) {

            if (PreferenceManager.isUserLoggedIn()) {
                request.putParam("user_id", PreferenceManager.getRalrorixGuid());
                request.putParam("device_id", "");
            } else {
                request.putParam("user_id", "");
                request.putParam("device_id", Helper.getDeviceMac());
            }
        } else {
            request.putParam("user_id", PreferenceManager.getRalrorixGuid());
            request.putParam("device_id", Helper.getDeviceMac());
        }

        request.putParam("userip", PreferenceManager.getPublicIPAddress());
        request.putParam("country", PreferenceManager.getUserCountryCode());

        // A missing "episodes" key, an empty array and a parse exception all end in no_data. The
        // skeleton and loading dialog are hidden on every path while this tab is in view.
        request.listener(response -> {
            // A response for a tab no longer in view is not added to the shared list.
            if (isForTabOutOfView(TYPE_EPISODE, episodeAdapter)) return;
            try {
                if (response.has("episodes")) {
                    Type episodeListType = new EpisodeListType(this).getType();
                    // mDataList holds Object, hence the raw Collection cast. optJSONArray returns
                    // null when "episodes" is not an array, so toString() throws, and the catch
                    // turns that into no_data.
                    mDataList.addAll((Collection) new Gson().fromJson(response.optJSONArray("episodes").toString(), episodeListType));
                    if (mDataList.size() > 0) {
                        mAdapter.notifyDataSetChanged();
                    } else {
                        tvEmptyMessage.setText(R.string.no_data);                    }
                } else {
                    tvEmptyMessage.setText(R.string.no_data);
                }
            } catch (Exception e) {
                tvEmptyMessage.setText(R.string.no_data);
                Logger.writeExceptionFile(e);
            }
            skeletonScreen.hide();
            mActivity.hideLoadingDialog();
        });

        // The error handler does not run the stale-tab check, so a failure from a tab already left
        // still sets no_data and hides the loading dialog.
        request.errorListener(error -> {
            tvEmptyMessage.setText(R.string.no_data);
            skeletonScreen.hide();
            mActivity.hideLoadingDialog();
            error.printStackTrace();
        });
        // Shown only after both handlers are attached and just before the request is queued under
        // a tag specific to this tab.
        mActivity.showLoadingDialog(true);
        RequestManager.getInstance().addToRequestQueue(request, "API_PLAYER_EPISODES");
    }

    private void getLiveRadioList() {
        mDataList.clear();
        mAdapter = new PlayerBrowserAdapter(mActivity, mDataList, view -> onPlayerItemSelected(view));
        final PlayerBrowserAdapter liveAdapter = mAdapter;
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter);
        SkeletonScreen skeletonScreen = Skeleton.bind(mRecyclerView)
                .adapter(mAdapter)
                .shimmer(true)
                .angle(10)
                .frozen(false)
                .duration(300)
                .count(6)
                .load(R.layout.layout_shimmer_player_browser)
                .show();
        // This endpoint returns a bare JSON array, so the request is typed to JSONArray instead of
        // JSONObject.
        VolleyRequest<JSONArray> request = new VolleyRequest<>(ApiHelper.getLiveRadiosList(),
                JSONArray.class, true);
        // The live list is queried with the device's time zone offset and current time, along with
        // the IP and country sent by the other tabs.
        request.putParam("tz", TimeStampUtils.getTimeZoneOffset());
        request.putParam("time", TimeStampUtils.getCurrentTime());
        request.putParam("userip", PreferenceManager.getPublicIPAddress());
        request.putParam("country", PreferenceManager.getUserCountryCode());

        request.listener(response -> {
            // A response for a tab no longer in view is not added to the shared list.
            if (isForTabOutOfView(TYPE_RALRORIX_LIVE, liveAdapter)) return;
            try {
                // A null response adds nothing, so the size check below falls through to no_data.
                if (response != null) {
                    Type songListType = new SongListType(this).getType();
                    // The deserializer is registered against the whole ArrayList<Song> type, so
                    // Gson hands the entire array to Song.LiveDeserializer instead of mapping each
                    // Song by field.
                    Gson gson = new GsonBuilder().registerTypeAdapter(songListType, new Song.LiveDeserializer()).create();
                    mDataList.addAll((Collection) gson.fromJson(response.toString(), songListType));
                }
                if (mDataList.size() > 0) {
                    mAdapter.notifyDataSetChanged();
                } else {
                    tvEmptyMessage.setText(R.string.no_data);
                }
            } catch (Exception e) {
                tvEmptyMessage.setText(R.string.no_data);
                Logger.writeExceptionFile(e);
            }
            skeletonScreen.hide();
            mActivity.hideLoadingDialog();
        });

        request.errorListener(error -> {
            tvEmptyMessage.setText(R.string.no_data);
            skeletonScreen.hide();
            mActivity.hideLoadingDialog();
            error.printStackTrace();
        });

        mActivity.showLoadingDialog(true);
        RequestManager.getInstance().addToRequestQueue(request, "API_PLAYER_LIVE_RADIOS");
    }

    /**
     * Unlike the episode and live tabs, mDataList is not cleared here. The new adapter wraps the
     * list as it stands until the response handler clears it.
     */
    private void getRadioList() {
        mAdapter = new PlayerBrowserAdapter(mActivity, mDataList, view -> onPlayerItemSelected(view));
        final PlayerBrowserAdapter radioAdapter = mAdapter;
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter);
        SkeletonScreen skeletonScreen = Skeleton.bind(mRecyclerView)
                .adapter(mAdapter)
                .shimmer(true)
                .angle(10)
                .frozen(false)
                .duration(300)
                .count(5)
                .load(R.layout.layout_shimmer_player_browser)
                .show();
        VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getRadioHomeData(),
                JSONObject.class, true);
        request.putParam("userid", PreferenceManager.getRalrorixGuid());
        request.putParam("l", PreferenceManager.getSelectedLanguageCodes());
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        request.putParam("popular", "1");
        request.putParam("userip", PreferenceManager.getPublicIPAddress());
        request.putParam("country", PreferenceManager.getUserCountryCode());

        request.listener(response -> {
            // A response for a tab no longer in view is not added to the shared list.
            if (isForTabOutOfView(TYPE_ONLINE_RADIO, radioAdapter)) return;
            try {
                mDataList.clear();
                // getJSONObject throws when "popularradio" is absent, and that exception ends in
                // the no_data branch.
                JSONObject object = response.getJSONObject("popularradio");
                Type radioListType = new RadioListType(this).getType();

                mDataList.addAll((Collection) new Gson().fromJson(object.optJSONArray("data").toString(), radioListType));
                // A blank Radio is appended after the fetched items. Example: 8 radios from the
                // server give the adapter 9 entries. Because of this item, the size check below is
                // always true once parsing succeeds.
                mDataList.add(new Radio());
                if (mDataList.size() > 0) {
                    mAdapter.notifyDataSetChanged();
                } else {
                    tvEmptyMessage.setText(R.string.no_data);
                }
            } catch (Exception e) {
                tvEmptyMessage.setText(R.string.no_data);
                Logger.writeExceptionFile(e);
            }
            skeletonScreen.hide();
            mActivity.hideLoadingDialog();
        });

        request.errorListener(error -> {
            tvEmptyMessage.setText(R.string.no_data);
            skeletonScreen.hide();
            mActivity.hideLoadingDialog();
            error.printStackTrace();
        });
        mActivity.showLoadingDialog(true);
        RequestManager.getInstance().addToRequestQueue(request, "API_PLAYER_POPULAR_RADIO");
    }

    private void getDownloadsList() {
        // The background read fills a separate list. The shared list is refilled and the adapter
        // is created only in onPostExecute, back on the main thread.
        final ArrayList<Song> downloads = new ArrayList<>();
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // Runs off the main thread, so it only fills the local list and touches no view.
                downloads.addAll(PlaybackHelper.getDownloadQueue());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // onPostExecute runs on the main thread, so the shared list and the RecyclerView
                // are safe to change here.
                mSongList.clear();
                mSongList.addAll(downloads);
                mPlayerQueueAdapter = new SongRowAdapter(mActivity, mSongList, false);
                mPlayerQueueAdapter.setSongListener(onDownloadsQueueSongClicked);
                mPlayerQueueAdapter.setShowAlbumArt(true);
                mPlayerQueueAdapter.setShowPlayAnimation(mActivity.mIsPlaying);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity,
                        LinearLayoutManager.VERTICAL, false);
                mRecyclerView.setLayoutManager(linearLayoutManager);
                mRecyclerView.setAdapter(mPlayerQueueAdapter);
                // Set to no_data whatever the count, unlike the other tabs, which set it only when
                // the list is empty. No skeleton or loading dialog is used for this tab.
                tvEmptyMessage.setText(R.string.no_data);
                // When downloads are the playing source, the list scrolls to the playing index.
                if (PlaybackHelper.getPlayerType() == TYPE_DOWNLOAD_QUEUE) {
                    int position = PlaybackHelper.getPlayingIndex();
                    linearLayoutManager.scrollToPosition(position);
                    Logger.d(" DownloadsQueue scrollToPosition", position);
                }
            }
        };
        task.execute();

    }

    /**
     * Given to each PlayerBrowserAdapter as its item callback. Choosing an episode, live or radio
     * item closes the sheet.
     */
    private void onPlayerItemSelected(View v) {
        dismiss();
    }

    private void updateSelectedItemState() {
        // In offline mode the queue, episode, radio and live tabs are disabled. Downloads and
        // local stay enabled.
        if (PreferenceManager.isInOfflineMode()) {
            bottomTabQueue.setEnabled(false);
            bottomTabTalk.setEnabled(false);
            bottomTabRadio.setEnabled(false);
            bottomTabLive.setEnabled(false);
        } else {
            bottomTabQueue.setEnabled(true);
            bottomTabTalk.setEnabled(true);
            bottomTabRadio.setEnabled(true);
            bottomTabLive.setEnabled(true);
        }

        // Every tab is first reset to dimmed primary text, so only the tab in view gets the accent
        // color in the switch further down.
        bottomTabQueue.setTextColor(getResources().getColor(R.color.text_primary));
        bottomTabQueue.setAlpha(0.40f);
        bottomTabTalk.setTextColor(getResources().getColor(R.color.text_primary));
        bottomTabTalk.setAlpha(0.40f);
        bottomTabRadio.setTextColor(getResources().getColor(R.color.text_primary));
        bottomTabRadio.setAlpha(0.40f);

        bottomTabLive.setTextColor(getResources().getColor(R.color.text_primary));
        bottomTabLive.setAlpha(0.40f);
        bottomTabDownloads.setTextColor(getResources().getColor(R.color.text_primary));
        bottomTabDownloads.setAlpha(0.40f);
        bottomTabLocal.setTextColor(getResources().getColor(R.color.text_primary));
        bottomTabLocal.setAlpha(0.40f);
        for (TextView tab : new TextView[]{bottomTabQueue, bottomTabTalk, bottomTabRadio, bottomTabLive,
                bottomTabDownloads, bottomTabLocal}) {
            // All indicator dots are cleared before one is added, so at most one tab shows the
            // dot.
            tab.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
        // The red dot marks the tab that is the current playback source, which may differ from the
        // tab in view.
        switch (PlaybackHelper.getPlayerType()) {
            case TYPE_PLAYER_QUEUE:
                bottomTabQueue.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.shape_circle_red_fill, 0, 0);
                break;
            case TYPE_EPISODE:
                bottomTabTalk.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.shape_circle_red_fill, 0, 0);
                break;
            case TYPE_ONLINE_RADIO:
                bottomTabRadio.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.shape_circle_red_fill, 0, 0);
                break;
            case TYPE_RALRORIX_LIVE:
                bottomTabLive.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.shape_circle_red_fill, 0, 0);
                break;
            case TYPE_DOWNLOAD_QUEUE:
                bottomTabDownloads.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.shape_circle_red_fill, 0, 0);
                break;
            case TYPE_LOCAL_SONGS:
                bottomTabLocal.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.shape_circle_red_fill, 0, 0);
                break;
        }

        // Sets the header for the tab in view. Only the queue tab shows the edit and sync buttons.
        // Elsewhere edit is INVISIBLE, so it keeps its space, and sync is GONE.
        switch (playerInView) {
            case TYPE_PLAYER_QUEUE:
                btmSheetEdit.setVisibility(View.VISIBLE);
                btmSheetSync.setVisibility(View.VISIBLE);
                btmSheetTitle.setText(R.string.player_queue);
                int size = PlaybackHelper.getPlayerQueue().size();
                if (size != 0)
                    btmSheetTitle.setText(String.format(Locale.getDefault(), "%s (%d Songs)", btmSheetTitle.getText(), size));
                bottomTabQueue.setTextColor(getResources().getColor(R.color.colorAccent));
                bottomTabQueue.setAlpha(1f);
                break;
            case TYPE_EPISODE:
                btmSheetEdit.setVisibility(View.INVISIBLE);
                btmSheetSync.setVisibility(View.GONE);
                btmSheetTitle.setText(R.string.ralrorix_talk);
                bottomTabTalk.setTextColor(getResources().getColor(R.color.colorAccent));
                bottomTabTalk.setAlpha(1f);
                break;
            case TYPE_ONLINE_RADIO:
                btmSheetEdit.setVisibility(View.INVISIBLE);
                btmSheetSync.setVisibility(View.GONE);
                btmSheetTitle.setText(R.string.online_radio);
                bottomTabRadio.setTextColor(getResources().getColor(R.color.colorAccent));
                bottomTabRadio.setAlpha(1f);
                break;
            case TYPE_RALRORIX_LIVE:
                btmSheetEdit.setVisibility(View.INVISIBLE);
                btmSheetSync.setVisibility(View.GONE);
                btmSheetTitle.setText(R.string.raga_live);
                bottomTabLive.setTextColor(getResources().getColor(R.color.colorAccent));
                bottomTabLive.setAlpha(1f);
                break;
            case TYPE_DOWNLOAD_QUEUE:
                btmSheetEdit.setVisibility(View.INVISIBLE);
                btmSheetSync.setVisibility(View.GONE);
                // Reuses the size variable declared in the queue case, since every case of a
                // switch shares one scope.
                size = PlaybackHelper.getDownloadQueue().size();
                btmSheetTitle.setText(R.string.downloaded_queue);
                if (size != 0)
                    btmSheetTitle.setText(String.format(Locale.getDefault(), "%s (%d Songs)", btmSheetTitle.getText(), size));
                bottomTabDownloads.setTextColor(getResources().getColor(R.color.colorAccent));
                bottomTabDownloads.setAlpha(1f);
                break;
            case TYPE_LOCAL_SONGS:
                btmSheetEdit.setVisibility(View.INVISIBLE);
                btmSheetSync.setVisibility(View.GONE);
                btmSheetTitle.setText(R.string.bottom_tab_local);
                bottomTabLocal.setTextColor(getResources().getColor(R.color.colorAccent));
                bottomTabLocal.setAlpha(1f);
                break;
        }
    }

    /**
     * Sets the sheet's peek height and root height to five sixths of the screen. Example: 1920 px
     * tall gives 320 px for a sixth and 1600 px for the sheet. mRootView must already sit in the
     * dialog's container, since its parent is read.
     */
    private void setViewHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float sixthHeight = ((float) metrics.heightPixels / 6f);
        float maxHeight = metrics.heightPixels - sixthHeight;
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((View) mRootView.getParent());
        int intHeight = (int) maxHeight;
        bottomSheetBehavior.setPeekHeight(intHeight);
        mRootView.getLayoutParams().height = intHeight;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without a "type" argument, it falls back to online radio, the same as the field's
            // starting value.
            playerInView = getArguments().getInt("type", TYPE_ONLINE_RADIO);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is a BaseActivity. mActivity is
        // needed by onCreateDialog and every loader.
        mActivity = (BaseActivity) context;
    }

    /**
     * A null state is ignored. Any state other than STATE_PLAYING turns the play animation off,
     * and each adapter is updated only if its tab has already been built.
     */
    void onPlaybackStateUpdated(PlaybackStateCompat state) {
        if (state != null) {
            if (mPlayerQueueAdapter != null) {
                if (state.getState() != PlaybackStateCompat.STATE_PLAYING) {
                    mPlayerQueueAdapter.setShowPlayAnimation(false);
                } else {
                    mPlayerQueueAdapter.setShowPlayAnimation(true);
                }
                mPlayerQueueAdapter.notifyDataSetChanged();
            }

            if (mLocalSongAdapter != null) {
                if (state.getState() != PlaybackStateCompat.STATE_PLAYING) {
                    mLocalSongAdapter.setShowPlayAnimation(false);
                } else {
                    mLocalSongAdapter.setShowPlayAnimation(true);
                }
                mLocalSongAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Storage Permission
        if (requestCode == REQUEST_STORAGE_PERMISSION && grantResults.length != 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            hasStoragePermission = true;
            getLocalSongs();
        } else {
            hasStoragePermission = false;
        }
    }

    private void getLocalSongs() {

        if (hasStoragePermission) {
            // An empty local queue starts a fresh MediaStore query that fills mSongList later
            // through LoaderCallback. A non-empty queue is shown as it is, with no query.
            if (PlaybackHelper.getLocalQueue().isEmpty()) {
                mSongList.clear();
                LoaderManager.getInstance(this)
                        .restartLoader(0, null, mLoaderCallback);

            } else {
                mSongList = PlaybackHelper.getLocalQueue();
            }
        } else {
            // Without permission, the request goes out and the adapter below is still built. A
            // grant calls this method again from onRequestPermissionsResult.
            requestPermissions(permissions, REQUEST_STORAGE_PERMISSION);
        }
        // onLoadFinished notifies this adapter, which is built right after the loader is
        // restarted, over whatever list mSongList refers to at this point.
        mLocalSongAdapter =
                new LocalSongAdapter(mActivity, mSongList, item -> {
                    // When local songs are already playing, it jumps by getSongId(). Otherwise the
                    // local queue is set from mSongList and playback starts by getId().
                    if (PlaybackHelper.getPlayerType() == TYPE_LOCAL_SONGS) {
                        QueueManager.getInstance().playSongWithId(((Song) item).getSongId());
                    } else {
                        PlaybackHelper.setLocalQueueAndPlay(mSongList, ((Song) item).getId());
                    }
                });

        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity,
                LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mLocalSongAdapter);
        mLocalSongAdapter.setShowPlayAnimation(mActivity.mIsPlaying);
        if (mSongList.size() > 0) {
            mLocalSongAdapter.notifyDataSetChanged();
        } else {
            tvEmptyMessage.setText(R.string.no_data);
        }

        // When local songs are the playing source, the list scrolls to the playing index.
        if (PlaybackHelper.getPlayerType() == TYPE_LOCAL_SONGS) {
            int position = PlaybackHelper.getPlayingIndex();
            mRecyclerView.scrollToPosition(position);
        }
    }

    /**
     * Loads on-device audio from MediaStore and appends each row as a Song to mSongList.
     */
    private class LoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int i, @Nullable Bundle bundle) {
            return new CursorLoader(mActivity) {
                @Override
                public Cursor loadInBackground() {
                    // Queries MediaStore with the overridden URI, projection, selection and sort
                    // order, passing no selection arguments.
                    return mActivity.getContentResolver()
                            .query(getUri(), getProjection(), getSelection(), null,
                                    getSortOrder());
                }

                @Override
                public Uri getUri() {
                    return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                @Override
                public String[] getProjection() {
                    return new String[]{MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.DATA,
                            MediaStore.Audio.Media.DISPLAY_NAME,
                            MediaStore.Audio.Media.COMPOSER,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.ALBUM_KEY,
                            MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.ALBUM_ID,
                            MediaStore.Audio.Media.DATE_ADDED
                    };
                }

                @Override
                protected void onStartLoading() {
                    super.onStartLoading();
                    // The empty message follows the loader: loading while it runs, no_data once it
                    // stops.
                    tvEmptyMessage.setText(R.string.loading_data);
                }

                @Override
                protected void onStopLoading() {
                    super.onStopLoading();
                    tvEmptyMessage.setText(R.string.no_data);
                }

                @Override
                public String getSelection() {
                    // Keeps only rows MediaStore flags as music.
                    return MediaStore.Audio.Media.IS_MUSIC + " !=0 ";
                }

                @Override
                public String getSortOrder() {
                    return MediaStore.Audio.Media.DISPLAY_NAME + " ASC";
                }
            };
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
            // The count and starting size are taken before rows are added, so the inserted range
            // can be reported exactly.
            int count = cursor.getCount();
            int start = mSongList.size();

            while (cursor.moveToNext()) {
                mSongList.add(new Song(cursor));
            }

            // An empty list gets a full refresh. Otherwise only the new range is announced.
            // Example: 3 songs already present and 5 cursor rows give notifyItemRangeInserted(3,
            // 5).
            if (start == 0) {
                mLocalSongAdapter.notifyDataSetChanged();
            } else {
                mLocalSongAdapter.notifyItemRangeInserted(start, count);
            }

            if (mSongList.size() <= 0) {
                tvEmptyMessage.setText(R.string.no_data);
            }

            if (PlaybackHelper.getPlayerType() == TYPE_LOCAL_SONGS) {
                int position = PlaybackHelper.getPlayingIndex();
                mRecyclerView.scrollToPosition(position);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            // Empties the song list when the loader is reset.
            mSongList.clear();
        }
    }

}
