/*
 * Holds a titled row with a horizontal list of offline playlists. The constructor wires an
 * OfflinePlaylistAdapter to the inner RecyclerView, and create inflates the shared row layout.
 * Playlists reach the list through the public adapter, since this class defines no bind method.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.OfflinePlaylistAdapter;
import com.ralrorix.android.data.Playlist;

import java.util.ArrayList;

public class OfflinePlaylistHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    public TextView sectionShowAll;
    private RecyclerView mRecyclerView;
    /**
     * The adapter is built around this list, which starts empty. Outside code uses
     * mOfflinePlaylistAdapter to change what is shown.
     */
    private ArrayList<Playlist> mPlaylists = new ArrayList<>();
    public OfflinePlaylistAdapter mOfflinePlaylistAdapter;

    public OfflinePlaylistHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionShowAll = itemView.findViewById(R.id.holder_row_more);
        mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        mOfflinePlaylistAdapter = new OfflinePlaylistAdapter(context, mPlaylists);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        mRecyclerView.setAdapter(mOfflinePlaylistAdapter);
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches item views itself.
     */
    public static OfflinePlaylistHolder create(Context context, ViewGroup parent) {
        return new OfflinePlaylistHolder(
                context,
                LayoutInflater.from(context)
                        .inflate(R.layout.holder_row_main, parent, false));
    }

}
