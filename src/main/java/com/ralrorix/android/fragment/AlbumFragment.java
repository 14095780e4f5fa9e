/*
 * Shows one album's detail screen: header texts, cover and blurred backdrop, a like button, and a
 * RecyclerView whose rows are built in mAlbumItemList and drawn by AlbumRowAdapter. Online, data
 * arrives through a chain of Volley requests (details, then comments, then related people and
 * albums), and each step appends rows to the same list. Offline, songs come from the local
 * database and the chain is skipped. Two flags keep the comment and related steps from repeating
 * until a new comment or a recreated view clears them. A local broadcast receiver, registered
 * between onResume and onPause, redraws rows as downloads change.
 */
package com.ralrorix.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.adapter.AlbumRowAdapter;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.AlbumGSON;
import com.ralrorix.android.data.AlbumItem;
import com.ralrorix.android.data.Comment;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.db.OfflineDbHelper;
import com.ralrorix.android.interfaces.CommentCreateListener;
import com.ralrorix.android.interfaces.ContentDetailActivityInterface;
import com.ralrorix.android.interfaces.SongListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.LinkHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.TimeStampUtils;
import com.ralrorix.android.utils.ToastHelper;
import com.ralrorix.android.widget.CustomImage.BlurTransform;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumFragment extends Fragment
        implements SongListener, View.OnClickListener {
    /**
     * Also forms the page-visit event name sent in onViewCreated.
     */
    private static final String TAG = AlbumFragment.class.getSimpleName();
    /**
     * Runs after a comment is posted. Clearing both flags lets the comment and related steps run
     * again, and getAlbumDetails then rebuilds the whole row list from fresh data, because
     * loadAlbumData clears the list first.
     */
    CommentCreateListener mNewCommentListener = new CommentCreateListener() {
        @Override
        public void onCommentCreate(String contentId, Comment commentJson) {
            isRelatedFetched = false;
            isCommentFetched = false;
            getAlbumDetails();
        }
    };
    View lineView;
    private View mRootView;
    private Context mContext;
    private ContentDetailActivityInterface mListener;
    /**
     * Holds the album, the mix and the artist profile, filled either by the details response or,
     * offline, from the arguments and local songs. Many methods read getAlbum() from it, so those
     * calls need that step to have run.
     */
    private AlbumGSON albumData = new AlbumGSON();
    private AlbumRowAdapter albumDetailsAdapter;
    private AppBarLayout appBarLayout;
    private RecyclerView recycleViewSongs;

    private ImageView ivAlbumCdImage, ivArcBlurredImage,
            btnBack, btnClose;

    private LikeButton ivAlbumFavIcon;

    private TextView tvAlbumTitle,tvAlbumTitle1, tvAlbumYear, tvAlbumLang, btnPlayAll;
    private LinearLayout containerLike;

    /**
     * Row model for the adapter, which is built over this same list object. Rows are added here
     * and then announced with notifyDataSetChanged.
     */
    private ArrayList<AlbumItem> mAlbumItemList = new ArrayList<>();
    /**
     * Filled by the comments response; the COMMENT and MORE_COMMENT rows both hold this one list
     * object.
     */
    private ArrayList<Comment> mAlbumCommentsList = new ArrayList<>();
    /**
     * Songs of the album in response or database order. They feed the download check, the queue
     * button, the download service and the related ids.
     */
    private ArrayList<Song> mSongList = new ArrayList<>();

    private String albumTitle, albumYear, albumLang, albumImage;
    private String albumId, contentOrigin;
    /**
     * The two fetch flags are set before their request is sent, so a repeated call does nothing
     * until they are cleared. isPlayAll comes from the arguments and is used once.
     */
    private boolean isRelatedFetched = false, isCommentFetched = false, isPlayAll =false;
    private SkeletonScreen skeletonScreen;

    /**
     * Set by the caller; when true, onViewCreated makes no network request for the album data.
     */
    private boolean isOfflineAlbum;
    private boolean isDownloaded=false;

    /**
     * Lets unregisterReceiver run from any state without unregistering twice.
     */
    private boolean mReceiversRegistered;

    /**
     * Listens for the four download actions added in registerReceiver. Every broadcast ends in a
     * full adapter refresh, so the song rows redraw their download state.
     */
    private final BroadcastReceiver mDownloadingProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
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
            if (albumDetailsAdapter != null) albumDetailsAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Packs the album fields into the argument bundle. onCreate reads them back under the same
     * keys, so a key renamed here must also change there.
     */
    public static AlbumFragment newInstance(Album mData,boolean isOfflineAlbum, String origin, boolean isplay) {
        AlbumFragment fragment = new AlbumFragment();
        Bundle bundle = new Bundle();
        bundle.putString("album_id", mData.getAlbumId());
        bundle.putString("album_title", mData.getAlbumName());
        bundle.putString("album_year", mData.getAlbumRelYear());
        bundle.putString("album_language", mData.getLanguage());
        bundle.putString("album_image", mData.getAlbumArt());
        bundle.putBoolean("album_offline",isOfflineAlbum);
        bundle.putString("content_origin", origin);
        bundle.putBoolean("playall", isplay);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, all album fields stay null and the flags stay false.
        if (getArguments() != null) {
            albumId = getArguments().getString("album_id");
            albumImage = getArguments().getString("album_image");
            albumTitle = getArguments().getString("album_title");
            albumYear = getArguments().getString("album_year");
            albumLang = getArguments().getString("album_language");
            isOfflineAlbum = getArguments().getBoolean("album_offline");
            contentOrigin = getArguments().getString("content_origin");
            isPlayAll = getArguments().getBoolean("playall");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_album, container, false);
        // A failure in event logging is written to the exception file, and the view is still
        // returned.
        try {
            EventHelper.logFBEvent("RALRORIX_CONTENT_ALBUM_VIEWED", contentOrigin);
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initObjects must run first, because prepareObjects uses the views it looks up.
        initObjects(view);
        prepareObjects();

        // Offline, an Album is assembled from the arguments and the songs stored for this album
        // id, and loadAlbumData runs at once. No comments, related rows or square ad are added on
        // this path.
        if (isOfflineAlbum){
            mSongList.clear();
            mSongList.addAll(OfflineDbHelper.getOfflineSongsData("albumID", albumId));
            Album offlineData = new Album();
            offlineData.setAlbumName(albumTitle);
            offlineData.setAlbumId(albumId);
            offlineData.setAlbumArt(albumImage);
            offlineData.setSongs(mSongList);
            albumData.setAlbum(offlineData);
            loadAlbumData();
        }else {
            // Online, rows appear only when the details response arrives; see getAlbumDetails.
            getAlbumDetails();
        }

        // The ad check and the page-visit event follow either path.
        InterstitialAdHelper.showAdIfNecessary();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The host must implement ContentDetailActivityInterface; any other host makes attach fail
        // with a RuntimeException.
        if (context instanceof ContentDetailActivityInterface) {
            mListener = (ContentDetailActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ContentDetailActivityInterface");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so that no reference to the host outlives the attachment.
        mListener = null;
    }


    @Override
    public void onStop() {
        super.onStop();
        if (albumData != null){
            // Ends the view action that loadAlbumData starts. getAction rebuilds it from the same
            // album, so the name and URL match.
            FirebaseUserActions.getInstance().end(getAction());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a view recreated from the back stack fetches comments and related rows
        // again, in the chain that onViewCreated starts.
        isRelatedFetched = false;
        isCommentFetched = false;
    }

    /**
     * Looks up every view the fragment touches and stores it in the fields the later methods read,
     * then wires the click and like listeners.
     */
    void initObjects(View rootView) {

        LinearLayout btnShare = rootView.findViewById(R.id.container_share);
        LinearLayout btnMore = rootView.findViewById(R.id.container_more_action);
        LinearLayout btnQueue = rootView.findViewById(R.id.container_queue);

        appBarLayout = rootView.findViewById(R.id.appbar_layout);


        ivAlbumCdImage = rootView.findViewById(R.id.iv_album_cd_image);
        ivArcBlurredImage = rootView.findViewById(R.id.iv_pl_image);
        ivAlbumFavIcon = rootView.findViewById(R.id.iv_album_fav_icon);
        containerLike = rootView.findViewById(R.id.container_like);

        btnBack = rootView.findViewById(R.id.btn_back);
        btnClose = rootView.findViewById(R.id.btn_close);
        btnPlayAll = rootView.findViewById(R.id.btn_play_all);
        tvAlbumTitle = rootView.findViewById(R.id.tv_album_title);
        tvAlbumTitle1 = rootView.findViewById(R.id.tv_album_title1);
        tvAlbumYear = rootView.findViewById(R.id.tv_album_year);
        lineView = rootView.findViewById(R.id.line_view);
        tvAlbumLang = rootView.findViewById(R.id.tv_album_lang);

        recycleViewSongs = rootView.findViewById(R.id.recycle_view_album_songs);

        // Both callbacks send users who are not logged in to sign-in. liked passes true only when
        // the album is not yet a favourite; unLiked passes false in both branches. isInitialLoad
        // is false each time.
        ivAlbumFavIcon.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                if (PreferenceManager.isUserLoggedIn()) {
                    if (albumData.getAlbum().isUserFav()) {
                        makeAlbumFavourite(false, false);
                    } else {
                        makeAlbumFavourite(true, false);
                    }
                } else {
                    IntentHelper.openSignInScreen(mContext);
                }
            }

            @Override
            public void unLiked(LikeButton likeButton) {
                if (PreferenceManager.isUserLoggedIn()) {
                    if (albumData.getAlbum().isUserFav()) {
                        makeAlbumFavourite(false, false);
                    } else {
                        makeAlbumFavourite(false, false);
                    }
                } else {
                    IntentHelper.openSignInScreen(mContext);
                }
            }
        });

        // A tap anywhere on the like container is forwarded to the like button, so it runs the
        // same callbacks.
        containerLike.setOnClickListener(view -> {
            ivAlbumFavIcon.performClick();
        });

        // All these buttons share onClick, which dispatches on the view id.
        btnPlayAll.setOnClickListener(this);

        btnClose.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnMore.setOnClickListener(this);
        btnQueue.setOnClickListener(this);
    }

    /**
     * Binds the adapter and layout manager, covers the list with a shimmer skeleton, fills the
     * header from the arguments and sets the icon from the local favourites. loadAlbumData later
     * replaces the texts and hides the skeleton.
     */
    void prepareObjects() {

        // The adapter also receives the comment listener that triggers a full reload.
        albumDetailsAdapter = new AlbumRowAdapter(mContext, this, mAlbumItemList,recycleViewSongs,isDownloaded,albumId,albumTitle,mNewCommentListener);
        recycleViewSongs.setLayoutManager(new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        recycleViewSongs.setAdapter(albumDetailsAdapter);
        albumDetailsAdapter.notifyDataSetChanged();

        // Ten shimmer rows cover the list until loadAlbumData calls hide.
        skeletonScreen = Skeleton.bind(recycleViewSongs)
                .adapter(albumDetailsAdapter)
                .shimmer(true)
                .angle(10)
                .frozen(false)
                .duration(300)
                .count(10)
                .load(R.layout.layout_shimmer_song_items)
                .show();

        setAlbumTitle(albumTitle);
        setAlbumYear(albumYear);
        setAlbumLang(albumLang);
        // Passing isInitialLoad as true only sets the icon state; no favourite request is made.
        makeAlbumFavourite(FavoritesHelper.isAlbumFav(albumId), true);

        initCollapsingToolBar();

        // Without a network, the cover is loaded here from the argument URL and the postponed
        // shared-element transition is started. With a network, loadAlbumData loads the cover
        // instead.
        if (!MyMethod.isNetworkAvailable() && !TextUtils.isEmpty(albumImage)) {
            GlideApp.with(mContext)
                    .load(albumImage)
                   .placeholder(R.drawable.img_default_square)
                   .error(R.drawable.img_default_square)
                    .into(ivAlbumCdImage);

            // setTransitionName exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ivAlbumCdImage.setTransitionName(albumId);
            }

            // Any failure in starting the transition is ignored, so the screen still loads.
            try {
                mListener.scheduleStartPostponedTransition(ivAlbumCdImage);
            } catch (Exception e) {

            }

        }


        // The blurred backdrop is loaded in both cases. A thumbnail at 30 percent of full size
        // shows first, and the fallback image covers a null URL.
        GlideApp.with(mContext)
                .load(albumImage)
                .transform(new BlurTransform(mContext, 25))
                .placeholder(R.drawable.img_default_square)
                .fallback(R.drawable.img_default_square)
                .error(R.drawable.img_default_square)
                .thumbnail(0.3f)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(ivArcBlurredImage);

    }

    /**
     * Switches the header between its expanded and collapsed looks as the app bar scrolls.
     */
    private void initCollapsingToolBar() {

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Read on the first callback and then reused; -1 marks it as not yet read.
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1)
                    scrollRange = appBarLayout.getTotalScrollRange();
                // verticalOffset runs from 0 down to minus the scroll range, so the sum is zero
                // only when fully collapsed. With a range of 300, an offset of -300 shows the
                // small title with primary-coloured text and icons; any other offset hides it and
                // tints them white.
                if (scrollRange + verticalOffset == 0) {
                    tvAlbumTitle.setVisibility(View.VISIBLE);
                    tvAlbumTitle.setTextColor(getResources().getColor(R.color.text_primary));
                    btnClose.setColorFilter(getResources().getColor(R.color.text_primary));
                    btnBack.setColorFilter(getResources().getColor(R.color.text_primary));
                } else {
                    int arcHeight = (int) getResources().getDimension(R.dimen.arc_height);
                    int totalHeight = Math.abs(scrollRange - arcHeight);
                    tvAlbumTitle.setVisibility(View.INVISIBLE);
                    tvAlbumTitle.setTextColor(getResources().getColor(R.color.white));
                    btnClose.setColorFilter(getResources().getColor(R.color.white));
                    btnBack.setColorFilter(getResources().getColor(R.color.white));
                }
            }
        });

    }

    /**
     * Writes both title views and keeps the field in step, so later reads see the title last
     * shown.
     */
    private void setAlbumTitle(String albumTitle) {
        tvAlbumTitle.setText(albumTitle);
        tvAlbumTitle1.setText(albumTitle);
        this.albumTitle = albumTitle;
    }

    private void setAlbumYear(String albumYear) {
        tvAlbumYear.setText(albumYear);
        this.albumYear = albumYear;

        // A missing year or the value 0 hides the separator line and drops the language label's
        // left margin from 12 to 0, so the label moves into the year's place.
        if (TextUtils.isEmpty(albumYear) || (albumYear.equalsIgnoreCase("0"))) {
            lineView.setVisibility(View.GONE);
            MyMethod.setMarginLeftRight(tvAlbumLang, mContext, 0, 12);
        }else{
            lineView.setVisibility(View.VISIBLE);
            MyMethod.setMarginLeftRight(tvAlbumLang, mContext, 12, 12);
        }

    }

    /**
     * Shows the language name for a code. If the conversion throws, the raw code is shown and
     * stored instead.
     */
    private void setAlbumLang(String albumLang) {
        try {
            String languageName = Helper.convertCodeToLanguage(albumLang);
            tvAlbumLang.setText(languageName);
            this.albumLang = languageName;
        } catch (Exception e) {
            tvAlbumLang.setText(albumLang);
            this.albumLang = albumLang;
            e.printStackTrace();
        }
    }

    /**
     * Turns albumData into screen content: header texts, the tracking start, the download check,
     * images and the full row list. It needs albumData.getAlbum() set, clears mAlbumItemList first
     * and does not notify the adapter itself.
     */
    private void loadAlbumData() {
        setAlbumTitle(albumData.getAlbum().getAlbumName());
        setAlbumYear(albumData.getAlbum().getAlbumRelYear());
        setAlbumLang(albumData.getAlbum().getLanguage());
        if (albumData != null) {
            // Starts the view action that onStop ends.
            FirebaseUserActions.getInstance().start(getAction());
            EventHelper.pageViewed(LinkHelper.getAlbumWebURL(albumData.getAlbum()));
        }
        // Removes the shimmer rows now that data exists.
        skeletonScreen.hide();

        // True only when the album's song ids match the downloaded ids as sets; see
        // downloadAllButtonUpdate.
        isDownloaded = downloadAllButtonUpdate(albumId,mSongList);


        // With a network, the cover URL from the album data replaces the argument one. The
        // no-network cover was handled in prepareObjects.
        if (MyMethod.isNetworkAvailable()) {
            albumImage = albumData.getAlbum().getAlbumArt();
            try {
                if (!TextUtils.isEmpty(albumImage)) {
                    GlideApp.with(mContext)
                            .load(albumImage)
                           .placeholder(R.drawable.img_default_square)
                           .error(R.drawable.img_default_square)
                           .into(ivAlbumCdImage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                GlideApp.with(mContext)
                        .load(albumImage)
                        .transform(new BlurTransform(mContext, 25))
                        .placeholder(R.drawable.img_default_square)
                        .fallback(R.drawable.img_default_square)
                        .error(R.drawable.img_default_square)
                        .thumbnail(0.3f)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(ivArcBlurredImage);
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
        }

        // The list is rebuilt from scratch, so a reload after a new comment does not duplicate
        // rows.
        mAlbumItemList.clear();

        // Rows go in this order: the artist profile when it has a name, a large ad, the mix when
        // not empty, the download row, then the songs.
        if (!TextUtils.isEmpty(albumData.getArtistProfile().getName())) {
            mAlbumItemList.add(new AlbumItem(albumData.getArtistProfile(), AlbumItem.CELEB_PROFILE));
        }

        mAlbumItemList.add(new AlbumItem(AlbumItem.AD_LARGE_DYNAMIC));
        if (albumData.getSmartmix().size() > 0) {
            mAlbumItemList.add(new AlbumItem(albumData.getSmartmix(), AlbumItem.RALRORIX_MIX));
        }
        mAlbumItemList.add(new AlbumItem(albumData.getAlbum(), AlbumItem.ALBUM_TRACK_DOWNLOAD));

        // A smart ad goes before the second song. For 8 songs (indices 0 to 7) the rows are: song
        // 0, smart ad, songs 1 to 6, large ad, song 7.
        for (int i = 0; i < albumData.getAlbum().getSongs().size(); i++) {
            try {
                if (i==0){
                    mAlbumItemList.add(new AlbumItem(albumData.getAlbum().getSongs(), albumData.getAlbum().getSongs().get(0), i, true, AlbumItem.TRACK));
                }else if (i==1){
                    mAlbumItemList.add(new AlbumItem(AlbumItem.SMART_AD));
                    mAlbumItemList.add(new AlbumItem(albumData.getAlbum().getSongs(), albumData.getAlbum().getSongs().get(i), i, true, AlbumItem.TRACK));
                }else {
                    // an ad row after every seventh song
                    if (i % 7 ==0){
                        mAlbumItemList.add(new AlbumItem(AlbumItem.AD_LARGE_DYNAMIC));
                    }
                    mAlbumItemList.add(new AlbumItem(albumData.getAlbum().getSongs(), albumData.getAlbum().getSongs().get(i), i, true, AlbumItem.TRACK));
                }
            } catch (Exception e) {
                // A failure on one song is logged and only that song is skipped, so the others
                // still appear.
                Logger.writeExceptionFile(e);
            }
        }

        // isPlayAll is cleared on first use, so a reload, such as one after a new comment, does
        // not click Play All again.
        if (isPlayAll) {
            isPlayAll = false;
            btnPlayAll.performClick();
        }

    }

    /**
     * The chain runs in this order: details, loadAlbumData, square ad row (6),
     * getCommentDetails, getRelatedDetails. If this request fails, only the error handler runs and
     * the chain stops there.
     */
    private void getAlbumDetails() {
        VolleyRequest<AlbumGSON> request = new VolleyRequest<>(ApiHelper.getAlbumDetails(), AlbumGSON.class, false);
        // The request sends the album id, the display language, the user id only when logged in,
        // and the public IP.
        request.putParam("aId", albumId);
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        if (PreferenceManager.isUserLoggedIn()) {
            request.putParam("rGuid", PreferenceManager.getRalrorixGuid());
        }
        request.putParam("userip", PreferenceManager.getPublicIPAddress());
        request.listener(result -> {
            // The response replaces the songs and all three parts of albumData before
            // loadAlbumData builds the rows.
            mSongList.clear();
            mSongList.addAll(result.getAlbum().getSongs());
            albumData.setAlbum(result.getAlbum());
            albumData.setSmartmix(result.getSmartmix());
            albumData.setArtistProfile(result.getArtistProfile());

            loadAlbumData();

            // Placed after the song rows and ahead of the comment rows that getCommentDetails
            // appends.
            mAlbumItemList.add(new AlbumItem(AlbumItem.SQUARE_AD));
            getCommentDetails();
        });
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, false));
        RequestManager.getInstance().addToRequestQueue(request, "API_ALBUM_DETAILS");
    }

    /**
     * Builds a set of role-prefixed people ids from every song and requests cast and related
     * albums. It runs once per flag reset, and its rows end the list.
     */
    private void getRelatedDetails() {
        try {
            if (!isRelatedFetched) {
                isRelatedFetched = true;

                Set<String> relatedIds = new HashSet<>();

                // For each role, the comma-separated field gets its prefix on every entry. An
                // artist field p,q becomes p,A:q after the replace and splits into p and A:q. The
                // set drops ids shared across songs.
                for (Song item : mSongList) {
                    if (item.getArtist() != null) {

                        String[] artists = item.getArtist().replace(",", ",A:").split(",");
                        // The replace puts no prefix on the first entry, so it is added here. An
                        // empty first entry is left unprefixed and removed below.
                        if (!artists[0].equalsIgnoreCase("")){
                            artists[0] = "A:" + artists[0];
                        }
                        relatedIds.addAll(Arrays.asList(artists));
                    }
                    if (item.getMusic() != null) {

                        String[] music = item.getMusic().replace(",", ",MD:").split(",");
                        if (!music[0].equalsIgnoreCase("")){
                            music[0] = "MD:" +music[0];
                        }

                        relatedIds.addAll(Arrays.asList(music));
                    }
                    if (item.getSingers() != null) {
                        String[] singers = item.getSingers().replace(",", ",S:").split(",");
                        if (!singers[0].equalsIgnoreCase("")){
                            singers[0] = "S:" +singers[0];
                        }
                        relatedIds.addAll(Arrays.asList(singers));
                    }
                    if (item.getLyricist() != null) {
                        String[] lyricist = item.getLyricist().replace(",", ",L:").split(",");
                        if (!lyricist[0].equalsIgnoreCase("")){
                            lyricist[0] = "L:" + lyricist[0];
                        }
                        relatedIds.addAll(Arrays.asList(lyricist));
                    }
                }

                // Drops the empty entries that empty fields leave, so the id list has no blank
                // items.
                relatedIds.remove("");

                // The ids are joined with commas in the set's iteration order, which a HashSet
                // does not fix.
                String relatedIdStr = TextUtils.join(",", relatedIds.toArray());

                VolleyRequest<AlbumGSON> request = new VolleyRequest<>(ApiHelper.getRelatedDetails(), AlbumGSON.class, false);

                request.putParam("v", "1");
                request.putParam("id", relatedIdStr);
                request.putParam("aId", albumId);
                // The album language is read from albumData, so this step needs the details step
                // to have run.
                request.putParam("l", albumData.getAlbum().getLanguage());
                request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
                if (PreferenceManager.isUserLoggedIn()) {
                    request.putParam("rGuid", PreferenceManager.getRalrorixGuid());
                }

                // Cast (1) and related (4) rows are added only when not empty. The type 13 row is
                // always appended last. The square ad and comment rows were added without a
                // notification too, so the whole list is reported as changed.
                request.listener(result -> {
                    try {
                        if (result.getCastProfile().size() > 0) {
                            com.ralrorix.android.data.Skeleton skeleton = new com.ralrorix.android.data.Skeleton();
                            skeleton.setTitle("Cast & Crew");
                            mAlbumItemList.add(new AlbumItem(skeleton, result.getCastProfile(), AlbumItem.CAST_CREW));
                        }
                        if (result.getRelated().size() > 0) {
                            com.ralrorix.android.data.Skeleton skeleton = new com.ralrorix.android.data.Skeleton();
                            skeleton.setTitle("Related Albums");
                            mAlbumItemList.add(new AlbumItem(skeleton, result.getRelated(), AlbumItem.RELATED));
                        }
                        mAlbumItemList.add(new AlbumItem(null, null, AlbumItem.PADDING));
                        albumDetailsAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
                RequestManager.getInstance().addToRequestQueue(request, "API_ALBUM_RELATED");
            }
        } catch (Exception e) {
            Logger.d(" Exception", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fetches the album's comments as raw JSON and appends the comment rows. Once past the flag
     * check, each outcome (success, parse failure, request error, or an exception while building
     * the request) then starts the related step. When the flag is already set, nothing runs.
     */
    private void getCommentDetails() {
        try {
            if (!isCommentFetched) {
                isCommentFetched = true;
                // Cleared before each fetch because the comment rows hold this list object, so old
                // comments are not carried over.
                mAlbumCommentsList.clear();

                // Unlike the other requests, this GET returns a plain JSONObject that is parsed by
                // hand below.
                VolleyRequest<JSONObject> request = new VolleyRequest<>(Request.Method.GET, ApiHelper.apiComments(), JSONObject.class, true);
                request.putParam("svc","getComments");
                request.putParam("postid",albumId);
                request.putParam("userid",PreferenceManager.getRalrorixGuid());
                request.putParam("parentid","P");
                request.putParam("serviceId",mContext.getResources().getString(R.string.comment_service_id));
                request.putParam("rnd",TimeStampUtils.getCurrentTimeMillis());

                request.listener(response -> {
                    try {
                        JSONObject dataJsonObject = response.getJSONObject("data");
                        // The comment row is added whenever the response has a comments key, even
                        // an empty array. A second row follows above 10 comments: 11 comments give
                        // both rows, 10 give only the first.
                        if (dataJsonObject.has("comments")) {
                            JSONArray commentsArray = dataJsonObject.getJSONArray("comments");
                            if (commentsArray.length() > 0) {
                                Gson gson = new GsonBuilder().create();
                                // Gson turns the array into Comment objects through
                                // CommentListType, which carries the element type.
                                mAlbumCommentsList.addAll(gson.fromJson(String.valueOf(commentsArray), new CommentListType().getType()));
                            }
                            com.ralrorix.android.data.Skeleton skeleton = new com.ralrorix.android.data.Skeleton();
                            skeleton.setTitle("comments");
                            mAlbumItemList.add(new AlbumItem(skeleton,mAlbumCommentsList,AlbumItem.COMMENT));
                            if (mAlbumCommentsList.size() > 10){
                                mAlbumItemList.add(new AlbumItem(skeleton,mAlbumCommentsList,AlbumItem.MORE_COMMENT));
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Called after the rows are added, so the related rows come after the
                    // comments.
                    getRelatedDetails();
                });
                request.errorListener(error -> {
                    // The chain continues even when the comment request fails.
                    getRelatedDetails();
                    VolleyErrorHandler.handle(mContext, request, error, true);
                });
                RequestManager.getInstance().addToRequestQueue(request, "API_COMMENTS_LIST");
            }
        }catch (Exception e){
            Logger.d("Exception", e.getMessage());
            getRelatedDetails();
            e.printStackTrace();
        }
    }

    /**
     * Collects the song ids, reads the downloaded song ids stored for this album from the offline
     * database, and compares the two as sets. The cursor and the database are closed before
     * returning.
     */
    private boolean downloadAllButtonUpdate(String albumId,ArrayList<Song>songlist){

        ArrayList<String> allSongsId = new ArrayList<>();
        for (Song mSong : songlist){
            allSongsId.add(mSong.getSongId());
        }

        OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
        offlineDbHelper.open();

        ArrayList<String> offlineSongIdList = new ArrayList<>();
        Cursor cursor = offlineDbHelper.getDownloadedUniqueSongsDataByFilter("albumID", albumId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Walks every row from first to last, reading the songId column.
                while (!cursor.isAfterLast()) {
                    offlineSongIdList.add(cursor.getString(cursor.getColumnIndex("songId")));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        offlineDbHelper.close();

        // With songs a and b, downloads b and a give true, while downloads of a alone give false.
        return listEqualsIgnoreOrder(allSongsId,offlineSongIdList);
    }

    /**
     * Acts only when registered and then clears the flag, so pausing or repeated calls do nothing
     * extra.
     */
    private void unregisterReceiver() {
        if (mReceiversRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDownloadingProgressReceiver);
            mReceiversRegistered = false;
        }
    }

    /**
     * Names the action after the album with " Songs" appended and links it to the album web URL.
     * It needs albumData.getAlbum() set.
     */
    public Action getAction() {
        return Actions.newView(albumData.getAlbum().getAlbumName() + " Songs", LinkHelper.getAlbumWebURL(albumData.getAlbum()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Download updates are received only while the fragment is resumed.
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    private void registerReceiver() {
        // Unregistering first keeps the receiver from being registered twice.
        unregisterReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_QUEUED");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_REMOVE");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDownloadingProgressReceiver, filter);
        mReceiversRegistered = true;
    }

    @Override
    public void onClick(View view) {

        // Ids not listed here are ignored.
        switch (view.getId()) {
            case R.id.btn_back:
                // Back and close both go to the host with an empty bundle, and the host decides
                // what each does.
                mListener.onClickAtView(this, view, new Bundle());
                break;
            case R.id.btn_close:
                mListener.onClickAtView(this, view, new Bundle());
                break;
            case R.id.btn_play_all:
                // Queues the album's songs only when the album is available, and otherwise shows a
                // not-available toast. loadAlbumData also clicks this button once when the
                // fragment was opened with playall.
                if (albumData.getAlbum().getAvailStatus()) {
                    PreferenceManager.setVideoAdReadyStatus(true);
                    PlaybackHelper.insertSongsToQueue(albumData.getAlbum().getSongs(), "album",true);
                } else {
                    ToastHelper.showContentNotAvailableToast(mContext);
                }
                break;
            case R.id.container_like:
                if (PreferenceManager.isUserLoggedIn()) {
                    if (albumData.getAlbum().isUserFav()) {
                        makeAlbumFavourite(false, false);
                    } else {
                        makeAlbumFavourite(true, false);
                    }
                } else {
                    IntentHelper.openSignInScreen(mContext);
                }
                break;
            case R.id.container_share:
                ShareHelper.whatsappDirectShare(mContext, albumData.getAlbum());
                break;
            case R.id.container_more_action:
                Helper.showAlbumMoreMenu(mContext, albumData.getAlbum(), "Album");
                break;
            case R.id.container_queue:
                if (albumData.getAlbum().getAvailStatus()) {
                    // The queue button passes mSongList with false, while Play All passes the
                    // album's own song list with true.
                    PlaybackHelper.insertSongsToQueue(mSongList, "album",false);
                } else {
                    ToastHelper.showContentNotAvailableToast(mContext);
                }
                break;
            case R.id.iv_album_download_icon:
                if (albumData.getAlbum().getAvailStatus()){
                    EventHelper.eventDownloadClicked("Album");
                    // The context is cast to BaseActivity, so this case needs a host of that type.
                    OfflineHelper.startDownloadService((BaseActivity) mContext,mSongList);
                }else{
                    ToastHelper.showContentNotAvailableToast(mContext);
                }

                break;

        }
    }

    /**
     * With isInitialLoad true, only the icon is set. For a user action, true asks FavoritesHelper
     * to add the album, marks the icon liked only on success and shows the returned message either
     * way. false leaves the favourites unchanged, keeps the icon liked and shows an
     * already-in-favorites toast.
     */
    private void makeAlbumFavourite(boolean isLiked, boolean isInitialLoad) {

        if (isInitialLoad) {
            if (isLiked) {
                ivAlbumFavIcon.setLiked(true);
            } else {
                ivAlbumFavIcon.setLiked(false);
            }
        } else {
            if (isLiked) {
                FavoritesHelper.addAlbumFav(albumId, (isSuccess, message) -> {
                    if (isSuccess) {
                        ivAlbumFavIcon.setLiked(true);
                        ToastHelper.showShort(mContext,message);
                    } else {
                        ToastHelper.showShort(mContext,message);
                    }
                });
            } else {
                ivAlbumFavIcon.setLiked(true);
                ToastHelper.showShort(mContext, "Already in favorites!");
            }
        }
    }

    /**
     * Compares the two lists as sets, so order and duplicates do not matter. If either list is
     * empty the result is false, so an album with no songs or no downloads never counts as
     * downloaded.
     */
    private boolean listEqualsIgnoreOrder(List<String> list1, List<String> list2) {
        if (list1.size()>0 && list2.size()>0){
            return new HashSet<>(list1).equals(new HashSet<>(list2));
        }else {
            return false;
        }
    }

    @Override
    public void onSongRowLongClicked(int position) {

    }

    /**
     * Queues only the tapped song.
     */
    @Override
    public void onIconClicked(int position, Song songInfo) {
        PlaybackHelper.insertSongToQueue(songInfo,true);
    }
}
