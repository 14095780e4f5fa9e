/*
 * Hosts the offline downloads screen: a tab bar and pager with four fragments (Home, Songs,
 * Albums, Playlists), a banner that shows while downloads run, and a toolbar with info,
 * downloading and sync actions. Local download broadcasts invalidate the options menu, and
 * onPrepareOptionsMenu then shows or hides the banner. A contextual action mode, started by
 * enableActionMode, drives multi-select and delete on the current fragment's row adapter. On
 * creation and on each swipe refresh, a background check either offers to resume queued downloads
 * or asks the server for its song list. It then compares that list with the local database to sync
 * added or removed songs.
 */
package com.ralrorix.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.ralrorix.android.R;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.RowItem;
import com.ralrorix.android.db.OfflineDbHelper;
import com.ralrorix.android.fragment.DownloadsAlbumFragment;
import com.ralrorix.android.fragment.DownloadsHomeFragment;
import com.ralrorix.android.fragment.DownloadsPlaylistFragment;
import com.ralrorix.android.fragment.DownloadsSongFragment;
import com.ralrorix.android.interfaces.AlbumShowMoreInterface;
import com.ralrorix.android.interfaces.AlertDialogListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.pageradapter.MyFragmentStatePagerAdapter;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.AlertHelper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Also receives "show all" clicks from rows in the fragments, through AlbumShowMoreInterface, and
 * switches the pager to the matching tab.
 */
public class DownloadsActivity extends BaseActivity implements AlbumShowMoreInterface {

