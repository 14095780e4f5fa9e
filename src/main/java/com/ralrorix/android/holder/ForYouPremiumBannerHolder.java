package com.ralrorix.android.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;

/**
 * Premium banner image at the foot of the For You feed.
 */
public class ForYouPremiumBannerHolder extends RecyclerView.ViewHolder {

    public ImageView imgPremiumBanner;

    public ForYouPremiumBannerHolder(View view) {
        super(view);
        imgPremiumBanner = view.findViewById(R.id.img_premium_banner);
    }
}
