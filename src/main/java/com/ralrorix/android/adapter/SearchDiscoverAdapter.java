/*
 * Turns a list of MusicCategory entries into tiles, each showing a title and an icon loaded with
 * Glide, and gives each tile a click handler that picks the next screen. The handler checks the
 * category's icon key first, then its title, then the icon again, so the first matching rule wins.
 * The two Skeleton lists are kept by reference from the constructor and passed on as the "data"
 * extra to the category screen. Only the tile list can be swapped later, through setData.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.BrowseActivity;
import com.ralrorix.android.activity.DevotionalActivity;
import com.ralrorix.android.activity.ExploreTracksActivity;
import com.ralrorix.android.activity.ShowAllAlbumCategoryActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.MusicCategory;
import com.ralrorix.android.data.Skeleton;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.IntentHelper;

import java.util.ArrayList;

/**
 * Browse categories of the search screen, one tile per MusicCategory. A tap opens what the same
 * category opens in the side menu: Devotional and Browse their screens, Top 10 and Trending the
 * track list, "editorspick" the discover categories and every other category the menu categories.
 */
public class SearchDiscoverAdapter extends RecyclerView.Adapter<SearchDiscoverAdapter.ItemViewHolder> {

    private Context mContext;
    private ArrayList<MusicCategory> mDataList;
    /**
     * The menu categories, shown as tabs of the category screen.
     */
    private ArrayList<Skeleton> mMenuList;
    /**
     * The discover categories, shown for "editorspick".
     */
    private ArrayList<Skeleton> mDiscoverList;

    /**
     * All four arguments are stored as given, without copying, so later changes to the lists show
     * up on the next tap and, for dataList, in getItemCount.
     */
    public SearchDiscoverAdapter(Context context, ArrayList<MusicCategory> dataList, ArrayList<Skeleton> menuList, ArrayList<Skeleton> discoverList) {
        this.mContext = context;
        this.mDataList = dataList;
        this.mMenuList = menuList;
        this.mDiscoverList = discoverList;
    }

    /**
     * Only a different list instance replaces the tiles; the data set is reported as changed.
     */
    public void setData(ArrayList<MusicCategory> dataList) {
        // This is a reference check, not a content check. Refilling the same list instance skips
        // the notify, so the caller must then call notifyDataSetChanged itself.
        if (mDataList != dataList) {
            mDataList = dataList;
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the tile its layout params
        // from the RecyclerView, which attaches the view itself.
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_music_cat_top, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        MusicCategory category = mDataList.get(position);
        holder.tvName.setText(category.getTitle());
        // An empty icon key and "editorspick" both use the discover icon.
        String iconKey = category.getIcon();
        // TextUtils.isEmpty covers both null and "", so a category whose icon is null loads the
        // "discover" icon. The placeholder and error drawables match that icon while loading or on
        // failure.
        if (TextUtils.isEmpty(iconKey) || iconKey.equalsIgnoreCase("editorspick")) {
            iconKey = "discover";
        }
        GlideApp.with(mContext)
                .load(ApiHelper.getTopCategoryIcon(mContext, iconKey))
                .placeholder(R.drawable.ic_discover)
                .error(R.drawable.ic_discover)
                .into(holder.ivIcon);

        // The listener is set again on every bind and captures this position's category, so a
        // recycled tile never opens the category it showed before.
        holder.itemView.setOnClickListener(view -> {
            EventHelper.logFBEvent("RALRORIX_TAB_MUSIC_CATEGORY", category.getTitle());
            // Order matters here. A category titled "Top 10" whose icon is "devotional" opens
            // DevotionalActivity. One with icon "editorspick" titled "Trending" goes to
            // ExploreTracksActivity with its own data, not to the discover list. The literal-first
            // comparisons let a null icon pass these checks without error.
            if ("devotional".equalsIgnoreCase(category.getIcon())) {
                IntentHelper.launch(mContext, DevotionalActivity.class);
            } else if ("movies".equalsIgnoreCase(category.getIcon()) || "browse".equalsIgnoreCase(category.getIcon())) {
                IntentHelper.launch(mContext, BrowseActivity.class);
            } else if (category.getTitle().equalsIgnoreCase("Top 10") || category.getTitle().equalsIgnoreCase("Trending")) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("data", category);
                IntentHelper.launch(mContext, ExploreTracksActivity.class, bundle);
            } else if ("editorspick".equalsIgnoreCase(category.getIcon())) {
                Bundle bundle = new Bundle();
                // Both category-screen branches use the same "data" and "title" keys and differ
                // only in which Skeleton list they send.
                bundle.putParcelableArrayList("data", mDiscoverList);
                bundle.putString("title", category.getTitle());
                IntentHelper.launch(mContext, ShowAllAlbumCategoryActivity.class, bundle);
            } else {
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("data", mMenuList);
                bundle.putString("title", category.getTitle());
                IntentHelper.launch(mContext, ShowAllAlbumCategoryActivity.class, bundle);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvName;

        ItemViewHolder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.adapter_cat_image);
            tvName = itemView.findViewById(R.id.adapter_cat_name);
        }
    }
}
