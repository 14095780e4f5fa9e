/*
 * Feeds a fragment pager its pages: each page's fragment is built fresh from the category at that
 * index, and the page count is the tab count given to the constructor, not the list's size.
 */
package com.ralrorix.android.pageradapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ralrorix.android.data.TalkCategory;
import com.ralrorix.android.fragment.TalkCategoryNewFragment;

import java.util.ArrayList;

/**
 * One page per talk category, each showing that category's featured programs and episodes.
 */
public class TalkCategoriesPager extends FragmentStatePagerAdapter {

    private int mTabCount;
    private ArrayList<TalkCategory> mCategories;

    public TalkCategoriesPager(@NonNull FragmentManager fm, int tabCount, ArrayList<TalkCategory> categories) {
        super(fm);
        this.mTabCount = tabCount;
        this.mCategories = categories;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The list must hold at least tabCount categories, or this get throws
        // IndexOutOfBoundsException.
        return TalkCategoryNewFragment.newInstance(mCategories.get(position));
    }

    @Override
    public int getCount() {
        return mTabCount;
    }
}
