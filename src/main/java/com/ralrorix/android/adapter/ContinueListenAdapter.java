/*
 * Lists programs as cards with a title, a subtitle and a thumbnail. Tapping the thumbnail fetches
 * and plays the program through Helper. Tapping elsewhere on the card opens ContentDetailActivity
 * for that program, with a shared-element transition on Lollipop and later. The origin set through
 * setOrigin is added to every detail-screen bundle.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.ContentDetailActivity;
import com.ralrorix.android.data.ForYouData;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;

import java.util.ArrayList;

public class ContinueListenAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private ArrayList<ForYouData> mDataList;
    /**
     * Stays null until setOrigin is called; it is read when a card is tapped, not at bind time, so
     * a later call still reaches rows that are already bound.
     */
    private String contentOrigin;

    public ContinueListenAdapter(Context mContext, ArrayList<ForYouData> mDataList) {
        this.mContext = mContext;
        this.mDataList = mDataList;
    }

    /**
     * Only a different list instance replaces the data and triggers a full redraw, so the same
     * instance after in-place changes is not refreshed.
     */
    public void setData(ArrayList mDataList) {
        if (this.mDataList != mDataList) {
            this.mDataList = mDataList;
            notifyDataSetChanged();
        }
    }

    public void setOrigin(String contentOrigin) {
        this.contentOrigin = contentOrigin;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_continue_listen, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        itemViewHolder.tvProgramTitle.setText(mDataList.get(itemViewHolder.getAdapterPosition()).getTitle());
        itemViewHolder.tvProgramDesc.setText(mDataList.get(position).getSubtitle());


        // Without an image URL the default image is shown.
        if (!TextUtils.isEmpty(mDataList.get(position).getImage()))
            GlideApp.with(mContext)
                    .load(mDataList.get(position).getImage())
                    .placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square)
                    .into(itemViewHolder.ivProgramImage);
        else {
            // Clearing first cancels any request still loading into this recycled view, so that
            // request cannot later replace the default image with another program's artwork.
            GlideApp.with(mContext).clear(itemViewHolder.ivProgramImage);
            itemViewHolder.ivProgramImage.setImageResource(R.drawable.img_default_square);
        }


        // The thumbnail has its own listener, so a tap on it plays the program and does not reach
        // the card's listener below; when the id is empty, nothing happens.
        itemViewHolder.ivProgramImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(mDataList.get(position).getId()))
                    Helper.fetchAndPlayProgram(mContext, mDataList.get(position).getId());
            }
        });


        itemViewHolder.itemView.setOnClickListener(view -> {
            try {
                Bundle bundle = new Bundle();
                // The program id goes into both "from" and "program_id", and "load" is set to
                // "program".
                bundle.putString("from", mDataList.get(position).getId());
                bundle.putString("load", "program");
                bundle.putString("program_id", mDataList.get(position).getId());
                bundle.putString("program_title", mDataList.get(position).getTitle());
                bundle.putString("program_image", mDataList.get(position).getImage());
                bundle.putString("content_origin",contentOrigin);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The thumbnail's transition name is set to the program id, the same name
                    // passed to launchWithTransition, so the name on the view and the launched
                    // name agree.
                    itemViewHolder.ivProgramImage.setTransitionName(mDataList.get(position).getId());
                    IntentHelper.launchWithTransition(mContext, ContentDetailActivity.class, bundle, false, itemViewHolder.ivProgramImage, mDataList.get(position).getId());
                } else {
                    IntentHelper.launch(mContext, ContentDetailActivity.class, bundle);
                }

            } catch (ClassCastException e) {
                // On ClassCastException the same bundle is rebuilt and the screen is
                // launched without a transition.
                Bundle bundle = new Bundle();
                bundle.putString("from", mDataList.get(position).getId());
                bundle.putString("load", "program");
                bundle.putString("program_id", mDataList.get(position).getId());
                bundle.putString("program_title", mDataList.get(position).getTitle());
                bundle.putString("program_image", mDataList.get(position).getImage());
                bundle.putString("content_origin",contentOrigin);
                IntentHelper.launch(mContext, ContentDetailActivity.class, bundle);
            }

        });
    }

    @Override
    public int getItemCount() {
        // A null or empty list counts as zero rows, so the adapter can be created and attached
        // before any data is set.
        if (mDataList != null && mDataList.size() > 0)
            return mDataList.size();
        else
            return 0;
    }

    /**
     * The holder is static, so it keeps no reference to the adapter, and its three views are
     * looked up once per holder.
     */
    protected static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvProgramTitle;
        TextView tvProgramDesc;
        ImageView ivProgramImage;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvProgramTitle = itemView.findViewById(R.id.tv_program_title);
            tvProgramDesc = itemView.findViewById(R.id.tv_program_desc);
            ivProgramImage = itemView.findViewById(R.id.iv_program_thumb);

        }
    }
}
