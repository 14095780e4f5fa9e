/*
 * Wraps an inflated row of Radio tiles: the header views are found once and a OneTouchAdapter is
 * attached to a horizontal inner list. Nothing is bound here and the show-all link is left
 * visible; the title, link and adapter are public for the feed's binding code.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.OneTouchAdapter;
import com.ralrorix.android.data.Radio;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;

/**
 * Horizontal row of one-touch radio tiles (live, create-your-own and regular stations) under a
 * section title.
 */
public class OneTouchRowHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    public TextView sectionShowAll;
    private RecyclerView mRecyclerView;
    /**
     * Starts empty and only seeds the adapter; the holder itself never writes to it.
     */
    private ArrayList<Radio> mRadioList = new ArrayList<>();
    public OneTouchAdapter mAdapter;

    public OneTouchRowHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionShowAll = itemView.findViewById(R.id.holder_row_more);
        mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        mAdapter = new OneTouchAdapter(context, mRadioList);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        mRecyclerView.setAdapter(mAdapter);
    }
}
