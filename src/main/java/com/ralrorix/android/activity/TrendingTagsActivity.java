/*
 * Lists trending tags for the user's selected languages in a vertical RecyclerView, with ad
 * placeholders mixed into the list and a banner ad in a bottom sheet for users without premium.
 * onCreate sets up the toolbar and the list view, then attaches the adapter and the banner, then
 * requests the tags. The response is parsed into a new list, ad entries are inserted into it, and
 * the whole list is passed to the adapter with setData.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.TrendingTagsListAdapter;
import com.ralrorix.android.ads.BannerAds;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.TrendingTag;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.LockableBottomSheetBehavior;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class TrendingTagsActivity extends BaseActivity {

    private RecyclerView mCollectionRecyclerView;
    private Context mContext = this;
    private TrendingTagsListAdapter mTrendingListAdapter;
    /**
     * Empty list handed to the adapter at construction; the response replaces this field with a
     * new list, so the adapter receives later data only through setData.
     */
    private ArrayList<TrendingTag> mTrendingList = new ArrayList<>();
    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }


    @Override
    protected void attachBaseContext(Context base) {
        // Applies the stored display language to this activity's resources.
        super.attachBaseContext(MyContextWrapper.wrap(base, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initObjects must run first: prepareObjects uses the RecyclerView that initObjects finds,
        // and the response listener uses the adapter that prepareObjects creates.
        initObjects();
        prepareObjects();
        getTrendingTagsList();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_trending_tags;
    }

    private void initObjects() {
        setToolbarWithTitle(R.string.collections, R.drawable.ic_back_arrow_small,false);
        baseToolbar.setNavigationOnClickListener(v -> {
            onBackPressed();
        });
        mCollectionRecyclerView = findViewById(R.id.collections_recycler_view);

    }

    private void prepareObjects() {
        mCollectionRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mTrendingListAdapter = new TrendingTagsListAdapter(mContext, mCollectionRecyclerView,mTrendingList);
        mCollectionRecyclerView.setAdapter(mTrendingListAdapter);

        AdView mAdView = findViewById(R.id.ad_banner_smart);
        CardView mAdFrame = findViewById(R.id.ad_view);
        BannerAds.setupAdView(mAdView, mAdFrame);
        setUpAd();
    }


    private void setUpAd() {
        if(PreferenceManager.getPremiumState()){
            // Users with premium keep the ad card's space but see nothing in it, since INVISIBLE
            // still lays the view out.
            findViewById(R.id.ad_view).setVisibility(View.INVISIBLE);
        }else {
            BottomSheetBehavior.from(findViewById(R.id.ad_view));
            BottomSheetBehavior.from(findViewById(R.id.ad_view)).setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        ((LockableBottomSheetBehavior) BottomSheetBehavior.from(findViewById(R.id.ad_view))).setLocked(true);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });
            // An empty queue uses the player-with-menu peek height, and a non-empty queue uses the
            // ad-with-player-menu height.
            if (QueueManager.getInstance().getCurrentQueueSize() == 0){
                int peekHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_with_menu_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(peekHeight);
            }else {
                int peekHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_ad_with_player_menu_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(peekHeight);
            }
        }
    }

    private void getTrendingTagsList() {
        final VolleyRequest<String> request = new VolleyRequest<>(ApiHelper.getTrendingList(),
                String.class,true);
        // Sends the selected content language codes as l and the display language as lutf.
        request.putParam("l", PreferenceManager.getSelectedLanguageCodes());
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        request.listener((String response) -> {
            if(response != null){
                try {
                    JSONObject responseObject = new JSONObject(response);
                    mTrendingList.clear();
                    Gson gson = new GsonBuilder().create();
                    // The response must be an object whose tags field is an array; on a parse
                    // failure the adapter keeps its previous data and an error message is shown.
                    mTrendingList = gson.fromJson(String.valueOf(responseObject.getJSONArray("tags")),
                            new TypeToken<ArrayList<TrendingTag>>(){}.getType());

                    // Insert an ad placeholder at every seventh position
                    for (int i = 0; i < mTrendingList.size(); i++) {
                        if (i % 7 == 0) {
                            TrendingTag adPlaceholder = new TrendingTag();
                            adPlaceholder.setType("AD_LARGE_DYNAMIC");
                            // Each placeholder is a new TrendingTag with only its type set to
                            // AD_LARGE_DYNAMIC.
                            mTrendingList.add(i, adPlaceholder);
                        }
                    }
                    mTrendingListAdapter.setData(mTrendingList);

                } catch (Exception e) {
                    Logger.writeExceptionFile(e);
                    Helper.errorMessage(mContext);
                }
            }
        });
        request.errorListener((VolleyError error) -> VolleyErrorHandler.handle(mContext, request, error, true));

        RequestManager.getInstance().addToRequestQueue(request, "API_ALL_COLLECTION_LIST");


    }
}
