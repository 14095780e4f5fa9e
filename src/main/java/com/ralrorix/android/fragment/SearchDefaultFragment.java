/*
 * Shows the default search screen as a vertical list of rows built from the default-search API
 * response, and fetches that response again each time the fragment resumes. onViewCreated builds
 * the adapter from three lists that the response handler later clears and refills in place: the
 * row list, the menu list and the discover list. Rows are added only when a response arrives, so
 * the list starts empty. A tap on a row item is passed to the hosting SearchActivity as a new
 * search query.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.SearchActivity;
import com.ralrorix.android.adapter.SearchRowAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.MusicCategory;
import com.ralrorix.android.data.RowItem;
import com.ralrorix.android.data.Skeleton;
import com.ralrorix.android.data.TrendingSearch;
import com.ralrorix.android.interfaces.ItemClickListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for search view.
 */
public class SearchDefaultFragment extends Fragment {

    /**
     * Used as the suffix of the page-visit analytics event and passed to the adapter.
     */
    private static final String TAG = SearchDefaultFragment.class.getSimpleName();
    private Context mContext;
    /**
     * The menu and discover lists are handed to the adapter in onViewCreated, and the response
     * handler clears and refills these same instances instead of assigning new ones.
     */
    private ArrayList<Skeleton> mSearchMenuList = new ArrayList<>();
    private ArrayList<Skeleton> mSearchDiscoverList = new ArrayList<>();
    /**
     * Created in onViewCreated, so it is null until the view exists. The response handler and the
     * adapter both depend on it.
     */
    private ArrayList<RowItem> mSearchRowItemList;
    private SearchRowAdapter mSearchRowAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the layout manager and the adapter, and cast to SearchActivity when a row is
        // tapped.
        this.mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_recycler_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe);
        // Pull-to-refresh is turned off. The list is reloaded from onResume instead.
        swipeRefreshLayout.setEnabled(false);
        RecyclerView recyclerView = view.findViewById(R.id.item_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        mSearchRowItemList = new ArrayList<>();
        // The adapter receives the same three list instances that getDataForDefaultSearch fills,
        // so one notifyDataSetChanged call is enough to show the new data.
        mSearchRowAdapter = new SearchRowAdapter(mContext, mSearchRowItemList, mSearchMenuList, mSearchDiscoverList, recyclerView, mClickListener, TAG);
        recyclerView.setAdapter(mSearchRowAdapter);
        // Logs "FE_SearchDefaultFragment" once for each view creation.
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen fetches the data again. The handler
        // clears the lists first, so rows are not duplicated.
        getDataForDefaultSearch();
    }

    /**
     * Builds the rows in a fixed order: discover categories, recent searches, trending, then the
     * trailing padding row. A missing or empty section is skipped without moving the others.
     */
    private void getDataForDefaultSearch() {
        VolleyRequest request = new VolleyRequest<>(Request.Method.GET, ApiHelper.searchDefaultAPI(), JSONObject.class, true);
        request.listener((Response.Listener<JSONObject>) object -> {
            // A null response leaves the rows from the previous load on screen.
            if (object != null) {
                // All three lists are emptied before parsing, so a second load replaces the
                // earlier rows instead of adding to them.
                mSearchRowItemList.clear();
                mSearchMenuList.clear();
                mSearchDiscoverList.clear();
                // If the discover section fails, for example because "menu" is missing, only the
                // rest of that section is skipped. The recent and trending sections have their own
                // try blocks and still run.
                try {
                    if (object.has("discover")) {
                        // If the nested "discover" array is missing, the discover list stays empty
                        // but menu parsing below still runs. If the whole "discover" object is
                        // missing, the call at the menu line throws again and control goes to the
                        // outer catch.
                        try {
                            JSONObject rootObject = object.getJSONObject("discover");
                            JSONArray discoverArray = rootObject.getJSONArray("discover");
                            for (int i = 0; i < discoverArray.length(); i++) {
                                // A single entry that is not an object is skipped without dropping
                                // the other entries.
                                try {
                                    JSONObject discoverObject = discoverArray.getJSONObject(i);
                                    Skeleton model = new Skeleton();
                                    // optString returns an empty string for a missing key, so the
                                    // model's fields are never null here.
                                    model.setTitle(discoverObject.optString("title"));
                                    model.setCategoryId(discoverObject.optString("categoryid"));
                                    model.setChId(discoverObject.optString("lang"));
                                    mSearchDiscoverList.add(model);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The menu array is turned back into a string so Gson can map it to
                        // MusicCategory objects.
                        ArrayList<MusicCategory> category = new GsonBuilder().create().fromJson(String.valueOf(object.getJSONObject("discover").getJSONArray("menu")), new TypeToken<ArrayList<MusicCategory>>() {
                        }.getType());
                        for (int i = 0; i < category.size(); i++) {
                            // Entries whose icon matches one of these four values, ignoring case,
                            // are left out of mSearchMenuList. The row built below still carries
                            // the full, unfiltered category list. For example, five menu entries
                            // with one "Browse" give a menu list of 4 and a row of 5.
                            if ("devotional".equalsIgnoreCase(category.get(i).getIcon()) || "browse".equalsIgnoreCase(category.get(i).getIcon()) || "movies".equalsIgnoreCase(category.get(i).getIcon()) || "editorspick".equalsIgnoreCase(category.get(i).getIcon())) {
                                Logger.d("setNavHeader title not added", category.get(i).getTitle());
                            } else {
                                Skeleton nav = new Skeleton();
                                nav.setTitle(category.get(i).getTitle());
                                // The icon value is stored as the category id and the genre as the
                                // type.
                                nav.setCategoryId(category.get(i).getIcon());
                                nav.setApi(category.get(i).getApi());
                                nav.setType(category.get(i).getGenre());
                                mSearchMenuList.add(nav);
                                Logger.d("setNavHeader title  added", nav.getTitle());
                            }
                        }
                        // Tests the unfiltered list, so the row is added even when all entries
                        // were filtered out of the menu list.
                        if (category.size() > 0) {
                            RowItem rowItem = new RowItem(null, category, RowItem.SEARCH_DISCOVER);
                            mSearchRowItemList.add(rowItem);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (object.has("recentsearch")) {
                        // "recentsearch" must be a JSON array of strings. Anything else throws,
                        // and only this section is skipped.
                        ArrayList<String> historyData = new GsonBuilder().create().fromJson(String.valueOf(object.getJSONArray("recentsearch")), new TypeToken<ArrayList<String>>() {
                        }.getType());
                        // An empty array gives an empty list, and then no recent row is added.
                        if (historyData.size() > 0) {
                            RowItem rowItem = new RowItem(null, historyData, RowItem.SEARCH_RECENT);
                            mSearchRowItemList.add(rowItem);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (object.has("trending")) {
                        // "trending" is mapped to TrendingSearch objects and gets a row only when
                        // it is not empty.
                        ArrayList<TrendingSearch> trending = new GsonBuilder().create().fromJson(String.valueOf(object.getJSONArray("trending")), new TypeToken<ArrayList<TrendingSearch>>() {
                        }.getType());
                        if (trending.size() > 0) {
                            RowItem rowItem = new RowItem(null, trending, RowItem.SEARCH_TRENDING);
                            mSearchRowItemList.add(rowItem);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Added on every non-null response, so at least one row exists even when all three
                // sections are missing.
                mSearchRowItemList.add(new RowItem(RowItem.PADDING));
                mSearchRowAdapter.notifyDataSetChanged();
            }
        });
        // On a network or parse error the handler is called and the current rows are left
        // unchanged.
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
        RequestManager.getInstance().addToRequestQueue(request, "API_SEARCH_DEFAULT");
    }

    /**
     * The host context is cast to SearchActivity, so this fragment must be attached to that
     * activity or a tap throws ClassCastException. The query is submitted first and then written
     * into the activity's search field.
     */
    private ItemClickListener mClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(String text) {
            ((SearchActivity) mContext).submitSearchQuery(text);
            ((SearchActivity) mContext).mSearchView.setQuery(text, false);
        }
    };
}
