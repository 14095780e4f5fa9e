/*
 * Shows one playlist's detail screen: a header image and title, count labels, and a RecyclerView
 * of mixed rows (header, tags, ad slots, tracks, comments) rendered by a RowAdapter. newInstance
 * packs the arguments, onCreate reads them, and onViewCreated binds the views and then calls
 * prepareObjects. prepareObjects either fills the track rows from the offline database or asks the
 * server for details. The server response rebuilds mRowItemList and then triggers a one-time
 * comment fetch that appends more rows. mRowItemList is the list the adapter holds, so each change
 * to it is followed by notifyDataSetChanged. While the screen is resumed, a local broadcast
 * receiver refreshes the rows on download events.
 */
package com.ralrorix.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.CommentsActivity;
import com.ralrorix.android.adapter.RowAdapter;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Comment;
import com.ralrorix.android.data.PlTags;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.data.RowItem;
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
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for its own header buttons through View.OnClickListener and for per-song row events from
 * the adapter through SongListener.
 */
public class PublicPlaylistFragment extends Fragment implements View.OnClickListener, SongListener {

    /**
     * Used to build the "FE_" page-visit event name in onViewCreated.
     */
    private final static String TAG = PublicPlaylistFragment.class.getSimpleName();
    private View mRootView;
    private AppBarLayout appBarLayout;
    private ImageView bntClose, bntMore, btnPlayAll, ivPplCdImage, ivPplDownloadIcon;
    private TextView tvToolbarTitle, tvPlTitle, tvPlPubDateDifference, tvPlSongCount,
            tvPlListenCount, tvLikeCount, tvCommentsCount, tvShareCount, pubDateMid, songCountMid;
    private RecyclerView recycleViewPpl;
    private Context mContext;
    private ContentDetailActivityInterface mListener;
    /**
     * Records whether mDownloadingProgressReceiver is registered, so unregisterReceiver only
     * unregisters after a successful register.
     */
    private boolean mReceiversRegistered;
    /**
     * Created in prepareObjects around mRowItemList, so the rows it draws are exactly the contents
     * of that list.
     */
    private RowAdapter mPlRowAdapter;
    /**
     * Taken from the "public_playlist_offline" argument; when true, songs come from the local
     * database, the count labels are hidden and no details request is made.
     */
    private boolean isOfflinePpl = false;
    /**
     * Handed by reference to the adapter, so it is cleared and refilled, never reassigned;
     * assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<RowItem> mRowItemList = new ArrayList<>();
    private ArrayList<PlTags> mPlTagList = new ArrayList<>();
    /**
     * Holds only tracks, with no header, tag or ad rows; play-all, download and the all-downloaded
     * check all read this list.
     */
    private ArrayList<Song> mSongList = new ArrayList<>();
    private SkeletonScreen skeletonScreen;
    private ArrayList<Comment> mCommentsList = new ArrayList<>();
    /**
     * Guards getCommentDetails so the comment rows are appended once per details load;
     * mCommentCreateListener clears it before reloading.
     */
    private boolean isCommentFetched = false;
    /**
     * Runs when the adapter reports a new comment. It ignores its arguments, clears the fetch flag
     * and reloads the details, which clears and rebuilds every row and then fetches comments
     * again.
     */
    CommentCreateListener mCommentCreateListener = (commentCount, commentList) -> {
        isCommentFetched = false;
        getPplDetails();
    };
    private String contentOrigin;
    /**
     * Starts as an empty Playlist, is replaced by the "data" argument in onCreate, and is replaced
     * again by the server response in getPplDetails.
     */
    private Playlist mPlaylist = new Playlist();

