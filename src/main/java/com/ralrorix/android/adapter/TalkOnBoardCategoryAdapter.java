/*
 * Shows talk categories as image tiles that a tap ticks or unticks, and tracks which category ids
 * are ticked. The constructor loads the starting ids from a comma-separated preference. Each bind
 * draws its tick from that id list, and a tap flips the position's flag, updates the id list and
 * passes the tapped id to PreferenceManager. clearSelections puts back the ids from the
 * constructor and rebinds every row, while getSelectedIds reads the per-position flags in list
 * order.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.TalkOnBoard;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

//Category adapter used in Talk Onboard screen
public class TalkOnBoardCategoryAdapter extends RecyclerView.Adapter<TalkOnBoardCategoryAdapter.ViewHolder> {

    private static final String TAG = TalkOnBoardCategoryAdapter.class.getSimpleName();
    private Context mContext;
    private ArrayList<TalkOnBoard> mDataList;
    /**
     * Category ids currently ticked. Bind reads ticks from this list rather than from the holder,
     * so they survive view recycling.
     */
    private ArrayList<String> selectedCatPref = new ArrayList<>();
    // The ids saved when the screen opened; clearSelections goes back to them.
    private ArrayList<String> savedCatPref = new ArrayList<>();
    /**
     * Tick flag per adapter position, set on bind and flipped by taps. getSelectedIds reads only
     * these flags, so an item counts as selected only once its row has been bound or tapped.
     */
    private SparseBooleanArray selectedItemPos;

    public TalkOnBoardCategoryAdapter(Context mContext, ArrayList<TalkOnBoard> mDataList) {
        this.mContext = mContext;
        this.mDataList = mDataList;
        selectedItemPos = new SparseBooleanArray();
        // A preference of "3,7" gives ids 3 and 7. An empty preference splits to a single blank
        // entry, which the next line removes, so the list starts empty.
        selectedCatPref.addAll(Arrays.asList(PreferenceManager.getTalkCategoryPref().split(",")));
        selectedCatPref.remove("");
        // The copy is taken after the blank is removed, so clearSelections restores exactly the
        // starting ids.
        savedCatPref.addAll(selectedCatPref);

    }

    @NonNull
    @Override
    public TalkOnBoardCategoryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_row_talk_category, parent, false);
        return new TalkOnBoardCategoryAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TalkOnBoardCategoryAdapter.ViewHolder holder, int position) {
        TalkOnBoard talkOnBoard = mDataList.get(position);
        // On every bind, the tick state comes from the saved ids, which clicks keep up to date.
        if(selectedCatPref.contains(talkOnBoard.getCatId())){
            selectedItemPos.put(position, true);
            holder.ivCategorySelected.setVisibility(View.VISIBLE);
        }else{
            selectedItemPos.put(position, false);
            holder.ivCategorySelected.setVisibility(View.INVISIBLE);
        }

        // After the state above is set, a data item flagged as selected runs through the same
        // toggle as a tap. The result therefore depends on whether its id was already ticked.
        if(talkOnBoard.getSelected())
        {
            holderClicked(position, holder);
        }
        // Glide shows the default square image both while loading and if the load fails.
        GlideApp.with(mContext).load(talkOnBoard.getCatImg()).placeholder(R.drawable
                .img_default_square).error(R.drawable.img_default_square).into(holder.imgTalkCategory);
        holder.itemView.setOnClickListener(view -> {
            holderClicked(position, holder);

        });
    }


    /**
     * Toggles the position's flag, the tick icon and the id list together. Adding checks for the
     * id first, so repeated taps never store a duplicate.
     */
    private void holderClicked(int position, ViewHolder holder) {
        if (selectedItemPos.get(position, false)) {
            selectedItemPos.put(position, false);
            holder.ivCategorySelected.setVisibility(View.INVISIBLE);
            selectedCatPref.remove(mDataList.get(position).getCatId());
        } else {
            selectedItemPos.put(position, true);
            holder.ivCategorySelected.setVisibility(View.VISIBLE);
            if (!selectedCatPref.contains(mDataList.get(position).getCatId())) {
                selectedCatPref.add(mDataList.get(position).getCatId());
            }
        }

        // Runs on both tick and untick, and passes only the tapped id, not the whole list.
        PreferenceManager.setTalkCategoryPref(mDataList.get(position).getCatId());
    }

    public void clearSelections() {
        // reset selected array
        selectedItemPos.clear();
        selectedCatPref.clear();
        selectedCatPref.addAll(savedCatPref);
        for (int i = 0; i < mDataList.size(); i++) {
            selectedItemPos.put(i, false);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }


    /**
     * Walks positions 0 to size-1, so ids come out in list order. A position that was never bound
     * reads false.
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

        ImageView ivCategorySelected;
        private ImageView imgTalkCategory;

        ViewHolder(View view) {
            super(view);
            imgTalkCategory = view.findViewById(R.id.iv_category_bg);
            ivCategorySelected = view.findViewById(R.id.iv_category_selected);
        }
    }
}
