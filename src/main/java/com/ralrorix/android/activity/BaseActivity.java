/*
 * Shared base for the app's screens: onCreate inflates the layout a subclass names, then wires
 * whichever optional parts that layout contains, namely a bottom navigation bar with download
 * badges, a side drawer filled from a menu API or a fixed offline list, and a bottom-sheet player
 * that hosts a PlayerFragment. Playback callbacks registered in onStart store state and metadata
 * in fields and pass them to the fragment, and queue changes slide the player in or out and
 * broadcast its visibility. A local receiver, registered in onResume and removed in onPause, keeps
 * the downloads badge in step with the offline database.
 */
package com.ralrorix.android.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.NavigationRowAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.constant.VariableHelper;
import com.ralrorix.android.data.RowItem;
import com.ralrorix.android.data.Skeleton;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.data.Tab;
import com.ralrorix.android.db.InboxDbHelper;
import com.ralrorix.android.db.OfflineDbHelper;
import com.ralrorix.android.fragment.PlayerFragment;
import com.ralrorix.android.fragment.SleepTimerFragment;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.playback.MediaSeekBar;
import com.ralrorix.android.playback.client.MediaBrowserHelper;
import com.ralrorix.android.playback.mediasource.QueueHelper;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.AlertHelper;
import com.ralrorix.android.utils.AnimationHelper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.SessionManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.ToastHelper;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

