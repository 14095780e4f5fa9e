/*
 * Holds the Trending section of search: a fixed title over a vertical list of TrendingSearch
 * items. The constructor attaches a SearchTrendingAdapter that starts with an empty list and is
 * given the caller's ItemClickListener.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.SearchTrendingAdapter;
import com.ralrorix.android.data.TrendingSearch;
import com.ralrorix.android.interfaces.ItemClickListener;

import java.util.ArrayList;

public class SearchTrendingHolder extends RecyclerView.ViewHolder {

    public SearchTrendingAdapter mSearchTrendingAdapter;

    private RecyclerView trendingRecyclerView;
    private TextView tvTitle;

    private ArrayList<TrendingSearch> mTrendingArrayList = new ArrayList<>();

    public SearchTrendingHolder(Context context, View view, ItemClickListener itemClickListener) {
        super(view);
        tvTitle = view.findViewById(R.id.holder_row_title);
        trendingRecyclerView = view.findViewById(R.id.holder_row_recycler_view);
        tvTitle.setText("Trending");

        // Callers fill the section through the public mSearchTrendingAdapter; the list field is
        // only the adapter's starting data.
        mSearchTrendingAdapter = new SearchTrendingAdapter(context, mTrendingArrayList, itemClickListener);
        trendingRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        trendingRecyclerView.setAdapter(mSearchTrendingAdapter);
    }
}
