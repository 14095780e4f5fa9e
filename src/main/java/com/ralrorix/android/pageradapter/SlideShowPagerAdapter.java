package com.ralrorix.android.pageradapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Card slide show: one page per fragment of the list, held by reference. As the pager's page
 * transformer it shrinks the cards beside the centred one, so with side padding they show smaller
 * at the edges.
 */
public class SlideShowPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.9f;

    private ArrayList<Fragment> mFragments;

    public SlideShowPagerAdapter(@NonNull FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.mFragments = fragments;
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

    /**
     * position is relative to the pager's content start, so with side padding the centred card is
     * at padding / content width rather than 0. A card one page away or more gets MIN_SCALE, and
     * cards in between scale linearly.
     */
    @Override
    public void transformPage(@NonNull View page, float position) {
        ViewPager pager = (ViewPager) page.getParent();
        int contentWidth = pager.getMeasuredWidth() - pager.getPaddingLeft() - pager.getPaddingRight();
        float centre = contentWidth > 0 ? (float) pager.getPaddingLeft() / contentWidth : 0f;
        float distance = Math.min(1f, Math.abs(position - centre));
        float scale = 1f - (1f - MIN_SCALE) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
