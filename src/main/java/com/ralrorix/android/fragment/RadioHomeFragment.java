/*
 * Fetches one radio tab's sections by the tab's type and turns them into RowItem rows for
 * RadioHomeAdapter on a two-column grid. newInstance stores the tab type and image template as
 * arguments, and onCreate reads them back. onViewCreated builds the adapter and grid, shows a
 * progress row and calls getRadioData. parseRadioData rebuilds mRowItemList in place. Both the
 * adapter and the grid's span lookup read that list, so every change is followed by a notify. Pull
 * to refresh calls getRadioData again.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.RadioHomeAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Program;
import com.ralrorix.android.data.Radio;
import com.ralrorix.android.data.RowItem;
import com.ralrorix.android.data.Skeleton;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One tab of RadioActivity. The "home" tab shows the radio home sections (one-touch, live radio,
 * live programs, star radio and the radio rows); every other tab (singers, moods, decades, ...)
 * shows its stations as a two-column grid, whose images are round unless the tab's image template
 * is "square".
 */
public class RadioHomeFragment extends Fragment {

    private static final String TAG = RadioHomeFragment.class.getSimpleName();
    private Context mContext;
    /**
     * Empty when no argument was given. It is sent as the "type" parameter, compared with "home"
     * and used in the request tag.
     */
    private String fragmentType = "";
    private String imageTemplate = "";
    private RecyclerView mRecyclerView;
    private RadioHomeAdapter mRadioHomeAdapter;
    private ArrayList<RowItem> mRowItemList = new ArrayList<>();

    /**
     * type and imageTemplate are the tab's entries from the radio tabs API.
     */
    public static RadioHomeFragment newInstance(String type, String imageTemplate) {
        RadioHomeFragment fragment = new RadioHomeFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("imageTemplate", imageTemplate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fragmentType = getArguments().getString("type", "");
            imageTemplate = getArguments().getString("imageTemplate", "");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_recycler_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SwipeRefreshLayout swipeView = view.findViewById(R.id.swipe);
        swipeView.setColorSchemeResources(R.color.colorAccent);
        swipeView.setOnRefreshListener(() -> {
            // The gesture has already shown the spinner. It is cleared after a fixed second
            // whatever happens to the response, while the request reloads every row.
            new Handler().postDelayed(() -> swipeView.setRefreshing(false), 1000);
            getRadioData();
        });

        mRecyclerView = view.findViewById(R.id.item_recycler_view);
        mRadioHomeAdapter = new RadioHomeAdapter(mContext, fragmentType, mRowItemList, mRecyclerView);
        // Any template other than "square", in any letter case and including the empty default,
        // gives oval images.
        mRadioHomeAdapter.setIsOval(!imageTemplate.equalsIgnoreCase("square"));
        // Stations take one column each; section, ad and progress rows take the full width.
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Only RADIO_DETAIL rows take one of the two columns, so a section of five
                // stations on a non-home tab lays out as 2, 2 and 1. This reads mRowItemList
                // directly, so that list must match the adapter's items at layout time.
                return mRowItemList.get(position).viewType == RowItem.RADIO_DETAIL ? 1 : 2;
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mRadioHomeAdapter);

        // A progress row until the data arrives.
        mRowItemList.clear();
        mRowItemList.add(new RowItem(RowItem.PROGRESS));
        mRadioHomeAdapter.notifyDataSetChanged();
        getRadioData();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void getRadioData() {
        VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getRadioHomeData(), JSONObject.class, true);
        request.putParam("userid", PreferenceManager.getRalrorixGuid());
        request.putParam("l", PreferenceManager.getSelectedLanguageCodes());
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        request.putParam("type", fragmentType);
        request.putParam("userip", PreferenceManager.getPublicIPAddress());
        request.putParam("country", PreferenceManager.getUserCountryCode());
        request.listener(this::parseRadioData);
        request.errorListener(error -> {
            // On failure the progress row is removed too, so an empty list is left behind the
            // error handling.
            mRowItemList.clear();
            mRadioHomeAdapter.notifyDataSetChanged();
            VolleyErrorHandler.handle(mContext, request, error, true);
        });
        // The tag follows the tab; for example, type "moods" gives "API_RADIO_HOME_MOODS".
        RequestManager.getInstance().addToRequestQueue(request, "API_RADIO_HOME_" + fragmentType.toUpperCase());
    }

    /**
     * The response holds one object per section, each with a "title" and a "data" array, in the
     * order they are shown. A section that fails to parse is skipped.
     */
    private void parseRadioData(JSONObject response) {
        mRowItemList.clear();
        Iterator<String> keys = response.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                JSONObject section = response.optJSONObject(key);
                // A key whose value is not an object, or whose object has no "data" array, is
                // skipped, so keys other than sections add nothing.
                if (section == null || section.optJSONArray("data") == null) {
                    continue;
                }
                Skeleton skeleton = new Skeleton();
                skeleton.setTitle(section.optString("title"));
                // The section's key is reused as its category id.
                skeleton.setCategoryId(key);
                JSONArray data = section.getJSONArray("data");
                // Keys not named in these cases fall to the default branch and are read as lists
                // of stations.
                switch (key) {
                    case "onetouch":
                        mRowItemList.add(new RowItem(skeleton, parseList(data, new TypeToken<ArrayList<Radio>>() {
                        }), RowItem.ONE_TOUCH));
                        break;
                    case "liveradio":
                        // 12 is the live radio row of RadioHomeAdapter.
                        mRowItemList.add(new RowItem(skeleton, parseList(data, new TypeToken<ArrayList<Radio>>() {
                        }), 12));
                        break;
                    case "liveprogram":
                        mRowItemList.add(new RowItem(skeleton, parseList(data, new TypeToken<ArrayList<Program>>() {
                        }), RowItem.LIVE_PROGRAM));
                        break;
                    case "starradio":
                        // Star radio rows hold the stars' albums.
                        mRowItemList.add(new RowItem(skeleton, parseList(data, new TypeToken<ArrayList<Album>>() {
                        }), RowItem.ALBUM));
                        break;
                    default:
                        ArrayList<Radio> radios = parseList(data, new TypeToken<ArrayList<Radio>>() {
                        });
                        // On the home tab a station section becomes one row. On other tabs each
                        // station becomes its own grid cell, and each carries the section's
                        // skeleton.
                        if (fragmentType.equalsIgnoreCase("home")) {
                            mRowItemList.add(new RowItem(skeleton, radios, RowItem.RADIO));
                        } else {
                            for (Radio radio : radios) {
                                mRowItemList.add(new RowItem(skeleton, radio, RowItem.RADIO_DETAIL));
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                // Rows are added only after parseList returns, so a section that fails to parse
                // adds nothing and the later sections still load.
                Logger.writeExceptionFile(e);
            }
        }
        // An ad row after the first section of the home tab.
        if (fragmentType.equalsIgnoreCase("home") && mRowItemList.size() > 1) {
            // This needs at least two rows, so a home tab with a single section gets no ad.
            // Otherwise the ad sits between the first and second sections.
            mRowItemList.add(1, new RowItem(new Skeleton(), RowItem.AD_LARGE_DYNAMIC));
        }
        mRadioHomeAdapter.notifyDataSetChanged();
    }

    /**
     * Each call site passes its own anonymous TypeToken subclass, which keeps the concrete element
     * type (Radio, Program or Album). Type erasure would lose that type inside this generic
     * method.
     */
    private <T> ArrayList<T> parseList(JSONArray data, TypeToken<ArrayList<T>> type) {
        return new GsonBuilder().create().fromJson(data.toString(), type.getType());
    }
}
