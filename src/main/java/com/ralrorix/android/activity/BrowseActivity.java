/*
 * Shows a browse screen whose tabs come from a server menu, with a toolbar language spinner and a
 * toggle between A-Z and decade sorting. onCreate reads an optional YEAR extra into bundleYear and
 * bundleDecade, then initObjects builds the views and spinner before getBrowseTabs sends a GET
 * whose JSON array loadTabs turns into Tab objects. setTabAdapter creates one BrowseTabFragment
 * per tab, and getBrowseDecadeTabs rebuilds the decade row; then selectDecade or selectAZ sets the
 * mode. The mode is shared through PreferenceManager's browse sort value and the
 * bundleYear/bundleDecade fields, which the tab listeners and the switch click read to choose what
 * the current fragment loads.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.CustomSpinnerAdapter;
import com.ralrorix.android.ads.BannerAds;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Tab;
import com.ralrorix.android.fragment.BrowseTabFragment;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.pageradapter.MyFragmentStatePagerAdapter;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.LockableBottomSheetBehavior;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowseActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = BrowseActivity.class.getSimpleName();
    /**
     * Always this activity, so the many casts of mContext to BrowseActivity below read and write
     * this same instance's fields.
     */
    private Context mContext = BrowseActivity.this;
    public TabLayout mBrowseDecadeTabLayout, mBrowseTabLayout;
    private ViewPager mBrowsePager;
    MyFragmentStatePagerAdapter mMyFragmentStatePagerAdapter;
    ArrayList<Fragment> mFragments = new ArrayList<>();
    private ArrayList<Tab> mTabArrayList = new ArrayList<>();
    private ImageView ivFilterDropdown;
    private TextView tvSelectedTitle, tvTitleSwitch;
    private BottomSheetDialog browseFilterBSDialog;
    /**
     * Year passed in the YEAR extra, 0 when absent; selectAZ resets it to 0, and a positive value
     * makes decade mode open on that year's decade.
     */
    public int bundleYear = 0;
    public Spinner toolbarSpinner;
    public int bundleDecade = 0;

    /**
     * Defaults kept only when getIntent() returns null; otherwise onCreate replaces both with the
     * device calendar's year and its decade.
     */
    public int currentYear = 2020;
    public int currentDecade = 2020;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored display language code so resources load in that
        // language for this activity.
        super.attachBaseContext(MyContextWrapper.wrap(newBase,PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The spinner was added to the shared toolbar by code in initObjects, so it is taken out
        // again when the activity goes away.
        if(baseToolbar!=null&&toolbarSpinner!=null) {
            baseToolbar.removeView(toolbarSpinner);
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_browse;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return R.id.action_discover;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            bundleYear = getIntent().getIntExtra("YEAR", 0);
            // Rounds down to the decade, e.g. YEAR 1994 gives 1994 - 4 = 1990; no extra gives 0,
            // which later means no requested decade.
            bundleDecade = bundleYear - bundleYear % 10;
            currentYear = Calendar.getInstance().get(Calendar.YEAR);
            currentDecade = currentYear - currentYear % 10;
            Logger.d(TAG,"bundleYear : "+ bundleYear);
            Logger.d(TAG,"bundleDecade : "+ bundleDecade);
        }
        // initObjects must run first, because getBrowseTabs reads toolbarSpinner's selected item
        // and would fail if the spinner were still null.
        initObjects();
        // false marks this as the first load, so loadTabs may honour bundleYear instead of forcing
        // A-Z.
        getBrowseTabs(false);
        BannerAds.setupAdView(findViewById(R.id.ad_banner_smart),findViewById(R.id.ad_view));
        setUpAd();
        InterstitialAdHelper.showAdIfNecessary();
    }

    private void setUpAd() {
        // Premium users get the ad sheet hidden; everyone else gets a bottom-sheet ad whose peek
        // height is set below.
        if (PreferenceManager.getPremiumState()) {
            findViewById(R.id.ad_view).setVisibility(View.INVISIBLE);
        } else {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(findViewById(R.id.ad_view));
            behavior.setGestureInsetBottomIgnored(true);
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override public void onStateChanged(View bottomSheet, int newState) {
                    switch (newState) {
                        // On the first drag the sheet is locked; the cast needs the ad_view's
                        // behavior to be a LockableBottomSheetBehavior, or a ClassCastException is
                        // thrown.
                        case BottomSheetBehavior.STATE_DRAGGING: {
                            ((LockableBottomSheetBehavior) BottomSheetBehavior.from(findViewById(R.id.ad_view))).setLocked(true);
                            break;
                        }
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {}
            });

            // An empty playback queue uses the plain player peek height; a non-empty queue uses
            // the taller height that leaves room for the menu.
            if (QueueManager.getInstance().getCurrentQueueSize() == 0) {
                int playerSheetPeekHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(playerSheetPeekHeight);
            } else {
                int playerSheetPeekHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_with_menu_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(playerSheetPeekHeight);
            }
        }
    }


    /**
     *   Get Browse tabs Data
     */
    private void getBrowseTabs(boolean isChannel) {
        // The last constructor argument is passed through to VolleyRequest unchanged; the response
        // is parsed as a JSONArray.
        VolleyRequest<JSONArray> getBrowseRequest = new VolleyRequest<>(Request.Method.GET, ApiHelper.getBrosweMenus(), JSONArray.class, true);
        // The language is taken from the spinner's current entry and turned into a code, so
        // picking another language changes which menu the server returns.
        getBrowseRequest.putParam("l",Helper.convertLanguageToCode(toolbarSpinner.getSelectedItem().toString()));
        getBrowseRequest.putParam("tab","true");
        // isChannel is carried into loadTabs: true (spinner change) always ends in A-Z mode, false
        // (first load) may restore a decade.
        getBrowseRequest.listener((Response.Listener<JSONArray>) response -> loadTabs(response,isChannel));
        getBrowseRequest.errorListener(error -> VolleyErrorHandler.handle(BrowseActivity.this, getBrowseRequest, error, true));
        // Queued under the "API_BROWSE_TAB" tag in the shared request queue.
        RequestManager.getInstance().addToRequestQueue(getBrowseRequest, "API_BROWSE_TAB");
    }


    /**
     *   Load Browse tab Data
     */
    private void loadTabs(JSONArray response,boolean isChannel) {
        // Both lists are cleared before parsing so a reload after a language change does not
        // append to the old tabs; on an empty response they stay empty and only an error message
        // is shown.
        mTabArrayList.clear();
        mFragments.clear();
        if (response != null && response.length() > 0) {
            try {
                for (int i = 0; i < response.length(); i++) {
                    JSONObject tabObj = response.getJSONObject(i);

                    Tab mTab = new Tab();
                    // The id is just the array index as text, e.g. the third entry gets "2";
                    // optString below yields an empty string for any missing key.
                    mTab.setId(String.valueOf(i));
                    mTab.setTitle(tabObj.optString("title"));
                    // The same "genre" value fills both the cast type and the type.
                    mTab.setCastType(tabObj.optString("genre"));
                    mTab.setType(tabObj.optString("genre"));
                    mTab.setIcon(tabObj.optString("icon"));
                    mTab.setApi(tabObj.optString("api"));
                    mTab.setTag(tabObj.optString("tag"));
                    mTabArrayList.add(mTab);
                }
                // Tabs must be built before the decade row and mode selection, since selectDecade
                // and the fragment lookup use the adapter that setTabAdapter creates.
                setTabAdapter();

                getBrowseDecadeTabs();

                if(!isChannel)
                {
                    // A positive bundleYear means a decade was requested, e.g. 1994 switches to
                    // decade mode and asks the current fragment for "1990".
                    if (((BrowseActivity) mContext).bundleYear>0) {

                        ((BrowseActivity) mContext).selectDecade();

                        if(mBrowsePager!=null) {
                            BrowseTabFragment fragment = (BrowseTabFragment) mMyFragmentStatePagerAdapter.getItem(mBrowsePager.getCurrentItem());
                            fragment.getBrowseDecadeAlbumDetails(String.valueOf(((BrowseActivity) mContext).bundleDecade));
                        }

                    }
                    else
                    {
                        selectAZ();
                    }
                }
                else
                {
                    selectAZ();
                }

            } catch (Exception e) {
                Helper.errorMessage(mContext);
                e.printStackTrace();
            }
        } else {
            Helper.errorMessage(mContext);
        }
    }


    /**
     *   Build the decade tabs, preselecting the requested decade
     */
    private void getBrowseDecadeTabs() {
        // Listeners are cleared before the tabs are re-added, so selecting the preset tab with
        // addTab(..., true) does not fire a fetch on its own.
        mBrowseDecadeTabLayout.removeAllTabs();
        mBrowseDecadeTabLayout.clearOnTabSelectedListeners();

        // Tabs are always the fixed six decades 2020 down to 1970; only which one starts selected
        // depends on bundleDecade.
        if (bundleDecade > 0) {
            switch (bundleDecade) {
                case 1970:
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("2020"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("2010"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("2000"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("1990"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("1980"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("1970"),true);
                    break;
                case 1980:
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("2020"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("2010"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("2000"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("1990"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("1980"),true);
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("1970"));
                    break;
                case 1990:
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("2020"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("2010"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("2000"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("1990"),true);
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("1980"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("1970"));
                    break;
                case 2000:
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("2020"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("2010"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("2000"),true);
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("1990"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("1980"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("1970"));
                    break;
                case 2010:
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("2020"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("2010"),true);
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("2000"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("1990"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("1980"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("1970"));
                    break;
                // Any other positive decade, e.g. 1960 or 2020 itself, falls back to preselecting
                // 2020.
                default:
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("2020"),true);
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("2010"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("2000"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("1990"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("1980"));
                    mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("1970"));
                    break;
            }
        } else {
            mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("2020"),true);
            mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("2010"));
            mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("2000"));
            mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("1990"));
            mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("1980"));
            mBrowseDecadeTabLayout.addTab(mBrowseDecadeTabLayout.newTab().setText("1970"));
        }

        mBrowseDecadeTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                BrowseTabFragment fragment = (BrowseTabFragment) mMyFragmentStatePagerAdapter.getItem(mBrowsePager.getCurrentItem());
                // Loads albums for the tapped decade, then stores it as the year, e.g. tab "1990"
                // sets bundleYear 1990 and bundleDecade 1990 - 0 = 1990, so later mode switches
                // return to it.
                fragment.getBrowseDecadeAlbumDetails(tab.getText().toString());
                ((BrowseActivity) mContext).bundleYear = Integer.parseInt(tab.getText().toString());
                ((BrowseActivity) mContext).bundleDecade = bundleYear - bundleYear % 10;
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting fetches again, which is what lets the switch click's select() reload
                // a decade tab that was already selected.
                BrowseTabFragment fragment = (BrowseTabFragment) mMyFragmentStatePagerAdapter.getItem(mBrowsePager.getCurrentItem());
                fragment.getBrowseDecadeAlbumDetails(tab.getText().toString());
                ((BrowseActivity) mContext).bundleYear = Integer.parseInt(tab.getText().toString());
                ((BrowseActivity) mContext).bundleDecade = bundleYear - bundleYear % 10;
            }
        });

    }


    /**
     *   Init UI views
     */
    void initObjects() {
        mBrowseDecadeTabLayout = (TabLayout) findViewById(R.id.browse_decade_tab_layout);
        mBrowseTabLayout = (TabLayout) findViewById(R.id.browse_tab_layout);
        mBrowsePager = (ViewPager) findViewById(R.id.browse_viewpager);

        tvSelectedTitle = (TextView) findViewById(R.id.browse_selected_title);
        tvTitleSwitch = (TextView) findViewById(R.id.browse_title_switch);
        ivFilterDropdown = (ImageView) findViewById(R.id.browse_filter_dropdown);

        tvTitleSwitch.setOnClickListener(this);
        ivFilterDropdown.setOnClickListener(this);

        setToolbarWithTitle("", R.drawable.ic_back_arrow_small);
        // Back arrow calls the superclass back handling directly.
        baseToolbar.setNavigationOnClickListener(view -> BrowseActivity.super.onBackPressed());

        toolbarSpinner = new Spinner(mContext);
        Drawable background = toolbarSpinner.getBackground();
        background.setColorFilter(getResources().getColor(R.color.card_background), PorterDuff.Mode.SRC_ATOP);
        ArrayList<String> allChannelsList = new ArrayList<>();

        // Languages saved in preferences come first, trimmed of spaces, e.g. "Hindi, Tamil" gives
        // "Hindi" and "Tamil" as the first two entries.
        ArrayList<String> preferenceFavChannels = new ArrayList<>(Arrays.asList(PreferenceManager.getSelectedLanguages().split(",")));
        for (int i = 0; i < preferenceFavChannels.size(); i++) {
            preferenceFavChannels.set(i, preferenceFavChannels.get(i).trim());
            allChannelsList.add(preferenceFavChannels.get(i));
        }
        // Then every other channel value from the full list is appended, skipping ones already
        // placed, so no language appears twice.
        for (int i = 0; i < FavoritesHelper.getAllChannelsList().size(); i++) {
            if (!preferenceFavChannels.contains(FavoritesHelper.getAllChannelsList().get(i).getValue()))
                allChannelsList.add(FavoritesHelper.getAllChannelsList().get(i).getValue());
        }
        String[] channelNames = new String[allChannelsList.size()];
        allChannelsList.toArray(channelNames);
        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(this, R.layout.custom_spinner_selected_item, channelNames);
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        try {
            // Reads Spinner's private popup field to cap the dropdown at 400dp; if the field is
            // missing or of another type, the default height is kept.
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);

            ListPopupWindow listPopupWindow = (ListPopupWindow) popup.get(toolbarSpinner);
            listPopupWindow.setHeight(MyMethod.dpToPx(mContext, 400));
        } catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
            // silently fail...
        }

        toolbarSpinner.setAdapter(adapter);
        toolbarSpinner.setDropDownVerticalOffset(MyMethod.dpToPx(mContext, 50));
        // Selection is set without animation before the listener is attached, so this call itself
        // triggers no reload.
        toolbarSpinner.setSelection(0, false);
        toolbarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean isLoaded = false;
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // A language pick reloads the whole tab set with isChannel true, which ends in A-Z
                // mode.
                getBrowseTabs(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        baseToolbar.addView(toolbarSpinner);

    }



    /**
     * Set adapter for tabs
     */
    private void setTabAdapter() {
        ArrayList<String> mTabNameArrayList = new ArrayList<>();
        // The "title" extra chooses the starting page; if no tab title matches it stays 0, and if
        // several match the last one wins.
        String requestedTitle = getIntent().getStringExtra("title");
        int startTab = 0;

        for (int i = 0; i < mTabArrayList.size(); i++) {
            Tab mTab = mTabArrayList.get(i);
            if(TextUtils.equals(requestedTitle, mTab.getTitle())) {
                startTab = i;
            }
            mTabNameArrayList.add(mTab.getTitle());

            BrowseTabFragment trackFragment = BrowseTabFragment.newInstance(mTab);
            mFragments.add(trackFragment);

        }

        // Each reload builds a fresh adapter over the rebuilt fragment and title lists.
        mMyFragmentStatePagerAdapter = new MyFragmentStatePagerAdapter(getSupportFragmentManager(), mFragments, mTabNameArrayList);
        mBrowsePager.setAdapter(mMyFragmentStatePagerAdapter);
        mMyFragmentStatePagerAdapter.notifyDataSetChanged();
        // Old custom listeners are removed before setupWithViewPager so a reload does not leave
        // listeners from earlier tab sets attached.
        mBrowseTabLayout.clearOnTabSelectedListeners();
        mBrowseTabLayout.setupWithViewPager(mBrowsePager);
        mBrowsePager.setCurrentItem(startTab, true);
        // Keeps one page on each side of the current one alive.
        mBrowsePager.setOffscreenPageLimit(1);
        mBrowseTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The sort toggle applies only to a tab titled "Movies" (any case); every other
                // tab is forced to A-Z and its switch is hidden.
                mBrowsePager.setCurrentItem(tab.getPosition());

                try {
                    if(tab.getText().toString().equalsIgnoreCase("Movies"))
                    {
                        // The stored sort value decides the Movies mode, so a tab change keeps the
                        // mode last chosen.
                        if(PreferenceManager.getBrowseSortBy().equalsIgnoreCase("DECADE"))
                        {
                            // With a requested year the fragment loads bundleDecade; without one
                            // it loads the current calendar decade, e.g. 2024 gives 2020. The
                            // decade tab row's selection is not changed here.
                            if (((BrowseActivity) mContext).bundleYear>0) {

                                Logger.d(TAG,"bundleYear : "+ ((BrowseActivity) mContext).bundleYear+" onTabSelected");
                                ((BrowseActivity) mContext).selectDecade();
                                Logger.d(TAG,"bundleYear : "+ ((BrowseActivity) mContext).bundleYear+" selectDecade");

                                if(mBrowsePager!=null) {
                                    Logger.d(TAG,"bundleYear : "+ ((BrowseActivity) mContext).bundleYear+" getBrowseDecadeAlbumDetails");
                                    BrowseTabFragment fragment = (BrowseTabFragment) mMyFragmentStatePagerAdapter.getItem(mBrowsePager.getCurrentItem());
                                    fragment.getBrowseDecadeAlbumDetails(String.valueOf(((BrowseActivity) mContext).bundleDecade));
                                }
                            }
                            else {

                                selectDecade();

                                if(mBrowsePager!=null) {
                                    BrowseTabFragment fragment = (BrowseTabFragment) mMyFragmentStatePagerAdapter.getItem(mBrowsePager.getCurrentItem());
                                    fragment.getBrowseDecadeAlbumDetails(String.valueOf(currentDecade));
                                }
                            }
                        }
                        else
                        {
                            selectAZ();

                            if(mBrowsePager!=null) {
                                BrowseTabFragment fragment = (BrowseTabFragment) mMyFragmentStatePagerAdapter.getItem(mBrowsePager.getCurrentItem());
                                // Outside decade mode the fragment loads the A-Z album list from
                                // position 0; the last argument is only a label naming the caller.
                                fragment.getBrowseAlbumDetails("Albums", 0,"Tab Selected Movies");
                            }
                        }

                        tvTitleSwitch.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        selectAZ();

                        if(mBrowsePager!=null) {
                            BrowseTabFragment fragment = (BrowseTabFragment) mMyFragmentStatePagerAdapter.getItem(mBrowsePager.getCurrentItem());
                            fragment.getBrowseAlbumDetails("Albums", 0,"Tab Selected Others");
                        }

                        tvTitleSwitch.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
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

    public void selectDecade()
    {
        // Decade mode shows the decade row and swaps the two labels so the switch now offers A-Z.
        PreferenceManager.storeBrowseSortBy("DECADE");
        mBrowseDecadeTabLayout.setVisibility(View.VISIBLE);
        tvSelectedTitle.setText(R.string.decade_tab);
        tvTitleSwitch.setText(R.string.atoz_tab);

        try {
            // The adapter is null until tabs load, so this lookup can throw; the exception is
            // caught and only the index bar width update is skipped.
            BrowseTabFragment fragment = (BrowseTabFragment) mMyFragmentStatePagerAdapter.getItem(mBrowsePager.getCurrentItem());
            if(fragment.browseRecyclerView!=null) {
                // Decade mode uses a 120-wide index bar, A-Z mode 60.
                fragment.browseRecyclerView.setIndexbarWidth(120);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void selectAZ()
    {
        // Clearing the requested year means a later switch to decade mode starts from the first
        // decade tab instead of a remembered one.
        bundleYear = 0;
        bundleDecade = 0;
        PreferenceManager.storeBrowseSortBy("AZ");
        mBrowseDecadeTabLayout.setVisibility(View.GONE);
        tvTitleSwitch.setText(R.string.decade_tab);
        tvSelectedTitle.setText(R.string.atoz_tab);

        try {
            BrowseTabFragment fragment = (BrowseTabFragment) mMyFragmentStatePagerAdapter.getItem(mBrowsePager.getCurrentItem());
            if(fragment.browseRecyclerView!=null) {
                fragment.browseRecyclerView.setIndexbarWidth(60);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.browse_filter_dropdown: {
                // The filter dialog is shown only when it already exists.
                if (browseFilterBSDialog != null) {
                    browseFilterBSDialog.show();
                }
                break;
            }
            case R.id.browse_title_switch: {
                Logger.d(TAG,"browse_sort_switch : "+ getResources().getString(R.string.decade_tab));
                // The switch's current label picks the direction: showing the decade text means
                // the user is in A-Z and wants decades.
                if(tvTitleSwitch.getText().toString().equalsIgnoreCase(getResources().getString(R.string.decade_tab)))
                {
                    selectDecade();

                    // Selecting the tab whose text equals bundleDecade fires the decade listener,
                    // which loads that decade; if no tab matches, nothing is selected or loaded.
                    if (bundleYear>0) {

                        if(mBrowseDecadeTabLayout!=null) {
                            for (int i = 0; i < ((BrowseActivity) mContext).mBrowseDecadeTabLayout.getTabCount(); i++) {
                                if (((BrowseActivity) mContext).mBrowseDecadeTabLayout.getTabAt(i).getText().toString().equalsIgnoreCase(String.valueOf(bundleDecade))) {
                                    ((BrowseActivity) mContext).mBrowseDecadeTabLayout.getTabAt(i).select();
                                }
                            }
                        }
                    }
                    else
                    {
                        // Without a requested year the first tab, "2020", is selected, which
                        // triggers its load through the listener.
                        if(mBrowseDecadeTabLayout!=null) {
                            ((BrowseActivity) mContext).mBrowseDecadeTabLayout.getTabAt(0).select();
                        }
                    }
                }
                else
                {
                    // selectAZ does not fetch, so the current fragment's A-Z albums are requested
                    // right after.
                    selectAZ();

                    BrowseTabFragment fragment = (BrowseTabFragment) mMyFragmentStatePagerAdapter.getItem(mBrowsePager.getCurrentItem());
                    fragment.getBrowseAlbumDetails("Albums", 0,"Switch OnClick");
                }
                break;
            }
        }
    }

    private void setBrowseFilter() {

    }

}
