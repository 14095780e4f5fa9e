/*
 * Shows the talk home screen: a pull-to-refresh list of rows built from one server request. On the
 * first view creation it finds the widgets, wires the list, adapter and shimmer placeholder, and
 * then requests the homepage. The response is parsed into typed rows, ad rows are spliced in, and
 * an onboarding row is added when no onboard flag is stored. The adapter and the parser share one
 * row list, so each refresh clears and rebuilds it in place. Starting and stopping the fragment
 * opens and closes a Firebase view action for the talk home web URL.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ethanhua.skeleton.SkeletonScreen;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.RowAdapter;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.CarousalData;
import com.ralrorix.android.data.Episode;
import com.ralrorix.android.data.Program;
import com.ralrorix.android.data.RowItem;
import com.ralrorix.android.data.Skeleton;
import com.ralrorix.android.data.TalkCategory;
import com.ralrorix.android.data.TalkRadio;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.LinkHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TalkHomeFragment extends Fragment {
    private static String TAG = TalkHomeFragment.class.getSimpleName();


    private View rootView;
    private RecyclerView talkHomeRecyclerView;
    private Context mContext;
    private JSONArray rootJSONArray;
    private RowAdapter talkHomeAdapter;
    private ArrayList<Episode> mEpisodeDataList;
    private ArrayList<RowItem> mRowItemList;
    private ArrayList<CarousalData> mCarousalDataList;

    private SkeletonScreen skeletonScreen;

    private ArrayList<TalkCategory> mTalkCategoryDataList;
    private ArrayList<TalkRadio> mTalkRadioDataList;
    private ArrayList<Program> mProgramDataList;


    /**
     * Length of the latest data array; parsing walks from lazyLoadingPrevCount up to this count.
     */
    private int lazyLoadingTotalCount = 0;
    private int lazyLoadingPrevCount = 0;
    private int lazyLoadingCurrentCount = 7;
    private Handler loadMoreHandler;
    private int sectionSize = 3;
    private SwipeRefreshLayout swipeView;

    /**
     * Onboard flag from the latest response; it is also written to preferences, and that stored
     * value decides the request params and the onboarding row.
     */
    private boolean onBoard = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept for the adapter, the layout manager, error messages and the rating
        // screen.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so widgets, the adapter and the first
        // request are set up only once per fragment instance; later calls return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_recycler_view_with_ad, null);

            // getAllWidgets must run first because bindWidgetsWithAnEvent uses the recycler view.
            // The request in turn needs the adapter, row list and skeleton that
            // bindWidgetsWithAnEvent creates.
            getAllWidgets();
            bindWidgetsWithAnEvent();

            getTalkHomeDetails();
            EventHelper.eventContentHomeViewed("Talk");
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These run on every view creation, unlike the setup in onCreateView, which runs only
        // once.
        InterstitialAdHelper.showAdIfNecessary();
        IntentHelper.openRatingScreen(mContext, "PlayCount");
        FirebaseHelper.logEvent("FE_TalkHomeFragment", "PAGE_VISIT");
    }

    private void getAllWidgets() {

        loadMoreHandler = new Handler();

        talkHomeRecyclerView = rootView.findViewById(R.id.item_recycler_view);

        // Pull to Refresh ------------------------------------------------------------
        swipeView = rootView.findViewById(R.id.swipe);
        swipeView.setColorSchemeResources(R.color.colorAccent);
        swipeView.setEnabled(true);
        swipeView.setOnRefreshListener(() -> {
            // The spinner is cleared after a fixed 1000 ms delay, whether or not the request has
            // finished.
            swipeView.setRefreshing(true);
            Logger.d(TAG, "SwipeRefreshLayout OnRefresh");
            (new Handler()).postDelayed(() -> swipeView.setRefreshing(false), 1000);

            // A refresh reruns the same request; parseTalkHomePage clears the row list, so rows
            // are replaced rather than appended.
            getTalkHomeDetails();
        });
    }

    private void getTalkHomeDetails() {

        VolleyRequest<JSONObject> volleyRequest = new VolleyRequest<>(ApiHelper.getTalkHomepageList(), JSONObject.class, true);

        volleyRequest.putParam("userip", PreferenceManager.getPublicIPAddress());
        volleyRequest.putParam("country", PreferenceManager.getUserCountryCode());

        // Identity params are sent only when the stored onboard flag is true. A logged-in user
        // sends the user guid with an empty device id, and a guest sends the device MAC with an
        // empty user id; both send v=1.
        if (PreferenceManager.getOnBoardPreference()) {

            if (PreferenceManager.isUserLoggedIn()) {
                volleyRequest.putParam("v", "1");
                volleyRequest.putParam("user_id", PreferenceManager.getRalrorixGuid());
                volleyRequest.putParam("device_id", "");
            } else {
                volleyRequest.putParam("v", "1");
                volleyRequest.putParam("user_id", "");
                volleyRequest.putParam("device_id", Helper.getDeviceMac());
            }
        }

        volleyRequest.listener(response -> {

            try {
                // A missing onboard key counts as false. Storing the value here changes the params
                // of the next request and whether parseTalkHomePage adds the onboarding row.
                onBoard = response.optBoolean("onboard", false);
                PreferenceManager.storeOnBoardPreference(onBoard);

                // getJSONArray throws if data is missing or is not an array; the catch then logs
                // the exception and shows an error message without parsing.
                rootJSONArray = response.getJSONArray("data");
                parseTalkHomePage();
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
                Helper.errorMessage(mContext);
            }
        });
        volleyRequest.errorListener(error -> {
            // The error path hides the shimmer itself, since parseTalkHomePage, which hides it on
            // success, is not called.
            skeletonScreen.hide();
            VolleyErrorHandler.handle(mContext, volleyRequest, error, true);
        });
        RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_TALK_HOME");
    }

    @Override
    public void onDestroy() {

        if (loadMoreHandler != null) loadMoreHandler.removeCallbacks(null);
        super.onDestroy();
    }

    private void parseTalkHomePage() {

        // There is nothing to do before the first response has set the array.
        if (rootJSONArray == null) {
            return;
        }
        mRowItemList.clear();

        lazyLoadingTotalCount = rootJSONArray.length();

        // Each element must carry title, categorytype, categoryid and a data array. getString or
        // getJSONArray throws when one is missing, and the catch below skips only that element. An
        // unknown categorytype adds no row.
        for (int i = lazyLoadingPrevCount; i < lazyLoadingTotalCount; i++) {

            Skeleton skeleton = new Skeleton();
            JSONObject jsonObject;
            try {
                jsonObject = rootJSONArray.getJSONObject(i);

                skeleton.setTitle(jsonObject.getString("title"));
                skeleton.setCategorytype(jsonObject.getString("categorytype"));
                skeleton.setCategoryId(jsonObject.getString("categoryid"));

                switch (jsonObject.getString("categorytype")) {
                    case "program":
                        // The data array is turned back into a string so Gson can map it into a
                        // typed list for the row.
                        mProgramDataList = new GsonBuilder().create().fromJson(String.valueOf(jsonObject.getJSONArray("data")), new TypeToken<ArrayList<Program>>() {
                        }.getType());
                        // Follow-list programs use a different row type (FAV_PROGRAM) from other
                        // program rows (PROGRAM).
                        if (jsonObject.getString("categoryid").equalsIgnoreCase("program_follow_list")) {
                            mRowItemList.add(new RowItem(skeleton, mProgramDataList, RowItem.FAV_PROGRAM));
                        } else {
                            mRowItemList.add(new RowItem(skeleton, mProgramDataList, RowItem.PROGRAM));
                        }
                        break;

                    case "talkradio":
                        mTalkRadioDataList = new GsonBuilder().create().fromJson(String.valueOf(jsonObject.getJSONArray("data")), new TypeToken<ArrayList<TalkRadio>>() {
                        }.getType());
                        mRowItemList.add(new RowItem(skeleton, mTalkRadioDataList, RowItem.TALK_RADIO));
                        break;

                    case "category":
                        mTalkCategoryDataList = new GsonBuilder().create().fromJson(String.valueOf(jsonObject.getJSONArray("data")), new TypeToken<ArrayList<TalkCategory>>() {
                        }.getType());
                        mRowItemList.add(new RowItem(skeleton, mTalkCategoryDataList, RowItem.TALK_CATEGORY));
                        break;

                    case "episode":
                        mEpisodeDataList = new GsonBuilder().create().fromJson(String.valueOf(jsonObject.getJSONArray("data")), new TypeToken<ArrayList<Episode>>() {
                        }.getType());
                        mRowItemList.add(new RowItem(skeleton, mEpisodeDataList, RowItem.EPISODE));
                        break;

                    case "slide":
                        mCarousalDataList = new GsonBuilder().create().fromJson(String.valueOf(jsonObject.getJSONArray("data")), new TypeToken<ArrayList<CarousalData>>() {
                        }.getType());
                        mRowItemList.add(new RowItem(skeleton, mCarousalDataList, RowItem.CAROUSEL));
                        break;

                }

            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
        }


        // add native ad at appropriate position
        for (int i = 0; i < mRowItemList.size(); i++) {

            // The list grows as ads are inserted, and the loop bound follows it, so ads land at
            // index 1 and at each nonzero multiple of 5 in the final list. With 7 content rows:
            // i=1 inserts (8 rows), i=5 inserts (9 rows), and the loop ends at 9, leaving ads at 1
            // and 5.
            if (i == 1 || (i != 0 && i % 5 == 0)) {   //for 2nd and multiple of 5 section
                int position = i;
                mRowItemList.add(position, new RowItem(new Skeleton(), RowItem.AD_LARGE_DYNAMIC));
                talkHomeAdapter.notifyItemChanged(position);
            }
        }

        // Parsing is done, so the shimmer placeholder gives way to the real rows and the adapter
        // redraws the whole list.
        skeletonScreen.hide();
        talkHomeAdapter.notifyDataSetChanged();

        // Without a stored onboard flag, an onboarding row goes at index 1, ahead of the
        // first ad row.
        if (!PreferenceManager.getOnBoardPreference() && !mRowItemList.isEmpty()) {
            // This shifts the ad at index 1 to index 2; the onboarding row carries no data list.
            mRowItemList.add(1, new RowItem(new Skeleton(), null, RowItem.ACTION_ONBOARD));
            talkHomeAdapter.notifyItemChanged(1);
        }
    }


    private void bindWidgetsWithAnEvent() {

        // The row list is created once and handed to the adapter; later code changes this same
        // list rather than replacing it.
        mRowItemList = new ArrayList<>();

        final WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(mContext);
        talkHomeRecyclerView.setLayoutManager(layoutManager);

        talkHomeRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                // Pull-to-refresh is allowed only while one of the first three positions (0 to 2)
                // is fully visible. A value of -1, meaning no row is fully visible, disables it.
                // The check runs on scroll state changes, not on each scroll step.
                int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

                if (firstCompletelyVisibleItem != -1 && firstCompletelyVisibleItem <= 2) {
                    swipeView.setEnabled(true);
                } else {
                    swipeView.setEnabled(false);
                }

            }
        });

        talkHomeAdapter = new RowAdapter(mContext, mRowItemList, talkHomeRecyclerView, TalkHomeFragment.class.getSimpleName(), null, "", "", null);
        talkHomeAdapter.setOrigin("TalkHome");

        talkHomeRecyclerView.setAdapter(talkHomeAdapter);

        // The shimmer layout stands in over the recycler view until hide is called after a
        // response or an error.
        skeletonScreen = com.ethanhua.skeleton.Skeleton.bind(talkHomeRecyclerView)
                .adapter(talkHomeAdapter)
                .shimmer(true)
                .angle(10)
                .frozen(false)
                .duration(300)
                .count(1)
                .load(R.layout.layout_shimmer_home_items)
                .show();
    }

    //Google indexing
    @Override
    public void onStart() {
        super.onStart();
        // Starting the view action here and ending it in onStop ties it to the visible lifetime of
        // the fragment.
        FirebaseUserActions.getInstance().start(getAction());
        EventHelper.pageViewed(LinkHelper.getTalkHomeWebURL());
    }

    @Override
    public void onStop() {
        super.onStop();
        FirebaseUserActions.getInstance().end(getAction());
    }

    public Action getAction() {
        // A new Action is built on each call, with the same name and URL for both start and end.
        return Actions.newView("Ralrorix Talk", LinkHelper.getTalkHomeWebURL());
    }

}
