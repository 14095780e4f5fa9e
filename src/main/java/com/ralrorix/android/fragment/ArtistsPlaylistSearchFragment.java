/*
 * Shows a horizontal strip of artists passed in by the hosting playlist-management activity and,
 * below it, a checkable list of up to 50 songs for the selected artist. The first artist's songs
 * load when the view is first built, and tapping another artist sends the same request for that
 * artist. Both paths share a sequence counter, so only the latest request's response reaches
 * parseArtistTracks, which rebuilds the song adapter each time. Checked songs are held in the
 * activity's selectedSongs, so they stay checked when the user switches artists.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.ManageMyPlaylistActivity;
import com.ralrorix.android.adapter.ArtistsPopularAdapter;
import com.ralrorix.android.adapter.SongRowEditableAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;

import java.util.ArrayList;

import org.json.JSONObject;

public class ArtistsPlaylistSearchFragment extends Fragment {

    /**
     * Set in onAttach; the cast throws ClassCastException if the host is any other activity.
     */
    ManageMyPlaylistActivity mContext;
    int size = 20;
    private View view;
    private RecyclerView artistsRecyclerView;
    ArrayList<Artist> artistList = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private TextView songsFound;
    private ArrayList<Song> ArtistSongArray = new ArrayList<>();
    ArtistsPopularAdapter artistsPopularAdapter;
    /**
     * Each song request increments this, and a response is parsed only if its captured number
     * still matches. Example: artist A sends 1, then a tap on B sends 2, so A's late reply sees 1
     * != 2 and is dropped.
     */
    private int artistTracksRequestSeq = 0;
    ArtistsPopularAdapter.OnChildItemClickListener onChildClickListener = new ArtistsPopularAdapter.OnChildItemClickListener() {
        @Override
        public void onPositionClick(int position, View view) {
            // With no network the tap neither moves the highlight nor loads songs.
            if (MyMethod.isNetworkAvailable()) {
                artistsPopularAdapter.setSelectedIndex(position);
                Artist artist = artistList.get(position);
                // Same parameters as loadArtistsSongs, taken from the tapped artist: the songs
                // group, page 1, 50 per page.
                VolleyRequest<String> request = new VolleyRequest<>(ApiHelper.getArtistOverviewTabDetails(), String.class, false);
                request.putParam("l",artist.getLanguageCode());
                request.putParam("cname",artist.getNameEn());
                request.putParam("ct",artist.getCastType());
                request.putParam("group","songs");
                request.putParam("count","50");
                request.putParam("page","1");
                final int seq = ++artistTracksRequestSeq;
                request.listener(response -> {
                    if (seq == artistTracksRequestSeq) parseArtistTracks(response);
                });
                request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
                RequestManager.getInstance().addToRequestQueue(request, "API_ARTISTS_TRACKS");


            }
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = (ManageMyPlaylistActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // When there are no arguments or the key is missing, the field keeps its initial empty
            // list.
            ArrayList<Artist> ArtistArray = getArguments().getParcelableArrayList("artistList");
            if (ArtistArray != null) {
                artistList = getArguments().getParcelableArrayList("artistList");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {
            // The inflated view is kept, so a later onCreateView call does not redo the widgets,
            // the adapters or the first song load.
            view = inflater.inflate(R.layout.fragment_smart_artists_search, container, false);

            initWidgets();

            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            artistsRecyclerView.setLayoutManager(layoutManager);

            artistsPopularAdapter = new ArtistsPopularAdapter(mContext, artistList, onChildClickListener);
            artistsRecyclerView.setAdapter(artistsPopularAdapter);

            // loadArtistsSongs reads artistList.get(0), so at least one artist must be present by
            // this point.
            loadArtistsSongs();
        }
        return view;
    }

    private void loadArtistsSongs() {
        if (MyMethod.isNetworkAvailable()) {
            Artist artist = artistList.get(0);
            VolleyRequest<String> request = new VolleyRequest<>(ApiHelper.getArtistOverviewTabDetails(), String.class, false);
            request.putParam("l", artist.getLanguageCode());
            request.putParam("cname", artist.getNameEn());
            request.putParam("ct", artist.getCastType());
            request.putParam("group", "songs");
            request.putParam("count", "50");
            request.putParam("page", "1");
            final int seq = ++artistTracksRequestSeq;
            request.listener(response -> {
                if (seq == artistTracksRequestSeq) parseArtistTracks(response);
            });
            request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
            RequestManager.getInstance().addToRequestQueue(request, "API_ARTISTS_TRACKS");
        }
    }

    private void parseArtistTracks(String response) {
        // A null response leaves the current song list as it is.
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Without a tracks key, ArtistSongArray keeps the songs from the previous parse,
                // and the adapter below is rebuilt with them.
                if (jsonObject.has("tracks")) {
                    ArtistSongArray = new GsonBuilder().create().fromJson(String.valueOf(jsonObject.getJSONArray("tracks")), new TypeToken<ArrayList<Song>>() {
                    }.getType());
                }
                // A new adapter is made for each response, and passing the activity's
                // selectedSongs keeps earlier checks across artists.
                SongRowEditableAdapter songRowEditableAdapter = new SongRowEditableAdapter(mContext, ArtistSongArray, mRecyclerView);
                songRowEditableAdapter.setShowAlbumArt(true);
                songRowEditableAdapter.setShowCheckBox(true);
                songRowEditableAdapter.setSelectedSongs(mContext.selectedSongs);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
                mRecyclerView.setAdapter(songRowEditableAdapter);
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }

        }
    }

    private void initWidgets() {
        artistsRecyclerView = view.findViewById(R.id.artists_popular_recyclerview);
        mRecyclerView = view.findViewById(R.id.save_playlist_child_list);
        songsFound = view.findViewById(R.id.songs_found_txt);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
