/*
 * Shows artist categories as tabs, each backed by a pager page, with a banner ad, a premium offer
 * banner and a no-network panel around them. onCreate starts an asynchronous dynamic-link lookup
 * first. Its callback picks the language codes to request and the tab to preselect (kept in
 * defaultTab), then calls getArtistHomeTabs. The tab response rebuilds mTabArrayList with a
 * leading "All" entry, and setTabAdapter binds the tab layout and the pager to that list.
 * Connectivity is shown at create time and then tracked through the listener registered in
 * onResume.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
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
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Tab;
import com.ralrorix.android.data.TabGSON;
import com.ralrorix.android.interfaces.ArtistsActivityInterface;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.pageradapter.ArtistsTabPager;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.receiver.ConnectionReceiver;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.LinkHelper;
import com.ralrorix.android.utils.LockableBottomSheetBehavior;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class ArtistsActivity
        extends BaseActivity
        implements TabLayout.OnTabSelectedListener, ArtistsActivityInterface, ConnectionReceiver.ConnectivityReceiverListener {

    private static final String TAG = ArtistsActivity.class.getSimpleName();

    /**
     * Kept so lambdas can reach the activity as a Context; the premium button casts it back to
     * BaseActivity.
     */
    private Context mContext = this;

    private TabLayout mArtistsTabLayout;
    private ViewPager mArtistsPager;
    private ArtistsTabPager mArtistsPagerAdapter;
    /**
     * Backs both the TabLayout and the pager adapter, so list index x is tab position x and page
     * x. Each tab response clears and refills it.
     */
    private ArrayList<Tab> mTabArrayList = new ArrayList<>();
    /**
     * Holds the title or cast type of the tab to preselect. The initial "All" matches the
     * synthetic tab at index 0. A deep link overwrites it, and the "content_origin" extra in
     * setTabAdapter overrides both.
     */
    private String defaultTab = "All";

    private ConstraintLayout noNetwork;
    private TextView goOffline;
    private ConstraintLayout subscrptionState;
    private TextView subscrptionTitle;
    private TextView subscrptionSubTitle;
    private TextView btnPremium;
    private ImageView btnClose;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_artists;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return R.id.action_discover;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the preferred display language before anything is inflated, so
        // resources resolve in that language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase,
                PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This only starts the lookup. Every branch of its callback ends in exactly one
        // getArtistHomeTabs call, so the tabs are requested once per create.
        processDeepLink();
        initObjects();
        // Sets the starting state of the panel. Later changes arrive through
        // onNetworkConnectionChanged once onResume registers the listener.
        if (ConnectionReceiver.isConnected()) {
            noNetwork.setVisibility(View.GONE);
        } else {
            noNetwork.setVisibility(View.VISIBLE);
        }

        AdView adView = findViewById(R.id.ad_banner_smart);
        CardView adCardView = findViewById(R.id.ad_view);
        BannerAds.setupAdView(adView, adCardView);
        setUpAd();
        InterstitialAdHelper.showAdIfNecessary();
        EventHelper.eventContentHomeViewed("Artists");
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    /**
     * For premium users the ad card is set INVISIBLE, which keeps its layout space. Otherwise the
     * card is driven as a bottom sheet whose peek height depends on the playback queue.
     */
    private void setUpAd() {
        if (PreferenceManager.getPremiumState()) {
            findViewById(R.id.ad_view).setVisibility(View.INVISIBLE);
        } else {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(findViewById(R.id.ad_view));
            behavior.setGestureInsetBottomIgnored(true);
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Locks the sheet as soon as a drag starts. The cast requires the layout to
                    // attach a LockableBottomSheetBehavior to ad_view; any other behavior class
                    // throws ClassCastException here.
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        LockableBottomSheetBehavior playerBehavior = (LockableBottomSheetBehavior) BottomSheetBehavior.from(findViewById(R.id.ad_view));
                        playerBehavior.setLocked(true);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });
            int heightInPx = 0;
            // An empty queue uses the player peek height. A non-empty queue uses the
            // player-with-menu peek height.
            if (QueueManager.getInstance().getCurrentQueueSize() == 0) {
                heightInPx = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(heightInPx);
            } else {
                heightInPx = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_with_menu_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(heightInPx);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always launches HomeActivity instead of the default back handling. The toolbar
        // arrow set up in initObjects also routes here.
        IntentHelper.launch(this, HomeActivity.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume, so the no-network panel follows connectivity while this
        // screen is in front.
        App.getInstance().setConnectivityListener(this);
    }

    private void processDeepLink() {
        // Obtains the analytics instance; the returned object is not kept.
        FirebaseAnalytics.getInstance(App.getInstance());
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnCompleteListener(this, new OnCompleteListener<PendingDynamicLinkData>() {
                    @Override
                    public void onComplete(@NonNull Task<PendingDynamicLinkData> task) {
                        // Source order: a successful lookup with a non-null result supplies the
                        // link, even if getLink returns null. A failed lookup, or one with a null
                        // result, falls back to the intent's data URI.
                        Uri playLink = null;
                        if (task.isSuccessful() && task.getResult() != null) {
                            PendingDynamicLinkData data = task.getResult();
                            if (data != null) {
                                playLink = data.getLink();
                            }
                        } else if (getIntent().getData() != null) {
                            playLink = getIntent().getData();
                        }

                        if (playLink != null) {
                            // Web form: the host must match and there must be at least two path
                            // segments. For segments ["x", "y"], "y" becomes defaultTab and "x"
                            // goes through Helper.convertLanguageToCode to give the requested
                            // language.
                            if (playLink.getHost().equalsIgnoreCase("www.music-site.example")
                                    && playLink.getPathSegments().size() >= 2) {
                                Logger.d("Artists deepLink", playLink);
                                List<String> segments = playLink.getPathSegments();
                                defaultTab = segments.get(1);
                                getArtistHomeTabs(Helper.convertLanguageToCode(segments.get(0)));
                            } else if (playLink.getScheme().equalsIgnoreCase("ralrorix")
                                    && !playLink.getPathSegments().isEmpty()) {
                                List<String> segments = playLink.getPathSegments();
                                defaultTab = playLink.getLastPathSegment();
                                getArtistHomeTabs(Helper.convertLanguageToCode(segments.get(0)));
                            } else {
                                // Any other link, and the no-link case below, request the user's
                                // selected language codes and keep defaultTab as "All".
                                getArtistHomeTabs(PreferenceManager.getSelectedLanguageCodes());
                            }
                        } else {
                            getArtistHomeTabs(PreferenceManager.getSelectedLanguageCodes());
                        }
                    }
                });
    }

    /**
     * Must run before any tab response arrives, because setTabAdapter and the connectivity checks
     * use the views found here. The offer banner is only updated for logged-in users; for others
     * it keeps its layout visibility.
     */
    void initObjects() {
        mArtistsTabLayout = findViewById(R.id.tab_layout);
        mArtistsPager = findViewById(R.id.viewpager);

        setToolbarWithTitle(R.string.artists, R.drawable.ic_back_arrow_small, false);
        baseToolbar.setNavigationOnClickListener(view -> {
            onBackPressed();
        });


        noNetwork = findViewById(R.id.no_network);
        goOffline = findViewById(R.id.go_offline);
        subscrptionState = findViewById(R.id.container_get_premium);
        subscrptionTitle = findViewById(R.id.title);
        subscrptionSubTitle = findViewById(R.id.sub_title);
        btnPremium = findViewById(R.id.btn_premium);
        btnClose = findViewById(R.id.btn_close);

        btnPremium.setOnClickListener(view -> {
            // The premium screen is opened with the origin label "RadioPage".
            IntentHelper.openPremiumScreen((BaseActivity) mContext, "RadioPage");
        });
        btnClose.setOnClickListener(v -> {
            subscrptionState.setVisibility(View.GONE);
            // Hiding the banner also persists false through storeSubscrptionState.
            PreferenceManager.storeSubscrptionState(false);
        });

        if (PreferenceManager.isUserLoggedIn()) {
            if (PreferenceManager.getSubscrptionState()) {
                subscrptionState.setVisibility(View.VISIBLE);
                subscrptionTitle.setText(PreferenceManager.getSubscrptionTitle());
                subscrptionSubTitle.setText(PreferenceManager.getSubscrptionSubTitle());
                btnPremium.setText(PreferenceManager.getSubscrptionButton());
            } else {
                subscrptionState.setVisibility(View.GONE);
            }
        }

        // Only a logged-in premium user gets offline controls enabled, offline mode switched on
        // and the downloads screen opened. Everyone else, logged out or not premium, gets the same
        // toast.
        goOffline.setOnClickListener(v -> {
            if (PreferenceManager.isUserLoggedIn()) {
                if (PreferenceManager.getPremiumState()) {
                    enableOfflineControls(true);
                    PreferenceManager.switchOfflineMode(true);
                    IntentHelper.openDownloads(this);
                } else {
                    ToastHelper.showLong(mContext, "You are not premium user");
                }
            } else {
                ToastHelper.showLong(mContext, "You are not premium user");
            }
        });
    }

    /**
     * Sends l (language codes), lutf (display language) and tb=1 under the tag
     * "API_ARTIST_HOME_TABS". A response prepends a synthetic "All" tab with id "0" before the
     * server tabs, so server tab i lands at position i+1. Errors are passed to VolleyErrorHandler.
     */
    private void getArtistHomeTabs(String languageCode) {

        VolleyRequest<TabGSON> tabGSONRequest = new VolleyRequest<>(ApiHelper.getArtistHomeDetails(), TabGSON.class, false);
        tabGSONRequest.putParam("l", languageCode);
        tabGSONRequest.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        tabGSONRequest.putParam("tb", "1");
        tabGSONRequest.listener((Response.Listener<TabGSON>) response -> {
            mTabArrayList.clear();
            mTabArrayList.add(new Tab("0", "All", "All", "All", "", "", ""));
            mTabArrayList.addAll(response.getTabs());
            setTabAdapter();
        });
        tabGSONRequest.errorListener(error -> {
            VolleyErrorHandler.handle(mContext, tabGSONRequest, error, true);
        });
        RequestManager.getInstance().addToRequestQueue(tabGSONRequest, "API_ARTIST_HOME_TABS");
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        mArtistsPager.setCurrentItem(tab.getPosition());
        if (!TextUtils.isEmpty(tab.getText())) {
            EventHelper.eventContentType("RALRORIX_TAB_ARTISTS", tab.getText().toString());
            EventHelper.pageViewed(LinkHelper.getCelebrityCategoryURL(tab.getText().toString()));
            FirebaseUserActions.getInstance().start(getAction(tab.getText().toString()));
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Ends the action built by getAction from the same title, pairing it with the start in
        // onTabSelected.
        if (tab.getText() != null) {
            FirebaseUserActions.getInstance().end(getAction(tab.getText().toString()));
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onShowAllClicked(final int position) {
        if (mArtistsPager != null) {
            mArtistsPager.setCurrentItem(position + 1, true);
        }
    }

    /**
     * Removing all tabs first keeps a repeated response from duplicating them. Tabs match
     * defaultTab by title or cast type, ignoring case; the last match wins. With no match,
     * position 0 ("All") is used.
     */
    private void setTabAdapter() {
        int defaultTabPosition = 0;
        if (getIntent() != null && getIntent().getStringExtra("content_origin") != null) {
            defaultTab = getIntent().getStringExtra("content_origin");
        }

        mArtistsTabLayout.removeAllTabs();

        for (int x = 0; x < mTabArrayList.size(); x++) {
            Tab tab = mTabArrayList.get(x);
            mArtistsTabLayout.addTab(mArtistsTabLayout.newTab().setText(tab.getTitle()));
            if (tab.getTitle().equalsIgnoreCase(defaultTab) || tab.getCastType().equalsIgnoreCase(defaultTab)) {
                defaultTabPosition = x;
            }
        }

        mArtistsPagerAdapter = new ArtistsTabPager(getSupportFragmentManager(),
                mArtistsTabLayout.getTabCount(), mTabArrayList);
        mArtistsPager.setAdapter(mArtistsPagerAdapter);
        // The page listener keeps the tab indicator in step with swipes.
        mArtistsPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mArtistsTabLayout));
        mArtistsPager.setOffscreenPageLimit(0);
        // The tab listener is added before the pager moves, so a move to a non-zero default page
        // that reaches the tab layout through the page listener also reaches onTabSelected.
        mArtistsTabLayout.addOnTabSelectedListener(this);
        mArtistsPager.setCurrentItem(defaultTabPosition);
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        if (isConnected) {
            noNetwork.setVisibility(View.GONE);
        } else {
            noNetwork.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The title is the preferred language and the category joined by a space; the URL comes from
     * LinkHelper. Built the same way for start and end, so the two calls describe the same action.
     */
    public Action getAction(String category) {
        return Actions.newView(PreferenceManager.getPreferredLanguage() + " " + category, LinkHelper.getCelebrityCategoryURL(category));
    }
}
