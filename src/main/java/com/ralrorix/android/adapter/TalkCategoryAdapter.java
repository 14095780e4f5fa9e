/*
 * Shows talk categories as image tiles. Tapping a tile starts TalkCategoryActivity with the whole
 * category list and the tapped position, so that screen can open on the chosen category. setData
 * swaps in a new list and refreshes the whole view.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.TalkCategoryActivity;
import com.ralrorix.android.data.TalkCategory;
import com.ralrorix.android.singleton.GlideApp;

import java.util.ArrayList;

public class TalkCategoryAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private ArrayList<TalkCategory> mDataList;

    public TalkCategoryAdapter(Context context, ArrayList<TalkCategory> data) {
        mContext = context;
        mDataList = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_talk_cat, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderParam, int position) {
        final ItemViewHolder holder = (ItemViewHolder) holderParam;
        // Loads the category image only when its URL is non-empty.
        if(!TextUtils.isEmpty(mDataList.get(position).getCatImage())) {
            GlideApp.with(mContext)
                    .load(mDataList.get(position).getCatImage())
                    .into(holder.categoryImage);
        }
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(mContext, TalkCategoryActivity.class);
            // The list travels as a Serializable extra, since ArrayList is Serializable. Writing
            // it into the Intent needs every TalkCategory in it to be serializable too.
            intent.putExtra("data", mDataList);
            // This is the position captured when the tile was bound.
            intent.putExtra("selected_position", position);
            mContext.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives 0, so RecyclerView binds no rows instead of calling size() on
        // null.
        if (mDataList != null && mDataList.size() > 0) {
            return mDataList.size();
        } else {
            return 0;
        }
    }

    /**
     * Passing the same list instance does nothing. A new list is reported as a changed data set.
     */
    public void setData(ArrayList data) {
        if (mDataList != data) {
            mDataList = data;
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the single image view of a category tile.
     */
    protected static class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView categoryImage;

        public ItemViewHolder(View view) {
            super(view);
            categoryImage = view.findViewById(R.id.adapter_cat_image);
        }
    }
}
