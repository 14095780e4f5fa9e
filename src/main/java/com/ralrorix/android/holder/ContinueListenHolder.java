/*
 * Builds a continue-listening row once per holder. The constructor sets up a sideways list and its
 * adapter over a list that this holder never adds to. The adapter and the title view are public,
 * so the code that binds the row reaches them directly.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.ContinueListenAdapter;
import com.ralrorix.android.data.ForYouData;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;

/**
 * "Continue listening" row of the For You feed: programs the user started, scrolling sideways.
 * The "show all" link is hidden.
 */
public class ContinueListenHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    private TextView sectionShowAll;
    private RecyclerView mRecyclerView;
    private ArrayList<ForYouData> mDataList = new ArrayList<>();
    public ContinueListenAdapter mProgramAdapter;

    public ContinueListenHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionShowAll = itemView.findViewById(R.id.holder_row_more);
        mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        // INVISIBLE rather than GONE keeps the link's space in the header, so the title stays in
        // the same place as in rows that show the link.
        sectionShowAll.setVisibility(View.INVISIBLE);

        // The adapter gets mDataList, which starts empty; any rows have to reach the adapter
        // through mProgramAdapter.
        mProgramAdapter = new ContinueListenAdapter(context, mDataList);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        mRecyclerView.setAdapter(mProgramAdapter);
    }

    public static ContinueListenHolder create(Context context, ViewGroup parent) {
        return new ContinueListenHolder(context, LayoutInflater.from(context).inflate(R.layout.holder_row_main, parent, false));
    }
}
