/*
 * Holds a titled row that shows music categories in a two-row horizontal grid. The constructor
 * sets up the adapter and grid, create inflates the shared row layout, and the static bind sets
 * the title, the data and whether show-all is visible. The adapter starts empty and gets its items
 * only through bind.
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
import com.ralrorix.android.adapter.MusicCategoryAdapter;
import com.ralrorix.android.data.MusicCategory;

import java.util.ArrayList;

public class MusicCategoryHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    private TextView sectionShowAll;
    private RecyclerView categoriesRecyclerView;
    private ArrayList<MusicCategory> mCategoryList = new ArrayList<>();
    public MusicCategoryAdapter musicCategoryAdapter;

    public MusicCategoryHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionShowAll = itemView.findViewById(R.id.holder_row_more);
        categoriesRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);
        musicCategoryAdapter = new MusicCategoryAdapter(context, mCategoryList, MusicCategoryHolder.class.getSimpleName(), categoriesRecyclerView);
        // A span count of 2 with horizontal orientation gives two rows that scroll sideways. Five
        // categories fill the columns top to bottom: 0 and 1 in the first column, 2 and 3 in the
        // second, and 4 alone in the third.
        categoriesRecyclerView.setLayoutManager(new GridLayoutManager(context, 2, RecyclerView.HORIZONTAL, false));
        categoriesRecyclerView.setAdapter(musicCategoryAdapter);
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches item views itself.
     */
    public static MusicCategoryHolder create(Context context, ViewGroup parent) {
        return new MusicCategoryHolder(
                context,
                LayoutInflater.from(context)
                        .inflate(R.layout.holder_row_main, parent, false));
    }

    /**
     * Takes a plain ViewHolder and casts it, so it must only be called with a MusicCategoryHolder;
     * any other type throws ClassCastException. The list is untyped and is handed straight to the
     * adapter's setData.
     */
    public static void bind(Context context, RecyclerView.ViewHolder holder, boolean showAllEnabled, String title,
                            ArrayList<?> mDataList) {
        MusicCategoryHolder categoriesHolder = (MusicCategoryHolder) holder;
        categoriesHolder.sectionTitleTV.setText(title);
        categoriesHolder.musicCategoryAdapter.setData(mDataList);

        // GONE rather than INVISIBLE, so the title row closes up when show-all is off.
        if (showAllEnabled) {
            categoriesHolder.sectionShowAll.setVisibility(View.VISIBLE);
        } else {
            categoriesHolder.sectionShowAll.setVisibility(View.GONE);
        }
    }
}
