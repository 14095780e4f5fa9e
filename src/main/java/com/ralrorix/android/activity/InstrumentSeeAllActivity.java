/*
 * Loads every instrument and shows them as a two-column grid of equally spaced InstrumentAdapter
 * tiles. It calls the same details endpoint as InstrumentActivity but leaves out the "instrument"
 * param. onCreate builds the grid in initObjects before getInstruments sends the request, because
 * the response handler writes to the adapter created there. The response's "data" array is parsed
 * into Artist objects and passed to the adapter. The loading dialog closes on success, on a parse
 * failure and on a network error. Pull-to-refresh is disabled, so the data loads only once per
 * onCreate.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.InstrumentAdapter;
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
import com.ralrorix.android.widget.RecyclerView.EqualSpacingItemDecoration;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * All instruments of the instrument radio, as image tiles (the For You stories row's "view more"
 * when it has no collection). A tile opens InstrumentActivity with the instrument's name.
 */
public class InstrumentSeeAllActivity extends BaseActivity {

    private static final String TAG = InstrumentSeeAllActivity.class.getSimpleName();
    /**
     * Instruments use the same Artist model as the artists listed in InstrumentActivity; the list
     * stays empty until the response arrives.
     */
    private ArrayList<Artist> mInstrumentList = new ArrayList<>();
    private InstrumentAdapter mInstrumentAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected int getContentViewId() {
        // Shares InstrumentActivity's layout, so the same swipe and item_recycler_view ids are
        // found below.
        return R.layout.activity_instrument;
    }

    @Override
    protected int getNavigationMenuItemId() {
        // Same navigation item as InstrumentActivity.
        return R.id.action_radio;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No super call and nothing inflated, so the toolbar shows no actions here.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede getInstruments, whose response handler calls setData on mInstrumentAdapter.
        initObjects();
        getInstruments();
        InterstitialAdHelper.showAdIfNecessary();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void initObjects() {
        setToolbarWithTitle(R.string.instruments, R.drawable.ic_back_arrow_small, false);
        baseToolbar.setNavigationOnClickListener(view -> onBackPressed());
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe);
        // Disabled because no refresh handler is set.
        swipeRefreshLayout.setEnabled(false);

        RecyclerView recyclerView = findViewById(R.id.item_recycler_view);
        // Two tiles per row.
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 2));
        // The spacing is R.dimen.margin_medium converted to pixels; the 2 passed here matches the
        // grid's two columns, so changing one means changing both.
        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(2, getResources().getDimensionPixelSize(R.dimen.margin_medium), true));
        mInstrumentAdapter = new InstrumentAdapter(mContext, mInstrumentList);
        recyclerView.setAdapter(mInstrumentAdapter);
    }

    private void getInstruments() {
        showLoadingDialog(true);
        // Unlike InstrumentActivity, this sends no "instrument" param.
        VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getInstrumentsDetails(), JSONObject.class, false);
        request.putParam("l", PreferenceManager.getSelectedLanguageCodes());
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        request.listener(response -> {
            // Closed before parsing so a parse failure cannot leave the dialog open.
            hideLoadingDialog();
            try {
                // A missing or non-array "data" throws and is handled by the catch; the TypeToken
                // supplies the generic list type to Gson.
                ArrayList<Artist> instruments = new GsonBuilder().create().fromJson(String.valueOf(response.getJSONArray("data")), new TypeToken<ArrayList<Artist>>() {
                }.getType());
                // A new list instance, so setData reports its rows as inserted.
                mInstrumentAdapter.setData(instruments);
            } catch (Exception e) {
                // The grid keeps whatever rows it already had and a generic error message is
                // shown.
                Logger.writeExceptionFile(e);
                Helper.errorMessage(mContext);
            }
        });
        request.errorListener(error -> {
            hideLoadingDialog();
            // Network failures go to the shared handler after the dialog is closed.
            VolleyErrorHandler.handle(mContext, request, error, true);
        });
        // The tag lets RequestManager.cancelRequest cancel this request by name.
        RequestManager.getInstance().addToRequestQueue(request, "API_INSTRUMENTS");
    }
}
