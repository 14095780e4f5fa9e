/*
 * Shows a list of category names with one row highlighted, and reports taps by position. The
 * adapter only stores the selected index. A tap goes to OnChildItemClickListener, and calling
 * setSelectedIndex redraws every row so the highlight moves to the new row. Only templateId 1
 * inflates a row layout, binds text or forwards clicks.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.VideoCategoryData;

import java.util.ArrayList;

public class VideoCategoryAdapter extends RecyclerView.Adapter {

    private ArrayList<VideoCategoryData> mVideoCategoryData;
    private Context context;
    private int templateId;
    /**
     * Index of the highlighted row. It starts at 0, so the first category is highlighted until
     * setSelectedIndex is called.
     */
    private int selectedIndex = 0;
    private OnChildItemClickListener mListener;

    public VideoCategoryAdapter(Context context, ArrayList<VideoCategoryData> mData, int templateType,
                                OnChildItemClickListener listener) {
        this.context = context;
        this.mVideoCategoryData = mData;
        this.templateId = templateType;
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;
        if (templateId == 1) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_dedication_moods_row, parent, false);
        }
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, final int position) {
        ItemViewHolder holder = (ItemViewHolder) viewholder;
        VideoCategoryData data = mVideoCategoryData.get(position);
        if (templateId == 1) {
            // The selected row gets the accent background and every other row gets the secondary
            // one. Both branches set a background, so a recycled view never keeps a stale
            // highlight.
            if (position == selectedIndex)
                holder.categoryName.setBackground(context.getResources().getDrawable(R.drawable.shape_card_accent_fill));
            else {
                holder.categoryName.setBackground(context.getResources().getDrawable(R.drawable.shape_card_text_secondary_fill));
            }
            holder.categoryName.setText(data.getName());
        }
        // position is captured at bind time, so the click reports the index the row had when it
        // was last bound.
        holder.itemView.setOnClickListener(view -> {
            if (templateId == 1) {
                mListener.onPositionClick(position);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mVideoCategoryData.size();
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        // notifyDataSetChanged rebinds every row, which is what clears the highlight from the
        // previously selected row.
        notifyDataSetChanged();
    }

    public interface OnChildItemClickListener {
        void onPositionClick(int position);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView categoryName;

        public ItemViewHolder(View itemView) {
            super(itemView);
            categoryName = itemView.findViewById(R.id.suggested_name);

        }
    }

}
