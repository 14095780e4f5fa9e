/*
 * Wraps the AdView declared in the holder_adview_smart layout as a RecyclerView row. create
 * inflates the layout without attaching it, since RecyclerView adds rows itself, and the
 * constructor hands the AdView to BannerAds.setupAdView once.
 */
package com.ralrorix.android.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.ralrorix.android.R;
import com.ralrorix.android.ads.BannerAds;

public class AdViewSmartHolder extends RecyclerView.ViewHolder {

    AdView adView;

    private AdViewSmartHolder(View view) {
        super(view);
        adView = view.findViewById(R.id.ad_banner_smart);
        BannerAds.setupAdView(adView);
    }

    public static AdViewSmartHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_adview_smart, parent, false);
        return new AdViewSmartHolder(view);
    }
}
