/*
 * Fetches download suggestions from the server once, splits the JSON reply into album, playlist,
 * compilation and track lists, and shows them as three tabbed pages. onCreateView inflates the
 * layout, binds the tab strip and pager, then queues a GET request. Its listener hands the reply
 * to parseDownloadSuggestionResponse, which refills the four list fields and only then calls
 * setupPagerTabs. Each tab is a DownloadSuggestionChildFragment built from one of those lists, so
 * the lists must be filled before the pager adapter is created.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ralrorix.android.R;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.pageradapter.MyFragmentStatePagerAdapter;
import com.ralrorix.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadRecommendedParentFragment extends Fragment {

    private Context mContext;
    private View rootView;

    private SmartTabLayout downloadSuggestionTab;
    private ViewPager downloadSuggestionPager;

    /**
     * Each parse clears only the lists whose section is present in the reply, so a later reply
     * replaces those entries rather than appending to them.
     */
    private ArrayList<Album> favAlbumDatalist = new ArrayList<>();
    private ArrayList<Playlist> myPlaylistDatalist = new ArrayList<>();
    private ArrayList<Album> compilationsDatalist = new ArrayList<>();
    private ArrayList<Song> recentTracksDatalist = new ArrayList<>();

    public static DownloadRecommendedParentFragment newInstance() {
        return new DownloadRecommendedParentFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView, so if onCreateView runs again for this instance
        // the same view is returned and neither the widget setup nor the request is repeated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_download_recommended_parent, null);
            initWidgets();
            getDownloadSuggestionDetails();
        }
        return rootView;
    }

    /**
     * Must run before the request is sent, because setupPagerTabs uses both widgets once the reply
     * arrives.
     */
    private void initWidgets() {
        downloadSuggestionTab = rootView.findViewById(R.id.tab_download_suggestion);
        downloadSuggestionPager = rootView.findViewById(R.id.pager_download_suggestion);
        downloadSuggestionPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Nothing is shown until this asynchronous request succeeds. On an error the pager keeps no
     * adapter, and the handler receives the context and the request itself.
     */
    private void getDownloadSuggestionDetails() {
        final VolleyRequest<JSONObject> mVolleyRequest = new VolleyRequest<>(Request.Method.GET, ApiHelper.getDownloadSuggestion(),
                JSONObject.class, false);
        mVolleyRequest.listener(response ->
                parseDownloadSuggestionResponse(response));
        mVolleyRequest.errorListener(error ->
                VolleyErrorHandler.handle(mContext, mVolleyRequest, error, true));
        RequestManager.getInstance().addToRequestQueue(mVolleyRequest, "API_DOWNLOAD_SUGGESTION");
    }

    private void parseDownloadSuggestionResponse(JSONObject response) {
        // A null reply leaves both the lists and the pager untouched.
        if (response == null) {
            return;
        }
        try {
            // Each of the three sections is optional: a missing one leaves its list as it was.
            // Every album element needs title, album_id, image_url and actors, and getString
            // throws if any of these is absent.
            if (response.has("myfavlibs")) {
                JSONObject jsonObject = response.getJSONObject("myfavlibs");
                JSONArray albumArrayList = jsonObject.getJSONArray("albums");
                favAlbumDatalist.clear();
                for (int i = 0; i < albumArrayList.length(); i++) {
                    JSONObject album = albumArrayList.getJSONObject(i);
                    Album albumDetail = new Album();
                    albumDetail.setAlbumName(album.getString("title"));
                    albumDetail.setAlbumId(album.getString("album_id"));
                    albumDetail.setAlbumArt(album.getString("image_url"));
                    albumDetail.setMusic(album.getString("actors"));
                    favAlbumDatalist.add(albumDetail);
                }
            }
            if (response.has("myplaylists")) {
                JSONObject jsonObject = response.getJSONObject("myplaylists");
                JSONArray playlistsArrayList = jsonObject.getJSONArray("playlists");
                // Both lists are cleared together because the one playlists array fills both.
                myPlaylistDatalist.clear();
                compilationsDatalist.clear();
                Playlist playlist;
                for (int i = 0; i < playlistsArrayList.length(); i++) {
                    JSONObject playlistObject = playlistsArrayList.getJSONObject(i);
                    // Types are matched ignoring case, and any value other than playlist is read
                    // as an album. For example, types [playlist, Album, PLAYLIST] give two
                    // playlists and one compilation.
                    if (playlistObject.getString("type").equalsIgnoreCase("playlist")) {
                        playlist = new Playlist();
                        playlist.setPlName(playlistObject.getString("plName"));
                        playlist.setPlImage(playlistObject.getString("plImg"));
                        playlist.setPlDate(playlistObject.getString("plDate"));
                        playlist.setId(playlistObject.getString("permaid"));

                        myPlaylistDatalist.add(playlist);
                    } else {
                        JSONObject album = playlistObject;
                        Album albumDetail = new Album();
                        albumDetail.setAlbumName(album.getString("title"));
                        albumDetail.setAlbumId(album.getString("album_id"));
                        albumDetail.setAlbumArt(album.getString("image_url"));
                        albumDetail.setMusic(album.getString("actors"));
                        compilationsDatalist.add(albumDetail);
                    }
                }
            }
            if (response.has("myrecentplays")) {
                JSONObject jsonObject = response.getJSONObject("myrecentplays");
                recentTracksDatalist.clear();
                // Gson maps each track object onto Song through the TypeToken for ArrayList<Song>,
                // so the track JSON must match what Song declares.
                recentTracksDatalist.addAll(new Gson().
                        fromJson(jsonObject.optJSONArray("tracks").toString(), new TypeToken<ArrayList<Song>>() {
                        }.getType()));
            }
            // Reached only if every present section parsed. A JSON error jumps to the catch, which
            // logs it and builds no tabs for this reply; lists already filled before the error
            // keep what was added.
            setupPagerTabs();
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
    }

    /**
     * Always builds exactly three tabs in this order: Albums, then Playlists or Compilations, then
     * Tracks.
     */
    private void setupPagerTabs() {
        final ArrayList<String> tabsTitle = new ArrayList<>();
        final ArrayList<Fragment> fragmentArrayList = new ArrayList<>();
        //adding albums tab
        tabsTitle.add("Albums");
        fragmentArrayList.add(DownloadSuggestionChildFragment.newInstance("album", favAlbumDatalist));

        //adding playlists or compilations tab
        if (myPlaylistDatalist.size() > 0) {
            // The middle tab shows playlists whenever at least one was parsed. With one playlist
            // and five compilations, the compilations are not shown.
            tabsTitle.add("Playlists");
            fragmentArrayList.add(DownloadSuggestionChildFragment.newInstance("playlist", myPlaylistDatalist));
        } else {
            // Compilations are Album objects, so the child is given the album type.
            tabsTitle.add("Compilations");
            fragmentArrayList.add(DownloadSuggestionChildFragment.newInstance("album", compilationsDatalist));
        }
        //adding tracks tab
        tabsTitle.add("Tracks");
        fragmentArrayList.add(DownloadSuggestionChildFragment.newInstance("track", recentTracksDatalist));
        MyFragmentStatePagerAdapter myFragmentStatePagerAdapter = new MyFragmentStatePagerAdapter(
                getChildFragmentManager(), fragmentArrayList, tabsTitle);

        downloadSuggestionPager.setAdapter(myFragmentStatePagerAdapter);
        // The tab strip is bound after the adapter is set, so it can build one tab per page title.
        downloadSuggestionTab.setViewPager(downloadSuggestionPager);
        // With three pages, a limit of 3 keeps every page alive while swiping.
        downloadSuggestionPager.setOffscreenPageLimit(3);
    }
}
