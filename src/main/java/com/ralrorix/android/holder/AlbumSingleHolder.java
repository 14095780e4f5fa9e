/*
 * Binds one album card: title, a pluralised song count, cover art loaded with Glide, and a
 * download button. The constructor only looks up the views; the static bind fills a given holder
 * from an Album and replaces its click listeners, so each call leaves the card tied to the album
 * passed last.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Helper;

public class AlbumSingleHolder extends RecyclerView.ViewHolder {

    TextView tvCardTitle;
    TextView tvCardSubtitle;
    ImageView ivCardImage;
    ImageView ivDownload;

    public AlbumSingleHolder(View itemView) {
        super(itemView);
        tvCardTitle = itemView.findViewById(R.id.item_title);
        tvCardSubtitle = itemView.findViewById(R.id.item_sub_title);
        ivCardImage = itemView.findViewById(R.id.item_image);
        ivDownload = itemView.findViewById(R.id.iv_download_song);
    }

    /**
     * getQuantityString picks the plural form from the count and formats the count into it, so a
     * count of 1 and a count of 12 get different forms of R.plurals.song.
     */
    public static void bind(Context context, AlbumSingleHolder holder, final Album album) {
        //Set data to the views
        holder.tvCardTitle.setText(album.getAlbumTitle());
        // The subtitle is set only for a positive count; otherwise it is cleared.
        if (album.getSongCount() > 0)
            holder.tvCardSubtitle.setText(context.getResources().getQuantityString(R.plurals.song, album.getSongCount(), album.getSongCount()));
        else
            holder.tvCardSubtitle.setText("");

        // Glide is skipped when there is no art URL, and the image view shows the default drawable.
        if (!TextUtils.isEmpty(album.getAlbumArt())) {
            GlideApp.with(context)
                    .load(album.getAlbumArt())
                    .placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square)
                    .into(holder.ivCardImage);
        } else {
            // Clearing cancels any load still running for an album this recycled view showed
            // before; when it finished, it could replace the default image.
            GlideApp.with(context).clear(holder.ivCardImage);
            holder.ivCardImage.setImageResource(R.drawable.img_default_square);
        }

        //On download button clicked
        holder.ivDownload.setOnClickListener(v -> {
            Helper.fetchAndDownloadByAlbumId(context, album.getAlbumId());
        });

        holder.itemView.setOnClickListener(v -> {

        });
    }
}