    /**
     * Use this factory method to create a new instance of
     * public playlist fragment using the provided parameters.
     *
     * @return A new instance of fragment PublicPlaylistFragment.
     */
    public static PublicPlaylistFragment newInstance(Playlist playlist, boolean isOffline, String contentOrigin) {
        // The bundle keys written here must match the ones read back in onCreate.
        PublicPlaylistFragment fragment = new PublicPlaylistFragment();
        Bundle args = new Bundle();
        args.putParcelable("data", playlist);
        args.putBoolean("public_playlist_offline", isOffline);
        args.putString("content_origin", contentOrigin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        mContext = context;
        // Fails at attach time when the host does not implement the interface, rather than later
        // when the close button calls mListener.
        if (context instanceof ContentDetailActivityInterface) {
            mListener = (ContentDetailActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ContentDetailActivityInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_playlist_new, container, false);
        // contentOrigin is already set here because onCreate runs before onCreateView; a logging
        // failure is written to the exception file and does not stop the view from being returned.
        try {
            EventHelper.logFBEvent("RALRORIX_CONTENT_PLAYLIST_VIEWED", contentOrigin);
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initObjects must run first: prepareObjects and everything it calls use the views looked
        // up there.
        initObjects(view);
        prepareObjects();
        InterstitialAdHelper.showAdIfNecessary();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    void initObjects(View view) {
        appBarLayout = view.findViewById(R.id.appbar_layout);
        bntClose = view.findViewById(R.id.btn_close);
        tvToolbarTitle = view.findViewById(R.id.tv_toolbar_title);
        bntMore = view.findViewById(R.id.btn_more);
        tvPlTitle = view.findViewById(R.id.tv_pl_title);
        tvPlPubDateDifference = view.findViewById(R.id.tv_pl_pub_date);
        tvPlSongCount = view.findViewById(R.id.tv_pl_song_count);
        tvPlListenCount = view.findViewById(R.id.tv_pl_listen_count);
        tvLikeCount = view.findViewById(R.id.tv_like_count);
        tvCommentsCount = view.findViewById(R.id.tv_comments_count);
        tvShareCount = view.findViewById(R.id.tv_share_count);
        pubDateMid = view.findViewById(R.id.pub_date_mid);
        songCountMid = view.findViewById(R.id.song_count_mid);
        ivPplCdImage = view.findViewById(R.id.iv_pl_image);
        btnPlayAll = view.findViewById(R.id.iv_play_all);
        ivPplDownloadIcon = view.findViewById(R.id.iv_download_song);
        btnPlayAll.setOnClickListener(this);
        bntMore.setOnClickListener(this);
        ivPplDownloadIcon.setOnClickListener(this);
        tvLikeCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Favoriting needs a signed-in user, otherwise the sign-in screen opens. An empty
                // playlist id is treated as private and refused with a toast.
                if (PreferenceManager.isUserLoggedIn()) {
                    if (!TextUtils.isEmpty(mPlaylist.getId())) {
                        makePlaylistFavourite(mPlaylist);
                    } else {
                        ToastHelper.showLong(mContext, "Private playlist cannot be added to favorites!!!");
                    }
                } else {
                    IntentHelper.openSignInScreen(mContext);
                }
            }
        });
        tvCommentsCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comments screen gets the playlist id, the title and a "from" value of
                // "playlist".
                Bundle bundle = new Bundle();
                bundle.putString("id", mPlaylist.getId());
                bundle.putString("title", mPlaylist.getPlName());
                bundle.putString("from", "playlist");
                Intent commentsIntent = new Intent(mContext, CommentsActivity.class);
                commentsIntent.putExtras(bundle);
                mContext.startActivity(commentsIntent);
            }
        });
        tvShareCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share report is sent and not awaited, and the share sheet opens straight
                // away whether or not the report succeeds.
                sendShareReport(mPlaylist);

                ShareHelper.whatsappDirectShare(mContext, mPlaylist);
            }
        });
        recycleViewPpl = view.findViewById(R.id.recycle_view_album_songs);
        attachLoadMore();
    }

    /**
     * Only sets the like icon from the favorites state; the like count text is set separately from
     * the server response.
     */
    private void checkPlaylistFavourite(Playlist playlist) {
        if (FavoritesHelper.isPlaylistFav(playlist.getId())) {
            tvLikeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_hard_medium_green, 0, 0, 0);
        } else {
            tvLikeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_hard_medium, 0, 0, 0);
        }
    }

    /**
     * When already a favorite, it only turns the icon green and shows a toast. Otherwise the add
     * runs asynchronously and the callback picks the icon from its success flag. The caller passes
     * mPlaylist, so both ids refer to the same playlist.
     */
    private void makePlaylistFavourite(Playlist playlist) {
        if (FavoritesHelper.isPlaylistFav(playlist.getId())) {
            tvLikeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_hard_medium_green, 0, 0, 0);
            ToastHelper.showShort(mContext, "Playlist already in your library!");
        } else {
            FavoritesHelper.addPlaylistFav(mPlaylist.getId(), (success, message) -> {
                if (success) {
                    tvLikeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_hard_medium_green, 0, 0, 0);
                    ToastHelper.showShort(mContext, message);
                } else {
                    tvLikeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_hard_medium, 0, 0, 0);
                    ToastHelper.showShort(mContext, message);
                }
            });
        }
    }

    /**
     * When a scroll stops at the bottom (canScrollVertically(1) is false) and the user is not
     * premium, it adds bottom padding equal to the bottom_sheet_player_with_menu_peek_height
     * dimension. Nothing here removes that padding again.
     */
    private void attachLoadMore() {
        recycleViewPpl.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!recyclerView.canScrollVertically(1)) {
                    if (!PreferenceManager.getPremiumState()) {
                        recyclerView.setPadding(0, 0, 0, (int)getResources().getDimension(R.dimen.bottom_sheet_player_with_menu_peek_height));
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mPlaylist stays the empty default and isOfflinePpl stays false.
        if (getArguments() != null) {
            mPlaylist = getArguments().getParcelable("data");
            isOfflinePpl = getArguments().getBoolean("public_playlist_offline", false);
            contentOrigin = getArguments().getString("content_origin");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered in onResume and unregistered in onPause, so download
        // broadcasts only refresh the list while the screen is in the foreground.
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Uses the same guard as the start call in setPlayListTitle, so an end is only sent for a
        // playlist that has a name.
        if (mPlaylist != null && !TextUtils.isEmpty(mPlaylist.getPlName())) {
            FirebaseUserActions.getInstance().end(getAction());
        }
    }

    /**
     * Builds a view action from the playlist name and its public web URL. Start and end call this
     * on the current mPlaylist.
     */
    public Action getAction() {
        return Actions.newView(mPlaylist.getPlName(), LinkHelper.getPublicPlaylistWebURL(mPlaylist));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference after detach keeps the close handler from reaching a
        // detached activity.
        mListener = null;
    }

    void prepareObjects() {
        ivPplDownloadIcon.setOnClickListener(this);
        btnPlayAll.setOnClickListener(this);
        bntClose.setOnClickListener(this);
        // The adapter receives the playlist id and name from the arguments at creation time; it
        // does not see the later server copy through these parameters.
        mPlRowAdapter = new RowAdapter(mContext, mRowItemList, recycleViewPpl, PublicPlaylistFragment.class.getSimpleName(), this, mPlaylist.getId(), mPlaylist.getPlName(), null);
        recycleViewPpl.setLayoutManager(new WrapContentLinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        recycleViewPpl.setAdapter(mPlRowAdapter);
        // Shows ten shimmer rows over the list until updateAdapter hides the skeleton, either from
        // the offline data or from the server response.
        skeletonScreen = Skeleton.bind(recycleViewPpl)
                .adapter(mPlRowAdapter)
                .shimmer(true)
                .angle(10)
                .frozen(false)
                .duration(300)
                .count(10)
                .load(R.layout.layout_shimmer_song_items)
                .show();
        initCollapsingToolBar();
        setPlayListTitle();
        loadCdImage();
        if (isOfflinePpl) {
            hideCountDetails();
            loadPlaylistData();
            mSongList.clear();
            mRowItemList.clear();

            // Offline songs are looked up by a sourceId equal to this playlist's id; an empty
            // result leaves the list with no rows.
            mSongList.addAll(OfflineDbHelper.getOfflineSongsData("sourceId", mPlaylist.getId()));
            com.ralrorix.android.data.Skeleton mSkeleton = new com.ralrorix.android.data.Skeleton();

            // Both branches add the same TRACK_ROW items. For 1 to 9 songs the first branch also
            // joins the song ids with commas, for example ids a, b, c give "a,b,c".
            if (mSongList.size() > 0 && mSongList.size() < 10) {
                String songIds[] = new String[mSongList.size()];

                StringBuilder builder = new StringBuilder();
                for (int idIndex = 0; idIndex < mSongList.size(); idIndex++) {

                    songIds[idIndex] = mSongList.get(idIndex).getSongId();
                    if (idIndex != 0) {
                        builder.append(",");
                    }
                    builder.append(songIds[idIndex]);
                }

                for (int index = 0; index < mSongList.size(); index++) {
                    // Each row carries its own song plus the whole song list.
                    mRowItemList.add(new RowItem(mSkeleton, mSongList.get(index), mSongList, RowItem.TRACK_ROW));
                }
                updateAdapter();
            } else {
                for (int index = 0; index < mSongList.size(); index++) {
                    mRowItemList.add(new RowItem(mSkeleton, mSongList.get(index), mSongList, RowItem.TRACK_ROW));
                }
                updateAdapter();
            }
        } else {
            // In the online branch the count labels become visible first, so the details response
            // can fill them in.
            visibleCountDetails();
            getPplDetails();
        }
    }

    private void hideCountDetails() {
        // INVISIBLE rather than GONE keeps the header layout the same size when the counts are
        // hidden.
        bntMore.setVisibility(View.INVISIBLE);
        tvPlPubDateDifference.setVisibility(View.INVISIBLE);
        tvPlSongCount.setVisibility(View.INVISIBLE);
        tvPlListenCount.setVisibility(View.INVISIBLE);
        tvLikeCount.setVisibility(View.INVISIBLE);
        tvCommentsCount.setVisibility(View.INVISIBLE);
        tvShareCount.setVisibility(View.INVISIBLE);
        pubDateMid.setVisibility(View.INVISIBLE);
        songCountMid.setVisibility(View.INVISIBLE);
    }

    private void visibleCountDetails() {
        bntMore.setVisibility(View.VISIBLE);
        tvPlPubDateDifference.setVisibility(View.VISIBLE);
        tvPlSongCount.setVisibility(View.VISIBLE);
        tvPlListenCount.setVisibility(View.VISIBLE);
        tvLikeCount.setVisibility(View.VISIBLE);
        tvCommentsCount.setVisibility(View.VISIBLE);
        tvShareCount.setVisibility(View.VISIBLE);
        pubDateMid.setVisibility(View.VISIBLE);
        songCountMid.setVisibility(View.VISIBLE);
    }

    /**
     * Overload keyed by a flag. When true, it adds the favorite and toasts the helper's message on
     * success or failure; when false, it only shows the already-in-library toast.
     */
    private void makePlaylistFavourite(boolean isFav) {
        if (isFav) {
            FavoritesHelper.addPlaylistFav(mPlaylist.getId(), (success, message) -> {
                if (success) {
                    ToastHelper.showShort(mContext, message);
                } else {
                    ToastHelper.showShort(mContext, message);
                }
            });
        } else {
            ToastHelper.showShort(mContext, "Playlist already in your library!");
        }
    }

    private void registerReceiver() {
        /*
         * Unregistering first to avoid multiple registrations
         */
        unregisterReceiver();

        /*
         * Registering all necessary receivers with Local Broadcast Manager
         */
        IntentFilter mDownloadingIntentFilter = new IntentFilter();
        // All four download actions lead to the same full adapter refresh in
        // mDownloadingProgressReceiver.
        mDownloadingIntentFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_QUEUED");
        mDownloadingIntentFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS");
        mDownloadingIntentFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED");
        mDownloadingIntentFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_REMOVE");
        LocalBroadcastManager.getInstance(mContext)
                .registerReceiver(mDownloadingProgressReceiver, mDownloadingIntentFilter);

        // Set only after registerReceiver returns, so a failed registration is never later
        // unregistered.
        mReceiversRegistered = true;
    }

    /**
     * Switches the toolbar between its expanded look (hidden title, white icons, circle behind
     * close) and its collapsed look (visible title, primary-colored icons, transparent close
     * background).
     */
    private void initCollapsingToolBar() {
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The scroll range is read on the first callback and then kept, so later changes
                // to the app bar's range are not picked up.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset runs from 0 when expanded to minus the range when collapsed. With
                // a range of 400, an offset of -360 leaves 40, which is under 50, so the collapsed
                // look is used. An offset of -300 leaves 100, so the expanded look stays.
                if (scrollRange + verticalOffset < 50) {
                    tvToolbarTitle.setVisibility(View.VISIBLE);
                    tvToolbarTitle.setTextColor(getResources().getColor(R.color.text_primary));
                    bntClose.setColorFilter(getResources().getColor(R.color.text_primary));
                    bntClose.setBackgroundColor(getResources().getColor(R.color.transparent));
                    bntMore.setColorFilter(getResources().getColor(R.color.text_primary));
                } else {
                    int transY = (int) getResources().getDimension(R.dimen.arc_height);
                    float alpha = (float) Math.abs(scrollRange - transY);
                    tvToolbarTitle.setVisibility(View.INVISIBLE);
                    tvToolbarTitle.setTextColor(getResources().getColor(R.color.white));
                    bntClose.setColorFilter(getResources().getColor(R.color.white));
                    bntClose.setBackgroundResource(R.drawable.shape_circle_semi_transparent_fill_no_stroke);
                    bntMore.setColorFilter(getResources().getColor(R.color.white));
                }
            }
        });
    }

    /**
     * The name is URL-decoded and then camel-cased; for example "my%20mix" decodes to "my mix"
     * before toCamelCase. A malformed escape such as "%zz" makes decode throw
     * IllegalArgumentException, and the title falls back to "Playlist".
     */
    private void setPlayListTitle() {
        if(!TextUtils.isEmpty(mPlaylist.getPlName())) {
            try {
                tvPlTitle.setText(Helper.toCamelCase(URLDecoder.decode(mPlaylist.getPlName(), "UTF-8")));
                tvToolbarTitle.setText(Helper.toCamelCase(URLDecoder.decode(mPlaylist.getPlName(), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                // UnsupportedEncodingException falls back to camel-casing the raw name, and to
                // "Playlist" if that fails too.
                try {
                    tvPlTitle.setText(Helper.toCamelCase(mPlaylist.getPlName()));
                    tvToolbarTitle.setText(Helper.toCamelCase(mPlaylist.getPlName()));
                } catch (Exception ee) {
                    tvPlTitle.setText("Playlist");
                    tvToolbarTitle.setText("Playlist");
                }
            } catch (IllegalArgumentException exception) {
                tvPlTitle.setText("Playlist");
                tvToolbarTitle.setText("Playlist");
            }
        } else {
            tvPlTitle.setText("Playlist");
            tvToolbarTitle.setText("Playlist");
        }

        if (mPlaylist != null && !TextUtils.isEmpty(mPlaylist.getPlName())) {
            // Runs on each call, and loadPlaylistData calls this method again after data arrives,
            // so the start action and the page-view event can fire more than once per screen.
            FirebaseUserActions.getInstance().start(getAction());
            EventHelper.pageViewed(LinkHelper.getPublicPlaylistWebURL(mPlaylist));
        }
    }

    private void loadCdImage() {
        try {
            if (!TextUtils.isEmpty(mPlaylist.getPlImage())) {
                // Swaps each "/300/" path segment for "/450/", so ".../300/a.jpg" loads
                // ".../450/a.jpg". The default image is used while loading and on error.
                GlideApp.with(mContext)
                        .load(mPlaylist.getPlImage().replace("/300/", "/450/"))
                        .placeholder(R.drawable.img_default_land)
                        .error(R.drawable.img_default_land)
                        .into(ivPplCdImage);
            }
        } catch (Exception ex) {
            // Any exception during the image load is only logged, and the image view keeps what it
            // had.
            Logger.writeExceptionFile(ex);
        }
    }

    /**
     * Counts the unique downloaded rows whose playlistId matches and compares that count with the
     * number of tracks in mSongList. An empty song list with no downloads also counts as all
     * downloaded, for example 0 == 0.
     */
    private boolean isAllDownloaded() {
        OfflineDbHelper dbHelper = new OfflineDbHelper();
        // The database is opened per call and the cursor and database are closed before returning,
        // so the count is read fresh each time.
        dbHelper.open();
        Cursor cursor = dbHelper.getDownloadedUniqueSongsDataByFilter("playlistId", mPlaylist.getId());
        int downloadedSongCount = cursor.getCount();
        cursor.close();
        dbHelper.close();
        return mSongList.size() == downloadedSongCount;
    }

    /**
     * Hides the shimmer, redraws every row, then picks the complete or grey download icon from
     * isAllDownloaded.
     */
    private void updateAdapter() {
        if (mSongList != null) {
            skeletonScreen.hide();
            mPlRowAdapter.notifyDataSetChanged();
            if (isAllDownloaded()) {
                ivPplDownloadIcon.setImageResource(R.drawable.ic_download_new_complete);
            } else {
                ivPplDownloadIcon.setImageResource(R.drawable.ic_download_new_grey);
            }
        } else {
            skeletonScreen.hide();
        }
    }

    private void getPplDetails() {
        // Public playlists are requested by id with v=1. Otherwise cId is Base64-decoded as UTF-8
        // and sent as "cld"; if decoding throws, the request goes out without that parameter.
        VolleyRequest<Playlist> pplDetailsRequest = new VolleyRequest<>(ApiHelper.getPublicPlaylistDetails(), Playlist.class, true);
        pplDetailsRequest.putParam("userip", PreferenceManager.getPublicIPAddress());
        pplDetailsRequest.putParam("country", PreferenceManager.getUserCountryCode());
        // getType must be non-null here, since equalsIgnoreCase is called on it.
        if (mPlaylist.getType().equalsIgnoreCase("public")) {
            pplDetailsRequest.putParam("pId", mPlaylist.getId());
            pplDetailsRequest.putParam("v", "1");
        } else {
            try {
                byte[] data = Base64.decode(mPlaylist.getCId(), Base64.DEFAULT);
                String base64Text = new String(data, StandardCharsets.UTF_8);
                Logger.d("API_PUBLIC_PLAYLIST_DETAILS Base64Text", base64Text);
                pplDetailsRequest.putParam("cld", base64Text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        pplDetailsRequest.listener(response -> {
            try {
                // The server copy replaces mPlaylist, and all three lists are cleared, so a repeat
                // call (for example after a new comment) rebuilds the rows from scratch.
                mPlaylist = response;
                mRowItemList.clear();
                mPlTagList.clear();
                mSongList.clear();
                checkPlaylistFavourite(mPlaylist);
                try {
                    // Each count is set in its own try block, so a bad value in one field blanks
                    // only that label and the other labels are still filled in.
                    if (!TextUtils.isEmpty(mPlaylist.getPlDate())) {
                        // The timestamp is in seconds. Multiplying by 1000L makes the product a
                        // long, so a value such as 1,700,000,000 seconds does not overflow int on
                        // its way to milliseconds.
                        tvPlPubDateDifference.setText(TimeStampUtils.printTimeDifferenceFromSeconds(mPlaylist.getPlDateTimestamp() * 1000L, true));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    // Counts of zero or below show an empty label instead of "0".
                    if(mPlaylist.getSongCount() > 0) {
                        tvPlSongCount.setText(mPlaylist.getSongCount() + "");
                    } else {
                        tvPlSongCount.setText("");
                    }
                } catch (Exception ex) {
                    tvPlSongCount.setText("");
                    ex.printStackTrace();
                }

                try {
                    if(!TextUtils.isEmpty(mPlaylist.getPlHits())) {
                        tvPlListenCount.setText(mPlaylist.getPlHits());
                    } else {
                        tvPlListenCount.setText("");
                    }
                } catch (Exception ex) {
                    tvPlListenCount.setText("");
                    ex.printStackTrace();
                }

                try {
                    if(mPlaylist.getLikeCount() > 0) {
                        tvLikeCount.setText(mPlaylist.getLikeCount() + "");
                    } else {
                        tvLikeCount.setText("");
                    }
                } catch (Exception ex) {
                    tvLikeCount.setText("");
                    ex.printStackTrace();
                }

                try {
                    if(mPlaylist.getCommentCount() > 0) {
                        tvCommentsCount.setText(mPlaylist.getCommentCount() + "");
                    } else {
                        tvCommentsCount.setText("");
                    }
                } catch (Exception ex) {
                    tvCommentsCount.setText("");
                    ex.printStackTrace();
                }

                try {
                    if(mPlaylist.getShareCount() > 0) {
                        tvShareCount.setText(mPlaylist.getShareCount() + "");
                    } else {
                        tvShareCount.setText("");
                    }
                } catch (Exception ex) {
                    tvShareCount.setText("");
                    ex.printStackTrace();
                }

                mSongList.addAll(mPlaylist.getPlTracks());
                mPlTagList.addAll(mPlaylist.getPlTagList());
                com.ralrorix.android.data.Skeleton mSkeleton = new com.ralrorix.android.data.Skeleton();

                // Row order is a header, then tags, then tracks; comment rows are appended later
                // by getCommentDetails.
                mRowItemList.add(new RowItem(mSkeleton, mPlaylist, RowItem.PLAYLIST_HEADER));
                mRowItemList.add(new RowItem(mSkeleton, mPlTagList, RowItem.PL_TAGS));

                if (mSongList.size() > 0) {
                    for (int index = 0; index < mSongList.size(); index++) {

                        Song mSong = mSongList.get(index);
                        // An ad row goes before tracks 0, 7, 14 and so on. For example, 15 songs
                        // give ads before the 1st, 8th and 15th track, for 2 + 15 + 3 = 20 rows.
                        if (index % 7 == 0) {
                            /*Ad Banner*/
                            mRowItemList.add(new RowItem(RowItem.SMART_AD));
                        }
                        mRowItemList.add(new RowItem(mSkeleton, mSong, mSongList, RowItem.TRACK_ROW));
                    }
                }
                // The comment request starts only after the track rows are shown, so its rows land
                // after them.
                updateAdapter();
                getCommentDetails();
            } catch (Exception e) {
                // If building the rows throws, the shimmer is still hidden, and the title and
                // image are refreshed below.
                skeletonScreen.hide();
                Logger.writeExceptionFile(e);
            }
            // Outside the try block, so the title and image are refreshed from the response's
            // playlist even when building the rows fails.
            loadPlaylistData();
        });

        pplDetailsRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, pplDetailsRequest, error, true));
        RequestManager.getInstance().addToRequestQueue(pplDetailsRequest, "API_PUBLIC_PLAYLIST_DETAILS");
    }

    private void getCommentDetails() {
        if (!isCommentFetched) {
            // The flag is set before the request is sent, so calls made while it is in flight
            // return at once instead of adding a second comment section.
            isCommentFetched = true;
            mCommentsList.clear();
            VolleyRequest<JSONObject> commentListRequest = new VolleyRequest<>(Request.Method.GET, ApiHelper.apiComments(), JSONObject.class, true);
            commentListRequest.putParam("svc", "getComments");
            commentListRequest.putParam("postid", mPlaylist.getId());
            commentListRequest.putParam("userid", PreferenceManager.getRalrorixGuid());
            commentListRequest.putParam("parentid", "P");
            commentListRequest.putParam("serviceId", mContext.getResources().getString(R.string.comment_service_id));
            // rnd gives each request a different value from the current time.
            commentListRequest.putParam("rnd", TimeStampUtils.getCurrentTimeMillis());
            commentListRequest.listener(commentDetailsResponse -> {
                try {
                    Logger.d("Comment response", commentDetailsResponse);
                    JSONObject dataObj = commentDetailsResponse.getJSONObject("data");
                    if (dataObj.has("comments")) {
                        JSONArray commentsArray = dataObj.getJSONArray("comments");
                        if (commentsArray.length() > 0) {
                            Gson gson = new GsonBuilder().create();
                            // Gson returns a new list that replaces mCommentsList; that new list
                            // is the one placed into the comment row.
                            mCommentsList = gson.fromJson(String.valueOf(commentsArray), new TypeToken<ArrayList<Comment>>() {
                            }.getType());
                        }
                    }
                    com.ralrorix.android.data.Skeleton commentSkeleton = new com.ralrorix.android.data.Skeleton();
                    commentSkeleton.setTitle("comments");
                    // A COMMENT row is added even when there are no comments, with an empty list.
                    mRowItemList.add(new RowItem(commentSkeleton, mCommentsList, RowItem.COMMENT));
                    mPlRowAdapter.setCommentCreateListener(mCommentCreateListener);
                    mPlRowAdapter.notifyDataSetChanged();
                    // The view-more row is added only above ten comments: 11 comments add both
                    // rows, while exactly 10 add only the COMMENT row.
                    if (mCommentsList.size() > 10) {
                        mRowItemList.add(new RowItem(commentSkeleton, mCommentsList, RowItem.VIEW_MORE_COMMENTS));
                        mPlRowAdapter.notifyDataSetChanged();
                    }

                    // The padding row is added after the last notify in this callback, so it is
                    // drawn on the adapter's next refresh.
                    mRowItemList.add(new RowItem(null, null, RowItem.PADDING));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            commentListRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, commentListRequest, error, true));
            RequestManager.getInstance().addToRequestQueue(commentListRequest, "API_COMMENTS_LIST");
        }
    }

    /**
     * Called from onPause and at the start of registerReceiver; the flag makes the second of two
     * calls in a row do nothing.
     */
    private void unregisterReceiver() {
        if (mReceiversRegistered) {
            LocalBroadcastManager.getInstance(mContext)
                    .unregisterReceiver(mDownloadingProgressReceiver);
            mReceiversRegistered = false;
        }
    }

    private final BroadcastReceiver mDownloadingProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each listed action and any other action go through the default branch to the same
            // whole-list refresh.
            switch (intent.getAction()) {
                case "com.ralrorix.android.ACTION_DOWNLOAD_QUEUED":
                case "com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS":
                case "com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED":
                case "com.ralrorix.android.ACTION_DOWNLOAD_REMOVE":
                default:
                    mPlRowAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Takes a comma-separated id string. When the network is up, it asks for recommendations,
     * sending the user guid as "ip" only when signed in and an empty value otherwise.
     */
    private void getPplSongRecommendation(String songIds) {
        com.ralrorix.android.data.Skeleton skeleton = new com.ralrorix.android.data.Skeleton();
        if (MyMethod.isNetworkAvailable()) {
            VolleyRequest<JSONObject> songRecommendationRequest = new VolleyRequest<>(ApiHelper.getSongRecommendations(), JSONObject.class, true);
            if (!PreferenceManager.isUserLoggedIn()) {
                songRecommendationRequest.putParam("ip", "");
            } else {
                songRecommendationRequest.putParam("ip", PreferenceManager.getRalrorixGuid());
            }
            songRecommendationRequest.putParam("ids", songIds);
            songRecommendationRequest.putParam("v", "1");
            // On success, it adds one TRACK row titled "Suggested Songs" with the parsed tracks. A
            // parse failure still redraws the list and logs the error.
            songRecommendationRequest.listener(response -> {
                try {
                    com.ralrorix.android.data.Skeleton trackSkeleton = new com.ralrorix.android.data.Skeleton();
                    trackSkeleton.setTitle("Suggested Songs");
                    Gson gson = new GsonBuilder().create();
                    ArrayList<Song> tracksList = gson.fromJson(String.valueOf(response.optJSONArray("tracks")), new TypeToken<ArrayList<Song>>() {
                    }.getType());
                    mRowItemList.add(new RowItem(trackSkeleton, tracksList, RowItem.TRACK));
                    updateAdapter();
                } catch (Exception ex) {
                    updateAdapter();
                    Logger.writeExceptionFile(ex);
                }
                loadPlaylistData();
            });
            // On a request error or with no network, it adds the playlist's own songs as TRACK_ROW
            // items instead.
            songRecommendationRequest.errorListener(error -> {
                for (int index = 0; index < mSongList.size(); index++) {
                    mRowItemList.add(new RowItem(skeleton, mSongList.get(index), mSongList, RowItem.TRACK_ROW));
                }
                updateAdapter();
                VolleyErrorHandler.handle(mContext, songRecommendationRequest, error, true);
            });
            RequestManager.getInstance().addToRequestQueue(songRecommendationRequest, "API_PPL_SONG_RECOMMENDATION");
        } else {
            for (int index = 0; index < mSongList.size(); index++) {
                mRowItemList.add(new RowItem(skeleton, mSongList.get(index), mSongList, RowItem.TRACK_ROW));
            }
            updateAdapter();
        }
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        // Close is handed to the host activity with an empty bundle; the host decides what closing
        // means.
        if (i == R.id.btn_close) {
            mListener.onClickAtView(PublicPlaylistFragment.this, view, new Bundle());
        } else if (i == R.id.btn_more) {
            // The more menu opens only for an available playlist that has a name; an unavailable
            // playlist shows the not-available toast.
            if (mPlaylist.getAvailStatus()) {
                if (mPlaylist != null && !TextUtils.isEmpty(mPlaylist.getPlName())) {
                    Helper.showPlaylistMoreMenu(mContext, mPlaylist, null, "PublicPlaylist");
                }
            } else {
                //content not available
                ToastHelper.showContentNotAvailableToast(mContext);
            }
        } else if (i == R.id.iv_album_share_icon) {
            if ((mPlaylist != null)) {
                // Sharing needs a name. An empty id is treated as private and refused. A null or
                // empty image is set to "" before the share helper is called.
                if (TextUtils.isEmpty(mPlaylist.getPlName())) {
                    ToastHelper.showShort(mContext, "Playlist cannot be shared!!!");
                } else if (!TextUtils.isEmpty(mPlaylist.getId())) {
                    if (!TextUtils.isEmpty(mPlaylist.getPlImage())) {
                        ShareHelper.whatsappDirectShare(mContext, mPlaylist);
                    } else {
                        mPlaylist.setPlImage("");
                        ShareHelper.whatsappDirectShare(mContext, mPlaylist);
                    }
                } else {
                    ToastHelper.showShort(mContext, "Private playlist cannot be shared!!!");
                }
            }
        } else if (i == R.id.iv_download_song) {
            if (mPlaylist.getAvailStatus()) {
                // Download needs a non-empty id and non-empty tracks on mPlaylist. It passes
                // mSongList to the download service, and the host context must be a BaseActivity
                // for the cast to succeed.
                if (mSongList != null && mPlaylist != null && !TextUtils.isEmpty(mPlaylist.getId())) {
                    if (!mPlaylist.getPlTracks().isEmpty()) {
                        EventHelper.eventDownloadClicked("Playlist");
                        if (!TextUtils.isEmpty(mPlaylist.getPlImage())) {
                            OfflineHelper.startDownloadService((BaseActivity) mContext, mSongList, mPlaylist);
                        } else {
                            mPlaylist.setPlImage("");
                            OfflineHelper.startDownloadService((BaseActivity) mContext, mSongList, mPlaylist);
                        }
                    } else {
                        ToastHelper.showLong(mContext, "No songs to download!!!");
                    }
                }
            } else {
                //content not available
                ToastHelper.showContentNotAvailableToast(mContext);
            }
        } else if (i == R.id.iv_play_all) {
            if (mPlaylist.getAvailStatus()) {
                if (mSongList != null) {
                    // Queues every track in mSongList with the source "playlist", and only when
                    // the playlist is available.
                    PlaybackHelper.insertSongsToQueue(mSongList, "playlist", true);
                }
            } else {
                //content not available
                ToastHelper.showContentNotAvailableToast(mContext);
            }
        }
    }

    /**
     * Refreshes the image and title from the current mPlaylist, which the server response may have
     * just replaced.
     */
    private void loadPlaylistData() {
        loadCdImage();
        setPlayListTitle();
    }

    private void sendShareReport(Playlist playlist){
        // Reports a share with the source, action and attr values. The success callback does
        // nothing, and errors are passed on with the flag false, unlike the true used elsewhere in
        // this class.
        VolleyRequest<String> sendReportAction = new VolleyRequest<>(ApiHelper.sendReportAction(), String.class, true);
        sendReportAction.putParam("rguid", PreferenceManager.getRalrorixGuid());
        sendReportAction.putParam("source", "playlist");
        sendReportAction.putParam("action", "share");
        sendReportAction.putParam("attr", "whatsapp");
        sendReportAction.putParam("id", playlist.getId());
        sendReportAction.listener(response -> {

        });
        sendReportAction.errorListener(error -> VolleyErrorHandler.handle(mContext, sendReportAction, error, false));
        RequestManager.getInstance().addToRequestQueue(sendReportAction, "API_REPORT_ACTION2");
    }


    @Override
    public void onIconClicked(int position, Song song) {
        // Tapping a row's icon queues just that song, not the whole playlist.
        PlaybackHelper.insertSongToQueue(song, true);
    }

    /**
     * Long clicks on song rows do nothing on this screen.
     */
    @Override
    public void onSongRowLongClicked(int position) {

    }
}