/**
 * Subclasses supply the layout id and their bottom-navigation item id. The static flags below
 * belong to the class, so a value set from one screen is still seen by every other screen built on
 * this base.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Holds the activity itself. Several paths cast it back to BaseActivity, such as the
     * resume-downloads prompt and the cancelled sheet, so it must keep pointing at this activity
     * and not at an application context.
     */
    protected Context mContext = this;
    //to store toolbar instance
    public Toolbar baseToolbar;
    //To dismiss back press when user confirm to exit the app.
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Created once in prepareLoadingDialog during onCreate and reused by every show and hide call.
     * showLoadingDialog and hideLoadingDialog dereference it directly, so neither may run before
     * onCreate.
     */
    private Dialog mDialog;
    //Drawer Credentials
    public DrawerLayout mHomeDrawerLayout;
    protected NavigationView mHomeNavigationView;
    protected CoordinatorLayout mBaseCoordinatorLayout;
    private Snackbar mExitSnackbar;
    /**
     * Tracks whether mDownloadingProgressReceiver is registered, so unregisterReceiver runs only
     * once per registration and a second onPause or a repeated registerReceiver call does not
     * unregister an unknown receiver.
     */
    private boolean mReceiversRegistered;
    /**
     * Built in onCreate and handed to the cast button's action provider in onCreateOptionsMenu. It
     * matches only routes that offer remote playback control.
     */
    private MediaRouteSelector mSelector;
    //Player Credentials
    public BottomSheetBehavior<View> mPlayerBehaviour;

    //Base Class Player Credentials
    private PlayerFragment bottomSheetFragment;
    private View mPlayerContainer;
    private AppBarLayout mAppBarLayout;
    private MediaSeekBar mSeekBar;
    /**
     * True only for a non-null state whose code is STATE_PLAYING. Paused, buffering, stopped or a
     * null state all give false.
     */
    public boolean mIsPlaying = false;
    /**
     * Cached last state, compared by reference in onPlaybackStateUpdated so that the same object
     * delivered twice is forwarded to the fragment only once.
     */
    private PlaybackStateCompat mLastKnownPlaybackState;
    /**
     * Starts from QueueHelper.convertToMetaData(null) rather than null. Afterwards only a non-null
     * value from onMediaMetaDataUpdated replaces it, so a null metadata callback keeps the
     * previous track.
     */
    public MediaMetadataCompat mCurrentMediaMeta = QueueHelper.convertToMetaData(null);
    /**
     * Mirrors the sheet state. It is written by the sheet callback and by the commit callback that
     * expands the player, and read by onActivityResult for request code 12.
     */
    public int mBottomPlayerState = BottomSheetBehavior.STATE_COLLAPSED;

    //Download
    public boolean openPlayerViewByDefault = false;
    /**
     * Number of items in the offline download queue, read from OfflineDbHelper.
     * updateDownloadsBadge shows it, and onDestroy resets it to zero.
     */
    public int downloadingCount = 0;

    public static boolean isOfflineManageMode = false;
    /**
     * When a sign-in flow is started with this set to false, an OK result for request code 14 runs
     * getSyncAndResumeAvailability instead of opening the premium screen.
     */
    public static boolean openPremiumScreen = true;

    private Badge mHamburgerBadge,mDownloadLaunchBadge,mDownloadBadge;
    public static boolean refreshHomeActivity = false;
    private boolean showPinnedFab = true;
    /**
     * Written by broadcastPlayerVisibility, so it always matches the last visibility value sent in
     * the player broadcast.
     */
    protected boolean isBottomPlayerVisible = true;


    protected Switch offlineModeSwitch;

    /**
     * Layout passed to setContentView at the start of onCreate. Every optional part (drawer,
     * bottom navigation, player) is looked up by id in this layout and is skipped when its id is
     * absent.
     */
    protected abstract int getContentViewId();

    /**
     * Compared with each bottom-navigation item in onStart. The first item whose id matches is
     * shown as checked.
     */
    protected abstract int getNavigationMenuItemId();

    protected View bottomNavigationContainer;
    protected BottomNavigationView bottomNavigationView;


    /*
    * Method to hide toolbar
    * */
    public void hideBaseToolbar() {
        // Safe to call before any toolbar setup method runs; it does nothing while baseToolbar is
        // still null.
        if (baseToolbar != null) {
            baseToolbar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the stored display language before any resource is read.
        // onCreate's setContentView and every getString then resolve text in that language, which
        // a later wrap could not change for views already built.
        super.attachBaseContext(MyContextWrapper.wrap(base, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first because every following setup step looks its views up by
        // id. setBottomNavigationView then runs before setLeftNavigationView, because the drawer
        // setup calls enableOfflineControls, which changes items in bottomNavigationView.
        setContentView(getContentViewId());
        prepareLoadingDialog();
        setBottomNavigationView();
        setLeftNavigationView();
        initBottomPlayer();
        mSelector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();
    }


    /*
    * Method to set the Navigation View.
    * */
    private void setLeftNavigationView() {
        // When the layout has no navigation view, the whole drawer setup is skipped, including the
        // offline-mode controls and the drawer toggle.
        mHomeNavigationView = findViewById(R.id.home_navigation_view);
        if (mHomeNavigationView != null) {
            mHomeDrawerLayout = findViewById(R.id.home_drawer_layout);
            setLeftNavigation();
            setOfflineModeSwitch();
            // Applies the stored offline flag at startup. When it is true, this also disables four
            // bottom tabs and starts download-queue playback through PlaybackHelper.
            enableOfflineControls(PreferenceManager.isInOfflineMode());
            //For Drawer Toggle.
            final ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mHomeDrawerLayout, baseToolbar, R.string.open_drawer, R.string.close_drawer) {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    // Each open or close of the drawer reapplies the status-bar window flags
                    // before the toggle's own handling runs.
                    drawerStatusBar(true);
                    super.onDrawerOpened(drawerView);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    drawerStatusBar(false);
                    super.onDrawerClosed(drawerView);
                }
            };
            mHomeDrawerLayout.addDrawerListener(mDrawerToggle);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Fills the drawer along one of three paths. Without a network, or with offline mode on, it
     * shows three fixed rows at once: downloads, the go-offline switch and local files. Otherwise
     * it requests the menu API and builds the list in the callbacks. The three lists are captured
     * by the listeners, which clear and refill them.
     */
    public void setLeftNavigation() {
        ArrayList<RowItem> rowItems = new ArrayList<>();
        ArrayList<Skeleton> skeletons = new ArrayList<>();
        ArrayList<Skeleton> trendingObjList = new ArrayList<>();
        if (!MyMethod.isNetworkAvailable()) {
            Tab downloads = new Tab("downloads", "Downloads", "", "downloads", "", "", "");
            rowItems.add(new RowItem(downloads, RowItem.NAV_ITEM));
            Tab goOffline = new Tab("go_offline", "Go Offline", "", "go_offline", "", "", "");
            rowItems.add(new RowItem(goOffline, RowItem.NAV_SWITCH));
            Tab local_files = new Tab("local", "Local Files", "", "local", "", "", "");
            rowItems.add(new RowItem(local_files, RowItem.NAV_ITEM));
            updateLeftNavigationList(rowItems, skeletons, trendingObjList);
        } else if (PreferenceManager.isInOfflineMode()) {
            Tab downloads = new Tab("downloads", "Downloads", "", "downloads", "", "", "");
            rowItems.add(new RowItem(downloads, RowItem.NAV_ITEM));
            Tab goOffline = new Tab("go_offline", "Go Offline", "", "go_offline", "", "", "");
            rowItems.add(new RowItem(goOffline, RowItem.NAV_SWITCH));
            Tab local_files = new Tab("local", "Local Files", "", "local", "", "", "");
            rowItems.add(new RowItem(local_files, RowItem.NAV_ITEM));
            updateLeftNavigationList(rowItems, skeletons, trendingObjList);
        } else {
            // Online path: the drawer stays as it is until the response or error listener calls
            // updateLeftNavigationList.
            final VolleyRequest<JSONObject> navMenuRequest = new VolleyRequest(
                    Request.Method.GET,
                    ApiHelper.navMenuAPI(),
                    JSONObject.class,
                    true);
            // The request carries the selected language codes as "l" and the flags "tab" and
            // "sidemenu" set to "true".
            navMenuRequest.putParam("l", PreferenceManager.getSelectedLanguageCodes());
            navMenuRequest.putParam("tab", "true");
            navMenuRequest.putParam("sidemenu", "true");
            navMenuRequest.listener(response -> {
                // "discover" and "menu" are parsed in separate try blocks, so a missing or
                // malformed "discover" array is logged and the menu rows are still built.
                try {
                    trendingObjList.clear();
                    JSONArray trendingArr = response.getJSONArray("discover");
                    for (int i = 0; i < trendingArr.length(); i++) {
                        // Each array element has its own try, so one element that is not an object
                        // is skipped while the others are kept.
                        try {
                            JSONObject rowObj = trendingArr.getJSONObject(i);
                            Skeleton trending = new Skeleton();
                            trending.setTitle(rowObj.optString("title"));
                            trending.setCategoryId(rowObj.optString("categoryid"));
                            // The element's "lang" value is stored through setChId.
                            trending.setChId(rowObj.optString("lang"));
                            trendingObjList.add(trending);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // getJSONArray throws when "menu" is missing; the outer catch logs it and no
                    // adapter is set from this response. A present but empty array also leaves the
                    // drawer untouched.
                    JSONArray menuArr = response.getJSONArray("menu");
                    if (menuArr != null && menuArr.length() > 0) {
                        // Cleared before rebuilding so the fixed rows are not duplicated. The list
                        // starts with five fixed rows: downloads, go offline, local, dedicate and
                        // the explore group header.
                        rowItems.clear();
                        skeletons.clear();
                        Tab downloads = new Tab("downloads", "Downloads", "", "downloads", "", "", "");
                        rowItems.add(new RowItem(downloads, RowItem.NAV_ITEM));
                        Tab goOffline = new Tab("go_offline", "Go Offline", "", "go_offline", "", "", "");
                        rowItems.add(new RowItem(goOffline, RowItem.NAV_SWITCH));
                        Tab local_files = new Tab("local", "Local Files", "", "local", "", "", "");
                        rowItems.add(new RowItem(local_files, RowItem.NAV_ITEM));
                        Tab dedicate = new Tab("dedicate", "Dedicate", "", "dedicate", "", "", "");
                        rowItems.add(new RowItem(dedicate, RowItem.NAV_ITEM));
                        Tab explore = new Tab("explore", "Explore", "", "explore", "", "", "");
                        rowItems.add(new RowItem(explore, RowItem.NAV_GROUP));
                        // Example for a two-element menu: the fixed five rows, then element 0,
                        // then the r_live, artists and browse rows, then element 1. So the three
                        // extra explore rows always follow the first server entry.
                        for (int i = 0; i < menuArr.length(); i++) {
                            try {
                                JSONObject rowObj = menuArr.getJSONObject(i);
                                Tab tab = new Tab();
                                // The row id is the element's index as a string, so ids are "0",
                                // "1" and so on in server order.
                                tab.setId(String.valueOf(i));
                                tab.setTitle(rowObj.optString("title"));
                                // The server's "genre" value is stored both as cast type and as
                                // type.
                                tab.setCastType(rowObj.optString("genre"));
                                tab.setType(rowObj.optString("genre"));
                                tab.setIcon(rowObj.optString("icon"));
                                tab.setApi(rowObj.optString("api"));
                                tab.setTag(rowObj.optString("tag"));
                                rowItems.add(new RowItem(tab, RowItem.NAV_EXPLORE));
                                if (i == 0) {
                                    Tab rLive = new Tab("r_live", "Ralrorix Live", "", "r_live", "", "", "");
                                    rowItems.add(new RowItem(rLive, RowItem.NAV_EXPLORE));
                                    Tab artists = new Tab("artists", "Artists", "", "artists", "", "", "");
                                    rowItems.add(new RowItem(artists, RowItem.NAV_EXPLORE));
                                    Tab browse = new Tab("browse", "Browse", "", "browse", "", "", "");
                                    rowItems.add(new RowItem(browse, RowItem.NAV_EXPLORE));
                                }
                                Skeleton menuSkeleton = new Skeleton();
                                menuSkeleton.setTitle(rowObj.optString("title"));
                                // The skeleton keeps the "icon" value as its category id. The
                                // filter below then tests the icon, not the title.
                                menuSkeleton.setCategoryId(rowObj.optString("icon"));
                                menuSkeleton.setApi(rowObj.optString("api"));
                                menuSkeleton.setType(rowObj.optString("genre"));
                                // The skeleton is skipped when its icon equals, ignoring case, any
                                // of "devotional", "browse", "movies" or "editorspick". An element
                                // with icon "Movies" still gets a drawer row but no skeleton.
                                if (!menuSkeleton.getCategoryId().equalsIgnoreCase("devotional") && !menuSkeleton.getCategoryId().equalsIgnoreCase("browse") && !menuSkeleton.getCategoryId().equalsIgnoreCase("movies") && !menuSkeleton.getCategoryId().equalsIgnoreCase("editorspick")) {
                                    skeletons.add(menuSkeleton);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        updateLeftNavigationList(rowItems, skeletons, trendingObjList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
            // On failure the lists are still empty, since the success listener never ran, so the
            // drawer gets the three offline rows before the error is handed to VolleyErrorHandler.
            navMenuRequest.errorListener(error -> {
                Tab downloads = new Tab("downloads", "Downloads", "", "downloads", "", "", "");
                rowItems.add(new RowItem(downloads, RowItem.NAV_ITEM));
                Tab goOffline = new Tab("go_offline", "Go Offline", "", "go_offline", "", "", "");
                rowItems.add(new RowItem(goOffline, RowItem.NAV_SWITCH));
                Tab local_files = new Tab("local", "Local Files", "", "local", "", "", "");
                rowItems.add(new RowItem(local_files, RowItem.NAV_ITEM));
                updateLeftNavigationList(rowItems, skeletons, trendingObjList);
                VolleyErrorHandler.handle(BaseActivity.this, navMenuRequest, error, true);
            });
            // Queued under the tag "API_NAVIGATION_MENU".
            RequestManager.getInstance().addToRequestQueue(navMenuRequest, "API_NAVIGATION_MENU");
        }
    }

    /**
     * Builds a new adapter on every call rather than updating the old one, and asks for stable
     * ids. Any exception, for example when the navigation view or rv_nav_list is missing, is
     * printed and the drawer keeps whatever it showed before.
     */
    private void updateLeftNavigationList(ArrayList<RowItem> rowItems, ArrayList<Skeleton> skeletons, ArrayList<Skeleton> trendingObjList) {
        try {
            RecyclerView rv_nav_list = mHomeNavigationView.findViewById(R.id.rv_nav_list);
            NavigationRowAdapter adapter = new NavigationRowAdapter(mContext, rowItems, skeletons, trendingObjList, rv_nav_list);
            adapter.setHasStableIds(true);
            rv_nav_list.setLayoutManager(new WrapContentLinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
            rv_nav_list.setAdapter(adapter);
            // The header is rebound after every list update, so its texts follow the login and
            // premium state at that moment.
            updateNavHeader();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void updateNavHeader() {
        // Posted to the UI thread because this is reached from network callbacks as well as from
        // setup code.
        BaseActivity.this.runOnUiThread(() -> {
            if (mHomeNavigationView != null) {
                View ivShare = mHomeNavigationView.findViewById(R.id.iv_footer_share);
                View ivSettings = mHomeNavigationView.findViewById(R.id.iv_footer_settings);
                ivShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Shares the invite link, which is also formatted into the
                        // share_app_message text.
                        ShareHelper.showShareDialog(mContext, ShareHelper.getAppInviteLink(mContext), getString(R.string.share_app_message, ShareHelper.getAppInviteLink(mContext)), "", "App", 123);
                    }
                });
                ivSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        IntentHelper.launchWithAnimation(mContext, SettingActivity.class);
                    }
                });
                View headerLayout = mHomeNavigationView.findViewById(R.id.nav_header);
                if (headerLayout != null) {
                    TextView tv_premium_state = headerLayout.findViewById(R.id.tv_premium_state);
                    TextView btn_get_premium = headerLayout.findViewById(R.id.btn_get_premium);
                    RelativeLayout lay_get_premium = headerLayout.findViewById(R.id.lay_get_premium);
                    TextView tv_savings = headerLayout.findViewById(R.id.save_action);
                    // Clicking the header closes the drawer first. In offline mode nothing else
                    // happens; otherwise, after 200 ms, a logged-out user gets sign-in and a
                    // logged-in user gets MyRalrorixActivity loading MyRalrorixHomeFragment.
                    headerLayout.setOnClickListener(v -> {
                        mHomeDrawerLayout.closeDrawers();
                        if (!PreferenceManager.isInOfflineMode()) {
                            Handler handler = new Handler();
                            handler.postDelayed(() -> {
                                EventHelper.eventFeatureUsed("Nav Header");
                                if (!PreferenceManager.isUserLoggedIn()) {
                                    // Cleared so that an OK sign-in result for request code 14
                                    // leads to the sync check rather than the premium screen.
                                    openPremiumScreen = false;
                                    IntentHelper.openSignInScreen(BaseActivity.this);
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("from",  "NAV_HEADER");
                                    bundle.putString("load", "com.ralrorix.android.fragment.MyRalrorixHomeFragment");
                                    IntentHelper.launch(mContext, MyRalrorixActivity.class, bundle);
                                }
                            }, 200);
                        }
                    });

                    // Logged-in users go to the premium screen; everyone else goes to sign-in
                    // first.
                    lay_get_premium.setOnClickListener(v -> {
                        if (PreferenceManager.isUserLoggedIn()) {
                            IntentHelper.openPremiumScreen(BaseActivity.this, "Get premium navigation button");
                        } else {
                            IntentHelper.openSignInScreen(BaseActivity.this);
                        }
                    });

                    // The badge appears only for a positive offer. An offer of 20 gives the text
                    // "Save 20% ", and 0 or below hides the view.
                    if (PreferenceManager.getSubscriptionOffer() > 0) {
                        tv_savings.setVisibility(View.VISIBLE);
                        tv_savings.setText("Save " +PreferenceManager.getSubscriptionOffer() + "% ");
                    }else {
                        tv_savings.setVisibility(View.GONE);
                    }

                    // Name, membership text and picture are filled only for a logged-in user. A
                    // logged-out user keeps the texts and image the header layout declares.
                    if (PreferenceManager.isUserLoggedIn()) {
                        ((TextView) headerLayout.findViewById(R.id.tv_display_name)).setText(PreferenceManager.getDisplayName());
                        // A premium trial shows the trial text with an upgrade button. A full
                        // premium user sees the renew button only when a payment URL is stored,
                        // and the button area is hidden when that URL is empty.
                        if (PreferenceManager.getPremiumState()) {
                            if (PreferenceManager.getTrialStatus()) {
                                tv_premium_state.setText(R.string.trial_user);
                                btn_get_premium.setText(R.string.upgrade_to_premium);
                            } else {
                                tv_premium_state.setText(R.string.premium_user);
                                if (TextUtils.isEmpty(PreferenceManager.getPaymentUrl())) {
                                    lay_get_premium.setVisibility(View.GONE);
                                } else {
                                    btn_get_premium.setText("Renew membership");
                                    lay_get_premium.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // Non-premium text depends on the account type string: "1" gives the
                            // expired text with a renew button, "0" and "4" give the free-user
                            // text with a get-premium button, and any other value leaves both
                            // texts unchanged.
                            switch (PreferenceManager.getAccountType()) {
                                case "1":
                                    tv_premium_state.setText(R.string.account_expired);
                                    btn_get_premium.setText(R.string.renew_premium);
                                    break;
                                case "0":
                                case "4":
                                    tv_premium_state.setText(R.string.free_user);
                                    btn_get_premium.setText(R.string.get_premium);
                                    break;
                            }
                        }
                        // The image request runs only for a non-empty URL. The blank-square
                        // drawable is used while loading and on failure, and any exception from
                        // the load is printed and ignored.
                        if (!TextUtils.isEmpty(PreferenceManager.getProfileImage())) {
                            try {
                                GlideApp.with(mContext)
                                        .load(PreferenceManager.getProfileImage())
                                        .placeholder(R.drawable.com_facebook_profile_picture_blank_square)
                                        .error(R.drawable.com_facebook_profile_picture_blank_square)
                                        .into((ImageView) headerLayout.findViewById(R.id.iv_profile_pic));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }
    /*
    * Method to disable controls in offline mode.
    * @param toggle
    * */
    public void enableOfflineControls(boolean toggle) {
        // True disables the discover, radio, playlists and myraaga tabs and starts playback from
        // the download queue. False only re-enables the tabs. The downloads tab is never touched,
        // so it stays usable in both modes.
        if (toggle) {
            if (bottomNavigationView != null) {
                bottomNavigationView.getMenu().findItem(R.id.action_discover).setEnabled(false);
                bottomNavigationView.getMenu().findItem(R.id.action_radio).setEnabled(false);
                bottomNavigationView.getMenu().findItem(R.id.action_playlists).setEnabled(false);
                bottomNavigationView.getMenu().findItem(R.id.action_myraaga).setEnabled(false);
            }
            try {
                // A failure while starting download-queue playback is printed and ignored, so the
                // menu is still invalidated below.
                PlaybackHelper.setDownloadQueueAndPlayAsync(-1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (bottomNavigationView != null) {
                bottomNavigationView.getMenu().findItem(R.id.action_discover).setEnabled(true);
                bottomNavigationView.getMenu().findItem(R.id.action_radio).setEnabled(true);
                bottomNavigationView.getMenu().findItem(R.id.action_playlists).setEnabled(true);
                bottomNavigationView.getMenu().findItem(R.id.action_myraaga).setEnabled(true);
            }
        }
        // Invalidating makes the framework call onPrepareOptionsMenu again, which rebinds the
        // inbox badge.
        supportInvalidateOptionsMenu();
    }

    public void openAppInviteDialog() {
        // Logged-in users get the share sheet and a share event is recorded. Otherwise sign-in is
        // opened with openPremiumScreen cleared, so a successful login leads to the sync check.
        if (PreferenceManager.isUserLoggedIn()) {
            String shareUrl = ShareHelper.getAppInviteLink(mContext);
            ShareHelper.showShareDialog(mContext, shareUrl, getString(R.string.share_app_message, shareUrl), "", "App", 123);
            EventHelper.eventShareClicked("Invite Friends");
        } else {
            openPremiumScreen = false;
            IntentHelper.openSignInScreen(mContext);
        }//User not logged in
    }

    /**
     * On API 21 and above, both branches make the window draw the system bar background and drop
     * the translucent status flag; below API 21 nothing changes.
     */
    public void drawerStatusBar(boolean isDrawerOpen) {
        if (isDrawerOpen) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = BaseActivity.this.getWindow();
                // clear FLAG_TRANSLUCENT_STATUS flag:
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = BaseActivity.this.getWindow();
                // clear FLAG_TRANSLUCENT_STATUS flag:
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    private void expiredBottomView() {
        // The session flag lets the sheet appear at most once per session. It is cleared right
        // after the show attempt, even when the activity was finishing and the sheet was never
        // shown.
        if (SessionManager.getPremiumExpiredPromptSession()) {
            final View promptView = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_expired_prompt, null);
            final BottomSheetDialog mBottomView = new BottomSheetDialog(mContext, R.style.BottomSheetTheme_Transparent);
            if (!mBottomView.isShowing()) {
                mBottomView.setContentView(promptView);
                mBottomView.setCancelable(false);
                mBottomView.setCanceledOnTouchOutside(false);
                // Showing a dialog for a finishing or destroyed activity fails because its window
                // is gone, so show is skipped then.
                if (!isFinishing() && !isDestroyed()) {
                    mBottomView.show();
                }
                //do not show the prompt if already shown in session
                SessionManager.setPremiumExpiredPromptSession(false);
            }
            promptView.findViewById(R.id.btn_download_expired_action_ok).setOnClickListener(v -> {
                mBottomView.dismiss();
                IntentHelper.openPremiumScreen(BaseActivity.this, "Expired sheet");
            });
            promptView.findViewById(R.id.btn_download_expired_action_cancel).setOnClickListener(v -> {
                mBottomView.dismiss();
                // Cancel dismisses the sheet and runs cancelPremiumRequest, which also clears
                // pending downloads.
                cancelPremiumRequest();
            });
        }
        Calendar cal = Calendar.getInstance();
        Calendar lastShownDate = Calendar.getInstance();
        lastShownDate.setTimeInMillis(PreferenceManager.getExpiredLastShownTime());
        // Independently of the sheet, the premium screen opens automatically when the current day
        // of year differs from that of the stored time. The current time is then saved, so the
        // next call on the same day is skipped.
        if (cal.get(Calendar.DAY_OF_YEAR) != lastShownDate.get(Calendar.DAY_OF_YEAR)) {
            IntentHelper.openPremiumScreen(BaseActivity.this, "Auto Invoke");
            PreferenceManager.setExpiredLastShownTime(cal.getTimeInMillis());
        }
    }

    /* Method to prepare loading Dialog
     * */
    protected void prepareLoadingDialog() {
        // Built once with the transparent dialog style and the loader layout; show and hide only
        // toggle this same dialog.
        mDialog = new Dialog(this, R.style.AppTheme_Dialog_Transparent);
        mDialog.setContentView(R.layout.dialog_loader);
    }

    void cancelPremiumRequest() {
        // Clears both fetch instances and the in-memory download queue before looking at the login
        // state, so local downloads are dropped even for a logged-out user.
        App.getInstance().getRalrorixMusicFetchInstance().deleteAll();
        App.getInstance().getRalrorixMusicFetchInstance().removeAll();
        App.getInstance().getRalrorixImageFetchInstance().deleteAll();
        App.getInstance().getRalrorixImageFetchInstance().removeAll();
        PlaybackHelper.getDownloadQueue().clear();
        // Only a logged-in user triggers the server cancellation. Success shows a toast, and a
        // failure goes to VolleyErrorHandler with false as its last argument.
        if (PreferenceManager.isUserLoggedIn()) {
            final VolleyRequest<String> premiumRequest = new VolleyRequest(
                    Request.Method.GET,
                    ApiHelper.cancelPremium(),
                    String.class,
                    true);
            premiumRequest.listener(response -> ToastHelper.showShort(mContext, "Ralrorix premium cancelled successfully"));
            premiumRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, premiumRequest, error, false));
            RequestManager.getInstance().addToRequestQueue(premiumRequest, "API_CANCEL_PREMIUM_REQUEST");
        }
    }

    public void offlineModeOn(boolean toggle) {
        // Turning offline on disables the online tabs and stores the flag. A premium user then
        // goes to downloads and this screen stays on the stack, while others go to
        // OfflineToggleActivity and this screen finishes. Turning it off re-enables the tabs and
        // opens HomeActivity without finishing this screen.
        if (toggle) {
            enableOfflineControls(true);
            PreferenceManager.switchOfflineMode(true);
            if (PreferenceManager.getPremiumState()) {
                IntentHelper.openDownloads(this);
            } else {
                IntentHelper.launchWithAnimation(mContext, OfflineToggleActivity.class);
                finish();
            }
        } else {
            enableOfflineControls(false);
            PreferenceManager.switchOfflineMode(false);
            IntentHelper.launchWithAnimation(mContext, HomeActivity.class);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-checks the bottom tab for this screen each time it becomes visible, for example after
        // returning from another tab.
        updateNavigationBarState();
        // Hands the stored seek bar back to MediaBrowserHelper, since onStop disconnected it. A
        // screen that never set one passes null.
        setSeekBar(mSeekBar);
        // The callback is registered before MediaBrowserHelper.onStart and removed in onStop
        // before MediaBrowserHelper.onStop, so it only receives updates while the activity is
        // started.
        MediaBrowserHelper.registerCallback(mMediaBrowserListener);
        MediaBrowserHelper.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        resetSeekBar();
        MediaBrowserHelper.unRegisterCallback(mMediaBrowserListener);
        MediaBrowserHelper.onStop();
    }

    public void resetSeekBar() {
        if (mSeekBar != null) {
            mSeekBar.disconnectController();
        }
    }

    private void broadcastPlayerVisibility(boolean show) {
        // Records the value locally, then sends it app-wide as the boolean extra "VISIBILITY"
        // through LocalBroadcastManager, restricted to this package.
        isBottomPlayerVisible = show;
        Intent intent = new Intent("com.ralrorix.android.ACTION_PLAYER_VISIBILITY_CHANGED");
        intent.putExtra("VISIBILITY", show);
        intent.setPackage(getPackageName());
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
    }

    private MediaControllerCompat.Callback mMediaBrowserListener = new MediaControllerCompat.Callback() {
        @Override
        public void onSessionReady() {
            super.onSessionReady();
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            // Computed before forwarding, so mIsPlaying is already current when the fragment
            // handles the new state.
            mIsPlaying = (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING);
            onPlaybackStateUpdated(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat mediaMetadataCompat) {
            super.onMetadataChanged(mediaMetadataCompat);
            onMediaMetaDataUpdated(mediaMetadataCompat);
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            super.onQueueChanged(queue);
            onQueueUpdated();
            onMediaMetaDataUpdated(QueueManager.getInstance().getCurrentMediaMetaData());
        }

        @Override
        public void onQueueTitleChanged(CharSequence title) {
            super.onQueueTitleChanged(title);
            // A queue title change rebuilds the player fragment's objects through the same path as
            // a queue change.
            updateBottomPlayerView();
        }
    };

    /* -----------------------------------
     * Broadcast Receiver to update Downloading status
     * -----------------------------------*/
    private final BroadcastReceiver mDownloadingProgressReceiver = new BroadcastReceiver() {
        // Completion re-reads the count from the database. Queued, progress and remove only redraw
        // the badge with the current count, so they show a new number only after a completion or
        // the next onResume refreshes it.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers exactly these four actions, so each delivered intent carries
            // one of them; anything else would fall through the switch.
            switch (intent.getAction()) {
                case "com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED":
                    refreshDownloadingCount();
                    break;
                case "com.ralrorix.android.ACTION_DOWNLOAD_REMOVE":
                    updateDownloadsBadge();
                    break;
                case "com.ralrorix.android.ACTION_DOWNLOAD_QUEUED":
                    updateDownloadsBadge();
                    break;
                case "com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS":
                    updateDownloadsBadge();
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 12 can hide the player, 13 carries a purchase status, and 14 is an OK login
        // that continues to premium or sync. Any other code is ignored.
        switch (requestCode) {
            case 12:
                // Only when the player was expanded and the queue is now empty: slide the player
                // out, announce it as hidden, restore the app bar and bottom bar, and collapse the
                // sheet so its state matches.
                if (mBottomPlayerState == BottomSheetBehavior.STATE_EXPANDED && QueueManager.getInstance().getCurrentQueueSize() == 0) {
                    AnimationHelper.bottomExit(mContext, mPlayerContainer);
                    broadcastPlayerVisibility(false);
                    if (mAppBarLayout != null) {
                        mAppBarLayout.setVisibility(View.VISIBLE);
                    }
                    if (bottomNavigationContainer != null) {
                        AnimationHelper.bottomEntry(mContext, bottomNavigationContainer);
                    }
                    mPlayerBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                break;
            case 13:
                if (resultCode == RESULT_OK) {
                    // The status extra defaults to -1 and then reaches the default branch, which
                    // only logs. 0 shows the trial welcome sheet, 1 opens
                    // DownloadsWelcomeActivity, 2 only refreshes, and 3 only logs. 0, 1 and 2 each
                    // refresh remote user preferences with "SIGNIN".
                    final int status = data.getIntExtra("isPremiumCompleted", -1);
                    switch (status) {
                        case 0:
                            Logger.d("TRIAL_ACTIVATION_RESPONSE ", "SUCCESS");
                            trialSuccessBottomView();
                            Helper.getRemoteUserPreferencesV2(this, "SIGNIN");
                            break;
                        case 1:
                            Logger.d("PREMIUM_ACTIVATION_RESPONSE ", "SUCCESS");
                            IntentHelper.launch(mContext, DownloadsWelcomeActivity.class);
                            Helper.getRemoteUserPreferencesV2(this, "SIGNIN");
                            break;
                        case 2: //Already Premium
                            Logger.d("PREMIUM_ACTIVATION_RESPONSE ", "ALREADY PREMIUM USER");
                            Helper.getRemoteUserPreferencesV2(this, "SIGNIN");
                            break;
                        case 3: //Transaction Cancelled
                            Logger.d("PREMIUM_ACTIVATION_RESPONSE ", "PREMIUM ACTIVATION CANCELED");
                            break;
                        default:
                            Logger.d("PREMIUM_ACTIVATION_RESPONSE ", "PREMIUM ACTIVATION DEFAULT");
                            break;
                    }
                }
                break;
            case 14:
                if (resultCode == RESULT_OK) {
                    // Reads the shared flag set before sign-in: true opens the premium screen,
                    // false checks pending downloads and availability instead.
                    if (BaseActivity.openPremiumScreen) {
                        IntentHelper.openPremiumScreen(this, "Login result");
                    } else {
                        getSyncAndResumeAvailability();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Register Broadcast Receiver
        registerReceiver();
        refreshDownloadingCount();
    }

    /**
     * Must run before exitSnackBar, which anchors its snackbar to this view. The toolbar setup
     * methods call it for that reason.
     */
    public void setBaseCoordinatorLayout() {
        mBaseCoordinatorLayout = findViewById(R.id.base_coordinator_layout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops badge updates while paused, and disconnects the seek bar from the media
        // controller.
        unregisterReceiver();
        if (mSeekBar != null) {
            mSeekBar.disconnectController();
        }
        // Passing 0 and 0 turns off the transition animation for this pause.
        overridePendingTransition(0, 0);
    }

    private void unregisterReceiver() {
        if (mReceiversRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDownloadingProgressReceiver);
            mReceiversRegistered = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog before destruction avoids leaving a window attached to a destroyed
        // activity.
        hideLoadingDialog();
        downloadingCount = 0;
        super.onDestroy();
    }

    /**
     * Subclasses call this with their player seek bar. onStart calls it again with the stored
     * value, so the helper always gets the latest bar.
     */
    public void setSeekBar(MediaSeekBar seekBar) {
        mSeekBar = seekBar;
        MediaBrowserHelper.setSeekBar(mSeekBar);
    }

    /**
     * Single-slot holder for a song list passed between screens. getData returns the list and
     * clears the slot, so each stored list can be taken once. Example: after setData of three
     * songs, hasData is true; getData returns them, then hasData is false and a second getData
     * returns null. An empty list still counts as data.
     */
    public enum MyDownloadDataHolder {
        INSTANCE;
        private ArrayList<Song> mObjectList;

        public static boolean hasData() {
            return INSTANCE.mObjectList != null;
        }

        public static void setData(ArrayList<Song> dataList) {
            INSTANCE.mObjectList = dataList;
        }

        public static ArrayList<Song> getData() {
            ArrayList<Song> object = INSTANCE.mObjectList;
            INSTANCE.mObjectList = null;
            return object;
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling lives in doBack, so subclasses and other callers can trigger the same
        // collapse-or-exit logic.
        doBack();
    }

    public void getSyncAndResumeAvailability() {
        // Runs only when no download is in progress and the network is up, and then only for
        // premium users. Any other case does nothing.
        if (!App.isDownloadInProgress && MyMethod.isNetworkAvailable()) {
            if (PreferenceManager.getPremiumState()) {
                long pendingDownloadSize = OfflineDbHelper.getDownloadingQueueCount();
                // A non-zero pending count asks the user first: button 1 resumes downloads, any
                // other choice just dismisses. With zero pending items the availability sync runs
                // at once.
                if (pendingDownloadSize != 0) {
                    Logger.t("pendingDownloadSize : ", pendingDownloadSize);
                    AlertHelper.showMessage(mContext, 101,
                            getResources().getString(R.string.sync_resume_prompt),
                            getResources().getString(R.string.downloads),
                            getResources().getString(R.string.resume),
                            (requestCode, which, d) -> {
                                if (which == 1) {
                                    d.dismiss();
                                    // mContext is cast back to BaseActivity here, which holds
                                    // because it refers to this activity.
                                    OfflineHelper.resumeDownloads((BaseActivity) mContext);
                                } else {
                                    d.dismiss();
                                }
                            },
                            getResources().getString(R.string.cancel), "", false);
                } else {
                    OfflineHelper.syncAvailabilityCheck(this);
                }
            }
        }
    }

    public void trialSuccessBottomView() {
        // The event is logged before the sheet is built, even if the activity is finishing and the
        // sheet is not shown.
        EventHelper.logFBEvent("RALRORIX_TRIAL","Success");
        final View promptView = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_trial_welcome_prompt, null);
        final BottomSheetDialog mBottomView = new BottomSheetDialog(mContext, R.style.BottomSheetTheme_Transparent);
        if (!mBottomView.isShowing()) {
            mBottomView.setContentView(promptView);
            mBottomView.setCancelable(false);
            mBottomView.setCanceledOnTouchOutside(false);
            if (!isFinishing() && !isDestroyed()) {
                mBottomView.show();
            }
        }
        ((TextView) promptView.findViewById(R.id.tv_trial_welcome_title)).setText(getString(R.string.trial_welcome_title, VariableHelper.PREMIUM_TRIAL_DAYS));
        promptView.findViewById(R.id.btn_trial_welcome_action_ok).setOnClickListener(v -> mBottomView.dismiss());
    }

    private void updateNavigationBarState() {
        //Get the selected menu item.
        if (bottomNavigationView != null) {
            Menu nav_Menu = bottomNavigationView.getMenu();
            int size = nav_Menu.size();
            // Stops at the first item matching this screen's id. If no item matches, the bar keeps
            // its current checked item.
            for (int i = 0; i < size; i++) {
                MenuItem item = nav_Menu.getItem(i);
                if (item.getItemId() == getNavigationMenuItemId()) {
                    item.setChecked(true);
                    break;
                }
            }
        }
    }


    //To Initialize and set data in views.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // Runs on every menu preparation, including after supportInvalidateOptionsMenu. Menus
            // without the inbox item are left alone, and any exception, such as an action view of
            // another type, is printed and ignored.
            if(menu.findItem(R.id.toolbar_inbox)!=null) {
                ConstraintLayout relLay = (ConstraintLayout) menu.findItem(R.id.toolbar_inbox).getActionView();
                ImageView iconInbox = relLay.findViewById(R.id.iv_inbox_default);
                TextView textInbox = relLay.findViewById(R.id.tv_inbox_count);
                iconInbox.setOnClickListener(v -> {
                    EventHelper.eventFeatureUsed("Inbox");
                    IntentHelper.launchWithAnimation(mContext, InboxActivity.class);
                });
                textInbox.setOnClickListener(v -> {
                    IntentHelper.launchWithAnimation(mContext, InboxActivity.class);
                    EventHelper.eventFeatureUsed("Inbox");
                });
                // The count decides which view shows: 0 shows the plain icon; 7 shows "7"; 10
                // shows "10"; 11 or more shows "10+". The icon and the text both open the inbox.
                int inboxCount = new InboxDbHelper().showInboxBadge();
                if (inboxCount > 0) {
                    iconInbox.setVisibility(View.GONE);
                    textInbox.setVisibility(View.VISIBLE);
                    if (inboxCount <= 10) {
                        textInbox.setText(String.valueOf(inboxCount));
                    } else {
                        textInbox.setText("10+");
                    }
                } else {
                    iconInbox.setVisibility(View.VISIBLE);
                    textInbox.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles the player context menu. The sleep timer opens a dialog; stream quality opens
        // settings for premium users, the premium screen for logged-in free users, or sign-in
        // otherwise.
        switch (item.getItemId()) {
            case R.id.menu_sleep_timer:
                SleepTimerFragment.newInstance().show(getSupportFragmentManager(), SleepTimerFragment.class.getSimpleName());
                break;
            case R.id.menu_auto_recommendation:
                // The toggle writes the opposite of the stored value and then reads it back for
                // the check mark and the event. Only this case returns false; all others return
                // true.
                PreferenceManager.setAutoPlayRecommendationState(!PreferenceManager.getAutoPlayRecommendationState());
                item.setChecked(PreferenceManager.getAutoPlayRecommendationState());
                EventHelper.eventRecommendationToggle(PreferenceManager.getAutoPlayRecommendationState() ? "On" : "Off");
                return false;
            case R.id.menu_stream_quality:
                if (PreferenceManager.getPremiumState()) {
                    IntentHelper.launchWithAnimation(mContext, StreamQualityActivity.class);
                } else {
                    if (PreferenceManager.isUserLoggedIn()) {
                        IntentHelper.openPremiumScreen(this, "Stream quality");
                    } else {
                        openPremiumScreen = false;
                        IntentHelper.openSignInScreen(this);
                    }
                }
                break;
        }
        return true;
    }

    /*
    * Method to set the toolbar title
    * */
    @Override
    public void setTitle(int id) {
        // Does nothing until a support action bar is set. The title goes to baseToolbar and title
        // display is turned on.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            baseToolbar.setTitle(id);
        }
    }

    /*
    * Method to set the Toolbar with title to the parent view.
    * @param title
    * @param upIndicatorId
    * */
    public void setToolbarWithTitle(int title, int upIndicatorId, final boolean isRequired) {
        // Sets up the anchor for the exit snackbar, installs the toolbar as the action bar with an
        // up icon, and writes the title onto the toolbar itself.
        setBaseCoordinatorLayout();
        baseToolbar = findViewById(R.id.toolbar);
        if (baseToolbar != null) {
            setSupportActionBar(baseToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(upIndicatorId);
                baseToolbar.setTitle(title);
                // The pulse animation starts only when the caller asks for it and the drawer has
                // not been used yet. The drawable must be an AnimationDrawable, since it is cast
                // before start.
                if (isRequired && !PreferenceManager.isDrawerUsed()) {
                    ImageButton ivHamburger = getToolbarNavigationButton();
                    if (ivHamburger != null) {
                        Logger.d("ivHamburger", "Non Null");
                        ivHamburger.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.animation_hamburger_pulse));
                        ((AnimationDrawable) ivHamburger.getDrawable()).start();
                    }
                }
            }
        }

    }

    //To Set Base Class Toolbar
    public void setupSettingsToolbarWithTitle(int title, int upIndicatorId) {
        // Like setToolbarWithTitle but without the coordinator layout lookup or the hamburger
        // animation, so exitSnackBar cannot be used on screens set up only through this method.
        baseToolbar = findViewById(R.id.toolbar);
        if (baseToolbar != null) {
            setSupportActionBar(baseToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(upIndicatorId);
                baseToolbar.setTitle(title);
            }
        }
    }

    //Method to set up the bottom navigation and its download badges.
    private void setBottomNavigationView() {
        // Each tab opens its screen and finishes this one, so only one tab screen stays on the
        // stack. Downloads and My Ralrorix open sign-in without finishing when the user is logged
        // out.
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        // The container is kept apart from the menu view so the player sheet callbacks can slide
        // the whole bar in and out.
        bottomNavigationContainer = findViewById(R.id.bottom_menu_container);
        if (bottomNavigationView != null) {
            bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
                if (bottomNavigationView != null) {
                    switch (item.getItemId()) {
                        case R.id.action_discover:
                            IntentHelper.launch(BaseActivity.this, HomeActivity.class);
                            finish();
                            break;
                        case R.id.action_radio:
                            IntentHelper.launch(BaseActivity.this, RadioActivity.class);
                            finish();
                            break;
                        case R.id.action_downloads:
                            if (PreferenceManager.isUserLoggedIn()) {
                                // The first tap on downloads clears the first-launch flag. Setting
                                // it again is skipped once it is false.
                                if (PreferenceManager.isDownloadsFirstLaunch()) {
                                    PreferenceManager.setDownloadsFirstLaunch(false);
                                }
                                IntentHelper.openDownloads(this, false);
                                finish();
                            } else {
                                IntentHelper.openSignInScreen(this);
                            }
                            break;
                        case R.id.action_playlists:
                            IntentHelper.launch(BaseActivity.this, PlaylistsHomeActivity.class);
                            finish();
                            break;
                        case R.id.action_myraaga:
                            if (!PreferenceManager.isUserLoggedIn()) {
                                openPremiumScreen = false;
                                IntentHelper.openSignInScreen(this);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("from", "NAV_HEADER");
                                bundle.putString("load", "com.ralrorix.android.fragment.MyRalrorixHomeFragment");
                                IntentHelper.launch(mContext, MyRalrorixActivity.class, bundle);
                                finish();
                            }

                            break;
                    }
                }
                return true;
            });
            // Badges are anchored to the navigation view's child at index 2 when present,
            // otherwise to the navigation view itself. The download count badge starts at 0, and
            // the first-launch badge is created only while the first-launch flag is set.
            if (bottomNavigationView.getChildAt(2) != null) {
                mDownloadBadge = new QBadgeView(mContext)
                        .setBadgeNumber(0)
                        .setBadgeBackgroundColor(0xFF1DB954)
                        .setExactMode(true)
                        .setBadgeGravity(Gravity.CENTER)
                        .bindTarget(bottomNavigationView.getChildAt(2));

                if (PreferenceManager.isDownloadsFirstLaunch()) {
                    mDownloadLaunchBadge = new QBadgeView(mContext)
                            .setBadgeNumber(-1)
                            .setBadgeBackgroundColor(0xFF1DB954)
                            .setBadgeGravity(Gravity.CENTER)
                            .bindTarget(bottomNavigationView.getChildAt(2));
                }
            } else {
                mDownloadBadge = new QBadgeView(mContext)
                        .setBadgeNumber(0)
                        .setBadgeBackgroundColor(0xFF1DB954)
                        .setExactMode(true)
                        .setBadgeGravity(Gravity.CENTER)
                        .bindTarget(bottomNavigationView);

                if (PreferenceManager.isDownloadsFirstLaunch()) {
                    mDownloadLaunchBadge = new QBadgeView(mContext)
                            .setBadgeNumber(-1)
                            .setBadgeBackgroundColor(0xFF1DB954)
                            .setBadgeGravity(Gravity.CENTER)
                            .bindTarget(bottomNavigationView);
                }
            }
        }

    }

    private void cancelledBottomView() {
        final View promptView = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_cancelled_prompt, null);
        final BottomSheetDialog mBottomView = new BottomSheetDialog(mContext, R.style.BottomSheetTheme_Transparent);
        // The sheet blocks cancel by back press and outside touch, so the user must pick one of
        // its two buttons.
        if (!mBottomView.isShowing()) {
            mBottomView.setContentView(promptView);
            mBottomView.setCancelable(false);
            mBottomView.setCanceledOnTouchOutside(false);
            if (!isFinishing() && !isDestroyed()) {
                mBottomView.show();
            }
        }

        promptView.findViewById(R.id.btn_download_cancelled_action_ok).setOnClickListener(v -> {
            mBottomView.dismiss();
            // mContext is cast to BaseActivity, relying on it being this activity.
            IntentHelper.openPremiumScreen((BaseActivity) mContext, "Canceled sheet");
        });
        promptView.findViewById(R.id.btn_download_cancelled_action_cancel).setOnClickListener(v -> mBottomView.dismiss());
    }

    public void doBack() {
        // Back first collapses an expanded player. On the top-level tab screens listed it then
        // asks for a second press to exit, and everywhere else it does the normal back action.
        if (mPlayerBehaviour != null && mPlayerBehaviour.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mPlayerBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (this instanceof HomeActivity || this instanceof RadioActivity || this instanceof DownloadsActivity || this instanceof PlaylistsHomeActivity || this instanceof MyRalrorixActivity || this instanceof OfflineToggleActivity) {
            exitSnackBar();
        } else {
            super.onBackPressed();
        }
    }

    /*
    * Method to display snack bar on quick exit.
    * */
    private void exitSnackBar() {
        // A second press while the flag is set dismisses the snackbar and finishes the activity.
        if (doubleBackToExitPressedOnce) {
            if (mExitSnackbar != null)
                mExitSnackbar.dismiss();

            supportFinishAfterTransition();
            return;
        }
        // First press: set the flag and show an indefinite snackbar on mBaseCoordinatorLayout.
        // Snackbar.make needs a real view there, so a toolbar setup method must have run first.
        this.doubleBackToExitPressedOnce = true;
        mExitSnackbar = Snackbar.make(mBaseCoordinatorLayout, "Press back again to exit the app", Snackbar.LENGTH_INDEFINITE);
        TextView tv = mExitSnackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(getResources().getColor(R.color.white));
        mExitSnackbar.show();
        // After 2000 ms the flag is cleared and the snackbar dismissed. Example: presses at 0 ms
        // and 1500 ms exit; presses at 0 ms and 2500 ms show the prompt again.
        new Handler().postDelayed(() -> {
            doubleBackToExitPressedOnce = false;
            if (mExitSnackbar != null)
                mExitSnackbar.dismiss();
        }, 2000);
    }

    /*
    * Method to set the toolbar.
    * */
    protected void setToolbarHomePage() {
        // Home-page toolbar: logo instead of a title, hamburger as the up icon, and a pulsing
        // hamburger until the drawer has been used.
        setBaseCoordinatorLayout();
        baseToolbar = findViewById(R.id.toolbar);
        if (baseToolbar != null) {
            setSupportActionBar(baseToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setLogo(R.drawable.ic_ralrorix_logo_text);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_hamburger);
                if (!PreferenceManager.isDrawerUsed()) {
                    ImageButton ivHamburger = getToolbarNavigationButton();
                    if (ivHamburger != null) {
                        Logger.d("ivHamburger", "Non Null");
                        ivHamburger.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.animation_hamburger_pulse));
                        ((AnimationDrawable) ivHamburger.getDrawable()).start();
                    }
                }
            }
        }


    }

    /*
    * Method to find the toolbar button showing the navigation icon
    * */
    public ImageButton getToolbarNavigationButton() {
        ImageButton imageButton = null;
        // Scans baseToolbar's children for an ImageButton whose drawable is the same object as the
        // toolbar's navigation icon. It returns null when none matches, and baseToolbar must not
        // be null.
        for (int i = 0, count = baseToolbar.getChildCount(); i < count; i++) {
            View child = baseToolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                imageButton = (ImageButton) child;
                if (imageButton.getDrawable() == baseToolbar.getNavigationIcon()) {
                    Logger.d("getToolbarNavigationButton", "btn matched");
                    return imageButton;
                } else {
                    Logger.d("getToolbarNavigationButton", "btn not matched");
                }
            }
        }
        return null;
    }

    /*
    * Method to display the smart playlist options sheet.
    * */
    public void smartPlaylistBottomSheet(final Context context) {
        // The context must be a BaseActivity, because it is cast to read the window metrics.
        final BottomSheetDialog mBottomView = new BottomSheetDialog(context, R.style.BottomSheetTheme_Transparent);
        final View promptView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_smartpl, null);
        mBottomView.setContentView(promptView);
        mBottomView.setCanceledOnTouchOutside(true);

        final TextView myChoise = promptView.findViewById(R.id.my_choise);
        final TextView moodBased = promptView.findViewById(R.id.mood_based);
        final TextView artistsBased = promptView.findViewById(R.id.artists_based);
        final TextView createBlankList = promptView.findViewById(R.id.create_blank_list);
        final TextView nextBtn = promptView.findViewById(R.id.next_btn);

        DisplayMetrics metrics = new DisplayMetrics();
        ((BaseActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Integer division happens before the float conversion. A 2001 px screen gives 500, so the
        // peek and the root view height are both 1501 px, three quarters of the screen.
        float height = metrics.heightPixels / 4;
        float mBottomSheetPeekHeight = metrics.heightPixels - height;
        View bottomSheet = promptView.findViewById(R.id.rootView);
        // The parent of rootView is the dialog's sheet container, which holds the
        // BottomSheetBehavior.
        BottomSheetBehavior<?> bottomSheetBehavior = BottomSheetBehavior.from((View) bottomSheet.getParent());
        bottomSheetBehavior.setPeekHeight((int) mBottomSheetPeekHeight);
        promptView.findViewById(R.id.rootView).getLayoutParams().height = (int) mBottomSheetPeekHeight;

        String moodSupportedLanguage = PreferenceManager.getPreferredLanguageCode();
        boolean isMoodSupported = false;
        // The preferred language is matched against the list ignoring case. The first match
        // enables the mood option, and the method needs a non-null language code.
        for (String language : VariableHelper.MOOD_SUPPORTED_LANGUAGES) {
            if (moodSupportedLanguage.equalsIgnoreCase(language)) {
                isMoodSupported = true;
                break;
            }
        }
        // Held in an AtomicReference so the click lambdas can replace the choice. It starts as
        // "moodBased" when mood is supported; otherwise the mood option is hidden and
        // "artistsBased" is preselected.
        AtomicReference<String> choise = new AtomicReference<>();
        if (isMoodSupported) {
            choise.set("moodBased");
            moodBased.setBackground(getResources().getDrawable(R.drawable.shape_rect_accent_fill));
            moodBased.setTextColor(getResources().getColor(R.color.white));
            moodBased.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_round_tick_active, 0);
            moodBased.setCompoundDrawablePadding(5);
        } else {
            moodBased.setVisibility(View.GONE);
            choise.set("artistsBased");
            artistsBased.setBackground(getResources().getDrawable(R.drawable.shape_rect_accent_fill));
            artistsBased.setTextColor(getResources().getColor(R.color.white));
            artistsBased.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_round_tick_active, 0);
            artistsBased.setCompoundDrawablePadding(5);

        }

        // Each option stores its own key, paints itself with the accent fill and tick, and resets
        // the other three to the secondary style. The last tapped option wins.
        myChoise.setOnClickListener(v -> {
            choise.set("choiceBased");
            myChoise.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_accent_fill));
            myChoise.setTextColor(context.getResources().getColor(R.color.white));
            myChoise.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_round_tick_active, 0);
            myChoise.setCompoundDrawablePadding(5);
            moodBased.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_activity_bg_fill_stroke_tint_secondary));
            moodBased.setTextColor(context.getResources().getColor(R.color.text_secondary));
            moodBased.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_round_tick_inactive, 0);

            artistsBased.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_activity_bg_fill_stroke_tint_secondary));
            artistsBased.setTextColor(context.getResources().getColor(R.color.text_secondary));
            artistsBased.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_round_tick_inactive, 0);

            createBlankList.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_activity_bg_fill_stroke_tint_secondary));
            createBlankList.setTextColor(context.getResources().getColor(R.color.text_secondary));
            createBlankList.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_round_tick_inactive, 0);

        });

        moodBased.setOnClickListener(v -> {
            choise.set("moodBased");
            myChoise.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_activity_bg_fill_stroke_tint_secondary));
            myChoise.setTextColor(context.getResources().getColor(R.color.text_secondary));
            myChoise.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_round_tick_inactive, 0);
            moodBased.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_accent_fill));
            moodBased.setTextColor(context.getResources().getColor(R.color.white));
            moodBased.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_round_tick_active, 0);
            moodBased.setCompoundDrawablePadding(5);
            artistsBased.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_activity_bg_fill_stroke_tint_secondary));
            artistsBased.setTextColor(context.getResources().getColor(R.color.text_secondary));
            artistsBased.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_round_tick_inactive, 0);

            createBlankList.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_activity_bg_fill_stroke_tint_secondary));
            createBlankList.setTextColor(context.getResources().getColor(R.color.text_secondary));
            createBlankList.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_round_tick_inactive, 0);
        });

        artistsBased.setOnClickListener(v -> {
            choise.set("artistsBased");
            myChoise.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_activity_bg_fill_stroke_tint_secondary));
            myChoise.setTextColor(context.getResources().getColor(R.color.text_secondary));
            myChoise.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_round_tick_inactive, 0);
            moodBased.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_activity_bg_fill_stroke_tint_secondary));
            moodBased.setTextColor(context.getResources().getColor(R.color.text_secondary));
            moodBased.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_round_tick_inactive, 0);
            artistsBased.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_accent_fill));
            artistsBased.setTextColor(context.getResources().getColor(R.color.white));
            artistsBased.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_round_tick_active, 0);
            artistsBased.setCompoundDrawablePadding(5);
            createBlankList.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_activity_bg_fill_stroke_tint_secondary));
            createBlankList.setTextColor(context.getResources().getColor(R.color.text_secondary));
            createBlankList.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_round_tick_inactive, 0);
        });

        createBlankList.setOnClickListener(v -> {
            // The create-playlist event is logged on the tap itself, before Next is pressed.
            EventHelper.logFBEvent("RALRORIX_CREATE_PLAYLIST","SmartPlaylist");
            choise.set("createBlankList");
            myChoise.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_activity_bg_fill_stroke_tint_secondary));
            myChoise.setTextColor(context.getResources().getColor(R.color.text_secondary));
            myChoise.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_round_tick_inactive, 0);
            moodBased.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_activity_bg_fill_stroke_tint_secondary));
            moodBased.setTextColor(context.getResources().getColor(R.color.text_secondary));
            moodBased.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_round_tick_inactive, 0);
            artistsBased.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_activity_bg_fill_stroke_tint_secondary));
            artistsBased.setTextColor(context.getResources().getColor(R.color.text_secondary));
            artistsBased.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_round_tick_inactive, 0);
            createBlankList.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_accent_fill));
            createBlankList.setTextColor(context.getResources().getColor(R.color.white));
            createBlankList.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_round_tick_active, 0);
            createBlankList.setCompoundDrawablePadding(5);
        });

        nextBtn.setOnClickListener(v -> {
            // Any choice except "createBlankList" logs that a smart playlist was started.
            // ManageMyPlaylistActivity then gets "from" = "MYRAAGA" and the chosen key as
            // "fromChoice".
            if(!choise.get().equalsIgnoreCase("createBlankList")) {
                EventHelper.logFBEvent("RALRORIX_SMART_PLAYLIST", "Initiated");
            }
            Intent intent = new Intent(context, ManageMyPlaylistActivity.class);
            intent.putExtra("from","MYRAAGA");
            intent.putExtra("fromChoice",choise.get());
            context.startActivity(intent);
            mBottomView.dismiss();
        });

        mBottomView.show();
    }

    public void trialExceedsBottomView() {
        // Non-cancelable sheet with two buttons: the first opens the premium screen, the other
        // only dismisses.
        final View promptView = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_trial_exceeds_prompt, null);
        final BottomSheetDialog mBottomView = new BottomSheetDialog(mContext, R.style.BottomSheetTheme_Transparent);
        if (!mBottomView.isShowing()) {
            mBottomView.setContentView(promptView);
            mBottomView.setCancelable(false);
            mBottomView.setCanceledOnTouchOutside(false);
            if (!isFinishing() && !isDestroyed()) {
                mBottomView.show();
            }
        }
        promptView.findViewById(R.id.btn_trial_exceeds_action_ok).setOnClickListener(v -> {
            mBottomView.dismiss();
            IntentHelper.openPremiumScreen(BaseActivity.this, "Trial exceeds sheet");
        });
        promptView.findViewById(R.id.btn_trial_exceeds_action_cancel).setOnClickListener(v -> mBottomView.dismiss());
    }

    private void setOfflineModeSwitch() {
    }

    private void initBottomPlayer() {
        // Read before updateBottomPlayerView so the first fragment commit can expand the player
        // when the intent asked for it.
        openPlayerViewByDefault = getIntent() != null && getIntent().getBooleanExtra("openPlayer", false);
        mPlayerContainer = findViewById(R.id.player_container);
        if (mPlayerContainer != null) {
            // Called before mPlayerBehaviour is assigned. The commit callback that uses the
            // behaviour runs later, when the transaction executes.
            updateBottomPlayerView();
            mAppBarLayout = findViewById(R.id.appbar_layout);
            mPlayerBehaviour = BottomSheetBehavior.from(mPlayerContainer);
            // The sheet ignores the bottom gesture inset when laying out.
            mPlayerBehaviour.setGestureInsetBottomIgnored(true);
            mPlayerBehaviour.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // Stored before the switch, so code reading mBottomPlayerState during the
                    // animations below sees the new state.
                    mBottomPlayerState = newState;
                    switch (newState) {
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            if (mAppBarLayout != null) {
                                mAppBarLayout.setVisibility(View.VISIBLE);
                            }
                            // The visibility checks stop the bottom bar's entry and exit
                            // animations from replaying when it is already in the target state.
                            if (bottomNavigationContainer != null && bottomNavigationContainer.getVisibility() == View.INVISIBLE) {
                                AnimationHelper.bottomEntry(mContext, bottomNavigationContainer, 200);
                            }
                            if (bottomSheetFragment != null) {
                                bottomSheetFragment.switchToCollapsedState();
                            }
                            break;
                        case BottomSheetBehavior.STATE_EXPANDED:
                            if (mAppBarLayout != null) {
                                mAppBarLayout.setVisibility(View.INVISIBLE);
                            }
                            if (bottomNavigationContainer != null && bottomNavigationContainer.getVisibility() == View.VISIBLE) {
                                AnimationHelper.bottomExit(mContext, bottomNavigationContainer, 200);
                            }
                            if (bottomSheetFragment != null) {
                                bottomSheetFragment.switchToExpandedState();
                            }
                            break;
                    }

                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }
            });
        }
    }

    private void refreshDownloadingCount() {
        long downloadQueueSize = OfflineDbHelper.getDownloadingQueueCount();

        // The database count is stored as an int and then drawn on the badge.
        downloadingCount = (int) downloadQueueSize;
        updateDownloadsBadge();
    }

    public void updateBottomPlayerView() {
        if (mPlayerContainer != null) {
            // The first call creates the fragment for the current player type. Later calls update
            // the existing fragment's type and objects only when it is attached, and keep it
            // expanded if the sheet is expanded or a default open is pending.
            if (bottomSheetFragment == null) {
                bottomSheetFragment = PlayerFragment.newInstance(PlaybackHelper.getPlayerType());
            } else {
                if (bottomSheetFragment.isAdded()) {
                    bottomSheetFragment.playerInView = PlaybackHelper.getPlayerType();
                    bottomSheetFragment.prepareObjects();
                    if (openPlayerViewByDefault || mPlayerBehaviour.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        bottomSheetFragment.switchToExpandedState();
                    }
                }
            }
            try {
                // Every call replaces the container with the same fragment. It is kept off the
                // back stack, so back never pops the player. commitAllowingStateLoss lets it run
                // after state is saved, and any exception from the transaction is ignored.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.player_container, bottomSheetFragment, bottomSheetFragment.getClass().getSimpleName())
                        .runOnCommit(() -> {
                            // Runs when the transaction executes: it expands the sheet if
                            // requested, hides the app bar and bottom bar, and pushes the queue's
                            // current metadata.
                            if (openPlayerViewByDefault) {
                                if (mPlayerBehaviour != null) {
                                    mPlayerBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
                                    mBottomPlayerState = BottomSheetBehavior.STATE_EXPANDED;
                                    if (mAppBarLayout != null) {
                                        mAppBarLayout.setVisibility(View.INVISIBLE);
                                    }
                                    if (bottomNavigationContainer != null) {
                                        AnimationHelper.bottomExit(mContext, bottomNavigationContainer);
                                    }
                                }
                            }
                            onMediaMetaDataUpdated(QueueManager.getInstance().getCurrentMediaMetaData());
                            onPlaybackStateUpdated(mLastKnownPlaybackState);
                            if (openPlayerViewByDefault || mPlayerBehaviour.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                                bottomSheetFragment.switchToExpandedState();
                            }
                            // Cleared so only the first commit after launch expands the player;
                            // later commits keep the sheet's current state.
                            openPlayerViewByDefault = false;
                        })
                        .disallowAddToBackStack()
                        .commitAllowingStateLoss();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    public void onMediaMetaDataUpdated(MediaMetadataCompat metadata) {
        // A null value is ignored so the last track stays on screen. The fragment is notified only
        // while attached; otherwise the value is stored for later.
        if (metadata == null) {
            return;
        }
        mCurrentMediaMeta = metadata;
        if (bottomSheetFragment != null && bottomSheetFragment.isAdded()) {
            bottomSheetFragment.onMediaMetaDataUpdated();
        }
    }

    public void onPlaybackStateUpdated(PlaybackStateCompat state) {
        // Compared by reference: the same object is skipped, while a new object with equal values
        // is still forwarded.
        if (state == mLastKnownPlaybackState) {
            return;
        }
        mLastKnownPlaybackState = state;
        if (bottomSheetFragment != null && bottomSheetFragment.isAdded()) {
            bottomSheetFragment.onPlaybackStateUpdated(state);
        }
    }

    public void showPlayer(boolean show) {
        if (mPlayerContainer != null) {
            if (show) {
                mPlayerContainer.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the container's layout space.
                mPlayerContainer.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Create and set up a MediaRouteButton if desired
        getMenuInflater().inflate(R.menu.menu_default_toolbar, menu);
        // The menu resource must contain the media router item with a MediaRouteActionProvider,
        // since the provider is cast and used without a null check. It uses mSelector from
        // onCreate.
        MediaRouteActionProvider mMediaRouteActionProvider =
                (MediaRouteActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.toolbar_media_router));
        mMediaRouteActionProvider.setRouteSelector(mSelector);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /*
        * Take appropriate action for each action item click
        * switch branching based on the itemId of the selected item
        * here item id is compared to the id of the particular item
        * that is shown in menu when it is clicked
        * @param item
        * */

        switch (item.getItemId()) {
            //When the Inbox item is selected --> action_inbox item is clicked
            case R.id.toolbar_inbox:
                // Inbox and search open their screens. Every other item, including the home
                // button, is also reported as handled by returning true.
                EventHelper.eventFeatureUsed("Inbox");
                IntentHelper.launchWithAnimation(this, InboxActivity.class);
                return true;
            //When the Search item is selected --> action_search item is clicked
            case R.id.toolbar_search:
                IntentHelper.launchWithAnimation(this, SearchActivity.class);
                return true;
            default:
                break;
        }
        return true;

    }

    public void showLoadingDialog(boolean setCancelable) {
        try {
            // Cancelability is set on each call, and the dialog is shown only if the activity is
            // not finishing and the dialog is not already showing. Exceptions are printed and
            // ignored.
            mDialog.setCancelable(setCancelable);
            if (!isFinishing()) {
                if (!mDialog.isShowing())
                    mDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void updateDownloadsBadge() {
        // The count shows only when above 0. For example 3 shows "3", while 0 hides the badge
        // with animation.
        if (downloadingCount > 0) {
            // The badges exist only when the layout has bottom navigation, so without it these
            // updates do nothing.
            if (mDownloadBadge != null) {
                mDownloadBadge.setBadgeText("" + downloadingCount);
            }
        } else {
            if (mDownloadBadge != null) {
                mDownloadBadge.hide(true);
            }
        }
    }

    public void setupPinnedPlaylistFab() {
    }

    private void onQueueUpdated() {
        if (mPlayerContainer != null) {
            // An empty queue slides the player out and broadcasts hidden on every call. A
            // non-empty queue slides it in and broadcasts visible only when it was not visible.
            // The fragment is then refreshed either way.
            if (QueueManager.getInstance().getCurrentQueueSize() == 0) {
                AnimationHelper.bottomExit(mContext, mPlayerContainer);
                broadcastPlayerVisibility(false);
            } else {
                if (mPlayerContainer.getVisibility() != View.VISIBLE) {
                    AnimationHelper.bottomEntry(mContext, mPlayerContainer);
                    broadcastPlayerVisibility(true);
                }
            }
            updateBottomPlayerView();
        }
    }

    /*
    * Method to hide progress bar.
    * */
    public void hideLoadingDialog() {
        // Only dismisses a showing dialog, so calling it twice is harmless; it needs mDialog from
        // onCreate.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /*
    * Method to set the Toolbar with title to the parent view.
    * @param title
    * @param upIndicatorId
    * */
    public void setToolbarWithTitle(String title, int upIndicatorId) {
        // String-title version: sets the snackbar anchor and toolbar like the int version, but
        // never starts the hamburger animation.
        setBaseCoordinatorLayout();
        baseToolbar = findViewById(R.id.toolbar);
        if (baseToolbar != null) {
            setSupportActionBar(baseToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(upIndicatorId);
                baseToolbar.setTitle(title);
            }
        }


    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        getMenuInflater().inflate(R.menu.menu_player_toolbar, menu);
        // Index 2 of the inflated menu is checked from the auto-play recommendation state;
        // reordering the menu resource changes which item gets that check mark.
        menu.getItem(2).setChecked(PreferenceManager.getAutoPlayRecommendationState());
    }

    private void registerReceiver() {
        // Unregistering first keeps one registration even if this runs twice without an onPause in
        // between. The flag then lets onPause remove exactly this one.
        unregisterReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_QUEUED");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_REMOVE");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDownloadingProgressReceiver, filter);
        mReceiversRegistered = true;
    }

}
