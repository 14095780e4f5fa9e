/*
 * Shows a paged feed of playlists for one playlist theme, with ad placeholder rows mixed in. The
 * view is built once in onCreateView, which wires a RecyclerView to PlaylistFeedAdapter, shows a
 * shimmer skeleton and fetches the first page. The adapter's scroll callback reaches
 * mLoadMoreListener, which fetches later pages into the same list. pageCurrentCount,
 * pageTotalCount and mPlaylistsArrayList are shared between that listener and the response handler
 * in getPlaylistDetails. Delayed page fetches run on the Handler created with the view and are
 * cancelled in onDetach.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.PlaylistFeedAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.PlThemes;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.interfaces.OnLoadMoreListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class PlaylistsHomeFragment extends Fragment implements OnLoadMoreListener {

    /**
     * Used both as the log tag and as the suffix of the page-visit analytics event.
     */
    private static final String TAG = PlaylistsHomeFragment.class.getSimpleName();

    /**
     * Backing list for the feed, holding playlists and ad placeholder entries alike; the first
     * page replaces it and later pages are appended to it.
     */
    private ArrayList<Playlist> mPlaylistsArrayList;

    private RecyclerView playlistHomeRecyclerView;

    private PlaylistFeedAdapter playlistFeedAdapter;

    private Context mContext;

    private View rootView;

    /**
     * Bound only when the network was available at setup; hidden once the first page arrives or
     * fails to parse.
     */
    private SkeletonScreen skeletonScreen;
    private Handler handler;

    private PlThemes mPlThemes;
    /**
     * Pages are 1-based; pageTotalCount stays 1 until a response reports a record count, so no
     * second page is requested before that.
     */
    private int pageTotalCount = 1;
    private int pageCurrentCount = 1;
    /**
     * Page size sent with every request and the divisor used to derive pageTotalCount.
     */
    private int segmentCount = 50;


    public PlaylistsHomeFragment() {
    }

    /**
     * Puts the theme in the arguments bundle under "data"; onCreateView reads it back from there.
     */
    public static PlaylistsHomeFragment newInstance(PlThemes plThemes) {
        PlaylistsHomeFragment fragment = new PlaylistsHomeFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", plThemes);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept in rootView, so when the fragment's view is created again the
        // existing list, adapter and loaded pages are reused and no new request is sent.
        if (rootView == null) {
            handler = new Handler();
            rootView = inflater.inflate(R.layout.layout_recycler_view_with_ad, null);
            if (getArguments() != null) {
                mPlThemes = getArguments().getParcelable("data");
            }
            getAllWidgets();
            bindWidgetsWithAnEvent();
            // Without a network no skeleton is bound and no request is sent, so the list stays
            // empty.
            if (MyMethod.isNetworkAvailable()) {
                getPlaylistDetails(false);
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }




    @Override
    public void onDetach() {
        super.onDetach();
        // Removing pending callbacks stops a queued load-more fetch from running after the
        // fragment has left its activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    private void getAllWidgets() {
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        // Pull-to-refresh is turned off for this screen.
        swipeRefreshLayout.setEnabled(false);
        playlistHomeRecyclerView = rootView.findViewById(R.id.item_recycler_view);
    }

    private void bindWidgetsWithAnEvent() {


        mPlaylistsArrayList = new ArrayList<>();
        playlistHomeRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter is given mLoadMoreListener rather than the fragment, so paging goes through
        // the delayed listener below while the fragment's own onLoadMore only logs.
        playlistFeedAdapter = new PlaylistFeedAdapter(mContext, mPlaylistsArrayList, playlistHomeRecyclerView, PlaylistsHomeFragment.class.getSimpleName(), mLoadMoreListener);
        playlistHomeRecyclerView.setAdapter(playlistFeedAdapter);
        if (MyMethod.isNetworkAvailable()) {
            // Ten shimmer rows cover the RecyclerView until getPlaylistDetails hides them after
            // the first response.
            skeletonScreen = Skeleton.bind(playlistHomeRecyclerView)
                    .adapter(playlistFeedAdapter)
                    .shimmer(true)
                    .angle(10)
                    .frozen(false)
                    .duration(300)
                    .count(10)
                    .load(R.layout.layout_shimmer_talk_items)
                    .show();
        }




    }


    OnLoadMoreListener mLoadMoreListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // The page check runs 500 ms later on the handler; once pageCurrentCount equals
            // pageTotalCount, for example 3 of 3, nothing more is fetched.
            handler.postDelayed(() -> {
                if (pageTotalCount > pageCurrentCount) {
                    pageCurrentCount = pageCurrentCount + 1;
                    Logger.d(TAG, "getPlaylistDetails LoadMore  pageCurrentCount " + pageCurrentCount);
                    getPlaylistDetails(true);
                } else {
                    Logger.d(TAG, "getPlaylistDetails LoadMore  CurrentCount  reached TotalCount");
                }
            }, 500);
        }
    };

    @Override
    public void onLoadMore() {
        Logger.d(TAG, "getPlaylistDetails Adapter LoadMore  Called");
    }

    private void attachLoadMoreListener() {
    }


    /**
     * Builds the URL for page pageCurrentCount, parses the response, inserts ad placeholders and
     * updates the adapter; isLoadMore chooses between appending to the list and replacing it.
     */
    private void getPlaylistDetails(boolean isLoadMore) {

        String url;


        // Theme ids "101" and "102" each send a fixed fourth argument with an empty fifth; any
        // other theme sends an empty fourth argument and its own id as the fifth.
        if (mPlThemes.getId().equalsIgnoreCase("101")) {
            url = ApiHelper.getPlDetails(PreferenceManager.getPreferredLanguageCode(), pageCurrentCount, segmentCount, "2", "");
        } else if (mPlThemes.getId().equalsIgnoreCase("102")) {
            url = ApiHelper.getPlDetails(PreferenceManager.getPreferredLanguageCode(), pageCurrentCount, segmentCount, "1", "");
        } else {
            url = ApiHelper.getPlDetails(PreferenceManager.getPreferredLanguageCode(), pageCurrentCount, segmentCount, "", mPlThemes.getId());
        }



        VolleyRequest<String> request = new VolleyRequest<>(Request.Method.GET, url, String.class, false);

        request.listener(response -> {
            try {
                JSONObject js = new JSONObject(response);
                if (js.has("recs") && !TextUtils.isEmpty(js.getString("recs"))) {

                    // Total pages is the record count divided by the page size, rounded up: recs
                    // 120 with segmentCount 50 gives 2.4, so 3 pages. A non-numeric recs throws
                    // and ends up in the catch block.
                    pageTotalCount = (int) (Math.ceil(Float.parseFloat(js.getString("recs")) / segmentCount));
                }
                // On load-more the ad scan starts at the old list size, so rows that already carry
                // ads are not scanned again; on the first page it covers the whole list.
                int adStartIndex = isLoadMore ? mPlaylistsArrayList.size() : 0;
                if (isLoadMore) {
                    Gson gson = new GsonBuilder().create();
                    ArrayList<Playlist> playlists = gson.fromJson(String.valueOf(js.getJSONArray(
                            "playlists")), new TypeToken<ArrayList<Playlist>>() {}.getType());
                    mPlaylistsArrayList.addAll(playlists);
                    Logger.d(TAG, "getPlaylistDetails lazy load  pageCurrentCount " + pageCurrentCount);
                    Logger.d(TAG, "getPlaylistDetails lazy load  PlaylistsArrayList size " + mPlaylistsArrayList.size());
                } else {
                    Gson gson = new GsonBuilder().create();
                    // The first page replaces the list reference and hands it to the adapter
                    // through setData below, whereas load-more appends in place and only notifies.
                    mPlaylistsArrayList = gson.fromJson(String.valueOf(js.getJSONArray("playlists")), new TypeToken<ArrayList<Playlist>>() {}.getType());
                    skeletonScreen.hide();
                }

                // Insert an ad placeholder every seven items
                for (int i = adStartIndex; i < mPlaylistsArrayList.size(); i++) {
                    // Each insert shifts the following items right, so ads land at indices 0, 7,
                    // 14 and so on with six playlists between them: 10 playlists become 12 rows,
                    // with ads at 0 and 7.
                    if (i % 7 == 0) {
                        Playlist playlist = new Playlist();
                        playlist.setType("AD_LARGE_DYNAMIC");
                        mPlaylistsArrayList.add(i, playlist);
                    }
                }
                if (isLoadMore) {
                    playlistFeedAdapter.notifyDataSetChanged();
                } else {
                    playlistFeedAdapter.setData(mPlaylistsArrayList);
                }
                // setLoaded runs on both the success path and the parse-failure path below.
                playlistFeedAdapter.setLoaded();


            } catch (Exception e) {
                Logger.writeExceptionFile(e);
                // Only a first-page failure hides the skeleton, because later pages run after it
                // has already been hidden.
                if (!isLoadMore) {
                    skeletonScreen.hide();
                }
                playlistFeedAdapter.setLoaded();
            }
        });


        // Network failures go to VolleyErrorHandler instead of the listener, so neither
        // skeleton.hide nor setLoaded runs on that path.
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
        RequestManager.getInstance().addToRequestQueue(request, "API_PLAYLIST_DETAILS");
    }


}
