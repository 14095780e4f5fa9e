package com.ralrorix.android.pageradapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pager over a list of ready-made fragments, with optional tab titles. The lists are held by
 * reference: callers may fill or refill them after building the adapter and then call
 * notifyDataSetChanged. Pages keep the visible-hint behaviour the tab fragments rely on.
 */
public class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Fragment> mFragments;
    private ArrayList<String> mTitles;
    private Fragment mCurrentFragment;

    public MyFragmentStatePagerAdapter(@NonNull FragmentManager fm, ArrayList<Fragment> fragments, ArrayList<String> titles) {
        super(fm);
        this.mFragments = fragments;
        this.mTitles = titles;
    }

    /**
     * Pages without titles, as in slide shows.
     */
    public MyFragmentStatePagerAdapter(@NonNull FragmentManager fm, ArrayList<Fragment> fragments) {
        this(fm, fragments, null);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        if (mTitles == null) {
            return null;
        }
        return mTitles.get(position);
    }

    /**
     * A fragment that left the list is dropped from the pager; one that moved goes to its new
     * place. This is what lets a refilled list show on notifyDataSetChanged.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        int index = mFragments.indexOf(object);
        return index == -1 ? POSITION_NONE : index;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        mCurrentFragment = (Fragment) object;
        super.setPrimaryItem(container, position, object);
    }

    /**
     * The page the pager last made primary, or null before the first layout.
     */
    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }
}
