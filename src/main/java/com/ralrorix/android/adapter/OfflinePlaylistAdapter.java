/*
 * Lists offline playlists, each with its cover image, playlist name and owner name. Tapping a row
 * opens the content detail screen with the playlist and its id, name and image in a bundle. On
 * Lollipop and later, when the playlist has an id, the cover becomes a shared-element transition
 * keyed by that id.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.ContentDetailActivity;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.IntentHelper;

import java.util.ArrayList;

public class OfflinePlaylistAdapter extends RecyclerView.Adapter {

    /**
     * Kept from the constructor and used for Glide requests and screen launches.
     */
    private Context mContext;
    private ArrayList<Playlist> mDataList;

    public OfflinePlaylistAdapter(Context context, ArrayList<Playlist> data) {
        this.mContext = context;
        this.mDataList = data;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates the album row layout, which this adapter reuses for playlists.
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_album, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ItemViewHolder.
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

        Playlist data = mDataList.get(position);


        // An empty image URL still goes through Glide with the default drawable, so a request left
        // on a recycled view is replaced rather than finishing later.
        if (!TextUtils.isEmpty(data.getPlImage())) {
            GlideApp.with(mContext)
                    .load(data.getPlImage())
                    .placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square)
                    .into(itemViewHolder.ivAlbumArt);
        } else {
            GlideApp.with(mContext)
                    .load(R.drawable.img_default_square)
                    .placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square)
                    .into(itemViewHolder.ivAlbumArt);
        }

        itemViewHolder.tvAlbumTitle.setText(data.getPlName());
        itemViewHolder.tvAlbumSubTitle.setText(data.getPlUserName());

        // The listener captures this bind's playlist, so it is reset on every bind.
        itemViewHolder.itemView.setOnClickListener(v -> {
            openPlaylistScreen(itemViewHolder, data);
        });
    }

    protected static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvAlbumTitle;
        TextView tvAlbumSubTitle;
        ImageView ivAlbumArt;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvAlbumTitle = (TextView) itemView.findViewById(R.id.adapter_album_title);
            tvAlbumSubTitle = (TextView) itemView.findViewById(R.id.adapter_album_music);
            ivAlbumArt = (ImageView) itemView.findViewById(R.id.adapter_album_image);
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list both report zero items.
        return (mDataList != null && mDataList.size() > 0) ? mDataList.size() : 0;
    }

    /**
     * Only a different list reference notifies, and the whole data set is reported as changed.
     */
    public void setData(ArrayList data) {
        if (mDataList != data) {
            mDataList = data;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Both "from" and "playlist_id" carry the playlist id. "load" and "content_origin" tell the
     * detail screen that the playlist was opened from the offline home.
     */
    private void openPlaylistScreen(ItemViewHolder itemViewHolder, Playlist data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", data.getId());
        bundle.putString("load", "public_playlist_offline");
        bundle.putParcelable("data", data);
        bundle.putString("playlist_id", data.getId());
        bundle.putString("playlist_title", data.getPlName());
        bundle.putString("playlist_image", data.getPlImage());
        bundle.putString("content_origin", "OfflineHome");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String playlistId = data.getId();
            if (!TextUtils.isEmpty(playlistId)) {
                // The transition name on the cover equals the id passed to the launch call, which
                // links the cover to the detail screen's image.
                itemViewHolder.ivAlbumArt.setTransitionName((playlistId));
                IntentHelper.launchWithTransition(mContext, ContentDetailActivity.class, bundle, false, itemViewHolder.ivAlbumArt, playlistId);
            } else {
                // Without an id there is no transition name to share, so the screen opens with a
                // plain launch.
                IntentHelper.launch(mContext, ContentDetailActivity.class, bundle);
            }
        } else {
            IntentHelper.launch(mContext, ContentDetailActivity.class, bundle);
        }

    }


}
