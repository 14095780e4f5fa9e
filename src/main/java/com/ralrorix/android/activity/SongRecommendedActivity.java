/*
 * Shows a recommended song collection chosen by a deep link or by intent extras, fetches its name,
 * image and tracks from the server, and lists them with an ad row at every seventh position.
 * onCreate binds the views and the collapsing header first, then registers the deep-link callback;
 * that callback resolves tagId and tagChannel and starts the fetch, whose response fills
 * mSongsArrayList, hands it to the adapter and sets the download switch. mSongsArrayList is shared
 * by the adapter, the download switch, play-all and add-to-playlist. isUpdatingDownloadToggle
 * keeps a programmatic switch change from starting a download.
 */
package com.ralrorix.android.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.SongsTabAdapter;
import com.ralrorix.android.ads.BannerAds;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.data.TrendingTag;
import com.ralrorix.android.db.OfflineDbHelper;
import com.ralrorix.android.fragment.SongsHomeFragment;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.GlideApp;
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
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.widget.CustomImage.BlurTransform;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Needs BaseActivity to supply mContext, the loading dialog and the layout from getContentViewId.
 */
public class SongRecommendedActivity extends BaseActivity implements View.OnClickListener {

    /**
     * tvDescription and the title and header views are bound once in initObject. The collapsing
     * header shows or hides the header and fades btnPlayAll.
     */
    private TextView tvCollectionTitle, tvCollectionHeader, tvDescription, btnPlayAll;
    private SongsTabAdapter hotTabAdapter;

    /**
     * Replaced with a new list on each successful response. Ad rows are mixed in, so any loop over
     * songs must skip the "AD_LARGE_DYNAMIC" type.
     */
    private ArrayList<Song> mSongsArrayList;

    /**
     * Start empty. processDeepLink fills tagId and tagChannel, and the response fills title and
     * image.
     */
    private String tagId = "", tagChannel = "", title = "", image = "";

    private AppBarLayout appBarLayout;

    ImageView btnClose;
    SwitchCompat ivDownload;
    ImageView ivImage;
    ImageView ivShare;
    RecyclerView mRecyclerView;

