/*
 * Shows two fixed tabs, episodes and programs, each a RalrorixOriginalsFragment built from a type
 * constant that also serves as its tab title. onCreate finds the pager and tab strip, sets a
 * back-arrow toolbar, wires the adapter, fills both tabs and selects the one named by load, then
 * may show an interstitial ad.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralrorix.android.R;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.fragment.RalrorixOriginalsFragment;
import com.ralrorix.android.pageradapter.MyFragmentStatePagerAdapter;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

public class RalrorixOriginalsActivity extends BaseActivity {
    /**
     * These constants are the fragment type argument, the tab title and the keys that
     * switchToDefaultPos matches, so renaming one affects all three.
     */
    public static final String TYPE_EPISODE = "EPISODES";
    public static final String TYPE_PROGRAMS = "PROGRAMS";

    private Context mContext = this;
    private View view;
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private ArrayList<String> mTitles = new ArrayList<>();
    private MyFragmentStatePagerAdapter mPagerAdapter;
    private TabLayout tabLayout;
    private ViewPager viewpager;

    /**
     * load starts as TYPE_EPISODE and nothing here changes it, so the pager opens on index 0.
     */
    private String load = TYPE_EPISODE;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(MyContextWrapper.wrap(base, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initObjects();
        prepareObjects();

        InterstitialAdHelper.showAdIfNecessary();
    }

    private void initObjects() {
        viewpager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tab_layout);
    }

    private void prepareObjects() {
        setToolbarWithTitle(R.string.ralrorix_originals, R.drawable.ic_back_arrow_small, false);
        // The toolbar arrow calls the base back handling directly.
        baseToolbar.setNavigationOnClickListener(view -> super.onBackPressed());

        mPagerAdapter = new MyFragmentStatePagerAdapter(getSupportFragmentManager(), mFragments, mTitles);
        viewpager.setAdapter(mPagerAdapter);
        tabLayout.setupWithViewPager(viewpager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Fixed mode with fill gravity spreads the two tabs evenly across the strip.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        loadTabs();

        switchToDefaultPos();
    }

    /**
     * Maps load to a pager index in the order that loadTabs adds pages: episodes 0, programs 1,
     * anything else 0.
     */
    private void switchToDefaultPos() {
        switch (load) {
            case TYPE_EPISODE:
                viewpager.setCurrentItem(0);
                break;
            case TYPE_PROGRAMS:
                viewpager.setCurrentItem(1);
                break;
            default:
                viewpager.setCurrentItem(0);
                break;
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_ralrorix_originals;
    }


    /**
     * Fragments and titles are added in the same order so each title lines up with its page; the
     * adapter is notified after both lists are filled.
     */
    private void loadTabs() {
        mFragments.clear();
        mFragments.add(RalrorixOriginalsFragment.newInstance(TYPE_EPISODE));
        mFragments.add(RalrorixOriginalsFragment.newInstance(TYPE_PROGRAMS));

        mTitles.add(TYPE_EPISODE);
        mTitles.add(TYPE_PROGRAMS);
        mPagerAdapter.notifyDataSetChanged();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }
}
