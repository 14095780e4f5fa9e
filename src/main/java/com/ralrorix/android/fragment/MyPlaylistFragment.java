/*
 * Shows one of the user's own playlists: its cover, a collapsing header, its song list with ad
 * rows mixed in, and, for short playlists, a checkable list of recommended songs that can be added
 * to it. The flow starts in prepareObjects, which shows a shimmer placeholder and calls
 * getPlDetails. That request fills mSongList and plData, then loadPlData draws the list and
 * setupRecommendedSongsList may fetch suggestions. Checked suggestions are kept in selectedSongs
 * and countValue. Pressing save joins their ids for addToPlaylist, which clears the selection and
 * reloads the details. The back key and the close button ask before leaving while songs are still
 * checked.
 */
package com.ralrorix.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.like.LikeButton;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.ContentDetailActivity;
import com.ralrorix.android.activity.SearchActivity;
import com.ralrorix.android.adapter.SongRecommendedAdapter;
import com.ralrorix.android.adapter.SongRowAdapter;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.interfaces.ContentDetailActivityInterface;
import com.ralrorix.android.interfaces.DeleteListener;
import com.ralrorix.android.interfaces.SongListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.AnimationHelper;
import com.ralrorix.android.utils.EventHelper;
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
import com.ralrorix.android.widget.ArcLayout.ArcLayout;
import com.ralrorix.android.widget.CustomImage.BlurTransform;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import kotlin.Unit;

import org.json.JSONObject;

/**
 * Shows a single playlist and lets the user add recommended songs to it. The host must implement
 * ContentDetailActivityInterface, and the code also casts the context to BaseActivity, Activity
 * and ContentDetailActivity.
 */
public class MyPlaylistFragment extends Fragment implements View.OnClickListener, SongListener {

    private static final String TAG = MyPlaylistFragment.class.getSimpleName();

    //Ui Components
    private ConstraintLayout recommendedLay;
    private RecyclerView rvRecommendedSongs;
    private Toolbar emptyToolbar;
    private TextView tvPlTitle, btnPlayAll, btnSave, selectedCount;
    private RecyclerView recycleViewPl;
    private CoordinatorLayout emptyLay, contentLay;
    private ArcLayout arcLayout;
    private ImageView ivPlCdImage, ivArcBlurredImage, ivPlShareIcon, ivPlDownloadIcon, ivPlMoreIcon, btnClose, emptyViewLogo;
    private LikeButton ivPlFavIcon;
    private Button btnRefreshSong, emptyViewActionBtn;
    private LinearLayout playlistSaveLay;
    private TextView emptyViewTitle, emptyViewDesc, emptyViewActionHint;
    private AppBarLayout appBarLayout;
    /**
     * Checked recommended songs, keyed by the integer key the recommended adapter stores; the same
     * array is handed to that adapter in prepareObjects and cleared after a successful add.
     */
    public SparseBooleanArray selectedSongs = new SparseBooleanArray();

    private SkeletonScreen skeletonScreen;

    //General Variable
    private Context mContext;
    private View mRootView;
    private SongRowAdapter mSongRowAdapter;
    private SongRecommendedAdapter mSongRecommendedAdapter;
    private ContentDetailActivityInterface mListener;
    /**
     * mSongList backs the playlist rows and has ad placeholder rows inserted into it;
     * mSuggestedList backs the recommended rows.
     */
    private ArrayList<Song> mSongList = new ArrayList<>(), mSuggestedList = new ArrayList<>();
    private boolean mReceiversRegistered;
    /**
     * Set once ad rows have been inserted into the current mSongList, so a later loadPlData on the
     * same list does not insert them again; reset whenever the list is refilled from a response.
     */
    private boolean mAdRowsAdded;
    /**
     * addSongId holds the comma-joined keys of the checked songs, built when save is pressed.
     */
    private String plId, plTitle, plImage, contentOrigin, addSongId;
    /**
     * Starts as an empty Playlist so the click handlers have an object to query before the first
     * details response arrives.
     */
    private Playlist plData = new Playlist();

