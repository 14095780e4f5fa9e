package com.ralrorix.android.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;

/**
 * Dismissable info card of the For You feed: title, sub title, an image, an action button and a
 * close button.
 */
public class ForYouInfoCardHolder extends RecyclerView.ViewHolder {

    public TextView infoTitle;
    public TextView infoSubTitle;
    public ImageView ivAlbumImage;
    public ImageView btnClose;
    public TextView btnInfoClick;

    public ForYouInfoCardHolder(View view) {
        super(view);
        infoTitle = view.findViewById(R.id.tv_title);
        infoSubTitle = view.findViewById(R.id.tv_sub_title);
        ivAlbumImage = view.findViewById(R.id.iv_album_image);
        btnClose = view.findViewById(R.id.btn_close);
        btnInfoClick = view.findViewById(R.id.btn_info_click);
    }
}
