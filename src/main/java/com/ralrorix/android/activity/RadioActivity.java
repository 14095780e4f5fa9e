/*
 * Shows the radio home screen: a tab strip over a ViewPager whose tabs come from a server request,
 * with premium, offline, no-network and empty panels and a bottom-sheet ad. onCreate binds views
 * and listeners, then wires the pager and toolbar, then resolves a Firebase dynamic link or the
 * intent URI. That callback may start playback and sets defaultTab, and only then requests the tab
 * list, so initTabs can select the tab whose type matches defaultTab. Tab selection changes are
 * reported as analytics events and Firebase user actions, and connectivity changes reach this
 * screen through the listener registered in onResume.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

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
import com.ralrorix.android.fragment.RadioHomeFragment;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.pageradapter.MyFragmentStatePagerAdapter;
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
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class RadioActivity extends BaseActivity implements ConnectionReceiver.ConnectivityReceiverListener, TabLayout.OnTabSelectedListener {

    private static final String TAG = RadioActivity.class.getSimpleName();
    /**
     * mFragments and mTitles are passed to the pager adapter in prepareObjects while still empty;
     * initTabs fills them and then calls notifyDataSetChanged so the pager and tab strip pick up
     * the new pages.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private ArrayList<String> mTitles = new ArrayList<>();

    private TabLayout tabLayout;
    private ViewPager viewpager;
    private MyFragmentStatePagerAdapter mPagerAdapter;
    /**
     * Tab type to select once the tabs arrive; processDeepLink sets it, and null or empty means
     * the first tab stays selected.
     */
    private String defaultTab = "";
    private ConstraintLayout subscrptionState;
    private ImageView btnClose;
    private TextView btnPremium, goOffline;
    private ConstraintLayout emptyView;
    Button emptyActionBtn;
    private ConstraintLayout noNetwork;
    private TextView subscrptionTitle;
    private TextView subscrptionSubTitle;


    /**
     * Wraps the base context with the stored display language code so this activity's resources
     * resolve in that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: prepareObjects uses the viewpager and tabLayout found by initObjects, and
        // the deep-link callback ends in initTabs, which needs the adapter that prepareObjects
        // creates.
        initObjects();
        prepareObjects();

        processDeepLink();
        BannerAds.setupAdView(findViewById(R.id.ad_banner_smart), findViewById(R.id.ad_view));
        setUpAd();
        InterstitialAdHelper.showAdIfNecessary();
        EventHelper.eventContentHomeViewed("Radio");
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    /**
     * Premium users get the ad view hidden; everyone else gets it as a bottom sheet whose peek
     * height depends on whether the playback queue holds anything.
     */
    private void setUpAd() {
        if (PreferenceManager.getPremiumState()) {
            findViewById(R.id.ad_view).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.ad_view));
            // Gesture insets are ignored, so the sheet's bottom position is not pushed up by the
            // system gesture area.
            bottomSheetBehavior.setGestureInsetBottomIgnored(true);
            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Locks the sheet as soon as the user starts dragging it; the cast needs the
                    // ad view's behavior to be a LockableBottomSheetBehavior, or it throws
                    // ClassCastException.
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        ((LockableBottomSheetBehavior) BottomSheetBehavior.from(findViewById(R.id.ad_view))).setLocked(true);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });

            // An empty queue uses the player-with-menu peek height; a non-empty queue uses the
            // ad-with-player-menu height instead.
            if (QueueManager.getInstance().getCurrentQueueSize() == 0) {
                int peekHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_with_menu_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(peekHeight);
            } else {
                int peekHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_ad_with_player_menu_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(peekHeight);
            }
        }

    }


    void initObjects() {
        tabLayout = findViewById(R.id.tab_layout);
        viewpager = findViewById(R.id.viewpager);

        emptyView = findViewById(R.id.empty_view_myraaga);
        emptyActionBtn = findViewById(R.id.empty_action_btn);
        noNetwork = findViewById(R.id.no_network);
        goOffline = findViewById(R.id.go_offline);

        subscrptionState = findViewById(R.id.container_get_premium);
        subscrptionTitle = findViewById(R.id.title);
        subscrptionSubTitle = findViewById(R.id.sub_title);
        btnPremium = findViewById(R.id.btn_premium);
        btnClose = findViewById(R.id.btn_close);


        // Sets the no-network panel for the state at creation; later changes arrive through
        // onNetworkConnectionChanged.
        if (ConnectionReceiver.isConnected()) {
            noNetwork.setVisibility(View.GONE);
        } else {
            noNetwork.setVisibility(View.VISIBLE);
        }



        // The subscription promo is shown only to logged-in users whose stored flag is on, with
        // title, subtitle and button text read from preferences. For logged-out users its
        // visibility is left as the layout sets it.
        if(PreferenceManager.isUserLoggedIn()){
            if (PreferenceManager.getSubscrptionState()) {
                subscrptionState.setVisibility(View.VISIBLE);
                subscrptionTitle.setText(PreferenceManager.getSubscrptionTitle());
                subscrptionSubTitle.setText(PreferenceManager.getSubscrptionSubTitle());

                btnPremium.setText(PreferenceManager.getSubscrptionButton());
            } else {
                subscrptionState.setVisibility(View.GONE);
            }
        }


        btnPremium.setOnClickListener(v -> {
            IntentHelper.openPremiumScreen((BaseActivity) mContext, "RadioPage");
        });
        // Closing the promo also stores false, so the check in initObjects keeps it hidden the
        // next time this screen is created.
        btnClose.setOnClickListener(v -> {
            subscrptionState.setVisibility(View.GONE);
            PreferenceManager.storeSubscrptionState(false);
        });
        // Offline mode needs a logged-in premium user; it enables offline controls, stores the
        // mode and opens downloads. A logged-out user and a non-premium user get the same toast.
        goOffline.setOnClickListener(v -> {
            if (PreferenceManager.isUserLoggedIn()) {
                if (PreferenceManager.getPremiumState()) {
                    enableOfflineControls(true);
                    PreferenceManager.switchOfflineMode(true);
                    IntentHelper.openDownloads(RadioActivity.this);
                } else {
                    ToastHelper.showLong(mContext, "You are not premium user");
                }
            }else{
                ToastHelper.showLong(mContext, "You are not premium user");
            }
        });
        // The empty-state button logs an event and opens the live radio screen.
        emptyActionBtn.setOnClickListener(view -> {
            EventHelper.logFBEvent("RALRORIX_LIVE_CLICKED","RadioEmpty");
            IntentHelper.launchWithAnimation(mContext, RalrorixLiveActivity.class);
        });
    }

    void prepareObjects() {
        // The adapter starts with empty lists; setupWithViewPager builds the tabs from the
        // adapter's titles, and this activity then listens for tab selection to log analytics.
        mPagerAdapter = new MyFragmentStatePagerAdapter(getSupportFragmentManager(), mFragments, mTitles);
        viewpager.setAdapter(mPagerAdapter);
        tabLayout.setupWithViewPager(viewpager);
        tabLayout.addOnTabSelectedListener(this);

        setToolbarWithTitle(R.string.radio, R.drawable.ic_hamburger, true);
        // The hamburger toggles the start drawer; the first time it opens the drawer, it records
        // that the drawer has been used.
        baseToolbar.setNavigationOnClickListener(view -> {
            if (mHomeDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mHomeDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                if (!PreferenceManager.isDrawerUsed()) {
                    PreferenceManager.setDrawerUsed(true);
                }
                mHomeDrawerLayout.openDrawer(GravityCompat.START);
            }
        });
    }


    /**
     * Requests the tab list with the selected language codes as "l" and the display language as
     * "lutf". Success goes to initTabs; errors go to VolleyErrorHandler. The request is queued
     * under the "API_RADIO_HOME_TAB" tag.
     */
    private void getRadioTabs() {

        VolleyRequest<JSONArray> volleyRequest = new VolleyRequest<>(ApiHelper.getRadioTabs(), JSONArray.class, false);
        volleyRequest.putParam("l", PreferenceManager.getSelectedLanguageCodes());
        volleyRequest.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        volleyRequest.listener(response -> initTabs(response));
        volleyRequest.errorListener(error -> VolleyErrorHandler.handle(RadioActivity.this, volleyRequest, error, true));
        RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_RADIO_HOME_TAB");
    }


    @Override
    protected int getContentViewId() {
        return R.layout.activity_radio;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return R.id.action_radio;
    }

    /**
     * Resolves the incoming URI and fills defaultTab before calling getRadioTabs. A successful
     * Firebase lookup with data wins; otherwise the intent's own data URI is used. The checks
     * below run in order: the web host, then the short-link host, then the ralrorix scheme.
     */
    private void processDeepLink() {
        FirebaseAnalytics.getInstance(App.getInstance());

        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnCompleteListener(this, task -> {
                    Uri deepLink = null;
                    if (task.isSuccessful() && task.getResult() != null) {
                        PendingDynamicLinkData pendingDynamicLinkData = task.getResult();
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }
                    } else if (getIntent().getData() != null) {
                        deepLink = getIntent().getData();
                    }

                    if (deepLink != null) {
                        Logger.d("Radio deepLink", deepLink);

                        List<String> pathSegments = deepLink.getPathSegments();
                        // On the web host, four path segments mean a station link. For segments
                        // [a, b, singers, x], defaultTab becomes "singers", radio "x" of that type
                        // starts playing and the player view opens by default. Any other segment
                        // count just selects the tab named by the last segment.
                        if(deepLink.getHost().equalsIgnoreCase("www.radioapp.example")){
                            if (pathSegments.size() == 4) {
                                defaultTab = pathSegments.get(2);
                                PlaybackHelper.openRadio(mContext, PreferenceManager.getPreferredLanguageCode(), deepLink.getLastPathSegment(), defaultTab, "");
                                openPlayerViewByDefault = true;
                            } else {
                                defaultTab = deepLink.getLastPathSegment();
                            }
                        }else if(deepLink.getHost().equalsIgnoreCase("short.radioapp.example") && deepLink.getPath().split("-").length >= 2) {
                            // The second-to-last piece is the category code and the last is the
                            // station id. For example, the path "/abc-S-123" splits into ["/abc",
                            // "S", "123"], giving code "S" (tab and type "singers") and station
                            // "123".
                            String pathSegmentsFirebase[] = deepLink.getPath().split("-");
                            String seqCode = pathSegmentsFirebase[pathSegmentsFirebase.length - 2];
                            String radioTypeRaa="";
                            // Each code sets the tab type (matching the server tab "type") and a
                            // radio type for openRadio, and the two are sometimes spelled
                            // differently. An unknown code leaves defaultTab as it was and passes
                            // the raw code through. This table is repeated for ralrorix-scheme links
                            // below, so keep both in step.
                            switch (seqCode) {
                                case "S":
                                    defaultTab="singers";
                                    radioTypeRaa="singers";
                                    break;

                                case "AC":
                                    defaultTab="actresses";
                                    radioTypeRaa="actress";
                                    break;
                                case "A":
                                    defaultTab="actors";
                                    radioTypeRaa="actors";
                                    break;

                                case "L":
                                    defaultTab="lyricists";
                                    radioTypeRaa="lyricist";
                                    break;
                                case "IN":
                                    defaultTab="instrumentalists";
                                    radioTypeRaa="instrumentalist";
                                    break;
                                case "MD":
                                    defaultTab="musicdirs";
                                    radioTypeRaa="music";
                                    break;

                                case "MO":
                                    defaultTab="moods";
                                    radioTypeRaa="moods";
                                    break;

                                case "CA":
                                    defaultTab="hits";
                                    radioTypeRaa="hits";
                                    break;

                                case "CT":
                                    defaultTab="genres";
                                    radioTypeRaa="genre";
                                    break;
                                case "CD":
                                    defaultTab="decades";
                                    radioTypeRaa="decade";
                                    break;

                                default:
                                    radioTypeRaa=seqCode;
                                    break;

                            }
                            // Starts the station with the mapped radio type; an unknown code
                            // passes through unchanged.
                            PlaybackHelper.openRadio(mContext, PreferenceManager.getPreferredLanguageCode(), pathSegmentsFirebase[pathSegmentsFirebase.length - 1], radioTypeRaa, "");

                        } else {
                            // Links with the ralrorix scheme and a "player" segment hold the category
                            // code second-to-last and the URL-encoded station id last.
                            if (deepLink.getScheme().equalsIgnoreCase("ralrorix")) {
                                if (pathSegments.contains("player")) {
                                    String seqCode = pathSegments.get(pathSegments.size() - 2);
                                    String radioTypeRaa="";
                                    switch (seqCode) {
                                        case "S":
                                            defaultTab="singers";
                                            radioTypeRaa="singers";
                                            break;

                                        case "AC":
                                            defaultTab="actresses";
                                            radioTypeRaa="actress";
                                            break;
                                        case "A":
                                            defaultTab="actors";
                                            radioTypeRaa="actors";
                                            break;

                                        case "L":
                                            defaultTab="lyricists";
                                            radioTypeRaa="lyricist";
                                            break;
                                        case "IN":
                                            defaultTab="instrumentalists";
                                            radioTypeRaa="instrumentalist";
                                            break;
                                        case "MD":
                                            defaultTab="musicdirs";
                                            radioTypeRaa="music";
                                            break;

                                        case "MO":
                                            defaultTab="moods";
                                            radioTypeRaa="moods";
                                            break;

                                        case "CA":
                                            defaultTab="hits";
                                            radioTypeRaa="hits";
                                            break;

                                        case "CT":
                                            defaultTab="genres";
                                            radioTypeRaa="genre";
                                            break;
                                        case "CD":
                                            defaultTab="decades";
                                            radioTypeRaa="decade";
                                            break;

                                        default:
                                            radioTypeRaa=seqCode;
                                            break;

                                    }
                                    // The last segment goes through URLDecoder's single-argument
                                    // decode, which uses the platform default charset.
                                    PlaybackHelper.openRadio(mContext, PreferenceManager.getPreferredLanguageCode(), URLDecoder.decode(deepLink.getLastPathSegment()), radioTypeRaa, "");
                                } else {
                                    // A ralrorix link that has no "player" segment and ends in
                                    // "live" opens live radio in the language named by the first
                                    // path segment.
                                    if (deepLink.getLastPathSegment().equalsIgnoreCase("live")) {
                                        String languageName = null;
                                        try {
                                            // Index 1 is used because the path starts with '/', so
                                            // split leaves an empty string at index 0; for example
                                            // "/xx/live" gives "xx". A short path or a failed
                                            // conversion is caught and printed, and the tab fetch
                                            // still runs.
                                            languageName = deepLink.getPath().split("/")[1];
                                            String language = Helper.convertLanguageToCode(languageName);
                                            PlaybackHelper.setLiveLanguageCode(language);
                                            PlaybackHelper.openLiveRadio(mContext);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // Any other ralrorix link just picks the tab named by its
                                        // last segment.
                                        defaultTab = deepLink.getLastPathSegment();
                                    }

                                }
                            }
                        }

                        // The tab fetch is placed after all parsing so defaultTab is settled
                        // before initTabs compares against it; every branch that has a link
                        // reaches this call.
                        getRadioTabs();

                    } else {
                        // With no link at all, defaultTab is cleared so initTabs keeps position 0.
                        defaultTab = null;
                        getRadioTabs();
                    }
                });
    }


    @Override
    protected void onResume() {
        super.onResume();

        // setLeftNavigation runs on every resume, and this activity registers itself again as the
        // app's connectivity listener.
        setLeftNavigation();

        App.getInstance().setConnectivityListener(this);
    }

    /**
     * Adds one RadioHomeFragment per array entry, built from its "type" and "imageTemplate", and
     * one title from its "title". defaultPosition ends at the last entry whose type matches
     * defaultTab ignoring case. For types [hits, moods, genres] and defaultTab "Moods", position 1
     * is selected.
     */
    private void initTabs(JSONArray array) {

        int defaultPosition = 0;
        mFragments.clear();
        if (array.length() > 0) {
            tabLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            for (int i = 0; i < array.length(); i++) {
                try {
                    mFragments.add(RadioHomeFragment.newInstance(array.getJSONObject(i).optString("type", ""), array.getJSONObject(i).optString("imageTemplate", "")));
                    mTitles.add(array.getJSONObject(i).optString("title", ""));
                    if (!TextUtils.isEmpty(defaultTab) && defaultTab.equalsIgnoreCase(array.getJSONObject(i).optString("type", "")))
                        defaultPosition = i;
                } catch (Exception e) {
                    // An entry that throws is logged and skipped; the loop goes on with the next
                    // one.
                    Logger.writeExceptionFile(e);
                }
            }

        }else{
            // An empty array hides the tab strip, shows the empty view and leaves position 0.
            tabLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        mPagerAdapter.notifyDataSetChanged();
        // The adapter is notified first so the pager already has the new page count when it
        // scrolls smoothly to defaultPosition.
        viewpager.setCurrentItem(defaultPosition, true);
    }


    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Mirrors the check in initObjects: the no-network panel is shown only while disconnected.
        if (isConnected) {
            noNetwork.setVisibility(View.GONE);
        } else {
            noNetwork.setVisibility(View.VISIBLE);
        }
    }




    /**
     * For a tab with non-empty text, logs the tab and its category page view, then starts a
     * Firebase view action. onTabUnselected ends the action built from the same title, so each
     * start is paired with an end.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (!TextUtils.isEmpty(tab.getText())) {
            EventHelper.eventContentType("RALRORIX_TAB_RADIO", tab.getText().toString());
            EventHelper.pageViewed(LinkHelper.getRadioCategoryURL(tab.getText().toString()));
            FirebaseUserActions.getInstance().start(getAction(tab.getText().toString()));
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        if (tab.getText() != null) {
            FirebaseUserActions.getInstance().end(getAction(tab.getText().toString()));
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Builds a view action named "<title> radio" with the category URL from LinkHelper; equal
     * titles give matching actions for start and end.
     */
    public Action getAction(String title) {
        return Actions.newView(title + " radio", LinkHelper.getRadioCategoryURL(title));
    }


}
