/*
 * Shows one talk collection: it reads the collection id from the launching intent, fetches the
 * collection's name, subtitle and episodes 50 at a time, and lists the episodes in a vertical
 * RecyclerView. onCreate builds the views through initObject, and initObject starts the first
 * request. Each response either replaces the list (first page) or appends to it (later pages),
 * then re-registers the adapter's load-more listener, which schedules the next page after a short
 * delay. startVal holds the offset of the last requested page and is shared between that listener
 * and getData.
 */
package com.ralrorix.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.EpisodeAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Episode;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.TimeStampUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

public class TalkStoriesActivity extends BaseActivity {

    private RecyclerView mRecylerview;
    private EpisodeAdapter adapter;
    ArrayList<Episode> episodeList = new ArrayList<>();
    /**
     * Set from the intent's "id" extra, which may be null; TextUtils.isEmpty in getData treats
     * null and empty alike, and in either case no request or loading dialog happens.
     */
    private String collectionId = "";
    private TextView collectionTitle;
    private TextView collectionSubTitle;
    /**
     * Offset of the most recently requested page, advanced by size in the load-more listener; size
     * should match the "size" parameter that getData sends as a fixed "50".
     */
    private int startVal = 0;
    private int size = 50;
    private Handler handler;

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null){
            collectionId = getIntent().getStringExtra("id");
        }
        handler=new Handler();
        initObject();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_talk_stories;
    }

    private void initObject() {
        TextView title = findViewById(R.id.tv_program_title);
        ImageView btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(v -> onBackPressed());
        collectionTitle = findViewById(R.id.collection_title);
        collectionSubTitle = findViewById(R.id.collection_sub_title);
        mRecylerview = findViewById(R.id.talk_stories_rv);
        mRecylerview.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        adapter = new EpisodeAdapter(mContext, episodeList, 3, mRecylerview,true, TalkStoriesActivity.class.getSimpleName());
        mRecylerview.setAdapter(adapter);
        getData(false, startVal);
    }

    private void getData(boolean shouldLoadMore, int from) {
        if(TextUtils.isEmpty(collectionId)){
            return;
        }
        // Only the first page shows the loading dialog, and handleEpisodeResponse hides it once a
        // non-null response arrives.
        if (!shouldLoadMore){
            showLoadingDialog(true);
        }
        final VolleyRequest<JSONObject> request = new VolleyRequest<>(Request.Method.GET, ApiHelper.getTalkCollection(), JSONObject.class, true);
        request.putParam("id", collectionId);
        request.putParam("size", "50");
        request.putParam("from", from + "");
        // A fresh timestamp on every call makes each request's parameters differ even when id,
        // size and from repeat.
        request.putParam("rnd", TimeStampUtils.getCurrentTimeMillis());
        request.errorListener((VolleyError error) -> VolleyErrorHandler.handle(mContext, request, error, true));
        request.listener((JSONObject object) ->
                processResponse(object, shouldLoadMore));

        RequestManager.getInstance().addToRequestQueue(request, "API_COLLECTION_LIST");

    }

    private void processResponse(JSONObject object, boolean shouldLoadMore) {
        handleEpisodeResponse(object, shouldLoadMore);
    }

    private void handleEpisodeResponse(JSONObject object, boolean shouldLoadMore) {
        if (object != null) {
            Type type = new TypeToken<ArrayList<Episode>>(){}.getType();
            hideLoadingDialog();
            try {
                collectionTitle.setText(object.optString("name"));
                collectionSubTitle.setText(object.optString("subtitle"));
                if (shouldLoadMore) {
                    // The last entry is dropped before a later page is appended; on an empty list
                    // remove(-1) throws, the catch below logs it, and that page is not applied.
                    episodeList.remove(episodeList.size() - 1);
                    Gson gson = new GsonBuilder().create();
                    ArrayList<Episode> returnList = gson.fromJson(String.valueOf(object.getJSONArray("episodes")),
                            new TypeToken<ArrayList<Episode>>() {
                            }.getType());
                    episodeList.addAll(returnList);
                    adapter.notifyDataSetChanged();
                } else {
                    Gson gson = new GsonBuilder().create();
                    // The first page replaces the list object, so setData hands the new list to
                    // the adapter; later pages append to this same object.
                    episodeList = gson.fromJson(String.valueOf(object.getJSONArray("episodes")), type);
                    adapter.setData(episodeList);
                }
                // Each successful response clears the adapter's loading state and registers a
                // fresh load-more listener.
                adapter.setLoaded();
                attachLoadMoreListener();
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }

        }
    }

    private void attachLoadMoreListener() {
        adapter.setOnLoadMoreListener(() -> {
                handler.postDelayed(() -> {
                    // Example: after a first page of 50, 50 > 0 so from becomes 50; a second page
                    // bringing the list to 80 gives 80 > 50, so from becomes 100; a later trigger
                    // with 80 entries fails 80 > 100 and sends nothing.
                    if(episodeList.size() > startVal) {
                        startVal = startVal + size;
                        getData(true, startVal);
                    }
                }, 500);
        });
    }

}
