/*
 * Lists one of the user's collections in a two-column grid: own playlists, favourite playlists,
 * albums or artists, or cards, chosen by the "type" extra. That string picks both the svc
 * parameter in getData and the JSON key and element type parsed in processResponse. A type
 * matching none of the five cases sends no svc and adds nothing. Pages of 16 come from one
 * endpoint: prepareObjects fetches the first and a LazyScroll listener asks for more while
 * scrolling. initObjects must run first because the listener needs mLayoutManager.
 */
package com.ralrorix.android.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.AttachmentAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.data.MyRalrorixLyricCard;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.LazyScroll;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.widget.RecyclerView.EqualSpacingItemDecoration;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

public class AttachmentActivity extends AppCompatActivity {

    /**
     * Shared with the adapter and holds mixed element types (playlists, albums, artists or cards).
     * Pages are only appended; it is never cleared.
     */
    ArrayList<Object> mArrayList = new ArrayList<>();
    AttachmentAdapter mAttachmentAdapter;
    RecyclerView recyclerView;

    // Pagination
    private LazyScroll listener;
    private GridLayoutManager mLayoutManager;

    private String attachmentType;
    private Toolbar baseToolbar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachment);
        initObjects();
        prepareObjects();
    }

    void initObjects() {
        recyclerView = findViewById(R.id.recycler_view);
        mAttachmentAdapter = new AttachmentAdapter(this, mArrayList);
        mLayoutManager = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(2,
                getResources().getDimensionPixelSize(R.dimen.margin_small), true));
        recyclerView.setAdapter(mAttachmentAdapter);
    }

    void prepareObjects() {
        attachmentType = getIntent().getStringExtra("type");
        // The type string doubles as the toolbar title.
        setToolbarWithTitle(attachmentType, R.drawable.ic_back_arrow_small);

        listener = new LazyScroll(this, mLayoutManager, 0) {
            @Override
            public void onLoadMore(final int currentPage) {
                // The next page is requested only when the list holds n*16 items, n full pages.
                // The server counts pages from 1 (p=0 is page 1 too), so it is page n+1: 16 items
                // ask for page 2 and 32 for page 3.
                if ((currentPage * 16) == mArrayList.size()) {
                    Logger.t("HasMore", true);
                    getData(currentPage + 1);
                } else {
                    Logger.t("HasMore", false);
                }
            }
        };

        // Starts with p=0. The flag is set to mark a request in flight, and processResponse clears
        // it after success or a parse failure.
        getData(0);
        listener.setLoading(true);
        recyclerView.addOnScrollListener(listener);
    }

    /**
     * The action bar's own title ends up hidden by the second call, so the text shown comes from
     * the toolbar's setTitle. The up arrow uses the given icon and calls onBackPressed.
     */
    public void setToolbarWithTitle(final String toolbarTitle, final int toolbarIcon) {
        baseToolbar = findViewById(R.id.toolbar);
        if (baseToolbar != null) {
            setSupportActionBar(baseToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(toolbarIcon);
                baseToolbar.setTitle(toolbarTitle);
            }
            baseToolbar.setNavigationOnClickListener(v -> onBackPressed());
        }
    }

    /**
     * Sends the user guid as ip, the display language, the page number and a fixed page size of
     * 16. The request tag adds the upper-cased type, e.g. "API_SHARE_MY CARDS".
     */
    private void getData(int page) {
        VolleyRequest request = new VolleyRequest<>(ApiHelper.getMyRalrorixSvc(), JSONObject.class, true);
        request.putParam("ip", PreferenceManager.getRalrorixGuid());
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        request.putParam("p", String.valueOf(page));
        request.putParam("c", String.valueOf(16));

        switch (attachmentType) {
            case "My Playlist":
                request.putParam("svc", "playlists");
                break;
            case "Fav Playlist":
                request.putParam("svc", "favPL");
                break;
            case "Fav Album":
                request.putParam("svc", "favAlbums");
                break;
            case "Fav Artist":
                request.putParam("svc", "favArtists");
                break;
            case "My Cards":
                request.putParam("svc", "dedicationcard");
                break;
        }
        request.listener((Response.Listener<JSONObject>) response -> {
            processResponse(response);
        });
        request.errorListener(error -> {
            VolleyErrorHandler.handle(AttachmentActivity.this, request, error, true);
        });
        RequestManager.getInstance().addToRequestQueue(request, "API_SHARE_" + attachmentType.toUpperCase());
    }

    /**
     * Any exception, such as a missing key or malformed JSON, adds nothing, clears the loading
     * flag and is written to the exception file. Cards are read from "carddetail", though the
     * request asked for "dedicationcard".
     */
    private void processResponse(JSONObject object) {
        try {
            switch (attachmentType) {
                case "My Playlist":
                    // Only own playlists use the custom PlayListArrayDeserializer; the other types
                    // use Gson's default mapping.
                    Type listType = new TypeToken<ArrayList<Playlist>>() {
                    }.getType();
                    Gson gson = new GsonBuilder().
                            registerTypeAdapter(listType, new Playlist.PlayListArrayDeserializer()).create();
                    mArrayList.addAll(gson.fromJson(object.getJSONArray("playlists").toString(), listType));
                    break;
                case "Fav Playlist":
                    mArrayList.addAll(new Gson().fromJson(object.getJSONArray("favPL").toString(),
                            new TypeToken<ArrayList<Playlist>>() {
                            }.getType()));
                    break;
                case "Fav Album":
                    mArrayList.addAll(new Gson().fromJson(object.getJSONArray("favAlbums").toString(),
                            new TypeToken<ArrayList<Album>>() {
                            }.getType()));
                    break;
                case "Fav Artist":
                    mArrayList.addAll(new Gson().fromJson(object.getJSONArray("favArtists").toString(),
                            new TypeToken<ArrayList<Artist>>() {
                            }.getType()));
                    break;
                case "My Cards":
                    mArrayList.addAll(new Gson().fromJson(object.getJSONArray("carddetail").toString(),
                            new TypeToken<ArrayList<MyRalrorixLyricCard>>() {
                            }.getType()));
                    break;
            }

            mAttachmentAdapter.notifyDataSetChanged();
            listener.setLoading(false);
        } catch (Exception e) {
            listener.setLoading(false);
            Logger.writeExceptionFile(e);
        }
    }
}
