/*
 * Builds a row view holder that shows a titled section holding a vertical list of songs. create
 * inflates the shared row layout and passes on the caller's class simple name. The constructor
 * compares that name with OfflineTracksActivity to pick the layout: for it, side margins are
 * removed, the title and subtitle are shown and "show all" is hidden; for any other screen "show
 * all" is shown. One SongRowAdapter is built per holder and reused, and bind refills it with each
 * section's songs, titles and listener.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.OfflineTracksActivity;
import com.ralrorix.android.adapter.SongRowAdapter;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.interfaces.SongListener;
import com.ralrorix.android.utils.MyMethod;

import java.util.ArrayList;

public class SongsRegularHolder extends RecyclerView.ViewHolder {

    private TextView sectionTitleTV, sectionSubTitleTV;
    public TextView sectionShowAll;
    private RecyclerView mRecyclerView;
    private SongRowAdapter mTrackAdapter;
    private ArrayList<Song> mSongList = new ArrayList<>();

    private SongsRegularHolder(Context context, String simpleName, View itemView) {
        super(itemView);
        sectionTitleTV = this.itemView.findViewById(R.id.holder_row_title);
        sectionSubTitleTV = this.itemView.findViewById(R.id.holder_row_subtitle);
        sectionShowAll = this.itemView.findViewById(R.id.holder_row_more);

        mRecyclerView = this.itemView.findViewById(R.id.holder_row_recycler_view);
        // simpleName must be non-null, because equalsIgnoreCase is called on it.
        if (simpleName.equalsIgnoreCase(OfflineTracksActivity.class.getSimpleName())) {
            MyMethod.setMarginLeftRight(mRecyclerView, context, 0, 0);
            sectionTitleTV.setVisibility(View.VISIBLE);
            // The subtitle view may be missing from the inflated layout, so every use of it is
            // null-checked.
            if (sectionSubTitleTV != null)
                sectionSubTitleTV.setVisibility(View.VISIBLE);
            sectionShowAll.setVisibility(View.GONE);
        } else {
            sectionShowAll.setVisibility(View.VISIBLE);
        }
        // The adapter starts over mSongList, which is empty until bind clears it and fills it from
        // the caller's list.
        mTrackAdapter = new SongRowAdapter(context, mSongList, false);
        mTrackAdapter.setSimpleName(simpleName);
        mTrackAdapter.setRecyclerView(mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

        mRecyclerView.setAdapter(mTrackAdapter);

    }

    public static SongsRegularHolder create(ViewGroup parent, String simpleName) {
        View item = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_row_main, parent, false);
        return new SongsRegularHolder(parent.getContext(), simpleName, item);
    }

    public void bind(String title, String subTitle, ArrayList<Song> songList, SongListener listener) {
        mSongList.clear();
        mSongList.addAll(songList);
        sectionTitleTV.setText(title);
        // A null or empty subtitle hides the subtitle view, so a recycled holder never shows the
        // text from an earlier section.
        if (!TextUtils.isEmpty(subTitle) && sectionSubTitleTV != null) {
            sectionSubTitleTV.setText(subTitle);
            sectionSubTitleTV.setVisibility(View.VISIBLE);
        } else if (sectionSubTitleTV != null)
            sectionSubTitleTV.setVisibility(View.GONE);

        mTrackAdapter.setData(songList);
        mTrackAdapter.setSongListener(listener);
    }

}
