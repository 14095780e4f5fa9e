/*
 * Shows the "listens" tab of a search result as a list of rows. newInstance stores the result JSON
 * as a string argument, and onCreate parses it back. Once the view exists, rows are added in a
 * fixed order: the "listen" mix, the "top_list" entries, the "playlist" entries, and a trailing
 * padding row. Taps on items are received but do nothing.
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

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.SearchRowAdapter;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.data.RowItem;
import com.ralrorix.android.interfaces.ItemClickListener;
import com.ralrorix.android.utils.FirebaseHelper;

import java.util.ArrayList;

import org.json.JSONObject;

import ralrorix.devotional.android.data.ListenMix;
import ralrorix.devotional.android.data.TopSearch;

/**
 * Search result listens.
 */
public class SearchListensFragment extends Fragment {

    private static final String TAG = SearchListensFragment.class.getSimpleName();
    Context mContext;
    RecyclerView rvToplist;
    JSONObject mRootObj;
    ArrayList<RowItem> mSearchRowItemList;
    SearchRowAdapter mSearchRowAdapter;

    /**
     * The JSON is stored as a string because a Bundle cannot hold a JSONObject directly. rootObj
     * must not be null, since toString is called on it.
     */
    public static Fragment newInstance(JSONObject rootObj) {
        SearchListensFragment fragment = new SearchListensFragment();
        Bundle args = new Bundle();
        args.putString("data", rootObj.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            try {
                // A missing or malformed argument is caught and leaves mRootObj null, so no rows
                // are built.
                mRootObj = new JSONObject(getArguments().getString("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_recycler_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initObjects(view);

        prepareObjects();

        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void initObjects(View view) {
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe);
        // Pull-to-refresh is turned off because the rows come only from the arguments.
        swipeRefreshLayout.setEnabled(false);
        rvToplist = view.findViewById(R.id.item_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        rvToplist.setHasFixedSize(true);
        rvToplist.setLayoutManager(layoutManager);
        mSearchRowItemList = new ArrayList<>();
        // This list shows no menu or discover rows, so new empty lists are passed to the adapter.
        mSearchRowAdapter = new SearchRowAdapter(mContext, mSearchRowItemList, new ArrayList<>(), new ArrayList<>(), rvToplist, mClickListener, TAG);
        rvToplist.setAdapter(mSearchRowAdapter);
    }

    private void prepareObjects() {
        // A single try block covers every section. An exception stops all later sections and the
        // padding row, while rows added before it stay. For example, a "top_list" that is not an
        // array leaves only the listen row and no playlist or padding row.
        try {
            if (mRootObj != null) {
                if (mRootObj.has("listen")) {
                    ListenMix mix = new GsonBuilder().create().fromJson(mRootObj.getJSONObject("listen").toString(), new TypeToken<ListenMix>() {
                    }.getType());
                    // The listen row is added whenever the key exists, with no check that the mix
                    // has content.
                    mSearchRowItemList.add(new RowItem(null, mix, RowItem.SEARCH_LISTEN_MIX));
                }
                if (mRootObj.has("top_list")) {
                    ArrayList<TopSearch> topLists = new GsonBuilder().create().fromJson(mRootObj.getJSONArray("top_list").toString(), new TypeToken<ArrayList<TopSearch>>() {
                    }.getType());
                    // Empty top lists and empty playlists get no row.
                    if (topLists.size() > 0) {
                        mSearchRowItemList.add(new RowItem(null, topLists, RowItem.SEARCH_TOP_LIST));
                    }
                }
                if (mRootObj.has("playlist")) {
                    ArrayList<Playlist> playlists = new GsonBuilder().create().fromJson(mRootObj.getJSONArray("playlist").toString(), new TypeToken<ArrayList<Playlist>>() {
                    }.getType());
                    if (playlists.size() > 0) {
                        mSearchRowItemList.add(new RowItem(null, playlists, RowItem.SEARCH_PLAYLISTS));
                    }
                }
                // Added only when the root object exists and no earlier section threw.
                mSearchRowItemList.add(new RowItem(RowItem.PADDING));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even after a failure, so any rows built before the error are still shown.
        mSearchRowAdapter.notifyDataSetChanged();
    }

    /**
     * The adapter needs a listener, but taps on this list have no effect.
     */
    private ItemClickListener mClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(String text) {
        }
    };
}
