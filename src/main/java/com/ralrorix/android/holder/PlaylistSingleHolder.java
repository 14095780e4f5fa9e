/*
 * Shows one playlist as a card with its name, song count, cover and a download button. The static
 * bind fills a given holder and sets its click listeners. When the playlist has tracks, bind must
 * get a context that is a BaseActivity, because the download path casts it.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.ToastHelper;

public class PlaylistSingleHolder extends RecyclerView.ViewHolder {

    TextView tvCardTitle;
    TextView tvCardSubtitle;
    ImageView ivCardImage;
    ImageView ivDownload;

    public PlaylistSingleHolder(View view) {
        super(view);
        tvCardTitle = view.findViewById(R.id.item_title);
        tvCardSubtitle = view.findViewById(R.id.item_sub_title);
        ivCardImage = view.findViewById(R.id.item_image);
        ivDownload = view.findViewById(R.id.iv_download_song);
    }

    public static void bind(Context context, PlaylistSingleHolder holder, Playlist item) {
        holder.tvCardTitle.setText(item.getPlName());
        // getQuantityString picks the plural form from the count and formats that same count into
        // it, so 1 and 12 give the singular and plural forms of R.plurals.song.
        holder.tvCardSubtitle.setText(context.getResources().getQuantityString(R.plurals.song, item.getSongCount(), item.getSongCount()));

        // Without an image URL nothing is loaded, and the view shows the default drawable.
        if (!TextUtils.isEmpty(item.getPlImage())) {
            GlideApp.with(context)
                    .load(item.getPlImage())
                    .placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square)
                    .into(holder.ivCardImage);
        } else {
            // Clearing cancels any Glide load still pending for this reused view, so an earlier
            // playlist's cover cannot replace the default drawable afterwards.
            GlideApp.with(context).clear(holder.ivCardImage);
            holder.ivCardImage.setImageResource(R.drawable.img_default_square);
        }

        holder.ivDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Download prefers tracks that are already loaded. Failing that, it fetches tracks
                // by the song id string, and with neither it only shows a toast.
                if (item.getPlTracks().size() > 0) {
                    OfflineHelper.startDownloadService((BaseActivity) context, item.getPlTracks());
                } else if (!TextUtils.isEmpty(item.getPlSongs())) {
                    Helper.fetchAndDownloadBySongIds(context, item.getPlSongs(), "Playlist", item.getId(), item);
                } else {
                    ToastHelper.showShort(context,"something went wrong");
                }
            }
        });

        holder.itemView.setOnClickListener(v -> {
        });

    }
}
