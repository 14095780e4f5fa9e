/*
 * Shows a videos screen with a horizontal row of categories fetched from the server and a
 * vertical, paged list of videos for the selected category. onCreateView builds the view once,
 * sets up both lists and a skeleton placeholder, then requests the categories. Their response
 * selects the first category and asks for page 1 of its videos. Picking a category or the refresh
 * listener asks for page 1 again and replaces the list, while scrolling near the end asks for the
 * next page and appends it. The fields currentPage, totalPages, loading and category, written by
 * the request and parse methods, decide when and what the scroll listener may request.
 */
package com.ralrorix.android.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.VideoAdapter;
import com.ralrorix.android.adapter.VideoCategoryAdapter;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Video;
import com.ralrorix.android.data.VideoCategoryData;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.TimeStampUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideosHomeFragment extends Fragment {

    private static final String TAG = VideosHomeFragment.class.getSimpleName();

    /**
     * Set in onAttach and used for the adapters, layout managers and error handling, so every use
     * here comes after attachment.
     */
    @SuppressLint("StaticFieldLeak")
    Context mContext;

    private View rootView;
    VideoAdapter mAdapterVideoList;
    ArrayList<Video> mVideoDataList = new ArrayList<>();
    private SkeletonScreen skeletonScreen;

    private ConstraintLayout emptyData;

    private RecyclerView mCategoryRv;
    private VideoCategoryAdapter mVideoCategoryAdapter;
    ArrayList<VideoCategoryData> mCategoryList = new ArrayList<>();

    private RecyclerView recyclerView;
    private RecyclerView.OnScrollListener paddingScrollListener;

    /**
     * Overwritten with the server's "curpage" after each parse and pre-incremented when a next
     * page is requested.
     */
    private int currentPage = 0;
    private int totalPages = 0;
    /**
     * Starts true so the paging scroll listener requests nothing until the first video response
     * has been parsed.
     */
    private boolean loading = true;
    /**
     * Filter value of the selected category, reused by refresh and paging so they stay within that
     * category.
     */
    private String category = "";
    private VideoCategoryAdapter.OnChildItemClickListener onChildClickListener;

    public VideosHomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_videos, null);
            initRecycler();
            getVideoCategoryList();
            EventHelper.eventContentHomeViewed("Videos");

        }
        return rootView;

    }

    private void getVideoCategoryList() {
        // GET request for the category menu; any failure goes to VolleyErrorHandler and no video
        // list is requested.
        VolleyRequest<JSONObject> jsonRequest = new VolleyRequest<>(Request.Method.GET, ApiHelper.getVideoMenuList(), JSONObject.class, true);
        jsonRequest.errorListener(error -> {
            VolleyErrorHandler.handle(mContext, jsonRequest, error, true);
        });
        jsonRequest.listener(this::processCardResponse);
        RequestManager.getInstance().addToRequestQueue(jsonRequest, "API_VIDEO_LIST");
        // Runs before the queued response can arrive, so onChildClickListener already exists when
        // setCategoryAdapter hands it to the adapter.
        setAdapterClick();
    }

    /**
     * Appends the parsed "category" array to mCategoryList, then selects entry 0 and loads page 1
     * of its videos. An empty array makes get(0) throw, which is caught, logged and reported
     * through Helper.errorMessage.
     */
    private void processCardResponse(JSONObject response) {
        try {
            JSONArray jsonArray = response.getJSONArray("category");
            mCategoryList.addAll(new GsonBuilder().create().fromJson(jsonArray.toString(), new TypeToken<ArrayList<VideoCategoryData>>() {
            }.getType()));
            setCategoryAdapter();
            mVideoCategoryAdapter.setSelectedIndex(0);
            category = mCategoryList.get(0).getFilterVal();
            getVideoListData(false,mCategoryList.get(0).getFilterVal());
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
            Helper.errorMessage(mContext);
        }
    }

    private void setCategoryAdapter() {
        // A new adapter is built on each call around the shared mCategoryList, carrying the click
        // listener created by setAdapterClick.
        mVideoCategoryAdapter = new VideoCategoryAdapter(mContext, mCategoryList, 1, onChildClickListener);
        // The categories form a single scrolling row.
        mCategoryRv.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        mCategoryRv.setAdapter(mVideoCategoryAdapter);
        mVideoCategoryAdapter.notifyDataSetChanged();
    }

    /**
     * With isLoad false the request asks for page 1. With isLoad true it asks for currentPage + 1
     * and stores that value; after a parse of curpage 2, for example, it sends p=3. Without a
     * network nothing is sent and loading is left as it was.
     */
    private void getVideoListData(boolean isLoad,String filterVal) {
        if(MyMethod.isNetworkAvailable()) {
            // Blocks the scroll listener from queuing another page until parseDataList clears the
            // flag.
            loading = true;
            VolleyRequest<String> request = new VolleyRequest<>(ApiHelper.getYoutubeVideoList(), String.class, true);
            request.putParam("l", PreferenceManager.getSelectedLanguageCodes());
            if (!isLoad) {
                request.putParam("p", "1");
            } else {
                request.putParam("p", String.valueOf(++currentPage));
            }
            request.putParam("c", "20");
            request.putParam("filterval", filterVal);
            request.putParam("userip", PreferenceManager.getPublicIPAddress());
            request.putParam("country", PreferenceManager.getUserCountryCode());
            request.putParam("rnd", TimeStampUtils.getCurrentTimeMillis());
            // isLoad is captured here so the parser knows whether to append or to replace.
            request.listener(response -> parseDataList(response, isLoad));
            request.errorListener(error -> {
                Logger.d("API_VIDEO_HOME_ERROR", error.getStackTrace());
                VolleyErrorHandler.handle(mContext, request, error, true);
            });
            RequestManager.getInstance().addToRequestQueue(request, "API_VIDEO_HOME");
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs on every view creation even though rootView is reused, so these ad,
        // rating and analytics calls repeat each time.
        InterstitialAdHelper.showAdIfNecessary();

        IntentHelper.openRatingScreen(mContext, "PlayCount");
        FirebaseHelper.logEvent("FE_VideosHomeFragment","PAGE_VISIT");

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    /**
     * A null response is ignored. Missing "curpage" or "totalpages" default to 1, and with both at
     * 1 the paging check currentPage < totalPages stops further loads.
     */
    private void parseDataList(String response, boolean isLoad) {
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                currentPage = jsonObject.optInt("curpage", 1);
                totalPages = jsonObject.optInt("totalpages", 1);
                if (isLoad) {
                    JSONArray jsonArray = jsonObject.getJSONArray("videos");
                    mVideoDataList.addAll(new GsonBuilder().create().fromJson(jsonArray.toString(), new TypeToken<ArrayList<Video>>() {
                    }.getType()));
                } else {
                    JSONArray jsonArray = jsonObject.getJSONArray("videos");
                    // Replaces the list reference instead of clearing it, so the adapter must
                    // receive the new list through setData below.
                    mVideoDataList = new GsonBuilder().create().fromJson(jsonArray.toString(), new TypeToken<ArrayList<Video>>() {
                    }.getType());
                    // The first page of results takes the place of the shimmer placeholder shown
                    // in initRecycler.
                    skeletonScreen.hide();
                }
                mAdapterVideoList.setData(mVideoDataList);
                // Re-registered after every parse; attachLoadMore removes the previous listener
                // first so only one padding listener exists.
                attachLoadMore();
                loading = false;
            } catch (Exception e) {
                // Cleared on a parse failure too, so scrolling can retry paging later.
                loading = false;
                Logger.writeExceptionFile(e);
                Helper.errorMessage(mContext);
            }
        }
    }

    /**
     * Adds bottom padding once the list reaches its end, using a different dimension depending on
     * the premium state.
     */
    private void attachLoadMore() {
        if (paddingScrollListener != null)
            recyclerView.removeOnScrollListener(paddingScrollListener);
        paddingScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false only when the list cannot move further down,
                // that is, at its bottom.
                if (!recyclerView.canScrollVertically(1)) {
                    if (PreferenceManager.getPremiumState()) {
                        recyclerView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.bottom_sheet_player_with_menu_peek_height));
                    } else {
                        recyclerView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.bottom_sheet_ad_with_player_menu_peek_height));
                    }
                }
            }
        };
        recyclerView.addOnScrollListener(paddingScrollListener);
    }

    private void setAdapterClick() {
        // A tap marks the category as selected, stores its filter and reloads page 1, replacing
        // the list. With no network the tap is ignored and the selection stays unchanged.
        onChildClickListener = (position) -> {
            if(MyMethod.isNetworkAvailable()) {
                mVideoCategoryAdapter.setSelectedIndex(position);
                category = mCategoryList.get(position).getFilterVal();
                getVideoListData(false, mCategoryList.get(position).getFilterVal());
            }
        };
    }

    private void initRecycler() {

        recyclerView = rootView.findViewById(R.id.video_list);
        mCategoryRv = rootView.findViewById(R.id.holder_row_recycler_view);
        TextView title = rootView.findViewById(R.id.holder_row_title);
        Button button = rootView.findViewById(R.id.holder_row_more);
        title.setText("Videos");
        // The shared header row is reused here with its title and "more" button hidden.
        title.setVisibility(View.GONE);
        button.setVisibility(View.GONE);

        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        mAdapterVideoList = new VideoAdapter(mContext, mVideoDataList, recyclerView, 1);
        recyclerView.setAdapter(mAdapterVideoList);
        emptyData = rootView.findViewById(R.id.empty_view_myraaga);

        // The skeleton is shown only when a network is available at setup, since parseDataList
        // hides it once the first page arrives.
        if (MyMethod.isNetworkAvailable()) {
            skeletonScreen = Skeleton.bind(recyclerView)
                    .adapter(mAdapterVideoList)
                    .shimmer(true)
                    .angle(10)
                    .frozen(false)
                    .duration(300)
                    .count(10)
                    .load(R.layout.layout_shimmer_video_items)
                    .show();
        }

        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        // Disabled, so a swipe gesture does not start the refresh listener below.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(true);
            Logger.d("SwipeRefreshLayout", "OnRefresh");
            (new Handler()).postDelayed(() -> {
                swipeRefreshLayout.setRefreshing(false);
            }, 1 * 1000);
            getVideoListData(false,category);

        });

        // Paging trigger, for example with 20 items and position 17 last visible: 20 <= 17 + 3, so
        // the next page is requested if currentPage < totalPages and no load is in progress.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int totalItemCount = recyclerView.getLayoutManager().getItemCount();
                int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                // Load the next page when within three items of the end
                if (!loading) {
                    if (totalItemCount <= (lastVisibleItemPosition + 3)) {
                        if (currentPage < totalPages) {
                            getVideoListData(true,category);
                        }
                    }
                }
            }
        });
    }
}
