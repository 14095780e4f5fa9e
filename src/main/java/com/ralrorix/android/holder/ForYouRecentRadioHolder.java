/*
 * Holds a titled row with a horizontal list of recent radio items for the For You screen. The
 * constructor wires the adapter and layout manager once, and create inflates the shared row layout
 * for it. The show-all control is hidden, and no bind method is defined in this class.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.ForYouRecentRadioAdapter;
import com.ralrorix.android.data.ForYouData;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;

public class ForYouRecentRadioHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    public TextView sectionShowAll;
    private RecyclerView mRecyclerView;
    /**
     * The adapter is built around this list, which starts empty. Outside code reaches the data
     * through the public adapter.
     */
    private ArrayList<ForYouData> mDataList = new ArrayList<>();
    public ForYouRecentRadioAdapter mForYouRecentRadioAdapter;

    public ForYouRecentRadioHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionShowAll = itemView.findViewById(R.id.holder_row_more);
        mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        // INVISIBLE rather than GONE, so the hidden control still takes up its space in the title
        // row.
        sectionShowAll.setVisibility(View.INVISIBLE);

        mForYouRecentRadioAdapter = new ForYouRecentRadioAdapter(context, mDataList);
        // Uses the wrap-content layout manager, so the row's height follows its items.
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        mRecyclerView.setAdapter(mForYouRecentRadioAdapter);
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches item views itself.
     */
    public static ForYouRecentRadioHolder create(Context context, ViewGroup parent) {
        return new ForYouRecentRadioHolder(
                context,
                LayoutInflater.from(context)
                        .inflate(R.layout.holder_row_main, parent, false));
    }

}
