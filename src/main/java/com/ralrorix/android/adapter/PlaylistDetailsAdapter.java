/*
 * Binds playlist rows into a RecyclerView whose row layout, looked-up views, bound fields and
 * click handling are all chosen by the host screen's class name passed in as simpleName. Each bind
 * reads the Playlist at the adapter position from mDataList: type "AD_LARGE_DYNAMIC" becomes an ad
 * row, "FOOTER" a see-more row, and every other row gets a title, description, artwork, favorite
 * state and action buttons. A scroll listener on the given RecyclerView asks OnLoadMoreListener
 * for more data and asks nothing more until setLoaded re-arms it. On the downloads screen,
 * selection state kept in two SparseBooleanArrays drives a flip between artwork and a check icon,
 * and row clicks go to PlaylistListener while any row is selected. Rows open a playlist either as
 * a fragment inside ContentDetailActivity or by launching that activity, and SearchFilter swaps
 * mDataList for name matches.
 */
package com.ralrorix.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.like.LikeButton;
import com.like.OnLikeListener;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.ContentDetailActivity;
import com.ralrorix.android.activity.FriendsFavouriteActivity;
import com.ralrorix.android.activity.FriendsProfileActivity;
import com.ralrorix.android.activity.SearchActivity;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.fragment.DownloadSuggestionChildFragment;
import com.ralrorix.android.fragment.DownloadsPlaylistFragment;
import com.ralrorix.android.fragment.MyPlaylistFragment;
import com.ralrorix.android.fragment.MyRalrorixTabChildFragment;
import com.ralrorix.android.fragment.PlaylistsHomeFragment;
import com.ralrorix.android.fragment.PublicPlaylistFragment;
import com.ralrorix.android.holder.AdViewLargeDynamicHolder;
import com.ralrorix.android.interfaces.DeleteListener;
import com.ralrorix.android.interfaces.OnLoadMoreListener;
import com.ralrorix.android.interfaces.PlaylistListener;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.FlipAnimator;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.TimeStampUtils;
import com.ralrorix.android.utils.ToastHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends the raw RecyclerView.Adapter so one adapter can return both AdViewLargeDynamicHolder and
 * ItemViewHolder. onBindViewHolder casts to ItemViewHolder only for rows that are not ads.
 */
