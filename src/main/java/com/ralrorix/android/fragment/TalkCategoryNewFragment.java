/*
 * Shows one talk category as a paged list fetched from the server 20 episodes at a time. It holds
 * a featured-programs row when present, then one EPISODE row per fetched page, each row holding
 * that page's episodes with ad placeholders inserted. onCreateView builds the view once, wires the
 * RecyclerView, adapter and shimmer skeleton, and requests the first page at offset 0.
 * parseTalkHomePage rebuilds the rows for the first page or appends a row for a later one, then
 * marks the adapter loaded and registers the load-more listener again. That listener waits
 * MIN_DELAY_MS, adds a progress row and, while the offset is below the reported total, advances
 * the offset and requests the next page; the progress row is removed when that response is parsed.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.RowAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Episode;
import com.ralrorix.android.data.Program;
import com.ralrorix.android.data.RowItem;
import com.ralrorix.android.data.TalkCategory;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;

import org.json.JSONObject;

/*
 * Fragment displays the detail of active category.
 * */

public class TalkCategoryNewFragment extends Fragment {
    private static final String TAG = TalkCategoryNewFragment.class.getSimpleName();
    private View rootView;
    private Context mContext;
    private SkeletonScreen skeletonScreen;
    /**
     * Category read from the "data" argument; its id goes out as cat_id on every request.
     */
    private TalkCategory mCategoryData;
    private long mLastResponseTime;
    /**
     * Wait, in milliseconds, between a load-more trigger and adding the progress row and fetching:
     * 5000 ms.
     */
    private static final long MIN_DELAY_MS = 5000;
    private Handler loadMoreHandler;

    /**
     * Episode list held by the first page's EPISODE row; pointed at a newly parsed list on each
     * first-page parse.
     */
    private ArrayList<Episode> mEpisodeDataList = new ArrayList<>();

    /**
     * Page size sent as the size param and added to the offset on each load-more.
     */
    private int segmentSize = 20;
    /**
     * Offset of the next page, sent as the from param; 0 for the first page.
     */
    private int lazyLoadingCurrentCount = 0;
    /**
     * Episode total from the first page's episodes.total; while it is 0, the progress row is added
     * and removed again without a request.
     */
    private int lazyLoadingTotalCount = 0;

    private RecyclerView talkCategoryRecyclerView;
    private RowAdapter categoryRowAdapter;
    private ArrayList<RowItem> mRowItemList;

    public TalkCategoryNewFragment() {
        //Constructor needs to be empty to avoid errors!
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment TalkCategoryNewFragment.
     */
    public static TalkCategoryNewFragment newInstance(TalkCategory data) {
        // Stores the category under the "data" key that onCreate reads back.
        TalkCategoryNewFragment fragment = new TalkCategoryNewFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("data", data);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // reference it in the fragment and use context where ever required
        this.mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mCategoryData stays null, and the first request would then fail when
        // reading the category id.
        if (getArguments() != null) {
            mCategoryData = getArguments().getParcelable("data");
        }
    }

    @Override
    public void onDestroy() {
        // Drops pending load-more steps so none runs after destruction, adds a progress row or
        // starts a request.
        if (loadMoreHandler != null)
            loadMoreHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built and the first page fetched only once; a recreated view reuses rootView
        // with its rows and paging state.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_talk_category, null);
            bindWidgetsWithAnEvent();
            getTalkCategoryDetails(false);

        }
        return rootView;
    }

    private void bindWidgetsWithAnEvent() {


        // Created on the thread building the view, so delayed load-more steps run on that thread's
        // looper.
        loadMoreHandler = new Handler();

        mRowItemList = new ArrayList<>();

        talkCategoryRecyclerView = rootView.findViewById(R.id.item_recycler_view);
        talkCategoryRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(mContext));

        // Pass the full dataset here
        categoryRowAdapter = new RowAdapter(mContext, mRowItemList, talkCategoryRecyclerView, TalkCategoryNewFragment.class.getSimpleName(), null, "", "", null);
        categoryRowAdapter.setOrigin("TalkCategory");
        talkCategoryRecyclerView.setAdapter(categoryRowAdapter);

