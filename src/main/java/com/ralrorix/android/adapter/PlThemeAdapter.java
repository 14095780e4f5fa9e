/*
 * Binds a list of PlThemes items into image tiles, in one of two modes fixed at construction. In
 * header mode each tile uses the header layout and shows a title. The tile whose position equals
 * the index given to setSelectedIndex is highlighted, and the others are dimmed and shrunk.
 * Tapping a tile's image either forwards its position to the OnChildItemClickListener or, with no
 * listener, opens PlaylistsHomeActivity and finishes the hosting activity. setData swaps the
 * backing list and setSelectedIndex changes the highlight, each then rebinding the rows.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.PlaylistsHomeActivity;
import com.ralrorix.android.data.PlThemes;
import com.ralrorix.android.interfaces.OnChildItemClickListener;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.IntentHelper;

import java.util.ArrayList;

public class PlThemeAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private ArrayList<PlThemes> mDataList;
    private OnChildItemClickListener onChildItemClickListener;

    /**
     * Chooses the layout, whether a title view is looked up and whether selection styling applies;
     * only the four-argument constructor can set it.
     */
    private boolean isHeader = false;
    /**
     * Position to highlight in header mode, where -1 means none. The two-argument constructor
     * leaves it at 0, but without header mode it is never read.
     */
    private int adapterSelectedIndex;


    /**
     * Builds a non-header adapter with no click listener, so image taps go to
     * PlaylistsHomeActivity.
     */
    public PlThemeAdapter(Context context, ArrayList<PlThemes> data) {
        this.mContext = context;
        this.mDataList = data;
    }

    public PlThemeAdapter(Context context, ArrayList<PlThemes> data, OnChildItemClickListener itemClickListener, boolean isHeader) {
        this.mContext = context;
        this.mDataList = data;
        this.onChildItemClickListener = itemClickListener;
        this.isHeader = isHeader;
        this.adapterSelectedIndex = -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is ignored, so every row of one adapter shares the same layout.
        if (isHeader) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_plthemes_header, parent, false));
        } else {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_plthemes, parent, false));
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final ItemViewHolder viewHolder = (ItemViewHolder) holder;


        // The position is captured at bind time; with no listener, a tap on row 0 starts
        // PlaylistsHomeActivity with selected_position 2.
        viewHolder.adapterPlthemesImage.setOnClickListener(v -> {
            if (onChildItemClickListener != null) {
                onChildItemClickListener.onChildItemClick(position);
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("selected_position", position + 2);
                IntentHelper.launchWithAnimation(mContext, PlaylistsHomeActivity.class, bundle);
                ((BaseActivity) mContext).supportFinishAfterTransition();
            }
        });


        if (isHeader) {
            viewHolder.adapterPlthemesTitle.setText(mDataList.get(position).getTitle());


            // The selected tile is fully opaque and grows to 1.1 scale, while the others sit at
            // alpha 170 and shrink to 0.9. The 500 ms animation runs again on every rebind.
            if (adapterSelectedIndex != -1 && position == adapterSelectedIndex) {
                viewHolder.adapterPlthemesImage.setAlpha(255);
                viewHolder.itemView.animate().scaleX(1.1f).scaleY(1.1f).setDuration(500).start();
                viewHolder.adapterPlthemesTitle.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
            } else {
                viewHolder.adapterPlthemesImage.setAlpha(170);
                viewHolder.itemView.animate().scaleX(0.9f).scaleY(0.9f).setDuration(500).start();
                viewHolder.adapterPlthemesTitle.setTextColor(mContext.getResources().getColor(R.color.text_primary));
            }
        }

        // A null or empty image URL skips loading; the placeholder covers the load and the error
        // drawable a failed request.
        if (!TextUtils.isEmpty(mDataList.get(position).getImage())) {
            try {

                GlideApp.with(mContext)
                        .load(mDataList.get(position).getImage())
                        .placeholder(R.drawable.img_default_square)
                        .error(R.drawable.img_default_square)
                        .into(viewHolder.adapterPlthemesImage);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of a NullPointerException.
        if (mDataList != null && mDataList.size() > 0) {
            return mDataList.size();
        } else {
            return 0;
        }
    }

    /**
     * Passing the same list instance does nothing. Otherwise the whole data set is announced as
     * changed.
     */
    public void setData(ArrayList mData) {
        if (mDataList != mData) {
            mDataList = mData;
            notifyDataSetChanged();
        }
    }

    /**
     * Every row is rebound, so both the old and the new selected tile update their styling;
     * passing -1 clears the highlight.
     */
    public void setSelectedIndex(int adapterSelectedIndex){
        this.adapterSelectedIndex  = adapterSelectedIndex;
        notifyDataSetChanged();
    }

    protected class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView adapterPlthemesImage;
        TextView adapterPlthemesTitle;

        public ItemViewHolder(View itemView) {
            super(itemView);
            adapterPlthemesImage = itemView.findViewById(R.id.adapter_pl_image);

            // Outside header mode the title stays null; onBindViewHolder reads it only under the
            // same flag.
            if (isHeader)
                adapterPlthemesTitle = itemView.findViewById(R.id.adapter_pl_title);

        }
    }


}
