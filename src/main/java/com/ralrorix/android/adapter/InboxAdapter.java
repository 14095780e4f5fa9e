/*
 * Shows inbox messages in a RecyclerView and turns taps on them into navigation, shares and votes.
 * getItemViewType splits rows into ad rows and feed rows, onCreateViewHolder picks one of three
 * holder layouts for feed rows from rowLayoutType, and onBindViewHolder fills that holder and
 * wires its click handlers. Every row click first marks the message opened in InboxDbHelper and on
 * the message object, then launches either a view intent for the message link or a specific
 * screen. In the inbox layout the heart button goes through FavoritesHelper for albums and through
 * markLikeDislike, a network vote, for episodes. The same mDataList backs getItemCount,
 * getItemViewType and binding, and setData swaps it.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.AcceptFriendRequestActivity;
import com.ralrorix.android.activity.DedicationReceiverActivity;
import com.ralrorix.android.activity.FriendsProfileActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Episode;
import com.ralrorix.android.data.InboxMessage;
import com.ralrorix.android.db.InboxDbHelper;
import com.ralrorix.android.holder.AdViewLargeDynamicHolder;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.TimeStampUtils;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Binds one list of InboxMessage rows in one of three layouts picked by rowLayoutType: 1 inbox, 2
 * activity, 3 recent. Rows whose type is AD_LARGE_DYNAMIC get an ad holder instead, whatever
 * rowLayoutType is.
 */
public class InboxAdapter extends RecyclerView.Adapter {
    /**
     * View type codes returned by getItemViewType. Create and bind only test for AD_LARGE_DYNAMIC,
     * so INBOX_FEED rows fall through to whatever rowLayoutType selects.
     */
    private static final int AD_LARGE_DYNAMIC = 1;
    private static final int INBOX_FEED = 2;
    /**
     * Holds the caller's list instance as passed, not a copy, so setData's identity check compares
     * against this exact object.
     */
    private ArrayList<InboxMessage> mDataList;
    private Context mContext;
    private RecyclerView mRecyclerView;
    /**
     * The default of 1 is always overwritten by the constructor argument.
     */
    private int rowLayoutType = 1;

