/*
 * Provides a row listing artists in an inner RecyclerView, laid out as a vertical list, a
 * two-column grid or a horizontal strip depending on the screen. create picks the row layout from
 * the screen name and a main-layout flag, and the constructor uses the screen name to set header
 * visibility, the layout manager and, for the artist tab, a skeleton placeholder. Screen names are
 * compared case-insensitively with fragment simple names, so screen must not be null.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.ArtistAdapter;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.fragment.AlbumFragment;
import com.ralrorix.android.fragment.ArtistOverviewHomeFragment;
import com.ralrorix.android.fragment.ArtistOverviewTabFragment;
import com.ralrorix.android.widget.RecyclerView.EqualSpacingItemDecoration;

import java.util.ArrayList;

public class ArtistHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV, sectionShowAll;
    private RecyclerView artistsRecyclerView;
    public ArtistAdapter mArtistAdapter;
    private ArrayList<Artist> mArtistList = new ArrayList<>();
    private SkeletonScreen skeletonScreen;

    public ArtistHolder(Context context, String screen, View itemView) {
        super(itemView);

        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionShowAll = itemView.findViewById(R.id.holder_row_more);
        artistsRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        // Two columns with margin_small spacing; only the artist tab branch adds it.
        EqualSpacingItemDecoration spacingItemDecoration = new EqualSpacingItemDecoration(2, context.getResources().getDimensionPixelSize(R.dimen.margin_small), true);

        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(context);
        // Artist home gets a vertical list with both header views visible.
        if (screen.equalsIgnoreCase(ArtistOverviewHomeFragment.class.getSimpleName())) {
            sectionTitleTV.setVisibility(View.VISIBLE);
            sectionShowAll.setVisibility(View.VISIBLE);
            ((LinearLayoutManager) linearLayoutManager).setOrientation(RecyclerView.VERTICAL);
            artistsRecyclerView.setLayoutManager(linearLayoutManager);
        } else if (screen.equalsIgnoreCase(ArtistOverviewTabFragment.class.getSimpleName())) {
            // The artist tab hides both header views and lays artists out in a spaced two-column
            // grid.
            sectionTitleTV.setVisibility(View.GONE);
            sectionShowAll.setVisibility(View.GONE);
            RecyclerView.LayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
            artistsRecyclerView.addItemDecoration(spacingItemDecoration);
            artistsRecyclerView.setLayoutManager(gridLayoutManager);
        } else if (screen.equalsIgnoreCase(AlbumFragment.class.getSimpleName())) {
            sectionTitleTV.setVisibility(View.VISIBLE);
            // INVISIBLE hides show-all but keeps its space, unlike GONE.
            sectionShowAll.setVisibility(View.INVISIBLE);
            artistsRecyclerView.removeItemDecoration(spacingItemDecoration);
            ((LinearLayoutManager) linearLayoutManager).setOrientation(RecyclerView.HORIZONTAL);
            artistsRecyclerView.setLayoutManager(linearLayoutManager);
        } else {
            sectionTitleTV.setVisibility(View.VISIBLE);
            sectionShowAll.setVisibility(View.VISIBLE);
            artistsRecyclerView.removeItemDecoration(spacingItemDecoration);
            ((LinearLayoutManager) linearLayoutManager).setOrientation(RecyclerView.HORIZONTAL);
            artistsRecyclerView.setLayoutManager(linearLayoutManager);
        }

        // mArtistList is private and never filled here, so data for the row has to reach it
        // through mArtistAdapter.
        mArtistAdapter = new ArtistAdapter(context, screen, mArtistList, null);
        artistsRecyclerView.setAdapter(mArtistAdapter);

        if (!screen.equalsIgnoreCase(ArtistOverviewHomeFragment.class.getSimpleName())) {
            if (screen.equalsIgnoreCase(ArtistOverviewTabFragment.class.getSimpleName())) {
                // Skeleton.bind shows ten shimmering placeholder rows from
                // layout_shimmer_album_items in place of mArtistAdapter; the hide() right after
                // swaps mArtistAdapter back in.
                skeletonScreen = Skeleton.bind(artistsRecyclerView)
                        .adapter(mArtistAdapter)
                        .shimmer(true)
                        .angle(10)
                        .frozen(false)
                        .duration(300)
                        .count(10)
                        .load(R.layout.layout_shimmer_album_items)
                        .show();

                skeletonScreen.hide();
            }
        }
    }

    /**
     * The artist home screen always gets holder_row_artist_home, whatever isMainLayout says;
     * otherwise the flag picks holder_row_main or holder_row_inner. Views use the given context
     * and are not attached, since RecyclerView adds rows itself.
     */
    public static ArtistHolder create(Context context, String screen, ViewGroup parent, boolean isMainLayout) {
        if (screen.equalsIgnoreCase(ArtistOverviewHomeFragment.class.getSimpleName())) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.holder_row_artist_home, parent, false);
            return new ArtistHolder(context, screen, view);
        } else if (isMainLayout) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.holder_row_main, parent, false);
            return new ArtistHolder(context, screen, view);
        } else {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.holder_row_inner, parent, false);
            return new ArtistHolder(context, screen, view);
        }
    }
}
