package com.ralrorix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.TrendingSearch;
import com.ralrorix.android.interfaces.ItemClickListener;

import java.util.ArrayList;

/**
 * Lists trending searches in the search history row layout, with the trending icon and without the
 * delete icon. Tapping a row hands its text to the click listener, which searches for it.
 */
public class SearchTrendingAdapter extends RecyclerView.Adapter<SearchTrendingAdapter.ItemViewHolder> {

    private Context mContext;
    private ArrayList<TrendingSearch> mDataList;
    private ItemClickListener mClickListener;

    public SearchTrendingAdapter(Context context, ArrayList<TrendingSearch> dataList, ItemClickListener clickListener) {
        this.mContext = context;
        this.mDataList = dataList;
        this.mClickListener = clickListener;
    }

    /**
     * Only a different list instance replaces the rows; the data set is reported as changed.
     */
    public void setData(ArrayList<TrendingSearch> dataList) {
        if (mDataList != dataList) {
            mDataList = dataList;
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_search_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        final String name = mDataList.get(position).getName();
        holder.tvTitle.setText(name);
        holder.tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_car_trending, 0, 0, 0);
        holder.itemView.setOnClickListener(view -> mClickListener.onItemClick(name));
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        ImageView ivDelete;

        ItemViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tv_history);
            ivDelete = view.findViewById(R.id.iv_delete_history);
            // Trending entries cannot be removed.
            ivDelete.setVisibility(View.GONE);
        }
    }
}
