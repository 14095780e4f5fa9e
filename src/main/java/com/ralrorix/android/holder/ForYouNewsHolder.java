/*
 * Builds and binds a section row of ForYouData news cards in a nested horizontal list. create
 * inflates holder_row_main, and the constructor attaches one ForYouNewsAdapter to the inner list
 * for the life of the holder. bind reuses that adapter, setting the header from a Skeleton and
 * handing over the new list through setData.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.ForYouNewsAdapter;
import com.ralrorix.android.data.ForYouData;
import com.ralrorix.android.data.Skeleton;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;

/**
 * News row of the For You feed: news cards scrolling sideways under the section title and sub
 * title.
 */
public class ForYouNewsHolder extends RecyclerView.ViewHolder {

    private TextView sectionTitleTV;
    private TextView sectionSubTitleTV;
    private TextView sectionShowAll;
    private RecyclerView mRecyclerView;
    /**
     * Empty at first; later lists go through setData in bind.
     */
    private ArrayList<ForYouData> mDataList = new ArrayList<>();
    private ForYouNewsAdapter mNewsAdapter;

    public ForYouNewsHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionSubTitleTV = itemView.findViewById(R.id.holder_row_subtitle);
        sectionShowAll = itemView.findViewById(R.id.holder_row_more);
        mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        // Hidden with INVISIBLE so the header keeps the link's room and stays aligned with rows
        // that show it.
        sectionShowAll.setVisibility(View.INVISIBLE);

        mNewsAdapter = new ForYouNewsAdapter(context, mDataList);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        mRecyclerView.setAdapter(mNewsAdapter);
    }

    public static ForYouNewsHolder create(Context context, ViewGroup parent) {
        // Inflated without attaching, since RecyclerView adds item views itself; parent is passed
        // so the root's layout params resolve.
        return new ForYouNewsHolder(context, LayoutInflater.from(context).inflate(R.layout.holder_row_main, parent, false));
    }

    /**
     * The holder must be a ForYouNewsHolder, or the cast throws. An empty sub title hides the sub
     * title view.
     */
    public static void bind(Context context, RecyclerView.ViewHolder holder, ArrayList<ForYouData> dataList, Skeleton skeleton) {
        ForYouNewsHolder newsHolder = (ForYouNewsHolder) holder;
        newsHolder.sectionTitleTV.setText(skeleton.getTitle());
        // The visibility is set in both branches because holders are reused; a sub title hidden
        // for one section must be shown again when the next section has one.
        if (!TextUtils.isEmpty(skeleton.getSubTitle())) {
            newsHolder.sectionSubTitleTV.setText(skeleton.getSubTitle());
            newsHolder.sectionSubTitleTV.setVisibility(View.VISIBLE);
        } else {
            newsHolder.sectionSubTitleTV.setVisibility(View.GONE);
        }
        newsHolder.mNewsAdapter.setData(dataList);
    }
}
