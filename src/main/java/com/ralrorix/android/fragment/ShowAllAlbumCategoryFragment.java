/*
 * Shows every album and song in one category, switchable between an album list and a song list
 * that share one RecyclerView. onViewCreated wires the buttons, queues a single request for the
 * category, and builds both adapters over mAlbums and mSongs. The response fills tempAlbums and
 * tempSongs, and sortData copies them into the displayed lists in the chosen order with ad
 * placeholders added. The filter sheet changes the static sort choice and sorts again, shuffle
 * play sends the loaded album ids to a second request, and a local broadcast receiver, registered
 * only while resumed, refreshes the song list on download events.
 */
package com.ralrorix.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.ItemRowAlbumDetailAdapter;
import com.ralrorix.android.adapter.SongsTabAdapter;
import com.ralrorix.android.ads.BannerAds;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Skeleton;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.TimeStampUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowAllAlbumCategoryFragment extends Fragment implements View.OnClickListener {

    /**
     * Sort choice: 1 is name A-Z, 2 is name Z-A, 3 is popularity (the default). It is static, so a
     * choice made in one instance carries over to later instances in the same process.
     */
    private static int sortPreference = 3;
    View mRootView;
    Context mContext;
    private RecyclerView recycleViewSongs;
    private SkeletonScreen skeletonScreen;
    private TextView btnSwitchAlbumView, btnSwitchSongView;
    private ImageView btnShuffle, btnFilter;

    private ItemRowAlbumDetailAdapter mAlbumDetailAdapter;
    private SongsTabAdapter mSongRowAdapter;

    /**
     * Which adapter is on recycleViewSongs; the onClick switch cases read it to ignore a tap on
     * the view already shown.
     */
    private boolean isAlbumView = true;
    /**
     * Raw parsed response data, kept without ad placeholders; sortData sorts these and shuffle
     * play reads album ids from them.
     */
    private ArrayList<Album> tempAlbums = new ArrayList<>();
    private ArrayList<Song> tempSongs = new ArrayList<>();
    /**
     * The lists the adapters hold, rebuilt by sortData as the sorted temp data plus ad
     * placeholders; both are filled in place so the adapters keep their references.
     */
    private ArrayList<Album> mAlbums = new ArrayList<>();
    private ArrayList<Song> mSongs = new ArrayList<>();

    // Params for API
    private String title = "";
    private String categoryId = "";
    private String categoryApi = "";
    private String categoryGenre = "";
    /**
     * Language code from the Skeleton's channel id; when it is empty the request uses the user's
     * selected languages instead.
     */
    private String passChannelId = "";

    public ShowAllAlbumCategoryFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the Skeleton's fields into arguments under the keys that onCreate reads back: "id",
     * "genre", "tag", "title", "language".
     */
    public static ShowAllAlbumCategoryFragment newInstance(Skeleton dataItem) {
        ShowAllAlbumCategoryFragment fragment = new ShowAllAlbumCategoryFragment();
        Bundle args = new Bundle();
        args.putString("id", dataItem.getCategoryId());
        args.putString("genre", dataItem.getType());
        args.putString("tag", dataItem.getApi());

        args.putString("title", dataItem.getTitle());
        args.putString("language", dataItem.getChId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("title");

            categoryId = getArguments().getString("id");
            categoryApi = getArguments().getString("tag");
            categoryGenre = getArguments().getString("genre");

            passChannelId = getArguments().getString("language");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_album_category, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initObjects(view);
        prepareObjects(view);
    }

    void initObjects(View view) {
        btnSwitchAlbumView = view.findViewById(R.id.btn_switch_album_view);
        btnSwitchSongView = view.findViewById(R.id.btn_switch_song_view);
        btnShuffle = view.findViewById(R.id.btn_shuffle);
        btnFilter = view.findViewById(R.id.btn_filter);
        recycleViewSongs = view.findViewById(R.id.recycle_view_songs);
        recycleViewSongs.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
    }

    void prepareObjects(View view) {
        btnSwitchAlbumView.setOnClickListener(this);
        btnSwitchSongView.setOnClickListener(this);
        btnShuffle.setOnClickListener(this);
        btnFilter.setOnClickListener(this);

        // The request is queued before the adapters exist; its response calls sortData, which uses
        // both adapters.
        getAlbumsAndSongsInThisCategory();

        mAlbumDetailAdapter = new ItemRowAlbumDetailAdapter(mContext, ShowAllAlbumCategoryFragment.class.getSimpleName(), mAlbums, recycleViewSongs);
        mAlbumDetailAdapter.setOrigin("MusicCategory");

        // The song adapter is built as well even when the album view is shown first, so switching
        // views only swaps adapters and never refetches.
        mSongRowAdapter = new SongsTabAdapter(mContext, mSongs, true, recycleViewSongs, AlbumFragment.class.getSimpleName(), "album");

        if (isAlbumView) loadAlbumsToRecyclerView();
        else loadSongsToRecyclerView();

        AdView adSmartBanner = view.findViewById(R.id.ad_banner_smart);
        BannerAds.setupAdView(adSmartBanner);
    }

    /**
     * Highlights the album button, clears the song button, and puts the album adapter on the list.
     * The shimmer skeleton is bound and then hidden straight after show, so the album adapter is
     * what remains visible.
     */
    private void loadAlbumsToRecyclerView() {
        isAlbumView = true;
        btnSwitchAlbumView.setBackground(mContext.getResources().getDrawable(R.drawable.shape_card_primary_fill_stroke_padding));
        btnSwitchSongView.setBackground(mContext.getResources().getDrawable(R.color.transparent));
        recycleViewSongs.setAdapter(mAlbumDetailAdapter);

        skeletonScreen = com.ethanhua.skeleton.Skeleton.bind(recycleViewSongs)
                .adapter(mAlbumDetailAdapter).shimmer(true).angle(10).frozen(false).duration(300).count(10)
                .load(R.layout.layout_shimmer_playlist_items).show();
        skeletonScreen.hide();
    }

    private void loadSongsToRecyclerView() {
        isAlbumView = false;
        btnSwitchAlbumView.setBackground(mContext.getResources().getDrawable(R.color.transparent));
        btnSwitchSongView.setBackground(mContext.getResources().getDrawable(R.drawable.shape_card_primary_fill_stroke_padding));
        recycleViewSongs.setAdapter(mSongRowAdapter);

        skeletonScreen = com.ethanhua.skeleton.Skeleton.bind(recycleViewSongs)
                .adapter(mSongRowAdapter).shimmer(true).angle(10).frozen(false).duration(300).count(10)
                .load(R.layout.layout_shimmer_song_items).show();
        skeletonScreen.hide();
    }

    /**
     * Builds the category request from the fragment arguments and user preferences, then parses
     * the "album" and "tracks" arrays with Gson into the temp lists. If either array is missing,
     * getJSONArray throws, the exception is logged, and sortData is not called, so the shown lists
     * stay as they were.
     */
    private void getAlbumsAndSongsInThisCategory() {
        Type albumArrayType = new TypeToken<ArrayList<Album>>() {
        }.getType();
        Type songArrayType = new TypeToken<ArrayList<Song>>() {
        }.getType();

        VolleyRequest mRequest = new VolleyRequest(ApiHelper.getAlbumListByCategory(), JSONObject.class, false);
        // An empty or null channel id falls back to the saved language codes.
        if (TextUtils.isEmpty(passChannelId)) {
            mRequest.putParam("l", PreferenceManager.getSelectedLanguageCodes());
        } else {
            mRequest.putParam("l", passChannelId);
        }
        mRequest.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        // The "editorspick" category id, in any case, is sent under the service name
        // "compilations"; any other id is sent unchanged.
        if (categoryId.equalsIgnoreCase("editorspick"))
            mRequest.putParam("svc", "compilations");/// compilations are editorspick
        else
            mRequest.putParam("svc", categoryId);

        mRequest.putParam("c", "60");
        mRequest.putParam("v", "5");
        mRequest.putParam("newsvc", categoryApi);
        mRequest.putParam("genre", categoryGenre);
        mRequest.putParam("userip", PreferenceManager.getPublicIPAddress());
        mRequest.putParam("country", PreferenceManager.getUserCountryCode());
        // Current time in milliseconds, so each call sends a different parameter value.
        mRequest.putParam("rnd", TimeStampUtils.getCurrentTimeMillis());
        mRequest.listener((Response.Listener<JSONObject>) response -> {
            Gson gson = new GsonBuilder().create();
            try {
                // Cleared first so a repeated response replaces the data instead of adding to it.
                tempAlbums.clear();
                tempSongs.clear();

                JSONArray albumArray = response.getJSONArray("album"); // "album" which is key for array of albums
                JSONArray songArray = response.getJSONArray("tracks"); // "tracks" which is key for array of songs
                tempAlbums.addAll(gson.fromJson(String.valueOf(albumArray), albumArrayType));
                tempSongs.addAll(gson.fromJson(String.valueOf(songArray), songArrayType));
                sortData();
            } catch (Exception ex) {
                Logger.writeExceptionFile(ex);
            }
        });
        mRequest.errorListener(volleyError -> VolleyErrorHandler.handle(mContext, mRequest, volleyError, true));
        RequestManager.getInstance().addToRequestQueue(mRequest, "API_ALBUMS_IN_THIS_CATEGORY");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_filter:
                showFilterBottomSheet();
                break;
            case R.id.btn_shuffle:
                shufflePlayAlbums();
                break;
            case R.id.btn_switch_album_view:
                // A tap on the view already shown returns at once, so the adapter and skeleton are
                // not rebuilt.
                if (isAlbumView) return;
                else loadAlbumsToRecyclerView();
                break;
            case R.id.btn_switch_song_view:
                if (isAlbumView) loadSongsToRecyclerView();
                else return;
                break;
        }
    }

    /**
     * Joins the ids of the loaded albums with commas, with no ad placeholders, since it reads
     * tempAlbums. For ids 11 and 22 this gives "11,22"; with no albums loaded it sends an empty
     * string. The returned tracks are parsed and played as a shuffle radio queue from index 0, and
     * a response without a "tracks" array plays nothing.
     */
    private void shufflePlayAlbums() {
        StringBuilder albumIds = new StringBuilder("");
        for (Album album : tempAlbums) {
            if(albumIds.length() != 0) {
                albumIds.append(",");
            }
            albumIds.append(album.getAlbumId());
        }

        VolleyRequest mRequest = new VolleyRequest(ApiHelper.getShuffledSongsForAlbums(), JSONObject.class, true);
        mRequest.putParam("aIds", albumIds.toString());
        mRequest.putParam("v", "2");
        mRequest.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        mRequest.listener((Response.Listener<JSONObject>) response -> {
            Gson gson = new GsonBuilder().create();
            JSONArray tracks = response.optJSONArray("tracks");
            if (tracks == null) return;
            ArrayList<Song> songs = gson.fromJson(tracks.toString(), new TypeToken<ArrayList<Song>>(){}.getType());
            PlaybackHelper.setShuffleRadioQueueAndPlay(songs, 0);
        });
        mRequest.errorListener(volleyError -> VolleyErrorHandler.handle(mContext, mRequest, volleyError, true));
        RequestManager.getInstance().addToRequestQueue(mRequest, "API_SHUFFLED_TRACKS");
    }

    /**
     * Opens a bottom sheet with three sort options; the recent and default options are hidden.
     * Each option sets sortPreference, recolors the options, sorts again and dismisses the sheet.
     */
    private void showFilterBottomSheet() {
        final BottomSheetDialog dialog = new BottomSheetDialog(mContext, R.style.BottomSheetTheme_Transparent);
        View sheetView = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_filter_album, null);
        dialog.setContentView(sheetView);
        dialog.setCanceledOnTouchOutside(true);

        sheetView.findViewById(R.id.filter_recent).setVisibility(View.GONE);
        sheetView.findViewById(R.id.filter_default).setVisibility(View.GONE);

        // Find the buttons in the bottom sheet

        TextView sortNameAsc = sheetView.findViewById(R.id.action_add_to_playlist); // name A-Z
        // The sheet's view ids do not match their use here: action_add_to_playlist is name A-Z and
        // action_add_album_favorites is name Z-A.
        TextView sortNameDesc = sheetView.findViewById(R.id.action_add_album_favorites); // name Z-A
        TextView sortPopular = sheetView.findViewById(R.id.filter_popular); // popularity
        updateSelectedState(sortNameAsc, sortNameDesc, sortPopular);

        sheetView.findViewById(R.id.action_add_to_playlist).setOnClickListener(view -> {
            sortPreference = 1;
            updateSelectedState(sortNameAsc, sortNameDesc, sortPopular);
            sortData();
            dialog.dismiss();
        });
        sheetView.findViewById(R.id.action_add_album_favorites).setOnClickListener(view -> {
            sortPreference = 2;
            updateSelectedState(sortNameAsc, sortNameDesc, sortPopular);
            sortData();
            dialog.dismiss();
        });
        sheetView.findViewById(R.id.filter_popular).setOnClickListener(view -> {
            sortPreference = 3;
            updateSelectedState(sortNameAsc, sortNameDesc, sortPopular);
            sortData();
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Resets all three options to the secondary color, then highlights the one for sortPreference;
     * any value other than 1 or 2 highlights popularity.
     */
    private void updateSelectedState(TextView sortNameAsc, TextView sortNameDesc, TextView sortPopular) {
        sortNameAsc.setTextColor(getResources().getColor(R.color.text_secondary));
        sortNameDesc.setTextColor(getResources().getColor(R.color.text_secondary));
        sortPopular.setTextColor(getResources().getColor(R.color.text_secondary));
        switch (sortPreference) {
            case 1: // name A-Z
                sortNameAsc.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case 2: // name Z-A
                sortNameDesc.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case 3: // popularity
                sortPopular.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            default:
                sortPopular.setTextColor(getResources().getColor(R.color.colorAccent));
        }
    }

    /**
     * Rebuilds the displayed lists: it clears mAlbums and mSongs, sorts the temp lists in place by
     * sortPreference, copies them in, and inserts ad placeholders. Name sorts compare the English
     * names ignoring case; Z-A only swaps the comparator's arguments.
     */
    private void sortData() {
        mAlbums.clear();
        mSongs.clear();

        switch (sortPreference) {
            case 1: // name A-Z
                Collections.sort(tempAlbums, (album1, album2) -> album1.getAlbumNameEn().compareToIgnoreCase(album2.getAlbumNameEn()));
                Collections.sort(tempSongs, (song1, song2) -> song1.getSongTitleEn().compareToIgnoreCase(song2.getSongTitleEn()));
                mAlbumDetailAdapter.notifyDataSetChanged();
                mSongRowAdapter.notifyDataSetChanged();
                break;
            case 2: // name Z-A
                Collections.sort(tempAlbums, (album1, album2) -> album2.getAlbumNameEn().compareToIgnoreCase(album1.getAlbumNameEn()));
                Collections.sort(tempSongs, (song1, song2) -> song2.getSongTitleEn().compareToIgnoreCase(song1.getSongTitleEn()));
                mAlbumDetailAdapter.notifyDataSetChanged();
                mSongRowAdapter.notifyDataSetChanged();
                break;
            case 3: // popularity
                // Sorts descending by getOrder and then reverses, so albums end up ascending by
                // order; songs, by contrast, stay descending by monthly count.
                Collections.sort(tempAlbums, (album1, album2) -> Integer.compare(album2.getOrder(), album1.getOrder()));
                Collections.reverse(tempAlbums);

                Collections.sort(tempSongs, (song1, song2) -> Integer.compare(song2.getMonthlyCount(), song1.getMonthlyCount()));
                mAlbumDetailAdapter.notifyDataSetChanged();
                mSongRowAdapter.notifyDataSetChanged();
                break;
            default:
                mAlbumDetailAdapter.notifyDataSetChanged();
                mSongRowAdapter.notifyDataSetChanged();
                break;
        }

        mAlbums.addAll(tempAlbums);
        mSongs.addAll(tempSongs);

        // Inserts an ad at each index divisible by 7. Each insert shifts the rest along, so an ad
        // lands at index 0 and then after every 6 real items. For example, 12 albums become 14
        // entries, with ads at indices 0 and 7. An empty list gets no ad, and the loop ends
        // because the list grows by only one entry per seven steps.
        for (int i = 0; i < mAlbums.size(); i++) {
            if (i % 7 == 0) { // every 7th position item, add an ad
                Album invAlbum = new Album();
                invAlbum.setType("AD_LARGE_DYNAMIC");
                mAlbums.add(i, invAlbum);
                mAlbumDetailAdapter.notifyItemChanged(i);
            }
        }

        // The same ad spacing applied to songs, marked through the song type.
        for (int i = 0; i < mSongs.size(); i++) {
            if (i % 7 == 0) { //every Nth position item, add an ad
                Song invSong = new Song();
                invSong.setSongType("AD_LARGE_DYNAMIC");
                mSongs.add(i, invSong);
                mSongRowAdapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so download refreshes only reach the
        // song list while the fragment is resumed.
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    /**
     * All four download actions fall through to one full refresh of the song adapter, so queued,
     * progress, completed and removed events all redraw every song row.
     */
    private final BroadcastReceiver mDownloadingProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.ralrorix.android.ACTION_DOWNLOAD_QUEUED":
                    break;
                case "com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS":
                    break;
                case "com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED":
                    break;
                case "com.ralrorix.android.ACTION_DOWNLOAD_REMOVE":
                    break;
            }
            mSongRowAdapter.notifyDataSetChanged();
        }
    };

    private boolean mReceiversRegistered;

    /**
     * Unregisters first so that two calls in a row do not register the receiver twice.
     */
    private void registerReceiver() {
        unregisterReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_QUEUED");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_REMOVE");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDownloadingProgressReceiver, filter);
        mReceiversRegistered = true;
    }

    /**
     * The flag makes this a no-op when nothing is registered, so onPause and registerReceiver can
     * call it freely.
     */
    private void unregisterReceiver() {
        if (mReceiversRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDownloadingProgressReceiver);
            mReceiversRegistered = false;
        }
    }

}
