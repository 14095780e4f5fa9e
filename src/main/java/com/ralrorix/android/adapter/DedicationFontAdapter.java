/*
 * Shows each font name as a sample row rendered in its own bundled font resource, with one
 * selected row highlighted. A tap reports the row position to the listener, and the owner moves
 * the highlight by calling setSelectedIndex.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.utils.Logger;

public class DedicationFontAdapter extends RecyclerView.Adapter {
    private int selectedIndex = 0;
    private Context context;
    private String[] availableFonts;
    private OnChildItemClickListener mListener;

    public interface OnChildItemClickListener {
        void onPositionClick(int position);
    }

    public DedicationFontAdapter(Context context, String[] availableFonts, OnChildItemClickListener mListener) {
        this.context = context;
        this.availableFonts = availableFonts;
        this.mListener = mListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dedication_card_txt_row, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        try {
            // Font resources are named after the display name, lower-cased with underscores
            String fontName = availableFonts[position].toLowerCase().replace(" ", "_");
            // For example "Open Sans" becomes open_sans and is looked up in the font resources; a
            // failure to load the font is caught below, so the row still gets its highlight and
            // click handler.
            int fontId = context.getResources().getIdentifier(fontName, "font", context.getPackageName());
            Logger.d(fontName, String.valueOf(fontId));
            Typeface typeface = ResourcesCompat.getFont(context, fontId);
            viewHolder.dedicationFontType.setTypeface(typeface);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The selected row gets a black background and every other row the dedication background
        // colour, so recycled rows always reset.
        if (position == selectedIndex)
            viewHolder.dedicationFontType.setBackgroundColor(context.getResources().getColor(R.color.black));
        else
            viewHolder.dedicationFontType.setBackgroundColor(context.getResources().getColor(R.color.dedication_background));

        // The position is captured at bind time and stays in step because setSelectedIndex rebinds
        // every row.
        viewHolder.itemView.setOnClickListener(v -> mListener.onPositionClick(position));
    }

    @Override
    public int getItemCount() {
        return availableFonts.length;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView dedicationFontType;
        public ItemViewHolder(View view) {
            super(view);
            dedicationFontType = view.findViewById(R.id.dedication_font_type);
        }
    }

    /**
     * notifyDataSetChanged rebinds every row so the previously selected one loses its black
     * background.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        notifyDataSetChanged();
    }

}
