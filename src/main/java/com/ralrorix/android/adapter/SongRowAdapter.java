/*
 * Binds a list of Song items into a RecyclerView and picks a view type for each row from the
 * song's type string, so ad items get an ad holder and every other item gets a song row holder.
 * Tapping a row's icon goes through the built-in SongListener, which logs an event for trending
 * lists and adds the song to the playback queue. Binding reads the flags, playlist and listener
 * each time, so setters take effect on the next bind. When a RecyclerView has been handed over,
 * binding also adjusts its bottom padding around the last row.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.ArtistOverviewHomeActivity;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.holder.AdViewLargeDynamicHolder;
import com.ralrorix.android.holder.SongRowHolder;
import com.ralrorix.android.interfaces.SongListener;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.PlaybackHelper;

import java.util.ArrayList;

public class SongRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Passed to holder creation and to every bind, and controls whether icon taps log the trending
     * event.
     */
    private boolean isTrending = false;
    private boolean isExploreTrending = false;
    private Context mContext;
    private ArrayList<Song> mSongList;
    /**
     * Compared without regard to case against ArtistOverviewHomeActivity's simple name. When they
     * match, the bottom padding is left alone; the empty default never matches, so padding is
     * adjusted.
     */
    private String simpleName = "";
    private boolean showAlbumArt = true;
    private boolean showPlayAnimation = false;
    private SparseBooleanArray mSelectedSongs = new SparseBooleanArray();

    private RecyclerView mRecyclerView;
    private static final int AD_LARGE_DYNAMIC = 1;
    private static final int SONG_FEED = 2;

    /**
     * Default listener, replaced by setSongListener. Its long-click handler does nothing.
     */
    private SongListener mSongListener = new SongListener() {
        @Override
        public void onSongRowLongClicked(int position) {

        }

        @Override
        public void onIconClicked(int position, Song song) {

            if(isTrending){
                EventHelper.logFBEvent("RALRORIX_HOME_TRENDING_CLICKED", song.getSongId());
            }

            PlaybackHelper.insertSongToQueue(song, true);
        }

    };

    public SongRowAdapter(Context context, ArrayList<Song> songData, boolean isTrending) {
        this.mContext = context;
        this.mSongList = songData;
        this.isTrending = isTrending;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the value returned by getItemViewType for this position.
        if(viewType == AD_LARGE_DYNAMIC){
            return AdViewLargeDynamicHolder.create(mContext , parent);
        }

        // Reached for SONG_FEED and for any other view type.
        return SongRowHolder.create(parent, isTrending);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // -1 is RecyclerView.NO_POSITION.
        if(position == -1) return;

        // Any exception thrown while binding, such as an index past the end of the list, is
        // printed and the holder keeps whatever it showed before.
        try {
            Song song = mSongList.get(position);

            // Leave room below the last row for the player peek area
            if(!simpleName.equalsIgnoreCase(ArtistOverviewHomeActivity.class.getSimpleName()) && mRecyclerView != null){
                // Binding the last row adds the peek height, and binding any other row resets it
                // to zero only while the last row is not shown.
                if(position == mSongList.size()-1){

                    mRecyclerView.setPadding(0,0,0,
                            mContext.getResources()
                                    .getDimensionPixelSize(R.dimen.bottom_sheet_player_peek_height));
                }else if(mRecyclerView.findViewHolderForAdapterPosition(mSongList.size()-1) == null){
                    mRecyclerView.setPadding(0,0,0, 0);
                }

            }

            // Ad holders get no song data from this adapter.
            if (holder.getItemViewType() != AD_LARGE_DYNAMIC) {

                SongRowHolder songHolder = ((SongRowHolder) holder);
                songHolder.setData(mContext, mSongListener, position, song, showAlbumArt, showPlayAnimation, isTrending, isExploreTrending, mSongList);
                // mPlayListData starts as an empty Playlist, so rows have playlist data even if
                // setPlayListData is never called.
                songHolder.setPlaylistData(mPlayListData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes when it moves to another
        // position.
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        try {
            Song song = mSongList.get(position);

            // A null or empty song type gives SONG_FEED. The match ignores case, so
            // "ad_large_dynamic" also yields AD_LARGE_DYNAMIC.
            if (!TextUtils.isEmpty(song.getSongType()) && song.getSongType().equalsIgnoreCase("AD_LARGE_DYNAMIC")) {
                return AD_LARGE_DYNAMIC;
            } else {
                return SONG_FEED;
            }
        } catch (Exception e) {
            // If reading the song fails, for example because the position is out of range, the row
            // is treated as a song.
            return SONG_FEED;
        }
    }

    @Override
    public int getItemCount() {
        return mSongList.size();
    }

    public void setShowAlbumArt(boolean showAlbumArt) {
        this.showAlbumArt = showAlbumArt;
    }

    /**
     * Despite its name, this method sets the flag rather than reading it, and the flag is passed
     * to every row bind.
     */
    public void isExploreTrending(boolean exploreTrending) {
        isExploreTrending = exploreTrending;
    }

    public void setShowPlayAnimation(boolean showPlayAnimation) {
        this.showPlayAnimation = showPlayAnimation;
    }

    public void setData(ArrayList<Song> songData) {
        // Passing the same list instance sends no notification, so edits made in place need their
        // own notify call. A new list is reported as a changed data set.
        if (mSongList != songData) {
            mSongList = songData;
            notifyDataSetChanged();
        }
    }

    private Playlist mPlayListData = new Playlist();

    public void setPlayListData(Playlist playListData) {
        mPlayListData = playListData;
    }

    /**
     * Required for the bottom padding step in onBindViewHolder. Without it that step is skipped.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    public void setSongListener(SongListener songListener) {
        mSongListener = songListener;
    }

    /**
     * Pass ArtistOverviewHomeActivity's simple name to turn off the padding adjustment.
     */
    public void setSimpleName(String adapterClassName) {
        simpleName = adapterClassName;
    }

}
