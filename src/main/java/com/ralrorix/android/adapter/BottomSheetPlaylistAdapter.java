/*
 * Shows playlists in a bottom sheet, with one row per playlist holding its decoded name, song
 * count, cover image and a pin marker for the pinned playlist. Taps and long presses are passed,
 * as the bound position, to the OnItemClick given at construction, and the caller decides what
 * they do.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.PreferenceManager;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class BottomSheetPlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<Playlist> list;
    OnItemClick mOnItemClick;

    public BottomSheetPlaylistAdapter(Context context, ArrayList<Playlist> list, OnItemClick onItemClick) {
        this.mContext = context;
        this.list = list;
        this.mOnItemClick = onItemClick;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_bottom_sheet_playlists, parent, false);
        return new ItemViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (position != RecyclerView.NO_POSITION) {
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

                Playlist playlist = list.get(position);
                try {
                    // Names may arrive URL-encoded, so "My+Mix%21" is shown as "My Mix!". If
                    // decoding throws, the raw name is shown instead.
                    itemViewHolder.tvPlaylistName.setText(URLDecoder.decode(playlist.getPlName(), "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    itemViewHolder.tvPlaylistName.setText(playlist.getPlName());
                }

                // Only the playlist whose id equals the stored pinned id shows the pin. INVISIBLE
                // rather than GONE keeps the row layout the same either way.
                if (PreferenceManager.getPinnedPlaylist().equals(playlist.getId())) {
                    itemViewHolder.imgPinPlaylist.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.imgPinPlaylist.setVisibility(View.INVISIBLE);
                }

                // The count is shown only when positive. getQuantityString picks the plural form,
                // so a count of 1 uses the singular of R.plurals.song and 5 uses the plural.
                if (playlist.getSongCount() > 0) {
                    itemViewHolder.tvPlaylistCount.setVisibility(View.VISIBLE);
                    itemViewHolder.tvPlaylistCount.setText(mContext.getResources().getQuantityString(R.plurals.song, playlist.getSongCount(), playlist.getSongCount()));
                } else
                    itemViewHolder.tvPlaylistCount.setVisibility(View.GONE);

                // Applies the same /300/ and /450/ to /150/ rewrite. With no image, any pending
                // Glide load on this recycled view is cleared before the default drawable is set,
                // so an earlier row's load cannot overwrite it.
                if (!TextUtils.isEmpty(playlist.getPlImage())) {
                    final String playListImageUrl = playlist.getPlImage()
                            .replace("/300/", "/150/")
                            .replace("/450/", "/150/");
                    GlideApp.with(mContext).load(playListImageUrl).error(R.drawable.img_default_square)
                            .into(itemViewHolder.ivCreatePlaylist);
                } else {
                    GlideApp.with(mContext).clear(itemViewHolder.ivCreatePlaylist);
                    itemViewHolder.ivCreatePlaylist.setImageResource(R.drawable.img_default_square);
                }

                // Each bind replaces these listeners, and they report the position captured at
                // bind time.
                itemViewHolder.itemView.setOnClickListener(view -> mOnItemClick.onClick(position));

                itemViewHolder.itemView.setOnLongClickListener(view -> {
                    mOnItemClick.onLongClick(position);
                    return true;
                });
            }
        }
    }


    @Override
    public int getItemCount() {
        return list.size();
    }


    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivCreatePlaylist;
        private TextView tvPlaylistName, tvPlaylistCount;
        private ImageView imgPinPlaylist;

        public ItemViewHolder(View itemView) {
            super(itemView);
            ivCreatePlaylist = itemView.findViewById(R.id.iv_playlist);
            tvPlaylistName = itemView.findViewById(R.id.tv_playlist_name);
            tvPlaylistCount = itemView.findViewById(R.id.tv_playlist_count);
            imgPinPlaylist = itemView.findViewById(R.id.img_pin_playlist);
        }
    }

    /**
     * Implemented by the host; the positions it receives index into the list given to the
     * constructor.
     */
    public interface OnItemClick {
        void onClick(int position);

        void onLongClick(int position);
    }
}
