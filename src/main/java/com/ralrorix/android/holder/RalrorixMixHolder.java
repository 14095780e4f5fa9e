/*
 * Sets up the smart mix row. The constructor finds the title, info icon and inner list in the
 * given view. It then gives the list a vertical layout manager and a new RalrorixMixAdapter built
 * from the context alone. The adapter is public so code outside the holder can reach it after the
 * row is created.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.RalrorixMixAdapter;

/**
 * Smart mix row of the album screen (holder_row_smart_mix): a title with an info icon and the
 * list of mix songs.
 */
public class RalrorixMixHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    public ImageView imgSmartMixInfo;
    /**
     * Used only during the constructor's setup; nothing outside the class reaches it.
     */
    private RecyclerView mRecyclerView;
    public RalrorixMixAdapter mRalrorixMixAdapter;

    public RalrorixMixHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        imgSmartMixInfo = itemView.findViewById(R.id.img_smart_mix_info);
        mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        // Unlike the sibling rows, no backing list is handed over here.
        mRalrorixMixAdapter = new RalrorixMixAdapter(context);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        mRecyclerView.setAdapter(mRalrorixMixAdapter);
    }
}