        // Shimmering placeholder rows cover the list until the first page is parsed.
        skeletonScreen = Skeleton.bind(talkCategoryRecyclerView)
                .adapter(categoryRowAdapter)
                .shimmer(true)
                .angle(10)
                .frozen(false)
                .duration(300)
                .load(R.layout.layout_shimmer_talk_items)
                .show();

    }

    /**
     * Each trigger waits MIN_DELAY_MS, then appends a progress row. If the offset is below the
     * total, it advances the offset and requests a page, and that page's parse removes the
     * progress row; otherwise the row is removed at once.
     */
    private void setLoadMore() {
        categoryRowAdapter.setOnLoadMoreListener(() -> {

            loadMoreHandler.postDelayed(() -> {

                //add progress item
                mRowItemList.add(new RowItem(new com.ralrorix.android.data.Skeleton(), null, RowItem.PROGRESS));
                categoryRowAdapter.notifyItemInserted(mRowItemList.size() - 1);

                // With a total of 30 and an offset of 0, the offset becomes 20 and the request
                // asks for from=20, size=20.
                if (lazyLoadingTotalCount > lazyLoadingCurrentCount) {
                    lazyLoadingCurrentCount += segmentSize;
                    getTalkCategoryDetails(true);

                } else {

                    //remove progress item
                    mRowItemList.remove(mRowItemList.size() - 1);
                    // After removal, the old last position equals the new size, which is the
                    // position reported.
                    categoryRowAdapter.notifyItemRemoved(mRowItemList.size());
                }

            }, MIN_DELAY_MS);

        });
    }

    /*
     * Method to parse the talk category response
     *
     * @param isLoadMore : true when the response is a further page of episodes
     * @param response : json response from the server
     * */

    private void parseTalkHomePage(boolean isLoadMore, String response) {

        // A null response skips parsing but still reaches setLoaded and setLoadMore at the end.
        if (response != null) {

            if (!isLoadMore) {

                // The first page replaces every existing row.
                mRowItemList.clear();
                try {

                    JSONObject jsonObject = new JSONObject(response);

                    //adding the list of the featured programs
                    if (jsonObject.has("programs")) {

                        ArrayList<Program> programDataList = new GsonBuilder().create()
                                .fromJson(String.valueOf(jsonObject
                                        .getJSONObject("programs").getJSONArray("data")),
                                        new TypeToken<ArrayList<Program>>() {
                                        }.getType());

                        //add row title
                        com.ralrorix.android.data.Skeleton skeleton = new com.ralrorix.android.data.Skeleton();
                        skeleton.setTitle("Featured Programs");
                        // All featured programs share one row titled Featured Programs, placed
                        // first.
                        mRowItemList.add(new RowItem(skeleton, programDataList, RowItem.PROGRAM));
                    }

                    //adding the list of the category talk episodes
                    if (jsonObject.has("episodes")) {

                        // The total is read only on the first page and bounds later load-more
                        // requests; a missing total gives 0.
                        lazyLoadingTotalCount = jsonObject.getJSONObject("episodes").optInt("total", 0);
                        Logger.d(TAG, "episode total count : " + lazyLoadingTotalCount);

                        // The empty-state view shows only when the response has no episodes
                        // object.
                        rootView.findViewById(R.id.item_recycler_view_empty).setVisibility(View.GONE);

                        // Empties the list object from any earlier first page before the field is
                        // pointed at the newly parsed list.
                        mEpisodeDataList.clear();

                        mEpisodeDataList = new GsonBuilder().create()
                                .fromJson(String.valueOf(jsonObject
                                                .getJSONObject("episodes").getJSONArray("data")),
                                        new TypeToken<ArrayList<Episode>>() {
                                        }.getType());

                        // All episodes of the first page share one EPISODE row that holds
                        // mEpisodeDataList.
                        mRowItemList.add(new RowItem(new com.ralrorix.android.data.Skeleton(), mEpisodeDataList, RowItem.EPISODE));

                        //insert an ad placeholder at every 7th position
                        for (int i = 0; i < mEpisodeDataList.size(); i++) {
                            // The placeholders go into the same list object the EPISODE row was
                            // just given, before the refresh below. Because the list grows while
                            // it is walked, 20 episodes get ads at 0, 7, 14 and 21, giving 24
                            // items; an empty page gets none.
                            if (i % 7 == 0) {
                                Episode bannerItem = new Episode();
                                bannerItem.setType("AD_LARGE_DYNAMIC");
                                mEpisodeDataList.add(i, bannerItem);
                            }
                        }

                    } else {
                        rootView.findViewById(R.id.item_recycler_view_empty).setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    // A parse failure keeps whatever rows were added before it and is only logged.
                    Logger.writeExceptionFile(e);
                }

                skeletonScreen.hide();
                // The refresh runs after the skeleton is hidden and covers every row rebuilt
                // above, even when parsing stopped part-way.
                categoryRowAdapter.notifyDataSetChanged();

            } else {
                try {
                    //remove progress item
                    mRowItemList.remove(mRowItemList.size() - 1);
                    categoryRowAdapter.notifyItemRemoved(mRowItemList.size());

                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.has("episodes")) {

                        ArrayList<Episode> episodeDataList = new GsonBuilder().create().fromJson(String.valueOf(jsonObject
                                        .getJSONObject("episodes").getJSONArray("data")),
                                new TypeToken<ArrayList<Episode>>() {
                                }.getType());

                        // Each later page becomes one more EPISODE row holding that page's
                        // episodes.
                        mRowItemList.add(new RowItem(new com.ralrorix.android.data.Skeleton(), episodeDataList, RowItem.EPISODE));
                        // The new page row is the last row, so its position is size - 1.
                        categoryRowAdapter.notifyItemInserted(mRowItemList.size() - 1);

                        //insert an ad placeholder at every 7th position
                        for (int i = 0; i < episodeDataList.size(); i++) {
                            // Same spacing as the first page, counted afresh for each page.
                            if (i % 7 == 0) {
                                Episode bannerItem = new Episode();
                                bannerItem.setType("AD_LARGE_DYNAMIC");
                                episodeDataList.add(i, bannerItem);
                            }
                        }
                        // A full refresh follows because the placeholders were added to the page
                        // list after its row was announced.
                        categoryRowAdapter.notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    Logger.writeExceptionFile(e);
                }
            }
        }

        // Runs after every parsed response, null or not, then registers the load-more listener
        // again.
        categoryRowAdapter.setLoaded();
        setLoadMore();

    }

    /**
     * Method to get the details of the talk category from server
     */

    private void getTalkCategoryDetails(boolean isLoadMore) {

        // Built fresh on each call; the offset is read here, so it must be advanced before a later
        // page is requested.
        VolleyRequest<String> volleyRequest = new VolleyRequest<>(ApiHelper.getTalkCategoryDetails(), String.class, true);

        // Identity params are sent only when the onboarding preference is set. A logged-in user
        // sends the stored guid with an empty device_id; anyone else sends an empty user_id and
        // the value of Helper.getDeviceMac().
        if (PreferenceManager.getOnBoardPreference()) {
            if (PreferenceManager.isUserLoggedIn()) {
                volleyRequest.putParam("user_id", PreferenceManager.getRalrorixGuid());
                volleyRequest.putParam("device_id", "");
            } else {
                volleyRequest.putParam("user_id", "");
                volleyRequest.putParam("device_id", Helper.getDeviceMac());
            }
        }

        // Requires mCategoryData, set from the arguments in onCreate.
        volleyRequest.putParam("cat_id", mCategoryData.getCatId());
        volleyRequest.putParam("from", String.valueOf(lazyLoadingCurrentCount));
        volleyRequest.putParam("size", String.valueOf(segmentSize));

        // isLoadMore is captured so the response is parsed either as a replacement or as a new
        // page row; parsing exceptions are logged here.
        volleyRequest.listener(response -> {
            try {
                parseTalkHomePage(isLoadMore, response);
            } catch (Exception exception) {
                Logger.writeExceptionFile(exception);
            }
        });

        // On error no parse happens, so a progress row added for a load-more request stays, and
        // setLoaded and setLoadMore are not called.
        volleyRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, volleyRequest, error, true));
        // Every page request uses the same queue tag.
        RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_TALK_CATEGORY_DETAILS");
    }


}
