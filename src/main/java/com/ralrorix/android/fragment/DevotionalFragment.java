/*
 * Builds a devotional home page for one genre: newInstance stores the genre as an argument,
 * onCreate reads it, and the first onCreateView inflates the layout, sets up the list under a
 * shimmer skeleton and requests the rows. Each JSON response is turned into RowItems by category
 * type; banner ad rows and three padding rows are then added and the skeleton is hidden. The
 * inflated view is reused when the view is recreated, while onResume requests the page again, so
 * the list is rebuilt from every response.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.DevotionalRowAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.data.CarousalData;
import com.ralrorix.android.data.DevSpecial;
import com.ralrorix.android.data.RowItem;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevotionalFragment extends Fragment {
    private static final String TAG = DevotionalFragment.class.getSimpleName();
    private Context mContext;
    private View rootView;

    private RecyclerView devoHomeRecyclerView;
    /**
     * Shared with devoHomeAdapter and rebuilt in place by each parse, so the adapter keeps the
     * same list object.
     */
    private ArrayList<RowItem> mRowItemList = new ArrayList<>();
    /**
     * Latest response array; it stays null until a response parses as JSON.
     */
    private JSONArray rootJSONArray;
    private DevotionalRowAdapter devoHomeAdapter;
    private String mReligionGenre;
    private SkeletonScreen skeletonScreen;

    /**
     * Each of these four fields holds only the most recent section of its type; every RowItem
     * receives the list Gson created for it.
     */
    private ArrayList<CarousalData> mCarousalDataList;
    private ArrayList<Album> mAlbumDataList;
    private ArrayList<Artist> mArtistDataList;
    private ArrayList<DevSpecial> mDevSpecialList;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    public static DevotionalFragment newInstance(@NonNull String param) {
        DevotionalFragment fragment = new DevotionalFragment();
        Bundle args = new Bundle();
        args.putString("data", param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the genre stays null and is sent as g in that state.
        if (getArguments() != null)
            mReligionGenre = getArguments().getString("data");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated and wired once per fragment instance; later calls return the same
        // view, so setup and the first request are not repeated. Inflating with no parent means
        // the layout root gets no layout params from a container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_recycler_view_with_ad, null);
            getAllWidgets();
            bindWidgetsWithAnEvent();
            // onResume also requests, so the first showing sends two requests and the list is
            // rebuilt from whichever response arrives last.
            getReligionDataDetails();
        }
        return rootView;
    }

    private void getReligionDataDetails() {
        VolleyRequest<String> request =
                new VolleyRequest<>(ApiHelper.getDevotionalHomepageList(), String.class,false);
        request.putParam("l", PreferenceManager.getSelectedLanguageCodes());
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        request.putParam("ct", "D");
        request.putParam("g", mReligionGenre);
        request.putParam("userip", PreferenceManager.getPublicIPAddress());
        request.putParam("country", PreferenceManager.getUserCountryCode());
        request.listener(response -> {
            try {
                // The response has to be a JSON array; anything else is logged and the skeleton
                // stays visible.
                rootJSONArray = new JSONArray(response);
                parseDevoHomePage();
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
        });

        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
        RequestManager.getInstance().addToRequestQueue(request, "API_DEVOTIONAL_HOME_FRAGMENT");
    }

    private void getAllWidgets() {
        devoHomeRecyclerView = rootView.findViewById(R.id.item_recycler_view);
        attachLoadMore();
    }
    private void attachLoadMore()
    {
        devoHomeRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Once the list cannot scroll further down and the user is not premium, bottom
                // padding of the bottom_sheet_player_with_menu_peek_height dimension is set.
                if (!recyclerView.canScrollVertically(1) && !PreferenceManager.getPremiumState()) {
                    recyclerView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.bottom_sheet_player_with_menu_peek_height));
                }
            }
        });
    }
    private void bindWidgetsWithAnEvent() {
        // The swipe view is disabled, so new data comes only from the onCreateView and onResume
        // requests.
        rootView.findViewById(R.id.swipe).setEnabled(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        devoHomeRecyclerView.setLayoutManager(linearLayoutManager);
        devoHomeAdapter = new DevotionalRowAdapter(mContext, mRowItemList, devoHomeRecyclerView, DevotionalFragment.class.getSimpleName());
        devoHomeRecyclerView.setAdapter(devoHomeAdapter);
        devoHomeAdapter.setDevotionalGenre(mReligionGenre);

        // Ten shimmer placeholder rows cover the adapter until parseDevoHomePage hides them.
        skeletonScreen = Skeleton.bind(devoHomeRecyclerView)
                .adapter(devoHomeAdapter)
                .shimmer(true)
                .angle(10)
                .frozen(false)
                .duration(300)
                .count(10)
                .load(R.layout.layout_shimmer_artist_home_items)
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        getReligionDataDetails();
    }

    private void parseDevoHomePage() {
        // The list is cleared first so each response replaces the rows instead of adding to them.
        if (rootJSONArray != null) {
            mRowItemList.clear();
            com.ralrorix.android.data.Skeleton skeleton;
            JSONObject jsonObject;
            for (int i = 0; i < rootJSONArray.length(); i++) {
                skeleton = new com.ralrorix.android.data.Skeleton();
                try {
                    jsonObject = rootJSONArray.getJSONObject(i);
                    // title, categoryid, categorytype and data are required; a missing one throws,
                    // and because the catch sits inside the loop only that section is skipped.
                    skeleton.setTitle(jsonObject.getString("title"));
                    skeleton.setCategoryId(jsonObject.getString("categoryid"));
                    skeleton.setCategorytype(jsonObject.getString("categorytype"));
                    // Each flag stays -1 unless its category type matches, so for an unknown type
                    // the maximum is -1 and no row is added.
                    int isCarousalCard = -1, isAlbumCard = -1, isArtRow = -1, isDevDepartmentTileItem = -1;
                    switch (jsonObject.getString("categorytype")) {
                        case "album":
                            isAlbumCard = 1;
                            break;
                        case "devotionalspl":
                            isDevDepartmentTileItem = 2;
                            break;
                        case "artist":
                            isArtRow = 3;
                            break;
                        case "slide":
                            isCarousalCard = 0;
                            break;
                    }
                    // Only one of the flags is set, so the maximum picks the matching row type
                    switch (Math.max(Math.max(isCarousalCard, isAlbumCard), Math.max(isArtRow, isDevDepartmentTileItem))) {
                        case 0:
                            mCarousalDataList = new GsonBuilder().create().fromJson(String.valueOf(jsonObject.getJSONArray("data")),
                                    new TypeToken<ArrayList<CarousalData>>() {
                                    }.getType());
                            mRowItemList.add(new RowItem(skeleton, mCarousalDataList, RowItem.CAROUSEL));
                            break;
                        case 1:
                            mAlbumDataList = new GsonBuilder().create().fromJson(String.valueOf(jsonObject.getJSONArray("data")),
                                    new TypeToken<ArrayList<Album>>() {
                                    }.getType());
                            mRowItemList.add(new RowItem(skeleton, mAlbumDataList, RowItem.ALBUM));
                            break;
                        case 3:
                            mArtistDataList = new GsonBuilder().create().fromJson(String.valueOf(jsonObject.getJSONArray("data")),
                                    new TypeToken<ArrayList<Artist>>() {
                                    }.getType());
                            mRowItemList.add(new RowItem(skeleton, mArtistDataList, RowItem.ARTIST));
                            break;
                        case 2:
                            mDevSpecialList = new GsonBuilder().create().fromJson(String.valueOf(jsonObject.getJSONArray("data")),
                                    new TypeToken<ArrayList<DevSpecial>>() {
                                    }.getType());
                            mRowItemList.add(new RowItem(skeleton, mDevSpecialList, RowItem.DEV_SPECIAL));
                            break;
                    }
                } catch (Exception e) {
                    Logger.writeExceptionFile(e);
                }
            }
            // Insert a banner ad row at every fourth position
            for (int i = 0; i < mRowItemList.size(); i++) {
                // The loop bound grows with each insert, so ads land at 0, 4, 8 and onward with
                // three sections between them. Example: five sections give ad, three sections, ad,
                // two sections. An empty list gets no ad.
                if (i % 4 == 0) {
                    RowItem adsItem = new RowItem(new com.ralrorix.android.data.Skeleton(), RowItem.AD_LARGE_DYNAMIC);
                    mRowItemList.add(i, adsItem);
                    devoHomeAdapter.notifyItemChanged(i);
                }
            }
            // Three padding rows end the list every time, even when no section parsed.
            mRowItemList.add(new RowItem(RowItem.PADDING));
            mRowItemList.add(new RowItem(RowItem.PADDING));
            mRowItemList.add(new RowItem(RowItem.PADDING));
            skeletonScreen.hide();
            // One full refresh covers the cleared and rebuilt list after all inserts.
            devoHomeAdapter.notifyDataSetChanged();
        }
    }

}
