/*
 * Shows one tab of an artist page, and the tab's cast type decides whether it lists albums, songs
 * or related artists. onCreateView inflates the layout once, wires the list, adapter and shimmer
 * placeholder, then requests page one. parseArtistOverviewTabDetails turns the response into
 * RowItem sections inside mRowItemList, the same list the adapter draws. After each response the
 * adapter's load-more listener is set again, so a later trigger waits one second and fetches the
 * next page while pageCurrentCount is below pageTotalCount, appending one more section. Parsed
 * songs are also kept in mSongList for the action buttons, and a download broadcast receiver is
 * registered only between onResume and onPause.
 */
package com.ralrorix.android.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.adapter.RowAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.data.RowItem;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.data.Tab;
import com.ralrorix.android.interfaces.SongListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the four song action buttons and as the SongListener that the
 * RowAdapter calls back for song row icon taps and long presses.
 */
public class ArtistOverviewTabFragment extends Fragment implements SongListener, View.OnClickListener
{
    /**
     * Also used as the suffix of the analytics event name, so it reads
     * "FE_ArtistOverviewTabFragment".
     */
    private static final String TAG = ArtistOverviewTabFragment.class.getSimpleName();
    /**
     * Kept after the first inflation so that onCreateView can hand back the same view, with its
     * loaded rows, instead of building it again and sending a new request.
     */
    private View rootView;
    private Context mContext;

    private RecyclerView artistCategoryRecyclerView;
    private RowAdapter artistOverviewAdapter;

    /**
     * The same instance is passed to the RowAdapter, so every add or clear here must be followed
     * by a notify call on the adapter before the list shows the change.
     */
    private ArrayList<RowItem> mRowItemList;

    private Tab mTab;
    private Artist mArtist;
    private String devGenre;
    /**
     * Holds the parsed songs without ad placeholders, in server order, and the play-all, queue,
     * playlist and download buttons act on it. It stays null until a songs page has been parsed.
     */
    private ArrayList<Song> mSongList;
    private ArrayList<Album> mAlbumList;
    private ArrayList<Artist> mArtistList;
    /**
     * Created in bindWidgetsWithAnEvent on the thread running onCreateView; it runs the delayed
     * page fetches, and onDestroy clears it so that none of them fire afterwards.
     */
    private Handler loadMoreHandler;

    // paging
    private int pageTotalCount = 1;
    /**
     * One-based page number sent as "p". pageTotalCount starts at 1 and is overwritten by each
     * response, and a next page is fetched only while the total is greater than the current count.
     */
    private int pageCurrentCount = 1;
    private ConstraintLayout songActionContainer;
    /**
     * Shimmer placeholder shown over the list until the first response has been handled.
     */
    private SkeletonScreen skeletonScreen;
    /**
     * Records whether mDownloadingProgressReceiver is registered, so that unregistering twice, or
     * before the first registration, does nothing.
     */
    private boolean mReceiversRegistered;

    public ArtistOverviewTabFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the tab, artist and genre under the keys "data", "artist" and "artist_genre", which
     * onCreate reads back. The request built in getArtistGroupDetails reads both mTab and mArtist,
     * so the fragment needs these arguments before its view is created.
     */
    public static ArtistOverviewTabFragment newInstance(Tab tab, Artist artist, String artistGenre) {

        ArtistOverviewTabFragment fragment = new ArtistOverviewTabFragment();
        Bundle args = new Bundle();
        args.putParcelable("data", tab);
        args.putParcelable("artist", artist);
        args.putString("artist_genre", artistGenre);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Kept for the layout manager, the adapter, the broadcast manager and the helper calls;
        // the download action casts it to BaseActivity, so the host must be one.
        mContext = context;
    }

