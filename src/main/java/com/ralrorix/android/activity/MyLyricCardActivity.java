/*
 * Fetches the user's dedication lyric cards and shows them in a vertical RecyclerView. onCreate
 * finds the view, binds an adapter to mDedicationCard, and only then queues the request, because
 * the response handler notifies that adapter. Gson parses the response's "carddetail" array into
 * the same list object the adapter holds. Updating that list in place and then notifying the
 * adapter is what refreshes the screen.
 */
package com.ralrorix.android.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.DedicationLyricCardAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.MyRalrorixLyricCard;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Lists the user's dedication lyric cards from the my-Ralrorix "dedicationcard" service.
 */
public class MyLyricCardActivity extends BaseActivity {

    private final String TAG = MyLyricCardActivity.class.getSimpleName();

    private RecyclerView lyricsCardRV;
    /**
     * Shared by reference with the adapter. It is changed in place and never reassigned.
     */
    private ArrayList<MyRalrorixLyricCard> mDedicationCard = new ArrayList<>();

    private DedicationLyricCardAdapter dedicationCardAdapter;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_lyric_card;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initObjects();

        setCardAdapter();

        prepareObjects();
    }

    private void initObjects() {
        lyricsCardRV = findViewById(R.id.mRecyclerView_lyric_card);

    }

    private void setCardAdapter() {
        dedicationCardAdapter = new DedicationLyricCardAdapter(mContext, TAG, lyricsCardRV, mDedicationCard, 2, null,true);
        lyricsCardRV.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        lyricsCardRV.setAdapter(dedicationCardAdapter);
    }

    private void prepareObjects() {
        // With no network no request is sent and the list stays empty.
        if (MyMethod.isNetworkAvailable()) {
            VolleyRequest request = new VolleyRequest<>(ApiHelper.getMyRalrorixSvc(), JSONObject.class, true);
            request.putParam("svc", "dedicationcard");
            // The "ip" parameter carries the user's Ralrorix guid.
            request.putParam("ip", PreferenceManager.getRalrorixGuid());
            request.listener((Response.Listener<JSONObject>) this::processCardResponse);
            request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, false));
            RequestManager.getInstance().addToRequestQueue(request, "API_DEDICATION_DETAILS");
        }
    }


    private void processCardResponse(JSONObject obj) {
        if (obj != null) {
            try {
                // Cleared first so the list holds only the cards from this response.
                mDedicationCard.clear();
                String cardInfo = String.valueOf(obj.getJSONArray("carddetail"));
                Gson gson = new GsonBuilder().create();
                mDedicationCard.addAll(gson.fromJson(cardInfo, new TypeToken<ArrayList<MyRalrorixLyricCard>>() {
                }.getType()));
                dedicationCardAdapter.notifyDataSetChanged();
            } catch (Exception ex) {
                Logger.writeExceptionFile(ex);
                Helper.errorMessage(mContext);
            }
        }
    }


}
