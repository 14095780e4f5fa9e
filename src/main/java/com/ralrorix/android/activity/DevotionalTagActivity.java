/*
 * Shows the songs for one devotional tag, whose name comes in the launching intent's "data" extra.
 * onCreate wires the views and an empty adapter, then fetches the tag's tracks over the network.
 * The response replaces mSongsArrayList, gets ad rows mixed in, and is handed to the adapter; it
 * also sets the blurred header image and the download switch. That same list is later read by the
 * download switch, shuffle play and add-to-playlist, so all of them see the ad rows and skip them
 * where needed. A listener on the collapsing app bar fades the play button and swaps the header
 * text as the user scrolls.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.SongsTabAdapter;
import com.ralrorix.android.ads.BannerAds;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.db.OfflineDbHelper;
import com.ralrorix.android.fragment.SongsHomeFragment;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.AnimationHelper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.LockableBottomSheetBehavior;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.widget.CustomImage.BlurTransform;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class DevotionalTagActivity extends BaseActivity implements View.OnClickListener
{
    private AppBarLayout appBarLayout;
    private TextView btnPlayAll;
    private TextView tvCollectionHeader, tvCollectionTitle;
    /**
     * Starts empty, but onCreate overwrites it with getStringExtra, which returns null when the
     * intent has no "data" extra.
     */
    private String devotionalTag = "";
    private ArrayList<Song> mSongsArrayList;

    SwitchCompat ivDownload;
    RecyclerView mRecyclerView;
    ImageView btnClose;
    ImageView ivShare;
    ImageView ivImage;

    private SongsTabAdapter hotTabAdapter;
    private boolean isDownloaded;
    /**
     * Set only while checkDownloadStatus changes the switch, so the checked-change listener can
     * tell that change apart from a user tap.
     */
    private boolean isUpdatingDownloadToggle;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_trending_track;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved display language, so resources resolve in that
        // language before any view is inflated.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The tag must be read before bindWidgetsWithAnEvent and getCollectionSongList, which use
        // it for the titles and the request URL.
        if (getIntent() != null) {
            devotionalTag = getIntent().getStringExtra("data");
        }
        initObject();
        initCollapsingToolBar();
        // This must run before the request: the response listener writes into mSongsArrayList and
        // hotTabAdapter, which are created here.
        bindWidgetsWithAnEvent();
        getCollectionSongList();
        BannerAds.setupAdView(findViewById(R.id.ad_banner_smart),findViewById(R.id.ad_view));
        setUpAd();
    }

    private void setUpAd(){
        // Premium users get the ad view made INVISIBLE, which hides it but still keeps its space
        // in the layout.
        if (PreferenceManager.getPremiumState()) {
            findViewById(R.id.ad_view).setVisibility(View.INVISIBLE);
        } else {
            BottomSheetBehavior  persistentbottomSheet = BottomSheetBehavior.from(findViewById(R.id.ad_view));
            persistentbottomSheet.setGestureInsetBottomIgnored(true);
            persistentbottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View view, int newState) {
                    switch (newState) {
                        case BottomSheetBehavior.STATE_DRAGGING: {
                            // The cast assumes the ad view's layout uses
                            // LockableBottomSheetBehavior; once the user starts dragging, the
                            // sheet is locked so it stays in place.
                            LockableBottomSheetBehavior lockableBottomSheetBehavior = (LockableBottomSheetBehavior) BottomSheetBehavior.from(findViewById(R.id.ad_view));
                            lockableBottomSheetBehavior.setLocked(true);
                            break;
                        }
                    }
                }

                @Override
                public void onSlide(@NonNull View view, float v) {
                }
            });
            // The peek height depends on whether the playback queue is empty: an empty queue uses
            // the plain player peek height, and any queued song uses the taller one with the menu.
            if (QueueManager.getInstance().getCurrentQueueSize() == 0) {
                int rowHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(rowHeight);
            } else {
                int rowHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_with_menu_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(rowHeight);
            }
        }
    }

    private void initObject() {

        tvCollectionTitle = findViewById(R.id.tv_collection_title);
        tvCollectionHeader = findViewById(R.id.tv_collection_header);

        btnPlayAll = findViewById(R.id.btn_shuffle_play);
        ImageView ivAddToPl = findViewById(R.id.iv_add_to_pl);
        ImageView ivAddToHome = findViewById(R.id.iv_add_to_home);
        ivAddToHome.setVisibility(View.GONE);
        ivShare = findViewById(R.id.iv_share);
        ivShare.setVisibility(View.GONE);

        btnClose=findViewById(R.id.btn_close);
        ivDownload = findViewById(R.id.iv_download_all);
        ivImage = findViewById(R.id.iv_pl_image);

        btnClose.setOnClickListener(view -> onBackPressed());
        btnPlayAll.setOnClickListener(this);
        ivAddToPl.setOnClickListener(this);
        ivAddToHome.setOnClickListener(this);
        ivDownload.setOnClickListener(this);
        ivShare.setOnClickListener(this);
        // Only a change to checked that does not come from checkDownloadStatus starts the download
        // service; unchecking the switch does nothing here.
        ivDownload.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked && !isUpdatingDownloadToggle) {
                    EventHelper.eventDownloadClicked("Devotioanl_Tag");
                    OfflineHelper.startDownloadService((BaseActivity) mContext, mSongsArrayList);
                }
        });
        mRecyclerView = findViewById(R.id.dedicate_share_items_rv);
        appBarLayout = findViewById(R.id.appbar_layout);

        ivAddToHome.setVisibility(View.GONE);

    }

    private void initCollapsingToolBar() {
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Cached from the first callback and kept for the life of the listener.
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset runs from 0 (fully expanded) down to -scrollRange, so a sum of
                // zero means the bar is fully collapsed.
                if (scrollRange + verticalOffset == 0) {
                    AnimationHelper.animateAlpha(btnPlayAll, 0f);
                    tvCollectionHeader.setVisibility(View.VISIBLE);
                    btnClose.setColorFilter(getResources().getColor(R.color.text_primary));
                } else {
                    // Play-button alpha goes from 1 to 0 over the last maxOffset pixels before
                    // collapse. Example: scrollRange 500 and maxOffset 200 give collapseValue 300,
                    // so newVerticalOffset is 200 + verticalOffset. Offset 0 gives alpha 1, offset
                    // -100 gives 0.5, and offset -200 gives 0.
                    int maxOffset = (int) getResources().getDimension(R.dimen.arc_height);
                    int collapseValue = Math.abs(scrollRange - maxOffset);
                    int newVerticalOffset = scrollRange - collapseValue + verticalOffset;
                    tvCollectionHeader.setVisibility(View.INVISIBLE);
                    btnClose.setColorFilter(getResources().getColor(R.color.white));
                    // A negative value means the bar has scrolled past the fade range; the alpha
                    // is then left as it was last set.
                    if (newVerticalOffset >= 0) {
                        AnimationHelper.animateAlpha(btnPlayAll, newVerticalOffset / (float) maxOffset);
                    }
                }

            }
        });
    }

    private void bindWidgetsWithAnEvent()
    {
        tvCollectionTitle.setText(devotionalTag);
        tvCollectionHeader.setText(devotionalTag);

        mSongsArrayList = new ArrayList<>();
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));

        // The adapter starts with the empty list and gets the real data later through setData.
        hotTabAdapter = new SongsTabAdapter(mContext, mSongsArrayList,true,mRecyclerView,TrendingTrackListActivity.class.getSimpleName(), SongsHomeFragment.class.getSimpleName());

        mRecyclerView.setAdapter(hotTabAdapter);
    }

    private void getCollectionSongList()
    {
        ((BaseActivity)mContext).showLoadingDialog(true);
        VolleyRequest<String> volleyRequest = new VolleyRequest<>(Request.Method.GET, ApiHelper.getDevotionalTagDetails(devotionalTag), String.class, false);
        volleyRequest.listener(response -> {
            if (response != null) {
                try
                {
                    ((BaseActivity)mContext).hideLoadingDialog();
                    // This empties the list the adapter was built with before a new list from Gson
                    // takes its place.
                    mSongsArrayList.clear();

                    JSONObject jsonObject = new JSONObject(response);
                    Gson gson = new GsonBuilder().create();
                    // A missing "tracks" array or malformed JSON throws here, and the outer catch
                    // hides the dialog and logs the error.
                    mSongsArrayList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("tracks")), new TypeToken<ArrayList<Song>>(){}.getType());

                    // Insert a large ad row before every seventh item
                    for(int i = 0;i< mSongsArrayList.size();i++)
                    {
                        // Each insert makes the list longer while i keeps counting, so ads land at
                        // indices 0, 7, 14 and so on. Example: 12 songs give an ad at 0 (size 13),
                        // then one at 7 (size 14), and the loop ends at i = 14 with six songs
                        // between the ads.
                        if(i%7==0){
                            Song ad = new Song();
                            ad.setSongType("AD_LARGE_DYNAMIC");
                            mSongsArrayList.add(i,ad);
                        }
                    }

                    hotTabAdapter.setData(mSongsArrayList);
                    checkDownloadStatus();

                    try
                    {
                        // Index 1 is the first real song, because index 0 is always an ad. With no
                        // tracks, get(1) throws; the inner catch logs it, and the image view keeps
                        // whatever it showed before.
                        GlideApp.with(mContext)
                                .load(mSongsArrayList.get(1).getAlbumArt())
                                .transform(new BlurTransform(mContext, 25))
                                .placeholder(R.drawable.img_default_square)
                                .fallback(R.drawable.img_default_square)
                                .error(R.drawable.img_default_square)
                                .thumbnail(0.3f)
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(ivImage);
                    }
                    catch (Exception e)
                    {
                        Logger.writeExceptionFile(e);
                    }
                } catch (Exception e) {
                    ((BaseActivity) mContext).hideLoadingDialog();
                    Logger.writeExceptionFile(e);
                }
            } else {
                ((BaseActivity) mContext).hideLoadingDialog();
            }
        });

        volleyRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, volleyRequest, error, true));
        RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_DEVOTIONAL_TAG_DETAILS");
    }

    private void checkDownloadStatus() {
        // With an empty list, isDownloaded keeps its previous value, which is false on first load.
        if (mSongsArrayList.size() > 0) {
            OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
            offlineDbHelper.open();
            // Starts as true and turns false at the first song that is not available offline. Ad
            // rows are skipped, so they never block the "all downloaded" state.
            isDownloaded = true;
            for (int i = 0; i < mSongsArrayList.size(); i++) {
                if ("AD_LARGE_DYNAMIC".equals(mSongsArrayList.get(i).getSongType())) {
                    continue;
                }
                if (!OfflineHelper.isAvailableOffline(mSongsArrayList.get(i).getSongId())) {
                    isDownloaded = false;
                    break;
                }
            }
            offlineDbHelper.close();
        }
        // setChecked runs the checked-change listener set in initObject; the flag keeps it from
        // starting the download service here.
        isUpdatingDownloadToggle = true;
        ivDownload.setChecked(isDownloaded);
        isUpdatingDownloadToggle = false;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_shuffle_play:
            {
                // This shuffles mSongsArrayList in place, the same list the adapter shows, before
                // the whole list goes into the playback queue.
                Collections.shuffle(mSongsArrayList);
                PlaybackHelper.insertSongsToQueue(mSongsArrayList, "track",true);
                break;
            }

            case R.id.iv_add_to_pl:
            {
                // Without a network connection the tap is silently ignored.
                if (!MyMethod.isNetworkAvailable())
                    return;

                if (PreferenceManager.isUserLoggedIn()) {
                    if (mSongsArrayList != null) {
                        StringBuilder builder = new StringBuilder();
                        // Builds a comma-separated list of song ids and leaves out ad rows.
                        // Example: ids 5, an ad, then 9 give "5,9".
                        for (int i = 0; i < mSongsArrayList.size(); i++) {
                            if ("AD_LARGE_DYNAMIC".equals(mSongsArrayList.get(i).getSongType())) {
                                continue;
                            }
                            if (builder.length() > 0) {
                                builder.append(",");
                            }
                            builder.append(mSongsArrayList.get(i).getSongId());
                        }
                        String tracks = builder.toString();
                        // If a playlist is pinned, the songs go straight into it; otherwise the
                        // user picks a playlist from the add-to-playlist screen.
                        if (!TextUtils.isEmpty(PreferenceManager.getPinnedPlaylist())) {
                            Helper.addToPlaylist(mContext, PreferenceManager.getPinnedPlaylist(), tracks,"Trending");
                        } else {
                            Helper.showAddToPlaylist(mContext, tracks, "", "Trending",false);
                        }
                    }
                } else {
                    // Users who are not logged in go to sign-in instead, and no playlist request
                    // is made.
                    IntentHelper.openSignInScreen(mContext);
                }
                break;
            }
        }
    }
}
