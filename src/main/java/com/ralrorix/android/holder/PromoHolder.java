/*
 * Holds direct references to the promo row's views, so whoever binds the row can fill its texts
 * and images and attach click handlers to the two action containers without repeated lookups.
 * Unlike the other holders here it has no create method: the caller inflates the view and passes
 * it to the public constructor.
 */
package com.ralrorix.android.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;

/**
 * Promotion row (holder_row_promo): a large image, an icon, featured, title, sub title and footer
 * texts, and the WhatsApp and share actions.
 */
public class PromoHolder extends RecyclerView.ViewHolder {

    public ImageView specialActionImg;
    public ImageView promoIcon;
    public TextView promoFeaturedTxt;
    public TextView promoTitle;
    public TextView promoSubTitle;
    public TextView promoFooterTxt;
    public LinearLayout containerWhatsapp;
    public LinearLayout containerShare;

    /**
     * findViewById returns null for an id the view lacks, so the passed view must come from a
     * layout holding all eight ids.
     */
    public PromoHolder(View view) {
        super(view);
        specialActionImg = view.findViewById(R.id.iv_promo_image);
        promoIcon = view.findViewById(R.id.iv_promo_icon);
        promoFeaturedTxt = view.findViewById(R.id.tv_promo_featured);
        promoTitle = view.findViewById(R.id.tv_promo_title);
        promoSubTitle = view.findViewById(R.id.tv_promo_sub_title);
        promoFooterTxt = view.findViewById(R.id.tv_promo_footer);
        containerWhatsapp = view.findViewById(R.id.container_whatsapp);
        containerShare = view.findViewById(R.id.container_share);
    }
}
