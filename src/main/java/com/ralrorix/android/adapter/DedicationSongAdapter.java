/*
 * Shows a list of songs as rows with a thumbnail, title and album name, and reacts to taps on
 * those rows. In add mode, a row tap is reported to a DedicationsListener. Otherwise a tap opens
 * ChooseBackGroundActivity with that song. A scroll listener asks an OnLoadMoreListener for more
 * items when the end of the list comes near. It then waits until the caller calls setLoaded before
 * it can ask again. The row whose song id matches selectedSongId shows the add-song label, and
 * every other row hides it.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.ChooseBackGroundActivity;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.interfaces.OnLoadMoreListener;
import com.ralrorix.android.playback.MediaSeekBar;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.tooltip.Tooltip;
import com.ralrorix.android.utils.Helper;

import java.util.ArrayList;

public class DedicationSongAdapter extends RecyclerView.Adapter {
    private OnLoadMoreListener onLoadMoreListener;
    private ArrayList<Song> dedicationSongsList;
    Context mContext;

    private DedicationsListener mDedicationsListener;
    /**
     * Compared case-insensitively with each bound song's id to decide which row shows tvAddSong;
     * updateAddSongLay changes it.
     */
    private String selectedSongId = "0";
    private String simpleName;
    private boolean addSong;
    private SparseBooleanArray selectedItemPos;

    private int lastVisibleItem;
    /**
     * Becomes true as soon as a load-more is triggered and stays true until setLoaded, so each
     * batch triggers onLoadMore once rather than on every scroll event.
     */
    private boolean loading = false;
    private int totalItemCount = 0;
    /**
     * Example: with 30 items, loading starts once the last visible position reaches 20, because 30
     * <= 20 + 10.
     */
    private int visibleThreshold = 10;

    public DedicationSongAdapter(Context context, ArrayList<Song> dedicationList, RecyclerView recyclerView,
                                 DedicationsListener mDedicationsListener, String simpleName, boolean addDedicationFrag) {
        this.dedicationSongsList = dedicationList;
        this.mContext = context;
        this.mDedicationsListener = mDedicationsListener;
        this.simpleName = simpleName;
        this.addSong = addDedicationFrag;
        selectedItemPos = new SparseBooleanArray();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = recyclerView.getLayoutManager().getItemCount();
                // The recycler view must use a LinearLayoutManager or a subclass of it, because
                // this cast throws otherwise.
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    // Set even when no listener is registered, so a listener added later only
                    // fires after setLoaded resets the flag.
                    loading = true;
                }
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dedication_song_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder mHolder = (ItemViewHolder) holder;
        Song data = dedicationSongsList.get(position);
        if (addSong) {
            // Runs on every bind in add mode, so each row bound or rebound in that mode requests a
            // tooltip on its preview icon.
            Helper.showTooltip(mContext, mHolder.ivMore, "Tap here to preview the track", Tooltip.Gravity.BOTTOM);
        }

        // A null or empty thumbnail skips the network load and shows the default square image
        // directly.
        if (TextUtils.isEmpty(data.getAlbumThumb())) {
            GlideApp.with(mContext)
                    .load(R.drawable.img_default_square)
                    .into(mHolder.img);
        } else {
            GlideApp.with(mContext)
                    .load(data.getAlbumThumb())
                    .placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square)
                    .into(mHolder.img);
        }
        mHolder.img.setVisibility(View.VISIBLE);

        mHolder.title.setText(data.getSongTitle());
        mHolder.subtitle.setText(data.getAlbumName());
        mHolder.tvAddSong.setOnClickListener(v -> {
            // The position is read when the click happens, not when the row was bound, so it
            // follows rows that have moved since binding.
            mDedicationsListener.OnDedicationClicked(holder.itemView, holder.getAdapterPosition());
        });

        mHolder.ivDedicateSong.setOnClickListener(v -> {
            // Forwards to the row's own click handler, so tapping this icon behaves like tapping
            // the row.
            holder.itemView.performClick();
        });

        mHolder.ivMore.setOnClickListener(v -> {
            // Opens the song info carousel with the whole adapter list and the tapped position,
            // plus a new empty list.
            Helper.navigateSongInfoCarousal(mContext, new ArrayList<>(), dedicationSongsList, holder.getAdapterPosition());
        });
        mHolder.img.setOnClickListener((v) -> {
            holder.itemView.performClick();

        });
        // Add mode reports the tap to the listener; otherwise the bound song is passed under the
        // "song" extra to the background chooser.
        mHolder.itemView.setOnClickListener((v) -> {
            if (addSong) {
                mDedicationsListener.OnDedicationClicked(holder.itemView, holder.getAdapterPosition());

            } else {
                Intent intent = new Intent(mContext, ChooseBackGroundActivity.class);
                intent.putExtra("song", data);
                mContext.startActivity(intent);
            }
        });

        // Both branches set visibility because recycled holders keep the state of the row they
        // last showed; getSongId must not return null here.
        if (data.getSongId().equalsIgnoreCase(selectedSongId)) {
            mHolder.tvAddSong.setVisibility(View.VISIBLE);
        } else {
            mHolder.tvAddSong.setVisibility(View.GONE);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView img;
        ImageView ivDedicateSong, ivMore;
        TextView title, subtitle, tvAddSong;
        MediaSeekBar progressSongPreview;

        public ItemViewHolder(View v) {
            super(v);
            img = v.findViewById(R.id.adapter_dedication_image);
            title = v.findViewById(R.id.adapter_dedication_title);
            subtitle = v.findViewById(R.id.adapter_dedication_subtitle);
            ivDedicateSong = v.findViewById(R.id.iv_dedicate);
            ivMore = v.findViewById(R.id.iv_more);
            progressSongPreview = v.findViewById(R.id.progress_song_preview);
            tvAddSong = v.findViewById(R.id.tv_add_song);
        }
    }

    public void updateSeekBar(Context context, boolean playingCurrently, long state, long currentStreamPosition) {
    }

    public void setData(ArrayList<Song> dataList) {
        // Passing the same list reference notifies nothing; a new list is reported as a changed
        // data set.
        if (this.dedicationSongsList != dataList) {
            this.dedicationSongsList = dataList;
            notifyDataSetChanged();
        }
    }


    public interface DedicationsListener {
        void OnDedicationClicked(View view, int pos);

        void OnSongPreviewClicked(View view, int pos);
    }

    @Override
    public int getItemCount() {
        return dedicationSongsList.size();
    }

    /**
     * The caller must call this after new items arrive, or the scroll listener never triggers
     * another load.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Stores the chosen song's id and rebinds every row, so the previously selected row hides its
     * label and the new one shows it.
     */
    private void updateAddSongLay(int position, ItemViewHolder holder, Song song) {


        selectedSongId = song.getSongId();
        notifyDataSetChanged();
    }
}
