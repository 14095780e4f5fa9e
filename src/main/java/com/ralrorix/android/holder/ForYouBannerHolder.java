package com.ralrorix.android.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;

/**
 * Greeting banner at the top of the For You feed: a greeting line and a sub line.
 */
public class ForYouBannerHolder extends RecyclerView.ViewHolder {

    public TextView tvForYouTitle;
    public TextView tvForYouSub;

    public ForYouBannerHolder(View view) {
        super(view);
        tvForYouTitle = view.findViewById(R.id.tv_title);
        tvForYouSub = view.findViewById(R.id.tv_sub_title);
    }
}
