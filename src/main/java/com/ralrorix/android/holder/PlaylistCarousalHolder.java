/*
 * Holds a horizontal playlist row whose title is always "Playlists" and whose show-all control is
 * hidden. The constructor wires a PlaylistDetailsAdapter to the inner list, and playlist data
 * arrives through the public adapter. There is no create factory, so callers inflate the row and
 * pass in the view.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.FriendsProfileActivity;
import com.ralrorix.android.adapter.PlaylistDetailsAdapter;
import com.ralrorix.android.data.Playlist;

import java.util.ArrayList;

public class PlaylistCarousalHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    public TextView sectionShowAll;
    private RecyclerView mRecyclerView;
    private ArrayList<Playlist> mPlaylists = new ArrayList<>();
    public PlaylistDetailsAdapter mPlaylistDetailsAdapter;

    public PlaylistCarousalHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        // The title is set once in the constructor, so every row of this type shows the same text.
        sectionTitleTV.setText("Playlists");
        sectionShowAll = itemView.findViewById(R.id.holder_row_more);
        // INVISIBLE keeps the title row's layout the same as rows that show the control.
        sectionShowAll.setVisibility(View.INVISIBLE);
        mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        // The adapter is tagged with FriendsProfileActivity's simple class name and gets null as
        // its fourth argument, as written.
        mPlaylistDetailsAdapter = new PlaylistDetailsAdapter(context, FriendsProfileActivity.class.getSimpleName(),
                mPlaylists, null, mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        mRecyclerView.setAdapter(mPlaylistDetailsAdapter);
    }

}
