package com.ralrorix.android.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;

/**
 * Premium promotion card of the For You feed: title, description and an action button.
 */
public class ForYouPremiumHolder extends RecyclerView.ViewHolder {

    public TextView tvTitle;
    public TextView tvDesc;
    public TextView tvAction;

    public ForYouPremiumHolder(View view) {
        super(view);
        tvTitle = view.findViewById(R.id.tv_title);
        tvDesc = view.findViewById(R.id.tv_sub_title);
        tvAction = view.findViewById(R.id.tv_action);
    }
}
