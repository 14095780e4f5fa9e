/*
 * Wraps an already inflated stories row: the constructor finds the header views and gives the
 * inner RecyclerView a horizontal layout and one ForYouStoriesAdapter. There is no bind step here;
 * the public title, sub title, view-more text and adapter are set by whoever binds the row.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.ForYouStoriesAdapter;
import com.ralrorix.android.data.ForYouData;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;

/**
 * Stories row of the For You feed (holder_row_foryou_stories): title, sub title, a "view more"
 * text and the story cards scrolling sideways.
 */
public class ForYouStoriesHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    public TextView sectionSubTitleTV;
    public TextView tvViewMore;
    private RecyclerView mRecyclerView;
    /**
     * Starts empty and only seeds the adapter; the holder never changes it afterwards.
     */
    private ArrayList<ForYouData> mDataList = new ArrayList<>();
    public ForYouStoriesAdapter mForYouStoriesAdapter;

    public ForYouStoriesHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionSubTitleTV = itemView.findViewById(R.id.holder_row_subtitle);
        tvViewMore = itemView.findViewById(R.id.holder_row_view_more);
        mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        // Created once per holder, so a recycled row reuses the same adapter instance.
        mForYouStoriesAdapter = new ForYouStoriesAdapter(context, mDataList);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        mRecyclerView.setAdapter(mForYouStoriesAdapter);
    }
}