public class PlaylistDetailsAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * Position whose selection was just toggled, or -1 for none. It is static, so every instance
     * of this adapter shares it. applyIconAnimation runs the flip only for this position and then
     * sets it back to -1.
     */
    private static int currentSelectedIndex = -1;
    /**
     * Simple class name of the host screen. It is compared with fragment and activity names to
     * pick the layout, the view lookups, the bind branch and the click handling.
     */
    private String simpleName;
    /**
     * Rows are bound from mDataList, which filter results may replace. mDataFilterList keeps the
     * list the filter searches. Both start as the same list object.
     */
    private ArrayList<Playlist> mDataList, mDataFilterList;
    private Context mContext;
    /**
     * Gets icon clicks, row clicks and long clicks on the downloads screen, where it drives
     * selection.
     */
    private PlaylistListener mOfflinePlListener;
    /**
     * Selected positions. Only true values are ever put, so size() equals the number of selected
     * rows.
     */
    private SparseBooleanArray offlineManageSelectedItems;
    /**
     * Positions toggled through toggleEditSelection. After clearEditSelections, they mark which
     * rows should flip back to their artwork.
     */
    private SparseBooleanArray animationItemsIndex;
    /**
     * Set by clearEditSelections so that rows in animationItemsIndex flip back on their next bind.
     * resetAnimationIndex sets it back to false.
     */
    private boolean reverseAllAnimations = false;

    private RecyclerView mRecyclerView;
    private DeleteListener mDeleteListener;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * True from a load-more request until setLoaded is called, so scrolling cannot fire repeat
     * requests.
     */
    private boolean loading = false;
    /**
     * Used only by the footer row: the click callback and the source of the total count shown on
     * it.
     */
    private FriendsProfileActivity.OnShowMoreClicked mOnShowMoreClicked;
    private FriendsProfileActivity.OnShowItemsCount mOnShowItemsCount;
    private SearchFilter mFilter;
    /**
     * Refreshed from the layout manager on every scroll event.
     */
    private int totalItemCount = 0, lastVisibleItem;
    /**
     * Loading more starts once the last visible position is within this many rows of the end.
     */
    private int visibleThreshold = 10;
    /**
     * Once openPlaylistScreen sets this on the downloads screen, it stays true for later public
     * playlists opened from this adapter.
     */
    private boolean isOfflinePpl = false;
    /**
     * Sent as the "load" extra when ContentDetailActivity is launched. openPlaylistScreen sets it
     * only in some cases, so a value from an earlier call carries into later calls that don't set
     * it.
     */
    private String loadType = "public_playlist";
    /**
     * Origin tag set through setOrigin. It is passed on to more menus, add-to-playlist dialogs and
     * the playlist screens.
     */
    private String contentOrigin;

    /**
     * The RecyclerView must use a LinearLayoutManager, because the scroll listener casts to one.
     * The given list is stored as is, not copied, so later edits to it show up in the rows.
     */
    public PlaylistDetailsAdapter(Context context, String simpleName, ArrayList<Playlist> dataList, PlaylistListener offlinePlListener, RecyclerView playlistHomeRecyclerView) {
        this.mContext = context;
        this.mDataList = dataList;
        this.simpleName = simpleName;
        this.mOfflinePlListener = offlinePlListener;
        // Same object as mDataList, so items removed or added through onItemDismiss or onItemAdd
        // are also seen by the filter until a filter result replaces mDataList.
        this.mDataFilterList = dataList;


        this.mRecyclerView = playlistHomeRecyclerView;
        this.animationItemsIndex = new SparseBooleanArray();
        this.offlineManageSelectedItems = new SparseBooleanArray();

        playlistHomeRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = playlistHomeRecyclerView.getLayoutManager().getItemCount();
                lastVisibleItem = ((LinearLayoutManager) playlistHomeRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
                // Example: with 40 items and last visible position 30, 40 <= 30 + 10 holds and one
                // request fires. loading is set even when no listener is registered, so setLoaded
                // is still needed before another request can fire.
                if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    loading = true;
                }

            }
        });
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            // The filter is built once and keeps the list reference it was given here. setData
            // hands it the new list when mDataList is replaced.
            mFilter = new SearchFilter(mDataFilterList, PlaylistDetailsAdapter.this);
        }
        return mFilter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType 1 is an ad and -2 is the see-more footer. Any other value, which is 7 from
        // getItemViewType, is a playlist row.
        if (viewType == 1) {
            return AdViewLargeDynamicHolder.create(mContext, parent);
        } else if (viewType == -2) {
            // The footer still uses ItemViewHolder. On the friend profile screen its lookups
            // include tv_item_count, which onBindViewHolder fills with the remaining count.
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_see_more, parent, false);
            return new ItemViewHolder(row, this.simpleName);
        } else {
            View row = null;
            // The layout chosen here must match ItemViewHolder's lookups for the same simpleName.
            // The downloads screens inflate item_general_row, but their views are found through
            // the default adapter_playlist ids.
            if (simpleName.equalsIgnoreCase(DownloadsPlaylistFragment.class.getSimpleName()) || simpleName.equalsIgnoreCase(DownloadSuggestionChildFragment.class.getSimpleName())) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_general_row, parent, false);
            } else if (simpleName.equalsIgnoreCase(MyRalrorixTabChildFragment.class.getSimpleName())) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_album_detail, parent, false);
            } else if (simpleName.equalsIgnoreCase(SearchActivity.class.getSimpleName())) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_album_detail, parent, false);
            } else if (simpleName.equalsIgnoreCase(FriendsFavouriteActivity.class.getSimpleName())) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_playlist_detail, parent, false);
            } else if (simpleName.equalsIgnoreCase(FriendsProfileActivity.class.getSimpleName())) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_friends_playlist_detail, parent, false);
            } else {
                // Every other screen, PlaylistsHomeFragment included, gets the full card with
                // play, queue, favorite, add, share and download actions.
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_playlist_card, parent, false);
            }

            return new ItemViewHolder(row, this.simpleName);
        }
    }

    @SuppressLint({"SetTextI18n", "ResourceAsColor"})
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        // On the playlists home screen, the list gets bottom padding while its last row is bound,
        // so that row can scroll clear of the player sheet. Binding any other row sets the padding
        // back to zero while the last row is not shown.
        if (simpleName.equalsIgnoreCase(PlaylistsHomeFragment.class.getSimpleName())) {
            if (position == mDataList.size() - 1) {
                mRecyclerView.setPadding(0, 0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_player_with_menu_peek_height));
            } else if (mRecyclerView.findViewHolderForAdapterPosition(mDataList.size() - 1) == null) {
                mRecyclerView.setPadding(0, 0, 0, 0);
            }
        }
        if (viewHolder.getItemViewType() == 1) {
            // Ad rows are not bound here
        } else if (getItemViewType(position) == -2) {

            // On the friend profile screen getItemCount caps the rows at 11, and the footer
            // subtracts 10 from the host's total. For example, 25 playlists show "15 +". Both
            // show-more callbacks must be set before such a row is bound, since they are called
            // without a null check.
            final int remainingItems = mOnShowItemsCount.onShowItemsCount() - 10;

            ((ItemViewHolder) viewHolder).tvPLTitleCount.setText(remainingItems + " +");

            viewHolder.itemView.setOnClickListener(view -> mOnShowMoreClicked.onShowMoreClicked());
        } else {

            final ItemViewHolder holder = (ItemViewHolder) viewHolder;
            // Every click lambda below captures plData and position, so a row's actions use the
            // data and index from this bind.
            final Playlist plData = mDataList.get(position);

            if (simpleName.equalsIgnoreCase(DownloadsPlaylistFragment.class.getSimpleName()) || simpleName.equalsIgnoreCase(DownloadSuggestionChildFragment.class.getSimpleName())) {

                // The song line is hidden for zero songs. With 3 songs, the plural resource is
                // asked for quantity 3, which formats the count into the text.
                if (plData.getSongCount() > 0) {
                    holder.tvPLUserName.setVisibility(View.VISIBLE);
                    int totalSongs = mDataList.get(position).getSongCount();
                    holder.tvPLUserName.setText(mContext.getResources().getQuantityString(R.plurals.song, totalSongs, totalSongs));
                } else {
                    holder.tvPLUserName.setVisibility(View.GONE);
                }

                // The row's activated state and its flip icon both follow
                // offlineManageSelectedItems at this position.
                holder.itemView.setActivated(offlineManageSelectedItems.get(position, false));
                applyIconAnimation(holder, position);

                if (!TextUtils.isEmpty(plData.getPlImage())) {
                    GlideApp.with(mContext).load(plData.getPlImage())
                            .placeholder(R.drawable.img_default_square)
                            .into(holder.ivPLBackground);
                } else {
                    // Clearing Glide first stops a pending load on a recycled view from later
                    // replacing the default image.
                    GlideApp.with(mContext).clear(holder.ivPLBackground);
                    holder.ivPLBackground.setImageResource(R.drawable.img_default_square);
                }

                // Only the suggestion screen shows this button. Tracks already on the playlist are
                // downloaded directly; otherwise its song id string is fetched and then
                // downloaded; with neither, a toast is shown.
                if (simpleName.equalsIgnoreCase(DownloadSuggestionChildFragment.class.getSimpleName())) {
                    holder.ivPLDownloadAllSuggestion.setVisibility(View.VISIBLE);
                    holder.ivPLDownloadAllSuggestion.setOnClickListener(view -> {
                        if (plData.getPlTracks().size() > 0) {
                            OfflineHelper.startDownloadService(((BaseActivity) mContext), plData.getPlTracks());
                        } else if (!TextUtils.isEmpty(plData.getPlSongs())) {
                            Helper.fetchAndDownloadBySongIds(mContext, plData.getPlSongs(), "Playlist", plData.getId(), plData);
                        } else {
                            ToastHelper.showShort(mContext, "something went wrong");
                        }
                    });
                }
            } else {
                // This branch and the search screen branch below bind the same way: an HTML stats
                // line, a formatted date in the name slot, a landscape placeholder, and a more
                // menu that gets the delete listener.
                if (simpleName.equalsIgnoreCase(MyRalrorixTabChildFragment.class.getSimpleName())) {

                    String playlistDesc = "";

                    // Builds HTML: &#160; is a non-breaking space and &#8226; a bullet, rendered
                    // by Html.fromHtml. For example, 12 songs, hits "340" and fans "0" give "12
                    // songs  •  340 listens". Hits and fans are compared as strings, so a null
                    // value throws.
                    if (plData.getSongCount() != 0)
                        playlistDesc = plData.getSongCount() + " songs ";
                    if (!plData.getPlHits().equals("0")) {
                        playlistDesc = playlistDesc + "&#160; &#8226; &#160;  " + plData.getPlHits() + " listens ";
                    }
                    if (!plData.getPlFans().equals("0")) {
                        playlistDesc = playlistDesc + "&#160; &#8226; &#160;  " + plData.getPlFans() + " likes";
                    }

                    holder.tvPLSongCount.setText(Html.fromHtml(playlistDesc));

                    // On this layout the owner-name view shows the playlist date, formatted by
                    // TimeStampUtils.
                    holder.tvPLUserName.setText(TimeStampUtils.getTimeStampToDateFormat(plData.getPlDate()));

                    if (!TextUtils.isEmpty(plData.getPlImage())) {
                        // Load the thumbnail image
                        GlideApp.with(mContext)
                                .load(plData.getPlImage())
                                .placeholder(R.drawable.img_default_land)
                                .into(holder.ivPLBackground);
                    } else {
                        GlideApp.with(mContext).clear(holder.ivPLBackground);
                        holder.ivPLBackground.setImageResource(R.drawable.img_default_land);
                    }

                    // The favorite icon is hidden on this layout, and the more menu is shown
                    // instead.
                    holder.itemView.findViewById(R.id.iv_album_fav_icon).setVisibility(View.GONE);
                    holder.ivMoreMenu.setVisibility(View.VISIBLE);
                    holder.ivMoreMenu.setOnClickListener(view -> {

                        Helper.showPlaylistMoreMenu(mContext, plData, mDeleteListener, contentOrigin);

                    });
                } else if (simpleName.equalsIgnoreCase(SearchActivity.class.getSimpleName())) {

                    // Same steps as the branch above, for rows shown in search results.
                    String playlistDesc = "";


                    if (plData.getSongCount() != 0)
                        playlistDesc = plData.getSongCount() + " songs ";
                    if (!plData.getPlHits().equals("0")) {
                        playlistDesc = playlistDesc + "&#160; &#8226; &#160;  " + plData.getPlHits() + " listens ";
                    }
                    if (!plData.getPlFans().equals("0")) {
                        playlistDesc = playlistDesc + "&#160; &#8226; &#160;  " + plData.getPlFans() + " likes";
                    }

                    holder.tvPLSongCount.setText(Html.fromHtml(playlistDesc));

                    holder.tvPLUserName.setText(TimeStampUtils.getTimeStampToDateFormat(plData.getPlDate()));

                    if (!TextUtils.isEmpty(plData.getPlImage())) {
                        // Load the thumbnail image
                        GlideApp.with(mContext)
                                .load(plData.getPlImage())
                                .placeholder(R.drawable.img_default_land)
                                .into(holder.ivPLBackground);
                    } else {
                        GlideApp.with(mContext).clear(holder.ivPLBackground);
                        holder.ivPLBackground.setImageResource(R.drawable.img_default_land);
                    }

                    holder.itemView.findViewById(R.id.iv_album_fav_icon).setVisibility(View.GONE);
                    holder.ivMoreMenu.setVisibility(View.VISIBLE);
                    holder.ivMoreMenu.setOnClickListener(view -> {

                        Helper.showPlaylistMoreMenu(mContext, plData, mDeleteListener, contentOrigin);

                    });
                } else if (simpleName.equalsIgnoreCase(FriendsProfileActivity.class.getSimpleName())) {

                    // Friend profile rows bind only artwork, the title and the more menu. The menu
                    // gets no delete listener and the origin "FriendsFav".
                    if (!TextUtils.isEmpty(plData.getPlImage())) {
                        // Load the thumbnail image
                        GlideApp.with(mContext)
                                .load(plData.getPlImage())
                                .placeholder(R.drawable.img_default_square)
                                .into(holder.ivPLBackground);
                    } else {
                        GlideApp.with(mContext).clear(holder.ivPLBackground);
                        holder.ivPLBackground.setImageResource(R.drawable.img_default_square);
                    }

                    holder.ivMoreMenu.setOnClickListener(view -> {
                        Helper.showPlaylistMoreMenu(mContext, plData, null, "FriendsFav");
                    });

                } else if (simpleName.equalsIgnoreCase(FriendsFavouriteActivity.class.getSimpleName())) {

                    String playlistDesc = "";

                    // The line starts with the time since plDate, formatted with the given date
                    // pattern. Listens and likes are then added in the same HTML form as the other
                    // branches.
                    playlistDesc = TimeStampUtils.printTimeDifferenceFromSeconds(plData.getPlDate(), "MM/dd/yyyy") + "  ";

                    if (!plData.getPlHits().equals("0")) {
                        playlistDesc = playlistDesc + "&#160; &#8226; &#160;  " + plData.getPlHits() + " listens ";
                    }
                    if (!plData.getPlFans().equals("0")) {
                        playlistDesc = playlistDesc + "&#160; &#8226; &#160;  " + plData.getPlFans() + " likes";
                    }

                    holder.tvPLSongCount.setText(Html.fromHtml(playlistDesc));

                    // 2 or more songs give "Songs"; 1 gives "1 Song ", and 0 also gives "0 Song ".
                    if (plData.getSongCount() > 1)
                        holder.tvPLUserName.setText(plData.getSongCount() + " Songs ");
                    else
                        holder.tvPLUserName.setText(plData.getSongCount() + " Song ");

                    if (!TextUtils.isEmpty(plData.getPlImage())) {
                        // Load the thumbnail image
                        GlideApp.with(mContext)
                                .load(plData.getPlImage())
                                .placeholder(R.drawable.img_default_square)
                                .into(holder.ivPLBackground);
                    } else {
                        GlideApp.with(mContext).clear(holder.ivPLBackground);
                        holder.ivPLBackground.setImageResource(R.drawable.img_default_square);
                    }

                    // Liked state is set from FavoritesHelper on every bind, so a recycled button
                    // does not keep the previous row's state.
                    if (FavoritesHelper.isPlaylistFav(plData.getId())) {
                        holder.ivPLAddFavourite.setLiked(true);
                    } else {
                        holder.ivPLAddFavourite.setLiked(false);
                    }

                    holder.ivPLAddFavourite.setOnLikeListener(new OnLikeListener() {

                        @Override

                        public void liked(LikeButton likeButton) {

                            // A playlist with no id shows a toast. If it is already a favorite,
                            // the button is set back to liked. A logged-in user adds it, and
                            // anyone else is sent to sign in.
                            if (!TextUtils.isEmpty(plData.getId())) {

                                if (FavoritesHelper.isPlaylistFav(plData.getId())) {

                                    makePlaylistFavourite(false, position, holder);

                                } else if (PreferenceManager.isUserLoggedIn()) {

                                    makePlaylistFavourite(true, position, holder);

                                } else {

                                    IntentHelper.openSignInScreen(mContext);

                                }

                            } else {

                                ToastHelper.showLong(mContext, "Private playlist cannot be added to favorites!!!");

                            }

                        }

                        @Override

                        public void unLiked(LikeButton likeButton) {

                            // Both inner branches pass false, so un-liking makes no removal
                            // request. The button is set back to liked and the already-in-library
                            // toast is shown.
                            if (PreferenceManager.isUserLoggedIn()) {

                                if (FavoritesHelper.isPlaylistFav(plData.getId())) {

                                    makePlaylistFavourite(false, position, holder);

                                } else {

                                    makePlaylistFavourite(false, position, holder);

                                }

                            } else {

                                IntentHelper.openSignInScreen(mContext);

                            }

                        }

                    });
                    holder.itemView.findViewById(R.id.iv_album_fav_icon).setVisibility(View.GONE);
                    holder.ivMoreMenu.setVisibility(View.VISIBLE);
                    holder.ivMoreMenu.setOnClickListener(view -> {
                        Helper.showPlaylistMoreMenu(mContext, plData, null, "FriendsFav");
                    });

                } else {

                    String plImageUrl, playlistDesc = "";

                    // The default card always includes the song count, even when it is zero. The
                    // branches above leave out a zero count.
                    playlistDesc = TimeStampUtils.printTimeDifferenceFromSeconds(plData.getPlDate(), "MM/dd/yyyy") + "  ";

                    playlistDesc = playlistDesc + " &#160; &#8226;  &#160;  " + plData.getSongCount() + " songs ";


                    if (!plData.getPlHits().equals("0")) {
                        playlistDesc = playlistDesc + "&#160; &#8226; &#160;  " + plData.getPlHits() + " listens ";
                    }

                    if (!plData.getPlFans().equals("0")) {
                        playlistDesc = playlistDesc + "&#160; &#8226; &#160;  " + plData.getPlFans() + " likes";
                    }

                    holder.tvPLSongCount.setText(Html.fromHtml(playlistDesc));

                    // Names are trimmed, so " Rock Fan " shows as "Rock Fan".
                    if (!TextUtils.isEmpty(plData.getPlUserName())) {
                        holder.tvPLUserName.setText(plData.getPlUserName().trim());
                    } else {
                        // Public playlists with no owner name show "Ralrorix User".
                        if (!plData.getType().equalsIgnoreCase("private"))
                            holder.tvPLUserName.setText("Ralrorix User");
                    }

                    if (!TextUtils.isEmpty(plData.getPlImage())) {
                        plImageUrl = plData.getPlImage();

                        // A "/300/" or "/150/" path segment is swapped for "/450/". For example,
                        // ".../150/cover.jpg" loads ".../450/cover.jpg". URLs with neither segment
                        // load unchanged.
                        plImageUrl = plImageUrl.replace("/300/", "/450/");
                        plImageUrl = plImageUrl.replace("/150/", "/450/");

                        // Load the thumbnail image
                        GlideApp.with(mContext)
                                .load(plImageUrl)
                                .into(holder.ivPLBackground);
                    } else {
                        GlideApp.with(mContext).clear(holder.ivPLBackground);
                        // When there is no image URL, the view is left empty; no placeholder is
                        // used.
                        holder.ivPLBackground.setImageDrawable(null);
                    }

                    try {
                        // An avatar URL containing "profile_user" gets a letter avatar from the
                        // trimmed name's first character; for example, "  rock fan" gives "R". An
                        // empty name falls back to "R". Any other URL is loaded as an image.
                        if (plData.getPlUserImage().contains("profile_user")) {
                            holder.ivPlUsrImgTxt.setVisibility(View.VISIBLE);
                            holder.ivPlUsrImg.setVisibility(View.GONE);
                            if (!TextUtils.isEmpty(plData.getPlUserName())) {
                                holder.ivPlUsrImgTxt.setImageDrawable(Helper.profileLetterGenerator(plData.getPlUserName().trim().substring(0, 1).toUpperCase()));
                            } else
                                holder.ivPlUsrImgTxt.setImageDrawable(Helper.profileLetterGenerator("R"));

                        } else if (plData.getPlUserName().equalsIgnoreCase("")) {
                            holder.ivPlUsrImgTxt.setVisibility(View.VISIBLE);
                            holder.ivPlUsrImg.setVisibility(View.GONE);
                            holder.ivPlUsrImgTxt.setImageDrawable(Helper.profileLetterGenerator("R"));

                        } else {
                            holder.ivPlUsrImgTxt.setVisibility(View.GONE);
                            holder.ivPlUsrImg.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(plData.getPlUserImage())) {
                                GlideApp.with(mContext).load(plData.getPlUserImage())
                                        .placeholder(R.drawable.img_default_square)
                                        .into(holder.ivPlUsrImg);
                            } else {
                                GlideApp.with(mContext).clear(holder.ivPlUsrImg);
                                holder.ivPlUsrImg.setImageResource(R.drawable.img_default_square);
                            }
                        }


                    } catch (Exception e) {
                        // Any exception while choosing the avatar, such as a null image URL or
                        // name, is logged here, and binding goes on with the actions below.
                        Logger.writeExceptionFile(e);
                    }

                    // Opens the owner's profile, passing the owner id, name and image URL under
                    // the keys FriendsProfileActivity reads.
                    holder.btnPlUser.setOnClickListener(view -> {


                        Bundle args = new Bundle();
                        args.putString("from", "public_playlist");
                        args.putString("friend_ralrorix_id", plData.getPlUsrId());
                        args.putString("FRIEND_NAME", plData.getPlUserName());
                        args.putString("FRIENDS", plData.getPlUserImage());
                        Intent intent = new Intent(mContext, FriendsProfileActivity.class);
                        intent.putExtras(args);
                        mContext.startActivity(intent);

                    });

                    if (FavoritesHelper.isPlaylistFav(plData.getId())) {
                        holder.ivPLAddFavourite.setLiked(true);
                    } else {
                        holder.ivPLAddFavourite.setLiked(false);
                    }

                    holder.ivPLAddFavourite.setOnLikeListener(new OnLikeListener() {

                        @Override

                        public void liked(LikeButton likeButton) {

                            if (!TextUtils.isEmpty(plData.getId())) {

                                if (FavoritesHelper.isPlaylistFav(plData.getId())) {

                                    makePlaylistFavourite(false, position, holder);

                                } else if (PreferenceManager.isUserLoggedIn()) {

                                    makePlaylistFavourite(true, position, holder);

                                } else {

                                    IntentHelper.openSignInScreen(mContext);

                                }

                            } else {

                                ToastHelper.showLong(mContext, "Private playlist cannot be added to favorites!!!");

                            }

                        }

                        @Override

                        public void unLiked(LikeButton likeButton) {

                            if (PreferenceManager.isUserLoggedIn()) {

                                if (FavoritesHelper.isPlaylistFav(plData.getId())) {

                                    makePlaylistFavourite(false, position, holder);

                                } else {

                                    makePlaylistFavourite(false, position, holder);

                                }

                            } else {

                                IntentHelper.openSignInScreen(mContext);

                            }

                        }

                    });

                    // Play and queue send the same song ids and context. They differ only in the
                    // last flag: true for the play button and false for the queue button.
                    holder.ivPLPlayAll.setOnClickListener(view ->
                            PlaybackHelper.fetchAndPlayBySongIds(plData.getPlSongs(), "Playlist", plData.getId(), true));

                    holder.ivPLAddToQueue.setOnClickListener(view ->
                            PlaybackHelper.fetchAndPlayBySongIds(plData.getPlSongs(), "Playlist", plData.getId(), false));

                    // A logged-in user with a pinned playlist adds the songs to it directly, with
                    // no dialog. Without a pinned playlist, the picker is shown. A user who is not
                    // logged in is sent to sign in.
                    holder.ivPLAddToPL.setOnClickListener(view -> {

                        if (PreferenceManager.isUserLoggedIn()) {
                            if (!TextUtils.isEmpty(PreferenceManager.getPinnedPlaylist())) {
                                Helper.addToPlaylist(mContext, PreferenceManager.getPinnedPlaylist(), plData.getPlSongs(), contentOrigin);
                            } else {
                                Helper.showAddToPlaylist(mContext, plData.getPlSongs(), "", contentOrigin, false);
                            }
                        } else {
                            IntentHelper.openSignInScreen(mContext);
                        }

                    });

                    holder.ivPLShare.setOnClickListener(view -> ShareHelper.share(mContext, plData));

                    holder.ivPLDownloadAll.setOnClickListener(view -> {
                        // The download event is logged before the songs are fetched and queued for
                        // download.
                        EventHelper.eventDownloadClicked("Playlist");
                        Helper.fetchAndDownloadBySongIds(mContext, plData.getPlSongs(), "Playlist", plData.getId(), plData);
                    });


                }

            }


            // Titles are stored URL-encoded. For example, "Road%20Trip+Mix" decodes to "Road Trip
            // Mix", since decode turns '+' into a space.
            if (!TextUtils.isEmpty(plData.getPlName())) {
                try {
                    holder.tvPLTitle.setText(URLDecoder.decode(plData.getPlName(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {

                    try {
                        holder.tvPLTitle.setText(plData.getPlName());
                    } catch (Exception e1) {
                        holder.tvPLTitle.setText("Playlist");
                    }

                } catch (IllegalArgumentException e) {
                    // A malformed escape such as a trailing "%" makes decode throw
                    // IllegalArgumentException, and the title falls back to "Playlist".
                    holder.tvPLTitle.setText("Playlist");
                }
            } else {
                holder.tvPLTitle.setText("Playlist");
            }

            // On the downloads screen, tapping the artwork or the check icon toggles selection
            // through the listener. A tap on the row itself is a selection tap while any row is
            // selected, and opens the playlist otherwise.
            if (simpleName.equalsIgnoreCase(DownloadsPlaylistFragment.class.getSimpleName())) {
                holder.ivPLBackground.setOnClickListener(view -> mOfflinePlListener.onIconClicked(position, plData));

                holder.ivPlSelected.setOnClickListener(view -> mOfflinePlListener.onIconClicked(position, plData));

                holder.itemView.setOnClickListener(view -> {

                    if (getSelectedItemCount() > 0) {
                        mOfflinePlListener.onPlaylistRowClicked(position, plData);
                    } else {
                        openPlaylistScreen(holder, plData);
                    }

                });

                // A long press hands the position to the listener, which starts or extends
                // selection, and gives haptic feedback. Returning true stops a normal click from
                // also firing.
                holder.itemView.setOnLongClickListener(view -> {
                    mOfflinePlListener.onPlaylistRowLongClicked(position);
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    return true;
                });

            } else if (simpleName.equals(FriendsProfileActivity.class.getSimpleName())) {

                holder.itemView.setOnClickListener(view -> {

                    openPlaylistScreen(holder, plData);
                });

            } else {
                holder.itemView.setOnClickListener(view -> {

                    openPlaylistScreen(holder, plData);
                });
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Ads map to 1 and footers to -2, compared without regard to case. A null or empty type,
        // or any other value, maps to 7, a normal playlist row.
        int itemType = 7;

        Playlist playlistModel = mDataList.get(position);
        if (!TextUtils.isEmpty(playlistModel.getType())) {
            if (playlistModel.getType().equalsIgnoreCase("AD_LARGE_DYNAMIC")) {
                itemType = 1;
            } else if (playlistModel.getType().equalsIgnoreCase("FOOTER"))
                itemType = -2;
        }

        return itemType;
    }

    /**
     * A selected row hides its artwork and shows the check icon; an unselected row does the
     * reverse. The flip plays only for the row just toggled, or, when unselecting, for rows being
     * flipped back after clearEditSelections. Other rows switch with no animation.
     */
    private void applyIconAnimation(ItemViewHolder holder, int position) {
        if (offlineManageSelectedItems.get(position, false)) {
            holder.ivPLBackground.setVisibility(View.INVISIBLE);
            // A recycled view may still be rotated from an earlier flip, so its rotation is set to
            // zero before it is shown.
            resetIconYAxis(holder.ivPlSelected);
            holder.ivPlSelected.setVisibility(View.VISIBLE);
            if (currentSelectedIndex == position) {
                FlipAnimator.flipView(mContext, holder.ivPlSelected, holder.ivPLBackground, true);
                resetCurrentIndex();
            }
        } else {
            holder.ivPlSelected.setVisibility(View.INVISIBLE);
            resetIconYAxis(holder.ivPLBackground);
            holder.ivPLBackground.setVisibility(View.VISIBLE);
            // Example: after clearEditSelections, a row in animationItemsIndex matches the first
            // clause and flips back to its artwork. resetAnimationIndex then stops further flips.
            if ((reverseAllAnimations && animationItemsIndex.get(position, false)) || currentSelectedIndex == position) {
                FlipAnimator.flipView(mContext, holder.ivPlSelected, holder.ivPLBackground, false);
                resetCurrentIndex();
            }
        }
    }

    /**
     * With isMark true, the favorite is added on the server and the button is marked liked on
     * success. Both outcomes show the returned message.
     */
    private void makePlaylistFavourite(boolean isMark, int position, ItemViewHolder holder) {

        if (isMark) {
            FavoritesHelper.addPlaylistFav(mDataList.get(position).getId(), (success, message) -> {
                if (success) {
                    holder.ivPLAddFavourite.setLiked(true);
                    ToastHelper.showShort(mContext, message);
                } else {
                    ToastHelper.showShort(mContext, message);
                }
            });
        } else {
            // With isMark false, no request is made. The button is set back to liked and a fixed
            // toast is shown.
            holder.ivPLAddFavourite.setLiked(true);
            ToastHelper.showShort(mContext, "Playlist already in your library!");
        }

    }

    /**
     * Private playlists open in MyPlaylistFragment; all others open in PublicPlaylistFragment,
     * with the offline flag set on the downloads screen. If the context is not a
     * ContentDetailActivity, the cast throws ClassCastException and the activity is launched with
     * the same data instead.
     */
    private void openPlaylistScreen(ItemViewHolder holder, Playlist plData) {
        try {
            Fragment frFragment = null;
            if (plData.getType().equalsIgnoreCase("private")) {
                loadType = "myplaylist";
                frFragment = MyPlaylistFragment.newInstance(plData, contentOrigin);
            } else {
                if (simpleName.equals(DownloadsPlaylistFragment.class.getSimpleName())) {
                    isOfflinePpl = true;
                    loadType = "public_playlist_offline";
                }
                frFragment = PublicPlaylistFragment.newInstance(plData, isOfflinePpl, contentOrigin);

            }
            // Shared-element transitions need API 21 and a non-empty id, which becomes the
            // artwork's transition name. Otherwise the fragment is loaded plainly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!TextUtils.isEmpty(plData.getId())) {
                    holder.ivPLBackground.setTransitionName(plData.getId());
                    ((ContentDetailActivity) mContext).loadPlFragmentWithTransition(frFragment, holder.ivPLBackground);
                } else {
                    ((ContentDetailActivity) mContext).loadPlFragment(frFragment);
                }
            } else {
                ((ContentDetailActivity) mContext).loadPlFragment(frFragment);
            }
        } catch (ClassCastException ignored) {
            // Not hosted in ContentDetailActivity: launch it instead
            Bundle args = new Bundle();
            // "from" carries the playlist id; "load" carries the loadType set just above or left
            // from an earlier call.
            args.putString("from", plData.getId());
            args.putString("load", loadType);
            args.putParcelable("data", plData);
            args.putString("playlist_id", plData.getId());
            args.putString("playlist_title", plData.getPlName());
            args.putString("playlist_image", plData.getPlImage());
            args.putString("content_origin", contentOrigin);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!TextUtils.isEmpty(plData.getId())) {
                    holder.ivPLBackground.setTransitionName(plData.getId());
                    // The artwork is the shared element, and its transition name is the playlist
                    // id given to the launch helper.
                    IntentHelper.launchWithTransition(mContext, ContentDetailActivity.class, args, false, holder.ivPLBackground, plData.getId());
                } else {
                    IntentHelper.launch(mContext, ContentDetailActivity.class, args);
                }
            } else {
                IntentHelper.launch(mContext, ContentDetailActivity.class, args);
            }
        }
    }

    /**
     * Zeroes the Y rotation left by FlipAnimator so that a shown view is not drawn edge-on.
     */
    private void resetIconYAxis(View view) {
        if (view.getRotationY() != 0) {
            view.setRotationY(0);
        }
    }

    /**
     * Must be set before binding for menus and screens to get an origin; until then, null is
     * passed.
     */
    public void setOrigin(String contentOrigin) {
        this.contentOrigin = contentOrigin;
    }

    public void setOnShowMoreClicked(FriendsProfileActivity.OnShowMoreClicked onShowMoreClicked) {
        this.mOnShowMoreClicked = onShowMoreClicked;
    }

    public void setOnShowItemCount(FriendsProfileActivity.OnShowItemsCount onShowItemCount) {
        this.mOnShowItemsCount = onShowItemCount;
    }

    /**
     * Toggles selection at pos and records it in animationItemsIndex. pos becomes the current
     * index, so only this row flips when notifyItemChanged rebinds it.
     */
    public void toggleEditSelection(int pos) {
        currentSelectedIndex = pos;
        if (offlineManageSelectedItems.get(pos, false)) {
            offlineManageSelectedItems.delete(pos);
            animationItemsIndex.delete(pos);
        } else {
            offlineManageSelectedItems.put(pos, true);
            animationItemsIndex.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    /**
     * Passing the same list object does nothing, not even a refresh. A new list becomes both the
     * bound list and the filter source.
     */
    public void setData(ArrayList<Playlist> playlistModels) {
        if (mDataList != playlistModels) {
            this.mDataList = playlistModels;
            this.mDataFilterList = mDataList;
            if (mFilter != null) {
                // The filter keeps its own list reference, so it is updated here; otherwise later
                // searches would run over the old data.
                mFilter.mSearchFilterList = mDataFilterList;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Positions out of range, or NO_POSITION from a holder that is no longer bound, are ignored.
     */
    public void onItemDismiss(int position) {
        if (position != RecyclerView.NO_POSITION && position < mDataList.size()) {
            mDataList.remove(position);
            clearEditSelectionsbyPos(position);
            notifyItemRemoved(position);
            // The click lambdas capture the bind position. Rebinding from the removed index
            // onward refreshes those captured positions for the rows that shifted up.
            notifyItemRangeChanged(position, getItemCount());
        }
    }

    /**
     * Ends the flip-back phase begun by clearEditSelections. Rows bound after this switch icons
     * without flipping.
     */
    public void resetAnimationIndex() {
        reverseAllAnimations = false;
        animationItemsIndex.clear();
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives 0 rows.
        if (mDataList != null && mDataList.size() > 0) {
            if (simpleName.equals(FriendsProfileActivity.class.getSimpleName())) {
                // Example: a 30-item list on the friend profile screen shows 11 rows.
                if (mDataList.size() > 11) {
                    return 11;
                } else {
                    return mDataList.size();
                }
            } else {
                return mDataList.size();
            }
        }

        return 0;
    }

    /**
     * Every position is marked selected, but animationItemsIndex and the current index are left
     * untouched, so rows show the check icon without flipping.
     */
    public void toggleEditSelectionAll() {

        for (int i = 0; i < mDataList.size(); i++) {
            offlineManageSelectedItems.put(i, true);
        }
        notifyDataSetChanged();

    }

    /**
     * Returns the adapter's own array, not a copy, so changes made through it change the
     * selection.
     */
    public SparseBooleanArray getSelectedItemsBooleanArray() {
        return offlineManageSelectedItems;
    }

    public int getSelectedItemCount() {
        return offlineManageSelectedItems.size();
    }

    /**
     * SparseBooleanArray keeps keys sorted, so positions come back in ascending order; for
     * example, selecting 5, then 2, then 9 gives [2, 5, 9].
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(offlineManageSelectedItems.size());
        for (int i = 0; i < offlineManageSelectedItems.size(); i++) {
            items.add(offlineManageSelectedItems.keyAt(i));
        }
        return items;
    }

    /**
     * Only the selection mark is dropped; animationItemsIndex keeps its entry for pos.
     */
    private void clearEditSelectionsbyPos(int pos) {
        offlineManageSelectedItems.delete(pos);
    }

    /**
     * Clears every selection and starts the flip-back phase, so rows in animationItemsIndex
     * animate back to their artwork when the full refresh rebinds them.
     */
    public void clearEditSelections() {
        reverseAllAnimations = true;
        offlineManageSelectedItems.clear();
        notifyDataSetChanged();
    }

    private void resetCurrentIndex() {
        currentSelectedIndex = -1;
    }

    /**
     * The playlist is always appended at the end; the insert notice uses the new last index.
     */
    public void onItemAdd(Playlist playlist, int position) {

        mDataList.add(playlist);
        notifyItemInserted(mDataList.size() - 1);

    }

    /**
     * Given to the more menu on the MyRalrorixTabChildFragment and search screens.
     */
    public void setDeleteListener(DeleteListener mDeleteListener) {
        this.mDeleteListener = mDeleteListener;
    }


    /**
     * Static, so it holds no reference to the adapter. Fields stay null for views the current
     * screen's lookups skip, or when an id is absent from the inflated layout.
     */
    protected static class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView ivPLBackground;
        TextView tvPLTitle;
        TextView tvPLUserName;
        TextView tvPLSongCount;

        private ImageView ivPLPlayAll, ivPLAddToPL, ivPLAddToQueue, ivPLShare, ivPLDownloadAll, ivPlSelected, ivPlUsrImg, ivPlUsrImgTxt, ivMoreMenu, ivPLDownloadAllSuggestion;

        private LikeButton ivPLAddFavourite;

        ConstraintLayout btnPlUser;

        private TextView friendsPlaylistTitle;
        ConstraintLayout tvAdapterItemSeeALl;
        TextView tvPLTitleCount;
        private TextView tvArtistsList;

        /**
         * The lookup set must match the layout onCreateViewHolder inflates for the same
         * simpleName, and the fields the matching bind branch uses.
         */
        public ItemViewHolder(View row, String simpleName) {
            super(row);

            if (simpleName.equalsIgnoreCase(MyRalrorixTabChildFragment.class.getSimpleName())) {
                this.ivPLBackground = row.findViewById(R.id.iv_album_cd_image);
                this.tvPLTitle = row.findViewById(R.id.tv_album_title);
                this.tvPLUserName = row.findViewById(R.id.tv_music_director_name);
                this.tvPLSongCount = row.findViewById(R.id.tv_album_followers_count);
                this.tvArtistsList = row.findViewById(R.id.tv_artists_list);
                this.ivMoreMenu = row.findViewById(R.id.iv_more_menu);
            } else if (simpleName.equalsIgnoreCase(SearchActivity.class.getSimpleName())) {
                this.ivPLBackground = row.findViewById(R.id.iv_album_cd_image);
                this.tvPLTitle = row.findViewById(R.id.tv_album_title);
                this.tvPLUserName = row.findViewById(R.id.tv_music_director_name);
                this.tvPLSongCount = row.findViewById(R.id.tv_album_followers_count);
                this.tvArtistsList = row.findViewById(R.id.tv_artists_list);
                this.ivMoreMenu = row.findViewById(R.id.iv_more_menu);
            } else if (simpleName.equalsIgnoreCase(FriendsProfileActivity.class.getSimpleName())) {
                this.tvPLTitleCount = row.findViewById(R.id.tv_item_count);
                this.ivPLBackground = row.findViewById(R.id.iv_album_cd_image);
                this.tvPLTitle = row.findViewById(R.id.tv_album_title);
                this.ivMoreMenu = row.findViewById(R.id.iv_more_menu);
            } else if (simpleName.equalsIgnoreCase(FriendsFavouriteActivity.class.getSimpleName())) {
                this.ivPLBackground = row.findViewById(R.id.iv_album_cd_image);
                this.tvPLTitle = row.findViewById(R.id.tv_album_title);
                this.tvPLUserName = row.findViewById(R.id.tv_music_director_name);
                this.tvPLSongCount = row.findViewById(R.id.tv_album_followers_count);
                this.tvArtistsList = row.findViewById(R.id.tv_artists_list);
                this.ivMoreMenu = row.findViewById(R.id.iv_more_menu);
                this.ivPLAddFavourite = row.findViewById(R.id.iv_fav_item);
            } else {
                this.tvPLTitle = row.findViewById(R.id.adapter_playlist_details_title);
                this.ivPLBackground = row.findViewById(R.id.adapter_playlist_bg_image);
                this.tvPLUserName = row.findViewById(R.id.adapter_playlist_profile_name);
                this.tvPLSongCount = row.findViewById(R.id.adapter_playlist_details_desc);
                this.ivPLPlayAll = row.findViewById(R.id.adapter_playlist_play_all);
                this.ivPLAddFavourite = row.findViewById(R.id.adapter_playlist_properties_add_fav);
                this.ivPLAddToPL = row.findViewById(R.id.adapter_playlist_properties_add_pl);
                this.btnPlUser = row.findViewById(R.id.adapter_playlist_profile_image_lay);
                ivPlUsrImg = row.findViewById(R.id.adapter_playlist_profile_image);
                ivPlUsrImgTxt = row.findViewById(R.id.adapter_playlist_profile_image_txt);
                this.ivPLAddToQueue = row.findViewById(R.id.adapter_playlist_properties_add_queue);
                this.ivPLShare = row.findViewById(R.id.adapter_playlist_properties_add_share);
                this.ivPLDownloadAll = row.findViewById(R.id.adapter_playlist_properties_download_all);
                this.ivPlSelected = row.findViewById(R.id.iv_pl_selected);

                // The suggestion download button is looked up only on
                // DownloadSuggestionChildFragment, the only screen whose bind uses it.
                if (simpleName.equalsIgnoreCase(DownloadSuggestionChildFragment.class.getSimpleName()))
                    this.ivPLDownloadAllSuggestion = row.findViewById(R.id.iv_download_song);
            }

        }
    }

    /**
     * Inner class, so it can set the adapter's private mDataList directly. It filters by playlist
     * name only.
     */
    public class SearchFilter extends Filter {

        /**
         * The full list that searches run over. setData replaces it when the adapter gets new
         * data.
         */
        ArrayList<Playlist> mSearchFilterList;
        PlaylistDetailsAdapter mAdapter;

        public SearchFilter(ArrayList<Playlist> searchFilterList, PlaylistDetailsAdapter adapter) {
            this.mAdapter = adapter;
            this.mSearchFilterList = searchFilterList;

        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            //TO check for what user searched
            if (constraint != null && constraint.length() > 0) {

                // Match case-insensitively
                constraint = constraint.toString().toLowerCase();

                ArrayList<Playlist> filteredPlaylistModels = new ArrayList<>();

                for (int i = 0; i < mSearchFilterList.size(); i++) {

                    // This is a substring match; for example, "rock" matches "Classic Rock Hits".
                    // A null name would throw here.
                    if (mSearchFilterList.get(i).getPlName().toLowerCase().contains(constraint)) {

                        // Add matching playlist to the filtered list

                        filteredPlaylistModels.add(mSearchFilterList.get(i));
                    }
                }

                results.count = filteredPlaylistModels.size();
                results.values = filteredPlaylistModels;

            } else {
                // An empty or null constraint returns the full list object itself, which restores
                // every row.
                results.count = mSearchFilterList.size();
                results.values = mSearchFilterList;

            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread. mDataList becomes the result list, while mDataFilterList
            // and mSearchFilterList keep the full list for the next search.
            mAdapter.mDataList = (ArrayList<Playlist>) results.values;

            // Refresh the list
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called by the host after loading more items has finished, so the scroll listener can request
     * again.
     */
    public void setLoaded() {
        loading = false;
    }

    /**
     * May be set after the constructor. A scroll that crosses the threshold before this still sets
     * loading to true.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }
}
