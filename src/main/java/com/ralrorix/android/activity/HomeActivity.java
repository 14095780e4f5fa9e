/*
 * Home screen activity that builds the tabbed discover page, routes incoming deep links and
 * shortcut URIs, and runs the Play in-app update flow. onCreate reads the launch extras and binds
 * the views. When a preferred language is stored, it wires the tab listener, creates the tabs and
 * processes any deep link; otherwise it sends the user to ChannelsActivity. Tab positions are
 * computed once in setupTabLayout and then shared by setCurrentTabFragment and the deep-link
 * handler. Update progress, connectivity changes and alert-dialog results come back through the
 * listener interfaces the class implements.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.ralrorix.android.R;
import com.ralrorix.android.ads.BannerAds;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.constant.VariableHelper;
import com.ralrorix.android.data.ForYouData;
import com.ralrorix.android.db.OfflineDbHelper;
import com.ralrorix.android.fragment.ForYouFragment;
import com.ralrorix.android.fragment.MusicHomeFragment;
import com.ralrorix.android.fragment.SongsHomeFragment;
import com.ralrorix.android.fragment.TalkHomeFragment;
import com.ralrorix.android.fragment.VideosHomeFragment;
import com.ralrorix.android.holder.AlbumHolder;
import com.ralrorix.android.holder.AlbumNewReleaseHolder;
import com.ralrorix.android.interfaces.AlertDialogListener;
import com.ralrorix.android.interfaces.HomeActivityInterface;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.receiver.ConnectionReceiver;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.tooltip.Tooltip;
import com.ralrorix.android.utils.AlertHelper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.LockableBottomSheetBehavior;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.SessionManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.ToastHelper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own in-app update listener, connectivity listener and alert-dialog listener, so the
 * callbacks below run on this activity instance.
 */
