/*
 * Shows the artists for one cast type, given by the Tab argument, in a list that switches between
 * a popular order and an A-Z order. getArtistTabDetails shows skeleton placeholders and requests
 * both lists for the user's selected languages. Its listener drops responses that arrive within
 * MIN_DELAY_MS of the previous one and passes the rest to parseArtistTabResponse. That method
 * stores both lists, fills the active view with an ad row at every seventh position, and attaches
 * a single scroll listener. The switch buttons swap adapters over the stored lists without a new
 * request, and pull-to-refresh repeats the request.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.ArtistSpecialAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.data.ArtistsGSON;
import com.ralrorix.android.data.Tab;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

public class ArtistsTabFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = ArtistsTabFragment.class.getSimpleName();
    /**
     * Minimum gap, in milliseconds, between two accepted responses.
     */
    private static final long MIN_DELAY_MS = 5000;
    private Tab currentTab;
    private ArrayList<Artist> mArtistArrayList = new ArrayList<>();
    private ArrayList<Artist> mArtistPopularArrayList = new ArrayList<>();
    private View rootView;
    private TextView btnPopular, btnAZ;
    private ArtistSpecialAdapter mArtistAdapter;
    private RecyclerView artistCategoryRecyclerView;
    private SkeletonScreen skeletonScreen;
    private Context mContext;
    /**
     * Starts true, so the first parsed response fills the popular view.
     */
    private boolean isPopularView = true;
    private long mLastResponseTime;
    /**
     * Set once the scroll listener is added, so later responses do not stack more listeners.
     */
    private boolean mLoadMoreAttached;


    public ArtistsTabFragment() {
    }

    /**
     * onCreateView reads the Tab back from the same "data" key, and its cast type selects which
     * artists are requested.
     */
    public static ArtistsTabFragment newInstance(Tab tab) {
        ArtistsTabFragment fragment = new ArtistsTabFragment();
        Bundle args = new Bundle();
        args.putParcelable("data", tab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Logged on every view creation, under an event name built from the class's simple name.
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Creates the root view from xml
        if (rootView == null) {

            // Inflated without a parent, so the root's layout_ attributes are not applied. This
            // block runs only once per fragment instance, because the view is kept.
            rootView = inflater.inflate(R.layout.fragment_artists_tab, null);

            if (getArguments() != null) {
                currentTab = (Tab) getArguments().getParcelable("data");
            }

            bindWidgetsWithAnEvent();

            if (MyMethod.isNetworkAvailable()) {
                getArtistTabDetails(false);
            }



            SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);

            // Set the colors to use for the progress indicator.
            mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

            mSwipeRefreshLayout.setEnabled(true);

            // The spinner is cleared after a fixed 1 s, whatever the request does. The refresh
            // passes true where the first load passes false, and its response can still be dropped
            // by the 5 s check.
            mSwipeRefreshLayout.setOnRefreshListener(() -> {
                mSwipeRefreshLayout.setRefreshing(true);

                Logger.d("SwipeRefreshLayout", "OnRefresh");

                final Handler handler = new Handler();
                final long delay = 1000; // 1000 milliseconds == 1 second
                handler.postDelayed(() -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                }, delay);


                getArtistTabDetails(true);
            });
        }

        return rootView;
    }

    private void bindWidgetsWithAnEvent() {
        btnPopular = rootView.findViewById(R.id.btn_switch_popular_view);
        btnAZ = rootView.findViewById(R.id.btn_switch_az_view);

        btnPopular.setOnClickListener(this);
        btnAZ.setOnClickListener(this);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        artistCategoryRecyclerView = rootView.findViewById(R.id.item_recycler_view);
        artistCategoryRecyclerView.setBackgroundColor(mContext.getResources().getColor(R.color.activity_background));
        artistCategoryRecyclerView.setHasFixedSize(true);
        artistCategoryRecyclerView.setLayoutManager(mLayoutManager);
    }

    private void getArtistTabDetails(boolean shouldCache) {
        if (MyMethod.isNetworkAvailable()) {
            // Placeholders are bound before the request is queued, so the listener always has a
            // skeletonScreen to hide.
            shimmerView();

            VolleyRequest<ArtistsGSON> request = new VolleyRequest<>(Request.Method.GET, ApiHelper.getArtistTabDetails(PreferenceManager.getSelectedLanguageCodes(), currentTab.getCastType()), ArtistsGSON.class, shouldCache);
            request.listener(response -> {
                long now = System.currentTimeMillis();
                // mLastResponseTime starts at 0, so the first response always passes. The
                // timestamp is updated even for dropped responses, which means a burst of
                // responses keeps the 5 s window open.
                long previousResponseTime = mLastResponseTime;
                mLastResponseTime = now;
                // Responses arriving within MIN_DELAY_MS of the previous one are dropped
                if(now - previousResponseTime < MIN_DELAY_MS) {
                    Logger.d("Too fast: ignored", "API_ARTIST_TAB request");
                    // Only placeholders shown by this request give way to the list; a list
                    // already in place stays.
                    if (artistCategoryRecyclerView.getAdapter() != mArtistAdapter) {
                        skeletonScreen.hide();
                    }
                } else {
                    parseArtistTabResponse(response);
                }
            });

            request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
            RequestManager.getInstance().addToRequestQueue(request, "API_ARTIST_TAB");
        }
    }

    private void shimmerView() {
        // Ten placeholder rows cover the list until the response listener hides them.
        skeletonScreen = Skeleton.bind(artistCategoryRecyclerView)
                .adapter(mArtistAdapter)
                .shimmer(true)
                .angle(10)
                .frozen(false)
                .duration(300)
                .count(10)
                .load(R.layout.layout_shimmer_artist_items)
                .show();
    }

    @Override
    public void onClick(View v) {
        // Each button acts only when its view is not already active. Passing true shows the stored
        // list as it is, so a list gets ad rows only when a response is parsed while its view is
        // active.
        switch (v.getId()) {
            case (R.id.btn_switch_popular_view):
                if (!isPopularView) {
                    loadPopularToRecyclerView(true);
                }
                break;
            case (R.id.btn_switch_az_view):
                if (isPopularView) {
                    loadAZToRecyclerView(true);
                }
                break;

        }
    }

    private void loadPopularToRecyclerView(boolean isNormalLoad) {
        isPopularView = true;

        // Each insert grows the list, and the loop bound is re-read on every pass, so ad rows land
        // at 0, 7, 14 and so on with six artists between them. Example: 14 artists become 17 rows,
        // with ads at indices 0, 7 and 14. Running this again on the same list adds another set.
        if (!isNormalLoad) {
            for (int i = 0; i < mArtistPopularArrayList.size(); i++) {
                if (i % 7 == 0) {
                    Artist artistNew = new Artist();
                    artistNew.setCastType("AD_LARGE_DYNAMIC");
                    mArtistPopularArrayList.add(i, artistNew);
                }
            }
        }


        // The active button gets the filled outline shape and the other gets a transparent
        // background.
        btnPopular.setBackground(mContext.getResources().getDrawable(R.drawable.shape_card_primary_fill_stroke_padding));
        btnAZ.setBackground(mContext.getResources().getDrawable(R.color.transparent));

        // The new adapter wraps the stored list itself, so the inserted ad rows are part of what
        // it shows.
        mArtistAdapter = new ArtistSpecialAdapter(mContext, mArtistPopularArrayList,artistCategoryRecyclerView);
        mArtistAdapter.setOrigin("Artists");
        artistCategoryRecyclerView.setAdapter(mArtistAdapter);
    }

    private void loadAZToRecyclerView(boolean isNormalLoad) {
        isPopularView = false;

        btnPopular.setBackground(mContext.getResources().getDrawable(R.color.transparent));
        btnAZ.setBackground(mContext.getResources().getDrawable(R.drawable.shape_card_primary_fill_stroke_padding));

        // Same ad insertion as in the popular list, applied to the A-Z list.
        if (!isNormalLoad) {
            for (int i = 0; i < mArtistArrayList.size(); i++) {
                if (i % 7 == 0) {
                    Artist artistNew = new Artist();
                    artistNew.setCastType("AD_LARGE_DYNAMIC");
                    mArtistArrayList.add(i, artistNew);
                }
            }
        }

        mArtistAdapter = new ArtistSpecialAdapter(mContext, mArtistArrayList,artistCategoryRecyclerView);
        mArtistAdapter.setOrigin("Artists");
        artistCategoryRecyclerView.setAdapter(mArtistAdapter);


    }

    private void parseArtistTabResponse(ArtistsGSON artistsClass) {
        // The list is cleared first, so if the response has no A-Z artists the A-Z list stays
        // empty. When the response has some, the field takes the response's list object, and ad
        // rows are inserted into that object.
        mArtistArrayList.clear();

        if (artistsClass.getCelebsList().size() > 0) {
            mArtistArrayList = artistsClass.getCelebsList();
        }

        // An empty popular list keeps the previous one. That list already holds its ad rows, so
        // the call below passes true and no second set is added.
        if (artistsClass.getCelebsPopularList().size() > 0) {
            mArtistPopularArrayList = artistsClass.getCelebsPopularList();
        }

        // hide() restores the earlier adapter, and the load call right after replaces it with a
        // new one.
        skeletonScreen.hide();

        // Whichever view is active gets its ad rows added now, unless it keeps its previous
        // contents. The other list gets its ad rows
        // only on this path, never from onClick.
        if (isPopularView) {
            loadPopularToRecyclerView(artistsClass.getCelebsPopularList().size() == 0);
        } else {
            loadAZToRecyclerView(false);
        }

        attachLoadMore();



    }

    private void attachLoadMore() {
        // Only one scroll listener is added for the life of this fragment.
        if (mLoadMoreAttached) {
            return;
        }
        mLoadMoreAttached = true;
        artistCategoryRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // When the scroll state changes and the list cannot scroll further down, bottom
                // padding equal to the player sheet peek height is added. Nothing in this listener
                // removes it.
                if(!recyclerView.canScrollVertically(1)){
                    recyclerView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.bottom_sheet_player_with_menu_peek_height));

                }
            }
        });
    }
}