    private static final String TAG = DownloadsActivity.class.getSimpleName();
    /**
     * Built in prepareObjects over mFragments and mTitles, so the tab index of each fragment is
     * its position in those lists.
     */
    public MyFragmentStatePagerAdapter mOfflinePagerAdapter;
    public ViewPager mDownloadsPager;
    public ConstraintLayout downloadInProgressLay;
    public SwipeRefreshLayout mSwipeRefreshLayout;
    private TabLayout tabLayout;
    /**
     * Holds the latest sync response; it is written on an io thread in syncAvailabilityCheck and
     * read later on the main thread, both by the comparison and when a sync prompt button is
     * pressed.
     */
    private JSONObject syncResponse;
    /**
     * Non-null only while the contextual manage mode is shown; enableActionMode starts a new one
     * only when this is null, and onDestroyActionMode resets it to null.
     */
    public ActionMode actionMode;
    public ActionModeCallback actionModeCallback;
    /**
     * Guards unregisterReceiver so the LocalBroadcastManager is never asked to remove a receiver
     * that this activity has not registered.
     */
    private boolean mReceiversRegistered;
    /**
     * These two lists are handed to the pager adapter by reference, so setupTabLayout fills them
     * in place and then notifies the adapter instead of building a new one.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private ArrayList<String> mTitles = new ArrayList<>();
    BottomSheetDialog infoBottomSheetDialog;

    /**
     * Refers to this activity; the casts of mContext to BaseActivity or DownloadsActivity further
     * down all resolve to the same instance.
     */
    private Context mContext = this;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_downloads;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return R.id.action_downloads;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_downloads_toolbar, menu);
        // Sets the downloading banner as soon as the menu exists; later updates come from
        // invalidateOptionsMenu, which leads to onPrepareOptionsMenu.
        updateDownloadingImageView(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on every invalidateOptionsMenu, including those from the download broadcast
        // receiver, so the banner follows the inherited downloadingCount.
        updateDownloadingImageView(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including ids not listed here, ends at the final return true, so the menu
        // event is always reported as handled.
        switch (item.getItemId()) {
            case R.id.toolbar_info:
                infoBottomView();
                break;
            case R.id.toolbar_downloading:
                IntentHelper.launch(mContext, DownloadingActivity.class);
                break;
            case R.id.toolbar_sync:
                // Uses the one-argument overload with no response object, then re-enables swipe
                // refresh, which action mode or the Home empty-state path may have turned off.
                OfflineHelper.syncSongFromServer((BaseActivity) mContext);
                try {
                    ((DownloadsActivity) mContext).mSwipeRefreshLayout.setEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return true;

    }

    private void updateDownloadingImageView(Menu menu) {
        // downloadingCount is not declared in this class, so it comes from the superclass; any
        // value above zero shows the banner, and zero or less hides it.
        if (downloadingCount > 0) {
            downloadInProgressLay.setVisibility(View.VISIBLE);

            if (mDownloadsPager != null) {
                mDownloadsPager.getCurrentItem();
            }

        } else {
            downloadInProgressLay.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarWithTitle(R.string.downloads, R.drawable.ic_hamburger, true);
        // The toolbar's navigation icon toggles the start drawer; the first time it opens, the
        // preference records that the drawer has been used.
        baseToolbar.setNavigationOnClickListener((v) -> {
            if (mHomeDrawerLayout.isDrawerOpen(Gravity.START)) {
                mHomeDrawerLayout.closeDrawer(Gravity.START);
            } else {
                if (!PreferenceManager.isDrawerUsed()) PreferenceManager.setDrawerUsed(true);
                mHomeDrawerLayout.openDrawer(Gravity.START);
            }
        });

        // initObjects must run first, because prepareObjects uses the pager, tab bar and swipe
        // layout that it looks up.
        initObjects();

        prepareObjects();

        EventHelper.eventContentHomeViewed("Downloads");
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");

    }

    /**
     * Acts only when there is no network. A logged-in premium user whose offline validation fails
     * gets a blocking message, and a user who is not logged in is sent to sign-in. A free user who
     * is logged in sees nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        //### Device is not connected to the internet
        if (!MyMethod.isNetworkAvailable()) {

            //### User is logged in
            if (PreferenceManager.isUserLoggedIn()) {

                //### Device is not validated
                if (PreferenceManager.getPremiumState() && !MyMethod.offlineValidation())
                    AlertHelper.showMessage(mContext, 104,
                            "Please connect to internet to continue using all the premium features",
                            "Tunebox",
                            "Got it",
                            (requestCode, which, dialog) -> {
                                // Network state is checked again when the button is pressed: if it
                                // has come back, the user goes to the home screen, and either way
                                // this activity finishes.
                                if (MyMethod.isNetworkAvailable()) {
                                    IntentHelper.launchWithAnimation(this, HomeActivity.class);
                                    finish();
                                } else {
                                    finish();
                                }
                                // The dialog was created non-cancelable (last argument false), so
                                // this button is the only way to close it.
                                dialog.dismiss();
                            },
                            "", "", false);

            } else IntentHelper.openSignInScreen(mContext);
        }
    }

    /**
     * The banner opens the same downloading screen as the toolbar's downloading item.
     */
    void initObjects() {
        tabLayout = findViewById(R.id.tab_layout);
        mDownloadsPager = findViewById(R.id.viewpager);
        downloadInProgressLay = findViewById(R.id.download_progress_root_lay);
        downloadInProgressLay.setOnClickListener(v -> IntentHelper.launch(mContext, DownloadingActivity.class));
        mSwipeRefreshLayout = findViewById(R.id.swipe);
    }

    /**
     * Wires pager, tabs and swipe refresh, then starts the first resume or sync check.
     */
    void prepareObjects() {
        actionModeCallback = new ActionModeCallback();
        mOfflinePagerAdapter = new MyFragmentStatePagerAdapter(getSupportFragmentManager(), mFragments, mTitles);
        mDownloadsPager.setAdapter(mOfflinePagerAdapter);
        // A limit of 3 on each side of the current page keeps all four fragments alive, so the
        // direct fragment calls further down find them added.
        mDownloadsPager.setOffscreenPageLimit(3);
        // setupWithViewPager must come before setupTabLayout, whose notifyDataSetChanged lets the
        // tab bar pick up the four titles from the adapter.
        tabLayout.setupWithViewPager(mDownloadsPager);
        setupTabLayout();

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setEnabled(true);
        // A pull reloads only the visible tab and repeats the resume or sync check.
        // hideLoadingDialog runs as soon as these calls return, before the asynchronous check has
        // finished.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            showLoadingDialog(true);
            Logger.d("SwipeRefreshLayout", "OnRefresh");
            reloadFragments(mDownloadsPager.getCurrentItem());
            getSyncAndResumeAvailabilityDownloads();
            hideLoadingDialog();
        });

        // Runs once at creation; only swipe refresh repeats it afterwards.
        getSyncAndResumeAvailabilityDownloads();

    }

    /**
     * Tab order fixes the indexes used elsewhere: 0 Home, 1 Songs, 2 Albums, 3 Playlists (see
     * onShowAllClicked and the getCurrentItem() == 0 checks in syncAvailabilityCheck).
     */
    private void setupTabLayout() {
        // Clearing first means a second call replaces the four fragments instead of appending a
        // second set.
        mTitles.clear();
        mFragments.clear();
        mTitles.add("Home");
        mFragments.add(DownloadsHomeFragment.newInstance());
        mTitles.add("Songs");
        mFragments.add(DownloadsSongFragment.newInstance());
        mTitles.add("Albums");
        mFragments.add(DownloadsAlbumFragment.newInstance());
        mTitles.add("Playlists");
        mFragments.add(DownloadsPlaylistFragment.newInstance());

        mOfflinePagerAdapter.notifyDataSetChanged();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switching tabs while manage mode is on closes the action mode and turns manage
                // mode off on the fragment that the adapter reports as current.
                Fragment fragment = mOfflinePagerAdapter.getCurrentFragment();
                if (actionMode != null) {
                    actionMode.finish();
                    if (fragment instanceof DownloadsSongFragment)
                        ((DownloadsSongFragment) mOfflinePagerAdapter.getCurrentFragment()).checkManageMode(false);
                    if (fragment instanceof DownloadsAlbumFragment)
                        ((DownloadsAlbumFragment) mOfflinePagerAdapter.getCurrentFragment()).checkManageMode(false);
                    if (fragment instanceof DownloadsPlaylistFragment)
                        ((DownloadsPlaylistFragment) mOfflinePagerAdapter.getCurrentFragment()).checkManageMode(false);

                }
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
     * Uses the index as a position in mFragments, so it must be 0 to 3. Fragments that are not
     * attached are skipped. Home reloads through loadData, and the other three have their onResume
     * called directly so they run their resume-time reload.
     */
    private void reloadFragments(int currentPage) {

        Fragment fragment = mFragments.get(currentPage);

        if (fragment instanceof DownloadsHomeFragment  && fragment.isAdded()) {
            ((DownloadsHomeFragment) fragment).loadData();
        }
        if (fragment instanceof DownloadsSongFragment && fragment.isAdded())
            ((DownloadsSongFragment) fragment).onResume();
        if (fragment instanceof DownloadsAlbumFragment && fragment.isAdded())
            ((DownloadsAlbumFragment) fragment).onResume();
        if (fragment instanceof DownloadsPlaylistFragment && fragment.isAdded())
            ((DownloadsPlaylistFragment) fragment).onResume();
    }

    /**
     * Ties the base loading dialog to the swipe spinner, so either path shows both;
     * hideLoadingDialog below clears both together.
     */
    @Override
    public void showLoadingDialog(boolean interceptClicks) {
        super.showLoadingDialog(interceptClicks);
        mSwipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void hideLoadingDialog() {
        super.hideLoadingDialog();
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the offline info sheet, shows it at once, then fills in download counts and storage
     * sizes on the same inflated view.
     */
    private void infoBottomView() {
        //initialize the bottom sheet view
        View bottomSheetView = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_offline_info_prompt, null);

        //creating the bottom sheet dialog instance
        infoBottomSheetDialog = new BottomSheetDialog(mContext, R.style.BottomSheetTheme_Transparent);

        //check if the dialog is showing
        if (!infoBottomSheetDialog.isShowing()) {

            // The sheet can be dismissed by back or by a touch outside it.
            infoBottomSheetDialog.setContentView(bottomSheetView);
            infoBottomSheetDialog.setCancelable(true);
            infoBottomSheetDialog.setCanceledOnTouchOutside(true);
            infoBottomSheetDialog.show();
        }

        // A fresh helper per call, closed again at the end, so no database handle outlives the
        // sheet.
        OfflineDbHelper offline = new OfflineDbHelper();

        // Each count is the number of rows that the unique query returns, so an empty download
        // table shows 0; every cursor is closed right after it is read.
        Cursor songsCursor = offline.getDownloadedUniqueSongsCount();
        int songCnt = songsCursor.getCount();
        songsCursor.close();

        Cursor albumsCursor = offline.getDownloadedUniqueAlbumsCount();
        int albumCnt = albumsCursor.getCount();
        albumsCursor.close();

        Cursor playlistsCountCursor = offline.getDownloadedUniquePlaylistCount();
        int playlistCnt = playlistsCountCursor.getCount();
        playlistsCountCursor.close();

        offline.close();

        TextView offlineSongsCountTv = bottomSheetView.findViewById(R.id.tv_offline_songs_count);
        offlineSongsCountTv.setText(getString(R.string.offline_songs_count, songCnt));
        TextView offlineAlbumsCountTv = bottomSheetView.findViewById(R.id.tv_offline_albums_count);
        offlineAlbumsCountTv.setText(getString(R.string.offline_albums_count, albumCnt));
        TextView offlinePlaylistsCountTv = bottomSheetView.findViewById(R.id.tv_offline_playlists_count);
        offlinePlaylistsCountTv.setText(getString(R.string.offline_playlists_count, playlistCnt));
        TextView offlineAvailInternalMemoryTv = bottomSheetView.findViewById(R.id.tv_offline_available_memory);
        offlineAvailInternalMemoryTv.setText(getString(R.string.available_internal_memory, Helper.getAvailableInternalMemorySize(false)));
        TextView offlineTotalInternalMemoryTv = bottomSheetView.findViewById(R.id.tv_offline_total_memory);
        offlineTotalInternalMemoryTv.setText(getString(R.string.total_internal_memory, Helper.getTotalInternalMemorySize(false)));
        // When no external storage is reported, both external rows are hidden instead of showing
        // empty values.
        if (Helper.externalMemoryAvailable()) {
            TextView offlineAvailExternalMemoryTv = bottomSheetView.findViewById(R.id.tv_offline_available_external_memory);
            offlineAvailExternalMemoryTv.setText(getString(R.string.available_external_memory, Helper.getAvailableExternalMemorySize(false)));
            TextView offlineTotalExternalMemoryTv = bottomSheetView.findViewById(R.id.tv_offline_total_external_memory);
            offlineTotalExternalMemoryTv.setText(getString(R.string.total_external_memory, Helper.getTotalExternalMemorySize(false)));
        } else {
            bottomSheetView.findViewById(R.id.tv_offline_available_external_memory).setVisibility(View.GONE);
            bottomSheetView.findViewById(R.id.tv_offline_total_external_memory).setVisibility(View.GONE);
        }
    }

    /**
     * Registers the download receiver only while in the foreground, and invalidates the menu so
     * the banner catches up on any changes made while paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        setLeftNavigation();
        registerReceiver();
        invalidateOptionsMenu();
    }

    /**
     * Pairs with the registration in onResume, so no broadcasts reach a paused activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    /**
     * Reacts to download events by invalidating the options menu, which re-runs
     * updateDownloadingImageView and shows or hides the banner.
     */
    private final BroadcastReceiver mDownloadingProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the four download actions, and all of them, along with the
            // default branch, fall through to the same menu refresh.
            switch (intent.getAction()) {
                case "com.ralrorix.android.ACTION_DOWNLOAD_QUEUED":
                case "com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED":
                case "com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS":
                case "com.ralrorix.android.ACTION_DOWNLOAD_REMOVE":
                default:
                    invalidateOptionsMenu();
                    break;
            }
        }
    };

    /**
     * Register receiver for action match
     */
    private void registerReceiver() {
        // Unregistering first keeps the receiver from being registered twice if registerReceiver
        // is called while it is already active.
        unregisterReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_QUEUED");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_REMOVE");

        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDownloadingProgressReceiver, filter);
        // Records the registration so unregisterReceiver knows it has work to do.
        mReceiversRegistered = true;
    }

    /**
     * Un-register receiver once set
     */
    private void unregisterReceiver() {
        // Safe to call repeatedly: the flag is cleared after the first removal, and later calls do
        // nothing.
        if (mReceiversRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDownloadingProgressReceiver);
            mReceiversRegistered = false;
        }
    }

    /**
     * Called by the list fragments when a row enters selection. The first call starts the action
     * mode and switches the current fragment into manage mode, and every call then updates the
     * selection count through toggleSelection.
     */
    public void enableActionMode(int position) {

        if (actionMode == null) {
            actionMode = ((BaseActivity) mContext).startSupportActionMode(actionModeCallback);
            // isOfflineManageMode is declared outside this class and is set here when manage mode
            // begins.
            isOfflineManageMode = true;
            Fragment fragment = mOfflinePagerAdapter.getCurrentFragment();
            if (fragment instanceof DownloadsSongFragment)
                ((DownloadsSongFragment) fragment).checkManageMode(true);
            if (fragment instanceof DownloadsAlbumFragment)
                ((DownloadsAlbumFragment) fragment).checkManageMode(true);
            if (fragment instanceof DownloadsPlaylistFragment)
                ((DownloadsPlaylistFragment) fragment).checkManageMode(true);

        }
        // Runs whether or not the mode was just created, so the title always reflects the row that
        // was just selected or cleared.
        toggleSelection(position);
    }

    /**
     * Updates the action mode title from the current fragment's selected count. Zero selected ends
     * the mode and leaves manage mode; one gives a singular title, such as "1 Album", and more
     * give the plural, so 3 gives "3 Albums". The Songs branch only reads the count, while the
     * Albums and Playlists branches first toggle the row at this position.
     */
    private void toggleSelection(int position) {
        Fragment fragment = mOfflinePagerAdapter.getCurrentFragment();

        if (fragment instanceof DownloadsSongFragment)
            if (((DownloadsSongFragment) fragment).mSongRowAdapter != null) {
                int count = ((DownloadsSongFragment) fragment).mSongRowAdapter.getSelectedItemCount();
                // Requires actionMode to be set, which holds when it is reached through
                // enableActionMode.
                if (count == 0) {
                    actionMode.finish();
                    ((DownloadsSongFragment) fragment).checkManageMode(false);
                    ((DownloadsSongFragment) fragment).mSongRowAdapter.setInEditMode(false);
                } else if (count == 1) {
                    actionMode.setTitle(count + " Song");
                    actionMode.invalidate();
                } else {
                    actionMode.setTitle(count + " Songs");
                    actionMode.invalidate();
                }
            }

        // Example: one album already selected, then a tap on a second row; toggleEditSelection
        // raises the count to 2, and the title becomes "2 Albums".
        if (fragment instanceof DownloadsAlbumFragment)
            if (((DownloadsAlbumFragment) fragment).mAlbumRowAdapter != null) {
                ((DownloadsAlbumFragment) fragment).mAlbumRowAdapter.toggleEditSelection(position);
                int count = ((DownloadsAlbumFragment) fragment).mAlbumRowAdapter.getSelectedItemCount();
                if (count == 0) {
                    actionMode.finish();
                    ((DownloadsAlbumFragment) fragment).checkManageMode(false);
                } else if (count == 1) {
                    actionMode.setTitle(count + " Album");
                    actionMode.invalidate();
                } else {
                    actionMode.setTitle(count + " Albums");
                    actionMode.invalidate();
                }
            }

        if (fragment instanceof DownloadsPlaylistFragment)
            if (((DownloadsPlaylistFragment) fragment).mPlRowAdapter != null) {
                ((DownloadsPlaylistFragment) fragment).mPlRowAdapter.toggleEditSelection(position);
                int count = ((DownloadsPlaylistFragment) fragment).mPlRowAdapter.getSelectedItemCount();
                if (count == 0) {
                    actionMode.finish();
                    ((DownloadsPlaylistFragment) fragment).checkManageMode(false);
                } else if (count == 1) {
                    actionMode.setTitle(count + " Playlist");
                    actionMode.invalidate();
                } else {
                    actionMode.setTitle(count + " Playlists");
                    actionMode.invalidate();
                }
            }
    }

    /**
     * Jumps to the tab that matches the row type, animating the page change; other view types
     * leave the pager where it is.
     */
    @Override
    public void onShowAllClicked(RecyclerView.ViewHolder holder, int position, int viewType) {
        // album rows open the Albums tab
        if (viewType == RowItem.ALBUM) {

            // Index 2 is the Albums tab in the order that setupTabLayout builds.
            mDownloadsPager.setCurrentItem(2, true);
        }
        // playlist rows open the Playlists tab
        if (viewType == RowItem.PLAYLISTS) {

            // Index 3 is the Playlists tab.
            mDownloadsPager.setCurrentItem(3, true);
        }
    }

    /**
     * Callbacks for the contextual bar that covers the toolbar during multi-select and delete;
     * every action is sent to whichever fragment the adapter reports as current.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_download_action_mode, menu);
            EventHelper.eventFeatureUsed("Downloads Manage");
            // The base toolbar and pull-to-refresh are turned off for as long as the mode lasts,
            // and onDestroyActionMode restores both.
            baseToolbar.setVisibility(View.GONE);
            mSwipeRefreshLayout.setEnabled(false);
            // The select-all control is the checkbox action view of the inflated menu item, so its
            // listener is attached here once for each action mode.
            final CheckBox selectAll = (CheckBox) menu.findItem(R.id.action_select_all).getActionView();

            // Runs after startSupportActionMode has returned and assigned actionMode, so
            // actionMode is set when the listener fires.
            selectAll.setOnCheckedChangeListener((compoundButton, selectd) -> {

                Fragment currentFragment = mOfflinePagerAdapter.getCurrentFragment();
                // Checked selects every row through toggleEditSelectionAll and recomputes the
                // title; each branch catches its own exceptions, so a failure in one adapter does
                // not stop the others.
                if (selectd) {
                    if (currentFragment instanceof DownloadsSongFragment)
                        try {
                            if (((DownloadsSongFragment) currentFragment).mSongRowAdapter != null) {
                                ((DownloadsSongFragment) currentFragment).mSongRowAdapter.toggleEditSelectionAll();
                                int count = ((DownloadsSongFragment) currentFragment).mSongRowAdapter.getSelectedItemCount();
                                // The singular title is used only for exactly one row; zero or
                                // several give the plural form.
                                if (count == 1) {
                                    actionMode.setTitle(count + " Song");
                                } else {
                                    actionMode.setTitle(count + " Songs");
                                }
                                actionMode.invalidate();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    if (currentFragment instanceof DownloadsAlbumFragment)
                        try {
                            if (((DownloadsAlbumFragment) currentFragment).mAlbumRowAdapter != null) {
                                ((DownloadsAlbumFragment) currentFragment).mAlbumRowAdapter.toggleEditSelectionAll();
                                int count = ((DownloadsAlbumFragment) currentFragment).mAlbumRowAdapter.getSelectedItemCount();
                                if (count == 1) {
                                    actionMode.setTitle(count + " Album");
                                } else {
                                    actionMode.setTitle(count + " Albums");
                                }
                                actionMode.invalidate();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    if (currentFragment instanceof DownloadsPlaylistFragment)
                        try {
                            if (((DownloadsPlaylistFragment) currentFragment).mPlRowAdapter != null) {
                                ((DownloadsPlaylistFragment) currentFragment).mPlRowAdapter.toggleEditSelectionAll();
                                int count = ((DownloadsPlaylistFragment) currentFragment).mPlRowAdapter.getSelectedItemCount();
                                if (count == 1) {
                                    actionMode.setTitle(count + " Playlist");
                                } else {
                                    actionMode.setTitle(count + " Playlists");
                                }
                                actionMode.invalidate();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                } else {

                    // Unchecked clears all selections and then ends the action mode, which also
                    // turns manage mode off on the current fragment.
                    if (currentFragment instanceof DownloadsSongFragment)
                        if (((DownloadsSongFragment) currentFragment).mSongRowAdapter != null) {
                            ((DownloadsSongFragment) currentFragment).mSongRowAdapter.clearEditSelections();
                        }
                    if (currentFragment instanceof DownloadsAlbumFragment)
                        if (((DownloadsAlbumFragment) currentFragment).mAlbumRowAdapter != null) {
                            ((DownloadsAlbumFragment) currentFragment).mAlbumRowAdapter.clearEditSelections();
                        }
                    if (currentFragment instanceof DownloadsPlaylistFragment)
                        if (((DownloadsPlaylistFragment) currentFragment).mPlRowAdapter != null) {
                            ((DownloadsPlaylistFragment) currentFragment).mPlRowAdapter.clearEditSelections();
                        }

                    // The null check avoids finishing a mode that has already been torn down.
                    if (actionMode != null) {
                        actionMode.finish();
                        if (currentFragment instanceof DownloadsSongFragment)
                            ((DownloadsSongFragment) currentFragment).checkManageMode(false);
                        if (currentFragment instanceof DownloadsAlbumFragment)
                            ((DownloadsAlbumFragment) currentFragment).checkManageMode(false);
                        if (currentFragment instanceof DownloadsPlaylistFragment)
                            ((DownloadsPlaylistFragment) currentFragment).checkManageMode(false);
                    }
                }
            });
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu needs no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.action_delete:

                    // Only the delete item is handled; the current fragment deletes its selected
                    // downloads.
                    Fragment currentFragment = mOfflinePagerAdapter.getCurrentFragment();

                    if (currentFragment instanceof DownloadsSongFragment) {
                        ((DownloadsSongFragment) currentFragment).deleteSelectedDownloadedSongs();
                    }
                    if (currentFragment instanceof DownloadsAlbumFragment) {
                        ((DownloadsAlbumFragment) currentFragment).deleteSelectedDownloadedSongs();

                    }
                    if (currentFragment instanceof DownloadsPlaylistFragment) {
                        ((DownloadsPlaylistFragment) currentFragment).deleteSelectedDownloadedSongs();

                    }

                    // The visible tab is then reloaded so the deleted rows disappear.
                    reloadFragments(mDownloadsPager.getCurrentItem());
                    // Finishing the mode leads to onDestroyActionMode, which clears what is left
                    // of the selection and restores the toolbar.
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Undoes what onCreateActionMode changed and clears the selection on the current adapter.
         * Only the Songs adapter is also taken out of edit mode here. actionMode is set back to
         * null, so the next selection starts a new mode.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            baseToolbar.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setEnabled(true);
            Fragment currentFragment = mOfflinePagerAdapter.getCurrentFragment();
            if (currentFragment instanceof DownloadsSongFragment)
                if (((DownloadsSongFragment) currentFragment).mSongRowAdapter != null) {
                    ((DownloadsSongFragment) currentFragment).mSongRowAdapter.clearEditSelections();
                    ((DownloadsSongFragment) currentFragment).mSongRowAdapter.setInEditMode(false);
                }
            if (currentFragment instanceof DownloadsAlbumFragment)
                if (((DownloadsAlbumFragment) currentFragment).mAlbumRowAdapter != null) {
                    ((DownloadsAlbumFragment) currentFragment).mAlbumRowAdapter.clearEditSelections();
                }
            if (currentFragment instanceof DownloadsPlaylistFragment)
                if (((DownloadsPlaylistFragment) currentFragment).mPlRowAdapter != null) {
                    ((DownloadsPlaylistFragment) currentFragment).mPlRowAdapter.clearEditSelections();
                }
            // Must be null before the next enableActionMode, which starts a mode only when this
            // field is null.
            actionMode = null;


            // The full rebind is posted to each recycler view, so it runs after this callback
            // returns; the Album and Playlist adapters also reset their animation index so rows
            // animate again.
            if (currentFragment instanceof DownloadsSongFragment) {
                ((DownloadsSongFragment) currentFragment).mRecyclerView.post(() -> {
                    if (((DownloadsSongFragment) currentFragment).mSongRowAdapter != null) {
                        ((DownloadsSongFragment) currentFragment).mSongRowAdapter.notifyDataSetChanged();
                    }
                });
            }
            if (currentFragment instanceof DownloadsAlbumFragment) {
                ((DownloadsAlbumFragment) currentFragment).mRecyclerView.post(() -> {
                    if (((DownloadsAlbumFragment) currentFragment).mAlbumRowAdapter != null) {
                        ((DownloadsAlbumFragment) currentFragment).mAlbumRowAdapter.resetAnimationIndex();
                        ((DownloadsAlbumFragment) currentFragment).mAlbumRowAdapter.notifyDataSetChanged();
                    }
                });
            }
            if (currentFragment instanceof DownloadsPlaylistFragment) {
                ((DownloadsPlaylistFragment) currentFragment).mRecyclerView.post(() -> {
                    if (((DownloadsPlaylistFragment) currentFragment).mPlRowAdapter != null) {
                        ((DownloadsPlaylistFragment) currentFragment).mPlRowAdapter.resetAnimationIndex();
                        ((DownloadsPlaylistFragment) currentFragment).mPlRowAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Decides in the background whether queued downloads should be resumed or a server sync check
     * should run. It does neither while a download is already running, in offline mode, with no
     * network, or for non-premium users.
     */
    private void getSyncAndResumeAvailabilityDownloads() {
        Observable.fromCallable(() -> {

            // 0 means nothing to show, 1 means pending downloads, and 2 means a sync check was
            // queued; only 1 leads to work on the main thread.
            Integer dialogType = 0;

            // All four conditions must hold; any one failing leaves dialogType at 0.
            if (!App.isDownloadInProgress && !PreferenceManager.isInOfflineMode() && MyMethod.isNetworkAvailable() && PreferenceManager.getPremiumState()) {

                //### Check if there any Pending or Stalled Downloads
                long pendingDownloadSize = OfflineDbHelper.getDownloadingQueueCount();
                Logger.t("getSyncAndResumeAvailabilityDownloads pendingDownloadSize : ", pendingDownloadSize);
                // Any queued or stalled download takes priority, and the server comparison is
                // skipped for this run.
                if (pendingDownloadSize > 0) {
                    dialogType = 1;
                } else {
                    // Called from the io thread, it only builds and queues the network request;
                    // the comparison runs later in that request's response handler.
                    syncAvailabilityCheck((DownloadsActivity) mContext);
                    dialogType = 2;
                }
            }
            return dialogType;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(dialogType -> {

                    //### Pending Downloads
                    if (dialogType == 1) {
                        // The resume prompt is non-cancelable; button value 1 dismisses it and
                        // resumes the queue, and any other button just dismisses it.
                        AlertHelper.showMessage(mContext, 101,
                                getResources().getString(R.string.sync_resume_prompt),
                                getResources().getString(R.string.downloads),
                                getResources().getString(R.string.resume),
                                (requestCode, which, dialog) -> {
                                    if (which == 1) {
                                        dialog.dismiss();
                                        OfflineHelper.resumeDownloads((BaseActivity) mContext);
                                    } else dialog.dismiss();
                                },
                                getResources().getString(R.string.cancel), "", false);
                    }
                });
    }

    /**
     * Fetches the server's list of downloaded songs and compares its keys with the song ids in the
     * local database. Songs found only on the server are offered for download, and only when there
     * are none does it check for songs found only on the device, which are offered for deletion.
     * Auto sync skips the prompts and starts syncing straight away.
     */
    public void syncAvailabilityCheck(BaseActivity baseActivity) {

        // Shared by both sync prompts: button value 1 syncs against the stored syncResponse, and
        // -1 only dismisses.
        AlertDialogListener onclickListener = (requestCode, which, dialog) -> {

            if (which == 1) {
                dialog.dismiss();
                OfflineHelper.syncSongFromServer(baseActivity, syncResponse);
            }
            if (which == -1) {
                dialog.dismiss();
            }

        };

        // The response handler moves the database read to an io thread and returns to the main
        // thread for the comparison and any UI.
        VolleyRequest request = new VolleyRequest<>(ApiHelper.syncDownloadedSongsFromServer(), JSONObject.class, true);
        request.listener((Response.Listener<JSONObject>) response ->
                Observable.fromCallable(() -> {
                    // Stored before the database read, so the prompt listener above can use the
                    // same response later.
                    syncResponse = response;

                    // Ids are turned into strings so they can be compared by equality with the
                    // string keys of the server's JSON.
                    ArrayList<String> deviceSongIds = new ArrayList<>();
                    OfflineDbHelper dbHelper = new OfflineDbHelper();
                    dbHelper.open();

                    Cursor cursor = dbHelper.getDownloadedUniqueSongsData();
                    // On an empty cursor, isAfterLast is already true after moveToFirst, so no
                    // downloads give an empty list.
                    cursor.moveToFirst();


                    while (!cursor.isAfterLast()) {
                        int songId = cursor.getInt(cursor.getColumnIndex("songId"));
                        deviceSongIds.add(String.valueOf(songId));
                        cursor.moveToNext();
                    }
                    cursor.close();
                    dbHelper.close();
                    return deviceSongIds;
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(deviceSongIds -> {

                            // Runs on the main thread with the device's ids, now ready to compare
                            // with the response.
                            Logger.d("syncAvailabilityCheck CompletedDownloadsSize", deviceSongIds.size());

                            ArrayList<String> receivedSongIds = new ArrayList<>();

                            try {
                                // If "songs_list" is absent the exception is caught and the
                                // check stops without comparing or syncing anything.
                                JSONObject songsObject = syncResponse.getJSONObject("songs_list");

                                if (songsObject != null) {
                                    Iterator<String> keys = songsObject.keys();
                                    while (keys.hasNext()) {
                                        // Only the keys of "songs_list" are used, as song ids; the
                                        // values are ignored.
                                        Object key = keys.next();
                                        receivedSongIds.add(String.valueOf(key));
                                    }
                                }
                                Logger.d("syncAvailabilityCheck ReceivedSongsCount", receivedSongIds.size());
                                
                            } catch (Exception e) {
                                Logger.writeExceptionFile(e);
                                return;
                            }
                            
                            // While the device is in deactivated mode, nothing is compared or
                            // offered.
                            if (!App.deviceDeactivatedMode) {

                                // Example: server keys {"1","2","3"} and device ids {"2","3","4"}
                                // give songsToBeDownloaded {"1"} and songsToBeDeleted {"4"};
                                // because the download list is not empty, the delete branch is not
                                // taken on this pass.
                                ArrayList<String> songsToBeDownloaded = new ArrayList<>(receivedSongIds);
                                songsToBeDownloaded.removeAll(deviceSongIds);

                                // Device ids that the server no longer lists; this list is used
                                // only when nothing needs downloading.
                                ArrayList<String> songsToBeDeleted = new ArrayList<>(deviceSongIds);
                                songsToBeDeleted.removeAll(receivedSongIds);

                                if (songsToBeDownloaded.size() > 0) {
                                    
                                    // With auto sync on, syncing starts without a prompt, and if
                                    // the Home tab is showing, its premium offline data is
                                    // reloaded.
                                    if (PreferenceManager.getAutoSyncState()) {
                                        ToastHelper.showLong(baseActivity, "Auto sync started...");
                                        OfflineHelper.syncSongFromServer(baseActivity, response);

                                        Logger.d("syncAvailabilityCheck songsToBeDownloaded Auto sync started", songsToBeDownloaded.size());

                                        if (mDownloadsPager != null) {
                                            if (mDownloadsPager.getCurrentItem() == 0) {
                                                // Position 0 is the DownloadsHomeFragment in
                                                // setupTabLayout's order, so the cast holds whenever
                                                // getCurrentItem() is 0.
                                                DownloadsHomeFragment downloadsHomeFragment = (DownloadsHomeFragment) mDownloadsPager.getAdapter().instantiateItem(mDownloadsPager, mDownloadsPager.getCurrentItem());
                                                downloadsHomeFragment.loadPremiumOfflineData();
                                            }
                                        }
                                        
                                    } else {
                                        
                                        // Without auto sync, the Home tab shows an empty-state
                                        // view with the number of missing songs, and any other tab
                                        // gets a "Sync Now" or "Later" prompt.
                                        if (mDownloadsPager != null) {
                                            if (mDownloadsPager.getCurrentItem() == 0) {
                                                Logger.d("syncAvailabilityCheck", "Downloads Home");
                                                DownloadsHomeFragment downloadsHomeFragment = (DownloadsHomeFragment) mDownloadsPager.getAdapter().instantiateItem(mDownloadsPager, mDownloadsPager.getCurrentItem());
                                                if (songsToBeDownloaded.size() > 0) {
                                                    Logger.d("syncAvailabilityCheck songsToBeDownloaded", songsToBeDownloaded.size());
                                                    downloadsHomeFragment.loadDownloadsEmptyData(songsToBeDownloaded.size());
                                                    // Pull-to-refresh stays off while the Home empty
                                                    // state is shown; the toolbar sync action turns it
                                                    // back on.
                                                    mSwipeRefreshLayout.setEnabled(false);
                                                } else {
                                                    Logger.d("syncAvailabilityCheck", "Downloads Home no songs");
                                                    downloadsHomeFragment.loadDownloadsDefaultData();
                                                }

                                            } else {
                                                Logger.d("syncAvailabilityCheck", "Downloads Tab");
                                                AlertHelper.showMessage(baseActivity, 100, baseActivity.getResources().getString(R.string.sync_added_songs_count_prompt, songsToBeDownloaded.size()), "Downloads", "Sync Now", onclickListener, "Later", "", false);
                                            }
                                        }
                                    }
                                } else if (songsToBeDeleted.size() > 0) {
                                    
                                    // Reached only when nothing is missing but the device holds
                                    // songs that the server no longer lists; auto sync removes
                                    // them at once, otherwise the user is asked first.
                                    if (PreferenceManager.getAutoSyncState()) {
                                        ToastHelper.showLong(baseActivity, "Auto sync started...");
                                        OfflineHelper.syncSongFromServer(baseActivity, response);
                                        Logger.d("syncAvailabilityCheck songsToBeDeleted auto delete started", songsToBeDeleted.size());
                                    } else {
                                        Logger.d("syncAvailabilityCheck songsToBeDeleted", songsToBeDeleted.size());
                                        AlertHelper.showMessage(baseActivity, 100, baseActivity.getResources().getString(R.string.sync_delete_songs_count_prompt, songsToBeDeleted.size()), "Downloads", "Delete Now", onclickListener, "Cancel", "", false);
                                    }
                                } else {
                                    // Both lists are empty, so the device already matches the
                                    // server.
                                    Logger.d("syncAvailabilityCheck", "no downloads");
                                }
                            } else {
                                Logger.d("syncAvailabilityCheck", "deviceDeactivatedMode");
                            }
                        })
        )
                .errorListener(error -> VolleyErrorHandler.handle(baseActivity, request, error, false));

        // The tag names this request in the queue, so it can be found there by tag.
        RequestManager.getInstance().addToRequestQueue(request, "API_SYNC_AVAILABILITY_CHECK_DOWNLOADS");
    }
}