    private boolean isDownloaded;
    /**
     * True only while checkDownloadStatus calls setChecked, so the switch listener can tell that
     * call apart from a user tap.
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
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initObject must bind appBarLayout and the views before
        // initCollapsingToolBar uses them. The deep-link listener runs on the main thread after
        // this method, so the list and adapter made in bindWidgetsWithAnEvent exist when the fetch
        // completes.
        super.onCreate(savedInstanceState);
        initObject();
        initCollapsingToolBar();
        processDeepLink();
        bindWidgetsWithAnEvent();
        BannerAds.setupAdView((AdView)findViewById(R.id.ad_banner_smart),(CardView)findViewById(R.id.ad_view));
        setUpAd();
    }

    /**
     * Premium users get the ad container hidden with INVISIBLE, which keeps its layout space.
     * Others get a bottom sheet that locks when dragged and whose peek height depends on whether
     * the play queue is empty.
     */
    private void setUpAd(){
        if(com.ralrorix.android.utils.PreferenceManager.getPremiumState()){
            findViewById(R.id.ad_view).setVisibility(View.INVISIBLE);
        } else {
            BottomSheetBehavior mSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.ad_view));
            BottomSheetBehavior.from(findViewById(R.id.ad_view)).setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // The cast requires the ad_view's behavior in the layout to be a
                    // LockableBottomSheetBehavior. Once locked, the sheet stays locked after the
                    // first drag.
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        ((LockableBottomSheetBehavior) BottomSheetBehavior.from(findViewById(R.id.ad_view))).setLocked(true);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });

            // An empty queue uses bottom_sheet_player_peek_height, and any queued song switches to
            // bottom_sheet_player_with_menu_peek_height. The height is read only once, when the
            // activity is created.
            if (QueueManager.getInstance().getCurrentQueueSize() == 0){
                int adBottomSheetPeekHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(adBottomSheetPeekHeight);
            } else {
                int adMenuBottomSheetPeekHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_with_menu_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(adMenuBottomSheetPeekHeight);
            }
        }
    }

    private void initObject() {
        tvCollectionTitle = findViewById(R.id.tv_collection_title);
        tvCollectionHeader = findViewById(R.id.tv_collection_header);
        tvDescription = findViewById(R.id.tv_song_count);
        btnPlayAll = findViewById(R.id.btn_shuffle_play);
        ImageView ivAddToPL = findViewById(R.id.iv_add_to_pl);
        btnClose =  (ImageView)findViewById(R.id.btn_close);
        ivDownload =  (SwitchCompat) findViewById(R.id.iv_download_all);
        ivImage =  (ImageView)findViewById(R.id.iv_pl_image);
        ivShare =  (ImageView)findViewById(R.id.iv_share);

        // Event
        btnClose.setOnClickListener(v -> onBackPressed());

        btnPlayAll.setOnClickListener(this);
        ivAddToPL.setOnClickListener(this);
        ivDownload.setOnClickListener(this);
        ivShare.setOnClickListener(this);
        // Checking the switch starts a download of the whole current list, and unchecking does
        // nothing. checkDownloadStatus's setChecked(true) starts nothing.
        ivDownload.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if(isChecked && !isUpdatingDownloadToggle){
                EventHelper.eventDownloadClicked("Collection");
                OfflineHelper.startDownloadService((BaseActivity)mContext, mSongsArrayList);
            }
        });

        mRecyclerView =  (RecyclerView)findViewById(R.id.dedicate_share_items_rv);
        appBarLayout =  (AppBarLayout)findViewById(R.id.appbar_layout);
    }

    private void initCollapsingToolBar() {
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Read from the first callback and kept, so later layout changes to the app bar's
            // scroll range are not picked up.
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset runs from 0 when expanded to -scrollRange when collapsed. Here
                // the bar is fully collapsed, so the play button is faded out and the icons turn
                // dark.
                if (scrollRange + verticalOffset == 0) {
                    AnimationHelper.animateAlpha(btnPlayAll, 0);
                    tvCollectionHeader.setVisibility(View.VISIBLE);
                    btnClose.setColorFilter(getResources().getColor(R.color.text_primary));
                    ivShare.setColorFilter(getResources().getColor(R.color.text_primary));
                } else {
                    // Worked example with scrollRange 300 and arcHeight 100: dyValue is 200, so
                    // diff = 100 + verticalOffset. An offset of 0 gives alpha 1.0, -50 gives 0.5
                    // and -100 gives 0. Below -100, diff is negative, so no call is made and the
                    // last alpha stays.
                    int arcHeight = (int) getResources().getDimension(R.dimen.arc_height);
                    int dyValue = Math.abs(scrollRange - arcHeight);
                    int diff = scrollRange - dyValue + verticalOffset;

                    tvCollectionHeader.setVisibility(View.INVISIBLE);
                    btnClose.setColorFilter(getResources().getColor(R.color.white));
                    ivShare.setColorFilter(getResources().getColor(R.color.white));

                    if (diff >= 0) {
                        AnimationHelper.animateAlpha(btnPlayAll, diff / (float)arcHeight);
                    }
                }
            }
        });
    }

    /**
     * Prefers a Firebase Dynamic Link and falls back to the intent's data URI. With no link at
     * all, the "id" and "from" extras are used.
     */
    private void processDeepLink() {

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(App.getInstance());

        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnCompleteListener(this, task -> {
                    Uri deepLink = null;
                    if (task.isSuccessful() && task.getResult() != null) {
                        PendingDynamicLinkData linkData = task.getResult();
                        if (linkData != null) {
                            deepLink = linkData.getLink();
                        }
                    } else if (getIntent().getData() != null) {
                        deepLink = getIntent().getData();
                    }

                    if (deepLink != null) {

                        // A deep link opened while signed out sends the user to sign in and closes
                        // this screen, so nothing is fetched.
                        if(!PreferenceManager.isUserLoggedIn()){
                            IntentHelper.openSignInScreen(this);
                            finish();
                            return;
                        } else {
                            List<String> segments = deepLink.getPathSegments();
                            // Only a link with that host and a "recommendation" path segment sets
                            // the tag. tagId is the last segment and tagChannel is the second
                            // segment converted by Helper.convertLanguageToCode. Any other link
                            // leaves both empty.
                            if (deepLink.getHost().equalsIgnoreCase("www.music-app.example") &&
                                    segments.contains("recommendation")) {

                                tagId = deepLink.getLastPathSegment();
                                tagChannel = Helper.convertLanguageToCode(segments.get(1));
                            }
                        }
                    } else {
                        if (getIntent() != null) {
                            tagId = getIntent().getStringExtra("id");
                            tagChannel = getIntent().getStringExtra("from");
                        }
                    }

                    // With no network nothing is requested and the list stays empty. No retry is
                    // made here.
                    if (MyMethod.isNetworkAvailable()) {
                        getCollectionSongList();
                    }
                });
    }


    private void bindWidgetsWithAnEvent() {

        // The adapter gets this empty list now, and getCollectionSongList later passes the parsed
        // list through setData.
        mSongsArrayList= new ArrayList<>();

        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        hotTabAdapter = new SongsTabAdapter(mContext, mSongsArrayList, true, mRecyclerView,
                TrendingTrackListActivity.class.getSimpleName(), SongsHomeFragment.class.getSimpleName());
        mRecyclerView.setAdapter(hotTabAdapter);
    }

    /**
     * The loading dialog is hidden on every success path and on a null response. The error path
     * goes to VolleyErrorHandler together with the request.
     */
    private void getCollectionSongList() {
        ((BaseActivity) mContext).showLoadingDialog(true);

        VolleyRequest<String> volleyRequest = new VolleyRequest<String>(ApiHelper.getSongRecommended(),
                String.class, true);

        // "id" carries the tag from the deep link or extras, and "lutf" carries the display
        // language code.
        volleyRequest.putParam("id", tagId);
        volleyRequest.putParam("lutf", PreferenceManager.getDisplayLanguageCode());

        volleyRequest.listener(response -> {
            if (response != null) {
                try {
                    ((BaseActivity) mContext).hideLoadingDialog();
                    // getString and getJSONArray throw if "name", "img" or "tracks" is missing.
                    // The outer catch then logs it and the screen keeps its previous content.
                    JSONObject jsonObject = new JSONObject(response);
                    title = jsonObject.getString("name");
                    image = jsonObject.getString("img");
                    tvCollectionTitle.setText(title);
                    tvCollectionHeader.setText(title);

                    mSongsArrayList.clear();
                    Gson gson = new GsonBuilder().create();
                    // Gson builds a new ArrayList, so the clear() above empties the old list and
                    // the field now points at the parsed one.
                    mSongsArrayList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("tracks")),
                            new TypeToken<ArrayList<Song>>() {
                            }.getType());

                    // Insert an ad row at every seventh position
                    for (int i = 0; i < mSongsArrayList.size(); i++) {
                        // Each insert shifts later songs right, so ads land at indices 0, 7, 14
                        // and so on with six songs between them. Ten tracks give 12 rows, with ads
                        // at 0 and 7.
                        if(i%7 == 0){
                            Song song = new Song();
                            song.setSongType("AD_LARGE_DYNAMIC");
                            mSongsArrayList.add(i,song);
                        }
                    }

                    hotTabAdapter.setData(mSongsArrayList);
                    // Runs only after the list is final, so the switch reflects the tracks just
                    // loaded.
                    checkDownloadStatus();

                    // A separate try, so an image load failure is logged without undoing the title
                    // and list already shown. The header image is blurred with radius 25.
                    try {
                        GlideApp.with(mContext).load(image)
                                .transform(new BlurTransform(mContext, 25))
                                .placeholder(R.drawable.img_default_square)
                                .fallback(R.drawable.img_default_square)
                                .error(R.drawable.img_default_square)
                                .thumbnail(0.3f)
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(ivImage);
                    } catch (Exception e){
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
        // Queued under the tag "API_COLLECTION_SONG".
        RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_COLLECTION_SONG");
    }

    /**
     * Sets isDownloaded to true only when every non-ad song is available offline. Example: [ad,
     * s1, s2] with s2 missing gives false. An empty list skips the check, so the previous value is
     * kept, which is false before any load.
     */
    private void checkDownloadStatus() {

        if(mSongsArrayList.size() > 0) {
            // The offline database is opened around the per-song isAvailableOffline checks and
            // closed afterwards.
            OfflineDbHelper mOfflineDbHelper = new OfflineDbHelper();
            mOfflineDbHelper.open();

            isDownloaded = true;
            for (int i = 0; i < mSongsArrayList.size(); i++) {
                if ("AD_LARGE_DYNAMIC".equals(mSongsArrayList.get(i).getSongType())) continue;
                if(!OfflineHelper.isAvailableOffline(mSongsArrayList.get(i).getSongId())){
                    isDownloaded = false;
                    break;
                }
            }

            mOfflineDbHelper.close();
        }

        // A change to true here triggers the switch listener; the flag keeps it from starting
        // the download service.
        isUpdatingDownloadToggle = true;
        ivDownload.setChecked(isDownloaded);
        isUpdatingDownloadToggle = false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_shuffle_play: {
                // Shuffles mSongsArrayList in place, then queues it with the flag set to true.
                Collections.shuffle(mSongsArrayList);
                PlaybackHelper.insertSongsToQueue(mSongsArrayList, "track", true);
                break;
            }
            case R.id.iv_add_to_pl: {
                if (MyMethod.isNetworkAvailable()) {
                    if (PreferenceManager.isUserLoggedIn()) {
                        if(mSongsArrayList != null) {
                            StringBuilder stringBuilder = new StringBuilder();

                            // Builds a comma-joined ID string of the real songs, skipping ad rows.
                            // Songs a, b, c give "a,b,c".
                            for (int i = 0; i < mSongsArrayList.size(); i++) {
                                if ("AD_LARGE_DYNAMIC".equals(mSongsArrayList.get(i).getSongType())) continue;
                                if (stringBuilder.length() > 0) stringBuilder.append(",");
                                stringBuilder.append(mSongsArrayList.get(i).getSongId());
                            }
                            String songIds = stringBuilder.toString();

                            // A pinned playlist receives the songs directly. Without one, the
                            // playlist picker opens.
                            if (!TextUtils.isEmpty(PreferenceManager.getPinnedPlaylist())) {
                                Helper.addToPlaylist(mContext, PreferenceManager.getPinnedPlaylist(), songIds, "Trending");
                            } else {
                                Helper.showAddToPlaylist(mContext, songIds, "", "Trending", false);
                            }
                        }
                    } else {
                        IntentHelper.openSignInScreen(mContext);
                    }
                }
                break;
            }
            case R.id.iv_share: {
                // Shares a TrendingTag built from tagId with the fixed name "recommendation".
                TrendingTag trendingTag = new TrendingTag();
                trendingTag.setTagId(tagId);
                trendingTag.setName("recommendation");
                ShareHelper.share(mContext, trendingTag);
                break;
            }
        }

    }
}
