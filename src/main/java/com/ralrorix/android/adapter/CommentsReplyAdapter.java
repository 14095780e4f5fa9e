/*
 * Binds a list of reply comments to rows showing the author, the URL-decoded text, an upvote
 * count, thumb icons that reflect the user's earlier vote, and either a photo or a letter tile.
 * Vote taps and the more menu go through Helper calls. Replying, editing and deleting are reported
 * to the CommentUpdateListener, and profile taps open FriendsProfileActivity directly. The list
 * given to the constructor or to setData is used by reference, and the edit branch removes items
 * from it.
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
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.FriendsProfileActivity;
import com.ralrorix.android.data.Comment;
import com.ralrorix.android.interfaces.CommentUpdateListener;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Helper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class CommentsReplyAdapter extends RecyclerView.Adapter {
    Context context;
    ArrayList<Comment> mCommentList;
    CommentUpdateListener mOnRefresh;
    private AlertDialog alertDialog;

    private String parentCommentID;
    private String userResponseToken = "";
    private String report;

    /**
     * The list is stored by reference, not copied, so removals made here and changes made by the
     * caller act on the same list.
     */
    public CommentsReplyAdapter(Context context, String parentCommentID, ArrayList<Comment> comments, CommentUpdateListener mOnRefresh) {
        this.context = context;
        this.mCommentList = comments;
        this.mOnRefresh = mOnRefresh;
        this.parentCommentID = parentCommentID;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_comment_reply, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every bind replaces all click listeners on the holder, and each listener captures this
        // position's comment, so a recycled row never acts on the comment it showed before.
        ItemHolder itemHolder = (ItemHolder) holder;
        Comment comment = mCommentList.get(position);

        itemHolder.tvUserName.setText(comment.getUsername());
        try {
            // Decoding turns percent escapes and plus signs back into characters, e.g.
            // "Hi%21+there" becomes "Hi! there"; if UTF-8 were reported unsupported, the raw text
            // is passed through Helper.specialCharactersReplacer instead.
            itemHolder.tvUserComment.setText(URLDecoder.decode(comment.getComments(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            itemHolder.tvUserComment.setText(Helper.specialCharactersReplacer(comment.getComments()));
            e.printStackTrace();
        }

        // A count of zero or less hides the label with GONE, so the label takes no space in the
        // row.
        if (comment.getUpvote() > 0) {
            itemHolder.tvLikeCount.setVisibility(View.VISIBLE);
            itemHolder.tvLikeCount.setText("" + comment.getUpvote());
        } else {
            itemHolder.tvLikeCount.setVisibility(View.GONE);
        }

        //Update thumb button colour for previously vote comment

        if (comment.getUserVote().contains("1")) {
            itemHolder.ivUpVote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_thumb_up_active));
            itemHolder.ivDownVote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_thumb_down));
        } else if (comment.getUserVote().contains("0")) {
            itemHolder.ivUpVote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_thumb_up));
            itemHolder.ivDownVote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_thumb_down_active));
        } else {
            itemHolder.ivUpVote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_thumb_up));
            itemHolder.ivDownVote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_thumb_down));
        }
        // Only one of the photo view and the letter tile is visible at a time; INVISIBLE keeps the
        // hidden view's space, so the row layout does not shift.
        if (!TextUtils.isEmpty(comment.getUserimg())) {
            itemHolder.ivUserImg.setVisibility(View.VISIBLE);
            itemHolder.ivUserImgTxt.setVisibility(View.INVISIBLE);
            GlideApp.with(context)
                    .load(comment.getUserimg())
                    .placeholder(R.drawable.img_default_square)
                    .into(itemHolder.ivUserImg);
        } else {
            itemHolder.ivUserImg.setVisibility(View.INVISIBLE);
            itemHolder.ivUserImgTxt.setVisibility(View.VISIBLE);

            // The letter tile uses the reply author's username. A blank name after trimming falls
            // back to "R".
            String userName = comment.getUsername() == null ? "" : comment.getUsername().trim();
            if (!TextUtils.isEmpty(userName)) {
                itemHolder.ivUserImgTxt.setImageDrawable(Helper.profileLetterGeneratorForFriends(userName.substring(0, 1).toUpperCase(), 30));
            } else {
                itemHolder.ivUserImgTxt.setImageDrawable(Helper.profileLetterGeneratorForFriends("R", 30));

            }
        }

        // Replying is handled by the listener, which receives the tag "reply" and this comment.
        itemHolder.ivReply.setOnClickListener(view -> {
            mOnRefresh.onCommentUpdate("reply", comment);
        });

        // The profile screen gets the author's id, name and image URL, with "from" set to
        // "public_playlist".
        itemHolder.ivUserImg.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("from", "public_playlist");
            bundle.putString("friend_ralrorix_id", comment.getUserid());
            bundle.putString("FRIEND_NAME", comment.getUsername());
            bundle.putString("FRIENDS", comment.getUserimg());
            Intent intent = new Intent(context, FriendsProfileActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);

        });
        // Tapping the name runs the image's listener through performClick, so it opens the same
        // profile even while the photo view is INVISIBLE.
        itemHolder.tvUserName.setOnClickListener(v -> itemHolder.ivUserImg.performClick());

        itemHolder.ivUpVote.setOnClickListener(view -> {
            // On success the label shows the comment's stored upvote value plus one, e.g. 3 is
            // shown as "4", and the thumbs switch to up-active; on failure only the up thumb is
            // reset to inactive.
            Helper.voteComment(context, "upvote", userResponseToken, comment, (isSuccess, message) -> {
                if (isSuccess) {
                    itemHolder.tvLikeCount.setVisibility(View.VISIBLE);
                    itemHolder.tvLikeCount.setText("" + (comment.getUpvote() + 1));
                    itemHolder.ivUpVote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_thumb_up_active));
                    itemHolder.ivDownVote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_thumb_down));

                } else {
                    itemHolder.ivUpVote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_thumb_up));
                }
            });

        });
        itemHolder.ivDownVote.setOnClickListener(view -> {
            // On a successful downvote the label shows the stored upvote value and is made
            // INVISIBLE when that value is zero or less; on failure only the down thumb is reset.
            Helper.voteComment(context, "downvote", userResponseToken, comment, (isSuccess, message) -> {
                if (isSuccess) {
                    itemHolder.ivDownVote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_thumb_down_active));
                    itemHolder.ivUpVote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_thumb_up));
                    if (comment.getUpvote() > 0) {
                        itemHolder.tvLikeCount.setVisibility(View.VISIBLE);
                    } else {
                        itemHolder.tvLikeCount.setVisibility(View.INVISIBLE);
                    }
                    itemHolder.tvLikeCount.setText("" + comment.getUpvote());
                } else {
                    itemHolder.ivDownVote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_thumb_down));
                }
            });
        });

        itemHolder.ivMoreMenu.setOnClickListener(v -> {
            // The callback's message is matched by substring, and "edit" is checked before
            // "delete" and "report", so a message containing several of these words takes the
            // first matching branch.
            Helper.commentsMoreOption(context, comment, itemHolder.ivMoreMenu, (isSuccess, message, commentObj) -> {
                if (isSuccess) {
                    if (message.contains("edit")) {
                        // For an edit, the original comment is removed from this adapter's list
                        // and the listener receives the edited object from the callback; for a
                        // delete the list is left as is and the listener gets the original
                        // comment.
                        mCommentList.remove(comment);
                        mOnRefresh.onCommentUpdate(message, commentObj);

                    } else if (message.contains("delete")) {
                        mOnRefresh.onCommentUpdate(message, comment);

                    } else if (message.contains("report")) {

                    }
                }
            });
        });


    }

    @Override
    public int getItemCount() {
        return mCommentList.size();
    }

    /**
     * Only a different list instance replaces the data and redraws every row, so passing the same
     * list after changing its contents triggers no refresh.
     */
    public void setData(ArrayList<Comment> commentList) {
        if (mCommentList != commentList) {
            this.mCommentList = commentList;
            notifyDataSetChanged();

        }
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        ImageView ivUserImg;
        ImageView ivUserImgTxt;
        TextView ivReply;
        TextView tvLikeCount;
        TextView tvUserName;
        TextView tvUserComment;

        ImageView ivUpVote;
        ImageView ivDownVote;
        ImageView ivMoreMenu;


        public ItemHolder(View itemView) {
            super(itemView);
            ivUserImg = itemView.findViewById(R.id.iv_user_img);
            ivUserImgTxt = itemView.findViewById(R.id.iv_user_img_txt);
            tvLikeCount = itemView.findViewById(R.id.tv_like_count);
            tvUserName = itemView.findViewById(R.id.tv_user_name);
            tvUserComment = itemView.findViewById(R.id.tv_user_comment);
            ivUpVote = itemView.findViewById(R.id.iv_like);
            ivDownVote = itemView.findViewById(R.id.iv_dislike);
            ivMoreMenu = itemView.findViewById(R.id.iv_more_menu);
            ivReply = itemView.findViewById(R.id.iv_reply);

        }
    }
}
