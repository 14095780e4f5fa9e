/*
 * Builds a shortcut row from holder_row_main with a horizontal nested list backed by a
 * ForYouJumpToAdapter. Unlike the moods and news rows it has no bind method and never looks up the
 * sub title view, so that view keeps whatever state the layout gives it. Callers set the public
 * title and the adapter's data.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.ForYouJumpToAdapter;
import com.ralrorix.android.data.ForYouData;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;

/**
 * "Jump to" row of the For You feed: shortcut tiles scrolling sideways, without a "show all" link.
 */
public class JumpToHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    private TextView sectionShowAll;
    private RecyclerView mRecyclerView;
    private ArrayList<ForYouData> mDataList = new ArrayList<>();
    public ForYouJumpToAdapter mJumpToAdapter;

    public JumpToHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionShowAll = itemView.findViewById(R.id.holder_row_more);
        mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        // INVISIBLE keeps the link's space so the title sits where it does in other rows.
        sectionShowAll.setVisibility(View.INVISIBLE);

        mJumpToAdapter = new ForYouJumpToAdapter(context, mDataList);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        mRecyclerView.setAdapter(mJumpToAdapter);
    }

    public static JumpToHolder create(Context context, ViewGroup parent) {
        // Not attached to parent here; RecyclerView adds the view when laying out.
        return new JumpToHolder(context, LayoutInflater.from(context).inflate(R.layout.holder_row_main, parent, false));
    }
}