public class HomeActivity extends BaseActivity implements
        HomeActivityInterface,
        AlertDialogListener,
        ConnectionReceiver.ConnectivityReceiverListener, InstallStateUpdatedListener {
    /**
     * Also builds the Firebase page-visit event name, so renaming the class changes the logged
     * event.
     */
    private static String TAG = HomeActivity.class.getSimpleName();
    private SongsHomeFragment fragmentHotHome;
    private TalkHomeFragment fragmentTalkHome;
    private VideosHomeFragment fragmentVideosHome;
    private MusicHomeFragment fragmentMusicHome;
    private TabLayout allTabs;
    /**
     * Tab indices assigned in setupTabLayout and matched against tab positions in
     * setCurrentTabFragment; their values depend on whether the For You and Videos tabs exist.
     */
    private int hotFragmentPos, musicFragmentPos, talkFragmentPos, videosFragmentPos = -1;
    private ConstraintLayout noNetwork;
    private ConstraintLayout subscrptionState;
    private TextView subscrptionTitle, subscrptionSubTitle, btnPremium, goOffline;
    private ImageView btnClose;
    private ForYouFragment fragmentForYou;
    /**
     * Stays -1 when the preferred language has no For You tab; setCurrentTabFragment relies on
     * that sentinel to pick its fallback fragment.
     */
    private int forYouFragmentPos = -1;
    private String currentPos;
    /**
     * Taken from the launching intent; true selects the IMMEDIATE update flow in inAppUpdate
     * instead of FLEXIBLE.
     */
    private boolean isForceUpgrade = false;
    private boolean isAppLaunch = false;
    /**
     * Created only on API 21 and above, so every use is null-guarded.
     */
    private AppUpdateManager appUpdateManager;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_home;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return R.id.action_discover;
    }

    @Override
    protected void onResume() {
        // The connectivity listener is re-registered on every resume so that
        // onNetworkConnectionChanged reaches this instance after another screen has registered
        // itself.
        super.onResume();

        setLeftNavigation();
        setUpAd();
        App.getInstance().setConnectivityListener(this);

        // Queries the update state again on each resume, which covers a flexible download that
        // reached DOWNLOADED before this resume, and offers the restart snackbar for it.
        if (appUpdateManager != null) {
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
                if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    popupSnackbarForCompleteUpdate();
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored display language code, so resources resolve in
        // that language before onCreate inflates anything.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras come from whoever started this screen; missing extras give null and false.
        if (getIntent() != null) {
            currentPos = getIntent().getStringExtra("currentPos");
            isForceUpgrade = getIntent().getBooleanExtra("isForceUpgrade", false);
            isAppLaunch = getIntent().getBooleanExtra("isAppLaunch", false);
        }

        getAllWidgets();

        // Tabs, tab listener and deep-link handling are set up only after a preferred language has
        // been chosen; without one, the language screen is opened as a standalone launch and the
        // tabs are never built.
        if (!TextUtils.isEmpty(PreferenceManager.getPreferredLanguage())) {
            // The listener is attached before setupTabLayout adds and selects tabs, so selections
            // made while building the tabs also reach setCurrentTabFragment and the stored tab
            // preference.
            bindWidgetsWithAnEvent();
            setupTabLayout();
            processDeepLink();
        } else {
            EventHelper.eventLanguageScreenVisited("Launch");
            IntentHelper.launchStandAlone(mContext, ChannelsActivity.class, Bundle.EMPTY, true);
        }

        if (PreferenceManager.isUserLoggedIn()) {
            if (!TextUtils.isEmpty(PreferenceManager.getPreferredLanguage())) {
                // Onboarding is considered only while the stored onboard state is 0.
                if (PreferenceManager.getOnBoardState() == 0) {
                    Calendar lastShownCale = Calendar.getInstance();
                    lastShownCale.setTimeInMillis(PreferenceManager.getOnBoardTimeStamp());
                    Calendar currentCale = Calendar.getInstance();

                    // The onboarding prompt is shown at most once per day
                    if ((currentCale.get(Calendar.YEAR) == lastShownCale.get(Calendar.YEAR) && currentCale.get(Calendar.DAY_OF_MONTH) == lastShownCale.get(Calendar.DAY_OF_MONTH))) {
                        SessionManager.setOnBoardingdPromptSession(false);
                        Logger.e("Current shown time ", DateFormat.format("h:mm aa", lastShownCale));
                    } else {
                        // On a day different from the stored timestamp, the prompt opens only when
                        // the session flag still allows it; the current time is saved first, so
                        // the next check compares against today.
                        if (SessionManager.getOnBoardingdPromptSession()) {
                            PreferenceManager.setTimeStampForOnBoard(currentCale.getTimeInMillis());
                            // OnBoardMenuActivity opens only if the preferred language code
                            // matches one of the supported codes, case-insensitively; the loop
                            // stops at the first match, so the screen is launched at most once.
                            for (String supportedLanguage : VariableHelper.ON_BOARD_SUPPORTED_LANGUAGES) {
                                if (PreferenceManager.getPreferredLanguageCode().equalsIgnoreCase(supportedLanguage)) {
                                    IntentHelper.launchStandAlone(mContext, OnBoardMenuActivity.class, Bundle.EMPTY, true);
                                    break;
                                }
                            }
                        }
                        Logger.e("Last shown time ", DateFormat.format("h:mm aa", lastShownCale));
                    }
                }
            } else {
                // A logged-in user without a preferred language is sent to the language screen.
                IntentHelper.launchStandAlone(mContext, ChannelsActivity.class, Bundle.EMPTY, true);
            }
        }

        // Sets the initial no-network banner; later changes arrive through
        // onNetworkConnectionChanged.
        if (ConnectionReceiver.isConnected()) {
            noNetwork.setVisibility(View.GONE);
        } else {
            noNetwork.setVisibility(View.VISIBLE);
        }

        if (PreferenceManager.isUserLoggedIn()) {
            // The subscription banner shows only for logged-in users whose stored subscription
            // state is true, and its texts come from preferences; the close button in
            // getAllWidgets clears that state.
            if (PreferenceManager.getSubscrptionState()) {
                subscrptionState.setVisibility(View.VISIBLE);
                subscrptionTitle.setText(PreferenceManager.getSubscrptionTitle());
                subscrptionSubTitle.setText(PreferenceManager.getSubscrptionSubTitle());
                btnPremium.setText(PreferenceManager.getSubscrptionButton());
            } else {
                subscrptionState.setVisibility(View.GONE);
            }
        }

        shortcutManager();

        // The login reminder sheet appears only when the session flag asks for it and the user is
        // not logged in.
        if (SessionManager.isLoginReminderSession()) {
            if (!PreferenceManager.isUserLoggedIn()) {
                Helper.loginReminderSheet(mContext);
            }
        }

        BannerAds.setupAdView(findViewById(R.id.ad_banner_smart), findViewById(R.id.ad_view));

        // setUpAd runs here and again in onResume, so the peek height follows the playback queue
        // each time the screen returns.
        setUpAd();

        inAppUpdate();

        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    /**
     * Positions or hides the ad bottom sheet according to premium state and whether anything is
     * queued for playback.
     */
    private void setUpAd() {
        if (PreferenceManager.getPremiumState()) {
            // INVISIBLE hides the ad but keeps its layout space, unlike GONE.
            findViewById(R.id.ad_view).setVisibility(View.INVISIBLE);
        } else {
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.ad_view));

            bottomSheetBehavior.setGestureInsetBottomIgnored(true);

            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // The first drag locks the sheet through LockableBottomSheetBehavior; this
                    // cast requires the ad_view layout to declare that behavior, or a
                    // ClassCastException is thrown.
                    if (newState == BottomSheetBehavior.STATE_DRAGGING)
                        ((LockableBottomSheetBehavior) BottomSheetBehavior.from(findViewById(R.id.ad_view))).setLocked(true);
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });

            // With an empty playback queue the peek height comes from the player-with-menu
            // dimension; with any queued item it comes from the ad-with-player-menu dimension.
            if (QueueManager.getInstance().getCurrentQueueSize() == 0) {
                int bsPeakHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_with_menu_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(bsPeakHeight);
            } else {
                int bsPeakHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_ad_with_player_menu_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(bsPeakHeight);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the install listener added in inAppUpdate; any exception from the unregister
        // is printed and swallowed so destruction still finishes.
        if (appUpdateManager != null) {
            try {
                appUpdateManager.unregisterListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Checks Play for an available update and starts the matching flow; the launch extra
     * isForceUpgrade picks IMMEDIATE, otherwise FLEXIBLE.
     */
    private void inAppUpdate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appUpdateManager = AppUpdateManagerFactory.create(HomeActivity.this);
            // The listener is registered before the query, so download progress from a flexible
            // flow reaches onStateUpdate.
            appUpdateManager.registerListener(this);
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                try {
                    if (isForceUpgrade) {
                        // A forced upgrade starts only when an update is available and IMMEDIATE
                        // is allowed for it; otherwise nothing is shown.
                        if (appUpdateInfo.updateAvailability()
                                == UpdateAvailability.UPDATE_AVAILABLE
                                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

                            // Request code 303 marks the immediate flow and 301 below marks the
                            // flexible one; onActivityResult only forwards results to the
                            // superclass.
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, HomeActivity.this, 303);
                        }
                    } else {
                        if (appUpdateInfo.updateAvailability()
                                == UpdateAvailability.UPDATE_AVAILABLE
                                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {

                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, HomeActivity.this, 301);
                        }
                    }
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStateUpdate(InstallState state) {
        // Only the DOWNLOADED status is acted on; other install states are ignored.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            popupSnackbarForCompleteUpdate();
        }
    }

    /**
     * Shows an indefinite snackbar whose RESTART action calls completeUpdate, which installs the
     * downloaded flexible update and restarts the app.
     */
    private void popupSnackbarForCompleteUpdate() {
        Snackbar snackbar =
                Snackbar.make(
                        findViewById(R.id.base_coordinator_layout),
                        Html.fromHtml("<font color=\"#ffffff\">An update has just been downloaded.</font>"),
                        Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("RESTART", view -> {
            if (appUpdateManager != null) {
                appUpdateManager.completeUpdate();
            }
        });
        snackbar.setActionTextColor(getResources().getColor(R.color.button_bg));
        snackbar.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With a network the pending offline reports are uploaded; without one, a premium user who
        // fails the offline validation sees dialog 104, answered in onAlertDialogInteraction.
        if (MyMethod.isNetworkAvailable()) {
            syncReportToServer();
        } else if (PreferenceManager.getPremiumState() && !MyMethod.offlineValidation()) {
            AlertHelper.showMessage(mContext, 104, "Please connect to internet to continue using all the premium features", "Ralrorix", "Got it", HomeActivity.this, "", "", false);
        }
    }

    @Override
    public void onProgressChanged(boolean visibility, boolean cancelable) {

    }

    /* API TO SYNC REPORT TO SERVER*/
    private void syncReportToServer() {
        try {
            // The database is opened only to read the report payload and is closed before the
            // network call; the response callback reopens it to delete.
            OfflineDbHelper db = new OfflineDbHelper();
            db.open();
            JSONObject jsonObject = db.getReportData();
            db.close();

            // A null payload means nothing is pending, so no request is made.
            if (jsonObject != null) {
                VolleyRequest<String> volleyRequest = new VolleyRequest<>(ApiHelper.sendOfflineDelayedHit(), String.class, true);
                volleyRequest.putParam("request", jsonObject.toString());
                volleyRequest.putParam("userId", PreferenceManager.getRalrorixGuid());
                volleyRequest.putParam("deviceId", Helper.getDeviceMac());

                volleyRequest.listener(response -> {
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        String status = responseObject.getString("status");
                        // Only a status of "1" deletes the stored reports; any other status or a
                        // parse error leaves them for the next onStart.
                        if (status.equalsIgnoreCase("1")) {
                            db.open();
                            db.deleteOldReports();
                            db.close();
                        }
                    } catch (Exception e) {
                        Logger.writeExceptionFile(e);
                    }
                });

                // Errors go to the shared Volley error handler; the request is queued under a tag
                // so it can be found in the request queue.
                volleyRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, volleyRequest, error, false));
                RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_SEND_OFFLINE_REPORT");
            }
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
    }

    /**
     * Publishes the launcher shortcuts on API 25 and above, where ShortcutManager exists.
     */
    private void shortcutManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            List<ShortcutInfo> shortcuts = new ArrayList<>();

            Intent resumePlay = new Intent(Intent.ACTION_VIEW);
            resumePlay.setData(Uri.parse("ralrorix://resume_play"));

            shortcuts.add(new ShortcutInfo.Builder(this, "resume_play")
                    .setShortLabel(getResources().getString(R.string.resume_play))
                    .setLongLabel(getResources().getString(R.string.resume_play))
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_car_local_player))
                    .setIntent(resumePlay)
                    .build());

            // Each setDynamicShortcuts call replaces the whole published set with the list so far,
            // so only the final call's full list of five shortcuts is what remains published.
            shortcutManager.setDynamicShortcuts(shortcuts);

            Intent trending_songs = new Intent(Intent.ACTION_VIEW);
            trending_songs.setData(Uri.parse("ralrorix://trending"));

            shortcuts.add(new ShortcutInfo.Builder(this, "trending_songs")
                    .setShortLabel(getResources().getString(R.string.trending_songs))
                    .setLongLabel(getResources().getString(R.string.trending_songs))
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_car_trending))
                    .setIntent(trending_songs)
                    .build());

            shortcutManager.setDynamicShortcuts(shortcuts);

            Intent shortcutMyRalrorixIntent = new Intent(Intent.ACTION_VIEW);
            shortcutMyRalrorixIntent.setData(Uri.parse("ralrorix://myraaga"));

            shortcuts.add(new ShortcutInfo.Builder(this, "myraaga")
                    .setShortLabel(getResources().getString(R.string.bottom_my_ralrorix))
                    .setLongLabel(getResources().getString(R.string.bottom_my_ralrorix))
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_car_my_ralrorix))
                    .setIntent(shortcutMyRalrorixIntent)
                    .build());

            shortcutManager.setDynamicShortcuts(shortcuts);

            shortcuts.add(new ShortcutInfo.Builder(this, "downloads")
                    .setShortLabel(getResources().getString(R.string.bottom_downloads))
                    .setLongLabel(getResources().getString(R.string.bottom_downloads))
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_download_complete_secondary))
                    .setIntent(new Intent("com.ralrorix.android.OPEN_DOWNLOADS_SHORTCUT"))
                    .build());

            shortcutManager.setDynamicShortcuts(shortcuts);

            Intent shortcutFeedbackIntent = new Intent(Intent.ACTION_VIEW);
            shortcutFeedbackIntent.setData(Uri.parse("ralrorix://feedback"));

            shortcuts.add(new ShortcutInfo.Builder(this, "feedback")
                    .setShortLabel(getResources().getString(R.string.feedback))
                    .setLongLabel(getResources().getString(R.string.feedback))
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_feedback_solid))
                    .setIntent(shortcutFeedbackIntent)
                    .build());

            shortcutManager.setDynamicShortcuts(shortcuts);
        }
    }

    /**
     * Each tab selection swaps the fragment and stores the index, so setupTabLayout can restore it
     * on the next launch.
     */
    private void bindWidgetsWithAnEvent() {
        allTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setCurrentTabFragment(tab.getPosition(), false);
                PreferenceManager.setMusicHomeSelectedTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Binds the banner, offline and toolbar views and attaches their click handlers.
     */
    private void getAllWidgets() {
        allTabs = findViewById(R.id.home_tab_bar);
        noNetwork = findViewById(R.id.no_network);
        subscrptionState = findViewById(R.id.container_get_premium);
        subscrptionTitle = findViewById(R.id.title);
        subscrptionSubTitle = findViewById(R.id.sub_title);
        btnPremium = findViewById(R.id.btn_premium);
        btnClose = findViewById(R.id.btn_close);
        goOffline = findViewById(R.id.go_offline);

        btnPremium.setOnClickListener(v -> {
            IntentHelper.openPremiumScreen((BaseActivity) mContext, "HomePage");
        });

        // Closing the banner also stores false, so onCreate keeps it hidden on later launches.
        btnClose.setOnClickListener(v -> {
            subscrptionState.setVisibility(View.GONE);
            PreferenceManager.storeSubscrptionState(false);
        });

        // Offline mode opens only for a logged-in premium user: offline controls are enabled, the
        // mode is persisted and the downloads screen opens; everyone else gets the same toast.
        goOffline.setOnClickListener(v -> {
            if (PreferenceManager.isUserLoggedIn()) {
                if (PreferenceManager.getPremiumState()) {
                    enableOfflineControls(true);
                    PreferenceManager.switchOfflineMode(true);

                    IntentHelper.openDownloads(HomeActivity.this);
                } else
                    ToastHelper.showLong(mContext, "You are not premium user");
            } else {
                ToastHelper.showLong(mContext, "You are not premium user");
            }
        });

        // setToolbarHomePage comes from BaseActivity and runs before baseToolbar is used on the
        // next line.
        setToolbarHomePage();

        // The navigation icon toggles the drawer and records the first time the drawer is opened.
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
     * Creates the tab fragments and adds tabs in a fixed order, computing each tab's index from
     * the one before.
     */
    private void setupTabLayout() {
        fragmentForYou = new ForYouFragment();
        fragmentHotHome = new SongsHomeFragment();
        fragmentMusicHome = new MusicHomeFragment();
        fragmentTalkHome = new TalkHomeFragment();
        fragmentVideosHome = new VideosHomeFragment();

        // Reset to -1 so that, without a matching language, every later index shifts down by one.
        forYouFragmentPos = -1;

        for (String item : VariableHelper.FOR_YOU_SUPPORTED_LANGUAGES) {
            if (PreferenceManager.getPreferredLanguageCode().equalsIgnoreCase(item)) {
                // The For You tab is added unselected so that adding it does not select it and
                // fire the tab listener.
                allTabs.addTab(allTabs.newTab().setText("FOR YOU"), false);
                forYouFragmentPos = 0;
                break;
            }
        }

        // Example: with For You, For You is 0, Songs 1, Music 2, Talk 3 and Videos 4; without it,
        // Songs 0, Music 1, Talk 2 and Videos 3.
        hotFragmentPos = forYouFragmentPos + 1;
        allTabs.addTab(allTabs.newTab().setText("SONGS"));

        // The tooltip anchors to the Songs tab view, found by index among the children of the tab
        // strip, which is the first child of the TabLayout.
        Helper.showTooltip(mContext, ((ViewGroup) allTabs.getChildAt(0)).getChildAt(hotFragmentPos), "NEW! Browse the Songs tab for what's trending with your friends and near you", Tooltip.Gravity.BOTTOM);

        musicFragmentPos = hotFragmentPos + 1;
        allTabs.addTab(allTabs.newTab().setText("MUSIC"));

        talkFragmentPos = musicFragmentPos + 1;
        allTabs.addTab(allTabs.newTab().setText("TALK"));

        videosFragmentPos = -1;

        // Videos is added when any of the selected language codes contains a supported code,
        // compared in upper case; otherwise its index stays -1.
        for (String item : VariableHelper.VIDEO_SUPPORTED_LANGUAGES) {
            if (PreferenceManager.getSelectedLanguageCodes().toUpperCase().contains(item.toUpperCase())) {
                allTabs.addTab(allTabs.newTab().setText("VIDEOS"));
                videosFragmentPos = talkFragmentPos + 1;
                break;
            }
        }

        // Restores the stored tab; if anything fails while restoring, the first tab is shown
        // instead.
        try {
            setCurrentTabFragment(PreferenceManager.getMusicHomeSelectedTab(), false);
            TabLayout.Tab tab = allTabs.getTabAt(PreferenceManager.getMusicHomeSelectedTab());
            Logger.d("HOME_ACTIVITY SELECTED TAB", tab.getText());
        } catch (Exception e) {
            setCurrentTabFragment(0, false);
            e.printStackTrace();
        }
    }

    /**
     * Puts the given fragment in the home container, adding an "id" true argument when the call is
     * for a widget.
     */
    public void replaceFragment(Fragment fragmentToReplace, boolean isForWidget) {
        if (isForWidget) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("id", true);
            fragmentToReplace.setArguments(bundle);
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.home_fragment_container, fragmentToReplace);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClickAtView(Fragment fragment, View view, Bundle data) {

    }

    @Override
    public void onShowAllClicked(RecyclerView.ViewHolder holder, Bundle data) {
        // The two checks are independent; each one copies the section title from its holder into
        // the bundle before opening the show-all screen.
        if (holder instanceof AlbumHolder) {
            data.putString("title", ((AlbumHolder) holder).sectionTitleTV.getText().toString());
            IntentHelper.launchWithAnimation(this, ShowAllAlbumCategoryActivity.class, data);
        }
        if (holder instanceof AlbumNewReleaseHolder) {
            data.putString("title", ((AlbumNewReleaseHolder) holder).sectionTitleTV.getText().toString());
            IntentHelper.launchWithAnimation(this, ShowAllAlbumCategoryActivity.class, data);
        }
    }

    /**
     * Chooses the fragment whose stored index equals tabPosition and then selects that tab in the
     * strip.
     */
    public void setCurrentTabFragment(int tabPosition, boolean isForWidget) {
        try {
            if (tabPosition == musicFragmentPos) {
                replaceFragment(fragmentMusicHome, isForWidget);
            } else if (tabPosition == talkFragmentPos) {
                replaceFragment(fragmentTalkHome, isForWidget);
            } else if (tabPosition == hotFragmentPos) {
                replaceFragment(fragmentHotHome, isForWidget);
            } else if (tabPosition == videosFragmentPos) {
                replaceFragment(fragmentVideosHome, isForWidget);
            } else if (forYouFragmentPos != -1) {
                replaceFragment(fragmentForYou, isForWidget);
            } else {
                replaceFragment(fragmentMusicHome, isForWidget);
            }

            // Selecting a tab that is not already selected fires the listener from
            // bindWidgetsWithAnEvent, which runs this method again for that tab and stores its
            // index.
            if (allTabs.getTabAt(tabPosition) != null)
                allTabs.getTabAt(tabPosition).select();
            else
                allTabs.getTabAt(0).select();
        } catch (Exception e) {
            allTabs.getTabAt(0).select();
        }
    }

    @Override
    public void onAlertDialogInteraction(int dialogId, int resultCode, DialogInterface dialog) {
        // Dialog 100 syncs songs from the server when confirmed with result 1, and is dismissed on
        // result 1 or -1.
        if (dialogId == 100) {
            if (resultCode == 1) {
                OfflineHelper.syncSongFromServer((BaseActivity) mContext);
                dialog.dismiss();
            }

            if (resultCode == -1) {
                dialog.dismiss();
            }
        } else if (dialogId == 104) {
            if (MyMethod.isNetworkAvailable()) {
                IntentHelper.launchWithAnimation(HomeActivity.this, HomeActivity.class);
                finish();
            } else {
                finish();
            }
            dialog.dismiss();
        }
    }

    /*
        USER CAN REDIRECT TO PARTICULAR SCREEN BY APPLYING DEEPLINK
        A FIREBASE DYNAMIC LINK IS USED WHEN AVAILABLE, OTHERWISE THE INTENT DATA
        (ralrorix:// SCHEME OR WEBSITE URL)
     */

    private void processDeepLink() {
        // Called only for its side effect; the returned analytics instance is not kept.
        FirebaseAnalytics.getInstance(App.getInstance());

        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnCompleteListener(this, task -> {
            Uri mDeepLink = null;

            // Intent data is read only when the lookup fails or its result is null. A non-null
            // result that carries no link leaves mDeepLink null, and nothing is opened.
            if (task.isSuccessful() && task.getResult() != null) {
                PendingDynamicLinkData pendingDynamicLinkData = task.getResult();

                if (pendingDynamicLinkData != null) {
                    mDeepLink = pendingDynamicLinkData.getLink();
                }
            } else if (getIntent().getData() != null) {
                mDeepLink = getIntent().getData();
            }

            if (mDeepLink != null) {
                if (mDeepLink.getScheme().equalsIgnoreCase("ralrorix")) {
                    /*SCHEME IS ralrorix:// USERS CAN BE REDIRECT TO PARTICULAR SCREEN*/
                    if (mDeepLink.getPathSegments().contains("episode")) {
                        PlaybackHelper.getEpisodeDetailsByIdAndPlay(mContext, mDeepLink.getLastPathSegment());
                        openPlayerViewByDefault = true;
                    } else if (mDeepLink.getPathSegments().contains("premium")) {
                        if (PreferenceManager.isUserLoggedIn()) {
                            IntentHelper.openPremiumScreen(HomeActivity.this, "Deeplink");
                        } else {
                            IntentHelper.openSignInScreen(HomeActivity.this);
                        }
                    } else if (mDeepLink.getHost().equalsIgnoreCase("music")) {
                        PlaybackHelper.fetchAndPlayBySongIds(mDeepLink.getLastPathSegment(), "track", mDeepLink.getLastPathSegment(), true);
                        openPlayerViewByDefault = false;
                        Bundle bundle = new Bundle();
                        bundle.putString("id", mDeepLink.getLastPathSegment());
                        IntentHelper.launch(mContext, SongInfoDetailsActivity.class, bundle);
                    } else if (mDeepLink.getHost().equalsIgnoreCase("resume_play")) {
                        openPlayerViewByDefault = true;
                    }
                } else if (mDeepLink.getHost().equalsIgnoreCase("www.musicsite.example")) {
                    Logger.d("Home deepLink", mDeepLink);

                    // Website paths are matched with contains and checked in this order, so a path
                    // holding both "play" and "songs" takes the play branch.
                    List<String> listPath = mDeepLink.getPathSegments();

                    if (listPath.contains("play")) {
                        if (mDeepLink.getLastPathSegment().equalsIgnoreCase("resume_play")) {
                            openPlayerViewByDefault = true;
                        } else {
                            PlaybackHelper.fetchAndPlayBySongIds(mDeepLink.getLastPathSegment(), "track", mDeepLink.getLastPathSegment(), true);
                            openPlayerViewByDefault = false;
                            Bundle bundle = new Bundle();
                            bundle.putString("id", mDeepLink.getLastPathSegment());
                            IntentHelper.launch(mContext, SongInfoDetailsActivity.class, bundle);
                        }
                    } else if (listPath.contains("songs")) {
                        // The song id is the text after the last hyphen of the last segment; for
                        // example "some-title-123" gives "123", and a segment without a hyphen is
                        // used whole.
                        String[] splitId = mDeepLink.getLastPathSegment().split("-");

                        PlaybackHelper.fetchAndPlayBySongIds(splitId[splitId.length - 1], "track", splitId[splitId.length - 1], true);

                        openPlayerViewByDefault = false;
                        Bundle bundle = new Bundle();
                        bundle.putString("id", splitId[splitId.length - 1]);
                        IntentHelper.launch(mContext, SongInfoDetailsActivity.class, bundle);
                    } else if (listPath.contains("talk")) {
                        setCurrentTabFragment(talkFragmentPos, false);
                    } else if (listPath.contains("video")) {
                        // Shows the Videos tab; its index is -1 when the language selection has no
                        // video tab.
                        setCurrentTabFragment(videosFragmentPos, false);
                    } else if (listPath.contains("live")) {
                        // The second path segment is the live radio language code, upper-cased
                        // before use.
                        PlaybackHelper.setLiveLanguageCode(listPath.get(1).toUpperCase());
                        PlaybackHelper.openLiveRadio(mContext);
                    } else if (listPath.get(0).equalsIgnoreCase("r")) {
                        openPlayerViewByDefault = true;
                        String radioLanguageCode = listPath.get(1);
                        String categoryCode = listPath.get(2);
                        String contentId = listPath.get(3);
                        String categoryName = ShareHelper.getRadioNameFromCode(categoryCode);

                        PlaybackHelper.openRadio(mContext, radioLanguageCode.toUpperCase(), URLDecoder.decode(contentId), categoryName, "");
                    } else if (listPath.contains("fy")) {
                        try {
                            ForYouData forYouData = new ForYouData();
                            forYouData.setTag(listPath.get(0));
                            forYouData.setId(listPath.get(1));
                            forYouData.setShareCode(listPath.get(1));
                            forYouData.setTitle("ForYou");
                            PlaybackHelper.playForYou(forYouData, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (mDeepLink.getLastPathSegment().equalsIgnoreCase("premium")) {
                        if (PreferenceManager.isUserLoggedIn()) {
                            if (PreferenceManager.getPremiumState()) {
                                Helper.openChromeTab(HomeActivity.this, ApiHelper.getManageAccount());
                            } else {
                                IntentHelper.openPremiumScreen(HomeActivity.this, "Deeplink");
                            }
                        } else {
                            IntentHelper.openSignInScreen(HomeActivity.this);
                        }
                    }  else if (listPath.contains("friendrequest")) {
                        if (PreferenceManager.isUserLoggedIn()) {
                            Intent intent = new Intent(mContext, AcceptFriendRequestActivity.class);
                            // Forwards the launching intent's data URI to the friend request
                            // screen, not the resolved dynamic link.
                            intent.setData(getIntent().getData());
                            mContext.startActivity(intent);
                        } else {
                            IntentHelper.openSignInScreen(HomeActivity.this);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Keeps the no-network banner in step with connectivity, matching the initial state set in
        // onCreate.
        if (isConnected) {
            noNetwork.setVisibility(View.GONE);
        } else {
            noNetwork.setVisibility(View.VISIBLE);
        }
    }
}
