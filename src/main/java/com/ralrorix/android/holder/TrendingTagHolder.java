/*
 * Builds the trending tags row on the shared holder_row_main layout, reusing its title, link and
 * inner list. The constructor shows the link and points it at TrendingTagsActivity. It then lays
 * the inner list out with a wrapping flexbox manager and attaches a TrendingTagAdapter over a list
 * the holder keeps. create inflates the layout with the given context and hands it to the
 * constructor.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.TrendingTagsActivity;
import com.ralrorix.android.adapter.TrendingTagAdapter;
import com.ralrorix.android.data.TrendingTag;
import com.ralrorix.android.utils.IntentHelper;

import java.util.ArrayList;

/**
 * "Trending tags" row of the For You feed. The tags flow in wrapping lines, and "show all" opens
 * the full trending tags screen.
 */
public class TrendingTagHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    private TextView sectionShowAll;
    private RecyclerView mRecyclerView;
    private ArrayList<TrendingTag> mTagList = new ArrayList<>();
    public TrendingTagAdapter mTrendingAdapter;

    public TrendingTagHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionShowAll = itemView.findViewById(R.id.holder_row_more);
        mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        // Set explicitly, since other rows built on the same layout hide this link with INVISIBLE.
        sectionShowAll.setVisibility(View.VISIBLE);
        // The lambda captures the constructor's context, so the screen is launched from the
        // context the holder was built with.
        sectionShowAll.setOnClickListener(view -> IntentHelper.launchWithAnimation(context, TrendingTagsActivity.class));

        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);
        // WRAP starts a new line when the next tag no longer fits the width, and CENTER aligns
        // tags of different heights on the centre of their line.
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        layoutManager.setAlignItems(AlignItems.CENTER);
        mRecyclerView.setLayoutManager(layoutManager);

        mTrendingAdapter = new TrendingTagAdapter(context, mTagList);
        mRecyclerView.setAdapter(mTrendingAdapter);
    }

    public static TrendingTagHolder create(Context context, ViewGroup parent) {
        return new TrendingTagHolder(context, LayoutInflater.from(context).inflate(R.layout.holder_row_main, parent, false));
    }
}
