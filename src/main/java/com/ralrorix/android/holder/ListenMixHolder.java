/*
 * Binds one listen-mix card: a title, play and filter buttons, a large header image and up to four
 * small images. setData chooses a layout by image count. With one image only the header is shown;
 * with more, index 0 goes to the header and indexes 1 to 4 go to the small views in order. With
 * none, the header gets a default image. Any exception while loading the multi-image case hides
 * every small view.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Helper;

import ralrorix.devotional.android.data.ListenMix;

public class ListenMixHolder extends RecyclerView.ViewHolder {

    private ImageView ivHeader;
    private ImageView ivProfileSmall1, ivProfileSmall2, ivProfileSmall3, ivProfileSmall4;
    private TextView tvTitle;
    private Button btnMix;
    private ImageView btnFilter;

    public ListenMixHolder(Context context, View itemView) {
        super(itemView);
        ivHeader = itemView.findViewById(R.id.iv_profile_big);
        ivProfileSmall1 = itemView.findViewById(R.id.iv_profile_small_1);
        ivProfileSmall2 = itemView.findViewById(R.id.iv_profile_small_2);
        ivProfileSmall3 = itemView.findViewById(R.id.iv_profile_small_3);
        ivProfileSmall4 = itemView.findViewById(R.id.iv_profile_small_4);
        tvTitle = itemView.findViewById(R.id.tv_listen_title);
        btnMix = itemView.findViewById(R.id.btn_play_mix);
        btnFilter = itemView.findViewById(R.id.btn_filter);
    }

    /**
     * Must be called on each bind. It resets the title, both listeners, every image and the
     * visibility of all four small views.
     */
    public void setData(Context context, ListenMix listenMix) {
        tvTitle.setText(listenMix.getTitle());

        // Listeners are replaced on each call, so a recycled card plays or filters for the mix it
        // now shows.
        btnMix.setOnClickListener(view -> {
            Helper.fetchAndPlayListenMix(context, listenMix);
        });

        btnFilter.setOnClickListener(view -> {
            Helper.showFilterBottomSheet(context);
        });

        // With exactly one image, the small views are hidden so none is left showing an image from
        // an earlier mix.
        if (listenMix.getImageList().size() == 1) {
            GlideApp.with(context).load(listenMix.getImageList().get(0))
                    .placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square).into(ivHeader);
            ivProfileSmall1.setVisibility(View.GONE);
            ivProfileSmall2.setVisibility(View.GONE);
            ivProfileSmall3.setVisibility(View.GONE);
            ivProfileSmall4.setVisibility(View.GONE);
        } else if (listenMix.getImageList().size() > 1) {
            // Indexes 2 to 4 are read only when the list has them. Small views without an image
            // are hidden.
            try {
                GlideApp.with(context).load(listenMix.getImageList().get(0))
                        .placeholder(R.drawable.img_default_square)
                        .error(R.drawable.img_default_square).into(ivHeader);

                GlideApp.with(context).load(listenMix.getImageList().get(1))
                        .placeholder(R.drawable.img_default_square)
                        .error(R.drawable.img_default_square).into(ivProfileSmall1);
                if (listenMix.getImageList().size() > 2) {
                    GlideApp.with(context).load(listenMix.getImageList().get(2))
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square).into(ivProfileSmall2);
                }
                if (listenMix.getImageList().size() > 3) {
                    GlideApp.with(context).load(listenMix.getImageList().get(3))
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square).into(ivProfileSmall3);
                }
                if (listenMix.getImageList().size() > 4) {
                    GlideApp.with(context).load(listenMix.getImageList().get(4))
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square).into(ivProfileSmall4);
                }
                // Example with three images: index 0 goes to the header, 1 to small1 and 2 to
                // small2, while small3 and small4 are hidden. Images past index 4 are never shown.
                ivProfileSmall1.setVisibility(View.VISIBLE);
                ivProfileSmall2.setVisibility(listenMix.getImageList().size() > 2 ? View.VISIBLE : View.GONE);
                ivProfileSmall3.setVisibility(listenMix.getImageList().size() > 3 ? View.VISIBLE : View.GONE);
                ivProfileSmall4.setVisibility(listenMix.getImageList().size() > 4 ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                ivProfileSmall1.setVisibility(View.GONE);
                ivProfileSmall2.setVisibility(View.GONE);
                ivProfileSmall3.setVisibility(View.GONE);
                ivProfileSmall4.setVisibility(View.GONE);
            }
        } else {
            // No images at all: a pending header load is cancelled before the default is set, so a
            // stale load cannot replace it.
            GlideApp.with(context).clear(ivHeader);
            ivHeader.setImageResource(R.drawable.img_default_square);
            ivProfileSmall1.setVisibility(View.GONE);
            ivProfileSmall2.setVisibility(View.GONE);
            ivProfileSmall3.setVisibility(View.GONE);
            ivProfileSmall4.setVisibility(View.GONE);
        }
    }

}
