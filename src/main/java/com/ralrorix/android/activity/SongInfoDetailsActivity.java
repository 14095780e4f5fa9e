/*
 * Shows one song's details, lets the user act on it, and lists its artists and recommended songs.
 * onCreate registers an async dynamic-link lookup, then binds views. When the lookup completes,
 * the song id comes from the link or from intent extras. It then fetches the track details, which
 * fill the views and wire the buttons. After that it loads the recommendations. The songId and
 * fromDeeplink fields carry state from link handling into the later network callbacks. Each server
 * response builds a new adapter.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.ArtistAdapter;
import com.ralrorix.android.adapter.SongsTabAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.ToastHelper;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SongInfoDetailsActivity extends BaseActivity {
    private static final String TAG = SongInfoDetailsActivity.class.getSimpleName();
    private ImageView imgPlay;
    private String songId;
    private ImageView imgClose;
    private TextView tvSongTitle, tvMusicDir, tvReleaseYear, tvTime, tvSongSubTitle, tvOtherSongs;
    private ImageView albumImg, ivDownload, ivAddToPl, ivAddToHome, ivShare;
    private RecyclerView mRecyclerView;
    private ArrayList<Song> mRecommendedSongList = new ArrayList<>();
    private ArrayList<Artist> artistList = new ArrayList<>();
    private SongsTabAdapter mSongRecommendedAdapter;
    /**
     * Holds the activity itself; later code casts it back to BaseActivity to show and hide the
     * loading dialog.
     */
    private Context mContext = this;
    private LikeButton containerLike;
    private RecyclerView mArtistRecyclerView;
    private ArtistAdapter mArtistAdapter;
    /**
     * Set only for web-host links that contain a "play" segment; setTrackDetails uses it to start
     * playback once the song has loaded.
     */
    private boolean fromDeeplink = false;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_song_detail;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only registers the link listener; song loading happens later in that callback, so
        // initObject here runs before any server data arrives.
        processDeepLink();
        initObject();
        //log firebase event
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void processDeepLink() {
        // Initialize Firebase Analytics
        FirebaseAnalytics.getInstance(App.getInstance());
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnCompleteListener(this, new OnCompleteListener<PendingDynamicLinkData>() {
                    @Override
                    public void onComplete(@NonNull Task<PendingDynamicLinkData> task) {
                        Uri deepLink = null;
                        // The task's result is null when the intent carries no dynamic link, so
                        // the plain intent data URI is the fallback.
                        if (task.isSuccessful() && task.getResult() != null) {
                            deepLink = task.getResult().getLink();
                        } else if (getIntent().getData() != null) {
                            deepLink = getIntent().getData();
                        }

                        if (deepLink != null) {
                            // Any deep link requires a signed-in user; otherwise the screen is
                            // replaced by sign-in and nothing is fetched.
                            if (!PreferenceManager.isUserLoggedIn()) {
                                IntentHelper.openSignInScreen(SongInfoDetailsActivity.this);
                                finish();
                                return;
                            }

                            Logger.d("deepLink SongInfoDetailsActivity 1", deepLink);
                            List<String> params = deepLink.getPathSegments();
                            // For a path like /music/play/abc, getPathSegments gives [music, play,
                            // abc] and lastPath is "abc".
                            String lastPath = deepLink.getLastPathSegment();
                            Logger.e("lastPath", lastPath);
                            // Handle the deep link param.
                            if (deepLink.getScheme().equalsIgnoreCase("ralrorix")) {
                                if (deepLink.getHost().equalsIgnoreCase("music")) {
                                    songId = deepLink.getLastPathSegment();
                                    // App-scheme links start playback right away using the last
                                    // segment as the id. Web links only set fromDeeplink and play
                                    // after the details load.
                                    PlaybackHelper.fetchAndPlayBySongIds(lastPath, "track", lastPath, true);
                                }
                            } else if (deepLink.getHost().equalsIgnoreCase("www.music-site.example")) {
                                Logger.d("deepLink SongInfoDetailsActivity 2", deepLink);
                                // Matches a segment exactly equal to "play" anywhere in the path,
                                // not only the second-to-last one.
                                if (params.contains("play")) {
                                    songId = deepLink.getLastPathSegment();
                                    fromDeeplink = true;
                                    Logger.d("deepLink SongInfoDetailsActivity SongId", songId);
                                }
                            }

                        } else {
                            if (getIntent() != null) {
                                if(getIntent().hasExtra("id")) {
                                    songId = getIntent().getStringExtra("id");
                                    Logger.e("songid", songId);
                                }
                                // When both extras are present, this later read overwrites the id
                                // taken from "id".
                                if(getIntent().hasExtra("data")) {
                                    songId = (String) (Object) getIntent().getParcelableExtra("data");
                                    Logger.e("songid", songId);
                                }
                            }
                        }
                        // Without a network nothing is requested, so the screen keeps its layout
                        // defaults and has no retry path here.
                        if (MyMethod.isNetworkAvailable()) {
                            getSongDetails();
                        }
                    }
                });
    }

    private void initObject() {
        tvOtherSongs = findViewById(R.id.tv_other_songs);
        ivDownload = findViewById(R.id.iv_download_song);
        ivAddToPl = findViewById(R.id.iv_add_to_pl);
        ivShare = findViewById(R.id.iv_share);
        ivAddToHome = findViewById(R.id.iv_add_to_home);
        albumImg = findViewById(R.id.iv_album_cd_image);
        tvSongTitle = findViewById(R.id.tv_title);
        tvMusicDir = findViewById(R.id.tv_music_dir);
        tvReleaseYear = findViewById(R.id.tv_release_year);
        tvSongSubTitle = findViewById(R.id.tv_sub_title);
        containerLike = findViewById(R.id.container_like);
        imgPlay = findViewById(R.id.iv_play);
        mRecyclerView = findViewById(R.id.dedicate_share_items_rv);
        mArtistRecyclerView = findViewById(R.id.artist_recyclerView);
        tvTime = findViewById(R.id.tv_time);
        imgClose = findViewById(R.id.btn_close);
        // Only the close button is wired here; every other listener needs the Song and is set in
        // setTrackDetails.
        imgClose.setOnClickListener(view -> finish());
    }

    /**
     * Requests the track for the current songId and shows a loading dialog that each branch of the
     * listener hides. On success it fills the views, replaces the artist list when "celebTrack" is
     * present, and then chains the recommendation request.
     */
    private void getSongDetails() {
        ((BaseActivity) mContext).showLoadingDialog(true);
        VolleyRequest<String> volleyRequest = new VolleyRequest<>(Request.Method.GET,
                ApiHelper.getTrackDetailsAPI(songId), String.class, true);
        volleyRequest.listener(strResponse -> {

            if (strResponse != null) {
                ((BaseActivity) mContext).hideLoadingDialog();
                try {
                    JSONObject response = new JSONObject(strResponse);
                    // A missing "track" object throws JSONException. The catch below hides the
                    // dialog, so the views stay empty and no recommendations are requested.
                    final Song mSong = new GsonBuilder().create().fromJson(String.valueOf(response.getJSONObject("track")), new TypeToken<Song>() {
                    }.getType());
                    setTrackDetails(mSong);
                    if (response.has("celebTrack")) {
                        artistList.clear();
                        artistList = new GsonBuilder().create().fromJson(
                                String.valueOf(response.getJSONArray("celebTrack")),
                                new TypeToken<ArrayList<Artist>>() {}.getType());
                        setArtistAdapter();
                        mArtistAdapter.notifyDataSetChanged();
                    }
                    // Recommendations are requested only after the details parse, so a failed
                    // detail load also skips them.
                    getRecommendationSongs();
                } catch (Exception ex) {
                    ((BaseActivity) mContext).hideLoadingDialog();
                    Logger.writeExceptionFile(ex);
                }
            } else {
                ((BaseActivity) mContext).hideLoadingDialog();
            }

        });

        volleyRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, volleyRequest, error, true));

        RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_SONGS_DETAILS");
    }

    private void setTrackDetails(Song mSong) {

        // The initial heart state comes from the locally stored up-vote set, not from the server
        // response.
        if (FavoritesHelper.isSongUpVoted(mSong.getSongId())) {
            containerLike.setLiked(true);
        } else {
            containerLike.setLiked(false);
        }
        containerLike.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                if (PreferenceManager.isUserLoggedIn()) {
                    // "1" sends an up-vote and "0" removes it. The server's reply, not this click,
                    // decides the final heart state in markLikeDislike.
                    markLikeDislike(mSong, "1");
                } else {
                    IntentHelper.openSignInScreen(mContext);
                }
            }

            @Override
            public void unLiked(LikeButton likeButton) {
                if (PreferenceManager.isUserLoggedIn()) {
                    markLikeDislike(mSong, "0");
                } else {
                    IntentHelper.openSignInScreen(mContext);
                }
            }
        });
        GlideApp.with(mContext).load(mSong.getAlbumArt()).error(R.drawable.img_default_square).into(albumImg);
        tvSongTitle.setText(mSong.getSongTitle());
        tvReleaseYear.setText(mSong.getRelYear());
        tvReleaseYear.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            try {
                // A numeric year such as "1999" opens browse for 1999. A non-numeric or empty
                // value falls back to a fixed default year instead of crashing.
                bundle.putInt("YEAR", Integer.parseInt(mSong.getRelYear()));
            } catch (NumberFormatException e) {
                bundle.putInt("YEAR", 2020);
                e.printStackTrace();
            }
            IntentHelper.launch(mContext, BrowseActivity.class, bundle);
        });
        String musicDir = "Music by " + mSong.getMusic();
        tvMusicDir.setText(musicDir);
        tvTime.setText(mSong.getDuration());
        String otherSongs = getResources().getString(R.string.other_songs) + " " + mSong.getAlbumName();
        tvOtherSongs.setText(otherSongs);
        ivShare.setOnClickListener(v -> ShareHelper.share(mContext, mSong));
        // The shortcut's intent string is built from the string resource, the song's language
        // converted by convertCodeToLanguage, and the song id.
        ivAddToHome.setOnClickListener(v -> Helper.createShortcut(mContext, mSong.getSongId(), mSong.getSongTitleEn(),
                mSong.getAlbumArt(), mContext.getResources().getString(R.string.shortcut_intent_song,
                        Helper.convertCodeToLanguage(mSong.getLanguage()), mSong.getSongId())));

        // ShortcutManager exists only from Android O, and pinned shortcuts also need launcher
        // support, so the button is hidden in every other case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);
            if (shortcutManager.isRequestPinShortcutSupported()) {
                ivAddToHome.setVisibility(View.VISIBLE);
            } else {
                ivAddToHome.setVisibility(View.GONE);
            }
        } else {
            ivAddToHome.setVisibility(View.GONE);
        }

        ivAddToPl.setOnClickListener(v -> {
            // With no connection the tap is ignored silently.
            if (!MyMethod.isNetworkAvailable())
                return;
            if (PreferenceManager.isUserLoggedIn()) {
                // A pinned playlist receives the song directly; without one the user picks a
                // playlist from a dialog.
                if (!TextUtils.isEmpty(PreferenceManager.getPinnedPlaylist())) {
                    Helper.addToPlaylist(mContext, PreferenceManager.getPinnedPlaylist(),
                            mSong.getSongId(), "SongInfo");
                } else {
                    Helper.showAddToPlaylist(mContext, mSong.getSongId(), "", "SongInfo", false);
                }
            } else {
                IntentHelper.openSignInScreen(mContext);
            }
        });
        ivDownload.setOnClickListener(v -> {
            // The availability flag gates both download and play. Unavailable songs only show a
            // toast.
            if (mSong.getAvailStatus()) {
                ArrayList<Song> arrayList = new ArrayList<>();
                arrayList.add(mSong);
                EventHelper.eventDownloadClicked("Song Info");
                // The download service takes a list, so the single song is wrapped in a
                // one-element list.
                OfflineHelper.startDownloadService((BaseActivity) mContext, arrayList);
            } else {
                ToastHelper.showContentNotAvailableToast(mContext);
            }
        });
        tvOtherSongs.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            // "from" and "album_id" both receive the album id for the album detail screen.
            bundle.putString("from", mSong.getAlbumId());
            bundle.putString("load", "album");
            bundle.putString("album_id", mSong.getAlbumId());
            bundle.putString("album_title", mSong.getAlbumName());
            bundle.putString("album_year", mSong.getRelYear());
            bundle.putString("album_language", mSong.getLanguage());
            bundle.putString("album_image", mSong.getAlbumArt());
            bundle.putString("content_origin", "SongDetail");
            IntentHelper.launch(mContext, ContentDetailActivity.class, bundle);
        });
        String subTitle = "by " + mSong.getSingers() + " from " + mSong.getAlbumName();
        tvSongSubTitle.setText(subTitle);

        imgPlay.setOnClickListener(v -> {
            if (mSong.getAvailStatus()) {
                PlaybackHelper.insertSongToQueue(mSong, true);
                // Sets openPlayerViewByDefault after queueing the song.
                openPlayerViewByDefault = true;
            } else {
                ToastHelper.showContentNotAvailableToast(mContext);
            }
        });

        // Must run after imgPlay's listener is set above; otherwise performClick would have no
        // handler and the deep link would not auto-play.
        if (fromDeeplink) {
            imgPlay.performClick();
        }
    }

    private void setArtistAdapter() {
        // Called on every detail response, so the layout manager and adapter are recreated rather
        // than reused.
        mArtistRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        mArtistAdapter = new ArtistAdapter(mContext, getClass().getSimpleName(), artistList,null);
        mArtistRecyclerView.setAdapter(mArtistAdapter);
    }

    /**
     * Posts the current songId with a "v" value of "1". The "ip" value is the account GUID when
     * signed in and an empty string otherwise. The returned "tracks" array replaces the
     * recommended list.
     */
    private void getRecommendationSongs() {
        if (MyMethod.isNetworkAvailable()) {
            VolleyRequest<JSONObject> volleyRequest = new VolleyRequest<>(ApiHelper.getSongRecommendations(),
                    JSONObject.class, true);
            if (!PreferenceManager.isUserLoggedIn()) {
                volleyRequest.putParam("ip", "");
            } else {
                volleyRequest.putParam("ip", PreferenceManager.getRalrorixGuid());
            }
            volleyRequest.putParam("ids", songId);
            volleyRequest.putParam("v", "1");
            volleyRequest.listener(response -> {
                if (response != null) {
                    try {
                        mRecommendedSongList.clear();

                        // If "tracks" is missing, optJSONArray gives null and String.valueOf turns
                        // it into "null". Gson then returns null and addAll throws. The catch
                        // absorbs this after the list was already cleared.
                        mRecommendedSongList.addAll(new GsonBuilder().create().fromJson(
                                String.valueOf(response.optJSONArray("tracks")),
                                new TypeToken<ArrayList<Song>>() {
                                }.getType()));
                        // A new adapter is built around the same list object, so the following
                        // notify call only refreshes it.
                        setAdapter();
                        mSongRecommendedAdapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        // The null check is needed because the adapter exists only after a
                        // successful earlier response.
                        if (mSongRecommendedAdapter != null) {
                            mSongRecommendedAdapter.notifyDataSetChanged();
                        }
                        Logger.writeExceptionFile(ex);
                    }
                }
            });

            volleyRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, volleyRequest, error, true));

            RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_SONG_RECOMMENDATION");

        } else {
            mSongRecommendedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends a song ("S") vote for the current account with the song's id and language. The heart
     * and the local up-vote set are then updated from the server's "action" rather than from the
     * tap.
     */
    private void markLikeDislike(Song song, String vote) {
        // Repeats the sign-in check so the method stays guarded even if a caller skips it.
        if (!PreferenceManager.isUserLoggedIn()) {
            IntentHelper.openSignInScreen(mContext);
            return;
        }
        if (MyMethod.isNetworkAvailable()) {

            VolleyRequest<JSONObject> volleyRequest = new VolleyRequest<>(ApiHelper.apiLikeDislike(),
                    JSONObject.class, true);
            volleyRequest.putParam("ip", PreferenceManager.getRalrorixGuid());
            volleyRequest.putParam("id", song.getSongId());
            volleyRequest.putParam("l", song.getLanguage());
            volleyRequest.putParam("type", "S");
            volleyRequest.putParam("vote", vote);
            volleyRequest.putParam("source", "songdetail");
            volleyRequest.putParam("dtype", "2");
            volleyRequest.listener(response -> {
                if (response != null) {
                    try {
                        String action = response.getString("action");
                        String statusMsg = response.getString("statusMsg");
                        // "create" or "update" mean the vote is stored, and "delete" means it was
                        // removed. Any other action changes nothing but still shows statusMsg.
                        if (action.equalsIgnoreCase("create") || action.equalsIgnoreCase("update")) {
                            containerLike.setLiked(true);
                            FavoritesHelper.addSongUpVotelist(song.getSongId());
                        } else if (action.equalsIgnoreCase("delete")) {
                            containerLike.setLiked(false);
                            FavoritesHelper.removeSongUpVotelist(song.getSongId());
                        }
                        ToastHelper.showShort(mContext, statusMsg);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            volleyRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, volleyRequest, error, false));
            RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_LIKE_DISLIKE");

        } else {
            // Offline taps show a toast, and the heart keeps the state the tap gave it.
            ToastHelper.showShort(mContext, "Please check your internet connection");
        }
    }

    /**
     * Binds mRecommendedSongList to a new adapter, so later clear and addAll calls on that list
     * are what the adapter displays.
     */
    private void setAdapter() {
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        mSongRecommendedAdapter = new SongsTabAdapter(mContext, mRecommendedSongList, true,
                mRecyclerView, SongInfoDetailsActivity.class.getSimpleName(), "songs");
        mRecyclerView.setAdapter(mSongRecommendedAdapter);
    }
}