    /**
     * Only the id, name and image of the playlist go into the arguments. The full playlist and its
     * tracks are fetched later in getPlDetails.
     */
    public static MyPlaylistFragment newInstance(Playlist plData, String contentOrigin) {

        MyPlaylistFragment fragment = new MyPlaylistFragment();
        Bundle args = new Bundle();
        args.putString("playlist_id", plData.getId());
        args.putString("playlist_title", plData.getPlName());
        args.putString("playlist_image", plData.getPlImage());
        args.putString("content_origin", contentOrigin);
        fragment.setArguments(args);
        return fragment;
    }

    public MyPlaylistFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Fails fast at attach time if the host cannot receive the close-button callback used in
        // onClick.
        if (context instanceof ContentDetailActivityInterface) {
            mListener = (ContentDetailActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ContentDetailActivityInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the four arguments written by newInstance. Without arguments the fields stay
        // null, and the title falls back to "Playlist".
        if (getArguments() != null) {
            plId = getArguments().getString("playlist_id");
            plTitle = getArguments().getString("playlist_title");
            plImage = getArguments().getString("playlist_image");
            contentOrigin = getArguments().getString("content_origin");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_my_playlist, container, false);
        EventHelper.logFBEvent("RALRORIX_CONTENT_PLAYLIST_VIEWED", contentOrigin);
        // The root view must hold focus for its key listener to receive the back key.
        mRootView.setFocusableInTouchMode(true);
        mRootView.requestFocus();
        mRootView.setOnKeyListener(( v, keyCode, event) -> {
            // Acting only on ACTION_DOWN keeps one back press from being handled twice. Returning
            // true for both the down and the up event stops the default back handling from running
            // as well.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // countValue is above zero while recommended songs are checked, so the user is
                    // asked whether to save them before leaving.
                    if (countValue > 0) {
                        exitDialog();
                    } else {
                       ((Activity)mContext).onBackPressed();
                    }
                }
            }
            return keyCode == KeyEvent.KEYCODE_BACK;
        });
        return mRootView;
    }

    private void exitDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Ralrorix");
        builder.setMessage("Would you like to add the selected songs to this playlist?");

        // Saving reuses the save button's click handler, so the selected keys are joined and sent
        // exactly as a manual save would do.
        builder.setPositiveButton(mContext.getString(R.string.save), (dialog, id) -> {
                    dialog.dismiss();
                    btnSave.performClick();
                });

        builder.setNegativeButton(
                mContext.getString(R.string.cancel_save),
                (dialog, id) -> {

                    dialog.dismiss();
                    ((Activity)mContext).onBackPressed();
                });

        builder.show();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initObjects must run first because prepareObjects uses the views it looks up.
        initObjects(view);
        prepareObjects();
        InterstitialAdHelper.showAdIfNecessary();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }


    void  initObjects(View view){

        appBarLayout = view.findViewById(R.id.appbar_layout);
        recycleViewPl = view.findViewById(R.id.recycle_view_album_songs);
        rvRecommendedSongs = view.findViewById(R.id.recycle_view_recommended_songs);
        recommendedLay = view.findViewById(R.id.song_row_foreground);
        btnSave = view.findViewById(R.id.btn_add_to_playlist);
        playlistSaveLay = view.findViewById(R.id.playlist_save_lay);
        selectedCount = view.findViewById(R.id.selected_cnt_save);

        // The recommendations section and the save bar start hidden; getSongRecommendation and
        // updateSelectedUI show them when needed.
        recommendedLay.setVisibility(View.GONE);
        rvRecommendedSongs.setVisibility(View.GONE);
        playlistSaveLay.setVisibility(View.GONE);

        btnSave.setOnClickListener(v->{

            ((BaseActivity) mContext).showLoadingDialog(true);
            // SparseBooleanArray returns its keys in ascending order, so keys 40 and 12 are joined
            // as "12,40".
            int totalNo = selectedSongs.size();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < totalNo; i++) {
                int key = selectedSongs.keyAt(i);
                if(i!=0){
                    builder.append(",");
                }
                builder.append(key);
            }
            addSongId = builder.toString();
            Logger.t("songId", addSongId);

            addToPlaylist();

        });

        contentLay = view.findViewById(R.id.content_lay);
        emptyLay = view.findViewById(R.id.empty_lay);

        emptyToolbar = view.findViewById(R.id.empty_toolbar);
        emptyViewLogo = view.findViewById(R.id.empty_logo);
        emptyViewTitle = view.findViewById(R.id.empty_title);
        emptyViewDesc = view.findViewById(R.id.empty_desc);
        emptyViewActionHint = view.findViewById(R.id.empty_action_hint);
        emptyViewActionBtn = view.findViewById(R.id.empty_action_btn);

        emptyViewLogo.setImageResource(R.drawable.img_empty_playlist_logo);
        emptyViewTitle.setText(R.string.empty_my_playlist_title);
        emptyViewDesc.setText(R.string.empty_my_playlist_desc);
        emptyViewActionHint.setText(R.string.empty_my_playlist_action_hint);
        emptyViewActionBtn.setText(R.string.empty_my_playlist_action);

        arcLayout = view.findViewById(R.id.arc_layout);
        ivPlCdImage = view.findViewById(R.id.iv_album_cd_image);
        ivArcBlurredImage = view.findViewById(R.id.iv_pl_image);
        ivPlFavIcon = view.findViewById(R.id.iv_album_fav_icon);
        ivPlShareIcon = view.findViewById(R.id.iv_album_share_icon);
        ivPlDownloadIcon = view.findViewById(R.id.iv_album_download_icon);
        ivPlMoreIcon = view.findViewById(R.id.iv_album_more_icon);
        btnClose = view.findViewById(R.id.btn_close);
        btnRefreshSong = view.findViewById(R.id.btn_refresh_song);
        btnPlayAll = view.findViewById(R.id.btn_play_all);
        tvPlTitle = view.findViewById(R.id.tv_album_title);

    }


    private void addToPlaylist() {
        // An empty addSongId means nothing was checked, so the user gets a toast and no request is
        // sent.
        if (!TextUtils.isEmpty(addSongId)) {
            ((BaseActivity) mContext).showLoadingDialog(true);
            // The callback clears the selection, hides the save bar and reloads the playlist. The
            // reload also refetches recommendations for the new song list.
            Helper.addToPlaylist(mContext, plId, addSongId, "Recommended Songs", () -> {

                    selectedSongs.clear();
                    updateSelectedUI(false, 0);
                    getPlDetails();
                    return Unit.INSTANCE;
            });
        }else {
            ToastHelper.showShort(mContext, "please select atleast one song");
        }
    }

    /**
     * Passed to the playlist "more" menu; when the menu reports success for a deletion, the detail
     * activity is finished.
     */
    DeleteListener mDeleteListener = (isSuccess, id) -> {
        if (isSuccess) {
            ((ContentDetailActivity) mContext).supportFinishAfterTransition();
        }
    };

    /**
     * The recommended adapter reports each check change with whether anything is selected and how
     * many songs are checked.
     */
    private SongRecommendedAdapter.OnItemClick mOnItemClick = (isSelected, count) ->
            updateSelectedUI(isSelected, count)
            ;

    /**
     * Number of checked recommended songs; read by the back key listener and the close button to
     * decide whether to show exitDialog.
     */
    private int countValue = 0;

    /**
     * While a selection exists, the save bar replaces the player bar and shows a plural-aware
     * count, e.g. "3 songs". With no selection the player returns.
     */
    private void updateSelectedUI(boolean isSelected, int count) {
        countValue = count;
        if(isSelected) {
            selectedCount.setText(getResources().getQuantityString(R.plurals.song, count, count));
            playlistSaveLay.setVisibility(View.VISIBLE);
            ((BaseActivity) mContext).showPlayer(false);
        }else{
            playlistSaveLay.setVisibility(View.GONE);
            ((BaseActivity) mContext).showPlayer(true);
        }

    }

    private void initCollapsingToolBar() {

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Cached on the first offset callback, because the total scroll range is only known
            // after layout.
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                if (scrollRange == -1) {
                    //noinspection ConstantConditions
                    scrollRange = appBarLayout.getTotalScrollRange();
                }

                // verticalOffset runs from 0 when fully expanded down to -scrollRange when fully
                // collapsed; at full collapse the arc is flattened, the play button faded out and
                // the title and close icon switched to the primary text color.
                if (scrollRange + verticalOffset == 0) {
                    arcLayout.setArcHeight(0);
                    AnimationHelper.animateAlpha(btnPlayAll, 0f);
                    tvPlTitle.setTextColor(getResources().getColor(R.color.text_primary));
                    btnClose.setColorFilter(getResources().getColor(R.color.text_primary));
                } else {
                    int arcHeight = (int) getResources().getDimension(R.dimen.arc_height);
                    // Maps the offset so the arc shrinks only over the last arcHeight pixels
                    // before collapse. With scrollRange 300 and arcHeight 100, space is 200 and
                    // the adjusted value is 100 + offset: offset 0 gives arc 100 and alpha 1,
                    // offset -50 gives arc 50 and alpha 0.5, offset -150 gives -50 and the arc
                    // becomes 0.
                    int space = Math.abs(scrollRange - arcHeight);
                    verticalOffset = (scrollRange - space) + verticalOffset;
                    tvPlTitle.setTextColor(getResources().getColor(R.color.white));
                    btnClose.setColorFilter(getResources().getColor(R.color.white));
                    if (verticalOffset >= 0) {
                        arcLayout.setArcHeight(verticalOffset);
                        AnimationHelper.animateAlpha(btnPlayAll, (float) verticalOffset / arcHeight);
                    } else {
                        // A negative adjusted offset means the header has scrolled past the arc
                        // region, so the arc stays flat; the play button alpha is left at its last
                        // value.
                        arcLayout.setArcHeight(0);
                    }
                }
            }
        });
    }

    private void setPlTitle(String plTitle) {
        if (!TextUtils.isEmpty(plTitle)) {
            // Titles are URL-decoded, so "My%20Mix" or "My+Mix" shows as "My Mix". A malformed
            // escape such as a lone "%" throws IllegalArgumentException, and the title falls back
            // to "Playlist".
            try {
                tvPlTitle.setText(URLDecoder.decode(plTitle, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                try {
                    tvPlTitle.setText(plTitle);
                } catch (Exception exp) {
                    tvPlTitle.setText("Playlist");
                }
            } catch (IllegalArgumentException e) {
                tvPlTitle.setText("Playlist");
            }
        } else {
            tvPlTitle.setText("Playlist");
        }
    }


    void prepareObjects(){

        ivPlFavIcon.setOnClickListener(this);
        ivPlShareIcon.setOnClickListener(this);
        ivPlDownloadIcon.setOnClickListener(this);
        ivPlMoreIcon.setOnClickListener(this);
        btnPlayAll.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        btnRefreshSong.setOnClickListener(this);
        mRootView.findViewById(R.id.empty_action_btn).setOnClickListener(this);

        //SONG LIST::
        mSongRowAdapter = new SongRowAdapter(mContext, mSongList, false);
        mSongRowAdapter.setRecyclerView(recycleViewPl);
        recycleViewPl.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        recycleViewPl.setAdapter(mSongRowAdapter);

        //init adapter//
        mSongRecommendedAdapter = new SongRecommendedAdapter(mContext, mSuggestedList);

        //SONG LIST
        mSongRecommendedAdapter.setRecyclerView(rvRecommendedSongs);
        rvRecommendedSongs.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        // Recommended rows show checkboxes. Their check state lives in selectedSongs, and changes
        // are reported through mOnItemClick.
        mSongRecommendedAdapter.setShowCheckBox(true);
        mSongRecommendedAdapter.setSongSelectedListener(mOnItemClick);
        mSongRecommendedAdapter.setSelectedSongs(selectedSongs);
        rvRecommendedSongs.setAdapter(mSongRecommendedAdapter);


        // Shows ten shimmer rows in place of the song list until loadPlData hides them.
        skeletonScreen = Skeleton.bind(recycleViewPl).adapter(mSongRowAdapter)
                .shimmer(true)// whether to show the shimmer animation
                .angle(10)// shimmer angle
                .frozen(false)
                .duration(300)// shimmer animation duration
                .count(10)// the recycler view item count
                .load(R.layout.layout_shimmer_song_items)// the shimmer item layout.
                .show(); // show the skeleton screen


        initCollapsingToolBar();
        // The title and cover passed in the arguments are shown at once, before the details
        // request returns; loadPlData later replaces the cover with the one from the response.
        setPlTitle(plTitle);
        loadCdImage(plImage);
        getPlDetails();


    }


    /**
     * API to get this playlist's details and songs (from backend server)
     */
    private void getPlDetails() {

        // Request parameters are the playlist id plus the device GUID, public IP and country code
        // stored in PreferenceManager.
        VolleyRequest<String> request = new VolleyRequest<>(ApiHelper.getMyPlaylistDetails(), String.class, true);
        request.putParam("playlistid", plId);
        request.putParam("ip", PreferenceManager.getRalrorixGuid());
        request.putParam("userip", PreferenceManager.getPublicIPAddress());
        request.putParam("country", PreferenceManager.getUserCountryCode());

        request.listener(response -> {

            ((BaseActivity) mContext).hideLoadingDialog();
            if (response != null) {
                try {
                    // The list is cleared and the ad flag reset before parsing. If parsing throws,
                    // loadPlData then sees an empty list and shows the empty layout.
                    mSongList.clear();
                    mAdRowsAdded = false;
                    // Playlist is deserialized with PlaylistDeserializer, built with true and this
                    // playlist's id, in place of Gson's default field mapping.
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(new TypeToken<Playlist>() {
                            }.getType(), new Playlist.PlaylistDeserializer(true, plId))
                            .create();
                    plData = gson.fromJson(response, Playlist.class);
                    mSongList.addAll(plData.getPlTracks());
                    // Draws the rows, and inserts ad rows, before setupRecommendedSongsList counts
                    // the list.
                    loadPlData();
                    mSongRowAdapter.notifyDataSetChanged();
                    setupRecommendedSongsList();

                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    loadPlData();
                }
            } else {
                setupRecommendedSongsList();
            }
        });

        // On a network error the list was not cleared, so loadPlData redraws the songs already
        // shown. mAdRowsAdded stays true, so no extra ad rows are added.
        request.errorListener(error -> {
            VolleyErrorHandler.handle(mContext, request, error, true);
            loadPlData();
        });

        RequestManager.getInstance().addToRequestQueue(request, "API_MY_PLAYLIST_DETAILS");
    }

    private void loadPlData() {
        // Hides the shimmer placeholder shown since prepareObjects.
        skeletonScreen.hide();
        loadCdImage(plData.getPlImage());
        // Inserts an ad placeholder at every index divisible by 7, counted in the growing list.
        // With 8 songs an ad goes in at 0, pushing song 7 to index 7, where a second ad is
        // inserted. The result is 10 rows with 6 songs between the ads. An empty list gets no ad
        // rows.
        for (int i = 0; !mAdRowsAdded && i < mSongList.size(); i++) {
            if(i%7==0){
                Song s = new Song();
                s.setSongType("AD_LARGE_DYNAMIC");
                mSongList.add(i, s);
            }
        }
        mAdRowsAdded = true;
        mSongRowAdapter.setPlayListData(plData);
        mSongRowAdapter.notifyDataSetChanged();

        // Any row counts here, so a loaded playlist shows the content layout. An empty list shows
        // the empty layout, whose toolbar carries the playlist name and a back arrow.
        if (mSongList.size() > 0) {

            contentLay.setVisibility(View.VISIBLE);
            emptyLay.setVisibility(View.INVISIBLE);

        } else {

            emptyToolbar.setTitle(plData.getPlName());
            emptyToolbar.setNavigationOnClickListener(v -> ((BaseActivity) mContext).onBackPressed());

            contentLay.setVisibility(View.INVISIBLE);
            emptyLay.setVisibility(View.VISIBLE);

        }
    }

    private void setupRecommendedSongsList() {
        // The count includes the ad rows added by loadPlData. 8 songs become 10 rows and
        // recommendations are fetched; 9 songs become 11 rows and the section is hidden.
        if (mSongList.size() < 11) {
            String[] items = new String[mSongList.size()];
            StringBuilder builder = new StringBuilder();
            // Joins the id of every row in mSongList with commas, to send as the seed ids for
            // recommendations.
            for (int i = 0; i < mSongList.size(); i++) {
                items[i] = mSongList.get(i).getSongId();
                if(i!=0){
                    builder.append(",");
                }
                builder.append(items[i]);
            }

            getSongRecommendation(builder.toString());
        } else {
            // Long lists hide the recommendations section and the save bar.
            recommendedLay.setVisibility(View.GONE);
            rvRecommendedSongs.setVisibility(View.GONE);
            playlistSaveLay.setVisibility(View.GONE);
            mSongRecommendedAdapter.notifyDataSetChanged();
        }
    }


    /**
     * API to get song recommendations for the given song ids (from backend server)
     */
    private void getSongRecommendation(
            String ids
    ) {

        if (MyMethod.isNetworkAvailable()) {
            VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getSongRecommendations(), JSONObject.class, true);
            request.putParam("ip", PreferenceManager.getRalrorixGuid());
            request.putParam("ids", ids);
            // Besides the seed ids, the request sends fixed topup and v flags and the same device,
            // IP and country values used for the details request.
            request.putParam("topup", "1");
            request.putParam("v", "1");
            request.putParam("userip", PreferenceManager.getPublicIPAddress());
            request.putParam("country", PreferenceManager.getUserCountryCode());
            request.listener(response -> {
                if (response != null) {
                    try {
                        // The section is made visible before parsing. A parse failure, such as a
                        // missing "tracks" array, is caught and logged, and leaves the already
                        // cleared list rendered empty.
                        recommendedLay.setVisibility(View.VISIBLE);
                        rvRecommendedSongs.setVisibility(View.VISIBLE);
                        mSuggestedList.clear();
                        mSuggestedList.addAll(new GsonBuilder()
                                .create()
                                .fromJson(String.valueOf(response.optJSONArray("tracks")),
                                        new TypeToken<ArrayList<Song>>() {
                                        }.getType()));
                        mSongRecommendedAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        mSongRecommendedAdapter.notifyDataSetChanged();
                        Logger.writeExceptionFile(e);
                    }
                } else {
                    recommendedLay.setVisibility(View.GONE);
                    rvRecommendedSongs.setVisibility(View.GONE);
                }
            });
            request.errorListener(error -> {
                VolleyErrorHandler.handle(mContext, request, error, true);
            });

            RequestManager.getInstance().addToRequestQueue(request, "API_PLAYLIST_SONG_RECOMMENDATION");
        } else {
            // Without a network connection no request is sent, and the recommended list keeps its
            // current contents.
            mSongRecommendedAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Download broadcasts are only listened for while the fragment is resumed; onPause
        // unregisters them.
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference taken in onAttach.
        mListener = null;
    }

    private void registerReceiver() {
        // Unregistering first means repeated onResume calls never leave the receiver registered
        // twice; mReceiversRegistered tracks whether an unregister is due.
        unregisterReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_QUEUED");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_REMOVE");

        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDownloadingProgressReceiver, filter);
        mReceiversRegistered = true;
    }

    private void unregisterReceiver() {
        if (mReceiversRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDownloadingProgressReceiver);
            mReceiversRegistered = false;
        }
    }

    private void loadCdImage(String plCdImage) {
        // The new image is stored in plImage even when it is empty; an empty value leaves both
        // image views as they were.
        plImage = plCdImage;
        if (!TextUtils.isEmpty(plImage)) {
            // The sharp cover goes into the CD view, and a blurred copy, built with BlurTransform
            // given 25 and preceded by a 30% size thumbnail, fills the arc background.
            GlideApp.with(mContext)
                    .load(plImage)
                    .placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square)
                    .into(ivPlCdImage);

            GlideApp.with(mContext)
                    .load(plImage)
                    .optionalTransform(new BlurTransform(mContext, 25))
                    .placeholder(R.drawable.img_default_square)
                    .fallback(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square)
                    .thumbnail(0.3f)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(ivArcBlurredImage);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_close: {
                // The close button follows the same rule as the back key: ask before leaving while
                // songs are checked, otherwise let the host handle the click.
                if(countValue>0) {
                    exitDialog();
                }else {
                    mListener.onClickAtView(this, v, new Bundle());
                }
                break;
            }

            /*
             * View >> Playlist Play Icon
             * Function >> Insert Playlist Songs/Tracks into current playing queue.
             */
            case R.id.btn_play_all: {
                // Playing, downloading and the more menu all need the playlist's availability
                // status to be true; otherwise a content-not-available toast is shown. Sharing has
                // no such check.
                if (plData.getAvailStatus()) {
                    // mSongList is passed as is, ad placeholder rows included, with the "playlist"
                    // source label.
                    PlaybackHelper.insertSongsToQueue(mSongList, "playlist", true);
                } else {
                    ToastHelper.showContentNotAvailableToast(mContext);
                }
                break;
            }

            case R.id.btn_refresh_song: {
                // Re-runs the full load, which also refreshes the recommendations.
                getPlDetails();
                break;
            }

            /*
             * View >> Add songs to My Playlist
             * Function >> Navigate to SearchActivity
             */
            case R.id.empty_action_btn: {
                IntentHelper.launch(mContext, SearchActivity.class);
                break;
            }

            /*
             * View >> Playlist Download Icon
             * Function >> Hand Songs/Tracks to the offline download service.
             */
            case R.id.iv_album_download_icon: {
                if (plData.getAvailStatus()) {
                    EventHelper.eventDownloadClicked("My Playlist");
                    OfflineHelper.startDownloadService((BaseActivity)mContext, mSongList, plData);
                } else {
                    ToastHelper.showContentNotAvailableToast(mContext);
                }
                break;
            }

            case R.id.iv_album_more_icon: {
                if (plData.getAvailStatus()) {
                    // mDeleteListener closes the screen if the menu reports a successful deletion.
                    Helper.showPlaylistMoreMenu(mContext, plData, mDeleteListener,"MyPlaylist");
                } else {
                    ToastHelper.showContentNotAvailableToast(mContext);
                }
                break;
            }

            /*
             * View >> Playlist Share Icon
             * Function >> Share Playlist Information to other
             */
            case R.id.iv_album_share_icon: {
                ShareHelper.whatsappDirectShare(mContext, plData);
                break;
            }
        }
    }

    /**
     * Receiver for song download state broadcasts
     */
    private final BroadcastReceiver mDownloadingProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // None of the four actions needs its own handling; the switch only matches them before
            // the shared refresh below.
            switch (intent.getAction()) {
                case "com.ralrorix.android.ACTION_DOWNLOAD_QUEUED": {
                    // No Action
                    break;
                }
                case "com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS": {
                    // No Action
                    break;
                }
                case "com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED": {
                    // No Action
                    break;
                }
                case "com.ralrorix.android.ACTION_DOWNLOAD_REMOVE": {
                    // No Action
                    break;
                }
            }

            // Refresh the song rows for any download state change
            mSongRowAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Long clicks on song rows are ignored on this screen.
     */
    @Override
    public void onSongRowLongClicked(int position) {

    }

    /**
     * Icon clicks on song rows are ignored on this screen.
     */
    @Override
    public void onIconClicked(int position, Song song) {

    }
}
