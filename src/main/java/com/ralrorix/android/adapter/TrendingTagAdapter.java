/*
 * Shows trending tag names as a plain list. Tapping a row logs an analytics event with the tag
 * name and opens TrendingTrackListActivity, with the tag id under "id" and the chId under "from".
 * setData applies only a different list instance and then redraws every row.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.TrendingTrackListActivity;
import com.ralrorix.android.data.TrendingTag;
import com.ralrorix.android.utils.FirebaseHelper;

import java.util.ArrayList;

public class TrendingTagAdapter extends RecyclerView.Adapter {

    private ArrayList<TrendingTag> mDataList;
    private Context mContext;

    public TrendingTagAdapter(Context context, ArrayList<TrendingTag> list) {
        this.mContext = context;
        this.mDataList = list;
    }

    /**
     * Takes a raw ArrayList, so its element type is not checked here; the list must hold
     * TrendingTag, or binding a row fails on the cast.
     */
    public void setData(ArrayList list) {
        if (mDataList != list){
            mDataList = list;
            notifyDataSetChanged();
        }
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_trending_tag, parent, false);
        return new TrendingTagAdapter.ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder viewHolder = (ItemViewHolder)holder;
        viewHolder.tvTitle.setText(mDataList.get(viewHolder.getAdapterPosition()).getName());
        // The handler looks up the list by the position given to this bind when the tap happens,
        // so it reads whatever list is current at tap time.
        viewHolder.itemView.setOnClickListener(view -> {
            FirebaseHelper.logEvent("FOR_YOU_TRENDING_TAGS_CLICKED",mDataList.get(position).getName());
            Intent intent = new Intent(mContext, TrendingTrackListActivity.class);
            intent.putExtra("id", mDataList.get(position).getTagId());
            intent.putExtra("from", mDataList.get(position).getChId());
            mContext.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (mDataList != null && mDataList.size() > 0) ? mDataList.size():0;
    }

    protected static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_item_title);
        }
    }
}
