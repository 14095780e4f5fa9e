/*
 * Hosts the My Ralrorix screen and decides which fragment fills fragment_container. On a fresh
 * start it routes from a Firebase dynamic link, the raw intent data, or a "load" extra, then calls
 * one of two loaders. Both loaders replace the container and push a back-stack entry. initObjects
 * wires the drawer toggle, the premium promo banner, the offline button and the first no-network
 * banner state. onResume then registers the activity for connectivity changes so
 * onNetworkConnectionChanged keeps that banner current. setUpAd either hides the ad card for
 * premium users or turns it into a bottom sheet whose peek height depends on the playback queue.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.ralrorix.android.R;
import com.ralrorix.android.ads.BannerAds;
import com.ralrorix.android.fragment.MyRalrorixHomeFragment;
import com.ralrorix.android.fragment.MyRalrorixTabFragment;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.receiver.ConnectionReceiver;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.LockableBottomSheetBehavior;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

/**
 * Screen for My Ralrorix. It shows either the home fragment or a tab fragment in fragment_container.
 * The choice comes from a dynamic link, the intent data, or a "load" extra. It also keeps a
 * no-network banner in step with connectivity.
 */
public class MyRalrorixActivity extends BaseActivity implements ConnectionReceiver.ConnectivityReceiverListener {
    /**
     * Resolves to the simple class name, so the page-visit event in onCreate is logged under
     * "FE_MyRalrorixActivity".
     */
    private static final String TAG = MyRalrorixActivity.class.getSimpleName();

