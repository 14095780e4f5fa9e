/*
 * Holds the Recent section of search: a fixed title over a vertical list of past query strings.
 * The constructor attaches a SearchRecentAdapter that starts empty and is given the caller's
 * ItemClickListener.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.SearchRecentAdapter;
import com.ralrorix.android.interfaces.ItemClickListener;

import java.util.ArrayList;

public class SearchRecentHolder extends RecyclerView.ViewHolder {

    public SearchRecentAdapter mSearchRecentAdapter;

    private RecyclerView recentRecyclerView;
    private TextView tvTitle;

    /**
     * Owned by the holder and shared with the adapter as its starting data.
     */
    private ArrayList<String> mRecentArrayList = new ArrayList<>();

    public SearchRecentHolder(Context context, View view, ItemClickListener itemClickListener) {
        super(view);
        tvTitle = view.findViewById(R.id.holder_row_title);
        recentRecyclerView = view.findViewById(R.id.holder_row_recycler_view);
        tvTitle.setText("Recent");

        mSearchRecentAdapter = new SearchRecentAdapter(context, mRecentArrayList, itemClickListener);
        recentRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recentRecyclerView.setAdapter(mSearchRecentAdapter);
    }
}
