/*
 * Binds one song row in a RecyclerView: fills title, subtitle and cover art, and shows the
 * playback, vote and offline download state. It also wires the clicks that open song screens, send
 * like or dislike votes, or start a download. setData is the entry point for each bind and calls
 * checkTrackDownloadStatus first. For premium users, that method asks the download manager for
 * matching records in the background, then rewrites the download icon and its click handler on the
 * main thread. markLikeDislike posts a vote and, when the server answers, updates the like button
 * and the local vote lists. startDownload passes along the playlist set through setPlaylistData.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.SongInfoActivity;
import com.ralrorix.android.activity.SongInfoDetailsActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.interfaces.SongListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2rx.RxFetch;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SongRowHolder extends RecyclerView.ViewHolder {

    private ImageView ivSongThumb, ivSmallPlayIcon, ivSongEqualizer, ivDownloadSong;
    public ImageView ivSongMoreMenu;
    /**
     * viewDisableClick is shown over the row when the song is unavailable; the row's click
     * handlers still run and show a toast in that case.
     */
    private TextView tvSongAlbum, viewDisableClick;
    private View tintView;
    private LikeButton ivFavTrack;
    /**
     * Starts as an empty Playlist so startDownload has a value to pass even if setPlaylistData is
     * never called.
     */
    private Playlist playlistData = new Playlist();
    /*Fetch Download work*/
    private RxFetch mRxFetch;
    public TextView tvSongTitle;

    /**
     * Private so instances come only from create; every view is looked up once here and reused
     * across binds.
     */
    private SongRowHolder(View view) {
        super(view);

        ivSongThumb = view.findViewById(R.id.iv_song_thumb);
        ivSmallPlayIcon = view.findViewById(R.id.iv_play);
        tintView = view.findViewById(R.id.tint_view);
        viewDisableClick = view.findViewById(R.id.view_disable_click);
        ivSongEqualizer = view.findViewById(R.id.iv_song_equalizer);
        tvSongTitle = view.findViewById(R.id.tv_song_title);
        tvSongAlbum = view.findViewById(R.id.tv_song_album);
        ivDownloadSong = view.findViewById(R.id.iv_download_song);
        ivSongMoreMenu = view.findViewById(R.id.iv_song_more_menu);
        ivFavTrack = view.findViewById(R.id.iv_fav_tracks);

        // Status lookups use the app-wide RxFetch instance. The FAILED retry path goes through
        // getRalrorixMusicFetchInstance instead.
        mRxFetch = App.getInstance().getRxMusicFetchInstance();
    }

    /**
     * isTrending only picks the layout; the constructor looks up the same view ids whichever
     * layout is inflated.
     */
    public static SongRowHolder create(ViewGroup parent, boolean isTrending) {

        if (isTrending)
            return new SongRowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_row_trending, parent, false));
        else
            return new SongRowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_row, parent, false));
    }

    /**
     * position is this song's index in mRecordList, which the more-menu window relies on.
     * isRadioAdapter selects a reduced binding, and isRadio chooses the album name instead of the
     * singers as subtitle. Listeners are replaced on every bind so they capture the current song
     * and position.
     */
    public void setData(Context context, SongListener listener, int position, Song data, boolean showCoverArt, boolean isShowingPlayState,
                        boolean isRadioAdapter, boolean isRadio, ArrayList<Song> mRecordList) {
        // Both branches set the overlay because the holder is recycled and would otherwise keep
        // the previous song's state.
        if (data.getAvailStatus()){
            viewDisableClick.setVisibility(View.GONE);
        } else {
            viewDisableClick.setVisibility(View.VISIBLE);
        }

        // Runs before the rest of the bind; for premium users the icon is updated later, when the
        // background query returns.
        checkTrackDownloadStatus(context, data);

        // The radio branch sets only the two texts and the row click; cover art, votes, more menu
        // and thumbnail clicks are not bound here.
        if (isRadioAdapter) {
            tvSongTitle.setText(data.getSongTitle());
            tvSongAlbum.setText(data.getAlbumName());

            // Online, the details screen gets only the song id. Offline, SongInfoActivity gets a
            // one-song list with selected_position 0 so it can work from the local data alone.
            itemView.setOnClickListener(v -> {
                if (data.getAvailStatus()) {
                    if (MyMethod.isNetworkAvailable()) {
                        Bundle args = new Bundle();
                        args.putString("id", data.getSongId());
                        IntentHelper.launch(context, SongInfoDetailsActivity.class, args);
                    } else {
                        ArrayList<Song> songList = new ArrayList<>();
                        songList.add(data);
                        Bundle args = new Bundle();
                        args.putParcelableArrayList("data", songList);
                        args.putInt("selected_position", 0);
                        IntentHelper.launch(context, SongInfoActivity.class, args);
                    }
                } else {
                    ToastHelper.showContentNotAvailableToast(context);
                }
            });
        } else {
            if (isShowingPlayState) {
                // The row whose id matches the current queue item, ignoring case, shows the
                // animated equalizer and tint and hides the play icon.
                if (QueueManager.getInstance().getCurrentMediaId().equalsIgnoreCase(data.getSongId())) {
                    ivSongEqualizer.setVisibility(View.VISIBLE);
                    ivSmallPlayIcon.setVisibility(View.INVISIBLE);
                    tintView.setVisibility(View.VISIBLE);
                    ((AnimationDrawable) ivSongEqualizer.getDrawable()).start();
                } else {
                    // Non-matching rows stop the animation and restore the play icon, since a
                    // recycled row may have been the current one before.
                    ivSongEqualizer.setVisibility(View.GONE);
                    ivSmallPlayIcon.setVisibility(View.VISIBLE);
                    tintView.setVisibility(View.GONE);
                    ((AnimationDrawable) ivSongEqualizer.getDrawable()).stop();
                }
            }

            if (showCoverArt) {
                ivSongThumb.setVisibility(View.VISIBLE);
                try {
                    // Prefers the album image already saved on the device and falls back to the
                    // remote thumbnail; any exception is only logged, leaving the previous image.
                    File file = new File(OfflineHelper.getDownloadImagePath(data.getAlbumId()));
                    if (file.exists()) {
                        GlideApp.with(context).load(OfflineHelper.getDownloadImagePath(data.getAlbumId())).placeholder(R.drawable.img_default_square).into(ivSongThumb);
                    } else {
                        GlideApp.with(context).load(data.getAlbumThumb()).placeholder(R.drawable.img_default_square).into(ivSongThumb);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // INVISIBLE rather than GONE keeps the thumbnail's space, so text stays
                    // aligned with rows that show art.
                    ivSongThumb.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            tvSongTitle.setText(data.getSongTitle());

            // Radio rows show the album name under the title; all other rows show the singers.
            if (isRadio) {
                tvSongAlbum.setText(data.getAlbumName());
            } else {
                tvSongAlbum.setText(data.getSingers());
            }

            // The initial like state comes from the locally stored up-vote list, not from the
            // server.
            if (FavoritesHelper.isSongUpVoted(data.getSongId())) {
                ivFavTrack.setLiked(true);
            } else {
                ivFavTrack.setLiked(false);
            }

            // Liking sends vote 1 and unliking sends vote 0; a user who is not logged in is sent
            // to the sign-in screen instead.
            ivFavTrack.setOnLikeListener(new OnLikeListener() {
                @Override
                public void liked(LikeButton likeButton) {
                    if (PreferenceManager.isUserLoggedIn()) {
                        markLikeDislike(context, data, 1);
                    } else {
                        IntentHelper.openSignInScreen(context);
                    }
                }

                @Override
                public void unLiked(LikeButton likeButton) {
                    if (PreferenceManager.isUserLoggedIn()) {
                        markLikeDislike(context, data, 0);
                    } else {
                        IntentHelper.openSignInScreen(context);
                    }
                }
            });

            // Offline mode makes this click a no-op. Above 50 songs, a window of at most 50 is cut
            // around the row: start = position - 25 clamped at 0, end = start + 50 clamped at the
            // list size. For size 120 and position 100: start 75, end 125 becomes 120, so 45 songs
            // with selected_position 25. For position 10: start -15 becomes 0, end 50,
            // selected_position 10.
            ivSongMoreMenu.setOnClickListener(view -> {
                if (!PreferenceManager.isInOfflineMode()) {
                    int startIndex = 0;
                    int endIndex = mRecordList.size();
                    if (mRecordList.size() > 50) {
                        startIndex = position - 25;
                        if (startIndex <= 0) startIndex = 0;
                        endIndex = startIndex + 50;
                        if (endIndex > mRecordList.size()) endIndex = mRecordList.size();
                    }
                    // The window is copied into a new list so only that slice goes into the
                    // Bundle.
                    ArrayList<Song> songWindow = new ArrayList<>(mRecordList.subList(startIndex, endIndex));
                    Bundle args = new Bundle();
                    args.putParcelableArrayList("data", songWindow);
                    // The selected index is relative to the window, not to mRecordList.
                    args.putInt("selected_position", (position - startIndex));
                    IntentHelper.launch(context, SongInfoActivity.class, args);
                }
            });

            // Same routing as the radio branch: details by id when online, a one-song
            // SongInfoActivity list when offline, a toast when unavailable.
            itemView.setOnClickListener(v -> {
                if (data.getAvailStatus()) {
                    if (MyMethod.isNetworkAvailable()) {
                        Bundle args = new Bundle();
                        args.putString("id", data.getSongId());
                        IntentHelper.launch(context, SongInfoDetailsActivity.class, args);
                    } else {
                        ArrayList<Song> songList = new ArrayList<>();
                        songList.add(data);
                        Bundle args = new Bundle();
                        args.putParcelableArrayList("data", songList);
                        args.putInt("selected_position", 0);
                        IntentHelper.launch(context, SongInfoActivity.class, args);
                    }
                } else {
                    ToastHelper.showContentNotAvailableToast(context);
                }
            });

            // Thumbnail taps go to the caller's listener with the row position, for available
            // songs only.
            ivSongThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (data.getAvailStatus()) {
                        listener.onIconClicked(position, data);
                    } else {
                        ToastHelper.showContentNotAvailableToast(context);
                    }
                }
            });
        }
    }

    /**
     * vote is 1 for like and 0 for dislike. Login and network are checked again here because this
     * method runs from the like callbacks. The response's action field decides how the button and
     * the local vote lists change.
     */
    private void markLikeDislike(Context context, Song data, int vote) {
        if (PreferenceManager.isUserLoggedIn()) {
            if (MyMethod.isNetworkAvailable()) {
                VolleyRequest apiLikeDislike = new VolleyRequest<>(ApiHelper.apiLikeDislike(), JSONObject.class, true);

                // Request parameters are sent as given; type, source and dtype are fixed strings,
                // and vote is sent as "0" or "1".
                apiLikeDislike.putParam("ip", PreferenceManager.getRalrorixGuid());
                apiLikeDislike.putParam("id", data.getSongId());
                apiLikeDislike.putParam("l", data.getLanguage());
                apiLikeDislike.putParam("type", "S");
                apiLikeDislike.putParam("vote", String.valueOf(vote));
                apiLikeDislike.putParam("source", "tracks");
                apiLikeDislike.putParam("dtype", "2");

                // For vote 0 the button always ends unliked: create and update add a down vote
                // (update also drops the up vote), delete removes the down vote. For vote 1,
                // create and update like and add an up vote (update also drops the down vote),
                // delete unlikes and removes the up vote. An unknown action changes no state but
                // still logs and toasts.
                apiLikeDislike.listener((Response.Listener<JSONObject>) response -> {
                    if (response != null) {
                        try {
                            // getString throws when either key is missing; the catch below then
                            // skips the event, state change and toast.
                            String action = response.getString("action");
                            String statusMsg = response.getString("statusMsg");

                            Logger.d("markLikeDislike", vote + " : " + action);

                            if (vote == 0) {
                                EventHelper.logFBEvent("RALRORIX_PLAYER_VOTE", "SONG  |  DOWNVOTE");
                                if (action.equalsIgnoreCase("create")) {
                                    ivFavTrack.setLiked(false);
                                    FavoritesHelper.addSongDownVotelist(data.getSongId());
                                } else if (action.equalsIgnoreCase("delete")) {
                                    ivFavTrack.setLiked(false);
                                    FavoritesHelper.removeSongDownVotelist(data.getSongId());
                                } else if (action.equalsIgnoreCase("update")) {
                                    ivFavTrack.setLiked(false);
                                    FavoritesHelper.addSongDownVotelist(data.getSongId());
                                    FavoritesHelper.removeSongUpVotelist(data.getSongId());
                                }
                            }

                            if (vote == 1) {
                                EventHelper.logFBEvent("RALRORIX_PLAYER_VOTE", "SONG  |  UPVOTE");
                                if (action.equalsIgnoreCase("create")) {
                                    ivFavTrack.setLiked(true);
                                    FavoritesHelper.addSongUpVotelist(data.getSongId());
                                } else if (action.equalsIgnoreCase("delete")) {
                                    ivFavTrack.setLiked(false);
                                    FavoritesHelper.removeSongUpVotelist(data.getSongId());
                                } else if (action.equalsIgnoreCase("update")) {
                                    ivFavTrack.setLiked(true);
                                    FavoritesHelper.addSongUpVotelist(data.getSongId());
                                    FavoritesHelper.removeSongDownVotelist(data.getSongId());
                                }
                            }
                            // Shows the server's own status message after either vote branch.
                            ToastHelper.showShort(context, statusMsg);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Request errors go to the shared Volley error handler; no local state is changed.
                apiLikeDislike.errorListener(error -> {
                    VolleyErrorHandler.handle(context, apiLikeDislike, error, false);
                });

                // Queued under the "API_LIKE_DISLIKE" tag on the shared request queue.
                RequestManager.getInstance().addToRequestQueue(apiLikeDislike, "API_LIKE_DISLIKE");
            } else {
                ToastHelper.showShort(context, "Please check your internet connection");
            }
        } else {
            IntentHelper.openSignInScreen(context);
        }
    }

    /**
     * Only startDownload reads this value, so it must be set before the download icon is tapped to
     * attach the playlist.
     */
    public void setPlaylistData(Playlist playlistData) {
        this.playlistData = playlistData;
    }

    /**
     * Builds one Fetch Request per quality URL, all aimed at the same song file path. Fetch
     * derives a request id from its url and file, so these four ids match an earlier download of
     * this song at any of the four qualities.
     */
    private void checkTrackDownloadStatus(Context mContext, Song data) {
        if (PreferenceManager.getPremiumState()) {
            Request taskDownloadHigh = new Request(MyMethod.getDownloadingMediaUrl(data.getMediaUrl(), data.getEncState()), OfflineHelper.getDownloadSongPath(data.getSongId()));
            Request taskDownloadRegular = new Request(MyMethod.getDownloadingMediaRegularUrl(data.getMediaUrl()), OfflineHelper.getDownloadSongPath(data.getSongId()));
            Request taskDownloadMedium = new Request(MyMethod.getDownloadingMediaMediumUrl(data.getMediaUrl(), data.getEncState()), OfflineHelper.getDownloadSongPath(data.getSongId()));
            Request taskDownloadHDQ = new Request(MyMethod.getDownloadingMediaHDUrl(data.getMediaUrl(), data.getEncState()), OfflineHelper.getDownloadSongPath(data.getSongId()));

            // Only the ids are needed; the Request objects are never enqueued here.
            ArrayList<Integer> downloadIdArrayList = new ArrayList<>();
            downloadIdArrayList.add(taskDownloadHigh.getId());
            downloadIdArrayList.add(taskDownloadRegular.getId());
            downloadIdArrayList.add(taskDownloadMedium.getId());
            downloadIdArrayList.add(taskDownloadHDQ.getId());

            // The lookup runs on the io scheduler and results arrive on the main thread, so the
            // view changes in onNext run on the UI thread.
            mRxFetch.getDownloads(downloadIdArrayList).asObservable().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                    .subscribe(
                            new Observer<List<com.tonyodev.fetch2.Download>>() {
                                // Kept so onComplete can dispose the subscription it was given in
                                // onSubscribe.
                                Disposable mDisposable;

                                @Override
                                public void onSubscribe(Disposable d) {
                                    this.mDisposable = d;
                                }

                                @Override
                                public void onNext(List<com.tonyodev.fetch2.Download> downloads) {
                                    // Records are handled in order and each one overwrites the
                                    // icon and listener, so the last non-null record decides the
                                    // final state; isSet notes that at least one was found.
                                    boolean isSet = false;

                                    for (com.tonyodev.fetch2.Download download : downloads) {
                                        if (download != null) {
                                            switch (download.getStatus()) {
                                                // A finished download only shows a toast when
                                                // tapped.
                                                case COMPLETED:
                                                    ivDownloadSong.setImageResource(R.drawable.ic_download_complete);
                                                    ivDownloadSong.setOnClickListener(view -> ToastHelper.showShort(mContext, "Song already downloaded"));
                                                    break;

                                                // Shows the animated progress drawable; a tap on an
                                                // available song disables the icon, so further taps
                                                // are ignored until a rebind.
                                                case DOWNLOADING:
                                                    ivDownloadSong.setImageResource(R.drawable.animation_download_progress);
                                                    ((AnimationDrawable) ivDownloadSong.getDrawable()).start();
                                                    ivDownloadSong.setOnClickListener(view -> {
                                                        if (data.getAvailStatus()) {
                                                            ivDownloadSong.setEnabled(false);
                                                        } else {
                                                            ToastHelper.showContentNotAvailableToast(mContext);
                                                        }
                                                    });
                                                    break;

                                                // A paused download shows the primary icon, and a
                                                // tap behaves as in the downloading case.
                                                case PAUSED:
                                                    ivDownloadSong.setImageResource(R.drawable.ic_download_primary);
                                                    ivDownloadSong.setOnClickListener(view -> {
                                                        if (data.getAvailStatus()) {
                                                            ivDownloadSong.setEnabled(false);
                                                        } else {
                                                            ToastHelper.showContentNotAvailableToast(mContext);
                                                        }
                                                    });
                                                    break;

                                                // A queued download shows the queue icon, and a tap
                                                // behaves as in the downloading case.
                                                case QUEUED:
                                                    ivDownloadSong.setImageResource(R.drawable.ic_download_queue);
                                                    ivDownloadSong.setOnClickListener(view -> {
                                                        if (data.getAvailStatus()) {
                                                            ivDownloadSong.setEnabled(false);
                                                        } else {
                                                            ToastHelper.showContentNotAvailableToast(mContext);
                                                        }
                                                    });
                                                    break;

                                                // A tap re-enables the icon, clears the old record
                                                // through the app's other Fetch instance (delete,
                                                // remove, then resume by the same id), and then
                                                // starts a fresh download through the service.
                                                case FAILED:
                                                    ivDownloadSong.setImageResource(R.drawable.ic_download_failed);
                                                    ivDownloadSong.setOnClickListener(view -> {
                                                        if (data.getAvailStatus()) {
                                                            ivDownloadSong.setEnabled(true);
                                                            if (download.getStatus() != Status.COMPLETED && download.getStatus() != Status.DELETED && download.getStatus() != Status.REMOVED) {
                                                                App.getInstance().getRalrorixMusicFetchInstance().delete(download.getId());
                                                                App.getInstance().getRalrorixMusicFetchInstance().remove(download.getId());
                                                                App.getInstance().getRalrorixMusicFetchInstance().resume(download.getId());
                                                            }
                                                            startDownload(mContext, data);
                                                        } else {
                                                            ToastHelper.showContentNotAvailableToast(mContext);
                                                        }
                                                    });
                                                    break;

                                                // Any other status is treated as not downloaded: the
                                                // secondary icon is shown and a tap starts a
                                                // download.
                                                default:
                                                    ivDownloadSong.setImageResource(R.drawable.ic_download_secondary);
                                                    ivDownloadSong.setOnClickListener(view -> {
                                                        if (data.getAvailStatus()) {
                                                            startDownload(mContext, data);
                                                        } else {
                                                            ToastHelper.showContentNotAvailableToast(mContext);
                                                        }
                                                    });
                                                    break;
                                            }

                                            isSet = true;
                                        }
                                    }

                                    // No matching record means the song was never downloaded at
                                    // any of the four qualities, so the row gets the same icon and
                                    // tap as the default case.
                                    if (!isSet) {
                                        try {
                                            ivDownloadSong.setImageResource(R.drawable.ic_download_secondary);
                                            ivDownloadSong.setOnClickListener(view -> {
                                                if (data.getAvailStatus()) {
                                                    startDownload(mContext, data);
                                                } else {
                                                    ToastHelper.showContentNotAvailableToast(mContext);
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // Errors are only logged; the icon keeps whatever a previous bind
                                // set.
                                @Override
                                public void onError(Throwable e) {
                                    e.printStackTrace();
                                }

                                @Override
                                public void onComplete() {
                                    mDisposable.dispose();
                                }
                            }
                    );


        } else {
            // Non-premium users get no status lookup and the icon image is left unchanged; a tap
            // on an available song starts the download flow.
            ivDownloadSong.setOnClickListener(view -> {
                if (data.getAvailStatus()) {
                    startDownload(mContext, data);
                } else {
                    ToastHelper.showContentNotAvailableToast(mContext);
                }
            });
        }
    }

    /**
     * The context must be a BaseActivity or the cast throws. The song is wrapped in a one-item
     * list, the click event is logged, and the list goes to the download service with the current
     * playlistData.
     */
    private void startDownload(Context context, Song data) {
        ArrayList<Song> list = new ArrayList<>();
        list.add(data);
        EventHelper.eventDownloadClicked("Track");
        OfflineHelper.startDownloadService((BaseActivity) context, list, playlistData);
    }
}
