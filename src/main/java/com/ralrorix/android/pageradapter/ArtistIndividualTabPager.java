package com.ralrorix.android.pageradapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ralrorix.android.data.Artist;
import com.ralrorix.android.data.Tab;
import com.ralrorix.android.fragment.ArtistOverviewHomeFragment;
import com.ralrorix.android.fragment.ArtistOverviewTabFragment;

import java.util.ArrayList;

/**
 * Pages of one artist's screen. Page 0 is the overview home; the other pages (albums, songs,
 * related artists) are tab lists. Every page gets the artist and the devotional genre.
 */
public class ArtistIndividualTabPager extends FragmentStatePagerAdapter {

    private int mTabCount;
    private ArrayList<Tab> mTabs;
    private Artist mArtist;
    private String mDevGenre;

    public ArtistIndividualTabPager(@NonNull FragmentManager fm, int tabCount, ArrayList<Tab> tabs, Artist artist, String devGenre) {
        super(fm);
        this.mTabCount = tabCount;
        this.mTabs = tabs;
        this.mArtist = artist;
        this.mDevGenre = devGenre;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return ArtistOverviewHomeFragment.newInstance(mTabs.get(position), mArtist, mDevGenre);
        }
        return ArtistOverviewTabFragment.newInstance(mTabs.get(position), mArtist, mDevGenre);
    }

    @Override
    public int getCount() {
        return mTabCount;
    }
}
