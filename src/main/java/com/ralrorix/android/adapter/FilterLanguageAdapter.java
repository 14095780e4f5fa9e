/*
 * Lists FilterLanguage entries, each with a tick icon that tapping toggles. The selected flag
 * lives on each entry object, and the adapter holds the list by reference. Because of that, getAll
 * and getSelected reflect taps at once, with no notify call needed.
 */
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
import com.ralrorix.android.data.FilterLanguage;
import com.ralrorix.android.interfaces.ItemClickListener;

import java.util.ArrayList;

public class FilterLanguageAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private ArrayList<FilterLanguage> mDataList;
    private ItemClickListener mItemClickListener;

    public FilterLanguageAdapter(Context context, ArrayList<FilterLanguage> dataList, ItemClickListener itemClickListener) {
        mContext = context;
        mDataList = dataList;
        mItemClickListener = itemClickListener;
    }

    /**
     * The list passed in replaces the current one by reference, and its entries keep their
     * selected flags.
     */
    public void setData(ArrayList dataList) {
        mDataList = new ArrayList<>();
        mDataList = dataList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_filter_language, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        ItemViewHolder holder = (ItemViewHolder) viewHolder;

        FilterLanguage data = mDataList.get(position);
        holder.tvTitle.setText(data.getChannelName());

        if(data.isSelected()){
            holder.ivFilterSelector.setImageResource(R.drawable.img_filter_tick_green);
        } else {
            holder.ivFilterSelector.setImageResource(R.drawable.img_filter_tick_empty);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener gets the channel name before the flag flips, so reading the entry
                // inside it gives the old state; a null listener would throw here.
                mItemClickListener.onItemClick(data.getChannelName());
                // The icon is updated in place rather than through notifyItemChanged, matching
                // what a later rebind would draw from the flag.
                data.setSelected(!data.isSelected());
                if(data.isSelected()){
                    holder.ivFilterSelector.setImageResource(R.drawable.img_filter_tick_green);
                } else {
                    holder.ivFilterSelector.setImageResource(R.drawable.img_filter_tick_empty);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        if (mDataList != null && mDataList.size() > 0) {
            return mDataList.size();
        }
        return 0;
    }

    public ArrayList<FilterLanguage> getAll() {
        return mDataList;
    }

    /**
     * Returns the selected entries in list order; with four entries and the second and fourth
     * ticked, it returns those two in that order.
     */
    public ArrayList<FilterLanguage> getSelected() {
        ArrayList<FilterLanguage> selectedTags = new ArrayList<>();
        for (int i = 0; i < mDataList.size(); i++) {
            FilterLanguage data = mDataList.get(i);
            if (data.isSelected()) {
                selectedTags.add(mDataList.get(i));
            }
        }
        return selectedTags;
    }

    protected class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView ivFilterSelector;
        TextView tvTitle;

        public ItemViewHolder(View itemView) {
            super(itemView);
            ivFilterSelector = itemView.findViewById(R.id.iv_filter_selector);
            tvTitle = itemView.findViewById(R.id.tv_title);
        }
    }
}
