/*
 * Builds a RecyclerView row holding a large banner ad that is created in code instead of in the
 * layout. create inflates an empty container, and the constructor makes an AdView, gives it the
 * LARGE_BANNER size and the first unit id from App.mAdMobList, adds it to the container and passes
 * both to BannerAds.setupAdView.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ralrorix.android.R;
import com.ralrorix.android.ads.BannerAds;
import com.ralrorix.android.singleton.App;

public class AdViewLargeDynamicHolder extends RecyclerView.ViewHolder {

    public AdViewLargeDynamicHolder(Context context, View view) {
        super(view);

        //get the relativelayout
        final RelativeLayout adBanner = (RelativeLayout) view.findViewById(R.id.ad_banner_large);
        //add adview programatically
        final AdView adView = new AdView(context);
        // Size and unit id are set before setupAdView, because the Mobile Ads SDK needs both
        // before any ad request.
        adView.setAdSize(AdSize.LARGE_BANNER);
        adView.setAdUnitId(App.mAdMobList.get(0));
        adBanner.addView(adView);

        BannerAds.setupAdView(adView,adBanner,true);
    }

    public static AdViewLargeDynamicHolder create(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_adview_large_dynamic, parent, false);
        return new AdViewLargeDynamicHolder(context, view);
    }
}
