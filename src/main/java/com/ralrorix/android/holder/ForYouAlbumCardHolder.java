package com.ralrorix.android.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;

/**
 * Holds the views of the "Album for you" card: a main image over a blurred copy of it, a title,
 * a description and the WhatsApp, share and download actions. ForYouRowAdapter binds them.
 */
public class ForYouAlbumCardHolder extends RecyclerView.ViewHolder {

    public ImageView ivBgImage;
    public ImageView ivMainImage;
    public TextView tvTitle;
    public TextView tvDesc;
    public LinearLayout containerWhatsapp;
    public LinearLayout containerShare;
    public LinearLayout containerDownload;

    public ForYouAlbumCardHolder(View view) {
        super(view);
        ivBgImage = view.findViewById(R.id.iv_bg_image);
        ivMainImage = view.findViewById(R.id.iv_main_image);
        tvTitle = view.findViewById(R.id.tv_title);
        tvDesc = view.findViewById(R.id.tv_sub_title);
        containerWhatsapp = view.findViewById(R.id.container_whatsapp);
        containerShare = view.findViewById(R.id.container_share);
        containerDownload = view.findViewById(R.id.container_download);
    }
}
