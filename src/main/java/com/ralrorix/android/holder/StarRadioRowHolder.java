package com.ralrorix.android.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.StarRadioAdapter;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;

/**
 * Horizontal row of star radio stations under a section title. It has no "show all" link.
 */
public class StarRadioRowHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    private TextView sectionShowAll;
    private RecyclerView mRecyclerView;
    private ArrayList<Album> mStarRadioList = new ArrayList<>();
    public StarRadioAdapter mAdapter;

    public StarRadioRowHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionShowAll = itemView.findViewById(R.id.holder_row_more);
        mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        // INVISIBLE keeps the link's space, so the title sits where it does in the other rows.
        sectionShowAll.setVisibility(View.INVISIBLE);

        mAdapter = new StarRadioAdapter(context, mStarRadioList);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        mRecyclerView.setAdapter(mAdapter);
    }
}
