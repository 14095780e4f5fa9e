/*
 * Gives callers direct access to the views of an artist header row. The constructor only looks
 * them up; all text, images and click handling are set from outside through the public fields.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ArtistHeaderHolder extends RecyclerView.ViewHolder {

    public TextView tvArtistTitle, tvArtistSubTitle, tvArtistDesc, tvListen, tvShare;
    public ImageView ivMore, ivFavorite;
    public CircleImageView ivArtistImage;

    /**
     * The passed view must contain each looked-up id, or that field stays null.
     */
    public ArtistHeaderHolder(Context context, View itemView, String screen) {
        super(itemView);

        ivArtistImage = itemView.findViewById(R.id.iv_artist_image);
        tvArtistTitle = itemView.findViewById(R.id.tv_artist_title);
        tvArtistSubTitle = itemView.findViewById(R.id.tv_artist_subtitle);
        tvArtistDesc = itemView.findViewById(R.id.tv_artist_desc);
        tvListen = itemView.findViewById(R.id.tv_listen);
        tvShare = itemView.findViewById(R.id.tv_share);
        ivMore = itemView.findViewById(R.id.iv_more);
        ivFavorite = itemView.findViewById(R.id.iv_artist_favorite);
    }
}
