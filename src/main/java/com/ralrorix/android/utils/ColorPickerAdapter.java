/*
 * Reads the swatch colours once at construction into a list. That list then sets the item count,
 * each swatch's fill and the value reported on a tap. The click listener is optional and can be
 * set or replaced at any time, because each tap reads the field when it happens.
 */
package com.ralrorix.android.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of round colour swatches (R.array.color_picker_colors) for the text of dedication cards
 * and photo edits; a tap reports the swatch's colour.
 */
public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.ViewHolder> {

    private final Context mContext;
    private final List<Integer> mColorPickerColors = new ArrayList<>();
    private OnColorPickerClickListener mOnColorPickerClickListener;

    public ColorPickerAdapter(Context context) {
        mContext = context;
        TypedArray colors = context.getResources().obtainTypedArray(R.array.color_picker_colors);
        for (int i = 0; i < colors.length(); i++) {
            // Any entry that does not resolve to a colour becomes white, so the list always has
            // one colour per array entry.
            mColorPickerColors.add(colors.getColor(i, Color.WHITE));
        }
        // The TypedArray is released once its colours are copied; after this, only the list is
        // read.
        colors.recycle();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_color_picker, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A thin grey ring keeps white and black swatches visible on any background.
        GradientDrawable swatch = new GradientDrawable();
        swatch.setShape(GradientDrawable.OVAL);
        swatch.setColor(mColorPickerColors.get(position));
        // The ring is one density-independent pixel wide, rounded to whole pixels. For example,
        // density 2.75 gives a 3 px stroke.
        swatch.setStroke(Math.round(mContext.getResources().getDisplayMetrics().density), Color.GRAY);
        holder.colorPickerView.setBackground(swatch);
    }

    @Override
    public int getItemCount() {
        return mColorPickerColors.size();
    }

    public void setOnColorPickerClickListener(OnColorPickerClickListener onColorPickerClickListener) {
        mOnColorPickerClickListener = onColorPickerClickListener;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private final View colorPickerView;

        ViewHolder(View itemView) {
            super(itemView);
            colorPickerView = itemView.findViewById(R.id.color_picker_view);
            // The click handler is attached once per holder rather than on each bind, so it must
            // look up its row when tapped.
            itemView.setOnClickListener(view -> {
                // Reading the position at tap time keeps it correct after rows move. NO_POSITION,
                // such as a row mid-removal, is skipped, and so is a tap with no listener.
                int position = getAdapterPosition();
                if (mOnColorPickerClickListener != null && position != RecyclerView.NO_POSITION) {
                    mOnColorPickerClickListener.onColorPickerClickListener(mColorPickerColors.get(position));
                }
            });
        }
    }

    /**
     * Receives the picked colour as an ARGB int.
     */
    public interface OnColorPickerClickListener {
        void onColorPickerClickListener(int colorCode);
    }
}