    @Override
    public void onDestroy()
    {
        if (this.loadMoreHandler != null) {
            // Passing null removes every pending callback and message, including a load-more fetch
            // queued with the one-second delay.
            this.loadMoreHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTab = getArguments().getParcelable("data");
            mArtist = getArguments().getParcelable("artist");
            // A missing genre becomes an empty string, which is then sent as the "g" parameter.
            devGenre = getArguments().getString("artist_genre", "");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Logged each time a view is attached, including when onCreateView hands back the cached
        // rootView.
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (rootView == null)
        {
            // Inflated with no parent, so the container's layout params are not applied here.
            rootView = inflater.inflate(R.layout.fragment_artist_overview_tab, null);
            getAllWidgets();
            bindWidgetsWithAnEvent();
            // Requests page one as a first load, so the parser clears mRowItemList before it adds
            // sections.
            getArtistGroupDetails(false);
        }
        return rootView;
    }

    private void getAllWidgets()
    {
        SwipeRefreshLayout swipeRefreshContainer = rootView.findViewById(R.id.swipe);
        // Pull-to-refresh is turned off; this screen has no refresh gesture.
        swipeRefreshContainer.setEnabled(false);

        artistCategoryRecyclerView = rootView.findViewById(R.id.item_recycler_view);
        attachLoadMore();
        songActionContainer = rootView.findViewById(R.id.song_action_container);
        // Stays hidden until a songs page with a "tracks" array has been parsed, so the song
        // buttons never appear for album or related tabs.
        songActionContainer.setVisibility(View.GONE);
        rootView.findViewById(R.id.song_action_playall).setOnClickListener(this);
        rootView.findViewById(R.id.song_action_add_to_queue).setOnClickListener(this);
        rootView.findViewById(R.id.song_action_addtopl).setOnClickListener(this);
        rootView.findViewById(R.id.song_action_download_all).setOnClickListener(this);

    }

    /**
     * Despite the name, this listener only adds bottom padding equal to the player peek height
     * when scrolling stops at the end of the list for a non-premium user. Paging itself is driven
     * by the adapter listener set in setLoadMore.
     */
    private void attachLoadMore() {
        artistCategoryRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the list cannot move further down, which is
                // when the last rows would sit under the bottom player.
                if (!recyclerView.canScrollVertically(1) && !PreferenceManager.getPremiumState()) {
                    recyclerView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.bottom_sheet_player_with_menu_peek_height));
                }
            }
        });
    }

    private void bindWidgetsWithAnEvent()
    {
        loadMoreHandler = new Handler();
        mRowItemList = new ArrayList<>();

        // tab category
        artistCategoryRecyclerView.setHasFixedSize(true);
        artistCategoryRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(mContext));
        // The string arguments and the null are passed on to RowAdapter unchanged; the class name
        // tells the adapter which screen created it.
        artistOverviewAdapter = new RowAdapter(mContext, mRowItemList, artistCategoryRecyclerView, ArtistOverviewTabFragment.class.getSimpleName(), this, "", "", null);
        artistOverviewAdapter.setOrigin("ArtistOverview");
        artistCategoryRecyclerView.setAdapter(artistOverviewAdapter);

        // Skeleton.bind receives the real adapter so that hide() in the parser can put it back.
        // Until then it shows 10 shimmer rows built from the song item placeholder layout.
        skeletonScreen = Skeleton.bind(artistCategoryRecyclerView)
                .adapter(artistOverviewAdapter)
                .shimmer(true)
                .angle(10)
                .frozen(false)
                .duration(300)
                .count(10)
                .load(R.layout.layout_shimmer_song_items)
                .show();

    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.song_action_playall:
                // Both queue actions pass the plain mSongList, so ad placeholders never reach the
                // queue. The only difference between them is the boolean given to PlaybackHelper.
                PlaybackHelper.insertSongsToQueue(mSongList, "track", true);
                break;

            case R.id.song_action_add_to_queue:
                PlaybackHelper.insertSongsToQueue(mSongList, "track", false);
                break;

            case R.id.song_action_addtopl:

                // With no network, or with no songs parsed yet, the tap does nothing; a user who
                // is not logged in is sent to the sign-in screen instead.
                if (MyMethod.isNetworkAvailable()) {
                    if (PreferenceManager.isUserLoggedIn()) {
                        if (mSongList != null) {
                            StringBuilder songIds = new StringBuilder();
                            // Joins the song ids with commas and no trailing separator, for
                            // example ids 5, 9 and 12 give "5,9,12".
                            for (int i = 0; i < mSongList.size(); i++) {
                                if (i != 0)
                                    songIds.append(",");
                                songIds.append(mSongList.get(i).getSongId());
                            }
                            // If a pinned playlist is stored, the songs go straight into it;
                            // otherwise the playlist chooser is shown with the same id string.
                            if (!TextUtils.isEmpty(PreferenceManager.getPinnedPlaylist())) {
                                Helper.addToPlaylist(mContext, PreferenceManager.getPinnedPlaylist(), songIds.toString(), "ArtistOverview");
                            } else {
                                Helper.showAddToPlaylist(mContext, songIds.toString(), "", "ArtistOverview", false);
                            }
                        }
                    } else {
                        IntentHelper.openSignInScreen(mContext);
                    }
                }
                break;

            case R.id.song_action_download_all:
                EventHelper.eventDownloadClicked("Artist");
                // Starts the download service with the host cast to BaseActivity and the current
                // mSongList.
                OfflineHelper.startDownloadService((BaseActivity) mContext, mSongList);
                break;

        }
    }

    /**
     * Get Artist Tab Details API
     */
    private void getArtistGroupDetails(boolean isLoadMore)
    {
        // Builds one GET request for the page in pageCurrentCount. Both the first load and every
        // load-more call go through here, and only the isLoadMore flag that reaches the parser
        // differs.
        VolleyRequest<String> volleyRequest = new VolleyRequest<>(Request.Method.GET, ApiHelper.getArtistOverviewMultiDetails(), String.class, true);

        volleyRequest.putParam("l", mArtist.getLanguageCode());
        volleyRequest.putParam("lutf", PreferenceManager.getDisplayLanguageCode());

        // The English name is preferred when it is non-empty, and hyphens become spaces, so "a-b"
        // is sent as "a b".
        if (!TextUtils.isEmpty(mArtist.getNameEn())) {
            volleyRequest.putParam("cname", mArtist.getNameEn().replace("-", " "));
        } else {
            volleyRequest.putParam("cname", mArtist.getName().replace("-", " "));
        }
        volleyRequest.putParam("ct", mArtist.getCastType());
        // The tab's cast type is sent as "group", and the parser later uses the same value to
        // choose which section to build.
        volleyRequest.putParam("group", mTab.getCastType());
        volleyRequest.putParam("g", devGenre);
        // Asks for 20 items per page.
        volleyRequest.putParam("c", "20");
        volleyRequest.putParam("p", String.valueOf(pageCurrentCount));
        volleyRequest.putParam("userip", PreferenceManager.getPublicIPAddress());
        volleyRequest.putParam("country", PreferenceManager.getUserCountryCode());

        // The flag is captured so the parser knows whether to rebuild the list or to append a
        // section.
        volleyRequest.listener(response -> parseArtistOverviewTabDetails(response, isLoadMore));

        volleyRequest.errorListener(error -> {
            Logger.e("API_ARTIST_OVERVIEW_TAB_DETAILS ERROR", error.getMessage());
            // On failure the parser is not called, so the shimmer stays visible and the load-more
            // listener is not set again by this request.
            VolleyErrorHandler.handle(mContext, volleyRequest, error, true);
        });

        // Queued under a fixed tag, so every page request from this screen shares it.
        RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_ARTIST_OVERVIEW_TAB_DETAILS");
    }

    private void parseArtistOverviewTabDetails(String responseData, boolean isLoadMore)
    {
        // A null response is ignored completely: the shimmer is not hidden and setLoaded and
        // setLoadMore are not called.
        if (responseData != null)
        {
            if (!isLoadMore)
            {
                // A first load replaces whatever rows were there before any parsing starts.
                mRowItemList.clear();

                try
                {
                    // If the body is not valid JSON, the outer catch writes the exception to file
                    // and execution falls through to hiding the shimmer and refreshing an empty
                    // list.
                    JSONObject mainObject = new JSONObject(responseData);

                    Logger.d("parseArtistOverviewTabDetails", "pageTotalCount : " + pageTotalCount);
                    Logger.d("parseArtistOverviewTabDetails", "pageCurrentCount : " + pageCurrentCount);

                    // album
                    try
                    {
                        // Each section sits in its own try block and runs only when the tab's cast
                        // type matches, compared without case. In practice one section is built
                        // per response, and a failure inside it does not stop the shimmer from
                        // being hidden.
                        if (mTab.getCastType().equalsIgnoreCase("albums"))
                        {
                            // A missing "albumtotalpage" gives 0, which stops any further album
                            // pages.
                            pageTotalCount = mainObject.optInt("albumtotalpage", 0);

                            if (mainObject.has("albums"))
                            {
                                com.ralrorix.android.data.Skeleton skeleton = new com.ralrorix.android.data.Skeleton();
                                skeleton.setTitle("Albums");

                                JSONArray jsonArray = mainObject.getJSONArray("albums");
                                // A raw ArrayList because RowItem takes albums, songs or artists
                                // in the same parameter.
                                ArrayList albumList = new ArrayList<>();

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    Album album = new Album();
                                    album.setAlbumName(jsonArray.getJSONObject(i).optString("movie_name"));
                                    album.setAlbumNameEn(jsonArray.getJSONObject(i).optString("movie_name_en"));
                                    album.setAlbumId(jsonArray.getJSONObject(i).optString("movie_id"));
                                    album.setAlbumArt(jsonArray.getJSONObject(i).optString("album_cd"));
                                    // The same "album_cd" value is used for both the art and the
                                    // thumbnail.
                                    album.setAlbumThumb(jsonArray.getJSONObject(i).optString("album_cd"));
                                    album.setMusic(jsonArray.getJSONObject(i).optString("music"));
                                    album.setMusicEn(jsonArray.getJSONObject(i).optString("music_en"));
                                    album.setAlbumRelYear(jsonArray.getJSONObject(i).optString("album_year"));
                                    albumList.add(album);
                                }
                                // The whole page becomes one RowItem section, titled "Albums"
                                // through its Skeleton data object.
                                mRowItemList.add(new RowItem(skeleton, albumList, RowItem.ALBUM));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // songs
                    try
                    {
                        if (mTab.getCastType().equalsIgnoreCase("songs"))
                        {
                            // A missing "songtotalpage" gives 1, so with the starting page of 1 no
                            // further page is requested.
                            pageTotalCount = mainObject.optInt("songtotalpage", 1);
                            if (mainObject.has("tracks")) {

                                com.ralrorix.android.data.Skeleton skeleton = new com.ralrorix.android.data.Skeleton();
                                skeleton.setTitle("Songs");
                                JSONArray jsonArray = mainObject.getJSONArray("tracks");
                                ArrayList songList = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    Song songModel = new Song();
                                    songModel.setSongTitle(jsonArray.getJSONObject(i).optString("song_name"));
                                    songModel.setSongTitleEn(jsonArray.getJSONObject(i).optString("song_name_en"));
                                    songModel.setAlbumName(jsonArray.getJSONObject(i).optString("movie_name"));
                                    songModel.setAlbumNameEn(jsonArray.getJSONObject(i).optString("movie_name_en"));
                                    songModel.setMusic(jsonArray.getJSONObject(i).optString("music"));
                                    songModel.setMusicEn(jsonArray.getJSONObject(i).optString("music_en"));
                                    songModel.setLyricist(jsonArray.getJSONObject(i).optString("lyricist"));
                                    songModel.setLyricistEn(jsonArray.getJSONObject(i).optString("lyricist_en"));
                                    songModel.setSingers(jsonArray.getJSONObject(i).optString("singers"));
                                    songModel.setSingersEn(jsonArray.getJSONObject(i).optString("singers_en"));
                                    songModel.setArtist(jsonArray.getJSONObject(i).optString("cast"));
                                    // A missing "song_id" gives 0.
                                    songModel.setId(jsonArray.getJSONObject(i).optInt("song_id", 0));
                                    songModel.setAlbumId(jsonArray.getJSONObject(i).optString("movie_id"));
                                    songModel.setRelYear(jsonArray.getJSONObject(i).optString("album_year"));
                                    songModel.setAlbumArt(jsonArray.getJSONObject(i).optString("album_cd"));
                                    songModel.setAlbumThumb(jsonArray.getJSONObject(i).optString("album_cd"));
                                    songModel.setLanguage(jsonArray.getJSONObject(i).optString("chId"));
                                    songModel.setLabelId(jsonArray.getJSONObject(i).optString("labelId"));
                                    songModel.setMediaUrl(jsonArray.getJSONObject(i).optString("media"));
                                    songModel.setDuration(jsonArray.getJSONObject(i).optString("duration"));
                                    songModel.setHlsState(jsonArray.getJSONObject(i).optBoolean("hasHls", false));
                                    songModel.setEncState(jsonArray.getJSONObject(i).optBoolean("enc", false));

                                    songList.add(songModel);
                                }
                                // Copied before the ad rows are inserted, so mSongList holds only
                                // real songs and the first page replaces any earlier list.
                                mSongList = new ArrayList<>(songList);

                                // insert an ad placeholder at every 7th position
                                for(int i=0; i<songList.size(); i++) {
                                    // The list grows while it is walked, so ads end up at indices
                                    // 0, 7, 14 and so on of the final list. With 10 songs: an ad
                                    // goes in at 0 (size 11), another at 7 (size 12), then i
                                    // reaches 12 and the loop ends, giving the ad, six songs, the
                                    // ad, four songs.
                                    if(i%7==0) {
                                        Song adSong = new Song();
                                        // The placeholder is an empty Song whose only set field is
                                        // this type, which the adapter uses to draw an ad instead
                                        // of a track.
                                        adSong.setSongType("AD_LARGE_DYNAMIC");
                                        songList.add(i, adSong);
                                    }
                                }

                                mRowItemList.add(new RowItem(skeleton, songList, RowItem.TRACK));
                                // Revealed only here, so the action buttons appear once there are
                                // songs to act on.
                                songActionContainer.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // related
                    try
                    {
                        if (mTab.getCastType().equalsIgnoreCase("related"))
                        {
                            // Related artists come as a single page, so load-more never fetches
                            // another page for this tab.
                            pageTotalCount = 1;

                            if (mainObject.has("related"))
                            {
                                JSONObject relateObj = mainObject.getJSONObject("related");

                                if (relateObj.has("artists"))
                                {
                                    com.ralrorix.android.data.Skeleton skeleton = new com.ralrorix.android.data.Skeleton();
                                    skeleton.setTitle("Artists");

                                    JSONArray jsonArray = relateObj.getJSONArray("artists");
                                    ArrayList artistList = new ArrayList<>();

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        Artist artist = new Artist();
                                        // The "namne" key is read for both the name and the
                                        // English name, so both hold the same text.
                                        artist.setName(jsonArray.getJSONObject(i).optString("namne"));
                                        artist.setNameEn(jsonArray.getJSONObject(i).optString("namne"));
                                        artist.setCastType(jsonArray.getJSONObject(i).optString("castType"));
                                        artist.setCastTypeName(jsonArray.getJSONObject(i).optString("castTypename"));
                                        artist.setProfileImage(jsonArray.getJSONObject(i).optString("profileImg"));
                                        artist.setProfileGUID(jsonArray.getJSONObject(i).optString("profileGUID"));
                                        artist.setHasChannel(jsonArray.getJSONObject(i).optBoolean("hasChannel"));
                                        artist.setLanguageCode(jsonArray.getJSONObject(i).optString("chId"));
                                        artist.setArtistId(jsonArray.getJSONObject(i).optString("artistId"));
                                        artistList.add(artist);
                                    }
                                    mRowItemList.add(new RowItem(skeleton, artistList, RowItem.ARTIST));
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    Logger.writeExceptionFile(e);
                }

                // Hiding the shimmer restores the real adapter, and the full refresh then draws
                // the rebuilt rows.
                skeletonScreen.hide();
                artistOverviewAdapter.notifyDataSetChanged();
            }
            else
            {
                try
                {
                    // The load-more branch matches the first-load parsing, except that each page
                    // is appended as a new section with notifyItemInserted, and nothing is
                    // cleared.
                    JSONObject mainObject = new JSONObject(responseData);

                    Logger.d("parseArtistOverviewTabDetails lazy", "pageTotalCount : " + pageTotalCount);
                    Logger.d("parseArtistOverviewTabDetails lazy", "pageCurrentCount : " + pageCurrentCount);

                    // album
                    try
                    {

                        if (mTab.getCastType().equalsIgnoreCase("albums"))
                        {
                            // pageTotalCount is refreshed on every page, so the server can change
                            // how many pages remain.
                            pageTotalCount = mainObject.optInt("albumtotalpage", 0);

                            if (mainObject.has("albums"))
                            {
                                com.ralrorix.android.data.Skeleton skeleton = new com.ralrorix.android.data.Skeleton();
                                skeleton.setTitle("Albums");

                                JSONArray jsonArray = mainObject.getJSONArray("albums");
                                ArrayList albumList = new ArrayList<>();

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    Album album = new Album();
                                    album.setAlbumName(jsonArray.getJSONObject(i).optString("movie_name"));
                                    album.setAlbumNameEn(jsonArray.getJSONObject(i).optString("movie_name_en"));
                                    album.setAlbumId(jsonArray.getJSONObject(i).optString("movie_id"));
                                    album.setAlbumArt(jsonArray.getJSONObject(i).optString("album_cd"));
                                    album.setAlbumThumb(jsonArray.getJSONObject(i).optString("album_cd"));
                                    album.setMusic(jsonArray.getJSONObject(i).optString("music"));
                                    album.setMusicEn(jsonArray.getJSONObject(i).optString("music_en"));
                                    album.setAlbumRelYear(jsonArray.getJSONObject(i).optString("album_year"));
                                    albumList.add(album);
                                }
                                mRowItemList.add(new RowItem(skeleton, albumList, RowItem.ALBUM));

                                // The new section is the last row, at index size minus one, so
                                // only that row is inserted and the rows above keep their
                                // positions.
                                artistOverviewAdapter.notifyItemInserted(mRowItemList.size()-1);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // songs
                    try
                    {

                        if (mTab.getCastType().equalsIgnoreCase("songs"))
                        {
                            pageTotalCount = mainObject.optInt("songtotalpage", 1);

                            if (mainObject.has("tracks"))
                            {
                                com.ralrorix.android.data.Skeleton skeleton = new com.ralrorix.android.data.Skeleton();
                                skeleton.setTitle("Songs");

                                JSONArray jsonArray = mainObject.getJSONArray("tracks");
                                ArrayList songList = new ArrayList<>();

                                for (int i = 0; i < jsonArray.length(); i++)
                                {
                                    Song songModel = new Song();
                                    songModel.setSongTitle(jsonArray.getJSONObject(i).optString("song_name"));
                                    songModel.setSongTitleEn(jsonArray.getJSONObject(i).optString("song_name_en"));
                                    songModel.setAlbumName(jsonArray.getJSONObject(i).optString("movie_name"));
                                    songModel.setAlbumNameEn(jsonArray.getJSONObject(i).optString("movie_name_en"));
                                    songModel.setMusic(jsonArray.getJSONObject(i).optString("music"));
                                    songModel.setMusicEn(jsonArray.getJSONObject(i).optString("music_en"));
                                    songModel.setLyricist(jsonArray.getJSONObject(i).optString("lyricist"));
                                    songModel.setLyricistEn(jsonArray.getJSONObject(i).optString("lyricist_en"));
                                    songModel.setSingers(jsonArray.getJSONObject(i).optString("singers"));
                                    songModel.setSingersEn(jsonArray.getJSONObject(i).optString("singers_en"));
                                    songModel.setArtist(jsonArray.getJSONObject(i).optString("cast"));
                                    songModel.setId(jsonArray.getJSONObject(i).optInt("song_id", 0));
                                    songModel.setAlbumId(jsonArray.getJSONObject(i).optString("movie_id"));
                                    songModel.setRelYear(jsonArray.getJSONObject(i).optString("album_year"));
                                    songModel.setAlbumArt(jsonArray.getJSONObject(i).optString("album_cd"));
                                    songModel.setAlbumThumb(jsonArray.getJSONObject(i).optString("album_cd"));
                                    songModel.setLanguage(jsonArray.getJSONObject(i).optString("chId"));
                                    songModel.setLabelId(jsonArray.getJSONObject(i).optString("labelId"));
                                    songModel.setMediaUrl(jsonArray.getJSONObject(i).optString("media"));
                                    songModel.setDuration(jsonArray.getJSONObject(i).optString("duration"));
                                    songModel.setHlsState(jsonArray.getJSONObject(i).optBoolean("hasHls", false));
                                    songModel.setEncState(jsonArray.getJSONObject(i).optBoolean("enc", false));

                                    songList.add(songModel);
                                }
                                // Songs from later pages are appended to mSongList only if the
                                // first page set it up, so the buttons cover every loaded page in
                                // order.
                                if (mSongList != null) mSongList.addAll(songList);

                                // insert an ad placeholder at every 7th position
                                for(int i=0; i<songList.size(); i++) {
                                    // The same every-seventh-index ad insertion runs within each
                                    // page's own list, so each new section also starts with an ad.
                                    if(i%7==0) {
                                        Song adSong = new Song();
                                        adSong.setSongType("AD_LARGE_DYNAMIC");
                                        songList.add(i, adSong);
                                    }
                                }

                                mRowItemList.add(new RowItem(skeleton, songList, RowItem.TRACK));

                                // Each songs page is added as a separate section below the earlier
                                // ones, not merged into the first list.
                                artistOverviewAdapter.notifyItemInserted(mRowItemList.size()-1);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // related
                    try
                    {

                        if (mTab.getCastType().equalsIgnoreCase("related"))
                        {
                            pageTotalCount = 1;

                            if (mainObject.has("related"))
                            {
                                JSONObject relateObj = mainObject.getJSONObject("related");

                                if (relateObj.has("artists"))
                                {
                                    com.ralrorix.android.data.Skeleton skeleton = new com.ralrorix.android.data.Skeleton();
                                    skeleton.setTitle("Artists");

                                    JSONArray jsonArray = relateObj.getJSONArray("artists");
                                    ArrayList artistList = new ArrayList<>();

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        Artist artist = new Artist();
                                        artist.setName(jsonArray.getJSONObject(i).optString("namne"));
                                        artist.setNameEn(jsonArray.getJSONObject(i).optString("namne"));
                                        artist.setCastType(jsonArray.getJSONObject(i).optString("castType"));
                                        artist.setCastTypeName(jsonArray.getJSONObject(i).optString("castTypename"));
                                        artist.setProfileImage(jsonArray.getJSONObject(i).optString("profileImg"));
                                        artist.setProfileGUID(jsonArray.getJSONObject(i).optString("profileGUID"));
                                        artist.setHasChannel(jsonArray.getJSONObject(i).optBoolean("hasChannel"));
                                        artist.setLanguageCode(jsonArray.getJSONObject(i).optString("chId"));
                                        artist.setArtistId(jsonArray.getJSONObject(i).optString("artistId"));
                                        artistList.add(artist);
                                    }
                                    mRowItemList.add(new RowItem(skeleton, artistList, RowItem.ARTIST));

                                    artistOverviewAdapter.notifyItemInserted(mRowItemList.size()-1);
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    Logger.writeExceptionFile(e);
                }
            }
            // Called after both branches, so the adapter can trigger load-more again once this
            // page has been handled.
            artistOverviewAdapter.setLoaded();
            // The listener is replaced after every response handled here; until the first one, the
            // adapter has no load-more listener from this fragment.
            setLoadMore();
        }
    }

    private void setLoadMore()
    {
        // The one-second delay runs on loadMoreHandler. When it fires, the page count is checked:
        // with songtotalpage 3, pages 2 and 3 are fetched, and after page 3 the check 3 > 3 fails
        // and paging stops.
        artistOverviewAdapter.setOnLoadMoreListener(() -> loadMoreHandler.postDelayed(() -> {
            if (pageTotalCount > pageCurrentCount) {
                // Incremented before the request, since getArtistGroupDetails reads
                // pageCurrentCount for the "p" parameter.
                pageCurrentCount++;
                getArtistGroupDetails(true);
            }
        }, 1000));
    }

    @Override
    public void onResume() {
        super.onResume();

        // refresh rows when returning to this screen
        if(artistOverviewAdapter!=null) {
            // Redraws every row on return, so row state changed while away, such as download
            // marks, is shown again.
            artistOverviewAdapter.notifyDataSetChanged();
        }

        // Registered here and removed in onPause, so download broadcasts are received only while
        // the screen is in front.
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    private void registerReceiver() {
        // Clears any earlier registration first, so the same receiver is never registered twice.
        unregisterReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_QUEUED");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_REMOVE");

        // Uses LocalBroadcastManager, so only broadcasts sent inside this app through the same
        // manager reach the receiver.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDownloadingProgressReceiver, filter);
        mReceiversRegistered = true;
    }

    private void unregisterReceiver() {
        if (mReceiversRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDownloadingProgressReceiver);
            mReceiversRegistered = false;
        }
    }

    /**
     * Receives the four download actions listed in registerReceiver while the fragment is between
     * onResume and onPause.
     */
    private final BroadcastReceiver mDownloadingProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {

                case "com.ralrorix.android.ACTION_DOWNLOAD_QUEUED":
                case "com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS":
                case "com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED":
                case "com.ralrorix.android.ACTION_DOWNLOAD_REMOVE":
                    break;
            }
        }
    };

    @Override
    public void onIconClicked(int position, Song songData) {
        // Queues only the tapped song and passes true, the same flag the play-all button gives
        // PlaybackHelper for a list.
        PlaybackHelper.insertSongToQueue(songData, true);
    }

    @Override
    public void onSongRowLongClicked(int position) {
    }


}
