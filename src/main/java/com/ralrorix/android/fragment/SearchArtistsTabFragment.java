/*
 * Shows one tab of an artist's page, holding the artist's songs, albums or related artists,
 * fetched from the artist overview API. newInstance stores the tab type and the artist in the
 * arguments, and onCreate reads them back. onViewCreated builds a list or grid and an adapter for
 * that type, then asks for the current page. The response is parsed into the list that the adapter
 * already holds, and the adapter is then notified. The shuffle button either plays a shuffled copy
 * of the loaded songs or asks the server for a shuffled queue across the loaded albums.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.AlbumAdapter;
import com.ralrorix.android.adapter.ArtistAdapter;
import com.ralrorix.android.adapter.SongRowAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.widget.RecyclerView.EqualSpacingItemDecoration;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class SearchArtistsTabFragment extends Fragment {

    private static final String TAG = SearchArtistsTabFragment.class.getSimpleName();

    /**
     * These lists are passed by reference to the adapters in initObjects, so parsing fills them in
     * place and then only has to notify the adapter that owns them.
     */
    ArrayList<Song> mSongList;
    ArrayList<Album> mAlbumList;
    ArrayList<Artist> mArtistList;
    Context mContext;
    SongRowAdapter mSongAdapter;
    AlbumAdapter mAlbumAdapter;
    ArtistAdapter mArtistAdapter;

    TextView tvShufflePlay;
    ImageView btnFilter;
    RecyclerView rvSearchTab;

    /**
     * Compared case-insensitively against songs, albums and artists to pick the layout, the
     * request type and the parse branch; stays songs when the fragment has no arguments.
     */
    private String fragmentType = "songs";
    private Artist fragmentData;
    /**
     * pageCurrentCount is sent as the page number in the overview URL, and pageTotalCount is
     * overwritten from the response's pageCnt on every parse.
     */
    private int pageTotalCount = 1,pageCurrentCount = 1;
    private Handler loadMoreHandler;

    /**
     * Putting the values in the arguments Bundle lets the framework hand them back when it
     * recreates the fragment, where onCreate reads them again.
     */
    public static SearchArtistsTabFragment newInstance(String type, Artist data) {
        SearchArtistsTabFragment fragment = new SearchArtistsTabFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putParcelable("data", data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for building adapters and layout managers, reading dimensions and reporting request
        // errors after the fragment is attached.
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Overrides the songs default with the type passed to newInstance.
            fragmentType = getArguments().getString("type");
            fragmentData = getArguments().getParcelable("data");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_artists_tab, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created on the thread that runs onViewCreated, so it posts to the main thread.
        loadMoreHandler = new Handler();
        initObjects(view);
        // With no artist there is no name for the URL, so nothing is fetched and the lists stay
        // empty.
        if (fragmentData != null)
            getSearchArtistOverviewDetails(false);
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void initObjects(View view) {
        mSongList = new ArrayList<>();
        mAlbumList = new ArrayList<>();
        mArtistList = new ArrayList<>();
        ((SwipeRefreshLayout)view.findViewById(R.id.swipe)).setEnabled(false);
        tvShufflePlay = view.findViewById(R.id.tv_shuffle_play);
        btnFilter = view.findViewById(R.id.btn_filter);
        tvShufflePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fragmentType.equalsIgnoreCase("songs")) {
                    // The shuffle runs on a copy so the list the adapter shows keeps its order.
                    ArrayList<Song> shuffledSongs = new ArrayList<>();
                    shuffledSongs.addAll(mSongList);
                    Collections.shuffle(shuffledSongs);
                    PlaybackHelper.insertSongsToQueue(shuffledSongs, "track", true);
                }
                if(fragmentType.equalsIgnoreCase("albums")){
                    // Albums hold no tracks locally, so the shuffled queue comes from the server;
                    // any other type makes the button do nothing.
                    shufflePlayAlbums();
                }
            }
        });

        btnFilter.setOnClickListener(v -> Helper.showFilterBottomSheet(mContext));

        rvSearchTab = view.findViewById(R.id.item_recycler_view);
        // Item changes never resize the RecyclerView itself, so layout can skip measuring it
        // again.
        rvSearchTab.setHasFixedSize(true);
        if (fragmentType.equalsIgnoreCase("songs")) {
            rvSearchTab.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
            mSongAdapter = new SongRowAdapter(mContext, mSongList, false);
            rvSearchTab.setAdapter(mSongAdapter);
        } else if (fragmentType.equalsIgnoreCase("albums")) {
            rvSearchTab.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
            mAlbumAdapter = new AlbumAdapter(mContext, TAG, null, mAlbumList, rvSearchTab);
            // Turning off the item animator stops change animations when the adapter is notified.
            rvSearchTab.setItemAnimator(null);
            rvSearchTab.setAdapter(mAlbumAdapter);
        } else if (fragmentType.equalsIgnoreCase("artists")) {
            // A three-column grid whose EqualSpacingItemDecoration also takes 3 so its spacing
            // matches the column count.
            EqualSpacingItemDecoration itemDecoration = new EqualSpacingItemDecoration(3, mContext.getResources().getDimensionPixelSize(R.dimen.margin_small), true);
            final GridLayoutManager layoutManager = new GridLayoutManager(mContext, 3);
            rvSearchTab.addItemDecoration(itemDecoration);
            rvSearchTab.setLayoutManager(layoutManager);
            mArtistAdapter = new ArtistAdapter(mContext, TAG, mArtistList, null);
            rvSearchTab.setItemAnimator(null);
            rvSearchTab.setAdapter(mArtistAdapter);
        }
    }

    private void shufflePlayAlbums(){
        // Joins the loaded album ids with commas, putting a comma before every id but the first;
        // ids 12 and 34 give "12,34". With no albums the parameter is an empty string.
        StringBuilder albumsID = new StringBuilder();
        for (Album album : mAlbumList) {
            if (albumsID.length() != 0)
                albumsID.append(",");
            albumsID.append(album.getAlbumId());
        }
        VolleyRequest<JSONObject> objectVolleyRequest = new VolleyRequest<>(ApiHelper.getShuffledSongsForAlbums(), JSONObject.class, true);
        objectVolleyRequest.putParam("aIds", albumsID.toString());
        objectVolleyRequest.putParam("v", "2");
        // Asks for track data in the display language saved in preferences.
        objectVolleyRequest.putParam("lutf",  PreferenceManager.getDisplayLanguageCode());
        objectVolleyRequest.listener(response -> {
            // Only a response that contains a tracks array starts playback; it is turned into
            // Songs and played from index 0.
            if (response.optJSONArray("tracks") != null)
                PlaybackHelper.setShuffleRadioQueueAndPlay(new Gson().fromJson(response.optJSONArray("tracks").toString(), new TypeToken<ArrayList<Song>>() {
                }.getType()), 0);
        });
        // Queued under a tag name, which lets the request be found by that tag in the queue.
        RequestManager.getInstance().addToRequestQueue(objectVolleyRequest, "API_SHUFFLED_TRACKS");
    }

    private void setLoadMore(){
    }

    private void getSearchArtistOverviewDetails(boolean isLoadMore) {
        String artistName;
        // The English name is used when present, otherwise the plain name, with hyphens turned
        // into spaces; "foo-bar" becomes "foo bar", then "foo+bar" after URL encoding.
        if (!TextUtils.isEmpty(fragmentData.getNameEn())){
            artistName = fragmentData.getNameEn().replace("-", " ");
        }else{
            artistName = fragmentData.getName().replace("-", " ");
        }
        try{
            // If encoding throws, the spaced but unencoded name is sent.
            artistName = URLEncoder.encode(artistName, "UTF-8");
        }catch(Exception e){

        }
        String type;
        if (fragmentType.equalsIgnoreCase("songs")){
            type = "songs";
        }else if (fragmentType.equalsIgnoreCase("albums")){
            type = "albums";
        }else if (fragmentType.equalsIgnoreCase("artists")){
            // The artists tab asks the server for related artists; an unknown type sends an empty
            // type.
            type = "related";
        }else{
            type = "";
        }
        // The URL is built from the artist's language code, cast type, the current page, the
        // encoded name and the mapped type.
        VolleyRequest<String> request = new VolleyRequest<>(Request.Method.GET, ApiHelper.apiArtistOverview(fragmentData.getLanguageCode(),fragmentData.getCastType(),String.valueOf(pageCurrentCount), artistName, type), String.class, false);
        request.listener(response -> parseSearchArtistOverviewDetails(response, isLoadMore));
        // Failures go to the shared handler; the parse step is skipped, so the lists keep what
        // they had.
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
        RequestManager.getInstance().addToRequestQueue(request, "API_SEARCH_ARTIST_OVERVIEW");
    }

    private void parseSearchArtistOverviewDetails(String response, boolean isLoadMore) {
        if (response != null) {
            // A first load replaces the song and album contents, while a load-more appends to
            // whatever is already there.
            if (!isLoadMore) {
                mSongList.clear();
                mAlbumList.clear();
                try {
                    JSONObject object = new JSONObject(response);
                    // A first page with no pageCnt counts as one page; the load-more branch
                    // defaults to 0 instead.
                    pageTotalCount = object.optInt("pageCnt",1);
                    if(fragmentType.equalsIgnoreCase("songs")){
                        // A missing array leaves the list empty and the adapter unnotified; a
                        // malformed one throws and is logged below, with the lists cleared.
                        if (object.has("tracks")) {
                            Gson gson = new GsonBuilder().create();
                            ArrayList<Song> songs = gson.fromJson(String.valueOf(object.getJSONArray("tracks")), new TypeToken<ArrayList<Song>>() {
                            }.getType());
                            mSongList.addAll(songs);
                            // The whole data set is redrawn because the first page replaces
                            // everything.
                            mSongAdapter.notifyDataSetChanged();
                        }
                    }else if(fragmentType.equalsIgnoreCase("albums")){
                        if (object.has("albums")) {
                            Gson gson = new GsonBuilder().create();
                            ArrayList<Album> albums = gson.fromJson(String.valueOf(object.getJSONArray("albums")), new TypeToken<ArrayList<Album>>() {
                            }.getType());
                            mAlbumList.addAll(albums);
                            mAlbumAdapter.notifyDataSetChanged();
                        }
                    } else if(fragmentType.equalsIgnoreCase("artists")){
                        if (object.has("artists")) {
                            Gson gson = new GsonBuilder().create();
                            ArrayList<Artist> artists = gson.fromJson(String.valueOf(object.getJSONArray("artists")), new TypeToken<ArrayList<Artist>>() {
                            }.getType());
                            mArtistList.addAll(artists);
                            mArtistAdapter.notifyDataSetChanged();
                        }
                    }

                } catch (Exception e) {
                    Logger.writeExceptionFile(e);
                }
            }else{
                try {
                    JSONObject object = new JSONObject(response);
                    pageTotalCount = object.optInt("pageCnt",0);
                    if(fragmentType.equalsIgnoreCase("songs")){
                        if (object.has("tracks")) {
                            Gson gson = new GsonBuilder().create();
                            ArrayList<Song> songs = gson.fromJson(String.valueOf(object.getJSONArray("tracks")), new TypeToken<ArrayList<Song>>() {
                            }.getType());
                            mSongList.addAll(songs);
                            // Only the last index is reported to the adapter as inserted, even
                            // when several songs were appended.
                            mSongAdapter.notifyItemInserted(mSongList.size()-1);
                        }
                    }else if(fragmentType.equalsIgnoreCase("albums")){
                        if (object.has("albums")) {
                            Gson gson = new GsonBuilder().create();
                            ArrayList<Album> albums = gson.fromJson(String.valueOf(object.getJSONArray("albums")), new TypeToken<ArrayList<Album>>() {
                            }.getType());
                            mAlbumList.addAll(albums);
                            mAlbumAdapter.notifyItemInserted(mAlbumList.size()-1);
                        }
                    } else if(fragmentType.equalsIgnoreCase("artists")){
                        if (object.has("artists")) {
                            Gson gson = new GsonBuilder().create();
                            ArrayList<Artist> artists = gson.fromJson(String.valueOf(object.getJSONArray("artists")), new TypeToken<ArrayList<Artist>>() {
                            }.getType());
                            mArtistList.addAll(artists);
                            mArtistAdapter.notifyItemInserted(mArtistList.size()-1);
                        }
                    }
                } catch (Exception e) {
                    Logger.writeExceptionFile(e);
                }
            }
            // Runs once the lists hold the new page, whichever branch handled it.
            setLoadMore();
        }
    }
}
