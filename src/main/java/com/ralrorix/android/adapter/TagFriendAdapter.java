/*
 * Lists friends with optional add or tick icons for picking people to tag. Tapping a row toggles
 * that friend in a SparseBooleanArray keyed by the friend's id parsed as an int, and
 * notifyItemChanged redraws the icon. Callers read the picks through getSelectedFriends.
 * setShowCheckBox and setSelectedItems change state without notifying, so they must run before
 * binding or be followed by a refresh.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.FriendProfile;
import com.ralrorix.android.singleton.GlideApp;

import java.util.ArrayList;

public class TagFriendAdapter extends RecyclerView.Adapter {

    Context context;
    private ArrayList<FriendProfile> mFriendsList;

    /**
     * Keyed by friend id, not position, so a pick stays with the friend if the list is reordered.
     * An id that does not parse as an int makes Integer.parseInt throw in bind and toggle.
     */
    private SparseBooleanArray mSelectedItems = new SparseBooleanArray();
    /**
     * Position of the most recent toggle, -1 until the first tap.
     */
    private int lastUpdatedIndex = -1;
    private boolean mShowCheckBox = false;


    /**
     * Only the context and the list instance are kept; the list is shared, not copied.
     */
    public TagFriendAdapter(Context context, ArrayList<FriendProfile> mFriendsList, String screenName, int totalCount, Object header, boolean showSeeAll, RecyclerView recyclerView, boolean disableHeader) {
        this.context = context;
        this.mFriendsList = mFriendsList;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_tag_friends, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final ItemViewHolder holder = (ItemViewHolder) viewHolder;

        holder.tvUserName.setText(mFriendsList.get(position).getName());

        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift when
        // the box is hidden.
        if (mShowCheckBox) {
            holder.ivCheckBox.setVisibility(View.VISIBLE);
        } else {
            holder.ivCheckBox.setVisibility(View.INVISIBLE);
        }
        // The icon is swapped only while boxes are shown. A hidden box keeps whatever icon it last
        // had.
        if (mSelectedItems.get(Integer.parseInt(mFriendsList.get(position).getId()), false)) {
            if (mShowCheckBox) {
                holder.ivCheckBox.setImageResource(R.drawable.ic_green_tick);
            }
        } else {
            if (mShowCheckBox) {
                holder.ivCheckBox.setImageResource(R.drawable.ic_add_green_mode);
            }
        }
        if (!TextUtils.isEmpty(mFriendsList.get(position).getProfileImg())) {
            GlideApp.with(context)
                    .load((mFriendsList.get(position).getProfileImg()))
                    .error(R.drawable.ic_findfriends)
                    .into(holder.imgFriends);
        } else {
            GlideApp.with(context).clear(holder.imgFriends);
            holder.imgFriends.setImageResource(R.drawable.ic_findfriends);
        }

        // Uses the holder's current adapter position at tap time, not the position captured at
        // bind, so a tap still hits the right entry after rows above it have shifted.
        holder.itemView.setOnClickListener(view -> toggleEditSelection(holder.getAdapterPosition()));


    }

    /**
     * Selected ids are deleted and unselected ids are stored as true. For id "42" unselected, this
     * stores put(42, true); notifyItemChanged then rebinds the row, which shows the green tick.
     */
    private void toggleEditSelection(int position) {
        if (mSelectedItems.get(Integer.parseInt(mFriendsList.get(position).getId()), false)) {
            mSelectedItems.delete(Integer.parseInt(mFriendsList.get(position).getId()));
            lastUpdatedIndex = position;
        } else {
            mSelectedItems.put(Integer.parseInt(mFriendsList.get(position).getId()), true);
            lastUpdatedIndex = position;
        }
        notifyItemChanged(position);

    }

    @Override
    public int getItemCount() {
        return mFriendsList.size();
    }

    /**
     * Replaces the map by reference with no notify, so the rows shown keep their old icons until
     * they are rebound.
     */
    public void setSelectedItems(SparseBooleanArray selectedItems) {
        mSelectedItems = selectedItems;
    }

    public void setShowCheckBox(boolean showCheckBox) {
        mShowCheckBox = showCheckBox;
    }

    /**
     * Returns the live map, not a copy, so later taps change what the caller holds.
     */
    public SparseBooleanArray getSelectedFriends() {
        return mSelectedItems;
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView tvUserName;
        ImageView imgFriends;
        ImageView ivCheckBox;

        public ItemViewHolder(View view) {
            super(view);
            tvUserName = view.findViewById(R.id.tv_facebook);
            imgFriends = view.findViewById(R.id.adapter_friends_image);
            ivCheckBox = view.findViewById(R.id.iv_add_friends);
        }
    }
}
