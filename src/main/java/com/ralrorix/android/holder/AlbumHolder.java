/*
 * Provides a row that shows a list of albums inside a larger RecyclerView, with a title, a
 * show-all link and a subtitle. create picks the row layout from the screen name, and the
 * constructor uses the same name to decide which header views show and whether the inner list is a
 * horizontal strip or a two-column grid. Screen names are compared case-insensitively with
 * fragment simple names. The holder builds its own AlbumAdapter over mAlbumList and the outer
 * RecyclerView; it never fills the list itself.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.AlbumAdapter;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.fragment.ArtistOverviewHomeFragment;
import com.ralrorix.android.fragment.ArtistOverviewTabFragment;
import com.ralrorix.android.fragment.DownloadsAlbumFragment;
import com.ralrorix.android.fragment.DownloadsHomeFragment;
import com.ralrorix.android.fragment.MusicHomeFragment;
import com.ralrorix.android.widget.RecyclerView.EqualSpacingItemDecoration;

import java.util.ArrayList;

public class AlbumHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV, sectionShowAll, sectionSubTitle;
    private RecyclerView albumsRecyclerView;
    public AlbumAdapter mAlbumAdapter;
    public ArrayList<Album> mAlbumList = new ArrayList<>();
    public ImageView btnPlay;

    /**
     * screen must be non-null, since each branch calls equalsIgnoreCase on it; a name matching no
     * branch gets the default horizontal setup.
     */
    public AlbumHolder(Context context, String screen, RecyclerView activityRecyclerView, View itemView) {
        super(itemView);

        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionShowAll = itemView.findViewById(R.id.holder_row_more);
        sectionSubTitle = itemView.findViewById(R.id.holder_row_subtitle);
        albumsRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);
        btnPlay = itemView.findViewById(R.id.iv_play);

        // Built up front but used only by the horizontal branches, which switch it from its
        // default vertical orientation.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        // The download album screen gets a two-column grid; the subtitle is GONE, so it takes no
        // space.
        if (screen.equalsIgnoreCase(DownloadsAlbumFragment.class.getSimpleName())) {
            sectionShowAll.setVisibility(View.VISIBLE);
            sectionTitleTV.setVisibility(View.VISIBLE);
            sectionSubTitle.setVisibility(View.GONE);
            albumsRecyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        } else if (screen.equalsIgnoreCase(DownloadsHomeFragment.class.getSimpleName())) {
            sectionShowAll.setVisibility(View.VISIBLE);
            sectionTitleTV.setVisibility(View.VISIBLE);
            sectionSubTitle.setVisibility(View.GONE);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            albumsRecyclerView.setLayoutManager(linearLayoutManager);
        } else if (screen.equalsIgnoreCase(ArtistOverviewTabFragment.class.getSimpleName())) {
            // The artist tab screen shows only the grid: title, show-all, subtitle and play button
            // are GONE, and margin_medium spacing is added around the two columns.
            sectionShowAll.setVisibility(View.GONE);
            sectionTitleTV.setVisibility(View.GONE);
            sectionSubTitle.setVisibility(View.GONE);
            btnPlay.setVisibility(View.GONE);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
            EqualSpacingItemDecoration equalSpacingItemDecoration = new EqualSpacingItemDecoration(2, context.getResources().getDimensionPixelSize(R.dimen.margin_medium), true);
            albumsRecyclerView.addItemDecoration(equalSpacingItemDecoration);
            albumsRecyclerView.setLayoutManager(gridLayoutManager);
        } else if (screen.equalsIgnoreCase(MusicHomeFragment.class.getSimpleName())) {
            sectionShowAll.setVisibility(View.VISIBLE);
            sectionTitleTV.setVisibility(View.VISIBLE);
            sectionSubTitle.setVisibility(View.VISIBLE);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            albumsRecyclerView.setLayoutManager(linearLayoutManager);
        } else {
            sectionShowAll.setVisibility(View.VISIBLE);
            sectionTitleTV.setVisibility(View.VISIBLE);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            albumsRecyclerView.setLayoutManager(linearLayoutManager);
        }

        // The adapter gets the list object this holder exposes as mAlbumList, the outer
        // RecyclerView and a null third argument.
        mAlbumAdapter = new AlbumAdapter(context, screen, null, mAlbumList, activityRecyclerView);
        albumsRecyclerView.setAdapter(mAlbumAdapter);
    }

    /**
     * The artist home screen gets holder_row_artist_home, the download album screen
     * holder_row_recycler_view, and every other screen holder_row_main. The artist home name
     * matches no constructor branch, so it falls into the default horizontal setup. Inflation uses
     * the given context, and the view is not attached, as RecyclerView adds rows itself.
     */
    public static AlbumHolder create(Context context, RecyclerView activityRecyclerView, String screen, ViewGroup parent) {
        if (screen.equalsIgnoreCase(ArtistOverviewHomeFragment.class.getSimpleName())) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.holder_row_artist_home, parent, false);
            return new AlbumHolder(context, screen, activityRecyclerView, view);
        } else if (screen.equalsIgnoreCase(DownloadsAlbumFragment.class.getSimpleName())) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.holder_row_recycler_view, parent, false);
            return new AlbumHolder(context, screen, activityRecyclerView, view);
        } else {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.holder_row_main, parent, false);
            return new AlbumHolder(context, screen, activityRecyclerView, view);
        }
    }
}
