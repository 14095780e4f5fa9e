package com.ralrorix.android.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.RadioAdapter;
import com.ralrorix.android.data.Radio;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;

/**
 * Horizontal row of live radio stations under a section title. RadioAdapter draws stations whose
 * cast type is "Live" with the animated live tile and opens the live player for them.
 */
public class LiveRadioHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    public TextView sectionShowAll;
    private RecyclerView mRecyclerView;
    private ArrayList<Radio> mRadioList = new ArrayList<>();
    public RadioAdapter mAdapter;

    public LiveRadioHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionShowAll = itemView.findViewById(R.id.holder_row_more);
        mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        mAdapter = new RadioAdapter(context, mRadioList);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        mRecyclerView.setAdapter(mAdapter);
    }
}
