/*
 * Shows a three-column grid of artists fetched for the chosen onboarding menus, lets the user
 * toggle artists, and posts the chosen ones to the server. The menu choice comes from the stored
 * onboarding preference, falling back to the launching intent's extra, and is sent as the list
 * request's data parameter. Selection state lives in the adapter and is flipped by the click
 * listener here. A non-null save response marks onboarding done and opens HomeActivity.
 */
package com.ralrorix.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.ArtistAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.interfaces.OnBoardArtistsListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnBoardArtistActivity extends AppCompatActivity {

    private Context mContext;
    private static final String TAG = OnBoardArtistActivity.class.getSimpleName();
    private ArrayList<Artist> mDataList = new ArrayList<>();
    private ImageView btnClose;
    private ArtistAdapter mArtistAdapter;
    private Dialog mDialog;
    TextView tvSaveData;
    private String onBoardSelectMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_onboard_artists);
        // The stored preference takes priority over the intent extra; if both are missing,
        // onBoardSelectMenu is still null when prepareObject sends it.
        if (!TextUtils.isEmpty(PreferenceManager.getOnBoardPref())){
            onBoardSelectMenu = PreferenceManager.getOnBoardPref();
            }else if (getIntent() != null) {
                onBoardSelectMenu = getIntent().getStringExtra("onboardSelectedMenu");
            }
        // Order matters: the adapter must exist before a list response calls notifyDataSetChanged,
        // and mDialog must exist before prepareObject shows it.
        initObject();
        prepareLoadingDialog();
        prepareObject();

        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void initObject() {

        RecyclerView rvOnBoardArtist = findViewById(R.id.onboard_artists_rv);
        tvSaveData  = findViewById(R.id.save_boarding);
        btnClose  = findViewById(R.id.img_back);
        btnClose.setOnClickListener(v -> finish());
        rvOnBoardArtist.setLayoutManager(new GridLayoutManager(mContext, 3,
                RecyclerView.VERTICAL, false));
        // The adapter is bound to mDataList itself, so processResponse refills that same list
        // rather than creating a new one.
        mArtistAdapter = new ArtistAdapter(mContext, getClass().getSimpleName(), mDataList, mOnBoardArtistsListener);
        rvOnBoardArtist.setAdapter(mArtistAdapter);
        tvSaveData.setOnClickListener(view -> {
            // Saving needs at least one selected artist; with none, only a toast is shown and no
            // request is made.
            if (mArtistAdapter.getSelectedItems().size() ==0){
                ToastHelper.showShort(mContext, "Please select atleast one artist");
            }else {
                ArrayList<Artist> artistArrayList = mArtistAdapter.getSelectedItems();
                Gson gson = new Gson();
                // The TypeToken keeps the element type, so the selection becomes a JSON array
                // string such as [{...},{...}] for the data parameter.
                String jsonArray = gson.toJson(artistArrayList,   new TypeToken<ArrayList<Artist>>(){}.getType());
                saveOnBoarding(jsonArray);

            }
        });
    }

    private void prepareLoadingDialog() {
        mDialog = new Dialog(OnBoardArtistActivity.this, R.style.AppTheme_Dialog_Transparent);
        mDialog.setContentView(R.layout.dialog_loader);
    }

    private void prepareObject(){
        // Without network nothing is requested and the loader is never shown, so the grid stays
        // empty.
        if (MyMethod.isNetworkAvailable()) {
            showLoadingDialog();
            VolleyRequest<JSONArray> request = new VolleyRequest<>(ApiHelper.getOnBoardArtistsList(), JSONArray.class,false);
            request.putParam("data", onBoardSelectMenu);
            request.putParam("l", PreferenceManager.getSelectedLanguageCodes());
            request.putParam("ip", PreferenceManager.getRalrorixGuid());
            // The loader was shown before queuing, so the error path must hide it as well.
            request.errorListener(error -> {
                hideLoadingDialog();
                VolleyErrorHandler.handle(mContext, request, error, true);
            });
            request.listener(this::processResponse);
            RequestManager.getInstance().addToRequestQueue(request, "API_ON_BOARD_ARTISTS_LIST");
        }
    }
    private void saveOnBoarding(String val) {
        if (MyMethod.isNetworkAvailable()) {
            // No loader is shown for the save; a failure is reported only through
            // VolleyErrorHandler.
            VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getOnBoardSaveArtistList(), JSONObject.class,true);
            request.putParam("ip", PreferenceManager.getRalrorixGuid());
            request.putParam("data", val);
            request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
            request.listener(this::processSaveResponse);
            RequestManager.getInstance().addToRequestQueue(request, "API_SAVE_ON_BOARD_ARTISTS");
        }
    }


    /**
     * Toggles the adapter's selection flag for the tapped position, reading a missing entry as
     * false, then redraws only that cell; tapping position 4 twice sets it true and then back to
     * false.
     */
    private final OnBoardArtistsListener mOnBoardArtistsListener = (view, position) -> {
        if (mArtistAdapter.mSelectedArtists.get(position, false)){
            mArtistAdapter.mSelectedArtists.put(position, false);
        }else {
            mArtistAdapter.mSelectedArtists.put(position, true);
        }
        mArtistAdapter.notifyItemChanged(position);
    };

    public void showLoadingDialog() {
        mDialog.show();
    }

    private void processSaveResponse(JSONObject response){
        if (response!=null){
            Logger.t("RESPONSE", response);
            ToastHelper.showShort(mContext, "Welcome aboard!!!");
            // Records onboarding state 1 and finishes this screen before launching HomeActivity; a
            // null response does none of this and leaves the user here.
            PreferenceManager.setOnBoardState(1);
            finish();
            IntentHelper.launch(OnBoardArtistActivity.this, HomeActivity.class);

        }

    }


    private void processResponse(JSONArray response){

        // The loader is dismissed before parsing, so a parse failure or null response still removes it.
        hideLoadingDialog();
        if (response != null) {
            try {
                Type listType = new TypeToken<ArrayList<Artist>>() {}.getType();
                // Clearing first makes a repeated load replace the shown list instead of appending
                // to it.
                mDataList.clear();
                mDataList.addAll(new Gson().fromJson(response.toString(), listType));
                mArtistAdapter.notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void hideLoadingDialog() {
        mDialog.dismiss();
    }

}
