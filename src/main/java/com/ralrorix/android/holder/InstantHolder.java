/*
 * Caches the views of an instant mix card so the feed's adapter can fill them without repeated
 * lookups.
 */
package com.ralrorix.android.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;

/**
 * Instant mix card of the For You feed: image, title, track summary and the WhatsApp, share and
 * download actions.
 */
public class InstantHolder extends RecyclerView.ViewHolder {

    public ImageView ivInstantImage;
    public TextView tvTitle;
    public TextView tvSubTitle;
    public LinearLayout containerWhatsapp;
    public LinearLayout containerShare;
    public LinearLayout containerDownload;

    /**
     * The inflated layout must carry all six ids. findViewById returns null for a missing id, and
     * that null surfaces only when the field is used. The ids match those of the album card.
     */
    public InstantHolder(View view) {
        super(view);
        ivInstantImage = view.findViewById(R.id.iv_main_image);
        tvTitle = view.findViewById(R.id.tv_title);
        tvSubTitle = view.findViewById(R.id.tv_sub_title);
        containerWhatsapp = view.findViewById(R.id.container_whatsapp);
        containerShare = view.findViewById(R.id.container_share);
        containerDownload = view.findViewById(R.id.container_download);
    }
}
