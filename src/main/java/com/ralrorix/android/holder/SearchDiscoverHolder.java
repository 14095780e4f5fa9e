/*
 * Holds the Browse Category section of search, laying category tiles out in wrapping rows. The
 * constructor sets the fixed title and configures a Flexbox layout. It then attaches a
 * SearchDiscoverAdapter that starts with an empty category list and the given skeleton lists.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.SearchDiscoverAdapter;
import com.ralrorix.android.data.MusicCategory;
import com.ralrorix.android.data.Skeleton;

import java.util.ArrayList;

public class SearchDiscoverHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    private RecyclerView mRecyclerView;

    public SearchDiscoverAdapter mSearchDiscoverAdapter;
    private ArrayList<MusicCategory> mExploreList = new ArrayList<>();

    public SearchDiscoverHolder(Context context, View view, ArrayList<Skeleton> skeletons, ArrayList<Skeleton> secondSkeletons) {
        super(view);
        sectionTitleTV = view.findViewById(R.id.holder_row_title);
        mRecyclerView = view.findViewById(R.id.holder_row_recycler_view);
        sectionTitleTV.setText("Browse Category");

        // Flexbox wrapping lets tiles of different widths fill a line and continue on the next,
        // centred along the cross axis.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        layoutManager.setAlignItems(AlignItems.CENTER);
        mRecyclerView.setLayoutManager(layoutManager);

        // This class passes both skeleton lists to the adapter unchanged.
        mSearchDiscoverAdapter = new SearchDiscoverAdapter(context, mExploreList, skeletons, secondSkeletons);
        mRecyclerView.setAdapter(mSearchDiscoverAdapter);
    }
}
