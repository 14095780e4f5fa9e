package com.ralrorix.android.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.CarousalAdapter;
import com.ralrorix.android.data.CarousalData;

import java.util.ArrayList;

/**
 * Slide row: a pager of carousel images with a dot indicator below it.
 */
public class CarousalHolder extends RecyclerView.ViewHolder {

    private ViewPager mViewPager;
    private TabLayout mIndicator;

    private CarousalHolder(View view) {
        super(view);
        mViewPager = view.findViewById(R.id.pager);
        mIndicator = view.findViewById(R.id.tab_indicator);
    }

    public static CarousalHolder create(Context context, ViewGroup parent) {
        return new CarousalHolder(LayoutInflater.from(context).inflate(R.layout.holder_row_carousal, parent, false));
    }

    /**
     * A new pager adapter is set on every bind, so a recycled row shows the slides of the row it
     * now holds, starting at the first one.
     */
    public static void bind(Context context, CarousalHolder holder, ArrayList<CarousalData> dataList) {
        holder.mViewPager.setAdapter(new CarousalAdapter(context, dataList));
        holder.mIndicator.setupWithViewPager(holder.mViewPager, true);
    }
}
