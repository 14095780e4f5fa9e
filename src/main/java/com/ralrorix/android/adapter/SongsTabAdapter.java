/*
 * A RecyclerView adapter that shows a song feed mixed with large dynamic ad slots, picking one of
 * three row layouts from the screen name and the trending flag. Each bind fills the album art,
 * titles, like state and friend avatars, and wires taps to play, open details, share, download,
 * open the song carousel and vote. For premium users the download icon follows the state of any
 * matching Fetch download, which is queried on an IO thread and applied on the main thread. Likes
 * go through a Volley request whose response updates the button, the song's upvote count and the
 * local favorites list.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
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

import com.like.LikeButton;
import com.like.OnLikeListener;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.FriendsTrackActivity;
import com.ralrorix.android.activity.SongInfoActivity;
import com.ralrorix.android.activity.SongInfoDetailsActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.FriendProfile;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.fragment.PublicPlaylistFragment;
import com.ralrorix.android.holder.AdViewLargeDynamicHolder;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.tooltip.Tooltip;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.ToastHelper;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2rx.RxFetch;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * This is a raw RecyclerView.Adapter, so onBindViewHolder casts the holder to ItemViewHolder only
 * after ruling out the ad view type.
 */
public class SongsTabAdapter extends RecyclerView.Adapter {


    public Context mContext;
    /**
     * Songs and ad placeholders in display order. Adapter positions index straight into this list.
     * It is the caller's list reference, stored as passed, so changes the caller makes show up
     * here.
     */
    private ArrayList<Song> mSongWithAdData;
    /**
     * False selects the friends-track row and turns on friend avatars and the listeners link. True
     * selects the hot-trending row.
     */
    private boolean isTrending;
    /**
     * Compared, ignoring case, with PublicPlaylistFragment's simple name. A match selects the
     * plain song row and takes priority over isTrending.
     */
    String simpleName;
    /**
     * Sent as the source parameter of every like and unlike request.
     */
    private String source;

    /**
     * View type ids returned by getItemViewType and checked in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int SONG_FEED = 2;
    private static final int AD_LARGE_DYNAMIC = 1;
    /**
     * Fetch instance used only to look up the download state for each bound song.
     */
    private RxFetch mRxFetch;

    /**
     * Scratch list that is cleared before each carousel navigation and handed to
     * Helper.navigateSongInfoCarousal along with the full list.
     */
    ArrayList<Song> songsOnlyList = new ArrayList<>();

