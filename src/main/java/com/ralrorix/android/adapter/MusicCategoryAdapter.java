/*
 * Shows MusicCategory entries as tappable tiles, with the layout and icon URL chosen by whether
 * simpleClassName matches TopCategoryActivity's simple name. On the top-category screen the held
 * RecyclerView gets extra bottom padding while its last row is bound. A click logs an event with
 * the title, then routes by title: Devotional and Browse launch their own activities, and Top 10
 * or Trending launch ExploreTracksActivity with the tapped entry. Any other title opens
 * ShowAllAlbumCategoryActivity with a Skeleton list built from the whole data set, minus special
 * entries. setData swaps the backing list.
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
import com.ralrorix.android.activity.BrowseActivity;
import com.ralrorix.android.activity.DevotionalActivity;
import com.ralrorix.android.activity.ExploreTracksActivity;
import com.ralrorix.android.activity.ShowAllAlbumCategoryActivity;
import com.ralrorix.android.activity.TopCategoryActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.MusicCategory;
import com.ralrorix.android.data.Skeleton;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;

import java.util.ArrayList;

public class MusicCategoryAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private ArrayList<MusicCategory> mDataList;
    /**
     * Compared case-insensitively with TopCategoryActivity's simple name in both create and bind;
     * any other value selects the default layout and the placeholder image.
     */
    private String simpleClassName;
    /**
     * Used only to set padding and to look up the holder of the last adapter position.
     */
    private RecyclerView mRecyclerView;

    protected static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView categoryImage;
        TextView music_album_name;

        public ItemViewHolder(View view) {
            super(view);
            categoryImage = view.findViewById(R.id.adapter_cat_image);
            music_album_name = view.findViewById(R.id.adapter_cat_name);
        }

    }

    public MusicCategoryAdapter(Context context, ArrayList<MusicCategory> list, String simpleClassName, RecyclerView mRecyclerView) {
        this.mContext = context;
        this.mDataList = list;
        this.simpleClassName = simpleClassName;
        this.mRecyclerView = mRecyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // viewType is ignored, so every row of one adapter instance uses the same layout.
        if (simpleClassName.equalsIgnoreCase(TopCategoryActivity.class.getSimpleName())) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_music_cat_top, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_music_cat, parent, false);
        }
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {


        // Extra bottom padding on the last item so it is not hidden behind the player sheet
        if (simpleClassName.equalsIgnoreCase(TopCategoryActivity.class.getSimpleName())) {
            if (position == mDataList.size() - 1) {
                // The padding goes on the RecyclerView, not the row. Binding the last row adds it,
                // and binding any other row clears it only while the last row is not shown.
                mRecyclerView.setPadding(0, 0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_ad_with_player_menu_peek_height));
            } else if (mRecyclerView.findViewHolderForAdapterPosition(mDataList.size() - 1) == null) {
                // With 8 items, binding position 3 while position 7 has no holder resets the
                // padding to zero.
                mRecyclerView.setPadding(0, 0, 0, 0);
            }
        }


        // The cast holds because onCreateViewHolder only ever returns ItemViewHolder.
        MusicCategoryAdapter.ItemViewHolder itemViewHolder = (MusicCategoryAdapter.ItemViewHolder) holder;
        // TextUtils.isEmpty treats null and "" alike, so no Glide load is started for either.
        if (!TextUtils.isEmpty(mDataList.get(position).getIcon())) {
            if (simpleClassName.equalsIgnoreCase(TopCategoryActivity.class.getSimpleName())) {
                // The top-category URL builder also takes the context, and this branch sets no
                // placeholder, unlike the default branch.
                GlideApp.with(mContext)
                        .load(ApiHelper.getTopCategoryIcon(mContext, mDataList.get(position).getIcon()))
                        .into(itemViewHolder.categoryImage);
            } else {
                GlideApp.with(mContext)
                        .load(ApiHelper.getCategoryIcon(mDataList.get(position).getIcon()))
                        .placeholder(R.drawable.img_default_land)
                        .into(itemViewHolder.categoryImage);
            }
        }
        itemViewHolder.music_album_name.setText(mDataList.get(position).getTitle());

        // The listener uses the position captured at bind time and reads the title from mDataList
        // when the click happens.
        itemViewHolder.itemView.setOnClickListener(v -> {
            String title = mDataList.get(position).getTitle();
            EventHelper.logFBEvent("RALRORIX_TAB_MUSIC_CATEGORY", title);

            // Titles are compared case-insensitively, and the first matching branch wins.
            if (title.equalsIgnoreCase("Devotional")) {
                IntentHelper.launch(mContext, DevotionalActivity.class);
            } else if (title.equalsIgnoreCase("Browse")) {
                IntentHelper.launch(mContext, BrowseActivity.class);
            } else if (title.equalsIgnoreCase("Top 10") || title.equalsIgnoreCase("Trending")) {
                Bundle bundle = new Bundle();
                // Passes the tapped MusicCategory itself as a Parcelable under "data".
                bundle.putParcelable("data", mDataList.get(position));
                IntentHelper.launch(mContext, ExploreTracksActivity.class, bundle);
            } else {
                ArrayList<Skeleton> skeletons = new ArrayList<>();

                // Entries are excluded by icon (devotional, browse, movies, editorspick) or by
                // title (Top 10, Trending); with entries Devotional/icon "devotional", Pop, Top
                // 10, Rock, tapping Pop sends skeletons Pop and Rock.
                for (int j = 0; j < mDataList.size(); j++) {
                    if ("devotional".equalsIgnoreCase(mDataList.get(j).getIcon())
                            || "browse".equalsIgnoreCase(mDataList.get(j).getIcon())
                            || "movies".equalsIgnoreCase(mDataList.get(j).getIcon())
                            || mDataList.get(j).getTitle().equalsIgnoreCase("Top 10")
                            || mDataList.get(j).getTitle().equalsIgnoreCase("Trending")
                            || "editorspick".equalsIgnoreCase(mDataList.get(j).getIcon())
                    ) {
                        Logger.d("setNavHeader title not added", mDataList.get(j).getTitle());
                    } else {
                        Skeleton subItem = new Skeleton();
                        subItem.setTitle(mDataList.get(j).getTitle());
                        // The category's icon string becomes the skeleton's category id and its
                        // genre becomes the type.
                        subItem.setCategoryId(mDataList.get(j).getIcon());
                        subItem.setApi(mDataList.get(j).getApi());
                        subItem.setType(mDataList.get(j).getGenre());
                        skeletons.add(subItem);
                        Logger.d("setNavHeader title  added", subItem.getTitle());
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("data", skeletons);
                // The skeleton list covers all regular categories, and the tapped one is marked
                // only by this title.
                bundle.putString("title", mDataList.get(position).getTitle());
                IntentHelper.launch(mContext, ShowAllAlbumCategoryActivity.class, bundle);

            }

        });
    }

    @Override
    public int getItemCount() {
        // A null list yields 0 rows instead of throwing, though binding still assumes a non-null
        // list.
        return mDataList != null && mDataList.size() > 0 ? mDataList.size() : 0;
    }


    /**
     * Takes a raw ArrayList, so element types are not checked when it is assigned to mDataList.
     */
    public void setData(ArrayList newData) {
        // Passing the same list instance does nothing. A different list replaces the old one and
        // is reported as a changed data set.
        if (mDataList != newData) {
            this.mDataList = newData;
            notifyDataSetChanged();
        }
    }
}
