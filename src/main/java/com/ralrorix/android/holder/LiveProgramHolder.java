/*
 * Wraps an inflated row of Program cards: the constructor finds the header views and attaches a
 * ProgramAdapter to a horizontal inner list. The show-all link stays visible, and the title, link
 * and adapter are public for the binding code to fill.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.ProgramAdapter;
import com.ralrorix.android.data.Program;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;

/**
 * Horizontal row of the programs on air, drawn as regular program cards under a section title.
 */
public class LiveProgramHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    public TextView sectionShowAll;
    private RecyclerView mRecyclerView;
    /**
     * Empty seed list for the adapter; this class never fills it.
     */
    private ArrayList<Program> mProgramList = new ArrayList<>();
    public ProgramAdapter mAdapter;

    public LiveProgramHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionShowAll = itemView.findViewById(R.id.holder_row_more);
        mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        // The adapter is made once per holder, so rows reused by RecyclerView keep the same
        // instance.
        mAdapter = new ProgramAdapter(context, "program", mProgramList);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        mRecyclerView.setAdapter(mAdapter);
    }
}
