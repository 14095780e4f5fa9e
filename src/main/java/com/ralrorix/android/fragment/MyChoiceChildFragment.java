/*
 * Loads songs for one tab of a smart playlist picker and shows them as checkable rows. onCreate
 * reads the tab index, and onViewCreated builds the list and adapter over mSongList and then
 * starts getSongs. The response replaces that list's contents in place. The checked state is not
 * kept here, because the adapter is pointed at the host activity's selectedSongs.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.ManageMyPlaylistActivity;
import com.ralrorix.android.adapter.SongRowEditableAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One tab of the "my choice" smart playlist step (SmartPlMyChoiceFragment): "tabPos" 0 lists the
 * trending songs, 1 the user's recent plays and 2 the songs the user liked, each with checkboxes
 * over the host activity's selection.
 */
public class MyChoiceChildFragment extends Fragment {

    private static final String TAG = MyChoiceChildFragment.class.getSimpleName();
    private ManageMyPlaylistActivity mContext;
    /**
     * Stays 0, the trending tab, when there are no arguments or no "tabPos" entry.
     */
    private int tabPos = 0;
    private RecyclerView mRecyclerView;
    private SongRowEditableAdapter mSongRowAdapter;
    private ArrayList<Song> mSongList = new ArrayList<>();

    public MyChoiceChildFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The selection lives in the host, so the host must be a ManageMyPlaylistActivity.
        mContext = (ManageMyPlaylistActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tabPos = getArguments().getInt("tabPos", 0);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_recycler_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((SwipeRefreshLayout) view.findViewById(R.id.swipe)).setEnabled(false);
        mRecyclerView = view.findViewById(R.id.item_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        mSongRowAdapter = new SongRowEditableAdapter(mContext, mSongList, mRecyclerView);
        mSongRowAdapter.setShowAlbumArt(true);
        mSongRowAdapter.setShowCheckBox(true);
        // Ticks here and on the other tabs land in the same selection that the save button reads.
        mSongRowAdapter.setSelectedSongs(mContext.selectedSongs);
        mRecyclerView.setAdapter(mSongRowAdapter);
        // Without a network the request is not sent and the list stays empty. Nothing in this
        // class retries it later.
        if (MyMethod.isNetworkAvailable()) {
            getSongs();
        }
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void getSongs() {
        VolleyRequest<JSONObject> request;
        // Names both the JSON array read from the response and the request tag. For example, tab 1
        // gives "recentplays" and the tag "API_MY_CHOICE_RECENTPLAYS", and tab 0 gives "tracks".
        // It is assigned exactly once on each branch, so the lambda below can still capture it.
        String listKey;
        if (tabPos == 0) {
            request = new VolleyRequest<>(ApiHelper.getTrendingDetailsAPI(), JSONObject.class, true);
            request.putParam("l", PreferenceManager.getSelectedLanguageCodes());
            request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
            request.putParam("userip", PreferenceManager.getPublicIPAddress());
            request.putParam("country", PreferenceManager.getUserCountryCode());
            // Both branches send the same "c" and "p" values; the branches differ in endpoint and
            // in the user and service parameters.
            request.putParam("c", "50");
            request.putParam("p", "1");
            listKey = "tracks";
        } else {
            // Recent plays and liked songs come from the My Ralrorix service, as on its tabs.
            request = new VolleyRequest<>(ApiHelper.getMyRalrorixSvc(), JSONObject.class, true);
            request.putParam("ip", PreferenceManager.getRalrorixGuid());
            request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
            request.putParam("userip", PreferenceManager.getPublicIPAddress());
            request.putParam("country", PreferenceManager.getUserCountryCode());
            request.putParam("c", "50");
            request.putParam("p", "1");
            // Any tab other than 0 and 1, not only 2, asks for "mylikes".
            listKey = tabPos == 1 ? "recentplays" : "mylikes";
            request.putParam("svc", listKey);
        }
        request.listener(response -> {
            try {
                // A missing key or a malformed array throws here and is only logged, which leaves
                // the previous songs in place.
                ArrayList<Song> songs = new GsonBuilder().create().fromJson(String.valueOf(response.getJSONArray(listKey)), new TypeToken<ArrayList<Song>>() {
                }.getType());
                // Refilled in place because the adapter holds this same list object.
                mSongList.clear();
                mSongList.addAll(songs);
                mSongRowAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
        });
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
        RequestManager.getInstance().addToRequestQueue(request, "API_MY_CHOICE_" + listKey.toUpperCase());
    }
}