    /**
     * Keeps the list reference and the flags. simpleName must not be null, because
     * onCreateViewHolder calls equalsIgnoreCase on it for every non-ad view type. The RecyclerView
     * argument is not stored.
     */
    public SongsTabAdapter(Context context, ArrayList<Song> songData, boolean isTrending, RecyclerView mRecyclerView,
                           String simpleName, String source) {
        mContext = context;
        mSongWithAdData = songData;
        this.isTrending = isTrending;
        this.simpleName = simpleName;
        mRxFetch = App.getInstance().getRxMusicFetchInstance();
        this.source = source;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The ad check comes first, so ad rows get the ad holder whatever simpleName or isTrending
        // say. For example, a PublicPlaylistFragment name with isTrending true still gets
        // item_song_row.
        if (viewType == AD_LARGE_DYNAMIC) {
            return AdViewLargeDynamicHolder.create(mContext, parent);
        } else if (simpleName.equalsIgnoreCase(PublicPlaylistFragment.class.getSimpleName())) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_song_row, parent, false));
        } else if (!isTrending) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_friends_track_row, parent, false));
        } else {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_hot_trending_row, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int pos) {

        // Ad rows are not bound here. Only song rows are cast to ItemViewHolder.
        if (holder.getItemViewType() != AD_LARGE_DYNAMIC) {
            final ItemViewHolder vItem = (ItemViewHolder) holder;
            final Song mSong = mSongWithAdData.get(pos);
            // Unavailable songs show the viewDisableClick overlay. Every click handler below
            // checks getAvailStatus again and shows a toast instead of acting.
            if (mSong.getAvailStatus())
                vItem.viewDisableClick.setVisibility(View.GONE);
            else
                vItem.viewDisableClick.setVisibility(View.VISIBLE);


            // The download icon is resolved asynchronously for premium users, so it can change
            // after the rest of the row has been bound.
            checkivDownloadSongStatus(mContext, mSong, vItem.ivDownloadSong);

            // An exception anywhere in this block is printed and ends the bind for this row. Views
            // not yet set keep whatever a recycled holder last showed.
            try {
                ArrayList<FriendProfile> songFriendsList = mSong.getSongFriendsList();
                // The like-button tooltip is requested on every bind of a song row.
                Helper.showTooltip(mContext, vItem.containerLike, "Tap to like your favorite songs", Tooltip.Gravity.BOTTOM);
                if (!isTrending) {
                    vItem.frameFriendsLay.setVisibility(View.VISIBLE);
                    // A friends list that is null or has fewer than three entries throws at the
                    // first missing index, so the later avatars are left untouched. The exception
                    // is printed and binding carries on. For example, with two friends, images 1
                    // and 2 load, get(2) throws, and imgFriend3 keeps its earlier state.
                    try {
                        if (!TextUtils.isEmpty(songFriendsList.get(0).getProfileImg()))
                            GlideApp.with(mContext)
                                    .load(songFriendsList.get(0).getProfileImg())
                                    .into(vItem.imgFriend1);
                        else
                            vItem.imgFriend2.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(songFriendsList.get(1).getProfileImg()))
                            GlideApp.with(mContext)
                                    .load(songFriendsList.get(1).getProfileImg())
                                    .into(vItem.imgFriend2);
                        else
                            vItem.imgFriend2.setVisibility(View.GONE);
                        if (!TextUtils.isEmpty(songFriendsList.get(2).getProfileImg()))
                            GlideApp.with(mContext)
                                    .load(songFriendsList.get(2).getProfileImg())
                                    .into(vItem.imgFriend3);
                        else
                            vItem.imgFriend3.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // An empty album-art URL shows the default image in imgSong.
                if (!TextUtils.isEmpty(mSong.getAlbumArt()))
                    GlideApp.with(mContext)
                            .load(mSong.getAlbumArt())
                            .error(R.drawable.img_default_square)
                            .into(vItem.imgSong);
                else {
                    // Clearing Glide first cancels any pending load on a recycled view, so an
                    // earlier request cannot finish later and replace the default image.
                    GlideApp.with(mContext).clear(vItem.imgSong);
                    vItem.imgSong.setImageResource(R.drawable.img_default_square);
                }


                // Both texts are set only when the title is non-empty. Otherwise both TextViews
                // keep their previous text, and the album name is skipped too.
                if (!TextUtils.isEmpty(mSong.getSongTitle())) {
                    vItem.tvSongTitle.setText(mSong.getSongTitle());
                    vItem.tvSongSubTitle.setText(mSong.getAlbumName());
                }

                // The liked state comes from the local favorites list, which markLikeDislike keeps
                // in step with the server responses.
                if (FavoritesHelper.isSongUpVoted(mSong.getSongId()))
                    vItem.containerLike.setLiked(true);
                else
                    vItem.containerLike.setLiked(false);

                vItem.ivShare.setOnClickListener(view -> ShareHelper.share(mContext, mSong));

                // This runs after checkivDownloadSongStatus. For non-premium users it replaces the
                // listener set there. For premium users the asynchronous result may later replace
                // this one. It logs the download event with the label "Song Info".
                vItem.ivDownloadSong.setOnClickListener(view -> {
                    if (mSong.getAvailStatus()) {
                        ArrayList<Song> mSongList = new ArrayList<>();
                        mSongList.add(mSong);
                        EventHelper.eventDownloadClicked("Song Info");
                        OfflineHelper.startDownloadService((BaseActivity) mContext, mSongList);
                    } else {
                        ToastHelper.showContentNotAvailableToast(mContext);
                    }
                });
                // Tapping the album art queues the song through PlaybackHelper with true as the
                // second argument, rather than opening details.
                vItem.imgSong.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mSong.getAvailStatus())
                            PlaybackHelper.insertSongToQueue(mSong, true);
                        else
                            ToastHelper.showContentNotAvailableToast(mContext);
                    }
                });

                // When online, only the song id goes to SongInfoDetailsActivity. When offline, the
                // Song object itself is passed to SongInfoActivity as a one-item list with
                // selected_position 0.
                vItem.itemView.setOnClickListener(view -> {
                    if (mSong.getAvailStatus()) {
                        if (MyMethod.isNetworkAvailable()) {
                            Bundle bundle = new Bundle();
                            bundle.putString("id", mSong.getSongId());
                            IntentHelper.launch(mContext, SongInfoDetailsActivity.class, bundle);
                        } else {
                            ArrayList<Song> songList = new ArrayList<>();
                            songList.add(mSong);
                            Bundle bundle = new Bundle();
                            bundle.putParcelableArrayList("data", songList);
                            bundle.putInt("selected_position", 0);
                            IntentHelper.launch(mContext, SongInfoActivity.class, bundle);
                        }

                    } else {
                        ToastHelper.showContentNotAvailableToast(mContext);
                    }
                });

                // Passes the full list, ads included, together with the position captured when
                // this row was bound.
                vItem.ivSongMenu.setOnClickListener(view -> {
                    if (mSong.getAvailStatus()) {
                        songsOnlyList.clear();
                        Helper.navigateSongInfoCarousal(mContext, songsOnlyList, mSongWithAdData, pos);
                    } else {
                        ToastHelper.showContentNotAvailableToast(mContext);
                    }
                });

                // The liked callback sends vote "1" and unLiked sends "0". The button's final
                // state is set from the server's action in markLikeDislike. Users who are not
                // logged in are sent to the sign-in screen.
                vItem.containerLike.setOnLikeListener(new OnLikeListener() {
                    @Override
                    public void liked(LikeButton likeButton) {
                        if (PreferenceManager.isUserLoggedIn()) {
                            markLikeDislike(pos, vItem, "1");
                        } else {
                            IntentHelper.openSignInScreen(mContext);
                        }
                    }

                    @Override
                    public void unLiked(LikeButton likeButton) {
                        if (PreferenceManager.isUserLoggedIn()) {
                            markLikeDislike(pos, vItem, "0");
                        } else {
                            IntentHelper.openSignInScreen(mContext);
                        }
                    }
                });

                // Only friends-track rows get this link. The isTrending value sent is always false
                // on this branch.
                if (!isTrending) {
                    vItem.trackListenersLay.setOnClickListener(view -> {
                        Bundle bundle = new Bundle();
                        bundle.putString("songID", mSongWithAdData.get(pos).getSongId());
                        bundle.putBoolean("isTrending", isTrending);
                        IntentHelper.launchStandAlone(mContext, FriendsTrackActivity.class, bundle);
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }        }
    }


    @Override
    public int getItemViewType(int position) {
        // A row is an ad only when songType equals "AD_LARGE_DYNAMIC", ignoring case. For example,
        // "ad_large_dynamic" gives AD_LARGE_DYNAMIC and "song" gives SONG_FEED. A null or empty
        // type, or any exception, falls back to SONG_FEED.
        Song song = mSongWithAdData.get(position);
        try {
            if (!TextUtils.isEmpty(song.getSongType()) && Objects.requireNonNull(song.getSongType()).equalsIgnoreCase("AD_LARGE_DYNAMIC"))
                return AD_LARGE_DYNAMIC;
        } catch (Exception ignored) {}
        return SONG_FEED;
    }

    /**
     * One holder type serves all three song layouts. Any id missing from the inflated layout
     * leaves a null field, and the bind's catch blocks absorb the resulting exceptions.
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
        ImageView ivShare;
        TextView viewDisableClick;
        ImageView ivDownloadSong;
        FrameLayout frameFriendsLay;
        ConstraintLayout trackListenersLay;

        public ItemViewHolder(final View itemView) {
            super(itemView);
            imgSong = itemView.findViewById(R.id.iv_album_cd_image);
            tvSongTitle = itemView.findViewById(R.id.tv_title);
            tvSongSubTitle = itemView.findViewById(R.id.tv_sub_title);
            containerLike = itemView.findViewById(R.id.container_like);
            ivSongMenu = itemView.findViewById(R.id.iv_song_more_menu);
            imgFriend1 = itemView.findViewById(R.id.img_friend1);
            imgFriend2 = itemView.findViewById(R.id.img_friend2);
            imgFriend3 = itemView.findViewById(R.id.img_friend3);
            ivShare = itemView.findViewById(R.id.iv_share);
            viewDisableClick = itemView.findViewById(R.id.view_disable_click);
            ivDownloadSong = itemView.findViewById(R.id.iv_download_song);
            frameFriendsLay = itemView.findViewById(R.id.friends_lay);
            trackListenersLay = itemView.findViewById(R.id.track_listeners_lay);
            // This also reassigns the outer adapter's mRxFetch, since the inner class can reach
            // that field.
            mRxFetch = App.getInstance().getRxMusicFetchInstance();
        }

    }

    public void setData(ArrayList<Song> songData) {
        // Passing the same list instance triggers no notification. A different list is reported as
        // a whole data set change.
        if (this.mSongWithAdData != songData) {
            this.mSongWithAdData = songData;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // The count includes ad placeholder entries, because ads and songs share one list.
        return mSongWithAdData.size();
    }

    public void setLoaded() {
    }

    /**
     * For premium users, builds Fetch Requests for four URL variants of the same song, all writing
     * to the same local path, and asks Fetch for downloads with those ids. Creating a Request does
     * not enqueue it; the objects only supply ids. Non-premium users get a plain start-download
     * listener, and the icon is left as it was.
     */
    private void checkivDownloadSongStatus(Context mContext, Song mSong, ImageView mDownload) {
        if (PreferenceManager.getPremiumState()) {
            final Request request = new Request(MyMethod.getDownloadingMediaUrl(mSong.getMediaUrl(), mSong.getEncState()),
                    OfflineHelper.getDownloadSongPath(mSong.getSongId()));
            final Request request1 = new Request(MyMethod.getDownloadingMediaRegularUrl(mSong.getMediaUrl()),
                    OfflineHelper.getDownloadSongPath(mSong.getSongId()));
            final Request request2 = new Request(MyMethod.getDownloadingMediaMediumUrl(mSong.getMediaUrl(), mSong.getEncState()),
                    OfflineHelper.getDownloadSongPath(mSong.getSongId()));
            final Request request3 = new Request(MyMethod.getDownloadingMediaHDUrl(mSong.getMediaUrl(), mSong.getEncState()),
                    OfflineHelper.getDownloadSongPath(mSong.getSongId()));

            ArrayList<Integer> requestIds = new ArrayList<>();
            requestIds.add(request.getId());
            requestIds.add(request1.getId());
            requestIds.add(request2.getId());
            requestIds.add(request3.getId());

            // The query runs on an IO thread and results arrive on the main thread, because onNext
            // changes the ImageView and its listener.
            mRxFetch.getDownloads(requestIds)
                    .asObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Observer<List<Download>>() {
                        // The disposable is kept only so that onComplete can dispose the
                        // subscription.
                        Disposable mDisposable;

                        @Override
                        public void onSubscribe(Disposable disposable) {
                            mDisposable = disposable;
                        }

                        @Override
                        public void onNext(List<Download> downloads) {

                            boolean isDownloadAdded = false;

                            // Each non-null download overwrites the icon and listener, so when
                            // several variants exist, the last one in the returned list decides.
                            // Null entries are skipped and do not count as added.
                            for (Download download : downloads) {
                                if (download != null) {
                                    switch (download.getStatus()) {
                                        case COMPLETED: {
                                            mDownload.setImageResource(R.drawable.ic_download_complete);

                                            mDownload.setOnClickListener(view -> {
                                                if (mSong.getAvailStatus()) {
                                                    ToastHelper.showShort(mContext, "Song already downloaded");
                                                } else {
                                                    ToastHelper.showContentNotAvailableToast(mContext);
                                                }
                                            });
                                            break;
                                        }
                                        // For paused, downloading and queued states, a tap on an
                                        // available song only disables the button. No second
                                        // download is started.
                                        case PAUSED: {
                                            mDownload.setImageResource(R.drawable.ic_download_primary);
                                            mDownload.setOnClickListener(view -> {
                                                if (mSong.getAvailStatus()) {
                                                    mDownload.setEnabled(false);
                                                } else {
                                                    ToastHelper.showContentNotAvailableToast(mContext);
                                                }
                                            });
                                            break;
                                        }
                                        case DOWNLOADING: {
                                            mDownload.setImageResource(R.drawable.animation_download_progress);
                                            ((AnimationDrawable) mDownload.getDrawable()).start();
                                            mDownload.setOnClickListener(view -> {
                                                if (mSong.getAvailStatus()) {
                                                    mDownload.setEnabled(false);
                                                } else {
                                                    ToastHelper.showContentNotAvailableToast(mContext);
                                                }
                                            });
                                            break;
                                        }
                                        case QUEUED: {
                                            mDownload.setImageResource(R.drawable.ic_download_queue);
                                            mDownload.setOnClickListener(view -> {
                                                if (mSong.getAvailStatus()) {
                                                    mDownload.setEnabled(false);
                                                } else {
                                                    ToastHelper.showContentNotAvailableToast(mContext);
                                                }
                                            });
                                            break;
                                        }
                                        case FAILED: {
                                            mDownload.setImageResource(R.drawable.ic_download_failed);
                                            // For a failed download, the tap re-enables the
                                            // button, which an earlier tap in another state may
                                            // have disabled. It then runs delete, remove and
                                            // resume on a Fetch instance separate from mRxFetch,
                                            // and starts a fresh download service.
                                            mDownload.setOnClickListener(view -> {
                                                if (mSong.getAvailStatus()) {
                                                    mDownload.setEnabled(true);
                                                    if (download.getStatus() != Status.COMPLETED &&
                                                            download.getStatus() != Status.DELETED &&
                                                            download.getStatus() != Status.REMOVED) {
                                                        App.getInstance().getRalrorixMusicFetchInstance().delete(download.getId());
                                                        App.getInstance().getRalrorixMusicFetchInstance().remove(download.getId());
                                                        App.getInstance().getRalrorixMusicFetchInstance().resume(download.getId());
                                                    }
                                                    startDownload(mContext, mSong);
                                                } else {
                                                    ToastHelper.showContentNotAvailableToast(mContext);
                                                }
                                            });
                                            break;
                                        }
                                        // Any other status, such as CANCELLED, REMOVED or DELETED,
                                        // is shown as not downloaded and offers a new download.
                                        default: {
                                            mDownload.setImageResource(R.drawable.ic_download_secondary);
                                            mDownload.setOnClickListener(view -> {
                                                if (mSong.getAvailStatus()) {
                                                    startDownload(mContext, mSong);
                                                } else {
                                                    ToastHelper.showContentNotAvailableToast(mContext);
                                                }
                                            });
                                            break;
                                        }
                                    }
                                    isDownloadAdded = true;
                                }
                            }

                            // An empty result, or one made only of null entries, gets the same
                            // not-downloaded icon and listener as the default case.
                            if (!isDownloadAdded) {
                                mDownload.setImageResource(R.drawable.ic_download_secondary);
                                mDownload.setOnClickListener(view -> {
                                    if (mSong.getAvailStatus()) {
                                        startDownload(mContext, mSong);
                                    } else {
                                        ToastHelper.showContentNotAvailableToast(mContext);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                            // Errors are only printed. The icon and listener keep whatever was set
                            // before.
                            error.printStackTrace();
                        }

                        @Override
                        public void onComplete() {
                            mDisposable.dispose();
                        }
                    });
        } else {
            mDownload.setOnClickListener(view -> {
                if (mSong.getAvailStatus()) {
                    startDownload(mContext, mSong);
                } else {
                    ToastHelper.showContentNotAvailableToast(mContext);
                }
            });
        }
    }

    /**
     * Wraps the song in a one-item list, logs the event with the label "Track", and starts the
     * download service. The context must be a BaseActivity, or the cast throws ClassCastException.
     */
    private void startDownload(Context mContext, Song mSong) {
        ArrayList<Song> mSongList = new ArrayList<>();
        mSongList.add(mSong);
        EventHelper.eventDownloadClicked("Track");
        OfflineHelper.startDownloadService((BaseActivity) mContext, mSongList);
    }

    /**
     * Looks up the song again by position in the current list. Login is checked here as well, so
     * the method also handles being called for a user who is not logged in.
     */
    private void markLikeDislike(int pos, ItemViewHolder mHolder, String voteType) {
        final Song mSong = mSongWithAdData.get(pos);
        if (PreferenceManager.isUserLoggedIn()) {
            if (MyMethod.isNetworkAvailable()) {
                // The request carries the stored guid as ip, the song id and language, type "S",
                // the vote value, the adapter's source and dtype "2".
                VolleyRequest<JSONObject> mLikeDislikeReq = new VolleyRequest<>(ApiHelper.apiLikeDislike(), JSONObject.class, true);
                mLikeDislikeReq.putParam("ip", PreferenceManager.getRalrorixGuid());
                mLikeDislikeReq.putParam("id", mSong.getSongId());
                mLikeDislikeReq.putParam("l", mSong.getLanguage());
                mLikeDislikeReq.putParam("type", "S");
                mLikeDislikeReq.putParam("vote", voteType);
                mLikeDislikeReq.putParam("source", source);
                mLikeDislikeReq.putParam("dtype", "2");
                // "create" or "update" marks the song liked, adds 1 to the count and adds it to
                // favorites. "delete" unlikes it and lowers the count but never below zero: 5
                // becomes 4, and 0 stays 0. Any other action changes nothing but still shows
                // statusMsg. A missing key throws a JSONException, which is caught, so no toast
                // appears.
                mLikeDislikeReq.listener(response -> {
                    if (response != null) {
                        try {
                            String action = response.getString("action");
                            String statusMsg = response.getString("statusMsg");

                            if (action.equalsIgnoreCase("create") || action.equalsIgnoreCase("update")) {
                                mHolder.containerLike.setLiked(true);
                                mSong.setUpvoteCount(mSong.getUpvoteCount() + 1);
                                FavoritesHelper.addSongUpVotelist(mSong.getSongId());
                            } else if (action.equalsIgnoreCase("delete")) {
                                mHolder.containerLike.setLiked(false);
                                if (mSong.getUpvoteCount() > 0)
                                    mSong.setUpvoteCount(mSong.getUpvoteCount() - 1);
                                else
                                    mSong.setUpvoteCount(mSong.getUpvoteCount());
                                FavoritesHelper.removeSongUpVotelist(mSong.getSongId());
                            }

                            ToastHelper.showShort(mContext, statusMsg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Network errors go to VolleyErrorHandler with false as the last argument. The
                // like button is not changed here.
                mLikeDislikeReq.errorListener(error ->
                        VolleyErrorHandler.handle(mContext, mLikeDislikeReq, error, false));
                // The request is queued under the tag "API_LIKE_DISLIKE".
                RequestManager.getInstance().addToRequestQueue(mLikeDislikeReq, "API_LIKE_DISLIKE");
            } else {
                // When offline, no request is made, so neither the favorites list nor the count
                // changes.
                ToastHelper.showShort(mContext, "Please check your internet connection");
            }
        } else {
            IntentHelper.openSignInScreen(mContext);
        }
    }
}