    public InboxAdapter(Context context, ArrayList<InboxMessage> mData, RecyclerView mRecyclerView, int rowLayoutType) {
        this.mContext = context;
        this.mDataList = mData;
        this.mRecyclerView = mRecyclerView;
        this.rowLayoutType = rowLayoutType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Ad rows are caught before rowLayoutType is looked at, so an ad row gets the ad holder in
        // every layout.
        if (viewType == AD_LARGE_DYNAMIC) {
            return AdViewLargeDynamicHolder.create(mContext, parent);
        }

        // Values 2 and 3 pick their own layouts. Any other value, 1 included, inflates the inbox
        // row, so for example rowLayoutType 7 still gets an InboxMessageViewHolder.
        if (rowLayoutType == 2) {
            return new InboxActivityViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_notification_activity, parent, false));
        } else if (rowLayoutType == 3) {
            return new InboxRecentViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_notification_recent, parent, false));
        }
        return new InboxMessageViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_notification_inbox, parent, false));

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {

        // Ad holders get nothing from this adapter: the method returns before any message field is
        // read.
        if (viewHolder.getItemViewType() == AD_LARGE_DYNAMIC) {
            return;
        }

        // The three rowLayoutType branches are separate ifs. A rowLayoutType outside 1 to 3 binds nothing, so
        // the inflated inbox row stays empty.
        if (rowLayoutType == 1) {
            // The cast holds because, with rowLayoutType 1, onCreateViewHolder builds this holder
            // type for every row that is not an ad.
            final InboxMessageViewHolder holder = (InboxMessageViewHolder) viewHolder;
            final InboxMessage mMessageData = mDataList.get(position);
            holder.tvInboxTitle.setText(mMessageData.getMsgTitle());
            Logger.d("Inbox Timestamp", mMessageData.getMsgTimestamp());
            // The stored timestamp is in seconds and is turned into milliseconds. Multiplying by
            // 1000L does the math in long, so 3,000,000 seconds becomes 3,000,000,000 ms instead
            // of overflowing int.
            holder.tvInboxDate.setText(TimeStampUtils.printTimeDifferenceFromSeconds(mMessageData.getMsgTimestamp() * 1000L, true));
            holder.tvInboxDesc.setText(mMessageData.getMsgDesc());

            // The overlay is set in both directions because holders are recycled and might
            // otherwise keep the previous row's state.
            if (mMessageData.getMsgIsOpened()) {
                holder.openedOverlay.setVisibility(View.VISIBLE);
            } else {
                holder.openedOverlay.setVisibility(View.GONE);
            }

            // The same drawable serves as placeholder while loading and as fallback when the load
            // fails.
            GlideApp
                    .with(mContext)
                    .load(mMessageData.getMsgImg())
                    .placeholder(R.drawable.img_default_thumb)
                    .error(R.drawable.img_default_thumb)
                    .into(holder.ivInboxImage);

            // Albums take their heart state from the album favourites and episodes from the
            // episode up-vote list. Other source types do not touch the heart.
            String msgSourceType = mMessageData.getMsgSourceType();
            if (msgSourceType.equals("album")) {
                if (FavoritesHelper.isAlbumFav(mMessageData.getMsgSourceId()))
                    holder.ivInboxFav.setLiked(true);
                else holder.ivInboxFav.setLiked(false);
            } else if (msgSourceType.equals("episode")) {
                if (FavoritesHelper.isEpisodeUpVoted(mMessageData.getMsgSourceId()))
                    holder.ivInboxFav.setLiked(true);
                else holder.ivInboxFav.setLiked(false);
            }

            // The listener is replaced on every bind, so it always captures the message and holder
            // of the row being bound.
            holder.ivInboxFav.setOnLikeListener(new OnLikeListener() {
                @Override
                public void liked(LikeButton likeButton) {
                    if (mMessageData.getMsgSourceType().equals("album")) {

                        // On success the heart is forced on and the result text is shown. On
                        // failure only the result text is shown.
                        FavoritesHelper.addAlbumFav(mMessageData.getMsgSourceId(), (isSuccess, result) -> {
                            if (isSuccess) {
                                holder.ivInboxFav.setLiked(true);
                                ToastHelper.showShort(mContext, result);
                            } else {
                                ToastHelper.showShort(mContext, result);
                            }
                        });
                    } else if (mMessageData.getMsgSourceType().equals("episode")) {
                        // Episodes go through a server vote: 1 means up, and the heart follows the
                        // server's answer in markLikeDislike.
                        markLikeDislike(mMessageData, holder, 1);
                    }
                }

                @Override
                public void unLiked(LikeButton likeButton) {
                    if (mMessageData.getMsgSourceType().equals("album")) {

                        FavoritesHelper.removeAlbumFav(mMessageData.getMsgSourceId(), (isSuccess, result) -> {
                            if (isSuccess) {
                                holder.ivInboxFav.setLiked(false);
                                ToastHelper.showShort(mContext, result);
                            } else {
                                ToastHelper.showShort(mContext, result);
                            }
                        });
                    } else if (mMessageData.getMsgSourceType().equals("episode")) {
                        // Removing the heart on an episode sends a down vote (0), not a removal of
                        // the up vote.
                        markLikeDislike(mMessageData, holder, 0);
                    }
                }
            });

            // Builds a minimal Episode or Album from the message fields alone; the one image URL
            // fills both episode thumbnail sizes. The source type match here ignores case.
            holder.ivInboxWhatsapp.setOnClickListener(view -> {
                Logger.d("Inbox WhatsappShare", mMessageData.getMsgSourceType());
                if (mMessageData.getMsgSourceType().equalsIgnoreCase("episode")) {
                    Episode episode = new Episode();
                    episode.setPodcastId(mMessageData.getMsgSourceId());
                    episode.setPodcastTitle(mMessageData.getMsgTitle());
                    episode.setPodcastThumb250(mMessageData.getMsgImg());
                    episode.setPodcastThumb150(mMessageData.getMsgImg());
                    episode.setPodcastUrl(mMessageData.getMsgLink());
                    ShareHelper.whatsappDirectShare(mContext, episode);
                } else if (mMessageData.getMsgSourceType().equalsIgnoreCase("album")) {
                    Album album = new Album();
                    album.setAlbumId(mMessageData.getMsgSourceId());
                    album.setAlbumName(mMessageData.getMsgTitle());
                    album.setAlbumArt(mMessageData.getMsgImg());
                    ShareHelper.whatsappDirectShare(mContext, album);
                }
            });

            // Same objects as the WhatsApp button but passed to the general share helper. The
            // match is case-sensitive here, so for example a source type of "Episode" shares
            // nothing.
            holder.ivInboxShare.setOnClickListener(view -> {
                if (mMessageData.getMsgSourceType().equals("episode")) {
                    Episode episode = new Episode();
                    episode.setPodcastId(mMessageData.getMsgSourceId());
                    episode.setPodcastTitle(mMessageData.getMsgTitle());
                    episode.setPodcastThumb250(mMessageData.getMsgImg());
                    episode.setPodcastThumb150(mMessageData.getMsgImg());
                    episode.setPodcastUrl(mMessageData.getMsgLink());
                    ShareHelper.share(mContext, episode);
                } else if (mMessageData.getMsgSourceType().equals("album")) {
                    Album album = new Album();
                    album.setAlbumId(mMessageData.getMsgSourceId());
                    album.setAlbumName(mMessageData.getMsgTitle());
                    album.setAlbumArt(mMessageData.getMsgImg());
                    ShareHelper.share(mContext, album);
                }
            });

            // The open state is written before the try block, so the message counts as opened even
            // when the link then fails to launch. The in-memory flag is set too, so the overlay
            // appears the next time this row is bound.
            holder.itemView.setOnClickListener(view -> {
                // A helper is opened, used and closed within each click, so no database handle
                // outlives the tap.
                InboxDbHelper dbHelper = new InboxDbHelper();
                dbHelper.open();
                mMessageData.setMsgIsOpened(true);
                dbHelper.updateInboxOpenState(mMessageData);
                dbHelper.close();
                try {
                    EventHelper.logFBEvent("RALRORIX_INBOX_ITEM_CLICKED", mMessageData.getMsgTitle());
                    String linkAddress = mMessageData.getMsgLink();
                    // An empty or null link falls back to the app's own scheme, so the tap still
                    // opens the app.
                    if (TextUtils.isEmpty(linkAddress))
                        linkAddress = "ralrorix://openapp";
                    Uri uri = Uri.parse(linkAddress);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Logger.t("DATA", uri);
                    // Links on the app's own scheme or these two hosts are pinned to this package,
                    // so no other app handles them. Any other link goes to whatever handler the
                    // system picks. The host checks run only when the scheme is not ralrorix.
                    if (uri.getScheme().equalsIgnoreCase("ralrorix") ||
                            uri.getHost().equalsIgnoreCase("www.musicstream.example") ||
                            uri.getHost().equalsIgnoreCase("short.musicstream.example"))
                        intent.setPackage(mContext.getPackageName());
                    // The data is set after the package decision, and the intent is started
                    // straight away.
                    intent.setData(uri);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    // Any exception from parsing, the scheme or host checks, or startActivity,
                    // including ActivityNotFoundException when nothing handles the link, is
                    // written to the exception log, and the tap does nothing more.
                    Logger.writeExceptionFile(e);
                }
            });
        }

        if (rowLayoutType == 2) {
            // With rowLayoutType 2 every non-ad row was created as this holder type.
            final InboxActivityViewHolder holder = (InboxActivityViewHolder) viewHolder;
            final InboxMessage mMessageData = mDataList.get(position);
            // Seconds are converted to milliseconds in long arithmetic, as in the inbox layout.
            holder.tvInboxDate.setText(TimeStampUtils.printTimeDifferenceFromSeconds(mMessageData.getMsgTimestamp() * 1000L, true));
            holder.tvInboxTitle.setText(mMessageData.getMsgTitle());

            if (mMessageData.getMsgIsOpened()) {
                holder.openedOverlay.setVisibility(View.VISIBLE);
            } else {
                holder.openedOverlay.setVisibility(View.GONE);
            }

            // The message type decides both the image style here and the click target below.
            int messageType = mMessageData.getMessageType();
            switch (messageType) {
                case 6:
                case 8:
                case 11:
                case 12:
                case 13:
                case 10:
                    // For these types the URL's "/300/" or "/450/" segment is swapped for "/150/",
                    // so ".../450/a.jpg" loads ".../150/a.jpg". The image is shown uncropped, with
                    // no error drawable.
                    String img = mMessageData.getMsgImg().replace("/300/", "/150/").replace("/450/", "/150/");
                    GlideApp
                            .with(mContext)
                            .load(img)
                            .placeholder(R.drawable.img_default_square)
                            .into(holder.ivInboxImage);
                    break;
                default:
                    // Every other type loads the URL unchanged, circle-cropped, with the square
                    // drawable as placeholder and on error.
                    GlideApp
                            .with(mContext)
                            .load(mMessageData.getMsgImg())
                            .apply(RequestOptions.circleCropTransform())
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square)
                            .into(holder.ivInboxImage);
                    break;
            }

            holder.itemView.setOnClickListener(view -> {
                InboxDbHelper dbHelper = new InboxDbHelper();
                dbHelper.open();
                mMessageData.setMsgIsOpened(true);
                dbHelper.updateInboxOpenState(mMessageData);
                dbHelper.close();

                EventHelper.logFBEvent("RALRORIX_INBOX_ACTIVITY_ITEM_CLICKED", mMessageData.getMsgTitle());
                // Stays null for types no case matches, such as 7, and for friend types with an
                // empty link, which leads to the error toast below.
                Intent intent = null;
                switch (messageType) {
                    case 1:
                    case 2:
                    case 3:
                    case 9:
                        // The message link carries the friend's id here
                        if (!TextUtils.isEmpty(mMessageData.getMsgLink())) {
                            Bundle bundle = new Bundle();
                            bundle.putString("from", "activity_inbox");
                            bundle.putString("friend_ralrorix_id", mMessageData.getMsgLink());
                            bundle.putString("FRIEND_NAME", mMessageData.getMsgTitle());
                            bundle.putString("FRIENDS", mMessageData.getMsgTitle());
                            intent = new Intent(mContext, FriendsProfileActivity.class);
                            intent.putExtras(bundle);
                        }
                        break;
                    // Type 4 opens the friend request screen explicitly, handing it the message
                    // link as intent data.
                    case 4:
                        intent = new Intent(mContext, AcceptFriendRequestActivity.class);
                        intent.setData(Uri.parse(mMessageData.getMsgLink()));
                        break;
                    // Type 5 opens the dedication screen the same way.
                    case 5:
                        intent = new Intent(mContext, DedicationReceiverActivity.class);
                        intent.setData(Uri.parse(mMessageData.getMsgLink()));
                        break;
                    case 11:
                    case 12:
                    case 13:
                    case 10:
                    case 8:
                    case 14:
                    case 6:
                    case 15:
                    case 16:
                        // Same link rules as the inbox row, but the intent is only built here and
                        // started after the switch. If anything throws, intent stays null and the
                        // user gets the error toast instead of a silent failure.
                        try {
                            String linkAddress = mMessageData.getMsgLink();
                            if (TextUtils.isEmpty(linkAddress))
                                linkAddress = "ralrorix://openapp";
                            Uri uri = Uri.parse(linkAddress);
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                            Logger.t("DATA", uri);
                            if (uri.getScheme().equalsIgnoreCase("ralrorix") ||
                                    uri.getHost().equalsIgnoreCase("www.musicstream.example") ||
                                    uri.getHost().equalsIgnoreCase("short.musicstream.example")) {
                                viewIntent.setPackage(mContext.getPackageName());
                            }
                            viewIntent.setData(uri);
                            intent = viewIntent;
                        } catch (Exception e) {
                            Logger.writeExceptionFile(e);
                        }
                        break;
                }
                // A single start point for every case, so each branch only has to build the
                // intent.
                if (intent != null) {
                    mContext.startActivity(intent);
                } else {
                    ToastHelper.showShort(mContext, "OOPS something went wrong!!!");
                }
            });
        }


        if (rowLayoutType == 3) {
            // With rowLayoutType 3 every non-ad row was created as this holder type.
            final InboxRecentViewHolder holder = (InboxRecentViewHolder) viewHolder;
            final InboxMessage mMessageData = mDataList.get(position);
            holder.tvInboxTitle.setText(mMessageData.getMsgTitle());
            holder.tvInboxDesc.setText(mMessageData.getMsgDesc());

            // Only title, description and image are bound; this layout has no date, overlay or
            // buttons.
            GlideApp.with(mContext)
                    .load(mMessageData.getMsgImg())
                    .placeholder(R.drawable.img_default_thumb)
                    .error(R.drawable.img_default_thumb)
                    .into(holder.ivInboxImage);

            // Marks the message opened like the other layouts, but nothing in this layout shows
            // that state.
            holder.itemView.setOnClickListener(view -> {
                InboxDbHelper dbHelper = new InboxDbHelper();
                dbHelper.open();
                mMessageData.setMsgIsOpened(true);
                dbHelper.updateInboxOpenState(mMessageData);
                dbHelper.close();

                try {
                    // This layout logs a Firebase event before the same event the inbox layout
                    // logs.
                    FirebaseHelper.logEvent("FOR_YOU_INBOX_CLICKED", mMessageData.getMsgTitle());
                    EventHelper.logFBEvent("RALRORIX_INBOX_ITEM_CLICKED", mMessageData.getMsgTitle());
                    String linkAddress = mMessageData.getMsgLink();
                    if (TextUtils.isEmpty(linkAddress))
                        linkAddress = "ralrorix://openapp";
                    Uri uri = Uri.parse(linkAddress);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Logger.t("DATA", uri);
                    if (uri.getScheme().equalsIgnoreCase("ralrorix") ||
                            uri.getHost().equalsIgnoreCase("www.musicstream.example") ||
                            uri.getHost().equalsIgnoreCase("short.musicstream.example"))
                        intent.setPackage(mContext.getPackageName());
                    intent.setData(uri);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    Logger.writeExceptionFile(e);
                }
            });
        }

    }

    /**
     * Sends an episode vote, where vote is 1 for up and 0 for down, then syncs the button and the
     * local up/down vote lists from the server's action. When not logged in it opens sign-in, and
     * when offline it shows a toast; in both cases no request is sent.
     */
    private void markLikeDislike(InboxMessage dataCard, InboxMessageViewHolder holder, int vote) {
        // The login check comes first, so a logged-out user is sent to sign-in even when offline.
        if (PreferenceManager.isUserLoggedIn()) {
            if (MyMethod.isNetworkAvailable()) {
                VolleyRequest<JSONObject> likeDislikeRequest = new VolleyRequest<>(ApiHelper.apiLikeDislike(), JSONObject.class, true);
                // The request carries the user's GUID, the episode id taken from the message's
                // source id, the vote as "1" or "0", and fixed values for the other fields.
                likeDislikeRequest.putParam("ip", PreferenceManager.getRalrorixGuid());
                likeDislikeRequest.putParam("id", dataCard.getMsgSourceId());
                likeDislikeRequest.putParam("l", "");
                likeDislikeRequest.putParam("type", "S");
                likeDislikeRequest.putParam("vote", String.valueOf(vote));
                likeDislikeRequest.putParam("source", "episode");
                likeDislikeRequest.putParam("dtype", "2");
                // A null response changes nothing. Only the actions create, delete and update
                // touch the button or the vote lists; any other action is logged and ignored.
                likeDislikeRequest.listener(response -> {
                    if (response != null) {
                        String voteAction = "";
                        try {
                            voteAction = response.getString("action");
                            Logger.d("markLikeDislike", vote + " : " + voteAction);

                            // For a down vote the heart ends up off for all three actions. Create
                            // adds to the down list, delete removes from it, and update adds to it
                            // and also removes from the up list.
                            if (vote == 0) {  //Down Vote
                                EventHelper.logFBEvent("RALRORIX_PLAYER_VOTE", "EPISODE  |  DOWNVOTE");
                                if (voteAction.equalsIgnoreCase("create")) {
                                    holder.ivInboxFav.setLiked(false);
                                    FavoritesHelper.addEpisodeDownVotelist(dataCard.getMsgSourceId());
                                } else if (voteAction.equalsIgnoreCase("delete")) {
                                    holder.ivInboxFav.setLiked(false);
                                    FavoritesHelper.removeEpisodeDownVotelist(dataCard.getMsgSourceId());
                                } else if (voteAction.equalsIgnoreCase("update")) {
                                    holder.ivInboxFav.setLiked(false);
                                    FavoritesHelper.addEpisodeDownVotelist(dataCard.getMsgSourceId());
                                    FavoritesHelper.removeEpisodeUpVotelist(dataCard.getMsgSourceId());
                                }
                            }

                            // For an up vote the heart ends up on for all three actions, including
                            // delete, which removes the episode from the up list. Update adds to
                            // the up list and drops the episode from the down list.
                            if (vote == 1) {  //Up Vote

                                EventHelper.logFBEvent("RALRORIX_PLAYER_VOTE", "EPISODE  |  UPVOTE");
                                if (voteAction.equalsIgnoreCase("create")) {
                                    holder.ivInboxFav.setLiked(true);
                                    FavoritesHelper.addEpisodeUpVotelist(dataCard.getMsgSourceId());
                                } else if (voteAction.equalsIgnoreCase("delete")) {
                                    holder.ivInboxFav.setLiked(true);
                                    FavoritesHelper.removeEpisodeUpVotelist(dataCard.getMsgSourceId());
                                } else if (voteAction.equalsIgnoreCase("update")) {
                                    holder.ivInboxFav.setLiked(true);
                                    FavoritesHelper.addEpisodeUpVotelist(dataCard.getMsgSourceId());
                                    FavoritesHelper.removeEpisodeDownVotelist(dataCard.getMsgSourceId());
                                }
                            }
                        } catch (Exception e) {
                            // A response without "action" throws before the event is logged, so
                            // nothing is logged and neither the heart nor the lists change.
                            e.printStackTrace();
                        }
                    }
                });
                // Network and server errors go to the shared Volley error handler, and the heart
                // is not touched on failure.
                likeDislikeRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, likeDislikeRequest, error, false));
                // The tag groups this request in the shared queue under the like and dislike name.
                RequestManager.getInstance().addToRequestQueue(likeDislikeRequest, "API_LIKE_DISLIKE");
            } else {
                ToastHelper.showShort(mContext, "Please check your internet connection");
            }
        } else {
            IntentHelper.openSignInScreen(mContext);
        }
    }

    @Override
    public int getItemViewType(int position) {
        InboxMessage dataCard = mDataList.get(position);

        // TextUtils.isEmpty covers both null and empty types, which count as feed rows. The ad
        // match ignores case, so "ad_large_dynamic" is also an ad.
        if (!TextUtils.isEmpty(dataCard.getType()) &&
                dataCard.getType().equalsIgnoreCase("AD_LARGE_DYNAMIC")) {
            return AD_LARGE_DYNAMIC;
        } else {
            return INBOX_FEED;
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        if (mDataList != null && mDataList.size() > 0)
            return mDataList.size();

        return 0;
    }


    /**
     * Passing the same list instance reports no change. A new list is announced as a changed data
     * set.
     */
    public void setData(ArrayList mData) {
        // Compares by reference, so a list mutated in place and passed again does not refresh the
        // rows.
        if (mDataList != mData) {
            mDataList = mData;
            notifyDataSetChanged();
        }
    }

    /**
     * Holder for rowLayoutType 1, with text, date, opened overlay, share buttons and the like heart.
     */
    protected static class InboxMessageViewHolder extends RecyclerView.ViewHolder {
        ImageView ivInboxImage, ivInboxWhatsapp, ivInboxShare;
        LikeButton ivInboxFav;
        TextView tvInboxTitle, tvInboxDesc, tvInboxDate;
        View openedOverlay;

        public InboxMessageViewHolder(View itemView) {
            super(itemView);
            ivInboxImage = itemView.findViewById(R.id.iv_inbox_image);
            tvInboxTitle = itemView.findViewById(R.id.tv_inbox_title);
            tvInboxDesc = itemView.findViewById(R.id.tv_inbox_desc);
            tvInboxDate = itemView.findViewById(R.id.tv_inbox_date);
            openedOverlay = itemView.findViewById(R.id.opened_overlay);
            ivInboxWhatsapp = itemView.findViewById(R.id.iv_inbox_whatsapp);
            ivInboxShare = itemView.findViewById(R.id.iv_inbox_share);
            ivInboxFav = itemView.findViewById(R.id.iv_inbox_fav);

        }
    }

    /**
     * Holder for rowLayoutType 2, which has no description and no action buttons.
     */
    protected static class InboxActivityViewHolder extends RecyclerView.ViewHolder {
        ImageView ivInboxImage;
        TextView tvInboxTitle, tvInboxDate;
        View openedOverlay;

        public InboxActivityViewHolder(View itemView) {
            super(itemView);
            ivInboxImage = itemView.findViewById(R.id.iv_inbox_image);
            tvInboxTitle = itemView.findViewById(R.id.tv_inbox_title);
            tvInboxDate = itemView.findViewById(R.id.tv_inbox_date);
            openedOverlay = itemView.findViewById(R.id.opened_overlay);
        }
    }

    /**
     * Holder for rowLayoutType 3. It uses different view ids from the other two layouts and has no date
     * or overlay.
     */
    protected static class InboxRecentViewHolder extends RecyclerView.ViewHolder {
        ImageView ivInboxImage;
        TextView tvInboxTitle, tvInboxDesc;
        ConstraintLayout cardContainer;

        public InboxRecentViewHolder(View itemView) {
            super(itemView);
            ivInboxImage = itemView.findViewById(R.id.iv_item_image);
            tvInboxTitle = itemView.findViewById(R.id.tv_item_title);
            tvInboxDesc = itemView.findViewById(R.id.tv_item_desc);
            cardContainer = itemView.findViewById(R.id.container_card);
        }
    }

}
