/*
 * Shows one tab of the My Ralrorix screen, chosen by the type argument: own playlists, recently
 * played songs, favourite albums, artists or playlists, liked songs, followed shows, or lyric
 * cards. onViewCreated binds the views, prepareObjects wires each tab's buttons and empty state,
 * and getData sets the boolean mode flags, shows a shimmer placeholder and queues a Volley
 * request. processResponse routes the reply by tab label to a handler. The handler parses the
 * reply with Gson, adds ad rows on most tabs, installs a new adapter and toggles the header
 * controls. The flags, mDataList and the static sortPreference tie the sort, filter, shuffle and
 * swipe actions to the last reply.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.FirebaseApp;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.ArtistsActivity;
import com.ralrorix.android.activity.BrowseActivity;
import com.ralrorix.android.activity.ChooseBackGroundActivity;
import com.ralrorix.android.activity.DedicationTabActivity;
import com.ralrorix.android.activity.HomeActivity;
import com.ralrorix.android.activity.MyRalrorixActivity;
import com.ralrorix.android.activity.PlaylistsHomeActivity;
import com.ralrorix.android.adapter.ArtistAdapter;
import com.ralrorix.android.adapter.DedicationLyricCardAdapter;
import com.ralrorix.android.adapter.FriendsFavouritesAdapter;
import com.ralrorix.android.adapter.ItemRowAlbumDetailAdapter;
import com.ralrorix.android.adapter.PlaylistDetailsAdapter;
import com.ralrorix.android.adapter.ProgramFollowAdapter;
import com.ralrorix.android.adapter.SongsTabAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.constant.VariableHelper;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.data.MyRalrorixLyricCard;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.data.Program;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.interfaces.DeleteListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.ToastHelper;
import com.ralrorix.android.widget.RecyclerView.SwipeController;
import com.ralrorix.android.widget.RecyclerView.SwipeControllerActions;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class MyRalrorixTabChildFragment extends Fragment implements View.OnClickListener {

    /**
     * Kept so that setSwipeRefresh can find the SwipeRefreshLayout. It is assigned in
     * onCreateView, so setSwipeRefresh can only work once the view has been inflated.
     */
    View mRootView;
    /**
     * Passed as the tag argument to DedicationLyricCardAdapter in handleMyLyricCardResponse.
     */
    private final String TAG = MyRalrorixTabFragment.class.getSimpleName();
    /**
     * Request code handed to ShareHelper.showShareDialog when a lyric card link is shared.
     */
    private static final int SHARE_LINK_CODE = 514;
    private FloatingActionButton mMyRalrorixFab;
    private MyRalrorixActivity mContext;
    private ImageView btnFilter, btnShuffle;
    private ConstraintLayout emptyContainer, favMenu;
    private ImageView emptyViewLogo;
    private TextView emptyViewTitle, emptyViewDesc, emptyViewActionHint, tvFilterTitle;
    private Button emptyViewActionBtn;
    /**
     * Tab label. Every switch in the class compares it as an exact string. A label that matches no
     * case adds no svc parameter in getData and runs no handler in processResponse. It stays My
     * Playlists when the fragment has no arguments.
     */
    private String fragmentType = "My Playlists";
    /**
     * Sub-view selector. For My Favs it is album, artist or favplaylist, and getData turns an
     * empty value into album. For My Playlists the value smart-playlist opens the smart playlist
     * sheet once the view exists. onClick overwrites it when a favourites switch button is tapped.
     */
    private String fragmentfrom = "";
    private RecyclerView recyclerView;
    /**
     * The adapter currently on recyclerView. Each response handler replaces it, and
     * showFilterBottomSheet casts it to ItemRowAlbumDetailAdapter.
     */
    RecyclerView.Adapter mAdapter;
    private PlaylistDetailsAdapter mPlaylistDetailsAdapter;
    private ItemRowAlbumDetailAdapter mItemRowAlbumDetailAdapter;
    private ArtistAdapter mArtistAdapter;
    private FriendsFavouritesAdapter mFriendsFavouritesAdapter;
    private ProgramFollowAdapter mProgramFollowAdapter;
    /**
     * Rows behind the current list. Raw type, because it holds playlists, songs, albums, artists,
     * programs or lyric cards depending on the tab. Each response handler replaces it with the
     * freshly parsed list. On every tab except lyric cards that list then receives the ad rows, so
     * indexes here count ad rows too, as the swipe actions and shuffledSongs assume.
     */
    private ArrayList mDataList = new ArrayList<>();
    private TextView btnPlus, btnSwitchAlbumView, btnSwitchArtistsView, btnSwitchPlaylistView;
    /**
     * Assigned by showShimmerView and hidden at the start of processResponse.
     */
    private SkeletonScreen skeletonScreen;
    private boolean skipOnResume = true;
    /**
     * Static, so every instance of this fragment shares one value, and the value outlives fragment
     * recreation. Codes 0 to 2 and 5 to 8 are playlist sort orders from showSongFilterBottomSheet.
     * Codes 1 to 4 are album filter choices from showFilterBottomSheet. Codes 1 and 2 therefore
     * mean different things on the two sheets. getData resets the value to 0 whenever My Likes
     * loads.
     */
    private static int sortPreference = 1;
    /**
     * Mode flags. getData sets them, and for the three favourites views onClick does too.
     * showShimmerView, processResponse, setEmptyView and prepareObjects read them. isAlbum starts
     * true, so a new My Favs tab wires its album controls in prepareObjects before any reply
     * arrives.
     */
    private boolean isPlayList = false;
    private boolean isRecentlyPlayed = false;
    private boolean isAlbum = true;
    private boolean isMyFavs = false;
    private boolean isMyLike = false;
    private boolean isArtist = false;
    private boolean isFavProgram = false;
    private boolean isFavPlayList = false;
    private boolean isLyricCard = false;
    private SongsTabAdapter mSongRowAdapter;
    private DedicationLyricCardAdapter dedicationCardAdapter;
    /**
     * Short link from the last successful shortening request in showCompletedShareDialog.
     * openShareIntent reads it.
     */
    private Uri dynamicShortLink;
    /**
     * Favourite albums from the last album reply, with the ad rows inserted, kept by
     * handleAlbumResponse.
     */
    private ArrayList<Album> albums;
    /**
     * Ad-free copy of the user's playlists from the last My Playlists reply. sortData sorts this
     * list and rebuilds mDataList from it, so a sort never has ad rows to move.
     */
    private ArrayList<Playlist> tempPlaylist = new ArrayList<>();
    /**
     * The single scroll listener that attachLoadMore keeps registered. It is removed and replaced
     * after every handled reply.
     */
    private RecyclerView.OnScrollListener mLoadMoreListener;

    /**
     * Given only to the My Playlists adapter. After a successful delete it refetches the list if
     * the network is available; a failed delete does nothing here.
     */
    private DeleteListener mDeleteListener = (isSuccess, msg) -> {
        if (isSuccess) {
            if (MyMethod.isNetworkAvailable()) {
                skipOnResume = false;
                getData();
            }
        }
    };

    /**
     * Created by swipeSongsRow for Recently played and My Likes. It stays null on the other tabs.
     */
    private SwipeController swipeController = null;

    /**
     * Stores the tab label under type and the sub-view under from, and onCreate reads both back.
     * The label must be one of the six strings the switches test; for example, My Favs with from
     * set to artist opens the favourite artists view.
     */
    public static MyRalrorixTabChildFragment newInstance(String type, String fromType) {
        MyRalrorixTabChildFragment fragment = new MyRalrorixTabChildFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("from", fromType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the field defaults stay in place: My Playlists with an empty from
        // value.
        if (getArguments() != null) {
            fragmentType = getArguments().getString("type");
            fragmentfrom = getArguments().getString("from");
            skipOnResume = true;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a MyRalrorixActivity; any other activity throws ClassCastException here.
        mContext = (MyRalrorixActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (MyMethod.isNetworkAvailable()) {
            getData();
        }
    }

    /**
     * Fetches the current tab's list from the My Ralrorix service and hands the reply to
     * processResponse. Called from prepareObjects, onResume, pull-to-refresh, the My Favs switch
     * buttons and after a successful delete.
     */
    private void getData() {
        VolleyRequest request = new VolleyRequest<>(ApiHelper.getMyRalrorixSvc(), JSONObject.class, true);
        // Every request carries the device id, display language, public IP and country code from
        // preferences. The svc parameter added below selects which list the service returns.
        request.putParam("ip", PreferenceManager.getRalrorixGuid());
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        request.putParam("userip", PreferenceManager.getPublicIPAddress());
        request.putParam("country", PreferenceManager.getUserCountryCode());

        // Each case sets all the mode flags together, so flags left over from an earlier tab
        // cannot steer showShimmerView or processResponse. showShimmerView is called after the
        // flags are set because it picks its adapter and layout from them.
        switch (fragmentType) {
            case "My Playlists":
                request.putParam("svc", "playlists");
                isPlayList = true;
                isRecentlyPlayed = false;
                isMyFavs = false;
                isMyLike = false;
                isArtist = false;
                isAlbum = false;
                isFavProgram = false;
                isFavPlayList = false;
                isLyricCard = false;
                showShimmerView();
                break;
            case "Recently played":
                request.putParam("svc", "recentplays");
                // Recently played and My Likes ask for page 1 with 50 items. No later page is
                // requested anywhere in this class.
                request.putParam("c", "50");
                request.putParam("p", "1");
                isRecentlyPlayed = true;
                isPlayList = false;
                isMyFavs = false;
                isAlbum = false;
                isMyLike = false;
                isArtist = false;
                isFavProgram = false;
                isFavPlayList = false;
                isLyricCard = false;
                showShimmerView();
                break;
            case "My Favs":

                // An empty from value falls back to album. Any value other than album, artist or
                // favplaylist adds no svc parameter and keeps whichever of isAlbum, isArtist and
                // isFavPlayList was set before.
                if (TextUtils.isEmpty(fragmentfrom)) {
                    fragmentfrom = "album";
                }
                if (!TextUtils.isEmpty(fragmentfrom)) {
                    if (fragmentfrom.equals("album")) {
                        request.putParam("svc", "favAlbums");
                        isAlbum = true;
                        isArtist = false;
                        isFavPlayList = false;
                        changeBackgroundColor(isAlbum, isArtist, isFavPlayList);
                    } else if (fragmentfrom.equals("artist")) {
                        request.putParam("svc", "favArtists");
                        isAlbum = false;
                        isArtist = true;
                        isFavPlayList = false;
                        changeBackgroundColor(isAlbum, isArtist, isFavPlayList);
                    } else if (fragmentfrom.equals("favplaylist")) {
                        request.putParam("svc", "favPL");
                        isAlbum = false;
                        isArtist = false;
                        isFavPlayList = true;
                        changeBackgroundColor(isAlbum, isArtist, isFavPlayList);
                    }
                }
                isMyFavs = true;
                isRecentlyPlayed = false;
                isPlayList = false;
                isMyLike = false;
                isFavProgram = false;
                isLyricCard = false;
                showShimmerView();
                break;
            case "My Likes":
                request.putParam("svc", "mylikes");
                request.putParam("c", "50");
                request.putParam("p", "1");
                // Loading My Likes resets the shared sort code to 0, and every instance sees that
                // change.
                sortPreference = 0;
                isMyLike = true;
                isRecentlyPlayed = false;
                isPlayList = false;
                isMyFavs = false;
                // isAlbum is true here, so showShimmerView falls through its isPlayList,
                // isRecentlyPlayed and isMyFavs tests. It lands on the album branch and binds the
                // album adapter with the playlist shimmer layout.
                isAlbum = true;
                isArtist = false;
                isFavProgram = false;
                isFavPlayList = false;
                isLyricCard = false;
                showShimmerView();
                break;
            case "Shows":
                request.putParam("svc", "favPrg");
                isFavProgram = true;
                isMyLike = false;
                isRecentlyPlayed = false;
                isMyFavs = false;
                isAlbum = false;
                isArtist = false;
                isPlayList = false;
                isFavPlayList = false;
                isLyricCard = false;
                showShimmerView();
                break;
            case "My Lyric Card":
                request.putParam("svc", "dedicationcard");
                isLyricCard = true;
                isPlayList = false;
                isRecentlyPlayed = false;
                isMyFavs = false;
                isMyLike = false;
                isAlbum = false;
                isArtist = false;
                isFavProgram = false;
                isFavPlayList = false;
                showShimmerView();
                break;
        }

        // processResponse handles a successful reply. An error goes to VolleyErrorHandler together
        // with this request and the host activity.
        request.listener((Response.Listener<JSONObject>) this::processResponse);
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
        // The tag is built from the label; for example "My Lyric Card" gives
        // "API_MY_RALRORIX_TAB_MY_LYRIC_CARD".
        RequestManager.getInstance().addToRequestQueue(request, "API_MY_RALRORIX_TAB_" + fragmentType.replace(" ", "_").toUpperCase());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout holds the list, the header buttons, the favourites switch menu, the empty
        // view and the swipe layout used by setSwipeRefresh.
        mRootView = inflater.inflate(R.layout.fragment_myraaga_tab_child, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters. initObjects binds the views that prepareObjects wires and that
        // getData's shimmer and switch highlighting use. processDeeplinkAction relies on mContext,
        // set earlier in onAttach.
        initObjects(view);
        prepareObjects();
        processDeeplinkAction();
    }

    /**
     * Covers the list with ten shimmering placeholder rows until processResponse hides them. The
     * branches are tested in flag order and the first true flag wins. For My Favs, isMyFavs is
     * tested before isAlbum, isArtist and isFavPlayList, so all three favourites views get the
     * same adapter field and the song-row layout. The adapter given is whatever that field holds
     * at the moment of the call.
     */
    private void showShimmerView() {
        if (isPlayList) {
            skeletonScreen = Skeleton.bind(recyclerView)
                    .adapter(mPlaylistDetailsAdapter)
                    .shimmer(true)
                    .angle(10)
                    .frozen(false)
                    .duration(300)
                    .count(10)
                    .load(R.layout.layout_shimmer_playlist_items)
                    .show();
        } else if (isRecentlyPlayed) {
            skeletonScreen = Skeleton.bind(recyclerView)
                    .adapter(mSongRowAdapter)
                    .shimmer(true)
                    .angle(10)
                    .frozen(false)
                    .duration(300)
                    .count(10)
                    .load(R.layout.layout_shimmer_song_items)
                    .show();
        } else if (isMyFavs) {
            skeletonScreen = Skeleton.bind(recyclerView)
                    .adapter(mFriendsFavouritesAdapter)
                    .shimmer(true)
                    .angle(10)
                    .frozen(false)
                    .duration(300)
                    .count(10)
                    .load(R.layout.layout_shimmer_song_items)
                    .show();
        } else if (isAlbum) {
            skeletonScreen = Skeleton.bind(recyclerView)
                    .adapter(mItemRowAlbumDetailAdapter)
                    .shimmer(true)
                    .angle(10)
                    .frozen(false)
                    .duration(300)
                    .count(10)
                    .load(R.layout.layout_shimmer_playlist_items)
                    .show();
        } else if (isArtist) {
            skeletonScreen = Skeleton.bind(recyclerView)
                    .adapter(mArtistAdapter)
                    .shimmer(true)
                    .angle(10)
                    .frozen(false)
                    .duration(300)
                    .count(10)
                    .load(R.layout.layout_shimmer_song_items)
                    .show();
        } else if (isFavProgram) {
            skeletonScreen = Skeleton.bind(recyclerView)
                    .adapter(mPlaylistDetailsAdapter)
                    .shimmer(true)
                    .angle(10)
                    .frozen(false)
                    .duration(300)
                    .count(10)
                    .load(R.layout.layout_shimmer_playlist_items)
                    .show();
        } else if (isFavPlayList) {
            skeletonScreen = Skeleton.bind(recyclerView)
                    .adapter(mPlaylistDetailsAdapter)
                    .shimmer(true)
                    .angle(10)
                    .frozen(false)
                    .duration(300)
                    .count(10)
                    .load(R.layout.layout_shimmer_playlist_items)
                    .show();
        } else if (isLyricCard) {
            skeletonScreen = Skeleton.bind(recyclerView)
                    .adapter(mPlaylistDetailsAdapter)
                    .shimmer(true)
                    .angle(10)
                    .frozen(false)
                    .duration(300)
                    .count(10)
                    .load(R.layout.layout_shimmer_playlist_items)
                    .show();
        }
    }

    /**
     * Gives the selected switch button the filled card background and clears the other two. If all
     * three flags are false, nothing changes. getData calls it for the from value and onClick
     * calls it for the tapped button.
     */
    private void changeBackgroundColor(boolean albumSelected, boolean artistSelected, boolean playlistSelected) {
        if (albumSelected) {
            btnSwitchAlbumView.setBackground(mContext.getResources().getDrawable(R.drawable.shape_card_primary_fill_stroke_padding));
            btnSwitchArtistsView.setBackground(mContext.getResources().getDrawable(R.color.transparent));
            btnSwitchPlaylistView.setBackground(mContext.getResources().getDrawable(R.color.transparent));
        } else if (artistSelected) {
            btnSwitchAlbumView.setBackground(mContext.getResources().getDrawable(R.color.transparent));
            btnSwitchArtistsView.setBackground(mContext.getResources().getDrawable(R.drawable.shape_card_primary_fill_stroke_padding));
            btnSwitchPlaylistView.setBackground(mContext.getResources().getDrawable(R.color.transparent));
        } else if (playlistSelected) {
            btnSwitchAlbumView.setBackground(mContext.getResources().getDrawable(R.color.transparent));
            btnSwitchArtistsView.setBackground(mContext.getResources().getDrawable(R.color.transparent));
            btnSwitchPlaylistView.setBackground(mContext.getResources().getDrawable(R.drawable.shape_card_primary_fill_stroke_padding));
        }
    }

    /**
     * Playlist sort sheet, opened from the filter button on My Playlists. Each row stores its code
     * in sortPreference: A to Z is 1, Z to A is 2, most songs 5, fewest songs 6, newest 7, oldest
     * 8 and last modified 0. It then recolours the rows, re-sorts through sortData and closes the
     * sheet.
     */
    private void showSongFilterBottomSheet() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(mContext, R.style.BottomSheetTheme_Transparent);
        View sheetView = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_filter_playlisty, null);
        bottomSheetDialog.setContentView(sheetView);
        bottomSheetDialog.setCanceledOnTouchOutside(true);

        TextView aphaAsc = sheetView.findViewById(R.id.sort_a_z);

        TextView aphaDesc = sheetView.findViewById(R.id.sort_z_a);

        TextView songCountHigh = sheetView.findViewById(R.id.sort_song_count_high);

        TextView songCountLow = sheetView.findViewById(R.id.sort_song_count_low);

        TextView newlyCreated = sheetView.findViewById(R.id.sort_newly_created);

        TextView createOldest = sheetView.findViewById(R.id.sort_created_oldest);

        TextView lastModified = sheetView.findViewById(R.id.sort_last_modified);

        // Highlights the current code as the sheet opens. A code of 3 or 4 left behind by the
        // album filter hits the default case and highlights last modified.
        updateSelectedSongState(lastModified, aphaAsc, aphaDesc, songCountHigh, songCountLow, newlyCreated, createOldest);

        sheetView.findViewById(R.id.sort_a_z).setOnClickListener(view -> {
            sortPreference = 1;
            updateSelectedSongState(lastModified, aphaAsc, aphaDesc, songCountHigh, songCountLow, newlyCreated, createOldest);
            sortData();
            bottomSheetDialog.dismiss();
        });

        sheetView.findViewById(R.id.sort_z_a).setOnClickListener(view -> {
            sortPreference = 2;
            updateSelectedSongState(lastModified, aphaAsc, aphaDesc, songCountHigh, songCountLow, newlyCreated, createOldest);
            sortData();
            bottomSheetDialog.dismiss();
        });

        sheetView.findViewById(R.id.sort_song_count_high).setOnClickListener(view -> {
            sortPreference = 5;
            updateSelectedSongState(lastModified, aphaAsc, aphaDesc, songCountHigh, songCountLow, newlyCreated, createOldest);
            sortData();
            bottomSheetDialog.dismiss();
        });

        sheetView.findViewById(R.id.sort_song_count_low).setOnClickListener(view -> {
            sortPreference = 6;
            updateSelectedSongState(lastModified, aphaAsc, aphaDesc, songCountHigh, songCountLow, newlyCreated, createOldest);
            sortData();
            bottomSheetDialog.dismiss();
        });

        sheetView.findViewById(R.id.sort_newly_created).setOnClickListener(view -> {
            sortPreference = 7;
            updateSelectedSongState(lastModified, aphaAsc, aphaDesc, songCountHigh, songCountLow, newlyCreated, createOldest);
            sortData();
            bottomSheetDialog.dismiss();
        });

        sheetView.findViewById(R.id.sort_created_oldest).setOnClickListener(view -> {
            sortPreference = 8;
            updateSelectedSongState(lastModified, aphaAsc, aphaDesc, songCountHigh, songCountLow, newlyCreated, createOldest);
            sortData();
            bottomSheetDialog.dismiss();
        });

        sheetView.findViewById(R.id.sort_last_modified).setOnClickListener(view -> {
            sortPreference = 0;
            updateSelectedSongState(lastModified, aphaAsc, aphaDesc, songCountHigh, songCountLow, newlyCreated, createOldest);
            sortData();
            bottomSheetDialog.dismiss();
        });

        bottomSheetDialog.show();
    }

    /**
     * Paints all seven rows in the secondary text colour, then the row matching sortPreference in
     * the accent colour, so exactly one row stands out. Codes 3, 4 and unknown codes highlight
     * last modified.
     */
    private void updateSelectedSongState(TextView lastModified, TextView aphaAsc, TextView aphaDesc, TextView songCountHigh,
                                         TextView songCountLow, TextView newlyCreated, TextView createOldest) {
        lastModified.setTextColor(this.getResources().getColor(R.color.text_secondary));
        aphaAsc.setTextColor(this.getResources().getColor(R.color.text_secondary));
        aphaDesc.setTextColor(this.getResources().getColor(R.color.text_secondary));
        songCountHigh.setTextColor(this.getResources().getColor(R.color.text_secondary));
        songCountLow.setTextColor(this.getResources().getColor(R.color.text_secondary));
        newlyCreated.setTextColor(this.getResources().getColor(R.color.text_secondary));
        createOldest.setTextColor(this.getResources().getColor(R.color.text_secondary));

        switch (sortPreference) {
            case 0:
                lastModified.setTextColor(this.getResources().getColor(R.color.colorAccent));
                break;
            case 1:
                aphaAsc.setTextColor(this.getResources().getColor(R.color.colorAccent));
                break;
            case 2:
                aphaDesc.setTextColor(this.getResources().getColor(R.color.colorAccent));
                break;
            case 5:
                songCountHigh.setTextColor(this.getResources().getColor(R.color.colorAccent));
                break;
            case 6:
                songCountLow.setTextColor(this.getResources().getColor(R.color.colorAccent));
                break;
            case 7:
                newlyCreated.setTextColor(this.getResources().getColor(R.color.colorAccent));
                break;
            case 8:
                createOldest.setTextColor(this.getResources().getColor(R.color.colorAccent));
                break;
            default:
                lastModified.setTextColor(this.getResources().getColor(R.color.colorAccent));
        }
    }

    /**
     * Hides the placeholder, then dispatches on the tab label; for My Favs the sub-view flags
     * choose the handler. A JSONException from a missing array key, or a Gson parse error thrown
     * inside a handler, is logged. In that case attachLoadMore does not run, and any changes the
     * handler already made remain.
     */
    private void processResponse(JSONObject response) {
        skeletonScreen.hide();
        try {
            switch (fragmentType) {
                case "My Playlists":
                    handleMyPlaylistResponse(response);
                    break;
                case "Recently played":
                    handleSongsResponse(response);
                    break;
                case "My Favs":
                    if (isAlbum) {
                        handleAlbumResponse(response);
                    } else if (isArtist) {
                        handleArtistResponse(response);
                    } else if (isFavPlayList) {
                        handleFavPlaylistResponse(response);
                    }
                    break;
                case "My Likes":
                    handleMyLikesResponse(response);
                    break;
                case "Shows":
                    handleFavProgramsResponse(response);
                    break;
                case "My Lyric Card":
                    handleMyLyricCardResponse(response);
                    break;
            }
            attachLoadMore();
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
    }

    /**
     * Removes the previous scroll listener first, so repeated replies never stack listeners. When
     * scrolling settles with no more room downward (canScrollVertically(1) is false) on a list of
     * more than 10 rows, it sets bottom padding. Premium users get the player-with-menu peek
     * height; everyone else gets the ad-with-player peek height.
     */
    private void attachLoadMore() {
        if (mLoadMoreListener != null) {
            recyclerView.removeOnScrollListener(mLoadMoreListener);
        }
        mLoadMoreListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!recyclerView.canScrollVertically(1)) {
                    // The size counts ad rows. For example, 10 songs gain ads at indexes 0 and 7,
                    // making 12 rows, which passes this check.
                    if (mDataList.size() > 10) {
                        if (PreferenceManager.getPremiumState()) {
                            recyclerView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.bottom_sheet_player_with_menu_peek_height));
                        } else {
                            recyclerView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.bottom_sheet_ad_with_player_menu_peek_height));
                        }
                    }
                }
            }
        };
        recyclerView.addOnScrollListener(mLoadMoreListener);
    }

    /**
     * Re-sorts tempPlaylist and refills mDataList from it. The ad rows that
     * handleMyPlaylistResponse inserted into mDataList are not put back. Codes 0 and the default
     * compare getPlDate as text, ignoring case; 1 and 2 compare names; 5 to 8 compare numbers. For
     * example, song counts 3, 12 and 7 sort to 12, 7, 3 under code 5 and to 3, 7, 12 under code 6.
     */
    private void sortData() {
        // mDataList is the list object that the playlist handler parsed, so this empties that list
        // before the sorted copy is added back.
        mDataList.clear();
        switch (sortPreference) {
            case 0:
                Collections.sort(tempPlaylist, (pl1, pl2) -> pl1.getPlDate().compareToIgnoreCase(pl2.getPlDate()));
                mPlaylistDetailsAdapter.notifyDataSetChanged();
                break;
            case 1:
                Collections.sort(tempPlaylist, (pl1, pl2) -> pl1.getPlName().compareToIgnoreCase(pl2.getPlName()));
                mPlaylistDetailsAdapter.notifyDataSetChanged();
                break;
            case 2:
                Collections.sort(tempPlaylist, (pl1, pl2) -> pl2.getPlName().compareToIgnoreCase(pl1.getPlName()));
                mPlaylistDetailsAdapter.notifyDataSetChanged();
                break;
            case 5:
                Collections.sort(tempPlaylist, (pl1, pl2) -> Integer.compare(pl2.getSongCount(), pl1.getSongCount()));
                mPlaylistDetailsAdapter.notifyDataSetChanged();
                break;
            case 6:
                Collections.sort(tempPlaylist, (pl1, pl2) -> Integer.compare(pl1.getSongCount(), pl2.getSongCount()));
                mPlaylistDetailsAdapter.notifyDataSetChanged();
                break;
            case 7:
                Collections.sort(tempPlaylist, (pl1, pl2) -> Integer.compare(pl2.getCreatedDate(), pl1.getCreatedDate()));
                mPlaylistDetailsAdapter.notifyDataSetChanged();
                break;
            case 8:
                Collections.sort(tempPlaylist, (pl1, pl2) -> Integer.compare(pl1.getCreatedDate(), pl2.getCreatedDate()));
                mPlaylistDetailsAdapter.notifyDataSetChanged();
                break;
            default:
                Collections.sort(tempPlaylist, (pl1, pl2) -> pl1.getPlDate().compareToIgnoreCase(pl2.getPlDate()));
                mPlaylistDetailsAdapter.notifyDataSetChanged();
                break;
        }
        mDataList.addAll(tempPlaylist);
        mPlaylistDetailsAdapter.notifyDataSetChanged();
    }

    /**
     * Parses the user's playlists with the custom array deserializer registered for the Playlist
     * list type. It keeps an ad-free copy in tempPlaylist for sortData, inserts the ad rows, and
     * installs a new adapter that reports deletes through mDeleteListener. btnPlus is relabelled
     * New Playlist; prepareObjects already wired it to the FAB.
     */
    private void handleMyPlaylistResponse(JSONObject response) throws JSONException {
        btnPlus.setText("New Playlist");
        tempPlaylist.clear();
        Type PLAYLIST_ARRAY = new TypeToken<ArrayList<Playlist>>() {
        }.getType();
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(PLAYLIST_ARRAY, new Playlist.PlayListArrayDeserializer())
                .create();
        // getJSONArray throws JSONException when the playlists key is missing, and processResponse
        // catches it.
        ArrayList<Playlist> PlaylistData = gson.fromJson(response.getJSONArray("playlists").toString(), PLAYLIST_ARRAY);
        mDataList = PlaylistData;
        // Copied before the ad rows go in, so sorting never sees them.
        tempPlaylist.addAll(PlaylistData);
        // The loop reads the size of the growing list on every pass, so ads land at 0, 7, 14 and
        // onward to the end. For 13 playlists: ads at 0 and 7 give 15 rows, index 14 still
        // qualifies, and the result is 16 rows arranged as ad, 6, ad, 6, ad, 1. An empty reply
        // gets no ad rows.
        for (int i = 0; i < PlaylistData.size(); i++) {
            if (i % 7 == 0) {
                Playlist adRow = new Playlist();
                adRow.setType("AD_LARGE_DYNAMIC");
                PlaylistData.add(i, adRow);
            }
        }
        mPlaylistDetailsAdapter = new PlaylistDetailsAdapter(mContext, getClass().getSimpleName(), PlaylistData, null, recyclerView);
        mPlaylistDetailsAdapter.setOrigin("MyPlaylists");
        mPlaylistDetailsAdapter.setDeleteListener(mDeleteListener);
        mAdapter = mPlaylistDetailsAdapter;
        recyclerView.setAdapter(mPlaylistDetailsAdapter);
        // mDataList is the same list as PlaylistData, so a non-empty reply counts its ad rows
        // here, and the empty view appears only for an empty reply. Among the handlers, only this
        // one makes btnFilter visible.
        if (mDataList.size() > 0) {
            emptyContainer.setVisibility(View.GONE);
            mMyRalrorixFab.setVisibility(View.VISIBLE);
            btnPlus.setVisibility(View.VISIBLE);
            btnFilter.setVisibility(View.VISIBLE);
            btnShuffle.setVisibility(View.INVISIBLE);
            favMenu.setVisibility(View.INVISIBLE);
            tvFilterTitle.setVisibility(View.INVISIBLE);
        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            mMyRalrorixFab.setVisibility(View.GONE);
            btnPlus.setVisibility(View.INVISIBLE);
            btnFilter.setVisibility(View.GONE);
            btnShuffle.setVisibility(View.INVISIBLE);
            favMenu.setVisibility(View.INVISIBLE);
            tvFilterTitle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Queues a shuffled copy of the songs in mDataList, leaving the shown list as it is. Only
     * Recently played and My Likes do anything; on
     * other tabs a shuffle click has no effect.
     */
    private void shufflePlay() {
        switch (fragmentType) {
            case "Recently played":
                PlaybackHelper.insertSongsToQueue(shuffledSongs(), "track", true);
                break;
            case "My Likes":
                PlaybackHelper.insertSongsToQueue(shuffledSongs(), "track", true);
                break;
        }
    }

    /**
     * The response handlers place an ad row at every index that is a multiple of 7, so those
     * rows are skipped.
     */
    private ArrayList shuffledSongs() {
        ArrayList songs = new ArrayList<>();
        for (int i = 0; i < mDataList.size(); i++) {
            // Example: 12 songs become 14 rows with ads at 0 and 7, and this loop keeps indexes 1
            // to 6 and 8 to 13, which are exactly the 12 songs.
            if (i % 7 != 0) {
                songs.add(mDataList.get(i));
            }
        }
        Collections.shuffle(songs);
        return songs;
    }

    /**
     * Album filter highlight. All four rows get the secondary colour, then the row matching
     * sortPreference gets the accent colour: 1 All, 2 Movies, 3 Compilations, 4 Devotional. Any
     * other code, such as a playlist sort code left in the shared field, highlights All.
     */
    private void updateSelectedState(TextView all, TextView movies, TextView compilations, TextView devotional) {
        all.setTextColor(this.getResources().getColor(R.color.text_secondary));
        movies.setTextColor(this.getResources().getColor(R.color.text_secondary));
        compilations.setTextColor(this.getResources().getColor(R.color.text_secondary));
        devotional.setTextColor(this.getResources().getColor(R.color.text_secondary));
        switch (sortPreference) {
            case 1:
                all.setTextColor(this.getResources().getColor(R.color.colorAccent));
                break;
            case 2:
                movies.setTextColor(this.getResources().getColor(R.color.colorAccent));
                break;
            case 3:
                compilations.setTextColor(this.getResources().getColor(R.color.colorAccent));
                break;
            case 4:
                devotional.setTextColor(this.getResources().getColor(R.color.colorAccent));
                break;
            default:
                all.setTextColor(this.getResources().getColor(R.color.colorAccent));
        }
    }

    /**
     * Parses the recentplays array into songs and adds the ad rows as Song objects carrying the ad
     * song type. It shows them through a SongsTabAdapter tagged recentplays. On success the FAB,
     * wired to shufflePlay in prepareObjects, is shown while the shuffle button stays hidden. An
     * empty reply shows the empty texts set in prepareObjects.
     */
    private void handleSongsResponse(JSONObject response) throws JSONException {
        Type SONG_ARRAY = new TypeToken<ArrayList<Song>>() {
        }.getType();
        Gson gson = new GsonBuilder().create();
        ArrayList<Song> SongsData = gson.fromJson(response.getJSONArray("recentplays").toString(), SONG_ARRAY);
        mDataList = SongsData;
        for (int i = 0; i < SongsData.size(); i++) {
            if (i % 7 == 0) {
                Song song = new Song();
                song.setSongType("AD_LARGE_DYNAMIC");
                SongsData.add(i, song);
            }
        }
        mSongRowAdapter = new SongsTabAdapter(mContext, SongsData, true, recyclerView,
                MyRalrorixTabChildFragment.class.getSimpleName(), "recentplays");
        mAdapter = mSongRowAdapter;
        recyclerView.setAdapter(mSongRowAdapter);
        if (mDataList.size() > 0) {
            emptyContainer.setVisibility(View.GONE);
            mMyRalrorixFab.setVisibility(View.VISIBLE);
            btnPlus.setVisibility(View.INVISIBLE);
            btnFilter.setVisibility(View.GONE);
            btnShuffle.setVisibility(View.INVISIBLE);
            favMenu.setVisibility(View.GONE);
            tvFilterTitle.setVisibility(View.INVISIBLE);
        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            mMyRalrorixFab.setVisibility(View.GONE);
            btnPlus.setVisibility(View.INVISIBLE);
            btnFilter.setVisibility(View.GONE);
            btnShuffle.setVisibility(View.INVISIBLE);
            favMenu.setVisibility(View.INVISIBLE);
            tvFilterTitle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Favourite albums. Parses favAlbums, inserts the ad rows and installs the
     * ItemRowAlbumDetailAdapter that showFilterBottomSheet later filters through mAdapter. On
     * success the favourites switch menu is shown. An empty reply calls setEmptyView, which picks
     * its texts from the current flags.
     */
    private void handleAlbumResponse(JSONObject response) throws JSONException {
        Type ALBUMS_ARRAY = new TypeToken<ArrayList<Album>>() {
        }.getType();
        Gson gson = new GsonBuilder().create();
        albums = gson.fromJson(response.getJSONArray("favAlbums").toString(), ALBUMS_ARRAY);
        mDataList = albums;
        for (int i = 0; i < albums.size(); i++) {
            if (i % 7 == 0) {
                Album adRow = new Album();
                adRow.setType("AD_LARGE_DYNAMIC");
                albums.add(i, adRow);
            }
        }
        mItemRowAlbumDetailAdapter = new ItemRowAlbumDetailAdapter(mContext, MyRalrorixTabChildFragment.class.getSimpleName(), albums, recyclerView);
        mItemRowAlbumDetailAdapter.setOrigin("MyRalrorix");
        mAdapter = mItemRowAlbumDetailAdapter;
        recyclerView.setAdapter(mItemRowAlbumDetailAdapter);
        if (mDataList.size() > 0) {
            emptyContainer.setVisibility(View.GONE);
            mMyRalrorixFab.setVisibility(View.GONE);
            btnPlus.setVisibility(View.INVISIBLE);
            btnFilter.setVisibility(View.GONE);
            btnShuffle.setVisibility(View.INVISIBLE);
            favMenu.setVisibility(View.VISIBLE);
            tvFilterTitle.setVisibility(View.INVISIBLE);
        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            mMyRalrorixFab.setVisibility(View.GONE);
            btnPlus.setVisibility(View.INVISIBLE);
            btnFilter.setVisibility(View.GONE);
            btnShuffle.setVisibility(View.INVISIBLE);
            favMenu.setVisibility(View.INVISIBLE);
            tvFilterTitle.setVisibility(View.INVISIBLE);
            setEmptyView();
        }
    }

    /**
     * Same flow for favourite artists. The ad rows go in through mDataList, which is the same list
     * as artists, and that list is handed to ArtistAdapter.
     */
    private void handleArtistResponse(JSONObject response) throws JSONException {
        Type ARTISTS_ARRAY = new TypeToken<ArrayList<Artist>>() {
        }.getType();
        Gson gson = new GsonBuilder().create();
        ArrayList<Artist> artists = gson.fromJson(response.getJSONArray("favArtists").toString(), ARTISTS_ARRAY);
        mDataList = artists;
        for (int i = 0; i < mDataList.size(); i++) {
            if (i % 7 == 0) {
                Artist adRow = new Artist();
                adRow.setCastType("AD_LARGE_DYNAMIC");
                mDataList.add(i, adRow);
            }
        }
        mArtistAdapter = new ArtistAdapter(mContext, getClass().getSimpleName(), mDataList, null);
        mArtistAdapter.setOrigin("MyRalrorix");
        mAdapter = mArtistAdapter;
        recyclerView.setAdapter(mArtistAdapter);
        if (mDataList.size() > 0) {
            emptyContainer.setVisibility(View.GONE);
            mMyRalrorixFab.setVisibility(View.GONE);
            btnPlus.setVisibility(View.INVISIBLE);
            btnFilter.setVisibility(View.GONE);
            btnShuffle.setVisibility(View.INVISIBLE);
            favMenu.setVisibility(View.VISIBLE);
            tvFilterTitle.setVisibility(View.INVISIBLE);
        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            mMyRalrorixFab.setVisibility(View.GONE);
            btnPlus.setVisibility(View.INVISIBLE);
            btnFilter.setVisibility(View.GONE);
            btnShuffle.setVisibility(View.INVISIBLE);
            favMenu.setVisibility(View.INVISIBLE);
            tvFilterTitle.setVisibility(View.INVISIBLE);
            setEmptyView();
        }
    }

    /**
     * Favourite playlists from the favPL array. They are parsed with a plain Gson instance, unlike
     * My Playlists, which registers the custom deserializer. The adapter is tagged FavPlaylists
     * and gets no delete listener.
     */
    private void handleFavPlaylistResponse(JSONObject response) throws JSONException {
        Type PLAYLIST_ARRAY = new TypeToken<ArrayList<Playlist>>() {
        }.getType();
        Gson gson = new GsonBuilder().create();
        ArrayList<Playlist> PlaylistData = gson.fromJson(response.getJSONArray("favPL").toString(), PLAYLIST_ARRAY);

        mDataList = PlaylistData;
        for (int i = 0; i < PlaylistData.size(); i++) {
            if (i % 7 == 0) {
                Playlist adRow = new Playlist();
                adRow.setType("AD_LARGE_DYNAMIC");
                PlaylistData.add(i, adRow);
            }
        }

        mPlaylistDetailsAdapter = new PlaylistDetailsAdapter(mContext, getClass().getSimpleName(), PlaylistData, null, recyclerView);
        mPlaylistDetailsAdapter.setOrigin("FavPlaylists");
        mAdapter = mPlaylistDetailsAdapter;
        recyclerView.setAdapter(mPlaylistDetailsAdapter);
        mPlaylistDetailsAdapter.notifyDataSetChanged();
        if (mDataList.size() > 0) {
            emptyContainer.setVisibility(View.GONE);
            mMyRalrorixFab.setVisibility(View.GONE);
            btnPlus.setVisibility(View.INVISIBLE);
            btnFilter.setVisibility(View.GONE);
            btnShuffle.setVisibility(View.INVISIBLE);
            favMenu.setVisibility(View.VISIBLE);
            tvFilterTitle.setVisibility(View.INVISIBLE);
        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            mMyRalrorixFab.setVisibility(View.GONE);
            btnPlus.setVisibility(View.INVISIBLE);
            btnFilter.setVisibility(View.GONE);
            btnShuffle.setVisibility(View.INVISIBLE);
            favMenu.setVisibility(View.INVISIBLE);
            tvFilterTitle.setVisibility(View.INVISIBLE);
            setEmptyView();
        }
    }

    /**
     * Liked songs from the mylikes array, with ad rows added as in handleSongsResponse. On this
     * tab the shuffle button starts shufflePlay, so on success it is the shuffle button that
     * appears and the FAB stays hidden.
     */
    private void handleMyLikesResponse(JSONObject response) throws JSONException {
        Type SONG_ARRAY = new TypeToken<ArrayList<Song>>() {
        }.getType();
        Gson gson = new GsonBuilder().create();
        ArrayList<Song> Songs = gson.fromJson(response.getJSONArray("mylikes").toString(), SONG_ARRAY);
        mDataList = Songs;
        for (int i = 0; i < Songs.size(); i++) {
            if (i % 7 == 0) {
                Song song = new Song();
                song.setSongType("AD_LARGE_DYNAMIC");
                Songs.add(i, song);
            }
        }
        mSongRowAdapter = new SongsTabAdapter(mContext, Songs, true, recyclerView,
                MyRalrorixTabChildFragment.class.getSimpleName(), "mylikes");
        mAdapter = mSongRowAdapter;
        recyclerView.setAdapter(mSongRowAdapter);
        if (mDataList.size() > 0) {
            emptyContainer.setVisibility(View.GONE);
            mMyRalrorixFab.setVisibility(View.GONE);
            btnPlus.setVisibility(View.INVISIBLE);
            btnFilter.setVisibility(View.GONE);
            btnShuffle.setVisibility(View.VISIBLE);
            favMenu.setVisibility(View.INVISIBLE);
            tvFilterTitle.setVisibility(View.INVISIBLE);
        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            mMyRalrorixFab.setVisibility(View.GONE);
            btnPlus.setVisibility(View.INVISIBLE);
            btnFilter.setVisibility(View.GONE);
            btnShuffle.setVisibility(View.INVISIBLE);
            favMenu.setVisibility(View.INVISIBLE);
            tvFilterTitle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Followed shows. The request sends svc favPrg, but the reply is read from the favProgram key.
     * A reply without that key throws, and processResponse logs the exception.
     */
    private void handleFavProgramsResponse(JSONObject response) throws JSONException {
        Type PROGRAM_ARRAY = new TypeToken<ArrayList<Program>>() {
        }.getType();
        Gson gson = new GsonBuilder().create();
        ArrayList<Program> Programs = gson.fromJson(response.getJSONArray("favProgram").toString(), PROGRAM_ARRAY);
        mDataList = Programs;
        for (int i = 0; i < Programs.size(); i++) {
            if (i % 7 == 0) {
                Program adRow = new Program();
                adRow.setType("AD_LARGE_DYNAMIC");
                Programs.add(i, adRow);
            }
        }
        mProgramFollowAdapter = new ProgramFollowAdapter(mContext, Programs, recyclerView);
        mProgramFollowAdapter.setOrigin("FavShows");
        mAdapter = mProgramFollowAdapter;
        recyclerView.setAdapter(mProgramFollowAdapter);
        mProgramFollowAdapter.notifyDataSetChanged();
        if (mDataList.size() > 0) {
            emptyContainer.setVisibility(View.GONE);
            mMyRalrorixFab.setVisibility(View.GONE);
            btnPlus.setVisibility(View.INVISIBLE);
            btnFilter.setVisibility(View.GONE);
            btnShuffle.setVisibility(View.INVISIBLE);
            favMenu.setVisibility(View.GONE);
            tvFilterTitle.setVisibility(View.INVISIBLE);
        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            mMyRalrorixFab.setVisibility(View.GONE);
            btnPlus.setVisibility(View.INVISIBLE);
            btnFilter.setVisibility(View.GONE);
            btnShuffle.setVisibility(View.INVISIBLE);
            favMenu.setVisibility(View.INVISIBLE);
            tvFilterTitle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Lyric cards from carddetail. No ad rows are added, so the position the adapter reports maps
     * straight to lyricCards, and tapping a card starts building its share link. btnPlus becomes
     * New Card and opens the background chooser wired in prepareObjects.
     */
    private void handleMyLyricCardResponse(JSONObject response) throws JSONException {
        btnPlus.setText("New Card");
        Type LYRIC_CARD_ARRAY = new TypeToken<ArrayList<MyRalrorixLyricCard>>() {
        }.getType();
        Gson gson = new GsonBuilder().create();
        ArrayList<MyRalrorixLyricCard> lyricCards = gson.fromJson(response.getJSONArray("carddetail").toString(), LYRIC_CARD_ARRAY);
        mDataList = lyricCards;
        dedicationCardAdapter = new DedicationLyricCardAdapter(mContext, TAG, recyclerView, lyricCards, 3, (view, position) -> {
            showCompletedShareDialog(lyricCards.get(position));
        }, true);
        mAdapter = dedicationCardAdapter;
        recyclerView.setAdapter(dedicationCardAdapter);
        dedicationCardAdapter.notifyDataSetChanged();
        if (mDataList.size() > 0) {
            emptyContainer.setVisibility(View.GONE);
            mMyRalrorixFab.setVisibility(View.GONE);
            btnPlus.setVisibility(View.VISIBLE);
            btnFilter.setVisibility(View.INVISIBLE);
            btnShuffle.setVisibility(View.INVISIBLE);
            favMenu.setVisibility(View.INVISIBLE);
            tvFilterTitle.setVisibility(View.INVISIBLE);
        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            mMyRalrorixFab.setVisibility(View.GONE);
            btnPlus.setVisibility(View.INVISIBLE);
            btnFilter.setVisibility(View.INVISIBLE);
            btnShuffle.setVisibility(View.INVISIBLE);
            favMenu.setVisibility(View.INVISIBLE);
            tvFilterTitle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the shared empty view for the favourites views. The flags are checked in the order
     * playlist, artist, album. If none is set, the view keeps its earlier texts and button action.
     */
    private void setEmptyView() {
        if (isFavPlayList) {
            emptyViewActionBtn.setOnClickListener(v ->
                    IntentHelper.launch(mContext, PlaylistsHomeActivity.class)
            );
            emptyViewLogo.setImageResource(R.drawable.img_empty_fav_logo);
            emptyViewTitle.setText(R.string.empty_fav_pl_title);
            emptyViewDesc.setText(R.string.empty_fav_pl_desc);
            emptyViewActionHint.setText(R.string.empty_fav_pl_action_hint);
            emptyViewActionBtn.setText(R.string.empty_fav_pl_action);
        } else if (isArtist) {
            emptyViewActionBtn.setOnClickListener(v ->
                    IntentHelper.launch(mContext, ArtistsActivity.class)
            );
            emptyViewLogo.setImageResource(R.drawable.img_empty_fav_logo);
            emptyViewTitle.setText(R.string.empty_fav_artist_title);
            emptyViewDesc.setText(R.string.empty_fav_artist_desc);
            emptyViewActionHint.setText(R.string.empty_fav_artist_action_hint);
            emptyViewActionBtn.setText(R.string.empty_fav_artist_action);
        } else if (isAlbum) {
            emptyViewActionBtn.setOnClickListener(v ->
                    IntentHelper.launch(mContext, BrowseActivity.class)
            );
            emptyViewLogo.setImageResource(R.drawable.img_empty_fav_logo);
            emptyViewTitle.setText(R.string.empty_fav_album_title);
            emptyViewDesc.setText(R.string.empty_fav_album_desc);
            emptyViewActionHint.setText(R.string.empty_fav_album_action_hint);
            emptyViewActionBtn.setText(R.string.empty_fav_album_action);
        }
    }

    /**
     * Builds a Firebase Dynamic Link to the card's dedication web page, then asks Firebase to
     * shorten it. The short link is stored in dynamicShortLink before openShareIntent reads it, so
     * openShareIntent runs only from the success callback. Every path, whether success, failure or
     * exception, ends by hiding the host's loading dialog.
     */
    private void showCompletedShareDialog(MyRalrorixLyricCard card) {
        try {
            // A card without an id cannot form the dedication URL, so the user sees an error toast
            // instead.
            if (!TextUtils.isEmpty(card.getCardId())) {
                // Ensures the default Firebase app exists before FirebaseDynamicLinks.getInstance
                // is used.
                FirebaseApp.initializeApp(App.getInstance());
                Uri result = FirebaseDynamicLinks.getInstance()
                        .createDynamicLink()
                        .setLink(ApiHelper.getDedicationWebUrl(card.getSongId(), card.getCardId()))
                        .setDomainUriPrefix(VariableHelper.FIRE_BASE_DOMAIN)
                        .setNavigationInfoParameters(
                                new DynamicLink.NavigationInfoParameters.Builder()
                                        .setForcedRedirectEnabled(true)
                                        .build())
                        .setAndroidParameters(
                                new DynamicLink.AndroidParameters.Builder()
                                        .setMinimumVersion(104)
                                        .build())
                        .setIosParameters(
                                new DynamicLink.IosParameters.Builder("com.example.ios")
                                        .setAppStoreId("APP_STORE_ID")
                                        .setMinimumVersion("5.6")
                                        .setCustomScheme("ralrorix")
                                        .build())
                        .setGoogleAnalyticsParameters(
                                new DynamicLink.GoogleAnalyticsParameters.Builder()
                                        .setSource("Android Dedicate Song")
                                        .setMedium("Android Application")
                                        .setCampaign("Android Song Dedication")
                                        .build())
                        .setItunesConnectAnalyticsParameters(
                                new DynamicLink.ItunesConnectAnalyticsParameters.Builder()
                                        .setProviderToken(PreferenceManager.getRalrorixGuid())
                                        .setCampaignToken("Dedicate Song")
                                        .setAffiliateToken("AFFILIATE_TOKEN")
                                        .build())
                        .setSocialMetaTagParameters(
                                new DynamicLink.SocialMetaTagParameters.Builder()
                                        .setTitle("Hey! Here is a dedication for you!")
                                        .setDescription("Checkout this song and message I have dedicated just FOR U!!")
                                        .build())
                        .buildDynamicLink().getUri();
                // The shortening call is asynchronous, so the completion listener runs later,
                // after this method has returned.
                FirebaseDynamicLinks.getInstance().createDynamicLink()
                        .setLongLink(result)
                        .buildShortDynamicLink()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                dynamicShortLink = task.getResult().getShortLink();
                                Logger.t("dynamicShortLink ", dynamicShortLink.toString());
                                openShareIntent(card);
                            } else {
                                ToastHelper.showShort(mContext, "Error Generating link!!!");
                            }
                            mContext.hideLoadingDialog();
                        });
            } else {
                ToastHelper.showShort(mContext, "Error Creating dedication!!!");
                mContext.hideLoadingDialog();
            }
        } catch (Exception e) {
            // Any exception raised while building the long link ends here with the same error
            // toast as a missing card id.
            Logger.writeExceptionFile(e);
            ToastHelper.showShort(mContext, "Error Creating dedication!!!");
            mContext.hideLoadingDialog();
        }
    }

    /**
     * Binds every view field and hides the header controls until a reply decides which ones to
     * show. It must run before prepareObjects and getData, which use these fields without null
     * checks. The three favourites switch buttons report to onClick.
     */
    void initObjects(View v) {
        btnPlus = v.findViewById(R.id.tv_plus_btn);
        btnShuffle = v.findViewById(R.id.btn_shuffle);
        btnFilter = v.findViewById(R.id.btn_filter);
        favMenu = v.findViewById(R.id.fav_menu);
        tvFilterTitle = v.findViewById(R.id.tv_filter_txt);
        mMyRalrorixFab = v.findViewById(R.id.fab_my_ralrorix);
        emptyContainer = v.findViewById(R.id.empty_view_myraaga);
        emptyViewLogo = v.findViewById(R.id.empty_logo);
        emptyViewTitle = v.findViewById(R.id.empty_title);
        emptyViewDesc = v.findViewById(R.id.empty_desc);
        emptyViewActionHint = v.findViewById(R.id.empty_action_hint);
        emptyViewActionBtn = v.findViewById(R.id.empty_action_btn);
        btnSwitchAlbumView = v.findViewById(R.id.btn_switch_album_view);
        btnSwitchArtistsView = v.findViewById(R.id.btn_switch_artists_view);
        btnSwitchPlaylistView = v.findViewById(R.id.btn_switch_playlist_view);
        recyclerView = v.findViewById(R.id.recycler_view);
        btnPlus.setVisibility(View.INVISIBLE);
        btnShuffle.setVisibility(View.INVISIBLE);
        btnFilter.setVisibility(View.GONE);
        favMenu.setVisibility(View.INVISIBLE);
        tvFilterTitle.setVisibility(View.INVISIBLE);
        btnSwitchAlbumView.setOnClickListener(this);
        btnSwitchArtistsView.setOnClickListener(this);
        btnSwitchPlaylistView.setOnClickListener(this);
    }

    /**
     * Adds swipe actions to song rows on Recently played and My Likes. A left swipe queues the
     * song and a right swipe opens add-to-playlist with its song and album ids. position indexes
     * mDataList, which holds ad rows as Song objects too.
     */
    private void swipeSongsRow() {
        swipeController = new SwipeController(new SwipeControllerActions() {
            @Override
            public void onLeftClicked(int position) {
                // Add to Queue
                try {
                    // Exceptions while queuing are only printed and are not shown to the user.
                    PlaybackHelper.insertSongToQueue((Song) mDataList.get(position), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRightClicked(int position) {
                Helper.showAddToPlaylist(mContext, ((Song) mDataList.get(position)).getSongId(),
                        ((Song) mDataList.get(position)).getAlbumId(), "SongInfo", false);
            }
        }, MyRalrorixTabChildFragment.this.mContext);

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);
        itemTouchhelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Runs once per view creation. On My Playlists with from equal to smart-playlist (any case),
     * it opens the smart playlist sheet straight away.
     */
    private void processDeeplinkAction() {
        if (!TextUtils.isEmpty(fragmentType)) {
            if (fragmentType.equalsIgnoreCase("My Playlists")) {
                if (!TextUtils.isEmpty(fragmentfrom) && fragmentfrom.equalsIgnoreCase("smart-playlist")) {
                    mContext.smartPlaylistBottomSheet(mContext);
                }
            }
        }
    }

    /**
     * Wires each tab's controls and empty-state texts, then fetches. Pull-to-refresh is enabled
     * only for Recently played. For My Favs the branch follows the mode flags; on a new fragment
     * they still hold their defaults with isAlbum true. So the album controls are wired whatever
     * the from value is, and getData at the end sets the flags from fragmentfrom.
     */
    void prepareObjects() {
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        switch (fragmentType) {
            case "My Playlists":
                setSwipeRefresh(false);
                mMyRalrorixFab.setImageResource(R.drawable.ic_add_material_icon);
                mMyRalrorixFab.setOnClickListener(v -> mContext.smartPlaylistBottomSheet(mContext));
                emptyViewActionBtn.setOnClickListener(v -> mContext.smartPlaylistBottomSheet(mContext));
                btnFilter.setOnClickListener(v -> showSongFilterBottomSheet());
                btnPlus.setOnClickListener(view -> {
                    // Reuses the FAB's listener, so both the plus button and the FAB open the
                    // smart playlist sheet.
                    mMyRalrorixFab.performClick();
                });
                emptyViewLogo.setImageResource(R.drawable.img_empty_playlist_logo);
                emptyViewTitle.setText(R.string.empty_playlist_title);
                emptyViewDesc.setText(R.string.empty_playlist_desc);
                emptyViewActionHint.setText(R.string.empty_playlist_action_hint);
                emptyViewActionBtn.setText(R.string.empty_playlist_action);
                break;
            case "Recently played":
                setSwipeRefresh(true);
                mMyRalrorixFab.setImageResource(R.drawable.ic_shuffle);
                mMyRalrorixFab.setOnClickListener(v -> shufflePlay());
                emptyViewActionBtn.setOnClickListener(v -> PlaybackHelper.openLiveRadio(mContext));
                swipeSongsRow();
                emptyViewLogo.setImageResource(R.drawable.img_empty_playlist_logo);
                emptyViewTitle.setText(R.string.empty_recent_play_title);
                // Cleared explicitly because this tab shows no description text.
                emptyViewDesc.setText("");
                emptyViewActionHint.setText(R.string.empty_recent_play_action_hint);
                emptyViewActionBtn.setText(R.string.empty_recent_play_action);
                break;
            case "My Favs":
                if (isAlbum) {
                    setSwipeRefresh(false);
                    mMyRalrorixFab.setImageResource(R.drawable.ic_shuffle);
                    tvFilterTitle.setText(getResources().getString(R.string.all));
                    btnFilter.setOnClickListener(v -> showFilterBottomSheet());
                    btnShuffle.setOnClickListener(v -> shufflePlay());
                } else if (isArtist) {
                    setSwipeRefresh(false);
                    mMyRalrorixFab.setVisibility(View.GONE);
                } else if (isFavPlayList) {
                    setSwipeRefresh(false);
                    mMyRalrorixFab.setVisibility(View.GONE);
                }
                // On a new fragment this sets the album texts. The favourites handlers call it
                // again after an empty reply, when the flags match the view that was actually
                // loaded.
                setEmptyView();
                break;
            case "My Likes":
                setSwipeRefresh(false);
                mMyRalrorixFab.setVisibility(View.GONE);
                emptyViewActionBtn.setOnClickListener(v -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("currentPos", "song");
                    IntentHelper.launchStandAlone(mContext, HomeActivity.class, bundle);
                });
                btnShuffle.setOnClickListener(v -> shufflePlay());
                swipeSongsRow();
                emptyViewLogo.setImageResource(R.drawable.img_empty_fav_logo);
                emptyViewTitle.setText(R.string.empty_fav_song_title);
                emptyViewDesc.setText(R.string.empty_fav_song_desc);
                emptyViewActionHint.setText(R.string.empty_fav_song_action_hint);
                emptyViewActionBtn.setText(R.string.empty_fav_song_action);
                break;
            case "Shows":
                setSwipeRefresh(false);
                mMyRalrorixFab.setVisibility(View.GONE);
                emptyViewActionBtn.setOnClickListener(v -> {
                    IntentHelper.launch(mContext, HomeActivity.class);
                });
                emptyViewLogo.setImageResource(R.drawable.img_empty_fav_logo);
                emptyViewTitle.setText(R.string.empty_fav_program_title);
                emptyViewDesc.setText(R.string.empty_fav_program_desc);
                emptyViewActionHint.setText(R.string.empty_fav_program_action_hint);
                emptyViewActionBtn.setText(R.string.empty_fav_program_action);
                break;
            case "My Lyric Card":
                setSwipeRefresh(false);
                mMyRalrorixFab.setVisibility(View.GONE);
                btnPlus.setOnClickListener(v -> {
                    IntentHelper.launch(mContext, ChooseBackGroundActivity.class);
                });
                emptyViewActionBtn.setOnClickListener(v -> {
                    IntentHelper.launch(mContext, DedicationTabActivity.class);
                });
                emptyViewLogo.setImageResource(R.drawable.img_empty_fav_logo);
                emptyViewTitle.setText(R.string.empty_lyric_card_title);
                emptyViewDesc.setText(R.string.empty_lyric_card_desc);
                // Reuses the favourite playlist action hint string for the lyric card empty view.
                emptyViewActionHint.setText(R.string.empty_fav_pl_action_hint);
                emptyViewActionBtn.setText(R.string.empty_lyric_card_action);
                break;
        }
        if (MyMethod.isNetworkAvailable()) {
            getData();
        }
    }

    /**
     * Album filter sheet for favourite albums. It reuses the album sheet layout with its rows
     * relabelled: the add-to-playlist row becomes All, add-to-favourites becomes Movies, popular
     * becomes Compilations and recent becomes Devotional. The default row is hidden. Each row
     * passes a category to the album adapter's filter: empty for all, then M, C and D. It stores
     * codes 1 to 4, updates the header label and closes the sheet.
     */
    private void showFilterBottomSheet() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(mContext, R.style.BottomSheetTheme_Transparent);
        View sheetView = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_filter_album, null);
        bottomSheetDialog.setContentView(sheetView);
        bottomSheetDialog.setCanceledOnTouchOutside(true);

        TextView all = sheetView.findViewById(R.id.action_add_to_playlist);
        all.setText(this.getResources().getString(R.string.all));

        TextView movies = sheetView.findViewById(R.id.action_add_album_favorites);
        movies.setText(this.getResources().getString(R.string.movies));

        TextView compilation = sheetView.findViewById(R.id.filter_popular);
        compilation.setText(this.getResources().getString(R.string.compilations));

        TextView devotional = sheetView.findViewById(R.id.filter_recent);
        devotional.setText(this.getResources().getString(R.string.devotional));

        updateSelectedState(all, movies, compilation, devotional);

        sheetView.findViewById(R.id.action_add_to_playlist).setOnClickListener(view -> {
            ((ItemRowAlbumDetailAdapter) mAdapter).getFilter().filter("");
            if (mAdapter != null) {
                sortPreference = 1;
                updateSelectedState(all, movies, compilation, devotional);
                tvFilterTitle.setText(this.getResources().getString(R.string.all));
                mAdapter.notifyDataSetChanged();
            }
            bottomSheetDialog.dismiss();
        });

        View moviesOption = sheetView.findViewById(R.id.action_add_album_favorites);

        moviesOption.setOnClickListener(view -> {
            ((ItemRowAlbumDetailAdapter) mAdapter).getFilter().filter("M");
            if (mAdapter != null) {
                sortPreference = 2;
                updateSelectedState(all, movies, compilation, devotional);
                tvFilterTitle.setText(this.getResources().getString(R.string.movies));
                mAdapter.notifyDataSetChanged();
            }
            bottomSheetDialog.dismiss();
        });

        sheetView.findViewById(R.id.filter_popular).setOnClickListener(view -> {
            ((ItemRowAlbumDetailAdapter) mAdapter).getFilter().filter("C");
            if (mAdapter != null) {
                sortPreference = 3;
                updateSelectedState(all, movies, compilation, devotional);
                tvFilterTitle.setText(this.getResources().getString(R.string.compilations));
                mAdapter.notifyDataSetChanged();
            }
            bottomSheetDialog.dismiss();
        });

        sheetView.findViewById(R.id.filter_recent).setOnClickListener(view -> {
            ((ItemRowAlbumDetailAdapter) mAdapter).getFilter().filter("D");
            if (mAdapter != null) {
                sortPreference = 4;
                updateSelectedState(all, movies, compilation, devotional);
                tvFilterTitle.setText(this.getResources().getString(R.string.devotional));
                mAdapter.notifyDataSetChanged();
            }
            bottomSheetDialog.dismiss();
        });

        sheetView.findViewById(R.id.filter_default).setVisibility(View.GONE);
        bottomSheetDialog.show();

    }

    /**
     * Logs a share event, then opens the share dialog. The short link is appended to the message
     * body and is also passed on its own as text.
     */
    private void openShareIntent(MyRalrorixLyricCard card) {
        String shareBody = "\uD83C\uDF81 Checkout this song and message I have dedicated just FOR U!!\n" + dynamicShortLink;
        EventHelper.eventShareClicked("Dedication");
        ShareHelper.showShareDialog(mContext, dynamicShortLink + "", shareBody, "Dedication", SHARE_LINK_CODE, card);
    }

    /**
     * Turns pull-to-refresh on or off; turning it off also stops any running spinner. When on, a
     * pull shows the spinner for a fixed 1000 ms, regardless of when the reply arrives, and
     * refetches through getData. Each call with true sets a new refresh listener in place of the
     * old one.
     */
    private void setSwipeRefresh(boolean state) {
        SwipeRefreshLayout swipeRefresh = mRootView.findViewById(R.id.swipe);
        if (state) {
            swipeRefresh.setColorSchemeResources(R.color.colorAccent);
            swipeRefresh.setEnabled(true);
            swipeRefresh.setOnRefreshListener(() -> {
                swipeRefresh.setRefreshing(true);
                Logger.d("SwipeRefreshLayout", "OnRefresh");
                (new Handler()).postDelayed(() -> swipeRefresh.setRefreshing(false), 1000);
                getData();
            });
        } else {
            swipeRefresh.setEnabled(false);
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Handles the three favourites switch buttons registered in initObjects. Each sets the
     * sub-view flags and fragmentfrom, hides the empty view and refetches. getData derives the
     * flags again from fragmentfrom under My Favs, so fragmentfrom is the value that decides the
     * request. The highlight is applied after the request is queued.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_switch_album_view:
                isAlbum = true;
                isArtist = false;
                isFavPlayList = false;
                fragmentfrom = "album";
                emptyContainer.setVisibility(View.INVISIBLE);
                getData();
                Logger.e("clicked", "album");
                changeBackgroundColor(isAlbum, isArtist, isFavPlayList);
                break;
            case R.id.btn_switch_artists_view:
                isAlbum = false;
                isArtist = true;
                isFavPlayList = false;
                fragmentfrom = "artist";
                emptyContainer.setVisibility(View.INVISIBLE);
                getData();
                Logger.e("clicked", "artists");
                changeBackgroundColor(isAlbum, isArtist, isFavPlayList);
                break;
            case R.id.btn_switch_playlist_view:
                isAlbum = false;
                isArtist = false;
                isFavPlayList = true;
                fragmentfrom = "favplaylist";
                emptyContainer.setVisibility(View.INVISIBLE);
                getData();
                Logger.e("clicked", "playlist");
                changeBackgroundColor(isAlbum, isArtist, isFavPlayList);
                break;
            default:
                // Any other view using this listener just refetches the current tab.
                getData();
        }
    }
}
