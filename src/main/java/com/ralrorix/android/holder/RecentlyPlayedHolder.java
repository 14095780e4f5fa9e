/*
 * Builds the recently played row. create inflates the shared holder_row_main layout with the given
 * context, and the constructor wires its inner list to a RecentPlayedAdapter with a horizontal
 * layout manager. The holder keeps the list the adapter starts on but exposes only the title and
 * the adapter. Callers therefore set the title directly and reach the items only through
 * mRecentPlayedAdapter.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.RecentPlayedAdapter;
import com.ralrorix.android.data.RecentPlay;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;

/**
 * "Recently played" row of the For You feed: songs, albums, playlists and radios the user played
 * last, scrolling sideways. The "show all" link is hidden.
 */
public class RecentlyPlayedHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    private TextView sectionShowAll;
    private RecyclerView mRecyclerView;
    /**
     * Passed to the adapter by reference at construction; nothing in this class adds to it.
     */
    private ArrayList<RecentPlay> mRecentPlayList = new ArrayList<>();
    public RecentPlayedAdapter mRecentPlayedAdapter;

    public RecentlyPlayedHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionShowAll = itemView.findViewById(R.id.holder_row_more);
        mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        // Hidden rather than removed: the link still takes its space in the shared row layout.
        sectionShowAll.setVisibility(View.INVISIBLE);

        mRecentPlayedAdapter = new RecentPlayedAdapter(context, mRecentPlayList);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        mRecyclerView.setAdapter(mRecentPlayedAdapter);
    }

    public static RecentlyPlayedHolder create(Context context, ViewGroup parent) {
        return new RecentlyPlayedHolder(context, LayoutInflater.from(context).inflate(R.layout.holder_row_main, parent, false));
    }
}
