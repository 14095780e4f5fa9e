/*
 * Builds the music home screen from two separate requests: a category list fills the horizontal
 * strip, and the home page list is parsed into RowItem rows for the vertical list. The view is
 * inflated and both requests are sent only on the first onCreateView; later calls return the same
 * rootView. A shimmer skeleton covers the home list from bind time until the home response is
 * parsed or fails. Pull to refresh repeats only the home request. The two lists are owned here and
 * changed in place, so the adapters built over them see each change after a notify call.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.MusicCategoryAdapter;
import com.ralrorix.android.adapter.RowAdapter;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.data.CarousalData;
import com.ralrorix.android.data.MusicCategory;
import com.ralrorix.android.data.RowItem;
import com.ralrorix.android.data.Skeleton;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HomeActivity's MUSIC tab: a strip of music categories (the same menu as the Discover screen)
 * above the music home page, whose sections come from the server and are drawn by RowAdapter with
 * ad rows mixed in.
 */
public class MusicHomeFragment extends Fragment {

    private static final String TAG = MusicHomeFragment.class.getSimpleName();

    private View rootView;
    /**
     * Set in onAttach, which runs before onCreateView builds the layout managers, adapters and
     * requests that need it.
     */
    private Context mContext;
    private RecyclerView mCategoryRecyclerView, mHomeRecyclerView;
    private SwipeRefreshLayout swipeView;
    /**
     * Shown over the home list by bindWidgetsWithAnEvent. It is hidden at the end of
     * parseMusicHomePage, on a home parse failure or on a home request error.
     */
    private SkeletonScreen skeletonScreen;
    private MusicCategoryAdapter mMusicCategoryAdapter;
    private RowAdapter mMusicHomeAdapter;
    /**
     * Both lists are shared with their adapters and only cleared and refilled.
     */
    private ArrayList<MusicCategory> mCategoryList = new ArrayList<>();
    private ArrayList<RowItem> mRowItemList = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // HomeActivity keeps this instance across tab switches, so the view and the first
        // requests are made once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_music_home, null);
            // getAllWidgets must run before bindWidgetsWithAnEvent, which uses the views it finds.
            // Both must run before the requests, because their callbacks use the adapters and the
            // skeleton.
            getAllWidgets();
            bindWidgetsWithAnEvent();
            getMusicCategories();
            getMusicHomeDetails();
            EventHelper.eventContentHomeViewed("Music");
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        InterstitialAdHelper.showAdIfNecessary();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void getAllWidgets() {
        mCategoryRecyclerView = rootView.findViewById(R.id.rv_music_category);
        mHomeRecyclerView = rootView.findViewById(R.id.item_recycler_view);
        swipeView = rootView.findViewById(R.id.swipe);
        swipeView.setColorSchemeResources(R.color.colorAccent);
        // A refresh reloads only the home sections, so the category strip keeps its first result.
        // The spinner is turned off after a fixed second, whether or not the response has arrived.
        swipeView.setOnRefreshListener(() -> {
            swipeView.setRefreshing(true);
            new Handler().postDelayed(() -> swipeView.setRefreshing(false), 1000);
            getMusicHomeDetails();
        });
    }

    private void bindWidgetsWithAnEvent() {
        mCategoryRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
        mMusicCategoryAdapter = new MusicCategoryAdapter(mContext, mCategoryList, TAG, mCategoryRecyclerView);
        mCategoryRecyclerView.setAdapter(mMusicCategoryAdapter);

        mHomeRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(mContext));
        // The rows draw themselves by this screen's name (the album row's horizontal strip, for
        // one).
        mMusicHomeAdapter = new RowAdapter(mContext, mRowItemList, mHomeRecyclerView, TAG, null, "", "", null);
        mMusicHomeAdapter.setOrigin("MusicHome");
        mHomeRecyclerView.setAdapter(mMusicHomeAdapter);

