/*
 * Loads and lists the artists for the single instrument named in the launching intent. onCreate
 * reads that name, then initObjects uses it as the toolbar title and creates the vertical list
 * with its adapter. getInstrumentArtists then posts a request carrying the language codes and the
 * name. Its response's "data" array is parsed with Gson into Artist objects and passed to the
 * adapter. A loading dialog is open from the moment the request is made until either the response
 * or the error listener runs. Pull-to-refresh is disabled, so the list is loaded only once per
 * onCreate.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The instrumentalists of one instrument, whose name comes in the "id" extra (InstrumentAdapter).
 * A row plays the artist's radio; its heart adds the artist to the favourites.
 */
public class InstrumentActivity extends BaseActivity {

    private static final String TAG = InstrumentActivity.class.getSimpleName();
    /**
     * Stays empty when the intent or its "id" extra is missing; the title is then blank and the
     * request sends an empty instrument.
     */
    private String instrumentName = "";
    /**
     * Starts empty, so the list has no rows until the response arrives.
     */
    private ArrayList<Artist> mArtistList = new ArrayList<>();
    private InstrumentsAdapter mInstrumentsAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_instrument;
    }

    @Override
    protected int getNavigationMenuItemId() {
        // Same item as InstrumentSeeAllActivity, so both screens return the same navigation menu
        // item.
        return R.id.action_radio;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Does not call super and inflates nothing, so this screen adds no toolbar actions.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checking the extra for null first keeps a missing extra from replacing the "" default
        // with null.
        if (getIntent() != null && getIntent().getStringExtra("id") != null) {
            instrumentName = getIntent().getStringExtra("id");
        }
        // Runs before the request so the title uses instrumentName and the adapter exists before
        // the response calls setData.
        initObjects();
        getInstrumentArtists();
        InterstitialAdHelper.showAdIfNecessary();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void initObjects() {
        setToolbarWithTitle(instrumentName, R.drawable.ic_back_arrow_small);
        baseToolbar.setNavigationOnClickListener(view -> onBackPressed());
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe);
        // Disabled because no refresh handler is set; the only load is the one in onCreate.
        swipeRefreshLayout.setEnabled(false);

        RecyclerView recyclerView = findViewById(R.id.item_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        mInstrumentsAdapter = new InstrumentsAdapter(mContext, mArtistList);
        recyclerView.setAdapter(mInstrumentsAdapter);
    }

    private void getInstrumentArtists() {
        showLoadingDialog(true);
        VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getInstrumentsDetails(), JSONObject.class, false);
        // "l" carries the selected content language codes and "lutf" the display language; the
        // "instrument" param is what sets this request apart from InstrumentSeeAllActivity's.
        request.putParam("l", PreferenceManager.getSelectedLanguageCodes());
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        request.putParam("instrument", instrumentName);
        request.listener(response -> {
            // Hidden before parsing, so the dialog closes even when parsing throws.
            hideLoadingDialog();
            try {
                // getJSONArray throws when "data" is missing or not an array, which lands in the
                // catch; the anonymous TypeToken gives Gson the generic ArrayList<Artist> type.
                ArrayList<Artist> artists = new GsonBuilder().create().fromJson(String.valueOf(response.getJSONArray("data")), new TypeToken<ArrayList<Artist>>() {
                }.getType());
                // A new list instance, so setData reports its rows as inserted.
                mInstrumentsAdapter.setData(artists);
            } catch (Exception e) {
                // On a parse failure the adapter keeps its current rows and a generic error is
                // shown.
                Logger.writeExceptionFile(e);
                Helper.errorMessage(mContext);
            }
        });
        request.errorListener(error -> {
            hideLoadingDialog();
            VolleyErrorHandler.handle(mContext, request, error, true);
        });
        // The tag lets RequestManager.cancelRequest cancel this request by name.
        RequestManager.getInstance().addToRequestQueue(request, "API_INSTRUMENT_ARTISTS");
    }
}
