/*
 * Shows a section with a title, optional subtitle and "show all" label above a nested vertical
 * list of songs. The constructor compares screenName, ignoring case, with the simple class names
 * of known screens to set margins and visibility. It then creates a SongsTabAdapter over mSongList
 * and attaches it with a vertical LinearLayoutManager. create picks the layout, and bind refreshes
 * the texts and the song data on each bind.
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
import com.ralrorix.android.adapter.SongsTabAdapter;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.fragment.ArtistOverviewHomeFragment;
import com.ralrorix.android.fragment.ArtistOverviewTabFragment;
import com.ralrorix.android.fragment.DownloadsSongFragment;
import com.ralrorix.android.fragment.PublicPlaylistFragment;
import com.ralrorix.android.interfaces.SongListener;
import com.ralrorix.android.utils.MyMethod;

import java.util.ArrayList;

public class SongsHolder extends RecyclerView.ViewHolder {
    /**
     * Passed to the adapter at construction; bind clears and refills this same instance instead of
     * assigning a new list.
     */
    private ArrayList<Song> mSongList = new ArrayList<>();
    public TextView sectionShowAll;

    private RecyclerView mRecyclerView;
    private TextView sectionTitleTV;
    /**
     * May be null because not every inflated layout has the subtitle view, so each use is
     * null-checked.
     */
    private TextView sectionSubTitleTV;
    /**
     * Set to true only for OfflineTracksActivity; bind reads it to decide whether a non-empty
     * subtitle makes the view visible again.
     */
    private boolean mShowSubTitle;

    private SongsTabAdapter mTrackAdapter;

    private SongsHolder(Context context, String screenName, View view) {
        super(view);

        sectionTitleTV = view.findViewById(R.id.holder_row_title);
        sectionSubTitleTV = view.findViewById(R.id.holder_row_subtitle);
        sectionShowAll = view.findViewById(R.id.holder_row_more);
        mRecyclerView = view.findViewById(R.id.holder_row_recycler_view);

        // A screen name that matches none of the branches falls through to the last branch: zero
        // margins, title and "show all" visible, subtitle hidden.
        if (screenName.equalsIgnoreCase(ArtistOverviewHomeFragment.class.getSimpleName())) {
            MyMethod.setMarginLeftRight(mRecyclerView, context, 10, 10);
            sectionTitleTV.setVisibility(View.VISIBLE);
            if(null!=sectionSubTitleTV) sectionSubTitleTV.setVisibility(View.GONE);
            sectionShowAll.setVisibility(View.VISIBLE);
        } else if (screenName.equalsIgnoreCase(ArtistOverviewTabFragment.class.getSimpleName())) {
            sectionTitleTV.setVisibility(View.GONE);
            if(null!=sectionSubTitleTV) sectionSubTitleTV.setVisibility(View.GONE);
            sectionShowAll.setVisibility(View.GONE);
        }  else if (screenName.equalsIgnoreCase(DownloadsSongFragment.class.getSimpleName())) {
            MyMethod.setMarginLeftRight(mRecyclerView, context, 0, 0);
            sectionTitleTV.setVisibility(View.GONE);
            if(null!=sectionSubTitleTV) sectionSubTitleTV.setVisibility(View.GONE);
            sectionShowAll.setVisibility(View.GONE);
        } else if (screenName.equalsIgnoreCase(OfflineTracksActivity.class.getSimpleName())) {
            MyMethod.setMarginLeftRight(mRecyclerView, context, 0, 0);
            sectionTitleTV.setVisibility(View.VISIBLE);
            if(null!=sectionSubTitleTV) sectionSubTitleTV.setVisibility(View.VISIBLE);
            mShowSubTitle = true;
            sectionShowAll.setVisibility(View.GONE);
        } else {
            MyMethod.setMarginLeftRight(mRecyclerView, context, 0, 0);
            sectionTitleTV.setVisibility(View.VISIBLE);
            if(null!=sectionSubTitleTV) sectionSubTitleTV.setVisibility(View.GONE);
            sectionShowAll.setVisibility(View.VISIBLE);
        }

        // PublicPlaylistFragment passes false as the adapter's third argument and every other
        // screen passes true; the screen name is given for both of the last two arguments.
        if (screenName.equalsIgnoreCase(PublicPlaylistFragment.class.getSimpleName()))
            mTrackAdapter = new SongsTabAdapter(context, mSongList, false, mRecyclerView, screenName, screenName);
        else
            mTrackAdapter = new SongsTabAdapter(context, mSongList, true, mRecyclerView, screenName, screenName);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        mRecyclerView.setAdapter(mTrackAdapter);
    }

    /**
     * The artist home layout is chosen by screen name first, so isFullList only matters for other
     * screens.
     */
    public static SongsHolder create(ViewGroup parent, String screenName, boolean isFullList) {
        if (screenName.equalsIgnoreCase(ArtistOverviewHomeFragment.class.getSimpleName()))
            return new SongsHolder(parent.getContext(), screenName, LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_row_artist_home, parent, false));
        else if (isFullList)
            return new SongsHolder(parent.getContext(), screenName, LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_row_main, parent, false));
        else
            return new SongsHolder(parent.getContext(), screenName, LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_row_inner, parent, false));
    }

    /**
     * The title is set on every bind, even when the constructor hid the title view.
     */
    public void bind(String sectionTitle, String sectionSubTitle, ArrayList<Song> sectionList, SongListener listener) {
        this.mSongList.clear();
        this.mSongList.addAll(sectionList);

        sectionTitleTV.setText(sectionTitle);
        // A non-empty subtitle sets text and shows the view again on screens that display
        // subtitles. An empty one hides the view.
        if (!TextUtils.isEmpty(sectionSubTitle)) {
            if(null!=sectionSubTitleTV) {
                sectionSubTitleTV.setText(sectionSubTitle);
                if (mShowSubTitle) sectionSubTitleTV.setVisibility(View.VISIBLE);
            }
        } else {
            if(null!=sectionSubTitleTV) sectionSubTitleTV.setVisibility(View.GONE);
        }
        // The adapter receives the caller's list directly, while mSongList holds its own copy of
        // the same songs.
        mTrackAdapter.setData(sectionList);
    }
}
