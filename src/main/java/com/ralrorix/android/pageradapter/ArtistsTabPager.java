package com.ralrorix.android.pageradapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ralrorix.android.data.Tab;
import com.ralrorix.android.fragment.ArtistsHomeTabFragment;
import com.ralrorix.android.fragment.ArtistsTabFragment;

import java.util.ArrayList;

/**
 * Pages of the artists screen. Page 0 ("All") is the artists home with one row per category; every
 * other page lists the artists of its server tab.
 */
public class ArtistsTabPager extends FragmentStatePagerAdapter {

    private int mTabCount;
    private ArrayList<Tab> mTabs;

    public ArtistsTabPager(@NonNull FragmentManager fm, int tabCount, ArrayList<Tab> tabs) {
        super(fm);
        this.mTabCount = tabCount;
        this.mTabs = tabs;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return ArtistsHomeTabFragment.newInstance(mTabs.get(position));
        }
        return ArtistsTabFragment.newInstance(mTabs.get(position));
    }

    @Override
    public int getCount() {
        return mTabCount;
    }
}
