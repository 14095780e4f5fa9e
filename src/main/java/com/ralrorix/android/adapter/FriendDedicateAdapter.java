/*
 * Fills a row of circular icons used for sharing and for dedicating to friends. Each
 * FriendProfile's type decides how its row is drawn. Fixed entries (add-friends header, Facebook,
 * WhatsApp, download, dedicate) use built-in icons and strings, and any other type is a friend,
 * drawn as a tick, a profile photo or generated initials. Selection is kept by position in
 * mSelectedFriends; bind reads it to show the tick, and getSelectedIds reads it to return the
 * chosen friends' rguid values. Every row reports taps to the FriendsListener with its position,
 * so the caller decides what a tap does.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.ralrorix.android.R;
import com.ralrorix.android.data.FriendProfile;
import com.ralrorix.android.interfaces.FriendsListener;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;

public class FriendDedicateAdapter extends RecyclerView.Adapter{

    private Context mContext;

    private ArrayList<FriendProfile> mDataList;

    /**
     * Maps list position to a selected flag, and only true entries count. The field is public and
     * is filled outside this class. Because the keys are positions, flags stay with positions when
     * the list changes.
     */
    public SparseBooleanArray mSelectedFriends;

    /**
     * Receives every row tap, with the view and the bound position.
     */
    private FriendsListener mFriendsListener;

    public FriendDedicateAdapter(Context mContext, ArrayList<FriendProfile> mDataList, FriendsListener mFriendsListener) {
        this.mContext = mContext;
        this.mDataList = mDataList;
        this.mFriendsListener = mFriendsListener;
        mSelectedFriends = new SparseBooleanArray();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_dedicate_friends, parent, false);

        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final FriendDedicateAdapter.ItemViewHolder itemViewHolder = (FriendDedicateAdapter.ItemViewHolder) holder;
        String type = mDataList.get(position).getType();
        // The type string is matched exactly, with case, so "Download" and "DOWNLOAD" differ; any
        // unmatched type is drawn as a friend.
        switch (type) {
            case "HEADER":
                itemViewHolder.imgFriends.setVisibility(View.VISIBLE);
                itemViewHolder.imgFriends.setBackgroundColor(mContext.getResources().getColor(R.color.activity_background));
                itemViewHolder.imgFriends.setPadding(0,0,0,0);
                GlideApp.with(mContext).load(R.drawable.ic_findfriends).placeholder(R.drawable.ic_findfriends).error(R.drawable.ic_findfriends).into(itemViewHolder.imgFriends);
                itemViewHolder.tvUserName.setText(mContext.getResources().getString(R.string.add_friends));
                // findViewById gives null when the layout has no view with that id, so the count
                // container is checked before it is hidden.
                if(itemViewHolder.tvAdapterFriendsCount!=null) {
                    itemViewHolder.tvAdapterFriendsCount.setVisibility(View.GONE);
                }
                break;
            case "FACEBOOK":
                itemViewHolder.imgFriends.setVisibility(View.VISIBLE);
                itemViewHolder.imgFriends.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_facebook_bg_fill));
                // The same margin_medium_large inset on all four sides shrinks the icon inside its
                // filled circle.
                itemViewHolder.imgFriends.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large), mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large),mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large),mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large));
                GlideApp.with(mContext).load(R.drawable.ic_facebook).placeholder(R.drawable.ic_facebook).error(R.drawable.ic_facebook).into(itemViewHolder.imgFriends);
                itemViewHolder.tvUserName.setText(mContext.getResources().getString(R.string.facebook));
                itemViewHolder.itemView.setOnClickListener(view -> {
                });
                break;
            case "WHATSAPP":
                itemViewHolder.imgFriends.setVisibility(View.VISIBLE);
                itemViewHolder.imgFriends.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_whatsapp_bg_fill));
                itemViewHolder.imgFriends.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large), mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large),mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large),mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large));
                GlideApp.with(mContext).load(R.drawable.ic_whatsapp_icon).placeholder(R.drawable.ic_whatsapp_icon).error(R.drawable.ic_whatsapp_icon).into(itemViewHolder.imgFriends);
                itemViewHolder.tvUserName.setText(mContext.getResources().getString(R.string.whatsapp));
                // When WhatsApp is installed, a plain-text ACTION_SEND intent limited to the
                // com.whatsapp package carries the invite message with the app invite link.
                // Otherwise a short toast asks the user to install it.
                itemViewHolder.itemView.setOnClickListener(view -> {
                    if (Helper.whatsAppInstalledOrNot(mContext)) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.share_app_message, ShareHelper.getAppInviteLink(mContext)));
                        intent.setType("text/plain");
                        intent.setPackage("com.whatsapp");
                        mContext.startActivity(intent);
                    } else {
                        ToastHelper.showShort(mContext, "Please Install WhatsApp Messenger");
                    }
                });
                break;
            case "Download":
                itemViewHolder.imgFriends.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium), mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium),mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium),mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium));
                itemViewHolder.imgFriends.setVisibility(View.VISIBLE);
                itemViewHolder.imgFriends.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_white_fill));
                itemViewHolder.imgFriends.setImageResource(R.drawable.ic_download_new);
                itemViewHolder.tvUserName.setText(mContext.getResources().getString(R.string.download));
                break;
            case "DEDICATE HEADER":
                itemViewHolder.imgFriends.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large), mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large),mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large),mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large));
                itemViewHolder.imgFriends.setVisibility(View.VISIBLE);
                itemViewHolder.imgFriends.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_button_bg_fill));
                itemViewHolder.imgFriends.setImageResource(R.drawable.ic_dedication_icon_32x32);
                itemViewHolder.tvUserName.setText(mContext.getResources().getString(R.string.dedicate));
                break;
            default:
                itemViewHolder.imgFriends.setVisibility(View.VISIBLE);

                // A selected friend shows the green tick instead of a photo or initials. The check
                // uses the bind position, the same key that getSelectedIds reads.
                if(mSelectedFriends.get(position, false)) {
                    itemViewHolder.imgFriends.setImageResource(R.drawable.ic_green_tick_auto_mode);

                } else if(!TextUtils.isEmpty(mDataList.get(itemViewHolder.getAdapterPosition()).getProfileImg())){
                    // The photo is circle-cropped, with the friends circle shown while loading and
                    // on failure.
                    GlideApp.with(mContext).load(mDataList.get(itemViewHolder.getAdapterPosition()).getProfileImg()).apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.ic_friends_circle).error(R.drawable.ic_friends_circle).into(itemViewHolder.imgFriends);
                }else{
                    // Without a photo, initials are used: the first two letters of the trimmed
                    // name in upper case, or one letter for a one-letter name. For example, "
                    // asha " gives "AS", "a" gives "A", and a blank name gives the fixed "Ra".
                    String name = mDataList.get(itemViewHolder.getAdapterPosition()).getName().trim();
                    if(!TextUtils.isEmpty(name)) {

                        if (name.length() > 1){
                            itemViewHolder.imgFriends.setImageDrawable(Helper.profileLetterGeneratorForFriends(name.substring(0, 2).toUpperCase(), 45));
                        } else {
                            itemViewHolder.imgFriends.setImageDrawable(Helper.profileLetterGeneratorForFriends(name.substring(0, 1).toUpperCase(), 45));
                        }
                    } else {
                        itemViewHolder.imgFriends.setImageDrawable(Helper.profileLetterGeneratorForFriends("Ra", 45));
                    }
                }

                // The label is set only for a non-empty name, passed through Helper.toCamelCase.
                if(!TextUtils.isEmpty(mDataList.get(itemViewHolder.getAdapterPosition()).getName()))
                    itemViewHolder.tvUserName.setText(Helper.toCamelCase(mDataList.get(itemViewHolder.getAdapterPosition()).getName()));
                break;
        }
        // Set after the switch for every type. A view keeps only its latest click listener, so
        // this is the one the row holds after bind.
        itemViewHolder.itemView.setOnClickListener(v -> mFriendsListener.OnFriendsClicked(v,position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (mDataList != null) ? mDataList.size() : 0;
    }

    /**
     * Ids are positions, so they identify slots rather than friends.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position is its own view type, so RecyclerView reuses a holder only at the position it
     * was made for. onCreateViewHolder ignores the type and inflates the same layout each time.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Walks positions 0 to size-1 and collects the rguid of each flagged position, in list order.
     * Flags at 2 and 5 give the rguids of items 2 and 5, and a flag at or past the list size is
     * ignored. With no flags the result is an empty list.
     */
    public ArrayList<String> getSelectedIds(){
        ArrayList<String> selectedIds = new ArrayList<>();

        for (int i=0; i< mDataList.size(); i++){
            if (mSelectedFriends.get(i, false)){
                selectedIds.add(mDataList.get(i).getRguid());
            }
        }

        return selectedIds;
    }

    /**
     * Only a different instance replaces the list. Selection flags are not cleared, so they apply
     * to the same positions in the new list.
     */
    public void setData(ArrayList<FriendProfile> mDataList){
        if(this.mDataList != mDataList) {
            this.mDataList = mDataList;
            notifyDataSetChanged();
        }
    }

    /**
     * Clears all flags without notifying the adapter, so ticks already on screen stay until their
     * rows are bound again.
     */
    public void clearSelection(){
        mSelectedFriends.clear();
    }
    
    /**
     * Static holder that looks up views once per inflated row; fields whose ids are absent from
     * the layout end up null.
     */
    protected static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView tvUserName;
        ImageView imgFriends;
        ConstraintLayout tvAdapterFriendsCount;
        TextView tvFriendsCount;
        ImageView ivAddFriend;
        Button btnAddFriends;
        TextView tvUser;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvUserName = (TextView) itemView.findViewById(R.id.tv_facebook);
            imgFriends = (ImageView) itemView.findViewById(R.id.adapter_friends_image);
            tvAdapterFriendsCount = itemView.findViewById(R.id.tv_adapter_friends_count);
            tvFriendsCount = itemView.findViewById(R.id.tv_friends_count);
            ivAddFriend = itemView.findViewById(R.id.iv_add_friends);
            btnAddFriends = itemView.findViewById(R.id.btn_add_friends);
            tvUser = (TextView) itemView.findViewById(R.id.tv_user);
        }
    }

}
