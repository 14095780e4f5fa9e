/*
 * Shows one artist's page: a blurred header image, a profile image, a stats line, follow, radio
 * and share actions, and a tab bar kept in step with a view pager. onCreate binds the views and
 * sets up the banner-ad bottom sheet through initObjects. processDeepLink then works out the
 * artist, and the request mode, from a dynamic link, a raw intent URI or the intent extras. Only
 * in that asynchronous callback does it call prepareObjects, which builds the tabs, the pager and
 * the click listeners from the shared fields mArtistData, mTabArrayList, selectedTabPosition and
 * devGenre. onStop ends the app-indexing view action that prepareObjects starts.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.ralrorix.android.R;
import com.ralrorix.android.ads.BannerAds;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.data.Tab;
import com.ralrorix.android.db.InboxDbHelper;
import com.ralrorix.android.holder.AlbumHolder;
import com.ralrorix.android.interfaces.ArtistOverviewInterface;
import com.ralrorix.android.interfaces.HomeActivityInterface;
import com.ralrorix.android.pageradapter.ArtistIndividualTabPager;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.LinkHelper;
import com.ralrorix.android.utils.LockableBottomSheetBehavior;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.ToastHelper;
import com.ralrorix.android.widget.CustomImage.BlurTransform;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class ArtistOverviewActivity extends BaseActivity implements
        TabLayout.OnTabSelectedListener, HomeActivityInterface, ArtistOverviewInterface {

    /**
     * Used as the suffix of the analytics page-visit event name logged in onCreate.
     */
    private static final String TAG = ArtistOverviewActivity.class.getSimpleName();
    public TextView tvArtistFollow;
    public LinearLayout mArtistRadio, mArtistFav;
    public TextView mArtistDesc;
    private ViewPager mArtistsPager;
    private TabLayout mArtistsTabLayout;
    private ImageView mArtistHeaderImage, mArtistProfileImage;
    private Artist mArtistData;
    /**
     * Filled by addDefaultTab and given to the pager adapter, so tab order and page order match.
     * addDefaultTab only appends, so each extra call to prepareObjects would add four more
     * entries.
     */
    private ArrayList<Tab> mTabArrayList = new ArrayList<>();
    private ImageView ivFollowIcon;
    /**
     * The page shown first, read from the "selected_position" extra with a default of 0. It stays
     * 0 when the artist comes from a deep link.
     */
    private int selectedTabPosition = 0;
    /**
     * contentOrigin is "Share" for deep links, and otherwise the "content_origin" extra, which may
     * be null. devGenre stays empty unless the "artist_genre" extra is present, and it is passed
     * on to the pager adapter.
     */
    private String contentOrigin, devGenre = "";

    @Override
    protected int getContentViewId() {
        return R.layout.activity_artist_overview;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return R.id.action_discover;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the display language from preferences, so this screen's
        // resources resolve in the language the user chose.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_default_toolbar, menu);
        // Tints every toolbar icon white. mutate() comes first so the color filter does not change
        // the drawable state shared with other users of the same resource.
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Any failure in the badge setup is only logged, so the toolbar title color below is still
        // applied.
        try {
            MenuItem item = menu.findItem(R.id.toolbar_inbox);
            if (item != null) {
                // Assumes the inbox action view's root is a ConstraintLayout; any other root type
                // throws a ClassCastException that the catch below handles.
                ConstraintLayout actionView = (ConstraintLayout) item.getActionView();
                final ImageView inboxIconIV = actionView.findViewById(R.id.iv_inbox_default);
                final TextView inboxCountTV = actionView.findViewById(R.id.tv_inbox_count);
                inboxIconIV.setOnClickListener(v -> {
                    EventHelper.eventFeatureUsed("Inbox");
                    IntentHelper.launchWithAnimation(mContext, InboxActivity.class);
                });
                inboxCountTV.setOnClickListener(v -> {
                    IntentHelper.launchWithAnimation(mContext, InboxActivity.class);
                    EventHelper.eventFeatureUsed("Inbox");
                });
                InboxDbHelper dbHelper = new InboxDbHelper();
                // The badge shows the unread count up to 10 and caps it above that: 7 shows "7"
                // and 12 shows "10+". At zero or below, the plain empty-inbox icon is shown
                // instead of the count.
                int unreadMessages = dbHelper.showInboxBadge();
                if (unreadMessages > 0) {
                    inboxIconIV.setVisibility(View.GONE);
                    inboxCountTV.setVisibility(View.VISIBLE);
                    if (unreadMessages <= 10) {
                        inboxCountTV.setText(String.valueOf(unreadMessages));
                    } else {
                        inboxCountTV.setText("10+");
                    }
                } else {
                    inboxIconIV.setImageResource(R.drawable.ic_notification_white_empty);
                    inboxIconIV.setVisibility(View.VISIBLE);
                    inboxCountTV.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
        baseToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // With exactly one back-stack entry, the activity finishes with its return transition
        // rather than popping that last entry.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            supportFinishAfterTransition();

        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initObjects();
        // Returns before the artist is known, because the dynamic-link lookup is asynchronous and
        // prepareObjects runs in its callback.
        processDeepLink();

        // The header is filled here only if mArtistData has already been set by this point.
        if (mArtistData != null) {
            updateHeaderData(mArtistData);
        }
        InterstitialAdHelper.showAdIfNecessary();
        // Causes onPrepareOptionsMenu to run again, which refreshes the inbox badge.
        invalidateOptionsMenu();


        //Firebase Analytics
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void processDeepLink() {
        FirebaseAnalytics.getInstance(App.getInstance());
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnCompleteListener(this, task -> {
                    Uri deepLink = null;
                    // A resolved dynamic link takes precedence. The raw intent data URI is used
                    // only when the lookup fails or the dynamic-link result is null.
                    if (task.isSuccessful() && task.getResult() != null) {
                        PendingDynamicLinkData pendingDynamicLinkData = task.getResult();
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }
                    } else if (getIntent().getData() != null) {
                        deepLink = getIntent().getData();
                    }

                    if (deepLink != null) {
                        Logger.d("ArtistOverview deepLink", deepLink);
                        contentOrigin = "Share";
                        // Links on the web host are read by position. When the first segment is
                        // not "celeb", that segment is converted to a language code, the second is
                        // looked up as a radio name to give the cast type, and the last segment,
                        // URL-decoded, is the name. A missing segment throws an exception, which
                        // is caught and printed.
                        if (deepLink.getHost().equalsIgnoreCase("www.songportal.example")) {
                            List<String> segments = deepLink.getPathSegments();
                            if (!segments.get(0).equalsIgnoreCase("celeb")) {
                                try {
                                    mArtistData = new Artist();
                                    mArtistData.setName(URLDecoder.decode(deepLink.getLastPathSegment()));
                                    mArtistData.setNameEn(URLDecoder.decode(deepLink.getLastPathSegment()));
                                    mArtistData.setLanguageCode(Helper.convertLanguageToCode(segments.get(0)));
                                    mArtistData.setCastType(ShareHelper.getRadioCodeFromName(segments.get(1)).toUpperCase());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                // For "celeb" links, segments 1 and 2 are used directly as the
                                // upper-cased language code and cast type. Here a short path is
                                // not caught.
                                mArtistData = new Artist();
                                mArtistData.setName(URLDecoder.decode(deepLink.getLastPathSegment()));
                                mArtistData.setNameEn(URLDecoder.decode(deepLink.getLastPathSegment()));
                                mArtistData.setLanguageCode(segments.get(1).toUpperCase());
                                mArtistData.setCastType(segments.get(2).toUpperCase());
                            }
                        } else if (deepLink.getScheme().equalsIgnoreCase("ralrorix")) {
                            List<String> segments = deepLink.getPathSegments();
                            mArtistData = new Artist();
                            mArtistData.setName(URLDecoder.decode(deepLink.getLastPathSegment()));
                            mArtistData.setNameEn(URLDecoder.decode(deepLink.getLastPathSegment()));
                            mArtistData.setLanguageCode(Helper.convertLanguageToCode(segments.get(0)));
                            mArtistData.setCastType(ShareHelper.getRadioCodeFromName(segments.get(segments.size() - 2)).toUpperCase());
                        }
                    } else {
                        // With no link at all, the artist, the starting tab, the origin and the
                        // genre all come from the intent extras.
                        mArtistData = getIntent().getParcelableExtra("data");
                        selectedTabPosition = getIntent().getIntExtra("selected_position", 0);
                        contentOrigin = getIntent().getStringExtra("content_origin");
                        if (getIntent().hasExtra("artist_genre")) {
                            devGenre = getIntent().getStringExtra("artist_genre");
                        }
                    }
                    try {
                        // Logged on every path, with whichever origin was resolved above.
                        EventHelper.logFBEvent("RALRORIX_CONTENT_ARTIST_VIEWED", contentOrigin);
                    } catch (Exception e) {
                        Logger.writeExceptionFile(e);
                    }
                    // Runs once per callback, after the link or the extras have been processed.
                    prepareObjects();
                });
    }

    /**
     * Must run before prepareObjects, which sets listeners and adapters on the views bound here.
     */
    void initObjects() {
        mArtistsTabLayout = findViewById(R.id.artist_individual_tabbar);
        mArtistsPager = findViewById(R.id.artist_individual_pager);
        mArtistHeaderImage = findViewById(R.id.artist_individual_header_image);
        mArtistProfileImage = findViewById(R.id.artist_individual_artist_image);
        mArtistDesc = findViewById(R.id.artist_individual_desc);
        mArtistRadio = findViewById(R.id.artists_radio_container);
        mArtistFav = findViewById(R.id.material_design_floating_action_menu_item2);
        ivFollowIcon = findViewById(R.id.follow_icon);
        tvArtistFollow = findViewById(R.id.artist_individual_follow_tv);

        AdView mAdView = findViewById(R.id.ad_banner_smart);
        CardView adlayout = findViewById(R.id.ad_view);
        BannerAds.setupAdView(mAdView, adlayout);

        setUpAd();
    }

    /**
     * Premium users get an ad card that is INVISIBLE, so it still takes up its layout space.
     * Everyone else gets the card as a bottom sheet.
     */
    private void setUpAd() {
        boolean isPremium = PreferenceManager.getPremiumState();
        if (isPremium) {
            findViewById(R.id.ad_view).setVisibility(View.INVISIBLE);
        } else {
            BottomSheetBehavior mBottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.ad_view));
            mBottomSheetBehavior.setGestureInsetBottomIgnored(true);

            mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    switch (newState) {
                        case BottomSheetBehavior.STATE_DRAGGING:
                            // As soon as a drag starts, the sheet locks itself. The cast requires
                            // the card's behavior in the layout to be a
                            // LockableBottomSheetBehavior.
                            LockableBottomSheetBehavior bottomSheetBehavior = (LockableBottomSheetBehavior) BottomSheetBehavior.from(findViewById(R.id.ad_view));
                            bottomSheetBehavior.setLocked(true);
                            break;
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomsheet, float speed) {
                }
            });

            // The peek height depends on whether the playback queue is empty: an empty queue uses
            // the plain player dimension, and a non-empty one uses the with-menu dimension.
            if (QueueManager.getInstance().getCurrentQueueSize() == 0) {
                int peekHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(peekHeight);

            } else {
                int peekHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_with_menu_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(peekHeight);
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab taps move the pager. The opposite direction, where a swipe updates the tab, is
        // handled by the TabLayoutOnPageChangeListener added in prepareObjects.
        mArtistsPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onShowAllClicked(RecyclerView.ViewHolder vh, Bundle data) {
        // Only album sections are handled. Their title is written into the caller's bundle before
        // it is forwarded.
        if (vh instanceof AlbumHolder) {
            data.putString("title", ((AlbumHolder) vh).sectionTitleTV.getText().toString());
            IntentHelper.launchWithAnimation(this, ShowAllAlbumCategoryActivity.class, data);
        }
    }

    @Override
    public void onClickAtView(Fragment fr, View view, Bundle data) {
        // No implementation
    }

    @Override
    public void onShowAllClicked(RecyclerView.ViewHolder holder, int parentPosition) {
        if (mArtistsPager != null) {
            try {
                // Adds 1 because page 0 is the Home tab. For example, section position 0 opens
                // page 1, which is Albums, and position 1 opens Songs. Failures are ignored.
                mArtistsPager.setCurrentItem(parentPosition + 1, true);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onProgressChanged(boolean isHidden, boolean isRefreshing) {
        // No implementation
    }

    /**
     * Each part of the header has its own try block, so a failure in one, such as a missing count,
     * does not stop the images from loading.
     */
    public void updateHeaderData(Artist artistData) {
        try {
            if (FavoritesHelper.isArtistFav(artistData.getProfileGUID())) {
                ivFollowIcon.setImageResource(R.drawable.ic_favorite_accent_fill);
                tvArtistFollow.setText(R.string.following);
            } else {
                ivFollowIcon.setImageResource(R.drawable.ic_favorite_primary);
                tvArtistFollow.setText(R.string.follow);
            }
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
        // Built as HTML so the non-breaking-space and bullet entities render. For example, counts
        // 12, 3 and 40 show as "12 songs • 3 albums • 40 fans" with spacing.
        String description = "";
        try {
            description += artistData.getSongCount() + " songs &#160; &#8226; &#160;  ";
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
        try {
            description += " " + artistData.getAlbumCount() + " albums &#160; &#8226; &#160;  ";
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
        try {
            description += " " + artistData.getFollowCount() + " fans";
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
        mArtistDesc.setText(Html.fromHtml(description));

        try {
            GlideApp.with(this).load(artistData.getHeaderImage()).transform(new BlurTransform(mContext, 15)).placeholder(R.drawable.img_default_land).into(mArtistHeaderImage);
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
        try {
            // Prefers the header image and falls back to the profile image, both blurred with
            // radius 15. If both are empty, the view keeps whatever the earlier load set.
            if (!TextUtils.isEmpty(artistData.getHeaderImage())) {
                GlideApp.with(this).load(artistData.getHeaderImage()).transform(new BlurTransform(mContext, 15)).placeholder(R.drawable.img_default_land).into(mArtistHeaderImage);
            } else if (!TextUtils.isEmpty(artistData.getProfileImage())) {
                GlideApp.with(this).load(artistData.getProfileImage()).transform(new BlurTransform(mContext, 15)).placeholder(R.drawable.img_default_land).into(mArtistHeaderImage);
            }
            if (!TextUtils.isEmpty(artistData.getProfileImage())) {
                GlideApp.with(mContext).load(artistData.getProfileImage()).placeholder(R.drawable.img_default_square).into(mArtistProfileImage);
            }
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
    }

    /**
     * Called from the deep-link callback once the artist has been resolved. It starts the view
     * action that onStop ends.
     */
    void prepareObjects() {
        if (mArtistData != null) {
            FirebaseUserActions.getInstance().start(getAction());
            EventHelper.pageViewed(LinkHelper.getArtistWebURL(mArtistData));
        }
        addDefaultTab();

        // Without a channel, the radio button is INVISIBLE, so the header layout keeps its shape.
        if (mArtistData.getHasChannel()) {
            mArtistRadio.setVisibility(View.VISIBLE);
        } else {
            mArtistRadio.setVisibility(View.INVISIBLE);
        }

        mArtistRadio.setOnClickListener(v -> {
            EventHelper.logFBEvent("RALRORIX_PLAY_RADIO_CLICKED", mArtistData.getNameEn());
            PlaybackHelper.openRadio(mContext, mArtistData.getLanguageCode(), mArtistData.getNameEn(), mArtistData.getCastType(), mArtistData.getProfileImage());
        });

        mArtistFav.setOnClickListener(v -> {
            // Logged-out users go to sign-in. On success the follow UI switches to "following",
            // and on failure only the returned message is shown.
            if (PreferenceManager.isUserLoggedIn()) {
                FavoritesHelper.addArtistFav(mArtistData, (isSuccessful, message) -> {
                    if (isSuccessful) {
                        tvArtistFollow.setText(R.string.following);
                        ivFollowIcon.setImageResource(R.drawable.ic_favorite_accent_fill);
                        ToastHelper.showShort(mContext, message);
                    } else {
                        ToastHelper.showShort(mContext, message);
                    }
                });
            } else {
                IntentHelper.openSignInScreen(mContext);
            }
        });

        findViewById(R.id.btn_share_artist).setOnClickListener(view -> {
            ShareHelper.share(mContext, mArtistData);
        });
        // Navigation goes through onBackPressed, so a single back-stack entry finishes the screen
        // with its transition.
        setToolbarWithTitle(mArtistData.getName(), R.drawable.ic_close_small_white);
        baseToolbar.setNavigationOnClickListener(v -> onBackPressed());

        // The tab count is read after addDefaultTab, so the adapter gets 4 pages that line up with
        // mTabArrayList.
        ArtistIndividualTabPager mPagerAdapter = new ArtistIndividualTabPager(getSupportFragmentManager(), mArtistsTabLayout.getTabCount(), mTabArrayList, mArtistData, devGenre);
        mArtistsPager.setAdapter(mPagerAdapter);
        mArtistsPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mArtistsTabLayout));
        // Keeps one page on each side of the current page alive.
        mArtistsPager.setOffscreenPageLimit(1);
        mArtistsTabLayout.addOnTabSelectedListener(this);
        if (mArtistsPager != null) {
            try {
                // The starting tab is applied only after the adapter is set. Any exception is
                // ignored.
                mArtistsPager.setCurrentItem(selectedTabPosition, true);
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the action that prepareObjects started. getAction rebuilds it from the same artist,
        // so the name and URL must not change between the start and end calls.
        if (mArtistData != null) {
            FirebaseUserActions.getInstance().end(getAction());
        }
    }

    public Action getAction() {
        // Titled with the English name plus " Songs", for example "Foo Songs", and linked to the
        // artist's web URL.
        return Actions.newView(mArtistData.getNameEn() + " Songs", LinkHelper.getArtistWebURL(mArtistData));
    }

    private void addDefaultTab() {
        // These four tabs fix the page order: Home is 0, Albums 1, Songs 2 and Related Artists 3.
        // The +1 offset in onShowAllClicked relies on this order.
        mTabArrayList.add(new Tab("0", "Home", "", "", "", "", ""));
        mTabArrayList.add(new Tab("1", "Albums", "albums", "albums", "", "", ""));
        mTabArrayList.add(new Tab("2", "Songs", "songs", "songs", "", "", ""));
        mTabArrayList.add(new Tab("3", "Related Artists", "related", "related", "", "", ""));
        for (int i = 0; i < mTabArrayList.size(); i++) {
            mArtistsTabLayout.addTab(mArtistsTabLayout.newTab().setText(mTabArrayList.get(i).getTitle()));
        }
    }
}
