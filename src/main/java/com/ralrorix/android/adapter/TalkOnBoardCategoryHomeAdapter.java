/*
 * Lists talk categories by name as rows whose background shows whether they are selected.
 * Selection lives only in this adapter, as one flag per list position. A tap flips the flag and
 * recolours the row at once, bind redraws the row from the flag, clearSelections sets every flag
 * false and rebinds, and getSelectedIds turns the true flags into category ids in list order.
 * Nothing is read from or written to preferences, so each new adapter starts with nothing
 * selected.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.TalkOnBoard;

import java.util.ArrayList;

public class TalkOnBoardCategoryHomeAdapter extends RecyclerView.Adapter<TalkOnBoardCategoryHomeAdapter.ViewHolder> {

    private static final String TAG = TalkOnBoardCategoryHomeAdapter.class.getSimpleName();
    private Context mContext;
    private ArrayList<TalkOnBoard> mDataList;
    /**
     * Keyed by adapter position, not by category id, so selections stay on their positions if the
     * list is reordered or replaced.
     */
    private SparseBooleanArray selectedItemPos;

    public TalkOnBoardCategoryHomeAdapter(Context mContext, ArrayList<TalkOnBoard> mDataList) {
        this.mContext = mContext;
        this.mDataList = mDataList;
        selectedItemPos = new SparseBooleanArray();
    }

    @NonNull
    @Override
    public TalkOnBoardCategoryHomeAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_row_talk_onboard_category, parent, false);
        return new TalkOnBoardCategoryHomeAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TalkOnBoardCategoryHomeAdapter.ViewHolder holder, int position) {
        TalkOnBoard talkOnBoard = mDataList.get(position);
        holder.catName.setText(talkOnBoard.getCatName());
        // Bind sets the category name and the background for the stored selection state; an
        // unselected row gets the layout's card background back.
        if (selectedItemPos.get(position, false)) {
            holder.catLay.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_card_btn_bg_fill));
        } else {
            holder.catLay.setBackground(ContextCompat.getDrawable(mContext, R.color.card_background));
        }
        holder.itemView.setOnClickListener(view -> {
            holderClicked(position, holder);
        });
    }

    /**
     * Flips the flag and sets the background directly on the holder without notifying the adapter.
     * Deselecting draws the secondary fill, which differs from the card colour that a later bind
     * gives the same unselected row.
     */
    private void holderClicked(int position, ViewHolder holder) {
        if (selectedItemPos.get(position, false)) {
            selectedItemPos.put(position, false);
            holder.catLay.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_card_text_secondary_fill));
        } else {
            selectedItemPos.put(position, true);
            holder.catLay.setBackground(ContextCompat.getDrawable(mContext, R.drawable
                    .shape_card_btn_bg_fill));
        }

    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public void clearSelections() {
        // reset selected array
        selectedItemPos.clear();
        // For reads, explicit false entries for every position behave the same as the cleared
        // state, because get defaults to false.
        for (int i = 0; i < mDataList.size(); i++) {
            selectedItemPos.put(i, false);
        }

        notifyDataSetChanged();
    }

    /**
     * Missing positions default to false, so only tapped rows appear. With no taps the result is
     * an empty list.
     */
    public ArrayList<String> getSelectedIds() {
        ArrayList<String> selectedIds = new ArrayList<>();
        for (int i = 0; i < mDataList.size(); i++) {
            if (selectedItemPos.get(i, false)) {
                selectedIds.add(mDataList.get(i).getCatId());
            }
        }
        return selectedIds;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ConstraintLayout catLay;
        TextView catName;

        ViewHolder(View view) {
            super(view);
            catName = view.findViewById(R.id.cat_name);
            catLay = view.findViewById(R.id.lang_cat_lay);
        }
    }
}
