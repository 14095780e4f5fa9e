/*
 * Builds a holder for a section that shows talk categories in a two-column grid with equal spacing
 * between cells. It reuses the holder_row_main layout and always hides "show all". The adapter
 * starts over an empty internal list and has no bind method, so callers reach the grid's data
 * through the public mCategoryAdapter field.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.TalkCategoryAdapter;
import com.ralrorix.android.data.TalkCategory;
import com.ralrorix.android.widget.RecyclerView.EqualSpacingItemDecoration;

import java.util.ArrayList;

public class TalkCategoryHolder extends RecyclerView.ViewHolder {
    public TextView sectionTitleTV;
    private TextView sectionShowAll;
    private RecyclerView recyclerView;
    public TalkCategoryAdapter mCategoryAdapter;
    private ArrayList<TalkCategory> mDataList = new ArrayList<>();

    public TalkCategoryHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = this.itemView.findViewById(R.id.holder_row_title);
        sectionShowAll = this.itemView.findViewById(R.id.holder_row_more);
        recyclerView = this.itemView.findViewById(R.id.holder_row_recycler_view);

        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        // The decoration's column count of 2 must match the GridLayoutManager span above, or the
        // spacing will not line up with the columns; the gap is the margin_small dimension in
        // pixels.
        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(2, context.getResources().getDimensionPixelSize(R.dimen.margin_small), true));

        sectionShowAll.setVisibility(View.GONE);

        mCategoryAdapter = new TalkCategoryAdapter(context, mDataList);
        recyclerView.setAdapter(mCategoryAdapter);
    }
    /**
     * Inflates with the given context, not with the parent's own context.
     */
    public static TalkCategoryHolder create(Context context, ViewGroup parent) {
        View item = LayoutInflater.from(context).inflate(R.layout.holder_row_main, parent, false);
        return new TalkCategoryHolder(context, item);
    }
}