        // Shows one shimmer placeholder from layout_shimmer_home_items over the home list at once.
        // It must be built after the home adapter exists, and it stays until one of the hide()
        // calls in the request callbacks.
        skeletonScreen = com.ethanhua.skeleton.Skeleton.bind(mHomeRecyclerView)
                .adapter(mMusicHomeAdapter)
                .shimmer(true)
                .angle(10)
                .frozen(false)
                .duration(300)
                .count(1)
                .load(R.layout.layout_shimmer_home_items)
                .show();
    }

    private void getMusicCategories() {
        VolleyRequest<String> request = new VolleyRequest<>(Request.Method.GET, ApiHelper.getMusicCategory(), String.class, false);
        request.listener(response -> {
            try {
                // On a parse error the old categories stay and the exception is only written to
                // the log file. Unlike the home request, the user sees no message.
                ArrayList<MusicCategory> categories = new GsonBuilder().create().fromJson(response, new TypeToken<ArrayList<MusicCategory>>() {
                }.getType());
                mCategoryList.clear();
                mCategoryList.addAll(categories);
                mMusicCategoryAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
        });
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, false));
        RequestManager.getInstance().addToRequestQueue(request, "API_MUSIC_HOME_CATEGORY");
    }

    private void getMusicHomeDetails() {
        VolleyRequest<String> request = new VolleyRequest<>(ApiHelper.getHomepageList(), String.class, true);
        request.putParam("l", PreferenceManager.getSelectedLanguageCodes());
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        request.putParam("userip", PreferenceManager.getPublicIPAddress());
        request.putParam("country", PreferenceManager.getUserCountryCode());
        request.listener(response -> {
            try {
                // The body must be a JSON array of sections. Anything else throws here and reaches
                // the catch below, which hides the shimmer and shows the generic error.
                parseMusicHomePage(new JSONArray(response));
            } catch (Exception e) {
                skeletonScreen.hide();
                Logger.writeExceptionFile(e);
                Helper.errorMessage(mContext);
            }
        });
        request.errorListener(error -> {
            skeletonScreen.hide();
            VolleyErrorHandler.handle(mContext, request, error, true);
        });
        RequestManager.getInstance().addToRequestQueue(request, "API_MUSIC_HOME");
    }

    /**
     * One row per section with a known "categorytype"; a malformed section is skipped.
     */
    private void parseMusicHomePage(JSONArray sections) {
        // Clearing first means a refresh replaces every row, including the ad and padding rows
        // added by the previous parse.
        mRowItemList.clear();
        for (int i = 0; i < sections.length(); i++) {
            try {
                JSONObject section = sections.getJSONObject(i);
                Skeleton skeleton = new Skeleton();
                // title, categorytype and data are required, because getString and getJSONArray
                // throw when they are missing, which skips the section. subtitle and categoryid
                // fall back to empty strings, and hasseeall falls back to false.
                skeleton.setTitle(section.getString("title"));
                skeleton.setSubTitle(section.optString("subtitle"));
                skeleton.setCategorytype(section.getString("categorytype"));
                skeleton.setCategoryId(section.optString("categoryid"));
                skeleton.setHasseeall(section.optBoolean("hasseeall", false));
                String data = String.valueOf(section.getJSONArray("data"));
                // A categorytype outside these four cases matches no branch, so that section adds
                // no row.
                switch (section.getString("categorytype")) {
                    case "album":
                        ArrayList<Album> albums = new GsonBuilder().create().fromJson(data, new TypeToken<ArrayList<Album>>() {
                        }.getType());
                        mRowItemList.add(new RowItem(skeleton, albums, RowItem.ALBUM));
                        break;
                    case "artist":
                        ArrayList<Artist> artists = new GsonBuilder().create().fromJson(data, new TypeToken<ArrayList<Artist>>() {
                        }.getType());
                        mRowItemList.add(new RowItem(skeleton, artists, RowItem.ARTIST));
                        break;
                    case "slide":
                        ArrayList<CarousalData> slides = new GsonBuilder().create().fromJson(data, new TypeToken<ArrayList<CarousalData>>() {
                        }.getType());
                        mRowItemList.add(new RowItem(skeleton, slides, RowItem.CAROUSEL));
                        break;
                    case "track":
                        ArrayList<Song> songs = new GsonBuilder().create().fromJson(data, new TypeToken<ArrayList<Song>>() {
                        }.getType());
                        mRowItemList.add(new RowItem(skeleton, songs, RowItem.TRACK));
                        break;
                }
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
        }
        // Ad rows after the first section and at every fifth row, as on the talk home page.
        for (int i = 0; i < mRowItemList.size(); i++) {
            // The list grows as ads are inserted, and the loop bound is read again on each pass.
            // With six sections S0 to S5, an ad goes in before S1 at i=1 and another before S4 at
            // i=5, giving S0, ad, S1, S2, S3, ad, S4, S5. A single section gets no ad.
            if (i == 1 || (i != 0 && i % 5 == 0)) {
                mRowItemList.add(i, new RowItem(new Skeleton(), RowItem.AD_LARGE_DYNAMIC));
            }
        }
        // The padding row is added after the ad pass, so it always ends the list and no insertion
        // shifts it.
        mRowItemList.add(new RowItem(RowItem.PADDING));
        skeletonScreen.hide();
        mMusicHomeAdapter.notifyDataSetChanged();
    }
}
