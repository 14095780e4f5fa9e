/*
 * Shows discover categories, each as a title with an optional image loaded through one shared
 * Glide request builder that decodes to PictureDrawable. Clicking any row turns the whole list
 * into Skeleton entries and opens the show-all category screen with that list and the clicked
 * row's title. setData replaces the list and rebinds every row.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.ShowAllAlbumCategoryActivity;
import com.ralrorix.android.data.Discover;
import com.ralrorix.android.data.Skeleton;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.widget.svg.SvgSoftwareLayerSetter;

import java.util.ArrayList;

public class ForYouDiscoverAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private ArrayList<Discover> mDataList;
    /**
     * Built once in the constructor and reused for every row's load, so each image goes through
     * the same PictureDrawable decode and listener.
     */
    RequestBuilder<PictureDrawable> requestBuilder;

    public ForYouDiscoverAdapter(Context context, ArrayList<Discover> itemList) {
        this.mContext = context;
        this.mDataList = itemList;
        requestBuilder = GlideApp.with(mContext).as(PictureDrawable.class) .listener(new SvgSoftwareLayerSetter());
    }

    /**
     * The same list reference is ignored. A different list is stored as given and all rows are
     * redrawn.
     */
    public void setData(ArrayList list) {
        if (mDataList != list) {
            mDataList = list;
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View mView;
        mView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_for_you_discover, viewGroup, false);
        return new ItemViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        holder.tvTitle.setText(mDataList.get(position).getTitle());
        // The image string is parsed as a Uri before loading. Visibility is set on both paths
        // because recycled rows may carry the previous row's state. An empty image hides the view
        // with GONE, so it takes no space.
        if (!TextUtils.isEmpty(mDataList.get(position).getImage())) {
            Uri uri = Uri.parse(mDataList.get(position).getImage());

            requestBuilder.load(uri)
                    .into(holder.ivImage);
            holder.ivImage.setVisibility(View.VISIBLE);
        } else {
            holder.ivImage.setVisibility(View.GONE);
        }
        // Logs the raw image value for every row, including empty ones.
        Logger.d("ForYouDiscoverAdapter image",mDataList.get(position).getImage());
        holder.itemView.setOnClickListener(v -> {
            FirebaseHelper.logEvent("FOR_YOU_DISCOVER_CLICKED", mDataList.get(position).getTitle());

            // One Skeleton is built for every entry in the whole list, not only the clicked one,
            // in list order, copying title, category id, position and ch id. The target screen
            // gets them under "data", and the clicked row's title under "title".
            ArrayList<Skeleton> skeletons = new ArrayList<>();
            for (int i=0;i<mDataList.size();i++) {
                Skeleton skeleton = new Skeleton();
                skeleton.setTitle(mDataList.get(i).getTitle());
                skeleton.setCategoryId(mDataList.get(i).getCategoryId());
                skeleton.setPosition(mDataList.get(i).getPosition());
                skeleton.setChId(mDataList.get(i).getChId());
                skeletons.add(skeleton);
            }

            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("data", skeletons);
            bundle.putString("title", mDataList.get(position).getTitle());
            IntentHelper.launchWithAnimation(mContext, ShowAllAlbumCategoryActivity.class, bundle);
        });
    }

    @Override
    public int getItemCount() {
        // A null or empty list yields 0 rows; otherwise there is one row per entry with no footer.
        if (mDataList != null && mDataList.size() > 0) {
            return mDataList.size();
        } else {
            return 0;
        }
    }

    /**
     * Looks up the title and icon views once when the holder is created.
     */
    protected static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvTitle;

        public ItemViewHolder(View mView) {
            super(mView);
            tvTitle = mView.findViewById(R.id.tv_item_title);
            ivImage = mView.findViewById(R.id.iv_icon);
        }
    }
}
