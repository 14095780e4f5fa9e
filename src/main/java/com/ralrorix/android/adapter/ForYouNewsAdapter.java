/*
 * Shows news cards for the For You screen in a RecyclerView. Each ForYouData entry becomes a card
 * with a background gradient picked from its tag, up to five small data images, a main image, a
 * title, a subtitle, and a tap that starts playback. onCreateViewHolder inflates the card and
 * ItemViewHolder finds its views once; onBindViewHolder then fills them from the entry at the
 * position. Holders are recycled, so every bind resets anything it may have changed before, such
 * as padding and image visibility. setData swaps the backing list that getItemCount and
 * onBindViewHolder both read.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.ForYouData;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.PlaybackHelper;

import java.util.ArrayList;

public class ForYouNewsAdapter extends RecyclerView.Adapter{

    /**
     * Resolves resources and owns the Glide request in every bind.
     */
    private Context mContext;

    /**
     * Backing list; when it is null, getItemCount reports zero, so no bind reads it.
     */
    private ArrayList<ForYouData> mDataList;

    public ForYouNewsAdapter(Context mContext, ArrayList<ForYouData> mDataList) {
        this.mContext = mContext;
        this.mDataList = mDataList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_foryou_news, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
        // Only the last card gets right padding of margin_medium_large, leaving space after the
        // row's end. Every other card is set back to zero because a recycled holder may have been
        // the last card before. With 4 entries, position 3 is padded and positions 0 to 2 are not.
        if(position == mDataList.size() -1)
            itemViewHolder.itemView.setPadding(0,0, mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large),0);
        else
            itemViewHolder.itemView.setPadding(0,0,0,0);
        final ForYouData forYouData = mDataList.get(position);

        // The tag is matched ignoring case, so "Tamil" picks the Tamil gradient, and any unmatched
        // tag such as "uk" gets the same gradient as "us". An exception here, for example from a
        // null tag, is printed and binding goes on with the images and text.
        try {
            if (forYouData.getTag().equalsIgnoreCase("india")) {
                itemViewHolder.rootContainer.setBackgroundResource(R.drawable.gradient_news_india);
            } else if (forYouData.getTag().equalsIgnoreCase("tamil")) {
                itemViewHolder.rootContainer.setBackgroundResource(R.drawable.gradient_news_tamil);
            } else if (forYouData.getTag().equalsIgnoreCase("telugu")) {
                itemViewHolder.rootContainer.setBackgroundResource(R.drawable.gradient_news_telugu);
            } else if (forYouData.getTag().equalsIgnoreCase("us")) {
                itemViewHolder.rootContainer.setBackgroundResource(R.drawable.gradient_news_us);
            } else {
                itemViewHolder.rootContainer.setBackgroundResource(R.drawable.gradient_news_us);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Data image slot n is filled only when the list has more than n-1 entries and entry n-1
        // is non-empty. For example, a list of size 3 fills slots 1 to 3. Every slot is hidden
        // first, so a slot that is not filled stays hidden, also on a recycled card.
        itemViewHolder.ivDataImg1.setVisibility(View.GONE);
        itemViewHolder.ivDataImg2.setVisibility(View.GONE);
        itemViewHolder.ivDataImg3.setVisibility(View.GONE);
        itemViewHolder.ivDataImg4.setVisibility(View.GONE);
        itemViewHolder.ivDataImg5.setVisibility(View.GONE);
        if(forYouData.getDataImage().size()>4) {
            if(!TextUtils.isEmpty(forYouData.getDataImage().get(4))){
                itemViewHolder.ivDataImg5.setVisibility(View.VISIBLE);
                // The data images load with no placeholder or error drawable, so a slot stays
                // blank until Glide delivers its image.
                GlideApp.with(mContext).load(forYouData.getDataImage().get(4)).into(itemViewHolder.ivDataImg5);
            }
        }
        if(forYouData.getDataImage().size()>3) {
            if(!TextUtils.isEmpty(forYouData.getDataImage().get(3))){
                itemViewHolder.ivDataImg4.setVisibility(View.VISIBLE);
                GlideApp.with(mContext).load(forYouData.getDataImage().get(3)).into(itemViewHolder.ivDataImg4);
            }
        }
        if(forYouData.getDataImage().size()>2) {
            if(!TextUtils.isEmpty(forYouData.getDataImage().get(2))){
                itemViewHolder.ivDataImg3.setVisibility(View.VISIBLE);
                GlideApp.with(mContext).load(forYouData.getDataImage().get(2)).into(itemViewHolder.ivDataImg3);
            }
        }
        if(forYouData.getDataImage().size()>1) {
            if(!TextUtils.isEmpty(forYouData.getDataImage().get(1))) {
                itemViewHolder.ivDataImg2.setVisibility(View.VISIBLE);
                GlideApp.with(mContext).load(forYouData.getDataImage().get(1)).into(itemViewHolder.ivDataImg2);
            }
        }
        if(forYouData.getDataImage().size()>0) {
            if(!TextUtils.isEmpty(forYouData.getDataImage().get(0))) {
                itemViewHolder.ivDataImg1.setVisibility(View.VISIBLE);
                GlideApp.with(mContext).load(forYouData.getDataImage().get(0)).into(itemViewHolder.ivDataImg1);
            }
        }
        // The main image loads only for a non-empty URL. The round logo shows while it loads, and
        // in place of a missing image.
        if(!TextUtils.isEmpty(forYouData.getImage())) {
            GlideApp.with(mContext).load(forYouData.getImage())
                    .placeholder(R.drawable.img_splash_rlogo_round)
                    .into(itemViewHolder.ivImg);
        } else {
            // Cancelling Glide's request on this view stops a load started for an earlier entry on
            // a recycled card from finishing later and replacing the logo.
            GlideApp.with(mContext).clear(itemViewHolder.ivImg);
            itemViewHolder.ivImg.setImageResource(R.drawable.img_splash_rlogo_round);
        }

        // The title is shown in two text views of the layout, so both are set from the same value.
        itemViewHolder.tvTitleBottom.setText(forYouData.getTitle());
        itemViewHolder.tvTitle.setText(forYouData.getTitle());
        itemViewHolder.tvDesc.setText(forYouData.getSubtitle());

        // The listener captures this bind's entry, and each bind sets a fresh one, so a recycled
        // card plays the entry it currently shows.
        itemViewHolder.itemView.setOnClickListener(view -> {
            PlaybackHelper.playForYou(forYouData);
        });
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give zero.
        return (mDataList != null && mDataList.size() > 0) ? mDataList.size() : 0;
    }

    /**
     * The list is replaced only when a different instance is passed. Passing the same instance
     * with changed contents does nothing. A new list is reported as a changed data set.
     */
    public void setData(ArrayList mDataList){
        if(this.mDataList != mDataList) {
            this.mDataList = mDataList;
            notifyDataSetChanged();
        }
    }

    /**
     * An inner class, so it holds a reference to the adapter; it looks up the card's views once,
     * when the card is inflated.
     */
    protected class ItemViewHolder extends RecyclerView.ViewHolder {

        ConstraintLayout rootContainer;
        TextView tvTitleBottom;
        TextView tvTitle;
        TextView tvDesc;
        /**
         * ivDataImg1 to ivDataImg5 show data image indexes 0 to 4.
         */
        ImageView ivImg, ivDataImg1, ivDataImg2, ivDataImg3, ivDataImg4, ivDataImg5;

        public ItemViewHolder(View itemView) {
            super(itemView);
            rootContainer = itemView.findViewById(R.id.foryou_instant_root_container);
            tvTitleBottom = itemView.findViewById(R.id.tv_title_bottom);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvDesc = itemView.findViewById(R.id.tv_sub_title);
            ivImg = itemView.findViewById(R.id.iv_image);
            ivDataImg5 =itemView.findViewById(R.id.iv_data_img5);
            ivDataImg4 =itemView.findViewById(R.id.iv_data_img4);
            ivDataImg3 =itemView.findViewById(R.id.iv_data_img3);
            ivDataImg2 =itemView.findViewById(R.id.iv_data_img2);
            ivDataImg1 =itemView.findViewById(R.id.iv_data_img1);
        }
    }

}
