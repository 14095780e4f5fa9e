/*
 * Binds Comment objects into rows inflated from adapter_holder_comments. Each row shows the
 * username, the decoded comment text, a reply link, the upvote count, vote icons and a
 * Glide-loaded or letter avatar. Each bind reads the comment at that position and attaches click
 * handlers. Reply and view-reply taps start CommentsReplyActivity for a result, and name or avatar
 * taps start FriendsProfileActivity. Votes and the more menu are handed to Helper, whose callbacks
 * repaint the row and, for edit or delete, change the list held here and notify the
 * CommentUpdateListener. Three fragment callers see at most ten rows.
 */
package com.ralrorix.android.adapter;

import android.app.Activity;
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

import com.ralrorix.android.R;
import com.ralrorix.android.activity.CommentsReplyActivity;
import com.ralrorix.android.activity.FriendsProfileActivity;
import com.ralrorix.android.data.Comment;
import com.ralrorix.android.fragment.AlbumFragment;
import com.ralrorix.android.fragment.PublicPlaylistFragment;
import com.ralrorix.android.fragment.TalkProgramFragment;
import com.ralrorix.android.interfaces.CommentUpdateListener;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Helper;

import java.net.URLDecoder;
import java.util.ArrayList;

public class CommentsHolderAdapter extends RecyclerView.Adapter {
    private static final String TAG = CommentsAdapter.class.getSimpleName();
    private Context mContext;
    private String userResponseToken = "";
    /**
     * Held by reference from the constructor or setData. Edits and deletes change this same list,
     * and getItemCount reads its size.
     */
    private ArrayList<Comment> mCommentList;
    private CommentUpdateListener updateListener;
    /**
     * Matched case-insensitively in getItemCount against three fragment names to choose the
     * ten-row limit. It has to be non-null for that match.
     */
    private String simpleName = "";

    public CommentsHolderAdapter(Context mContext, ArrayList<Comment> mCommentList, String simpleName, CommentUpdateListener updateListener) {
        this.mContext = mContext;
        this.mCommentList = mCommentList;
        this.updateListener = updateListener;
        this.simpleName = simpleName;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is not attached here; RecyclerView adds it to the parent when it lays it out.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_holder_comments, parent, false);
        return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Safe to cast: onCreateViewHolder creates nothing but ItemHolder.
        ItemHolder itemHolder = (ItemHolder) holder;
        Comment comment = mCommentList.get(position);

        itemHolder.tvUserName.setText(comment.getUsername());
        try {
            // Text arrives URL-encoded, so "great+show%21" displays as "great show!". If decoding
            // throws, for example on an incomplete "%" escape, the raw text goes through
            // Helper.specialCharactersReplacer instead.
            itemHolder.tvUserComment.setText(URLDecoder.decode(comment.getComments(), "UTF-8"));
        } catch (Exception e) {
            itemHolder.tvUserComment.setText(Helper.specialCharactersReplacer(comment.getComments()));
            e.printStackTrace();
        }

        // The view-replies link shows only for comments with at least one child reply, and GONE
        // frees its space otherwise.
        if (comment.getTotalchild() > 0) {
            itemHolder.tvViewReply.setVisibility(View.VISIBLE);
        } else {
            itemHolder.tvViewReply.setVisibility(View.GONE);
        }

        // With no upvotes the count is hidden instead of reading "0".
        if (comment.getUpvote() > 0) {
            itemHolder.tvLikeCount.setVisibility(View.VISIBLE);
            itemHolder.tvLikeCount.setText("" + comment.getUpvote());
        } else {
            itemHolder.tvLikeCount.setVisibility(View.GONE);
        }


