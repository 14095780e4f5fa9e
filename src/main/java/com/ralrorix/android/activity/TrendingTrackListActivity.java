/*
 * Shows one trending tag as a playable song list with a blurred header image, a collapsing
 * toolbar, a bottom-sheet banner ad and buttons for shuffle play, add to playlist, home-screen
 * shortcut, share and download all. The tag id and channel come from a dynamic link, the intent's
 * data URI or intent extras, and the song list is fetched only after that lookup finishes. The
 * response fills the title fields, replaces the song list, inserts ad placeholder entries and then
 * sets the download toggle. Every action that walks the list skips these placeholders by their
 * song type.
 */
package com.ralrorix.android.activity;

import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;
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
import com.ralrorix.android.utils.ToastHelper;
import com.ralrorix.android.widget.CustomImage.BlurTransform;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class TrendingTrackListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Switch that starts an offline download of the whole list when checked; unchecking it starts
     * nothing.
     */
    SwitchCompat ivDownload;
    ImageView btnClose, ivImage, ivShare;
    RecyclerView mRecyclerView;
    // Song Data
    private ArrayList<Song> mSongsArrayList;
    private TextView btnPlayAll, tvCollectionTitle, tvCollectionHeader, tvDescription;
    /**
     * tagId and tagChannel come from the deep link or extras, and tagChannel is overwritten by the
     * response's chId; tagTitle and tagDesc stay empty until the response is parsed.
     */
    private String tagId = "", tagChannel = "", tagTitle = "", tagDesc = "";
    private AppBarLayout appBarLayout;
    /**
     * Last result of checkDownloadStatus, applied to ivDownload without starting a download.
     */
    private boolean isDownloaded;
    private boolean isUpdatingDownloadToggle;
    private SongsTabAdapter hotTabAdapter;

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
        super.onCreate(savedInstanceState);
        initObject();
        initCollapsingToolBar();
        processDeepLink();
        bindWidgetsWithAnEvent();

        BannerAds.setupAdView((AdView) findViewById(R.id.ad_banner_smart),
                (CardView) findViewById(R.id.ad_view));
        setUpAd();
    }

    /**
     * Premium users get the ad card hidden. Everyone else gets it as a bottom sheet whose peek
     * height depends on whether the playback queue is empty.
     */
    private void setUpAd() {
        // Remove Ad at Player for Premium Users
        if (PreferenceManager.getPremiumState()) {
            findViewById(R.id.ad_view).setVisibility(View.INVISIBLE);
        } else {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(findViewById(R.id.ad_view));
            behavior.setGestureInsetBottomIgnored(true);
            // On the first drag the sheet is locked, so the user can't drag the ad out of place;
            // this cast needs the view's behavior to be a LockableBottomSheetBehavior.
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View view, int newState) {
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        ((LockableBottomSheetBehavior)BottomSheetBehavior.from(findViewById(R.id.ad_view))).setLocked(true);
                    }
                }

                @Override
                public void onSlide(@NonNull View view, float v) {
                }
            });

            // An empty queue uses the plain peek height, and a non-empty queue uses the taller
            // value that leaves room for the player with its menu.
            if(QueueManager.getInstance().getCurrentQueueSize() == 0) {
                int adViewHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(adViewHeight);
            } else {
                int adViewHeightWithMenu = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_with_menu_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(adViewHeightWithMenu);
            }


        }
    }
    private void initObject() {
        this.tvCollectionTitle = (this.findViewById(R.id.tv_collection_title));
        this.tvCollectionHeader = (this.findViewById(R.id.tv_collection_header));
        this.tvDescription = (this.findViewById(R.id.tv_song_count));
        this.btnPlayAll = (this.findViewById(R.id.btn_shuffle_play));
        ImageView btnAddToPl = this.findViewById(R.id.iv_add_to_pl);
        ImageView btnAddToHome = this.findViewById(R.id.iv_add_to_home);
        this.btnClose = this.findViewById(R.id.btn_close);
        this.ivDownload = this.findViewById(R.id.iv_download_all);
        this.ivImage = this.findViewById(R.id.iv_pl_image);
        this.ivShare = this.findViewById(R.id.iv_share);

        this.btnClose.setOnClickListener(view -> {
            onBackPressed();
        });
        this.btnPlayAll.setOnClickListener(this);
        btnAddToPl.setOnClickListener(this);
        btnAddToHome.setOnClickListener(this);
        this.ivDownload.setOnClickListener(this);
        this.ivShare.setOnClickListener(this);

        // Checking the switch starts the download. setChecked calls from checkDownloadStatus are
        // ignored through isUpdatingDownloadToggle.
        this.ivDownload.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked && !isUpdatingDownloadToggle) {
                EventHelper.eventDownloadClicked("Collection");
                OfflineHelper.startDownloadService((BaseActivity) mContext, mSongsArrayList);
            }});

        this.mRecyclerView = this.findViewById(R.id.dedicate_share_items_rv);
        this.appBarLayout = (findViewById(R.id.appbar_layout));


        // Pinned shortcuts need API 26 or later and a launcher that supports pin requests;
        // otherwise the home button is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager mShortcutManager = mContext.getSystemService(ShortcutManager.class);
            if (mShortcutManager.isRequestPinShortcutSupported()) {
                btnAddToHome.setVisibility(View.VISIBLE);
            } else {
                btnAddToHome.setVisibility(View.GONE);
            }
        } else {
            btnAddToHome.setVisibility(View.GONE);
        }
    }

    private void initCollapsingToolBar() {
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Cached from the first offset event, so later offsets are measured against the range
            // known at that point.
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset is zero when expanded and minus the scroll range when fully
                // collapsed. A zero sum means collapsed: the play button fades out, the header
                // title appears and the icons switch to the text colour.
                if (scrollRange + verticalOffset == 0) {
                    AnimationHelper.animateAlpha(btnPlayAll, 0);
                    tvCollectionHeader.setVisibility(View.VISIBLE);
                    btnClose.setColorFilter(getResources().getColor(R.color.text_primary));
                    ivShare.setColorFilter(getResources().getColor(R.color.text_primary));
                } else {
                    // When scrollRange is at least arcHeight, realOffset reduces to arcHeight plus
                    // verticalOffset. With arcHeight 100 and range 400, offsets 0, -50 and -150
                    // give alpha 1, 0.5 and no change, so the button fades over the first arc
                    // height of scrolling.
                    int arcHeightPixel = (int) getResources().getDimension(R.dimen.arc_height);
                    int giveCal = Math.abs(scrollRange - arcHeightPixel);
                    int realOffset = scrollRange - giveCal + verticalOffset;

                    tvCollectionHeader.setVisibility(View.INVISIBLE);
                    btnClose.setColorFilter(getResources().getColor(R.color.white));
                    ivShare.setColorFilter(getResources().getColor(R.color.white));

                    if (realOffset >= 0) {
                        AnimationHelper.animateAlpha(btnPlayAll, (float) realOffset / arcHeightPixel);
                    }
                }
            }
        });
    }

    private void processDeepLink() {
        // Get the deep link and parse it.
        FirebaseAnalytics.getInstance(App.getInstance());
        // The callback tries the dynamic link first, then the intent's data URI, then the extras
        // "id" and "from". The data URI is only used when the dynamic-link task fails or returns
        // no result.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnCompleteListener(this, task -> {
                    Uri uri = null;
                    //Check if there's a dynamic link.
                    if (task.isSuccessful() && task.getResult() != null) {
                        PendingDynamicLinkData dynamicLinkData = task.getResult();
                        if (dynamicLinkData != null) {
                            // Get deep link from result (may be null if no link is found)
                            uri = dynamicLinkData.getLink();
                        }
                    } else if (getIntent().getData() != null) {
                        // Fall back to the intent's data URI
                        uri = getIntent().getData();
                    }

                    if (uri != null) {
                        // Any link requires a signed-in user; otherwise the sign-in screen opens
                        // and this screen closes before any request is made.
                        if (!PreferenceManager.isUserLoggedIn()) {
                            IntentHelper.openSignInScreen(TrendingTrackListActivity.this);
                            finish();
                            return;
                        }

                        String host = uri.getHost();
                        // Handle the deep link.
                        List<String> paths = uri.getPathSegments();

                        // Get tag Data from Web ID
                        if (host.equalsIgnoreCase("www.music-portal.example") && paths.contains("tag")) {
                            tagId = uri.getLastPathSegment();
                            tagChannel = paths.get(1);
                            tagChannel = Helper.convertLanguageToCode(tagChannel);
                        }

                        // Get tag Data from App URI
                        if (uri.getScheme().equalsIgnoreCase("ralrorix") &&
                                uri.getHost().equalsIgnoreCase("tag")) {
                            try {
                                tagId = paths.get(1);
                                tagChannel = paths.get(0);
                                tagChannel = Helper.convertLanguageToCode(tagChannel);
                                Logger.d("processDeepLink paths.get(1)", "" + paths.get(1));
                                Logger.d("processDeepLink paths.get(0)", "" + paths.get(0));
                                Logger.d("processDeepLink tagId", "" + tagId);
                                Logger.d("processDeepLink tagChannel", "" + tagChannel);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (getIntent() != null) {
                        tagId = getIntent().getStringExtra("id");
                        tagChannel = getIntent().getStringExtra("from");
                    }

                    // Without a network the list stays empty and no loading dialog is shown.
                    if (MyMethod.isNetworkAvailable())
                        getCollectionSongList();

                });
    }

    /**
     * The adapter starts on an empty list. getCollectionSongList later replaces it through
     * setData.
     */
    private void bindWidgetsWithAnEvent() {
        this.mSongsArrayList = new ArrayList<>();
        this.mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager
                (mContext, LinearLayoutManager.VERTICAL, false));
        this.hotTabAdapter = new SongsTabAdapter
                (mContext, this.mSongsArrayList, true, this.mRecyclerView, TrendingTrackListActivity.class.getSimpleName(), SongsHomeFragment.class.getSimpleName());
        this.mRecyclerView.setAdapter(hotTabAdapter);
    }

    /**
     * Sends the channel as "l", the display language as "lutf" and the tag id as "tag". Errors go
     * to VolleyErrorHandler, while the success path hides the loading dialog on null, parse
     * failure or success.
     */
    private void getCollectionSongList() {
        ((BaseActivity) mContext).showLoadingDialog(true);
        VolleyRequest<String> request = new VolleyRequest<>(ApiHelper.getTrendingTrack(), String.class, true);
        request.putParam("l", tagChannel);
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        request.putParam("tag", tagId);
        request.listener(response -> {
            if (response != null) {
                try {
                    ((BaseActivity) mContext).hideLoadingDialog();
                    JSONObject mCollectionJsonObject = new JSONObject(response);
                    tagTitle = mCollectionJsonObject.getString("name");
                    // For example, a totalTracks of 12 gives the description "12 Songs ".
                    tagDesc = mCollectionJsonObject.getString("totalTracks") + " Songs ";
                    tagChannel = mCollectionJsonObject.getString("chId");

                    tvCollectionTitle.setText(tagTitle);
                    tvCollectionHeader.setText(tagTitle);
                    tvDescription.setText(tagDesc);


                    mSongsArrayList.clear();
                    mSongsArrayList = new GsonBuilder().create().
                            fromJson(String.valueOf(mCollectionJsonObject.getJSONArray("tracks"))
                                    , new TypeToken<ArrayList<Song>>() {
                                    }.getType());


                    // The loop bound grows with each insert, so ads land at positions 0, 7, 14 and
                    // so on, each followed by up to six tracks. With 12 tracks, ads go at 0 and 7
                    // and the list ends with 14 entries.
                    for (int i = 0; i < mSongsArrayList.size(); i++) {
                        if (i % 7 == 0) {
                            Song mNativeAd = new Song();
                            mNativeAd.setSongType("AD_LARGE_DYNAMIC");
                            mSongsArrayList.add(i, mNativeAd);
                        }
                    }

                    hotTabAdapter.setData(mSongsArrayList);
                    // Runs after the list is replaced, so the toggle reflects the tracks just
                    // loaded.
                    checkDownloadStatus();
                    // Load Collection Image
                    try {
                        // The header shows the first real track's album art, blurred with radius
                        // 25. A list with no tracks makes getFirstTrack return null, and the
                        // exception is logged.
                        GlideApp.with(mContext)
                                .load(getFirstTrack().getAlbumArt())
                                .transform(new BlurTransform(mContext, 25))
                                .placeholder(R.drawable.img_default_square)
                                .fallback(R.drawable.img_default_square)
                                .error(R.drawable.img_default_square)
                                .thumbnail(0.3f)
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(ivImage);

                    } catch (Exception e) {
                        Logger.writeExceptionFile(e);
                    }

                } catch (Exception e) {
                    ((BaseActivity) mContext).hideLoadingDialog();
                    Logger.writeExceptionFile(e);
                }
            } else {
                ((BaseActivity) mContext).hideLoadingDialog();
            }});
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
        RequestManager.getInstance().addToRequestQueue(request, "API_COLLECTION_SONG");
    }

    /**
     * The offline database is opened around the per-track check and closed after the loop.
     */
    private void checkDownloadStatus() {
        if (mSongsArrayList.size() > 0) {
            OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
            offlineDbHelper.open();
            isDownloaded = true;
            for (int i = 0; i < mSongsArrayList.size(); i++) {
                // isDownloaded stays true only when every track is available offline. On an empty
                // list it keeps its previous value.
                if ("AD_LARGE_DYNAMIC".equals(mSongsArrayList.get(i).getSongType())) continue;
                if (!OfflineHelper.isAvailableOffline(mSongsArrayList.get(i).getSongId())) {
                    isDownloaded = false;
                    break;
                }
            }
            offlineDbHelper.close();
        }

        // setChecked fires the listener set in initObject when the state changes; the flag keeps
        // it from starting the download service here.
        isUpdatingDownloadToggle = true;
        ivDownload.setChecked(isDownloaded);
        isUpdatingDownloadToggle = false;
    }

    /**
     * Skips ad placeholders and returns null when the list holds no track.
     */
    private Song getFirstTrack() {
        for (Song song : mSongsArrayList) {
            if (!"AD_LARGE_DYNAMIC".equals(song.getSongType())) return song;
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // Each case reads the current list and the tag fields, so results depend on the response
        // having arrived.
        switch (v.getId()) {
            // Play All Collection Songs in Queue
            case R.id.btn_shuffle_play:
                // Shuffle the songs before passing them to the QueueManager
                Collections.shuffle(mSongsArrayList);
                PlaybackHelper.insertSongsToQueue(mSongsArrayList, "track", true);
                break;

            // Add All Songs to Given Playlist
            case R.id.iv_add_to_pl:
                // Without a network the tap does nothing; signed-out users are sent to sign-in.
                if (MyMethod.isNetworkAvailable()) {
                    if (PreferenceManager.isUserLoggedIn()) {
                        String mTrackIds = "";
                        String mTrackTitle = "";

                        if (mSongsArrayList != null) {
                            mTrackTitle = "Trending";
                            // Joins the song ids with commas and skips ad entries, so ids 11 and
                            // 12 give "11,12".
                            StringBuilder concatData = new StringBuilder();
                            int size = this.mSongsArrayList.size();
                            for (int i = 0; i < size; i++) {
                                if ("AD_LARGE_DYNAMIC".equals(this.mSongsArrayList.get(i).getSongType())) continue;
                                if (concatData.length() > 0) concatData.append(",");
                                concatData.append(this.mSongsArrayList.get(i).getSongId());
                            }
                            mTrackIds = concatData.toString();

                            // A pinned playlist receives the tracks directly; otherwise the
                            // playlist picker opens with the same ids and the title "Trending".
                            if (!TextUtils.isEmpty(PreferenceManager.getPinnedPlaylist())) {
                                Helper.addToPlaylist(mContext, PreferenceManager.getPinnedPlaylist(), mTrackIds, mTrackTitle);
                            } else {
                                Helper.showAddToPlaylist(mContext, mTrackIds, "", mTrackTitle, false);
                            }
                        }
                    } else {
                        IntentHelper.openSignInScreen(mContext);
                    }
                }
                break;
            case R.id.iv_add_to_home:
                // getFirstTrack returns null on an empty list, and that case ends in the toast.
                try {
                    // The shortcut uses the tag title as its label, the first track's art as its
                    // icon, and an intent string built from the channel and tag id.
                    Helper.createShortcut(mContext, tagId, tagTitle,
                            getFirstTrack().getAlbumArt(),
                            mContext.getResources().getString(R.string.shortcut_intent_tag, tagChannel, tagId));
                } catch (Exception e) {
                    ToastHelper.showShort(mContext, "Something went wrong. Please try again...");
                }
                break;
            // Share the Collection Details
            case R.id.iv_share:
                // Prepare Trending Object to Share data
                TrendingTag tag = new TrendingTag();
                tag.setTagId(tagId);
                tag.setName(tagTitle);
                tag.setChId(tagChannel);

                ShareHelper.share(mContext, tag);
                break;
        }
    }

}
