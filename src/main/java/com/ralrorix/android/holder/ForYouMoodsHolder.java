/*
 * Builds and binds a section row whose nested horizontal list shows ForYouData tiles. create
 * inflates the shared holder_row_main layout, and the constructor wires a ForYouMoodsAdapter to
 * the inner list once. Each later bind then only sets the header text from a Skeleton and passes
 * the new list to that same adapter.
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
import com.ralrorix.android.adapter.ForYouMoodsAdapter;
import com.ralrorix.android.data.ForYouData;
import com.ralrorix.android.data.Skeleton;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;

/**
 * "Moods and artists" row of the For You feed: mood, decade and artist tiles scrolling sideways
 * under the section title and sub title.
 */
public class ForYouMoodsHolder extends RecyclerView.ViewHolder {

    private TextView sectionTitleTV;
    private TextView sectionSubTitleTV;
    private TextView sectionShowAll;
    private RecyclerView mRecyclerView;
    private ArrayList<ForYouData> mDataList = new ArrayList<>();
    private ForYouMoodsAdapter mMoodsAdapter;

    public ForYouMoodsHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionSubTitleTV = itemView.findViewById(R.id.holder_row_subtitle);
        sectionShowAll = itemView.findViewById(R.id.holder_row_more);
        mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        // INVISIBLE, not GONE, so the hidden link still takes its space and the header lines up
        // like rows that show it.
        sectionShowAll.setVisibility(View.INVISIBLE);

        mMoodsAdapter = new ForYouMoodsAdapter(context, mDataList);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        mRecyclerView.setAdapter(mMoodsAdapter);
    }

    public static ForYouMoodsHolder create(Context context, ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches item views itself; the parent is
        // passed only so the layout params resolve.
        return new ForYouMoodsHolder(context, LayoutInflater.from(context).inflate(R.layout.holder_row_main, parent, false));
    }

    /**
     * The holder must be a ForYouMoodsHolder, or the cast throws. An empty sub title hides the sub
     * title view.
     */
    public static void bind(Context context, RecyclerView.ViewHolder holder, ArrayList<ForYouData> dataList, Skeleton skeleton) {
        ForYouMoodsHolder moodsHolder = (ForYouMoodsHolder) holder;
        moodsHolder.sectionTitleTV.setText(skeleton.getTitle());
        // Both branches set visibility because a recycled holder keeps its last state: after a
        // bind with an empty sub title, a later bind with text would stay hidden without the
        // VISIBLE call.
        if (!TextUtils.isEmpty(skeleton.getSubTitle())) {
            moodsHolder.sectionSubTitleTV.setText(skeleton.getSubTitle());
            moodsHolder.sectionSubTitleTV.setVisibility(View.VISIBLE);
        } else {
            moodsHolder.sectionSubTitleTV.setVisibility(View.GONE);
        }
        moodsHolder.mMoodsAdapter.setData(dataList);
    }
}
