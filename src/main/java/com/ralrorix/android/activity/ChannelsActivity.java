/*
 * Shows the user a grid of content-language channels and a grid of display languages, loaded from
 * the server, and saves the user's picks. onCreate first finds the views and attaches the continue
 * handler, then starts the network request, then builds the adapters over mLangList and
 * mDispLangList; the response later refills those same lists and notifies the adapters. On
 * continue, the picks are written to PreferenceManager, reported as events and tags, and, when
 * online, sent to the server while the local inbox is cleared and reloaded in the background.
 */
package com.ralrorix.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.SelectChannelAdapter;
import com.ralrorix.android.adapter.SelectDisplayLanguageAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Language;
import com.ralrorix.android.db.InboxDbHelper;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChannelsActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ChannelsActivity.class.getSimpleName();
    TextView languageContinueButton;
    private SelectChannelAdapter mSelectChannelAdapter;
    private SelectDisplayLanguageAdapter mSelectDisplayAdapter;
    private RecyclerView recycleViewChannel, recycleDpViewChannel;
    private ArrayList<String> selectedLanguages;
    String selectedDispLanguages;
    /**
     * Owned by this activity and shared by reference with SelectChannelAdapter, so the response
     * handler must mutate this instance rather than replace it, or the adapter would keep showing
     * the old list.
     */
    private ArrayList<Language> mLangList = new ArrayList();
    private ArrayList<Language> mDispLangList = new ArrayList();
    private String mDisplayLanguage = "";

    @Override
    protected int getContentViewId() {
        return R.layout.activity_select_language;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                supportFinishAfterTransition();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        initObjects();
        getLanguageDetail();

        prepareObjects();

        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored display language code so the resources of this
        // screen load in that language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    void initObjects() {

        setToolbarWithTitle(R.string.channels, R.drawable.ic_back_arrow_small, false);

        baseToolbar.setNavigationOnClickListener(view -> ChannelsActivity.super.onBackPressed());

        // When no preferred language is stored yet, the continue button is made visible; otherwise
        // this activity is registered as its click listener.
        if (TextUtils.isEmpty(PreferenceManager.getPreferredLanguageCode())) {
            findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btn_cancel).setOnClickListener(this);
        }

        recycleViewChannel = findViewById(R.id.recycle_view_channel);
        recycleDpViewChannel = findViewById(R.id.recycle_view_dp_channel);
        languageContinueButton = findViewById(R.id.btn_cancel);

        // Attaches the continue handler now; the handler reads the adapters only when tapped, so
        // they can still be null at this point.
        languageSelector();
    }

    private void getLanguageDetail() {


        // The response listener below touches the adapters built in prepareObjects; Volley posts
        // responses to the main thread, so delivery cannot happen before onCreate returns.
        VolleyRequest<JSONObject> request = new VolleyRequest(Request.Method.GET, ApiHelper.getLanguageDetail(), JSONObject.class, false);

        request.listener((Response.Listener<JSONObject>) response -> {
            try {
                mLangList.clear();
                mDispLangList.clear();
                // If the "channels" or "fonts" key is missing, optJSONArray returns null and
                // toString throws; the catch swallows it, leaving the cleared lists empty and the
                // adapters not notified.
                mLangList.addAll(new Gson().fromJson(response.optJSONArray("channels").toString(), new TypeToken<ArrayList<Language>>() {
                }.getType()));
                // Publishes the full channel list to FavoritesHelper before the display languages
                // are parsed, so it is set even if the "fonts" parse fails.
                FavoritesHelper.setAllChannelsList(mLangList);
                mDispLangList.addAll(new Gson().fromJson(response.optJSONArray("fonts").toString(), new TypeToken<ArrayList<Language>>() {
                }.getType()));

                mSelectChannelAdapter.notifyDataSetChanged();
                mSelectDisplayAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        request.errorListener(error -> {
            VolleyErrorHandler.handle(mContext, request, error, false);
        });

        RequestManager.getInstance().addToRequestQueue(request, "API_LANGUAGE_LIST");
    }

    private void languageSelector() {
        languageContinueButton.setOnClickListener(v -> {
            selectedLanguages = mSelectChannelAdapter.getSelectedItems();

            // Falls back to "en" when no display language is selected.
            if (!TextUtils.isEmpty(mSelectDisplayAdapter.getSelectedDisplayItems())) {
                selectedDispLanguages = mSelectDisplayAdapter.getSelectedDisplayItems();
            } else {
                selectedDispLanguages = "en";
            }
            Logger.d("selectedLanguages", selectedLanguages);

            // An empty selection saves nothing and only shows a toast.
            if (selectedLanguages.size() != 0) {
                StringBuilder builder = new StringBuilder();

                // Joins the codes with commas and stores the first one as the preferred language;
                // for ["hi","ta"] this gives "hi,ta" with "hi" preferred.
                for (int i = 0; i < selectedLanguages.size(); i++) {
                    if (i != 0) {
                        builder.append(",");
                    } else {
                        PreferenceManager.storePreferredLanguage(selectedLanguages.get(0));
                    }
                    // Tags each selected code with "1" only when it equals mDisplayLanguage
                    // ignoring case, otherwise "0".
                    MyMethod.sendTagToOS(selectedLanguages.get(i), selectedLanguages.get(i).equalsIgnoreCase(mDisplayLanguage) ? "1" : "0");
                    builder.append(selectedLanguages.get(i));
                }

                String channelString = builder.toString();
                PreferenceManager.setSelectedLanguages(channelString);
                PreferenceManager.setDisplayLanguageCode(selectedDispLanguages);

                EventHelper.eventLanguageSelected(Helper.convertLanguageToCode(channelString));
                EventHelper.eventDisplayLanguageSelected(selectedDispLanguages);
                FirebaseHelper.setUserProperty("FU_channel", channelString);

                // Offline, the choices stay stored locally only; nothing is sent to the server and
                // the inbox is left as it is.
                if (MyMethod.isNetworkAvailable()) {
                    Helper.sendUserLangPreference(ChannelsActivity.this);

                    // Reads back the preferred code stored in the loop above, so it is the first
                    // selected language.
                    MyMethod.sendTagToOS("Channel", PreferenceManager.getPreferredLanguageCode());

                    // Clear the stored notifications and reload the inbox for the new language selection
                    @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {

                            new InboxDbHelper().deleteAllNotifications();
                            Logger.d("ChannelActivity", "getInboxMessageList");
                            Helper.getInboxMessageList(App.getInstance());
                            return null;
                        }
                    };
                    // Runs on the thread pool executor, so the database wipe and inbox reload stay
                    // off the main thread and do not wait behind other serial AsyncTasks.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            } else {
                ToastHelper.showShort(ChannelsActivity.this, "Select atleast one language");
            }

        });
    }

    /**
     * Both grids use three columns and are backed by the lists that getLanguageDetail fills.
     */
    void prepareObjects() {
        mSelectChannelAdapter = new SelectChannelAdapter(this, mLangList);
        recycleViewChannel.setLayoutManager(new GridLayoutManager(ChannelsActivity.this, 3));
        recycleViewChannel.setAdapter(mSelectChannelAdapter);

        mSelectDisplayAdapter = new SelectDisplayLanguageAdapter(this, mDispLangList);
        recycleDpViewChannel.setLayoutManager(new GridLayoutManager(ChannelsActivity.this, 3, GridLayoutManager.VERTICAL, false));
        recycleDpViewChannel.setAdapter(mSelectDisplayAdapter);
    }
}
