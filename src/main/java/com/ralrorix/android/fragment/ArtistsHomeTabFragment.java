/*
 * Shows the artists home tab. On first view creation it sets up a row list under a shimmer
 * placeholder and requests artist categories, which arrive as an ArtistsGSON. Each non-empty
 * category becomes a titled row. Pull-to-refresh sends the same request with forceRefresh set to
 * true. A response that arrives less than MIN_DELAY_MS after the previous one is dropped, and the
 * scroll listener that pads the list bottom is added once, after the first parsed response.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.RowAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.ArtistsGSON;
import com.ralrorix.android.data.RowItem;
import com.ralrorix.android.data.Tab;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

public class ArtistsHomeTabFragment extends Fragment
{
    private static final String TAG = ArtistsHomeTabFragment.class.getSimpleName();

    private View rootView;
    private Context mContext;
    private RecyclerView artistCategoryRecyclerView;
    private RowAdapter artistHomeAdapter;
    private ArrayList<RowItem> mRowItemList;
    private SkeletonScreen skeletonScreen;
    /**
     * The minimum gap, in milliseconds, between two responses for the later one to be parsed.
     */
    private static final long MIN_DELAY_MS = 5000;
    /**
     * Starts at 0. The first response's gap is therefore the current epoch time, far above 5000,
     * so it is always parsed.
     */
    private long mLastResponseTime;
    /**
     * Guards attachLoadMore, because parseArtistHomePage runs again on every accepted refresh.
     */
    private boolean mLoadMoreAttached;

    public static ArtistsHomeTabFragment newInstance(Tab data)
    {
        return new ArtistsHomeTabFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FirebaseHelper.logEvent("FE_"+TAG,"PAGE_VISIT");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
            // The view is inflated and the first request sent only once. Later view creations
            // reuse the cached view.
            if (rootView == null)
            {
                rootView = inflater.inflate(R.layout.layout_recycler_view_with_ad, null);
                getAllWidgets();
                bindWidgetsWithAnEvent();
                getArtistHomeDetails(false);

                SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe);
                swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
                swipeRefreshLayout.setEnabled(true);
                // The spinner is shown and then hidden by a fixed 1000 ms timer, whether or not
                // the request has finished.
                swipeRefreshLayout.setOnRefreshListener(() -> {
                    swipeRefreshLayout.setRefreshing(true);
                    Logger.d("SwipeRefreshLayout", "OnRefresh");

                    new Handler().postDelayed(() -> swipeRefreshLayout.setRefreshing(false), 1000);

                    getArtistHomeDetails(true);
                });
            }

            return rootView;
        }



        private void getAllWidgets() {
            artistCategoryRecyclerView = rootView.findViewById(R.id.item_recycler_view);
        }

        private void bindWidgetsWithAnEvent() {
            mRowItemList = new ArrayList<>();
            artistCategoryRecyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            artistCategoryRecyclerView.setLayoutManager(layoutManager);
            // A null listener means this adapter gets no song callbacks from the fragment.
            artistHomeAdapter = new RowAdapter(mContext, mRowItemList,artistCategoryRecyclerView, ArtistsHomeTabFragment.class.getSimpleName(), null, "", "", null);
            artistHomeAdapter.setOrigin("Artists");
            artistCategoryRecyclerView.setAdapter(artistHomeAdapter);
            skeletonScreen = Skeleton.bind(artistCategoryRecyclerView).adapter(artistHomeAdapter).shimmer(true)
                    .angle(10).frozen(false).duration(300).count(10).load(R.layout.layout_shimmer_artist_home_items).show();
        }


        private void getArtistHomeDetails(boolean forceRefresh)
        {
            // forceRefresh is passed to the request: false for the first load, true for a
            // pull-to-refresh.
            VolleyRequest<ArtistsGSON> request = new VolleyRequest<ArtistsGSON>(ApiHelper.getArtistHomeDetails(), ArtistsGSON.class, forceRefresh);
            request.putParam("l", PreferenceManager.getSelectedLanguageCodes());
            request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
            request.listener(response -> {
                // The gap is measured from the previous response, whether or not that response was
                // parsed. For example, a response at 3 s after the last is ignored but becomes the
                // new baseline, so another one 3 s later is also ignored.
                long previousResponseTime = mLastResponseTime;
                mLastResponseTime = System.currentTimeMillis();
                long duration = mLastResponseTime - previousResponseTime;
                if(duration < MIN_DELAY_MS)
                    Logger.d("Too fast: ignored", "API_ARTIST_HOME request");
                else {
                    parseArtistHomePage(response);
                }
            });
            request.errorListener(volleyError -> VolleyErrorHandler.handle(mContext, request, volleyError, true));
            RequestManager.getInstance().addToRequestQueue(request, "API_ARTIST_HOME");
        }


        /**
         * Rebuilds the rows in a fixed category order and skips empty categories. Each getter's
         * list is used directly as the row data, so the getters must not return null.
         */
        private void parseArtistHomePage(ArtistsGSON response) {

            mRowItemList.clear();

            if (response.getArtistActors().size() > 0) {
                com.ralrorix.android.data.Skeleton actorsHeader = new com.ralrorix.android.data.Skeleton();
                actorsHeader.setTitle("Actors");
                mRowItemList.add(new RowItem(actorsHeader, response.getArtistActors(), RowItem.ARTIST));
            }

            if (response.getArtistActress().size() > 0) {
                com.ralrorix.android.data.Skeleton actorsHeader = new com.ralrorix.android.data.Skeleton();
                actorsHeader.setTitle("Actress");
                mRowItemList.add(new RowItem(actorsHeader, response.getArtistActress(), RowItem.ARTIST));
            }

            if (response.getArtistMusic().size() > 0) {
                com.ralrorix.android.data.Skeleton musicHeader = new com.ralrorix.android.data.Skeleton();
                musicHeader.setTitle("Music Directors");
                mRowItemList.add(new RowItem(musicHeader, response.getArtistMusic(), RowItem.ARTIST));
            }

            if (response.getArtistSingers().size() > 0) {
                com.ralrorix.android.data.Skeleton singersHeader = new com.ralrorix.android.data.Skeleton();
                singersHeader.setTitle("Singers");
                mRowItemList.add(new RowItem(singersHeader, response.getArtistSingers(), RowItem.ARTIST));
            }

            if (response.getArtistLyricist().size() > 0) {
                com.ralrorix.android.data.Skeleton lyricistHeader = new com.ralrorix.android.data.Skeleton();
                lyricistHeader.setTitle("Lyricists");
                mRowItemList.add(new RowItem(lyricistHeader, response.getArtistLyricist(), RowItem.ARTIST));
            }

            if (response.getArtistsInstrumentalist().size() > 0) {
                com.ralrorix.android.data.Skeleton instrumentHeader = new com.ralrorix.android.data.Skeleton();
                instrumentHeader.setTitle("Instrumentalists");
                mRowItemList.add(new RowItem(instrumentHeader, response.getArtistsInstrumentalist(), RowItem.ARTIST));
            }

            if (response.getArtistDeities().size() > 0) {
                com.ralrorix.android.data.Skeleton deitiesHeader = new com.ralrorix.android.data.Skeleton();
                deitiesHeader.setTitle("Deities");
                mRowItemList.add(new RowItem(deitiesHeader, response.getArtistDeities(), RowItem.ARTIST));
            }

            // Hides the placeholder, adds the padding listener on the first call only, and then
            // redraws all rows.
            skeletonScreen.hide();
            attachLoadMore();
            artistHomeAdapter.notifyDataSetChanged();
        }

        private void attachLoadMore()
        {
            if (mLoadMoreAttached) return;
            mLoadMoreAttached = true;
            artistCategoryRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // When scrolling stops at the bottom, the bottom padding is set to the player
                    // peek height, whatever the user's premium state.
                    if (!recyclerView.canScrollVertically(1)) {
                        recyclerView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.bottom_sheet_player_with_menu_peek_height));
                    }
                }
            });
        }

    }
