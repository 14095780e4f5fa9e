/*
 * Shows a list of friend profiles, each as a round photo or a letter tile with a display name, and
 * opens the tapped friend's profile screen. The tap opens FriendsProfileActivity only for a
 * logged-in user and otherwise opens the sign-in screen.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.FriendsProfileActivity;
import com.ralrorix.android.data.FriendProfile;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

public class CommentsUserPostAdapter extends RecyclerView.Adapter {

    Context mContext;
    private ArrayList<FriendProfile> mDataList;


    public CommentsUserPostAdapter(Context mContext, ArrayList<FriendProfile> mDataList) {
        this.mContext = mContext;
        this.mDataList = mDataList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_comment_user_post, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

        // Glide crops the photo to a circle and shows the default friends icon both while loading
        // and when the load fails.
        if (!TextUtils.isEmpty(mDataList.get(holder.getAdapterPosition()).getProfileImg())) {
            GlideApp.with(mContext)
                    .load(mDataList.get(holder.getAdapterPosition()).getProfileImg())
                    .apply(RequestOptions.circleCropTransform())
                    .placeholder(R.drawable.ic_friends_circle)
                    .error(R.drawable.ic_friends_circle)
                    .into(itemViewHolder.imgFriends);
        } else {
            // Without a photo, the tile uses up to the first two letters of the trimmed name,
            // uppercased: "anna" gives "AN", "a" gives "A", and a blank name falls back to "Ra".
            String name = mDataList.get(holder.getAdapterPosition()).getName().trim();

            if (!TextUtils.isEmpty(name)) {
                if (name.length() > 1) {
                    itemViewHolder.imgFriends.setImageDrawable(Helper.profileLetterGeneratorForFriends(name.substring(0, 2).toUpperCase(), 45));
                } else {
                    itemViewHolder.imgFriends.setImageDrawable(Helper.profileLetterGeneratorForFriends(name.substring(0, 1).toUpperCase(), 45));
                }
            } else {
                itemViewHolder.imgFriends.setImageDrawable(Helper.profileLetterGeneratorForFriends("Ra", 45));

            }
        }

        // Only a non-empty name is passed through Helper.toCamelCase and set on the label.
        if (!TextUtils.isEmpty(mDataList.get(holder.getAdapterPosition()).getName()))
            itemViewHolder.tvUserName.setText(Helper.toCamelCase(mDataList.get(holder.getAdapterPosition()).getName()));


        // The listener reads the item at pos, the position captured when this row was bound; the
        // bundle carries the friend's id, name and image URL with "from" set to "comment".
        itemViewHolder.itemView.setOnClickListener(view -> {
            if (PreferenceManager.isUserLoggedIn()) {
                Bundle bundle = new Bundle();
                bundle.putString("from", "comment");
                bundle.putString("friend_ralrorix_id", mDataList.get(pos).getFuid());
                bundle.putString("FRIEND_NAME", mDataList.get(pos).getName());
                bundle.putString("FRIENDS", mDataList.get(pos).getProfileImg());
                Intent intent = new Intent(mContext, FriendsProfileActivity.class);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            } else {
                IntentHelper.openSignInScreen(mContext);
            }
        });


    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * The list is swapped only for a different instance, and the whole data set is announced as
     * changed.
     */
    public void setData(ArrayList<FriendProfile> mDataList) {
        if (this.mDataList != mDataList) {
            this.mDataList = mDataList;
            notifyDataSetChanged();
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvUserName;
        ImageView imgFriends;

        /**
         * Each view is looked up once, when the holder is created, so binding a row does no view
         * searches.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            tvUserName = itemView.findViewById(R.id.tv_display_name);
            imgFriends = itemView.findViewById(R.id.iv_user_image);

        }
    }
}
