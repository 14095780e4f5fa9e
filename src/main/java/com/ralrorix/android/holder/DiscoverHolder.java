/*
 * Builds a Discover row once per holder. The constructor sets up a sideways list and its adapter
 * over a list that this holder never adds to. The adapter and the title view are public, so the
 * code that binds the row fills and titles it directly.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.ForYouDiscoverAdapter;
import com.ralrorix.android.data.Discover;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;

/**
 * "Discover" row of the For You feed: category tiles scrolling sideways. The "show all" link is
 * hidden, because each tile already opens the category screen.
 */
public class DiscoverHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    private TextView sectionShowAll;
    private RecyclerView mRecyclerView;
    private ArrayList<Discover> mDiscoverList = new ArrayList<>();
    public ForYouDiscoverAdapter mDiscoverAdapter;

    public DiscoverHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionShowAll = itemView.findViewById(R.id.holder_row_more);
        mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        // INVISIBLE keeps the link's space in the header, so the title sits where it does in rows
        // that show the link.
        sectionShowAll.setVisibility(View.INVISIBLE);

        // The adapter starts with the empty mDiscoverList. Rows reach it only through the public
        // mDiscoverAdapter.
        mDiscoverAdapter = new ForYouDiscoverAdapter(context, mDiscoverList);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        mRecyclerView.setAdapter(mDiscoverAdapter);
    }

    public static DiscoverHolder create(Context context, ViewGroup parent) {
        return new DiscoverHolder(context, LayoutInflater.from(context).inflate(R.layout.holder_row_main, parent, false));
    }
}
