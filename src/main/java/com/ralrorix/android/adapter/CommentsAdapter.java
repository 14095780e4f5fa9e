/*
 * Turns a list of Comment objects into rows showing the commenter, the URL-decoded text, a reply
 * link, an upvote count, vote icons and either a loaded avatar or a letter avatar.
 * onBindViewHolder fills each recycled ItemHolder from the comment at that position and wires up
 * its taps. Reply taps open CommentsReplyActivity for a result, and avatar or name taps open
 * FriendsProfileActivity. Vote and menu taps go through Helper, whose callbacks update the row's
 * views in place, and edit and delete results change the shared comment list and are passed on to
 * the CommentUpdateListener. getItemCount shows at most ten rows for three fragment callers, and
 * setData swaps in a new list.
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

public class CommentsAdapter extends RecyclerView.Adapter {
    private static final String TAG = CommentsAdapter.class.getSimpleName();
    private Context mContext;
    private String userResponseToken = "";
    /**
     * The caller's list, kept by reference. The menu callback removes and adds items in it, and
     * getItemCount and onBindViewHolder read from it.
     */
    private ArrayList<Comment> mCommentList;
    private CommentUpdateListener updateListener;
    /**
     * Compared case-insensitively with three fragment class names in getItemCount to decide on the
     * ten-row cap. It must not be null, or that comparison throws.
     */
    private String simpleName = "";

    public CommentsAdapter(Context mContext, ArrayList<Comment> mCommentList, String simpleName, CommentUpdateListener updateListener) {
        this.mContext = mContext;
        this.mCommentList = mCommentList;
        this.updateListener = updateListener;
        this.simpleName = simpleName;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_comments, parent, false);
        return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns ItemHolder.
        ItemHolder itemHolder = (ItemHolder) holder;
        Comment comment = mCommentList.get(position);


        itemHolder.tvUserName.setText(comment.getUsername());
        try {
            // The stored text is URL-encoded, so "nice+song%21" shows as "nice song!". A malformed
            // escape such as a lone "%" makes decode throw, and the catch then falls back to
            // Helper.specialCharactersReplacer on the raw text.
            itemHolder.tvUserComment.setText(URLDecoder.decode(comment.getComments(), "UTF-8"));
        } catch (Exception e) {
            itemHolder.tvUserComment.setText(Helper.specialCharactersReplacer(comment.getComments()));
            e.printStackTrace();
        }

        // The view-replies link only appears when the comment has child replies. GONE also removes
        // its space from the row.
        if (comment.getTotalchild() > 0) {
            itemHolder.tvViewReply.setVisibility(View.VISIBLE);
        } else {
            itemHolder.tvViewReply.setVisibility(View.GONE);
        }

        // A zero count hides the label rather than showing "0".
        if (comment.getUpvote() > 0) {
            itemHolder.tvLikeCount.setVisibility(View.VISIBLE);
            itemHolder.tvLikeCount.setText("" + comment.getUpvote());
        } else {
            itemHolder.tvLikeCount.setVisibility(View.GONE);
        }


        // Both icons are set in every branch because a recycled holder still shows the last row's
        // state. The "1" check runs first, so a vote string holding both digits counts as an
        // upvote. Anything else leaves both icons plain.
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

        // INVISIBLE rather than GONE keeps the avatar slot's size. Each branch sets both views
        // because holders are reused.
        if (!TextUtils.isEmpty(comment.getUserimg())) {
            itemHolder.ivUserImg.setVisibility(View.VISIBLE);
            itemHolder.ivUserImgTxt.setVisibility(View.INVISIBLE);
            GlideApp.with(mContext).load(comment.getUserimg()).placeholder(R.drawable.img_default_square).into(itemHolder.ivUserImg);
        } else {
            itemHolder.ivUserImg.setVisibility(View.INVISIBLE);
            itemHolder.ivUserImgTxt.setVisibility(View.VISIBLE);

            // The letter avatar is taken from the commenter's username. An empty or all-blank
            // name falls back to "R", and the emptiness check keeps substring(0, 1) from throwing.
            String userName = comment.getUsername() == null ? "" : comment.getUsername().trim();

            if (!TextUtils.isEmpty(userName))
                itemHolder.ivUserImgTxt.setImageDrawable(Helper.profileLetterGeneratorForFriends(userName.substring(0, 1).toUpperCase(), 30));
            else
                itemHolder.ivUserImgTxt.setImageDrawable(Helper.profileLetterGeneratorForFriends("R", 30));
        }

        // Opens the reply screen with the comment as a Parcelable, "parent_id" set to "P" and
        // "is_repy" set to false. It uses request code 16, so the result returns to the hosting
        // Activity. mContext must be an Activity, or the cast below throws.
        itemHolder.ivReply.setOnClickListener(view -> {
            Bundle mBundle = new Bundle();
            mBundle.putString("parent_id", "P");
            mBundle.putParcelable("comments", comment);
            mBundle.putBoolean("is_repy", false);
            Intent mIntent = new Intent(mContext, CommentsReplyActivity.class);
            mIntent.putExtras(mBundle);
            ((Activity) mContext).startActivityForResult(mIntent, 16);
        });


        // Reuses the reply handler, so the link and the reply button open the same screen.
        itemHolder.tvViewReply.setOnClickListener(view -> {
            itemHolder.ivReply.performClick();
        });

        // Passes the commenter's id, name and image URL to the profile screen. "from" is always
        // "public_playlist", whatever simpleName holds.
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

        // The name and the letter avatar forward to the image's listener, so all three open the
        // same profile. performClick runs that listener even while ivUserImg is INVISIBLE.
        itemHolder.tvUserName.setOnClickListener(view -> {
            itemHolder.ivUserImg.performClick();
        });
        itemHolder.ivUserImgTxt.setOnClickListener(view -> {
            itemHolder.ivUserImg.performClick();
        });

        // After a successful upvote, the label shows getUpvote() plus one, read when the callback
        // runs, so a stored count of 4 shows "5". A failure only resets the up icon.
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


        // A successful downvote shows the stored upvote count unchanged, so 4 stays "4". At zero
        // the label turns INVISIBLE here, not GONE as in binding, so its space stays.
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

        // The menu is anchored to ivMoreMenu. Its callback reports the chosen action and, for
        // edits, the updated comment. The action is matched with contains, in the order edit,
        // delete, report.
        itemHolder.ivMoreMenu.setOnClickListener(view -> Helper.commentsMoreOption(mContext, comment, itemHolder.ivMoreMenu, (isSuccess, action, updatedComment) -> {
            if (isSuccess) {
                if (action.contains("edit")) {
                    // The old comment is removed and the edited one appended, so an edited comment
                    // moves to the end of the list.
                    mCommentList.remove(comment);
                    mCommentList.add(updatedComment);
                    updateListener.onCommentUpdate(action, updatedComment);
                    updateListener.onCommentUpdate(action, updatedComment);
                } else if (action.contains("delete")) {
                    // Delete passes the original comment to the listener, since there is no
                    // replacement.
                    updateListener.onCommentUpdate(action, comment);
                    mCommentList.remove(comment);
                    updateListener.onCommentUpdate(action, comment);
                } else if (action.contains("report")) {

                }

            }
        }));
    }

    /**
     * For AlbumFragment, TalkProgramFragment and PublicPlaylistFragment callers, the row count is
     * capped: 25 comments give 10 rows, and 7 give 7. Any other caller gets the whole list.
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
     * Only a different list object triggers a redraw. Passing the same list after changing it does
     * nothing, so the caller must notify the adapter itself.
     */
    public void setData(ArrayList<Comment> commentList) {
        if (this.mCommentList != commentList) {
            this.mCommentList = commentList;
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up each row's views once when the row is inflated, so binding only has to set their
     * content.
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
