/*
 * Adapts a list of playlists to a RecyclerView feed whose rows are a loading spinner, a large
 * dynamic ad or a playlist card. The constructor attaches a scroll listener that asks for more
 * data near the end of the list and then stays quiet until the owner calls setLoaded. Binding a
 * card fills its texts, counts and images and attaches handlers that open other screens, toggle
 * favorites or send follow and share-report requests through Volley. The simpleName given by the
 * owner switches on screen-specific behavior: bottom padding on the playlists home screen and an
 * 11-row cap on the friends profile screen.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.CommentsActivity;
import com.ralrorix.android.activity.ContentDetailActivity;
import com.ralrorix.android.activity.FriendsProfileActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.fragment.PlaylistsHomeFragment;
import com.ralrorix.android.fragment.PublicPlaylistFragment;
import com.ralrorix.android.holder.AdViewLargeDynamicHolder;
import com.ralrorix.android.holder.ProgressViewHolder;
import com.ralrorix.android.interfaces.OnLoadMoreListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.TimeStampUtils;
import com.ralrorix.android.utils.ToastHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class PlaylistFeedAdapter extends RecyclerView.Adapter {
    /**
     * View type codes. The progress type comes only from the exception path of getItemViewType,
     * and the ad type from a row whose type string matches.
     */
    private static final int VIEW_TYPE_PROGRESS = -1;
    private static final int VIEW_TYPE_AD_LARGE_DYNAMIC = 1;
    private static final int VIEW_TYPE_ITEM = 7;

    private Context mContext;
    private ArrayList<Playlist> mDataList;
    private RecyclerView mRecyclerView;
    /**
     * Compared against class simple names to choose screen-specific padding in onBindViewHolder
     * and the row cap in getItemCount.
     */
    private String simpleName = "";

    /**
     * Load-more gate: set after a request fires and cleared only by setLoaded, so until the owner
     * calls setLoaded no further load-more calls happen.
     */
    private boolean loading = false;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Both values are refreshed from the layout manager on every scroll event before the threshold
     * test.
     */
    private int lastVisibleItem, totalItemCount = 0;

    /**
     * How many rows may remain past the last visible one before loading more. With 30 items and
     * row 20 visible, 30 <= 20 + 10 fires the request.
     */
    private int visibleThreshold = 10;

    public PlaylistFeedAdapter(Context mContext, ArrayList<Playlist> mDataList,
                               final RecyclerView playlistHomeRecyclerView, String simpleName, final OnLoadMoreListener onLoadMoreListener) {
        this.mContext = mContext;
        this.mDataList = mDataList;
        this.mRecyclerView = playlistHomeRecyclerView;
        this.simpleName = simpleName;
        this.onLoadMoreListener = onLoadMoreListener;

        // The listener holds this adapter's loading flag, so one adapter per RecyclerView keeps
        // the gating consistent.
        playlistHomeRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = playlistHomeRecyclerView.getLayoutManager().getItemCount();
                // The layout manager must be a LinearLayoutManager for this cast to succeed.
                lastVisibleItem = ((LinearLayoutManager) playlistHomeRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
                // Fires at most once per setLoaded cycle, however many scroll events arrive while
                // the flag is set.
                if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    // This is the listener passed to the constructor, whose parameter shadows the
                    // field of the same name.
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    // Set even when no listener exists, which also blocks later triggers until
                    // setLoaded.
                    loading = true;
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Any view type other than progress or ad falls through to the playlist card layout.
        if (viewType == VIEW_TYPE_PROGRESS) {
            return ProgressViewHolder.create(viewGroup);
        } else if (viewType == VIEW_TYPE_AD_LARGE_DYNAMIC) {
            return AdViewLargeDynamicHolder.create(mContext, viewGroup);
        }
        return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.adapter_playlist_feed, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        // Only the playlists home screen gets this. Binding the last row adds bottom padding so it
        // can scroll clear of the player and ad sheet. Any other row resets it only while the last
        // row is not shown.
        if (simpleName.equalsIgnoreCase(PlaylistsHomeFragment.class.getSimpleName())) {
            if (position == mDataList.size() - 1) {
                mRecyclerView.setPadding(0, 0, 0,
                        mContext.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_ad_with_player_menu_peek_height));
            } else if (mRecyclerView.findViewHolderForAdapterPosition(mDataList.size() - 1) == null) {
                mRecyclerView.setPadding(0, 0, 0, 0);
            }
        }

        // Spinner rows only switch the progress bar to indeterminate; they read no playlist data.
        if (viewHolder.getItemViewType() == VIEW_TYPE_PROGRESS) {
            Logger.d("PlaylistFeedAdapter", "VIEW_TYPE_PROGRESS");
            ((ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
        } else if (viewHolder.getItemViewType() == VIEW_TYPE_AD_LARGE_DYNAMIC) {
            // Ad rows get nothing bound here beyond a log line.
            Logger.d("PlaylistFeedAdapter", "VIEW_TYPE_AD_LARGE_DYNAMIC");
        } else {
            final ItemViewHolder holder = (ItemViewHolder) viewHolder;
            final Playlist plData = mDataList.get(position);
            // Names arrive URL-encoded, so they are decoded as UTF-8 and then camel-cased. A
            // malformed escape such as "50%" raises IllegalArgumentException and shows "Playlist",
            // while an encoding failure falls back to the raw name.
            if (!TextUtils.isEmpty(plData.getPlName())) {
                try {
                    holder.tvPlName.setText(Helper.toCamelCase(URLDecoder.decode(plData.getPlName(), "UTF-8")));
                } catch (UnsupportedEncodingException e) {
                    try {
                        holder.tvPlName.setText(Helper.toCamelCase(plData.getPlName()));
                    } catch (Exception ex) {
                        holder.tvPlName.setText("Playlist");
                    }
                } catch (IllegalArgumentException e) {
                    holder.tvPlName.setText("Playlist");
                }
            } else {
                holder.tvPlName.setText("Playlist");
            }

            // Starts as a relative time from the playlist date. A non-zero song count replaces it
            // entirely, so 12 songs gives "12 songs " and the date is dropped.
            String playlistDesc = TimeStampUtils.printTimeDifferenceFromSeconds(plData.getPlDate(), "MM/dd/yyyy") + "  ";
            if (plData.getSongCount() != 0) {
                playlistDesc = plData.getSongCount() + " songs ";
            }
            if (!plData.getPlHits().equals("0")) {
                // &#160; and &#8226; are a non-breaking space and a bullet, giving e.g. "12 songs
                // •  340 listens". A hits value of "0" leaves the listens part out.
                playlistDesc = playlistDesc + "&#160; &#8226; &#160;  " + plData.getPlHits() + " listens ";
            }
            // fromHtml turns the entities into real characters.
            holder.tvPlDesc.setText(Html.fromHtml(playlistDesc));
            if (!TextUtils.isEmpty(plData.getPlUserName())) {
                holder.tvUserName.setText(Helper.toCamelCase(plData.getPlUserName()));
            } else
                holder.tvUserName.setText("Ralrorix User");

            // Zero or negative counts show an empty label rather than "0"; the same rule holds for
            // comments and shares.
            if (plData.getLikeCount() > 0) {
                holder.tvLikeCount.setText(plData.getLikeCount() + "");
            } else {
                holder.tvLikeCount.setText("");
            }
            if (plData.getCommentCount() > 0) {
                holder.tvCommentsCount.setText(plData.getCommentCount() + "");
            } else {
                holder.tvCommentsCount.setText("");
            }
            if (plData.getShareCount() > 0) {
                holder.tvShareCount.setText(plData.getShareCount() + "");
            } else {
                holder.tvShareCount.setText("");
            }
            // The like icon reflects the local favorites state at bind time, so a recycled card
            // never keeps another playlist's green icon.
            if (FavoritesHelper.isPlaylistFav(plData.getId())) {
                holder.ivLike.setImageResource(R.drawable.ic_like_hard_big_green);
            } else {
                holder.ivLike.setImageResource(R.drawable.ic_like_hard_big);
            }
            // With no cover URL, Glide's pending load for this reused view is cleared first, so an
            // earlier request cannot overwrite the default image later.
            if (!TextUtils.isEmpty(plData.getPlImage())) {
                GlideApp.with(mContext)
                        .load(plData.getPlImage())
                        .placeholder(R.drawable.img_default_land)
                        .into(holder.ivPlImage);
            } else {
                GlideApp.with(mContext).clear(holder.ivPlImage);
                holder.ivPlImage.setImageResource(R.drawable.img_default_land);
            }
            // A user image URL containing "profile_user" is treated as a default picture and
            // replaced by a 52-sized letter avatar built from the first character of the trimmed
            // user name, or "R" when the name is blank. Any exception here, such as a null name,
            // is written to the exception log and leaves the avatar as it was.
            try {
                if (!TextUtils.isEmpty(plData.getPlUserImage())) {
                    if (plData.getPlUserImage().contains("profile_user")) {
                        holder.ivDummyProfile.setVisibility(View.VISIBLE);
                        holder.ivUserProfile.setVisibility(View.INVISIBLE);
                        if (!TextUtils.isEmpty(plData.getPlUserName().trim())) {
                            holder.ivDummyProfile.setImageDrawable(Helper.profileLetterGenerator(String.valueOf(plData.getPlUserName().trim().charAt(0)).toUpperCase(), 52));
                        } else {
                            holder.ivDummyProfile.setImageDrawable(Helper.profileLetterGenerator("R", 52));
                        }
                    } else {
                        holder.ivDummyProfile.setVisibility(View.INVISIBLE);
                        holder.ivUserProfile.setVisibility(View.VISIBLE);
                        GlideApp.with(mContext)
                                .load(plData.getPlUserImage())
                                .placeholder(R.drawable.img_default_square)
                                .into(holder.ivUserProfile);
                    }
                } else {
                    if (!TextUtils.isEmpty(plData.getPlUserName().trim())) {
                        holder.ivDummyProfile.setVisibility(View.VISIBLE);
                        holder.ivUserProfile.setVisibility(View.INVISIBLE);
                        holder.ivDummyProfile.setImageDrawable(Helper.profileLetterGenerator(String.valueOf(plData.getPlUserName().trim().charAt(0)).toUpperCase(), 52));
                    } else {
                        holder.ivDummyProfile.setImageDrawable(Helper.profileLetterGenerator("R", 52));
                    }
                }
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }

            // Click Events
            holder.itemView.setOnClickListener(view -> {
                openPlaylistScreen(holder, plData);
            });

            // Forwards to the real avatar's handler, so both avatars open the same profile screen.
            holder.ivDummyProfile.setOnClickListener(view -> {
                holder.ivUserProfile.performClick();
            });

            holder.tvUserFollow.setOnClickListener(view -> {
                followUserProfile(holder.tvUserFollow, plData);
            });

            // Opens the owner's profile, passing id, name and image under the keys
            // FriendsProfileActivity reads.
            holder.ivUserProfile.setOnClickListener(view -> {
                Bundle bundle = new Bundle();
                bundle.putString("from", "public_playlist");
                bundle.putString("friend_ralrorix_id", plData.getPlUsrId());
                bundle.putString("FRIEND_NAME", plData.getPlUserName());
                bundle.putString("FRIENDS", plData.getPlUserImage());
                Intent intent = new Intent(mContext, FriendsProfileActivity.class);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            });

            holder.ivPlaylistMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helper.showPlaylistFeedMoreMenu(mContext, plData, "Playlist");

                }
            });

            // Opens the comments screen keyed by playlist id, with the undecoded name as its
            // title.
            holder.tvCommentBox.setOnClickListener(view -> {
                Bundle mBundle = new Bundle();
                mBundle.putString("id", plData.getId());
                mBundle.putString("title", plData.getPlName());
                mBundle.putString("from", "playlist");

                Intent comment = new Intent(mContext, CommentsActivity.class);
                comment.putExtras(mBundle);
                mContext.startActivity(comment);
            });

            // Liking needs a signed-in user, and a playlist without an id is treated as private
            // and cannot be favorited.
            holder.ivLike.setOnClickListener(view -> {
                if (PreferenceManager.isUserLoggedIn()) {
                    // making playlist favourite code here
                    if (!TextUtils.isEmpty(plData.getId())) {
                        makePlaylistFavourite(plData, position, holder);
                    } else
                        ToastHelper.showLong(mContext, "Private playlist cannot be added to favorites!!!");
                } else {
                    IntentHelper.openSignInScreen(mContext);
                }
            });

            // The share report is sent without waiting for its result before WhatsApp is opened.
            holder.ivWAShare.setOnClickListener(view -> {
                sendShareReport(plData);
                ShareHelper.whatsappDirectShare(mContext, plData);
            });
        }
    }

    /**
     * When the playlist is already a favorite, only the icon and a toast change. Otherwise the add
     * request runs and its callback sets the icon from the result, green on success and plain on
     * failure. The id comes from the list at the bound position, so the list must not shift
     * between bind and tap.
     */
    private void makePlaylistFavourite(Playlist playlistData, final int position, final ItemViewHolder viewHolder) {
        if (FavoritesHelper.isPlaylistFav(playlistData.getId())) {
            viewHolder.ivLike.setImageResource(R.drawable.ic_like_hard_big_green);
            ToastHelper.showShort(mContext, "Playlist already in your library!");
        } else {
            FavoritesHelper.addPlaylistFav(mDataList.get(position).getId(), (isSuccess, message) -> {
                if (isSuccess) {
                    viewHolder.ivLike.setImageResource(R.drawable.ic_like_hard_big_green);
                    ToastHelper.showShort(mContext, message);
                } else {
                    viewHolder.ivLike.setImageResource(R.drawable.ic_like_hard_big);
                    ToastHelper.showShort(mContext, message);
                }

            });
        }
    }

    //whatsapp sharing report
    private void sendShareReport(Playlist plInfo) {
        // Fire-and-forget report: the response body is ignored and errors go to the shared Volley
        // error handler.
        VolleyRequest request = new VolleyRequest<>(ApiHelper.sendReportAction(), String.class, true);
        request.putParam("rguid", PreferenceManager.getRalrorixGuid());
        request.putParam("source", "playlist");
        request.putParam("action", "share");
        request.putParam("attr", "whatsapp");
        request.putParam("id", plInfo.getId());

        request.listener((Response.Listener<String>) response -> {

        });
        request.errorListener(error -> {
            VolleyErrorHandler.handle(mContext, request, error, false);
        });
        RequestManager.getInstance().addToRequestQueue(request, "API_REPORT_ACTION");
    }

    /**
     * Needs mContext to be a BaseActivity for the loading dialog casts, and falls back to the
     * sign-in screen when no user is logged in.
     */
    private void followUserProfile(TextView tvUserFollow, Playlist plData) {
        if (PreferenceManager.isUserLoggedIn()) {
            ((BaseActivity) mContext).showLoadingDialog(true);
            // The follow flag "1" with inviter and invitee ids makes this a follow request from
            // the current user to the playlist owner.
            VolleyRequest request = new VolleyRequest<>(ApiHelper.getFriendRequest(), JSONObject.class, true);
            request.putParam("inviter", PreferenceManager.getRalrorixGuid());
            request.putParam("invitee", plData.getPlUsrId());
            request.putParam("follow", "1");

            request.listener(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The dialog is hidden here, inside the non-null response branch.
                    if (response != null) {
                        try {
                            ((BaseActivity) mContext).hideLoadingDialog();
                            response.optInt("status");
                            String statusMsg = response.optString("statusMsg");
                            ToastHelper.showShort(mContext, statusMsg);
                            // The label becomes "Following" for any non-null response; the server
                            // message is only shown as a toast.
                            tvUserFollow.setText("Following");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            request.errorListener(error -> {
                VolleyErrorHandler.handle(mContext, request, error, false);
            });
            RequestManager.getInstance().addToRequestQueue(request, "API_USER_FOLLOW");
        } else {
            IntentHelper.openSignInScreen(mContext);
        }
    }

    /**
     * A row is an ad when its type is "AD_LARGE_DYNAMIC" in any letter case. A null list element
     * makes getType throw, so null entries become spinner rows, which is how a loading row is
     * represented.
     */
    @Override
    public int getItemViewType(int position) {
        Playlist playlist = mDataList.get(position);
        try {
            if (!TextUtils.isEmpty(playlist.getType())
                    && playlist.getType().equalsIgnoreCase("AD_LARGE_DYNAMIC")) {
                return VIEW_TYPE_AD_LARGE_DYNAMIC;
            } else {
                return VIEW_TYPE_ITEM;
            }
        } catch (Exception e) {
            return VIEW_TYPE_PROGRESS;
        }
    }

    /**
     * A null or empty list gives 0. On the friends profile screen at most 11 rows show, so 25
     * playlists display as 11; other screens show every row.
     */
    @Override
    public int getItemCount() {
        if (mDataList != null && mDataList.size() > 0) {
            if (simpleName.equals(FriendsProfileActivity.class.getSimpleName())) {
                if (mDataList.size() > 11) {
                    return 11;
                } else {
                    return mDataList.size();
                }
            } else {
                return mDataList.size();
            }
        } else
            return 0;
    }

    /**
     * Looks up all card views once per holder so binding does no view searches.
     */
    protected static class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView ivPlImage, ivUserProfile, ivDummyProfile, ivPlaylistMore;
        TextView tvPlName, tvPlDesc, tvUserName, tvUserFollow;
        TextView tvLikeCount, tvCommentsCount, tvShareCount;
        TextView tvCommentBox;
        ImageView ivReaction, ivLike, ivWAShare;

        public ItemViewHolder(View view) {
            super(view);

            ivPlImage = (ImageView) view.findViewById(R.id.iv_playlist_image);
            ivUserProfile = (ImageView) view.findViewById(R.id.iv_user_profile);
            ivDummyProfile = (ImageView) view.findViewById(R.id.iv_dummy_profile);
            ivPlaylistMore = (ImageView) view.findViewById(R.id.iv_playlist_more);
            tvPlName = (TextView) view.findViewById(R.id.tv_playlist_name);
            tvPlDesc = view.findViewById(R.id.tv_playlist_desc);
            tvUserName = view.findViewById(R.id.tv_user_name);
            tvUserFollow = view.findViewById(R.id.tv_user_follow);
            tvLikeCount = view.findViewById(R.id.tv_like_count);
            tvCommentsCount = view.findViewById(R.id.tv_comments_count);
            tvShareCount = view.findViewById(R.id.tv_share_count);
            tvCommentBox = view.findViewById(R.id.tv_comment_box);
            ivReaction = view.findViewById(R.id.iv_reaction);
            ivLike = view.findViewById(R.id.iv_like);
            ivWAShare = view.findViewById(R.id.iv_wa_share);
        }
    }

    /**
     * Whenever a new instance is applied, the whole list is redrawn rather than individual rows.
     */
    public void setData(ArrayList<Playlist> mDataList) {
        // Only a different list instance is applied, and it is announced as a changed data set.
        // Passing the same instance notifies nothing, so the caller must
        // notify after changing it in place.
        if (this.mDataList != mDataList) {
            this.mDataList = mDataList;
            notifyDataSetChanged();
        }
    }

    /**
     * Call after a page has been appended to re-arm the scroll trigger.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Inside a ContentDetailActivity the playlist fragment replaces the current content in place.
     * Any other host fails the cast, and a new ContentDetailActivity is launched instead with the
     * playlist parcel and its id, title and image as extras.
     */
    private void openPlaylistScreen(ItemViewHolder holder, Playlist plModel) {
        try {
            PublicPlaylistFragment publicPlaylistFragment = PublicPlaylistFragment.newInstance(plModel, false, "public_playlist");
            ((ContentDetailActivity) mContext).loadPlFragment(publicPlaylistFragment);
        } catch (ClassCastException e) {
            Bundle bundle = new Bundle();
            bundle.putString("from", plModel.getId());
            bundle.putString("load", "public_playlist");
            bundle.putParcelable("data", plModel);
            bundle.putString("playlist_id", plModel.getId());
            bundle.putString("playlist_title", plModel.getPlName());
            bundle.putString("playlist_image", plModel.getPlImage());
            bundle.putString("content_origin", "Playlist");
            IntentHelper.launch(mContext, ContentDetailActivity.class, bundle);
        }
    }
}
