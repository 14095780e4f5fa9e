/*
 * Fills the Jump To row with one tile per entry, showing a title and an image whose URL ApiHelper
 * builds from the entry's normal and dark image names. A tap logs an analytics event, then routes
 * on substrings of the entry id. "collections" switches the hosting HomeActivity's tab.
 * "newreleases", "devotional" and "trending" each open a matching screen, with a MusicCategory
 * passed as "data" where the screen needs one. setData swaps the list and rebinds everything.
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
import com.ralrorix.android.activity.DevotionalActivity;
import com.ralrorix.android.activity.ExploreAlbumsActivity;
import com.ralrorix.android.activity.ExploreTracksActivity;
import com.ralrorix.android.activity.HomeActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.ForYouData;
import com.ralrorix.android.data.MusicCategory;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.IntentHelper;

import java.util.ArrayList;

/**
 * Jump To section of FORYOU tab
 */
public class ForYouJumpToAdapter extends RecyclerView.Adapter {

    private String contentOrigin;
    private ArrayList<ForYouData> mDataList;
    private Context mContext;

    public ForYouJumpToAdapter(Context context, ArrayList<ForYouData> itemList) {
        this.mContext = context;
        this.mDataList = itemList;
    }

    /**
     * The same list reference is ignored. Any other list is stored as given and every tile is
     * rebound.
     */
    public void setData(ArrayList list) {
        if (mDataList != list) {
            mDataList = list;
            notifyDataSetChanged();
        }
    }

    public void setOrigin(String origin) {
        contentOrigin = origin;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View mView;
        mView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_jump_to, viewGroup, false);
        return new ItemViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        holder.tvTitle.setText(mDataList.get(holder.getAdapterPosition()).getTitle());

        if (!TextUtils.isEmpty(mDataList.get(position).getImage())) {

            // The image URL is built from both the normal and dark image names. The same default
            // square is shown while loading and on failure. With no image name, the default
            // square is shown.
            GlideApp.with(mContext)
                    .load(ApiHelper.getForYouJumpTo(mContext, mDataList.get(position).getImage(), mDataList.get(position).getImgdark()))
                    .placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square)
                    .into(holder.ivImage);
        } else {
            // Clearing cancels any Glide load still pending for this recycled view, so a late
            // result cannot replace the default square set next.
            GlideApp.with(mContext).clear(holder.ivImage);
            holder.ivImage.setImageResource(R.drawable.img_default_square);
        }
        holder.itemView.setOnClickListener(v -> {
            FirebaseHelper.logEvent("FOR_YOU_JUMP_TO_CLICKED", mDataList.get(position).getTitle());
            // Substrings are checked in order: "collections", then "newreleases", "devotional",
            // "trending", and the first match wins. An id matching none of them only logs the
            // event. The "collections" path casts the context to HomeActivity, so the adapter must
            // be created with that activity for such entries.
            if (mDataList.get(position).getId().contains("collections")) {
                ((HomeActivity) mContext).setCurrentTabFragment(1, true);
            } else {
                // The entry id is passed along as the category's api value. Only the new-releases
                // path also sets the genre, to "M".
                MusicCategory musicCategory = new MusicCategory();
                musicCategory.setTitle(mDataList.get(position).getTitle());
                musicCategory.setApi(mDataList.get(position).getId());
                if (mDataList.get(position).getId().contains("newreleases")) {
                    musicCategory.setGenre("M");
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("data", musicCategory);
                    IntentHelper.launch(mContext, ExploreAlbumsActivity.class, bundle);
                } else if (mDataList.get(position).getId().contains("devotional")) {
                    // The devotional screen is opened without a bundle, so the MusicCategory built
                    // above is not used on this path.
                    IntentHelper.launch(mContext, DevotionalActivity.class);
                } else if (mDataList.get(position).getId().contains("trending")) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("data", musicCategory);
                    IntentHelper.launch(mContext, ExploreTracksActivity.class, bundle);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives 0 tiles; otherwise there is exactly one tile per entry.
        if (mDataList != null && mDataList.size() > 0) {
            return mDataList.size();
        } else {
            return 0;
        }
    }

    /**
     * Looks up the title and image views once when the holder is created.
     */
    protected static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvTitle;

        public ItemViewHolder(View mView) {
            super(mView);
            tvTitle = mView.findViewById(R.id.adapter_title);
            ivImage = mView.findViewById(R.id.adapter_image_jump_to);
        }
    }
}
