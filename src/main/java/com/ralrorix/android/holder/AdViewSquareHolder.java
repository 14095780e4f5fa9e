/*
 * Wraps the AdView from the holder_adview_square layout, found by the ad_banner_smart id, as a
 * RecyclerView row. Ad setup runs only in the constructor, so recycling the holder for another
 * position does not set the ad up again.
 */
package com.ralrorix.android.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.ralrorix.android.R;
import com.ralrorix.android.ads.BannerAds;

public class AdViewSquareHolder extends RecyclerView.ViewHolder {

    AdView adView;

    private AdViewSquareHolder(View view) {
        super(view);
        adView = view.findViewById(R.id.ad_banner_smart);
        BannerAds.setupAdView(adView);
    }

    public static AdViewSquareHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_adview_square, parent, false);
        return new AdViewSquareHolder(view);
    }

    public void bind() {

    }
}
