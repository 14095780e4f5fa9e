/*
 * Shows one song as a player card with album art, title, a description line, a play or pause icon
 * and actions for like, share, download, add to playlist and comments. newInstance stores the
 * position and song in the arguments, onCreate reads them back, and onAttach keeps the host
 * activity and registers a media controller callback that rebuilds the card on every playback,
 * metadata or queue change. onViewCreated binds the views and fills them in. Each onResume
 * refreshes the like state from the local vote lists and the download state from the shared
 * RxFetch instance, then listens for local download broadcasts until onPause. Taps go to a vote
 * request, the comments screen, sharing, the playlist helpers, song details or the parent
 * PlayerFragment.
 */
package com.ralrorix.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.CommentsActivity;
import com.ralrorix.android.activity.SongInfoDetailsActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.playback.client.MediaBrowserHelper;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.AnimationHelper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.ToastHelper;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2rx.RxFetch;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SongCardFragment extends Fragment implements View.OnClickListener {

    //Fields
    int position = 0;
    /**
     * Song this card shows, read from the arguments in onCreate; the vote handler changes its up
     * and down counts in place.
     */
    public Song mSong;
    /**
     * Host activity, set by a cast in onAttach, so the fragment must sit in a BaseActivity;
     * prepareObjects reads its mIsPlaying flag.
     */
    private BaseActivity mActivity;
    private Context mContext;
    /**
     * Kept so onClick can find btn_more_action, which is not bound to a field.
     */
    View mRootView;
    //Views
    private ImageView ivAlbumArt, ivMoreMenu, ivPlaybackState, ivDownload;
    private LikeButton ivLike;
    private LinearLayout containerLike, containerShare, containerAddToPlaylist, containerComment, containerDownload;
    private TextView tvSongTitle, tvSongDesc, tvDownload, tvLike;
    /**
     * Stored by scaleValue; onViewCreated passes the stored value back to scaleValue.
     */
    private float scaleFactor = 0;
    /**
     * Shared Fetch client from App, queried for this song's download records in
     * checkTrackDownloadStatus.
     */
    private RxFetch mRxFetch;
    /**
     * True only between registerReceiver and unregisterReceiver, so an unregister is never sent
     * for a receiver that is not registered.
     */
    private boolean mReceiversRegistered;

    /**
     * The framework rebuilds fragments through this constructor, so the song must come from the
     * arguments and not from constructor parameters.
     */
    public SongCardFragment() {
        // Required empty public constructor
    }

    /**
     * The keys "selected_position" and "song" must match the ones onCreate reads.
     */
    public static SongCardFragment newInstance(int position, Song song) {
        SongCardFragment songCardFragment = new SongCardFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("selected_position", position);
        bundle.putParcelable("song", song);
        songCardFragment.setArguments(bundle);
        return songCardFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments mSong stays null and position stays 0.
        if (getArguments() != null) {
            mSong = getArguments().getParcelable("song");
            position = getArguments().getInt("selected_position", 0);
        }
        mRxFetch = App.getInstance().getRxMusicFetchInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.player_song_card, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initObjects must run before prepareObjects, which writes into the views it binds.
        initObjects(view);
        prepareObjects();
        scaleValue(scaleFactor);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Votes and downloads can change while the card is off screen, so both states are read
        // again on every resume before the download receiver is registered.
        checkSongLikeStatus();
        checkTrackDownloadStatus();
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so no download broadcast reaches a paused card.
        unregisterReceiver();
    }

    void initObjects(View view) {

        ivAlbumArt = view.findViewById(R.id.iv_album_art);
        tvSongTitle = view.findViewById(R.id.tv_song_title);
        tvSongDesc = view.findViewById(R.id.tv_song_album);
        ivMoreMenu = view.findViewById(R.id.iv_song_more_menu);
        ivPlaybackState = view.findViewById(R.id.iv_playback_state);

        ivLike = view.findViewById(R.id.iv_like);
        ivDownload = view.findViewById(R.id.btn_download);
        tvLike = view.findViewById(R.id.tv_like);
        tvDownload = view.findViewById(R.id.tv_download);
        containerLike = view.findViewById(R.id.container_like);
        containerShare = view.findViewById(R.id.container_share);
        containerDownload = view.findViewById(R.id.container_download);
        containerAddToPlaylist = view.findViewById(R.id.container_more_action);
        containerComment = view.findViewById(R.id.container_comment);

        // Both directions need a login; liking sends vote 1 and unliking sends vote 0, and a
        // signed-out user goes to the sign-in screen instead.
        ivLike.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                if (PreferenceManager.isUserLoggedIn())
                    markLikeDislike(1);
                else
                    IntentHelper.openSignInScreen(mActivity);
            }

            @Override
            public void unLiked(LikeButton likeButton) {
                if (PreferenceManager.isUserLoggedIn())
                    markLikeDislike(0);
                else
                    IntentHelper.openSignInScreen(mActivity);
            }
        });
        // The download container gets its listener from checkTrackDownloadStatus, which picks it
        // by download state.
        containerShare.setOnClickListener(this);
        containerAddToPlaylist.setOnClickListener(this);
        containerComment.setOnClickListener(this);
        ivMoreMenu.setOnClickListener(this);
        // prepareObjects later replaces this listener with a lambda that makes the same call to
        // the parent PlayerFragment.
        ivPlaybackState.setOnClickListener(this);
        // A TextView scrolls marquee text only while it is selected.
        tvSongDesc.setSelected(true);

    }

    /**
     * Called from onViewCreated and from the three media callbacks. The whole body sits in a try
     * block with an empty catch, so an exception, such as a null mSong, stops the update where it
     * happened and leaves the remaining views as they were.
     */
    void prepareObjects() {

        try {
            loadAlbumArt(mSong);

            // The pause icon shows only when this card's song is the queue's current item and the
            // activity reports playback. Matching ignores case. A null current media ID counts as
            // no match.
            if (mSong.getSongId().equalsIgnoreCase(QueueManager.getInstance().getCurrentMediaId())) {
                if (mActivity.mIsPlaying) {
                    ivPlaybackState.setImageResource(R.drawable.img_pause_solid_white);
                } else
                    ivPlaybackState.setImageResource(R.drawable.img_play_solid_white);
            } else
                ivPlaybackState.setImageResource(R.drawable.img_play_solid_white);


            // The title is set directly; only the description goes through the HTML builder.
            tvSongTitle.setText(mSong.getSongTitle());

            String movieDesc = getSongDescription(mSong);
            // fromHtml turns the &#160; and &#8226; entities into non-breaking spaces and bullets.
            // setText of the raw string would show them literally.
            tvSongDesc.setText(Html.fromHtml(movieDesc));

            // Only streamed songs open their album. The Album is built from the song's own id,
            // name, art and thumb fields, so no lookup is needed.
            tvSongDesc.setOnClickListener(v -> {
                if (!mSong.isLocal()) {
                    Album album = new Album();
                    album.setAlbumId(mSong.getAlbumId());
                    album.setAlbumName(mSong.getAlbumName());
                    album.setAlbumArt(mSong.getAlbumArt());
                    album.setAlbumThumb(mSong.getAlbumThumb());
                    IntentHelper.openAlbum(mActivity, album);
                }
            });

            // Local files hide all five action containers and swap the more-menu icon, since
            // voting, sharing, downloading, playlists and comments all need a server song.
            if (mSong.isLocal()) {
                ivMoreMenu.setImageResource(R.drawable.ic_local_files);
                containerLike.setVisibility(View.GONE);
                containerShare.setVisibility(View.GONE);
                containerDownload.setVisibility(View.GONE);
                containerAddToPlaylist.setVisibility(View.GONE);
                containerComment.setVisibility(View.GONE);
            } else {
                ivMoreMenu.setImageResource(R.drawable.ic_more_secondary);
                containerLike.setVisibility(View.VISIBLE);
                containerShare.setVisibility(View.VISIBLE);
                containerDownload.setVisibility(View.VISIBLE);
                containerAddToPlaylist.setVisibility(View.VISIBLE);
                containerComment.setVisibility(View.VISIBLE);
            }

            // Does the same as the ivPlaybackState case in onClick; the parent is cast to
            // PlayerFragment, so any other parent type throws, and the catch below swallows it.
            ivPlaybackState.setOnClickListener(v -> {
                if (getParentFragment() != null) {
                    ((PlayerFragment) getParentFragment()).onAlbumArtClick(mSong);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Picks one image source in this order: a downloaded image file for the song's album id, then,
     * for local songs, the thumb string parsed as a Uri, then the thumb string as given. Each
     * request shows the default square while loading and on null or failure, loads a 0.3-size
     * thumbnail first and turns off Glide's crossfade. A null song loads nothing.
     */
    private void loadAlbumArt(Song song) {
        if (song != null) {
            // The download path depends only on the album id, so every song of an album that has
            // its art downloaded shares that image.
            File file = new File(OfflineHelper.getDownloadImagePath(song.getAlbumId()));
            if (file.exists()) {
                GlideApp.with(mActivity)
                        .load(OfflineHelper.getDownloadImagePath(song.getAlbumId()))
                        .placeholder(R.drawable.img_default_square)
                        .fallback(R.drawable.img_default_square)
                        .error(R.drawable.img_default_square)
                        .thumbnail(0.3f)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(ivAlbumArt);
            } else if (song.isLocal()) {
                // For local songs the thumb string is parsed into a Uri before it is handed to
                // Glide.
                GlideApp.with(mActivity)
                        .load(Uri.parse(song.getAlbumThumb()))
                        .placeholder(R.drawable.img_default_square)
                        .fallback(R.drawable.img_default_square)
                        .error(R.drawable.img_default_square)
                        .thumbnail(0.3f)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(ivAlbumArt);
            } else {
                GlideApp.with(mActivity)
                        .load(song.getAlbumThumb())
                        .placeholder(R.drawable.img_default_square)
                        .fallback(R.drawable.img_default_square)
                        .error(R.drawable.img_default_square)
                        .thumbnail(0.3f)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(ivAlbumArt);
            }
        }
    }

    /**
     * Builds an HTML line from album, music, singers, lyricist and artist, with a
     * non-breaking-space, bullet, non-breaking-space separator after most fields. Which later
     * fields appear depends on which earlier ones are present, so not every non-empty field is
     * always shown. Example: album "X", music "Y", the rest empty gives " X&#160; &#8226; &#160;
     * Y&#160; &#8226; &#160;  ", which renders as "X • Y •". The result is "" when every field is
     * empty.
     */
    private String getSongDescription(Song s) {

        String movieDesc = "";
        if (!TextUtils.isEmpty(s.getAlbumName())) {
            // Album present: each later field adds its text plus the separator.
            movieDesc = " " + s.getAlbumName() + "&#160; &#8226; &#160;  ";
            if (!TextUtils.isEmpty(s.getMusic())) {
                movieDesc = movieDesc + " " + s.getMusic() + "&#160; &#8226; &#160;  ";
                if (!TextUtils.isEmpty(s.getSingers())) {
                    movieDesc = movieDesc + " " + s.getSingers() + "&#160; &#8226; &#160;  ";
                    if (!TextUtils.isEmpty(s.getLyricist())) {
                        movieDesc = movieDesc + " " + s.getLyricist() + "&#160; &#8226; &#160;  ";
                        // Only this last field, the artist, is added without a trailing separator,
                        // so a song with all five fields reads "X • Y • S • L • A".
                        if (!TextUtils.isEmpty(s.getArtist()))
                            movieDesc = movieDesc + " " + s.getArtist();

                    }
                } else {
                    // Album and music present but no singers: the lyricist wins and the artist is
                    // dropped. Example: album "X", music "Y", lyricist "L", artist "A" renders "X
                    // • Y • L •".
                    if (!TextUtils.isEmpty(s.getLyricist())) {
                        movieDesc = movieDesc + " " + s.getLyricist() + "&#160; &#8226; &#160;  ";
                    } else if (!TextUtils.isEmpty(s.getArtist()))
                        movieDesc = movieDesc + " " + s.getArtist() + "&#160; &#8226; &#160;  ";
                }
            } else {
                // Album present but no music: singers, lyricist and artist follow in that order,
                // and the artist never gets a trailing separator.
                if (!TextUtils.isEmpty(s.getSingers())) {
                    movieDesc = movieDesc + " " + s.getSingers() + "&#160; &#8226; &#160;  ";
                    if (!TextUtils.isEmpty(s.getLyricist())) {
                        movieDesc = movieDesc + " " + s.getLyricist() + "&#160; &#8226; &#160;  ";
                        if (!TextUtils.isEmpty(s.getArtist()))
                            movieDesc = movieDesc + " " + s.getArtist();

                    } else if (!TextUtils.isEmpty(s.getArtist()))
                        movieDesc = movieDesc + " " + s.getArtist();
                } else {
                    if (!TextUtils.isEmpty(s.getLyricist())) {
                        movieDesc = movieDesc + " " + s.getLyricist() + "&#160; &#8226; &#160;  ";
                        if (!TextUtils.isEmpty(s.getArtist()))
                            movieDesc = movieDesc + " " + s.getArtist();
                    } else if (!TextUtils.isEmpty(s.getArtist()))
                        movieDesc = movieDesc + " " + s.getArtist();
                }
            }

        } else {
            // No album: the string restarts from the music field, with the same nesting as the
            // album branch.
            if (!TextUtils.isEmpty(s.getMusic())) {
                movieDesc = " " + s.getMusic() + "&#160; &#8226; &#160;  ";
                if (!TextUtils.isEmpty(s.getSingers())) {
                    movieDesc = movieDesc + " " + s.getSingers() + "&#160; &#8226; &#160;  ";
                    if (!TextUtils.isEmpty(s.getLyricist())) {
                        movieDesc = movieDesc + " " + s.getLyricist() + "&#160; &#8226; &#160;  ";
                        if (!TextUtils.isEmpty(s.getArtist()))
                            movieDesc = movieDesc + " " + s.getArtist();

                    }
                } else {
                    if (!TextUtils.isEmpty(s.getLyricist())) {
                        movieDesc = movieDesc + " " + s.getLyricist() + "&#160; &#8226; &#160;  ";
                    } else if (!TextUtils.isEmpty(s.getArtist()))
                        movieDesc = movieDesc + " " + s.getArtist() + "&#160; &#8226; &#160;  ";
                }
            } else {
                // Only singers and later fields: when both lyricist and artist are present, the
                // artist is shown and the lyricist is not. Singers "S", lyricist "L", artist "A"
                // gives "S • A".
                if (!TextUtils.isEmpty(s.getSingers())) {
                    movieDesc = " " + s.getSingers() + "&#160; &#8226; &#160;  ";
                    if (!TextUtils.isEmpty(s.getLyricist())) {
                        if (!TextUtils.isEmpty(s.getArtist()))
                            movieDesc = movieDesc + " " + s.getArtist();
                        else
                            movieDesc = movieDesc + " " + s.getLyricist() + "&#160; &#8226; &#160;  ";
                    } else {
                        if (!TextUtils.isEmpty(s.getArtist()))
                            movieDesc = movieDesc + " " + s.getArtist();
                    }
                } else {
                    // No album, music or singers: the artist takes precedence over the lyricist.
                    // Lyricist "L" and artist "A" gives " A"; a lyricist alone gives "L •".
                    if (!TextUtils.isEmpty(s.getLyricist())) {
                        if (!TextUtils.isEmpty(s.getArtist()))
                            movieDesc = " " + s.getArtist();
                        else
                            movieDesc = " " + s.getLyricist() + "&#160; &#8226; &#160;  ";
                    } else {
                        if (!TextUtils.isEmpty(s.getArtist()))
                            movieDesc = " " + s.getArtist();
                    }
                }
            }
        }
        return movieDesc;
    }

    /**
     * vote is 1 for an upvote and 0 for a downvote. The login check is repeated because onClick
     * calls this directly. The button, counts and local vote lists change only after the server reports
     * "create", "delete" or "update". Only the downvote branch adjusts the song's counts.
     */
    private void markLikeDislike(int vote) {
        if (PreferenceManager.isUserLoggedIn()) {
            if (MyMethod.isNetworkAvailable()) {
                // The request carries the device GUID as "ip", the song id, its language, type
                // "S", the vote as "0" or "1", source "player" and dtype "2".
                final VolleyRequest request = new VolleyRequest<>(ApiHelper.apiLikeDislike(), JSONObject.class, true);
                request.putParam("ip", PreferenceManager.getRalrorixGuid());
                request.putParam("id", mSong.getSongId());
                request.putParam("l", mSong.getLanguage());
                request.putParam("type", "S");
                request.putParam("vote", String.valueOf(vote));
                request.putParam("source", "player");
                request.putParam("dtype", "2");
                // Both "action" and "statusMsg" must be in the reply; if either is missing
                // getString throws, the catch below logs it, and the button, counts, lists and
                // toast all stay unchanged.
                request.listener((Response.Listener<JSONObject>) data -> {
                    if (data != null) {
                        try {
                            String action = data.getString("action");
                            String message = data.getString("statusMsg");

                            Logger.d("markLikeDislike", vote + " : " + action);
                            // Downvote results: "create" adds one downvote, "delete" removes one
                            // but never goes below zero, and "update" moves a vote from up to
                            // down. With 3 up and 1 down, an "update" leaves 2 up and 2 down.
                            if (vote == 0) {
                                EventHelper.logFBEvent("RALRORIX_PLAYER_VOTE", "SONG  |  DOWNVOTE");
                                if (action.equalsIgnoreCase("create")) {
                                    // Every downvote result leaves the like button off, since a
                                    // downvote and a like cannot both hold.
                                    ivLike.setLiked(false);
                                    tvLike.setText(getResources().getString(R.string.like));
                                    mSong.setDownvoteCount(mSong.getDownvoteCount() + 1);
                                    FavoritesHelper.addSongDownVotelist(mSong.getSongId());
                                } else if (action.equalsIgnoreCase("delete")) {
                                    ivLike.setLiked(false);
                                    tvLike.setText(getResources().getString(R.string.like));
                                    // The count is floored at zero; at zero it is set back to
                                    // itself.
                                    if (mSong.getDownvoteCount() > 0) {
                                        mSong.setDownvoteCount(mSong.getDownvoteCount() - 1);
                                    } else
                                        mSong.setDownvoteCount(mSong.getDownvoteCount());
                                    FavoritesHelper.removeSongDownVotelist(mSong.getSongId());
                                } else if (action.equalsIgnoreCase("update")) {
                                    ivLike.setLiked(false);
                                    tvLike.setText(getResources().getString(R.string.like));
                                    mSong.setDownvoteCount(mSong.getDownvoteCount() + 1);
                                    if (mSong.getUpvoteCount() > 0) {
                                        mSong.setUpvoteCount(mSong.getUpvoteCount() - 1);
                                    } else
                                        mSong.setUpvoteCount(mSong.getUpvoteCount());
                                    // An update moves the song from the upvote list to the
                                    // downvote list, so the local lists hold at most one vote for
                                    // it.
                                    FavoritesHelper.addSongDownVotelist(mSong.getSongId());
                                    FavoritesHelper.removeSongUpVotelist(mSong.getSongId());
                                }
                            }

                            // Upvote results change only the button, label and local lists, not
                            // the counts. "delete" turns the like off and "update" also clears any
                            // earlier downvote.
                            if (vote == 1) {
                                EventHelper.logFBEvent("RALRORIX_PLAYER_VOTE", "SONG  |  UPVOTE");
                                if (action.equalsIgnoreCase("create")) {
                                    ivLike.setLiked(true);
                                    tvLike.setText(getResources().getString(R.string.un_like));
                                    FavoritesHelper.addSongUpVotelist(mSong.getSongId());
                                } else if (action.equalsIgnoreCase("delete")) {
                                    ivLike.setLiked(false);
                                    tvLike.setText(getResources().getString(R.string.like));
                                    FavoritesHelper.removeSongUpVotelist(mSong.getSongId());
                                } else if (action.equalsIgnoreCase("update")) {
                                    ivLike.setLiked(true);
                                    tvLike.setText(getResources().getString(R.string.un_like));
                                    FavoritesHelper.addSongUpVotelist(mSong.getSongId());
                                    FavoritesHelper.removeSongDownVotelist(mSong.getSongId());
                                }
                            }

                            // The server's message is shown for any action string, including ones
                            // matched by no branch above.
                            ToastHelper.showShort(mActivity, message);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Failures go to the shared Volley error handler; the button is not reset here.
                request.errorListener(error -> VolleyErrorHandler.handle(mActivity, request, error, false));
                // Queued under the tag "API_LIKE_DISLIKE".
                RequestManager.getInstance().addToRequestQueue(request, "API_LIKE_DISLIKE");
            } else {
                // The tap has already toggled the button, so without a network it is reset from
                // the stored upvote list before the toast.
                checkSongLikeStatus();
                ToastHelper.showShort(mActivity, "Please check your internet connection");
            }
        } else {
            IntentHelper.openSignInScreen(mActivity);
        }
    }

    /**
     * Rebuilds the whole card on every playback state, metadata or queue change so the play or
     * pause icon follows the session; the session-destroyed callback only calls super.
     */
    private final MediaControllerCompat.Callback mMediaBrowserListener = new MediaControllerCompat.Callback() {
        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            prepareObjects();
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
            prepareObjects();
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            super.onQueueChanged(queue);
            prepareObjects();
        }
    };

    /**
     * Only stores the value; nothing else in this class reads scaleFactor.
     */
    public void scaleValue(float f) {
        scaleFactor = f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Fails with a ClassCastException if the host is not a BaseActivity.
        mActivity = (BaseActivity) context;
        try {
            // Registered here and removed in onDetach, so the card follows the session for as long
            // as it is attached; an exception from the helper is ignored.
            MediaBrowserHelper.registerCallback(mMediaBrowserListener);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Removes the callback that onAttach added; errors are ignored, as they are at
            // registration.
            MediaBrowserHelper.unRegisterCallback(mMediaBrowserListener);
        } catch (Exception e) {
        }
    }

    /**
     * Dispatches by view id; the like and dislike cases go through markLikeDislike, which checks
     * the login itself.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.container_like:
                markLikeDislike(1);
                break;

            case R.id.container_dislike:
                markLikeDislike(0);
                break;

            case R.id.container_comment:
                // CommentsActivity gets the song id, title and "from" = "song" as extras.
                Bundle bundle = new Bundle();
                bundle.putString("id", mSong.getSongId());
                bundle.putString("title", mSong.getSongTitle());
                bundle.putString("from", "song");

                Intent intent = new Intent(mActivity, CommentsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case R.id.container_share:
                ShareHelper.share(mActivity, mSong);
                break;

            case R.id.container_more_action:
                // Signed-in users with a pinned playlist add the song to it straight away, and the
                // more-action button rotates to confirm; without a pin the add-to-playlist chooser
                // opens. Signed-out users go to sign-in.
                if (PreferenceManager.isUserLoggedIn()) {
                    if (!TextUtils.isEmpty(PreferenceManager.getPinnedPlaylist())) {
                        Helper.addToPlaylist(mActivity, PreferenceManager.getPinnedPlaylist(), mSong.getSongId(), "player");
                        AnimationHelper.rotate(mActivity, mRootView.findViewById(R.id.btn_more_action));
                    } else
                        Helper.showAddToPlaylist(mActivity, mSong.getSongId(), mSong.getAlbumId(), "player", false);
                } else
                    IntentHelper.openSignInScreen(mActivity);
                break;

            case R.id.iv_song_more_menu:
                // Song details need a server song, so local files and offline mode do nothing.
                if (!mSong.isLocal() && !PreferenceManager.isInOfflineMode()) {
                    Bundle data = new Bundle();
                    data.putString("id", mSong.getSongId());
                    IntentHelper.launch(mActivity, SongInfoDetailsActivity.class, data);
                }
                break;

            case R.id.iv_playback_state:
                // Play and pause are handled by the parent PlayerFragment, which gets this card's
                // song.
                if (getParentFragment() != null) {
                    ((PlayerFragment) getParentFragment()).onAlbumArtClick(mSong);
                }
                break;
        }
    }

    /**
     * Unregisters first, so calling this again while registered does not add a second
     * registration.
     */
    private void registerReceiver() {
        unregisterReceiver();
        // Listens for the four download actions: queued, progress, completed and remove.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_QUEUED");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_REMOVE");

        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mDownloadingProgressReceiver, filter);
        mReceiversRegistered = true;
    }

    private void unregisterReceiver() {
        // The flag makes this a no-op when nothing is registered, as on the first resume.
        if (mReceiversRegistered) {
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mDownloadingProgressReceiver);
            mReceiversRegistered = false;
        }
    }

    // Every download event refreshes the download button state
    private final BroadcastReceiver mDownloadingProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No action needs its own handling; all four fall through to the same refresh below.
            switch (intent.getAction()) {
                case "com.ralrorix.android.ACTION_DOWNLOAD_QUEUED":
                    break;
                case "com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS":
                    break;
                case "com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED":
                    break;
                case "com.ralrorix.android.ACTION_DOWNLOAD_REMOVE":
                    break;
            }
            checkTrackDownloadStatus();
        }
    };

    /**
     * Premium users see the real download state. Four Fetch requests are built for the normal,
     * regular, medium and HD URLs, all writing to the same local song path, and their ids are used
     * to look up any existing download record. Everyone else always sees a plain Download button.
     */
    private void checkTrackDownloadStatus() {
        if (PreferenceManager.getPremiumState()) {
            final Request normalRequest = new Request(MyMethod.getDownloadingMediaUrl(mSong.getMediaUrl(), mSong.getEncState()), OfflineHelper.getDownloadSongPath(mSong.getSongId()));
            final Request regularRequest = new Request(MyMethod.getDownloadingMediaRegularUrl(mSong.getMediaUrl()), OfflineHelper.getDownloadSongPath(mSong.getSongId()));
            final Request mediumRequest = new Request(MyMethod.getDownloadingMediaMediumUrl(mSong.getMediaUrl(), mSong.getEncState()), OfflineHelper.getDownloadSongPath(mSong.getSongId()));
            final Request highRequest = new Request(MyMethod.getDownloadingMediaHDUrl(mSong.getMediaUrl(), mSong.getEncState()), OfflineHelper.getDownloadSongPath(mSong.getSongId()));

            List<Integer> requestList = new ArrayList<>();
            requestList.add(normalRequest.getId());
            requestList.add(regularRequest.getId());
            requestList.add(mediumRequest.getId());
            requestList.add(highRequest.getId());

            // The lookup runs on the io scheduler and results come back on the main thread, since
            // onNext changes views.
            mRxFetch.getDownloads(requestList).asObservable().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Observer<List<Download>>() {
                Disposable mDisposable;

                @Override
                public void onSubscribe(Disposable d) {
                    mDisposable = d;
                }

                @Override
                public void onNext(List<Download> downloads) {
                    // Each non-null record rewrites the same views, so when several quality
                    // records exist the last non-null one in the returned list decides what is
                    // shown.
                    boolean isAvailable = false;
                    for (Download download : downloads) {
                        if (download != null) {
                            isAvailable = true;
                            switch (download.getStatus()) {
                                case QUEUED:
                                    tvDownload.setText("Queued");
                                    ivDownload.setImageResource(R.drawable.ic_download_new_white);
                                    // Queued, downloading and paused records disable the container
                                    // and point its listener at an "already in queue" toast.
                                    containerDownload.setEnabled(false);
                                    containerDownload.setOnClickListener(v -> ToastHelper.showShort(mActivity, "Song already in queue"));
                                    break;
                                case DOWNLOADING:
                                    // The downloading icon must be an AnimationDrawable resource;
                                    // the cast on the next line starts its frames.
                                    ivDownload.setImageResource(R.drawable.animation_download_progress);
                                    ((AnimationDrawable)ivDownload.getDrawable()).start();
                                    tvDownload.setText("Downloading");
                                    containerDownload.setEnabled(false);
                                    containerDownload.setOnClickListener(v -> ToastHelper.showShort(mActivity, "Song already in queue"));
                                    break;
                                case PAUSED:
                                    tvDownload.setText("Paused");
                                    ivDownload.setImageResource(R.drawable.ic_download_new_white);
                                    containerDownload.setEnabled(false);
                                    containerDownload.setOnClickListener(v -> ToastHelper.showShort(mActivity, "Song already in queue"));
                                    break;
                                // A finished download stays enabled, but a tap only says it is
                                // already downloaded.
                                case COMPLETED:
                                    tvDownload.setText("Offlined");
                                    ivDownload.setImageResource(R.drawable.ic_download_new_complete);
                                    containerDownload.setEnabled(true);
                                    containerDownload.setOnClickListener(v -> ToastHelper.showShort(mActivity, "Song already downloaded"));
                                    break;
                                // A failed record, like any status not listed, offers a fresh
                                // download.
                                case FAILED:
                                    tvDownload.setText("Download");
                                    ivDownload.setImageResource(R.drawable.ic_download_new_white);
                                    containerDownload.setEnabled(true);
                                    containerDownload.setOnClickListener(v -> download(mActivity, mSong));
                                    break;
                                default:
                                    tvDownload.setText("Download");
                                    ivDownload.setImageResource(R.drawable.ic_download_new_white);
                                    containerDownload.setEnabled(true);
                                    containerDownload.setOnClickListener(v -> download(mActivity, mSong));
                            }
                        }
                    }

                    // No record for any of the four ids means the song was never queued, so the
                    // plain Download button is shown.
                    if (!isAvailable) {
                        containerDownload.setEnabled(true);
                        tvDownload.setText("Download");
                        ivDownload.setImageResource(R.drawable.ic_download_new_white);
                        containerDownload.setOnClickListener(v -> download(mActivity, mSong));
                    }
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                // Disposes the subscription once the lookup observable completes.
                @Override
                public void onComplete() {
                    mDisposable.dispose();
                }
            });
        } else {
            // Non-premium users skip the Fetch lookup entirely.
            containerDownload.setEnabled(true);
            tvDownload.setText("Download");
            ivDownload.setImageResource(R.drawable.ic_download_new_white);
            containerDownload.setOnClickListener(v -> download(mActivity, mSong));
        }
    }

    /**
     * Wraps the single song in a list for the download service and logs a download click from
     * "Player"; the context must be a BaseActivity because of the cast.
     */
    private void download(Context context, Song song) {
        ArrayList<Song> songs = new ArrayList<>();
        songs.add(song);
        EventHelper.eventDownloadClicked("Player");
        OfflineHelper.startDownloadService((BaseActivity) context, songs);
    }

    /**
     * Reads only the local upvote list, so a downvoted song and an unvoted song both show the
     * plain like state.
     */
    private void checkSongLikeStatus() {
        if (FavoritesHelper.isSongUpVoted(mSong.getSongId())) {
            ivLike.setLiked(true);
            tvLike.setText(getResources().getString(R.string.un_like));
        } else {
            ivLike.setLiked(false);
            tvLike.setText(getResources().getString(R.string.like));
        }
    }
}
