package com.ralrorix.android.holder;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.TopSearchNewAdapter;

import java.util.ArrayList;

import ralrorix.devotional.android.data.TopSearch;

/**
 * Vertical list of top searches. The adapter watches the screen's own RecyclerView, so scrolling
 * the screen to its end asks for the next page.
 */
public class TopSearchHolder extends RecyclerView.ViewHolder {

    private RecyclerView mRecyclerView;
    private ArrayList<TopSearch> mTopSearchList = new ArrayList<>();
    public TopSearchNewAdapter mTopAdapter;

    public TopSearchHolder(Context context, RecyclerView parentRecyclerView, View itemView) {
        super(itemView);
        mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        mTopAdapter = new TopSearchNewAdapter(context, mTopSearchList, parentRecyclerView, TopSearchHolder.class.getSimpleName());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        mRecyclerView.setAdapter(mTopAdapter);
    }
}
