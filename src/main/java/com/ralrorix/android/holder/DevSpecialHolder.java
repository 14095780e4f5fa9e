/*
 * Builds a two-column grid of devotional tag tiles in which the holder and its adapter share one
 * list. The holder owns mDataList and hands that same list to the adapter in the constructor. The
 * factory that takes data appends to the list and notifies the adapter, so binding is not needed
 * to show the tiles. A tap on a tile opens DevotionalTagActivity with the tile's title in the
 * "data" extra.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.DevotionalTagActivity;
import com.ralrorix.android.data.DevSpecial;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.widget.RecyclerView.EqualSpacingItemDecoration;

import java.util.ArrayList;

/**
 * Devotional specials row: a titled two-column grid of tag tiles. A tile opens the songs of its
 * tag. The row is filled when it is created, not when it is bound.
 */
public class DevSpecialHolder extends RecyclerView.ViewHolder {

    private TextView sectionTitleTV;
    private TextView sectionShowAll;
    private RecyclerView mRecyclerView;
    /**
     * The adapter keeps this same list object, so additions made here show once the adapter is
     * notified; no new list is handed over.
     */
    private ArrayList<DevSpecial> mDataList = new ArrayList<>();

    private DevSpecialHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionShowAll = itemView.findViewById(R.id.holder_row_more);
        mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        // GONE removes the show-all link and its space, unlike the rows that hide the link with
        // INVISIBLE.
        sectionShowAll.setVisibility(View.GONE);

        // With two columns, five specials fill three rows, and the last row holds one tile.
        mRecyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        // Span count 2 here must match the grid's span count.
        mRecyclerView.addItemDecoration(new EqualSpacingItemDecoration(2, context.getResources().getDimensionPixelSize(R.dimen.margin_small), true));
        // The adapter is not kept in a field; the factory below reaches it through getAdapter().
        mRecyclerView.setAdapter(new DevSpecialAdapter(context, mDataList));
    }

    /**
     * An empty row, used until the specials are known.
     */
    public static DevSpecialHolder create(Context context, ViewGroup parent) {
        return new DevSpecialHolder(context, LayoutInflater.from(context).inflate(R.layout.holder_row_main, parent, false));
    }

    /**
     * A row already holding the given specials under the given title.
     */
    public static DevSpecialHolder create(Context context, ViewGroup parent, ArrayList<DevSpecial> specials, String title) {
        // Builds the empty row first, then fills it. The adapter is already attached, so the
        // notify below redraws it with the added tiles.
        DevSpecialHolder holder = create(context, parent);
        holder.sectionTitleTV.setText(title);
        // addAll appends to the shared list and throws a NullPointerException if specials is null.
        holder.mDataList.addAll(specials);
        holder.mRecyclerView.getAdapter().notifyDataSetChanged();
        return holder;
    }

    /**
     * One tile per special. The tile's title is also the devotional tag that DevotionalTagActivity
     * loads.
     */
    private static class DevSpecialAdapter extends RecyclerView.Adapter<DevSpecialAdapter.ItemViewHolder> {

        private Context mContext;
        private ArrayList<DevSpecial> mDataList;

        /**
         * The list is kept by reference, not copied.
         */
        DevSpecialAdapter(Context context, ArrayList<DevSpecial> dataList) {
            this.mContext = context;
            this.mDataList = dataList;
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_dev_special, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            DevSpecial special = mDataList.get(position);
            holder.tvTitle.setText(special.getTitle());
            // The listener is set again on each bind, replacing the one for whichever special the
            // reused tile showed before. It captures this position's special.
            holder.itemView.setOnClickListener(view -> {
                Bundle bundle = new Bundle();
                bundle.putString("data", special.getTitle());
                IntentHelper.launch(mContext, DevotionalTagActivity.class, bundle);
            });
        }

        @Override
        public int getItemCount() {
            // The count follows the list shared with the holder.
            return mDataList.size();
        }

        static class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle;

            ItemViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tv_title);
            }
        }
    }
}
