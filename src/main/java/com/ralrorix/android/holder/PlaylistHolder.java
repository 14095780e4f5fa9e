/*
 * Holds a titled section that lists playlists vertically in a nested RecyclerView. The constructor
 * builds a PlaylistDetailsAdapter around an empty list owned by the holder. It exposes the title,
 * the show-all view and the adapter so the owner can fill the section.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.SearchActivity;
import com.ralrorix.android.adapter.PlaylistDetailsAdapter;
import com.ralrorix.android.data.Playlist;

import java.util.ArrayList;

public class PlaylistHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    public TextView sectionShowAll;
    private RecyclerView mRecyclerView;
    public PlaylistDetailsAdapter mPlaylistDetailsAdapter;

    private ArrayList<Playlist> mPlaylists = new ArrayList<>();

    public PlaylistHolder(Context context, View view) {
        super(view);
        sectionTitleTV = view.findViewById(R.id.holder_row_title);
        sectionShowAll = view.findViewById(R.id.holder_row_more);
        mRecyclerView = view.findViewById(R.id.holder_row_recycler_view);
        // The adapter is always tagged with SearchActivity's simple class name and given null as
        // its fourth argument, whatever screen hosts the holder.
        mPlaylistDetailsAdapter = new PlaylistDetailsAdapter(context, SearchActivity.class.getSimpleName(), mPlaylists, null, mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mPlaylistDetailsAdapter);
    }
}
