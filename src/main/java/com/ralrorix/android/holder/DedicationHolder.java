/*
 * Looks up the ten views of a dedication card once, when the holder is built. Adapters that bind
 * many cards then use these fields instead of searching the view tree on each bind. The holder has
 * no behavior of its own.
 */
package com.ralrorix.android.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;

/**
 * Holds the views of one dedication card (item_dedication_card). The adapters bind the data and
 * the action listeners through the public fields.
 */
public class DedicationHolder extends RecyclerView.ViewHolder {

    public ImageView cardImage;
    public ImageView songImage;
    public ImageView ivEdit;
    public TextView tvEdit;
    public TextView title;
    public TextView subtitle;
    public LinearLayout containerEdit;
    public LinearLayout containerLike;
    public LinearLayout containerShare;
    public LinearLayout containerWhatsapp;

    /**
     * Each id must exist in the inflated card layout. A missing id makes findViewById return null
     * and leaves that field null.
     */
    public DedicationHolder(View view) {
        super(view);
        cardImage = view.findViewById(R.id.iv_card_image);
        songImage = view.findViewById(R.id.iv_song_image);
        ivEdit = view.findViewById(R.id.iv_edit);
        tvEdit = view.findViewById(R.id.tv_edit);
        title = view.findViewById(R.id.tv_title);
        subtitle = view.findViewById(R.id.tv_sub_title);
        containerEdit = view.findViewById(R.id.container_edit);
        containerLike = view.findViewById(R.id.container_like);
        containerShare = view.findViewById(R.id.container_share);
        containerWhatsapp = view.findViewById(R.id.container_whatsapp);
    }
}