        // Every branch sets both icons so a reused holder drops the previous comment's state. The
        // "1" test comes first, so a value containing "1" and "0" reads as an upvote. Any other
        // value shows both icons inactive.
        if (comment.getUserVote().contains("1")) {
            itemHolder.ivUpVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_thumb_up_active));
            itemHolder.ivDownVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_thumb_down));
        } else if (comment.getUserVote().contains("0")) {
            itemHolder.ivUpVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_thumb_up));
            itemHolder.ivDownVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_thumb_down_active));
        } else {
            itemHolder.ivUpVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_thumb_up));
            itemHolder.ivDownVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_thumb_down));
        }

        // Both avatar views are set in each branch because holders are recycled. INVISIBLE keeps
        // the slot's space in the row.
        if (!TextUtils.isEmpty(comment.getUserimg())) {
            itemHolder.ivUserImg.setVisibility(View.VISIBLE);
            itemHolder.ivUserImgTxt.setVisibility(View.INVISIBLE);
            GlideApp.with(mContext).load(comment.getUserimg()).placeholder(R.drawable.img_default_square).into(itemHolder.ivUserImg);
        } else {
            itemHolder.ivUserImg.setVisibility(View.INVISIBLE);
            itemHolder.ivUserImgTxt.setVisibility(View.VISIBLE);

            // With no comment image, the letter comes from the commenter's username. A
            // blank name gives "R", and substring(0, 1) only runs on a non-empty name.
            String userName = comment.getUsername() == null ? "" : comment.getUsername().trim();

            if (!TextUtils.isEmpty(userName))
                itemHolder.ivUserImgTxt.setImageDrawable(Helper.profileLetterGeneratorForFriends(userName.substring(0, 1).toUpperCase(), 30));
            else
                itemHolder.ivUserImgTxt.setImageDrawable(Helper.profileLetterGeneratorForFriends("R", 30));
        }

        // Sends the comment as a Parcelable along with "parent_id" "P" and "is_repy" false, and
        // waits for a result with request code 16 on the hosting Activity. The cast fails unless
        // mContext is an Activity.
        itemHolder.ivReply.setOnClickListener(view -> {
            Bundle mBundle = new Bundle();
            mBundle.putString("parent_id", "P");
            mBundle.putParcelable("comments", comment);
            mBundle.putBoolean("is_repy", false);
            Intent mIntent = new Intent(mContext, CommentsReplyActivity.class);
            mIntent.putExtras(mBundle);
            ((Activity) mContext).startActivityForResult(mIntent, 16);
        });

        // Same action as the reply button: it triggers that listener.
        itemHolder.tvViewReply.setOnClickListener(view -> {
            itemHolder.ivReply.performClick();
        });

        // The profile screen gets the commenter's id, name and image URL. "from" is fixed to
        // "public_playlist" regardless of the caller.
        itemHolder.ivUserImg.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("from", "public_playlist");
            bundle.putString("friend_ralrorix_id", comment.getUserid());
            bundle.putString("FRIEND_NAME", comment.getUsername());
            bundle.putString("FRIENDS", comment.getUserimg());
            Intent intent = new Intent(mContext, FriendsProfileActivity.class);
            intent.putExtras(bundle);
            mContext.startActivity(intent);
        });

        // The username and letter avatar reuse the image's handler, so every avatar form opens one
        // profile. performClick fires it even when ivUserImg is INVISIBLE.
        itemHolder.tvUserName.setOnClickListener(view -> {
            itemHolder.ivUserImg.performClick();
        });
        itemHolder.ivUserImgTxt.setOnClickListener(view -> {
            itemHolder.ivUserImg.performClick();
        });

        // On success the label shows one more than getUpvote() at callback time, so 9 becomes
        // "10". On failure only the up icon is reset.
        itemHolder.ivUpVote.setOnClickListener(view -> Helper.voteComment(mContext, "upvote", userResponseToken, comment, (isSuccess, action) -> {
            if (isSuccess) {
                itemHolder.tvLikeCount.setVisibility(View.VISIBLE);
                itemHolder.tvLikeCount.setText("" + (comment.getUpvote() + 1));

                itemHolder.ivUpVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_thumb_up_active));
                itemHolder.ivDownVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_thumb_down));
            } else {
                itemHolder.ivUpVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_thumb_up));
            }
        }));


        // A successful downvote leaves the shown count at getUpvote(), so 3 stays "3". A zero
        // count becomes INVISIBLE here rather than GONE, keeping its space.
        itemHolder.ivDownVote.setOnClickListener(view -> Helper.voteComment(mContext, "downvote", userResponseToken, comment, (isSuccess, action) -> {
            if (isSuccess) {
                itemHolder.ivDownVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_thumb_down_active));
                itemHolder.ivUpVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_thumb_up));

                if (comment.getUpvote() > 0)
                    itemHolder.tvLikeCount.setVisibility(View.VISIBLE);
                else itemHolder.tvLikeCount.setVisibility(View.INVISIBLE);
                itemHolder.tvLikeCount.setText("" + comment.getUpvote());

            } else {
                itemHolder.ivDownVote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_thumb_down));
            }
        }));

        // The popup is anchored to ivMoreMenu and reports back an action plus, for edits, the
        // updated comment. contains checks edit first, then delete, then report.
        itemHolder.ivMoreMenu.setOnClickListener(view -> Helper.commentsMoreOption(mContext, comment, itemHolder.ivMoreMenu, (isSuccess, action, updatedComment) -> {
            if (isSuccess) {
                if (action.contains("edit")) {
                    // Removing the old object and appending the new one puts an edited comment at
                    // the end of the list.
                    mCommentList.remove(comment);
                    mCommentList.add(updatedComment);
                    updateListener.onCommentUpdate(action, updatedComment);
                    updateListener.onCommentUpdate(action, updatedComment);
                } else if (action.contains("delete")) {
                    // Deletion hands the listener the original comment, as nothing replaces it.
                    updateListener.onCommentUpdate(action, comment);
                    mCommentList.remove(comment);
                    updateListener.onCommentUpdate(action, comment);
                } else if (action.contains("report")) {

                }

            }
        }));
    }

    /**
     * Album, talk-program and public-playlist callers see at most ten rows, so 14 comments give 10
     * and 6 give 6. Other callers see every comment.
     */
    @Override
    public int getItemCount() {
        if (simpleName.equalsIgnoreCase(AlbumFragment.class.getSimpleName()) ||
                simpleName.equalsIgnoreCase(TalkProgramFragment.class.getSimpleName()) ||
                simpleName.equalsIgnoreCase(PublicPlaylistFragment.class.getSimpleName())) {
            if (mCommentList.size() > 10) return 10;
            else return mCommentList.size();
        } else return mCommentList.size();
    }

    /**
     * Nothing happens when the same list object is passed back, even after changes to it, so the
     * caller then has to notify the adapter. A different list replaces the stored one and triggers
     * a redraw.
     */
    public void setData(ArrayList<Comment> commentList) {
        if (this.mCommentList != commentList) {
            this.mCommentList = commentList;
            notifyItemRangeInserted(0, commentList.size());
            notifyDataSetChanged();
        }
    }

    /**
     * Finds each row's child views once per inflated row, so binding only sets their content.
     */
    private class ItemHolder extends RecyclerView.ViewHolder {
        ImageView ivUserImg;
        ImageView ivUserImgTxt;
        TextView tvUserName, tvCmtTime, tvUserComment, tvViewReply, ivReply;
        TextView tvLikeCount;
        ImageView ivUpVote, ivDownVote;
        ImageView ivMoreMenu;

        public ItemHolder(@NonNull View itemView) {
            super(itemView);
            ivUserImg = itemView.findViewById(R.id.iv_user_img);
            ivUserImgTxt = itemView.findViewById(R.id.iv_user_img_txt);
            tvUserName = itemView.findViewById(R.id.tv_user_name);
            tvCmtTime = itemView.findViewById(R.id.tv_cmt_time);
            tvLikeCount = itemView.findViewById(R.id.tv_like_count);
            tvUserComment = itemView.findViewById(R.id.tv_user_comment);
            ivUpVote = itemView.findViewById(R.id.iv_like);
            ivDownVote = itemView.findViewById(R.id.iv_dislike);
            ivMoreMenu = itemView.findViewById(R.id.iv_more_menu);
            ivReply = itemView.findViewById(R.id.iv_reply);
            tvViewReply = itemView.findViewById(R.id.tv_view_reply);
        }
    }

}
