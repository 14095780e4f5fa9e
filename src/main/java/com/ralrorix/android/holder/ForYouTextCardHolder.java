package com.ralrorix.android.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;

/**
 * Text card of the For You feed: a title beside an image. The whole card is the click target.
 */
public class ForYouTextCardHolder extends RecyclerView.ViewHolder {

    public TextView infoTitle;
    public ImageView infoImage;

    public ForYouTextCardHolder(View view) {
        super(view);
        infoTitle = view.findViewById(R.id.tv_title);
        infoImage = view.findViewById(R.id.iv_image);
    }
}
