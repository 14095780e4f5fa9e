/*
 * Shows a feed that mixes large ad slots with songs and their friends' activity. getItemViewType
 * picks the row kind from each song's type string, and onCreateViewHolder builds either an ad
 * holder or a song row to match. onBindViewHolder fills only song rows: album art, title, up to
 * three friend avatars, like state and listener count, plus the click handlers. Likes and unlikes
 * go through markLikeDislike, which sends a vote request and, from the server's reply, updates the
 * like button, the song's upvote count and the FavoritesHelper upvote list.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.bumptech.glide.request.RequestOptions;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.FriendsTrackActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.FriendProfile;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.holder.AdViewLargeDynamicHolder;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

public class SongsTabFriendsAdapter extends RecyclerView.Adapter{

    /**
     * View type for ad rows. getItemViewType returns it when a song's type equals
     * "AD_LARGE_DYNAMIC", ignoring case; every other entry uses SONG_FEED.
     */
    private static final int AD_LARGE_DYNAMIC = 1;
    Context mContext;
    private ArrayList<Song> mSongData;
    private static final int SONG_FEED = 2;

    /**
     * Keeps the given list instance rather than a copy, so changes made to that list appear at the
     * next bind.
     */
    public SongsTabFriendsAdapter(Context context, ArrayList<Song> data, RecyclerView recyclerView) {
        mContext = context;
        mSongData= data;


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Ad rows get their holder from AdViewLargeDynamicHolder. Any other view type, SONG_FEED
        // included, inflates the friends-track row.
        if(viewType == AD_LARGE_DYNAMIC) {
           return AdViewLargeDynamicHolder.create(mContext, parent);
        }else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_friends_track_row, parent, false);
            return new ItemViewHolder(view);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Ad holders are left as created. The cast below relies on every non-ad type having been
        // built as an ItemViewHolder in onCreateViewHolder.
        if(holder.getItemViewType() != AD_LARGE_DYNAMIC) {
            final ItemViewHolder vItem = (ItemViewHolder) holder;
            final Song song = mSongData.get(position);
            ArrayList<FriendProfile> songFriendsList = song.getSongFriendsList();
            // The friends frame is set visible on every bind, and the three avatar slots inside it
            // are shown or hidden one by one below.
            vItem.frameFriendsLay.setVisibility(View.VISIBLE);

            // Unavailable songs show the disabling overlay. The row and menu handlers below check
            // the same flag and show a toast instead of acting.
            if (song.getAvailStatus()) {
                vItem.viewDisableClick.setVisibility(View.GONE);
            } else {
                vItem.viewDisableClick.setVisibility(View.VISIBLE);
            }

            // If getSongFriendsList returns null, size() throws. The catch logs it, and binding
            // goes on with album art, leaving the avatar slots as the recycled row had them.
            try {

                // Slot rule: a profile image URL is loaded circle-cropped, otherwise the display
                // name's first letter is drawn, and a friend with neither has the slot hidden.
                // With two friends, for example, slots 1 and 2 are filled and slot 3 is hidden by
                // its size check.
                if (songFriendsList.size() > 0){
                    if (!TextUtils.isEmpty(songFriendsList.get(0).getProfileImg())) {
                        vItem.imgFriend1.setVisibility(View.VISIBLE);
                        GlideApp.with(mContext)
                                .load(songFriendsList.get(0).getProfileImg())
                                .apply(RequestOptions.circleCropTransform())
                                .into(vItem.imgFriend1);
                    } else if (!TextUtils.isEmpty(songFriendsList.get(0).getDpname())){
                        loadFriendsName(songFriendsList.get(0).getDpname(),vItem.imgFriend1);
                    }else {
                        // The "R" drawable set here is not seen, because the slot is hidden on the
                        // next line.
                        loadFriendsName("R",vItem.imgFriend1);
                        vItem.imgFriend1.setVisibility(View.GONE);
                    }
                } else {
                    vItem.imgFriend1.setVisibility(View.GONE);
                }


                // Same rule for the second friend, which needs at least two entries.
                if (songFriendsList.size() > 1){
                    if (!TextUtils.isEmpty(songFriendsList.get(1).getProfileImg())) {
                        vItem.imgFriend2.setVisibility(View.VISIBLE);
                        GlideApp.with(mContext)
                                .load(songFriendsList.get(1).getProfileImg())
                                .apply(RequestOptions.circleCropTransform())
                                .into(vItem.imgFriend2);
                    } else if (!TextUtils.isEmpty(songFriendsList.get(1).getDpname())){
                        loadFriendsName(songFriendsList.get(1).getDpname(),vItem.imgFriend2);
                    }else {
                        loadFriendsName("R",vItem.imgFriend2);
                        vItem.imgFriend2.setVisibility(View.GONE);
                    }
                } else {
                    vItem.imgFriend2.setVisibility(View.GONE);
                }

                // Same rule for the third friend, which needs at least three entries.
                if (songFriendsList.size() > 2){
                    if (!TextUtils.isEmpty(songFriendsList.get(2).getProfileImg())) {
                        vItem.imgFriend3.setVisibility(View.VISIBLE);
                        GlideApp.with(mContext)
                                .load(songFriendsList.get(2).getProfileImg())
                                .apply(RequestOptions.circleCropTransform())
                                .into(vItem.imgFriend3);
                    } else if (!TextUtils.isEmpty(songFriendsList.get(2).getDpname())){
                        loadFriendsName(songFriendsList.get(2).getDpname(),vItem.imgFriend3);
                    }else {
                        loadFriendsName("R",vItem.imgFriend3);
                        vItem.imgFriend3.setVisibility(View.GONE);
                    }
                } else {
                    vItem.imgFriend3.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With no album art URL, nothing is loaded and the view shows the default image.
            if (!TextUtils.isEmpty(song.getAlbumArt())) {
                // A failed load falls back to the default square image.
                GlideApp.with(mContext)
                        .load(song.getAlbumArt())
                        .error(R.drawable.img_default_square)
                        .into(vItem.imgSong);
            } else {
                // Clearing cancels any pending load left from the song this recycled row showed
                // before, so that older image cannot land on top of the default.
                GlideApp.with(mContext).clear(vItem.imgSong);
                vItem.imgSong.setImageResource(R.drawable.img_default_square);
            }
            // Title and subtitle are set only when the title is non-empty. Otherwise the row keeps
            // the text from the song it last showed.
            if (!TextUtils.isEmpty(song.getSongTitle())) {
                vItem.tvSongTitle.setText(song.getSongTitle());
                vItem.tvSongSubTitle.setText(song.getAlbumName());
            }
            // The like state comes from the local FavoritesHelper upvote list, not from the song's
            // upvote count.
            if(FavoritesHelper.isSongUpVoted(song.getSongId())) {
                vItem.containerLike.setLiked(true);
            } else {
                vItem.containerLike.setLiked(false);
            }
            // The song's total friends count both picks the plural form and fills it in, so a
            // count of 1 uses the singular text.
            vItem.tvTotalCount.setText(mContext.getResources()
                    .getQuantityString(R.plurals.friendslisten, song.getTotalFriendsCount(), song.getTotalFriendsCount()));

            vItem.itemView.setOnClickListener(v -> {
                if (song.getAvailStatus()) {
                    PlaybackHelper.insertSongToQueue(song, true);
                } else{
                    ToastHelper.showContentNotAvailableToast(mContext);
                }
            });

            vItem.ivSongMenu.setOnClickListener(view -> {
                if (song.getAvailStatus()) {
                    // Passes the whole list and this row's bind-time position to the song-info
                    // carousel, so it can open on this song.
                    Helper.navigateSongInfoCarousal(mContext, new ArrayList<>(), mSongData, position);
                } else {
                    ToastHelper.showContentNotAvailableToast(mContext);
                }
            });

            // Both callbacks need a signed-in user and differ only in the vote they send: "1" for
            // like, "0" for unlike.
            vItem.containerLike.setOnLikeListener(new OnLikeListener() {
                @Override
                public void liked(LikeButton likeButton) {
                    if(PreferenceManager.isUserLoggedIn()) {
                        markLikeDislike(position, vItem, "1");
                    } else {
                        IntentHelper.openSignInScreen(mContext);
                    }
                }

                @Override
                public void unLiked(LikeButton likeButton) {
                    if(PreferenceManager.isUserLoggedIn()) {
                        markLikeDislike(position, vItem, "0");
                    } else {
                        IntentHelper.openSignInScreen(mContext);
                    }
                }
            });

            // Opens FriendsTrackActivity for this row's song id, read again from the list at the
            // position captured when the row was bound, with isTrending false.
            vItem.trackListenersLay.setOnClickListener(view -> {
                Bundle bundle = new Bundle();
                bundle.putString("songID", mSongData.get(position).getSongId());
                bundle.putBoolean("isTrending", false);
                IntentHelper.launchStandAlone(mContext, FriendsTrackActivity.class, bundle);
            });
        }

    }

    /**
     * Draws the uppercased first letter of the name at size 45, so "music" gives "M". An empty
     * name falls back to "R".
     */
    private void loadFriendsName(String username,ImageView profileLetter){

        if (!TextUtils.isEmpty(username)) {
            String firstLetter = username;
            firstLetter = firstLetter.substring(0, 1);
            firstLetter = firstLetter.toUpperCase();
            profileLetter.setImageDrawable(Helper.profileLetterGeneratorForSmallImages(firstLetter,45));
        }else {
            profileLetter.setImageDrawable(Helper.profileLetterGeneratorForSmallImages("R",45));
        }

    }
    /**
     * Checks login and network again, then posts the vote. In the reply, "create" or "update"
     * marks the song liked, adds 1 to its count and adds its id to FavoritesHelper, and "delete"
     * reverses this. The server's statusMsg is then shown as a toast. If "action" or "statusMsg"
     * is missing, getString throws; the catch logs it and nothing is updated.
     */
    private void markLikeDislike(int pos, ItemViewHolder holder, String status) {
        final Song song = mSongData.get(pos);
        if (PreferenceManager.isUserLoggedIn()) {
            if (MyMethod.isNetworkAvailable()) {
                // The device GUID is sent under "ip", along with the song id, its language, type
                // "S", the vote and fixed source and dtype values.
                final VolleyRequest request = new VolleyRequest<>(ApiHelper.apiLikeDislike(), JSONObject.class, true);
                request.putParam("ip", PreferenceManager.getRalrorixGuid());
                request.putParam("id", song.getSongId());
                request.putParam("l", song.getLanguage());
                request.putParam("type", "S");
                request.putParam("vote", status);
                request.putParam("source","friendstab");
                request.putParam("dtype", "2");
                request.listener((Response.Listener<JSONObject>) response -> {
                    if (response != null) {
                        try {
                            String action = response.getString("action");
                            String msg = response.getString("statusMsg");

                            if (action.equalsIgnoreCase("create") || action.equalsIgnoreCase("update")) {
                                holder.containerLike.setLiked(true);
                                song.setUpvoteCount(song.getUpvoteCount() + 1);
                                FavoritesHelper.addSongUpVotelist(song.getSongId());
                            } else if (action.equalsIgnoreCase("delete")) {
                                holder.containerLike.setLiked(false);
                                // The count does not go below zero, so a "delete" on a count of 0
                                // leaves it at 0.
                                if (song.getUpvoteCount() > 0) {
                                    song.setUpvoteCount(song.getUpvoteCount() - 1);
                                } else {
                                    song.setUpvoteCount(song.getUpvoteCount());
                                }

                                FavoritesHelper.removeSongUpVotelist(song.getSongId());
                            }

                            ToastHelper.showShort(mContext, msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Network and server errors go to VolleyErrorHandler, passing false as its last
                // argument.
                request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, false));
                RequestManager.getInstance().addToRequestQueue(request, "API_LIKE_DISLIKE");
            } else {
                ToastHelper.showShort(mContext, "Please check your internet connection");
            }
        } else {
            IntentHelper.openSignInScreen(mContext);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any exception while reading the type is swallowed, and the row falls back to SONG_FEED.
        final Song song = mSongData.get(position);
        try {
            if (!TextUtils.isEmpty(song.getSongType()) &&
            Objects.requireNonNull(song.getSongType()).equalsIgnoreCase("AD_LARGE_DYNAMIC")) {
                return AD_LARGE_DYNAMIC;
            }
        } catch (Exception e) {
        }
        return SONG_FEED;
    }

    @Override
    public int getItemCount() {
        // Ad entries are items of the same list, so they are counted here too.
        return mSongData.size();
    }
    /**
     * Passing the same list instance does nothing, so in-place edits need their own notify call. A
     * new list is reported as a changed data set.
     */
    public void setData(ArrayList<Song> data) {
        if (mSongData != data) {
            mSongData = data;
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up each row's views once, in the constructor, so later binds reuse them.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView imgSong;
        TextView tvSongTitle;
        TextView tvSongSubTitle;
        LikeButton containerLike;
        ImageView ivSongMenu;
        ImageView imgFriend1;
        ImageView imgFriend2;
        ImageView imgFriend3;
        FrameLayout frameFriendsLay;
        TextView viewDisableClick;
        TextView tvTotalCount;
        ConstraintLayout trackListenersLay;

        public ItemViewHolder(View view) {
            super(view);
            imgSong = view.findViewById(R.id.iv_album_cd_image);
            tvSongTitle = view.findViewById(R.id.tv_title);
            tvSongSubTitle = view.findViewById(R.id.tv_sub_title);
            containerLike = view.findViewById(R.id.container_like);
            ivSongMenu = view.findViewById(R.id.iv_song_more_menu);
            imgFriend1 = view.findViewById(R.id.img_friend1);
            imgFriend2 = view.findViewById(R.id.img_friend2);
            imgFriend3 = view.findViewById(R.id.img_friend3);
            frameFriendsLay = view.findViewById(R.id.friends_lay);
            viewDisableClick = view.findViewById(R.id.view_disable_click);
            tvTotalCount = view.findViewById(R.id.total_count);
            trackListenersLay = view.findViewById(R.id.track_listeners_lay);
        }
    }
}