    /**
     * Assigned in initObjects by view id, so they are usable only after onCreate has run that
     * method.
     */
    private ConstraintLayout noNetwork, subscrptionState;
    private TextView goOffline;
    private ImageView btnClose;
    private TextView subscrptionTitle, subscrptionSubTitle, btnPremium;


    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before super runs so that every resource this activity loads
        // resolves in the stored display language.
        super.attachBaseContext(MyContextWrapper.wrap(base, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBaseCoordinatorLayout();
        // initObjects looks views up with findViewById and uses baseToolbar, so it runs after
        // setBaseCoordinatorLayout.
        initObjects();
        // Routing runs only on a fresh creation; after recreation the fragment manager restores
        // the shown fragment and back stack itself, and routing again would push a second entry.
        if (savedInstanceState == null) {
            processDeepLink();
        }

        EventHelper.eventContentHomeViewed("MyRalrorix");

        BannerAds.setupAdView((AdView) findViewById(R.id.ad_banner_smart), (CardView) findViewById(R.id.ad_view));
        setUpAd();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    /**
     * Builds the static parts of the screen once per creation; later connectivity changes are
     * handled by onNetworkConnectionChanged, not here.
     */
    private void initObjects(){
        setToolbarWithTitle(R.string.my_ralrorix, R.drawable.ic_hamburger, true);
        // The navigation icon toggles the drawer; the first time it opens the drawer, the "drawer
        // used" flag is stored, and later openings leave it unchanged.
        baseToolbar.setNavigationOnClickListener(v -> {
            if (mHomeDrawerLayout.isDrawerOpen(Gravity.START)) {
                mHomeDrawerLayout.closeDrawer(Gravity.START);
            } else {
                if (!PreferenceManager.isDrawerUsed()) {
                    PreferenceManager.setDrawerUsed(true);
                }
                mHomeDrawerLayout.openDrawer(Gravity.START);
            }
        });

        noNetwork = findViewById(R.id.no_network);
        goOffline = findViewById(R.id.go_offline);
        subscrptionState = findViewById(R.id.container_get_premium);
        subscrptionTitle = findViewById(R.id.title);
        subscrptionSubTitle = findViewById(R.id.sub_title);
        btnPremium = findViewById(R.id.btn_premium);
        btnClose = findViewById(R.id.btn_close);

        // Sets the banner from the connectivity state at creation, because
        // onNetworkConnectionChanged reports only changes that happen after onResume registers
        // this activity.
        if(ConnectionReceiver.isConnected() ){
            noNetwork.setVisibility(View.GONE);
        }else{
            noNetwork.setVisibility(View.VISIBLE);
        }

        // The promo banner shows only for a logged-in user whose stored subscription state is
        // true, with all three texts read from preferences; for a logged-out user its visibility
        // is left as the layout sets it.
        if(PreferenceManager.isUserLoggedIn()) {
            if(PreferenceManager.getSubscrptionState()) {
                subscrptionState.setVisibility(View.VISIBLE);
                subscrptionTitle.setText(PreferenceManager.getSubscrptionTitle());
                subscrptionSubTitle.setText(PreferenceManager.getSubscrptionSubTitle());
                btnPremium.setText(PreferenceManager.getSubscrptionButton());
            }else{
                subscrptionState.setVisibility(View.GONE);
            }
        }

        btnPremium.setOnClickListener(v -> {
            // mContext is cast to BaseActivity, so it must refer to an activity of that type when
            // the button is tapped.
            IntentHelper.openPremiumScreen((BaseActivity) mContext, "RadioPage");
        });

        // Closing stores false as well as hiding the banner, so the next initObjects on a
        // logged-in user keeps it hidden.
        btnClose.setOnClickListener(v -> {
            subscrptionState.setVisibility(View.GONE);
            PreferenceManager.storeSubscrptionState(false);
        });

        // Offline mode is entered only by a logged-in premium user: controls are enabled, the mode
        // is persisted, then downloads open. A logged-out user and a non-premium user get the same
        // toast.
        goOffline.setOnClickListener(v -> {
            if(PreferenceManager.isUserLoggedIn()) {
                if (PreferenceManager.getPremiumState()) {
                    enableOfflineControls(true);
                    PreferenceManager.switchOfflineMode(true);
                    IntentHelper.openDownloads(this);
                } else {
                    ToastHelper.showLong(this.mContext, "You are not premium user");
                }
            }else {
                ToastHelper.showLong(this.mContext, "You are not premium user");
            }
        });
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Same mapping as the check in initObjects: connected hides the banner, disconnected shows
        // it.
        if(isConnected){
            noNetwork.setVisibility(View.GONE);
        }else{
            noNetwork.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Premium users get INVISIBLE rather than GONE, so the ad card keeps its place in the layout
     * while showing nothing.
     */
    private void setUpAd(){
        if(PreferenceManager.getPremiumState()) {
            findViewById(R.id.ad_view).setVisibility(View.INVISIBLE);
        } else {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(findViewById(R.id.ad_view));
            behavior.setGestureInsetBottomIgnored(true);
            // As soon as the user starts dragging the ad sheet, it is locked. The cast requires
            // ad_view's behavior to be a LockableBottomSheetBehavior, or this callback throws a
            // ClassCastException.
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View view, int newState) {
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        ((LockableBottomSheetBehavior) BottomSheetBehavior.from(findViewById(R.id.ad_view))).setLocked(true);
                    }
                }

                @Override
                public void onSlide(@NonNull View view, float v) {
                }
            });

            // The peek height follows the playback queue. With size 0 it uses
            // bottom_sheet_player_with_menu_peek_height; with any queued item it uses
            // bottom_sheet_ad_with_player_menu_peek_height. The value is read once here and not
            // updated when the queue changes later.
            if(QueueManager.getInstance().getCurrentQueueSize() == 0) {
                int bottomSheetPlayerWithMenuPeekHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_with_menu_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(bottomSheetPlayerWithMenuPeekHeight);
            } else {
                int bottomSheetAdWithPlayerMenuPeekHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_ad_with_player_menu_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(bottomSheetAdWithPlayerMenuPeekHeight);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered on every resume, so this activity takes connectivity
        // callbacks back whenever it returns to the front.
        setLeftNavigation();
        App.getInstance().setConnectivityListener(this);
    }

    private void processDeepLink(){
        FirebaseAnalytics.getInstance(App.getInstance());

        // The lookup is asynchronous, so no fragment is placed until it completes. The
        // activity-scoped listener is dropped if the activity stops before then.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnCompleteListener(this, pendingDynamicLinkDataTask -> {
                    // Get deep link from result (may be null if no link is found)
                    Uri deepLink = null;
                    // A dynamic-link result takes precedence. Raw intent data is used only when
                    // the task fails or its result is null.
                    if (pendingDynamicLinkDataTask.isSuccessful() && pendingDynamicLinkDataTask.getResult() != null){
                        PendingDynamicLinkData pendingDynamicLinkData = pendingDynamicLinkDataTask.getResult();
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }
                    } else if (getIntent().getData() != null){
                        deepLink = getIntent().getData();
                    }


                    // A logged-out user with any link is sent to sign-in, and this activity
                    // finishes without loading a fragment.
                    if (deepLink != null) {
                        if(!PreferenceManager.isUserLoggedIn()) {
                            IntentHelper.openSignInScreen(this);
                            finish();
                            return;
                        }

                        // The scheme is checked before the host. A "ralrorix" link with a host
                        // other than "myraaga" loads no fragment, and the web-host branch is
                        // reached only for other schemes.
                        if(deepLink.getScheme().equalsIgnoreCase("ralrorix")) {
                            if (deepLink.getHost().equalsIgnoreCase("myraaga")) {
                                loadHomeFragment(new MyRalrorixHomeFragment());
                            }
                        } else if (deepLink.getHost().equalsIgnoreCase("www.ralrorix.com")) {
                            Logger.d("MyRalrorix deepLink", deepLink);
                            // A link with no path yields "", which falls to the default home
                            // fragment. Example: path segments [my, favorites, playlists] give
                            // "playlists", and because the segment list contains "favorites" the
                            // My Favs tab opens with "favplaylist".
                            String lastSegment= deepLink.getLastPathSegment() == null ? "" : deepLink.getLastPathSegment();
                            switch (lastSegment) {
                                case "playlists":
                                case "myplaylists":
                                case "playlist":
                                    if (deepLink.getPathSegments().contains("favorites"))
                                        loadTabFragment(MyRalrorixTabFragment.newInstance("My Favs", "favplaylist"));
                                    else
                                        loadTabFragment(MyRalrorixTabFragment.newInstance("My Playlists", ""));
                                    break;
                                case "smart-playlist":
                                    loadTabFragment(MyRalrorixTabFragment.newInstance("My Playlists", "smart-playlist"));
                                    break;
                                case "recent":
                                    loadTabFragment(MyRalrorixTabFragment.newInstance("Recently played", ""));
                                    break;
                                case "like":
                                case "likes":
                                    loadTabFragment(MyRalrorixTabFragment.newInstance("My Likes", ""));
                                    break;
                                case "lyrics":
                                case "lyric":
                                    loadTabFragment(MyRalrorixTabFragment.newInstance("My Lyric Card", ""));
                                    break;
                                case "friendsplaylists":
                                case "friendsplaylist":
                                    loadTabFragment(MyRalrorixTabFragment.newInstance("My Favs", "favplaylist"));
                                    break;
                                case "artists":
                                case "artist":
                                    loadTabFragment(MyRalrorixTabFragment.newInstance("My Favs", "artist"));
                                    break;
                                case "albums":
                                case "album":
                                    loadTabFragment(MyRalrorixTabFragment.newInstance("My Favs", "album"));
                                    break;
                                case "invite":
                                    loadHomeFragment(MyRalrorixHomeFragment.newInstance("invite"));
                                    break;
                                default:
                                    loadHomeFragment(new MyRalrorixHomeFragment());
                                    break;
                            }
                        }
                    } else if (getIntent() != null) {
                        if (getIntent().hasExtra("load")) {
                            switch (getIntent().getStringExtra("load")) {
                                case "My Favs":
                                    loadTabFragment(MyRalrorixTabFragment.newInstance("My Favs", "favplaylist"));
                                    break;
                                case "My Lyric Card":
                                    loadTabFragment(MyRalrorixTabFragment.newInstance("My Lyric Card", ""));
                                    break;
                                default:
                                    loadHomeFragment(new MyRalrorixHomeFragment());
                            }
                        }else{
                            loadHomeFragment(new MyRalrorixHomeFragment());
                        }
                    }
                });
    }


    /**
     * true delegates to the base class's doBack; false puts a new home fragment on top of the back
     * stack.
     */
    public void exitSnackBar (boolean isVisible) {
        if (isVisible) {
            doBack();
        } else {
            loadHomeFragment(new MyRalrorixHomeFragment());
        }
    }

    @Override
    public void onBackPressed() {
        // Every back press goes through exitSnackBar(true), so the default back handling of the
        // superclass is not called here.
        exitSnackBar(true);
    }

    /**
     * Uses the fragment's simple class name as both back-stack name and tag, so repeated loads add
     * entries with the same name instead of replacing the earlier entry.
     */
    public void loadHomeFragment(MyRalrorixHomeFragment fragment){
        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(fragment.getClass().getSimpleName())
                .replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName())
                .commit();
    }

    /**
     * Same transaction as loadHomeFragment, typed for the tab fragment.
     */
    public void loadTabFragment(MyRalrorixTabFragment fragment){
        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(fragment.getClass().getSimpleName())
                .replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName())
                .commit();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls read this intent instead of the launching one, but routing is not
        // run again here.
        setIntent(intent);
    }

    @Override
    protected int getContentViewId() {
        // Layout id that the base class uses for this screen's content.
        return R.layout.activity_myraaga;
    }

    @Override
    protected int getNavigationMenuItemId() {
        // Marks this screen's entry in the navigation menu.
        return R.id.action_myraaga;
    }
}
