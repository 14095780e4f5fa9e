package com.ralrorix.android.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.AlbumAdapter;
import com.ralrorix.android.data.Album;

import java.util.ArrayList;

/**
 * Section row of new album releases scrolling sideways, with title, sub title, "show all" and a
 * shuffle-play button. AlbumAdapter draws the albums with its "newrelease" layout.
 */
public class AlbumNewReleaseHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV, sectionShowAll, sectionSubTitle;
    public ImageView btnPlay;
    private RecyclerView albumsRecyclerView;
    public AlbumAdapter mAlbumAdapter;
    private ArrayList<Album> mAlbumList = new ArrayList<>();

    /**
     * As in AlbumHolder, the album adapter is handed the screen's own RecyclerView.
     */
    public AlbumNewReleaseHolder(Context context, RecyclerView activityRecyclerView, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionShowAll = itemView.findViewById(R.id.holder_row_more);
        sectionSubTitle = itemView.findViewById(R.id.holder_row_subtitle);
        albumsRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);
        btnPlay = itemView.findViewById(R.id.iv_play);

        albumsRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        mAlbumAdapter = new AlbumAdapter(context, "newrelease", null, mAlbumList, activityRecyclerView);
        albumsRecyclerView.setAdapter(mAlbumAdapter);
    }

    /**
     * The screen name is not used: new releases look the same on every screen.
     */
    public static AlbumNewReleaseHolder create(Context context, RecyclerView activityRecyclerView, String screen, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.holder_row_main, parent, false);
        return new AlbumNewReleaseHolder(context, activityRecyclerView, view);
    }
}
