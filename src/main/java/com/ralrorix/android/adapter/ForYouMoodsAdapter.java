/*
 * Lists mood, decade and artist entries for a horizontal section. Each entry gets a title and an
 * image, and a tap passes the entry straight to PlaybackHelper.playForYou. Entries whose type
 * contains "moods" or "decade" load into the plain image view and hide the rounded artist image.
 * All other entries load into the rounded artist image, with a default artist drawable on error.
 * Only the last item gets extra right padding, so the row ends with a gap.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.ForYouData;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.widget.CustomImage.SelectableRoundedImageView;

import java.util.ArrayList;

/**
 * Moods And Artists section of FORYOU tab
 */
public class ForYouMoodsAdapter extends RecyclerView.Adapter {

    private ArrayList<ForYouData> mDataList;
    private Context mContext;

    public ForYouMoodsAdapter(Context context, ArrayList<ForYouData> itemList) {
        this.mContext = context;
        this.mDataList = itemList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View mView;
        mView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_foryou_moods, viewGroup, false);
        return new ItemViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        // Only the last entry gets right padding of margin_medium_large. All others reset to zero
        // because recycled views may have been the last item before.
        if (position == mDataList.size() - 1) {
            holder.itemView.setPadding(0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large), 0);
        } else {
            holder.itemView.setPadding(0, 0, 0, 0);
        }
        ForYouData data = mDataList.get(position);

        holder.tvMoodsTitle.setText(data.getTitle());

        // With an empty image string, neither image view is loaded or changed. Otherwise a type
        // containing "moods" or "decade" uses the plain image view, and any other type uses the
        // rounded artist view.
        if (!TextUtils.isEmpty(data.getImage())) {
            if (data.getType().contains("moods") || data.getType().contains("decade")) {
                holder.ivArtistsImage.setVisibility(View.INVISIBLE);
                GlideApp.with(mContext)
                        .load(data.getImage())
                        .into(holder.ivMoodsImage);
            } else {
                holder.ivArtistsImage.setVisibility(View.VISIBLE);
                GlideApp.with(mContext)
                        .load(data.getImage())
                        .error(R.drawable.ic_default_artists)
                        .into(holder.ivArtistsImage);
            }
        }
        // The lambda captures the ForYouData bound here, so a tap plays that exact entry.
        holder.itemView.setOnClickListener((v -> {
            PlaybackHelper.playForYou(data);
        }));
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives 0 rows; otherwise there is one row per entry.
        if (mDataList != null && mDataList.size() > 0) {
            return mDataList.size();
        } else {
            return 0;
        }
    }

    /**
     * Passing the same list reference is ignored. Otherwise the whole data set is reported as
     * changed.
     */
    public void setData(ArrayList list) {
        if (mDataList != list) {
            mDataList = list;
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up both image views and the title once when the holder is created.
     */
    protected class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView ivMoodsImage;
        SelectableRoundedImageView ivArtistsImage;
        TextView tvMoodsTitle;

        public ItemViewHolder(View mView) {
            super(mView);
            ivMoodsImage = mView.findViewById(R.id.iv_moods_image);
            ivArtistsImage = mView.findViewById(R.id.iv_artists_image);
            tvMoodsTitle = mView.findViewById(R.id.tv_mood_title);
        }
    }
}
