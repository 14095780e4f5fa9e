/*
 * Shows music categories as a two-column grid fetched from the category API, under a toolbar with
 * a back arrow, with a banner ad in a bottom sheet for users without premium. onCreate finds the
 * views, then attaches the layout manager and adapter to the shared category list, then starts the
 * request. The response appends the parsed categories to that list and refreshes the adapter.
 * onCreate also disables pull-to-refresh, shows an interstitial when the helper decides to, and
 * records a view event and a page-visit event.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.MusicCategoryAdapter;
import com.ralrorix.android.ads.BannerAds;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.MusicCategory;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.LockableBottomSheetBehavior;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.widget.RecyclerView.EqualSpacingItemDecoration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopCategoryActivity extends BaseActivity {

    private static final String TAG = TopCategoryActivity.class.getSimpleName();
    private Context mContext = this;
    private RecyclerView rvCategory;
    private MusicCategoryAdapter mMusicCategoryAdapter;
    /**
     * Backing list shared with the adapter; getCategories only appends to it, so the adapter shows
     * additions after notifyDataSetChanged.
     */
    private ArrayList<MusicCategory> mCategoryList = new ArrayList<>();

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added here, so the options menu has nothing in it.
        return true;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the stored display language before any resources are read,
        // so this screen's strings load in that language.
        super.attachBaseContext(MyContextWrapper.wrap(base, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: getAllWidgets assigns rvCategory, bindWidgetsWithAnEvent needs it to
        // create the adapter, and the listener in getCategories calls that adapter.
        getAllWidgets();
        bindWidgetsWithAnEvent();
        getCategories();
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        // Pull-to-refresh is switched off, so the layout is used without a refresh gesture.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setRefreshing(false);

        AdView mAdView = findViewById(R.id.ad_banner_smart);
        CardView mAdFrame = findViewById(R.id.ad_view);
        BannerAds.setupAdView(mAdView, mAdFrame);
        setUpAd();
        InterstitialAdHelper.showAdIfNecessary();
        EventHelper.eventContentHomeViewed("TopCategories");

        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void setUpAd() {
        // Premium users get the ad card hidden but still laid out, because INVISIBLE keeps its
        // space where GONE would not.
        if(PreferenceManager.getPremiumState()){
            findViewById(R.id.ad_view).setVisibility(View.INVISIBLE);
        }else {
            BottomSheetBehavior.from(findViewById(R.id.ad_view));
            // The callback locks the sheet as soon as a drag starts; the cast requires the ad
            // view's behavior to be a LockableBottomSheetBehavior, otherwise it throws
            // ClassCastException.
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
            // The peek height depends on the playback queue: an empty queue uses the player peek
            // height, and a non-empty one uses the player-with-menu height.
            if (QueueManager.getInstance().getCurrentQueueSize() == 0){
                int peekHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(peekHeight);
            }else {
                int peekHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_with_menu_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(peekHeight);
            }
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_explore_track;
    }

    private void getAllWidgets(){

        setToolbarWithTitle(R.string.discover, R.drawable.ic_back_arrow_small,false);
        baseToolbar.setNavigationOnClickListener(v -> {
            super.onBackPressed();
        });
        rvCategory = findViewById(R.id.explore_recycler_view);

        // Hides the song action area that the explore layout contains.
        findViewById(R.id.song_action_container).setVisibility(View.GONE);
    }

    private void bindWidgetsWithAnEvent(){
        rvCategory.setHasFixedSize(true);

        final GridLayoutManager mLayoutManager = new GridLayoutManager(mContext, 2);

        // The spacing decoration uses the same span count of 2 as the grid, with margin_medium
        // between items.
        rvCategory.addItemDecoration(new EqualSpacingItemDecoration(2, mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium),true));
        rvCategory.setLayoutManager(mLayoutManager);
        mMusicCategoryAdapter = new MusicCategoryAdapter(mContext, mCategoryList, TopCategoryActivity.class.getSimpleName(), rvCategory);
        rvCategory.setAdapter(mMusicCategoryAdapter);

    }

    private void getCategories(){
        final VolleyRequest<String> request = new VolleyRequest<>(Request.Method.GET, ApiHelper.getMusicCategory(),
                String.class, false);
        request.listener((String response) -> {
            if(response != null){
                try {
                    // The response must be a JSON array, and each element needs all five string
                    // keys, because getString throws on a missing one. A failure stops the loop
                    // with earlier categories already added, then logs the exception and shows an
                    // error message.
                    JSONArray jsonArray = new JSONArray(response);
                    for(int i = 0; i < jsonArray.length(); i++){
                        MusicCategory category = new MusicCategory();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        category.setTitle(jsonObject.getString("title"));
                        category.setIcon(jsonObject.getString("icon"));
                        category.setApi(jsonObject.getString("api"));
                        category.setGenre(jsonObject.getString("genre"));
                        category.setTag(jsonObject.getString("tag"));
                        mCategoryList.add(category);
                    }
                }catch (Exception e){
                    Logger.writeExceptionFile(e);
                    Helper.errorMessage(mContext);
                }

            }
            // Runs even when the response is null or parsing failed, so any categories added
            // before a failure still appear.
            mMusicCategoryAdapter.notifyDataSetChanged();
        });
        request.errorListener((VolleyError error) -> VolleyErrorHandler.handle(mContext, request, error, true));

        RequestManager.getInstance().addToRequestQueue(request, "API_MUSIC_CATEGORY");

    }

}
