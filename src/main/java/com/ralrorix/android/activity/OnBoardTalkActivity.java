/*
 * Runs the chat onboarding screen, where the user picks languages and topics. onCreate finds the
 * two grids and then fetches the language and category lists from the server. loadData fills the
 * grids when the fetch returns. Each language change from the channel adapter narrows the category
 * grid to that language's categories. Continue checks that at least one language and three topics
 * are picked, stores the choice on the server and in preferences, and then opens HomeActivity.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.TalkOnBoardCategoryAdapter;
import com.ralrorix.android.adapter.TalkOnBoardChannelAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.TalkOnBoard;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;

public class OnBoardTalkActivity extends BaseActivity implements TalkOnBoardChannelAdapter.OnItemChangedListener {

    private static final String TAG = OnBoardTalkActivity.class.getSimpleName();
    /**
     * Set to the activity itself in the constructor, so the lambdas below can pass it to the toast
     * and error helpers.
     */
    private Context mContext;
    private RecyclerView mCategoryRecyclerView;

    /**
     * mCatList is what the category grid shows. mBaseCatList keeps the full server category list
     * so filtering can rebuild mCatList from it. mSelectedCatList is scratch space for that
     * filtering.
     */
    private ArrayList<TalkOnBoard> mLangList = new ArrayList<>();
    private ArrayList<TalkOnBoard> mCatList = new ArrayList<>();
    private ArrayList<TalkOnBoard> mBaseCatList = new ArrayList<>();
    private ArrayList<TalkOnBoard> mSelectedCatList = new ArrayList<>();
    private RecyclerView mLangRecyclerView;
    private TalkOnBoardChannelAdapter mTalkOnBoardAdapter;
    private TalkOnBoardCategoryAdapter mTalkOnBoardCategoryAdapter;


    public OnBoardTalkActivity() {
        mContext = this;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_talk_onboard;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored display language code so this screen uses that
        // language for its resources.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initObjects();
        // Must run after initObjects, because the response callback ends in loadData, which uses
        // the two RecyclerViews found there.
        getOnBoardData();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }


    private void initObjects() {
        mLangRecyclerView = findViewById(R.id.choose_lang_recycler_view);
        mCategoryRecyclerView = findViewById(R.id.talk_board_recycler_view);

        findViewById(R.id.tv_continue).setOnClickListener(view -> {
            sendOnBoardDataToServer();
        });
    }

    private void parseData(String response) {
        // Any non-null body from the preference request counts as success; its contents are not
        // read.
        if (response != null) {
            // This homepage-list request is never queued. It is built only so its cache key can be
            // passed to clearCache, which drops any cached homepage list before HomeActivity is
            // started.
            VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getTalkHomepageList(),
                    JSONObject.class, false);
            request.putParam("user_id", PreferenceManager.getRalrorixGuid());
            request.putParam("device_id", Helper.getDeviceMac());
            request.putParam("v", "1");
            RequestManager.getInstance().clearCache(request.getCacheKey());
            IntentHelper.launchStandAlone(mContext, HomeActivity.class);
        }
    }

    private void getOnBoardData() {
        VolleyRequest<JSONObject> mVolleyRequest = new VolleyRequest<>(ApiHelper.getTalkOnBoard(),
                JSONObject.class, true);
        mVolleyRequest.listener(response -> {
            // The server's current preferences, or the defaults "en" and "5" when absent, are
            // written before the lists are parsed.
            PreferenceManager.setTalkSelectedLanguageCodes(response.optString("lang_pref", "en"));
            PreferenceManager.setTalkCategoryPref(response.optString("cat_pref", "5"));
            mLangList.clear();
            mCatList.clear();
            mBaseCatList.clear();

            Gson gson = new Gson();

            mLangList.addAll(gson.fromJson(response.optJSONArray("lang_list").toString(),
                    new TypeToken<ArrayList<TalkOnBoard>>() {
                    }.getType()));

            mCatList.addAll(gson.fromJson(response.optJSONArray("category").toString(),
                    new TypeToken<ArrayList<TalkOnBoard>>() {
                    }.getType()));

            // Keeps an unfiltered copy, because OnLanguageChanged later clears and refills
            // mCatList from this list.
            mBaseCatList.addAll(mCatList);

            loadData();
        });
        mVolleyRequest.errorListener(error -> {
            VolleyErrorHandler.handle(mContext, mVolleyRequest, error, true);
        });
        RequestManager.getInstance().addToRequestQueue(mVolleyRequest, "API_TALK_ONBOARD");
    }

    private void loadData() {

        // Every language whose code is "en", ignoring case, starts out selected, so the grid opens
        // with English chosen.
        for (int i = 0; i < mLangList.size(); i++) {
            if (mLangList.get(i).getLang().equalsIgnoreCase("en")) {
                mLangList.get(i).setSelected(true);
            }
        }
        // Passing this as the listener routes language taps back to OnLanguageChanged.
        mTalkOnBoardAdapter = new TalkOnBoardChannelAdapter(this, mLangList, this);
        mLangRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mLangRecyclerView.setAdapter(mTalkOnBoardAdapter);
        mTalkOnBoardAdapter.notifyDataSetChanged();

        // The adapter gets the mCatList instance itself. OnLanguageChanged edits that same list in
        // place, so notifyDataSetChanged there refreshes this grid.
        mTalkOnBoardCategoryAdapter = new TalkOnBoardCategoryAdapter(this, mCatList);
        mCategoryRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mCategoryRecyclerView.setAdapter(mTalkOnBoardCategoryAdapter);
        mTalkOnBoardCategoryAdapter.notifyDataSetChanged();
    }

    private void sendOnBoardDataToServer() {
        ArrayList<String> mLangSelectedList = new ArrayList<>();
        ArrayList<String> mCategorySelectedList = new ArrayList<>();

        // The adapters are null until the onboarding fetch has returned. Tapping continue before
        // then leaves both lists empty and shows the language toast.
        if (mTalkOnBoardAdapter != null) {
            mLangSelectedList.addAll(mTalkOnBoardAdapter.getSelectedIds());
        }
        if (mTalkOnBoardCategoryAdapter != null) {
            mCategorySelectedList.addAll(mTalkOnBoardCategoryAdapter.getSelectedIds());
        }

        if (mLangSelectedList.size() > 0) {
            StringBuilder languageIds = new StringBuilder();
            // Joins the ids with commas, with none before the first; for example ["en", "hi"]
            // becomes "en,hi".
            for (int i = 0; i < mLangSelectedList.size(); i++) {
                if (i > 0) {
                    languageIds.append(",");
                }
                languageIds.append(mLangSelectedList.get(i));
            }
            Logger.d(TAG, "OnBoardData channelId " + languageIds.toString());

            // "More than 2" means at least three topics must be selected.
            if (mCategorySelectedList.size() > 2) {
                StringBuilder categoryIds = new StringBuilder();
                for (int i = 0; i < mCategorySelectedList.size(); i++) {
                    if (i > 0) {
                        categoryIds.append(",");
                    }
                    categoryIds.append(mCategorySelectedList.get(i));
                }

                Logger.d(TAG, "OnBoardData catId " + categoryIds.toString());

                VolleyRequest<String> request = new VolleyRequest<>(ApiHelper.setTalkOnBoardPreference(), String.class, false);
                String deviceId = Helper.getDeviceMac();
                // Logged-in users are identified by their stored guid with an empty device_id.
                // Guests send the device id with an empty userid.
                if (PreferenceManager.isUserLoggedIn()) {
                    request.putParam("userid", PreferenceManager.getRalrorixGuid());
                    request.putParam("device_id", "");
                } else {
                    request.putParam("device_id", deviceId);
                    request.putParam("userid", "");
                }
                request.putParam("slang", languageIds.toString());
                request.putParam("cat_id", categoryIds.toString());
                request.listener(response -> {
                    parseData(response);
                });
                request.errorListener(error -> {
                    VolleyErrorHandler.handle(mContext, request, error, true);
                });
                RequestManager.getInstance().addToRequestQueue(request, "API_TALK_STORE_ONBOARD_PREF");

                // These preferences are saved right after the request is queued, before and
                // regardless of the server's answer.
                PreferenceManager.setTalkSelectedLanguageCodes(languageIds.toString());
                PreferenceManager.setTalkCategoryPref(categoryIds.toString());

            } else {
                ToastHelper.showShort(mContext, "Select minimum three topics");
            }
        } else {
            ToastHelper.showShort(mContext, "Select minimum one language");
        }

    }

    @Override
    public void OnLanguageChanged(int id) {
        ArrayList<String> mSelectedList = mTalkOnBoardAdapter.getSelectedIds();
        // Clears topic selections on every language change, so picks from the old category set are
        // discarded.
        mTalkOnBoardCategoryAdapter.clearSelections();
        StringBuilder strListName = new StringBuilder();
        // With no language selected, the selections are still cleared but the category list keeps
        // its previous contents.
        if (mSelectedList.size() > 0) {

            for (int i = 0; i < mSelectedList.size(); i++) {
                for (int j = 0; j < mLangList.size(); j++) {
                    if (mLangList.get(j).getLang().equalsIgnoreCase(mSelectedList.get(i))) {
                        // Example: with only "en" selected and its category value "1, 2", the
                        // builder holds ", 1, 2". The split gives ["", "1", "2"], and removing the
                        // first entry leaves ["1", "2"]. If no language matches, the split gives
                        // [""] and the list ends up empty.
                        strListName.append(", " + mLangList.get(j).getCategory());
                    }
                }
            }
            List<String> splitList = new ArrayList<>(Arrays.asList(strListName.toString().split(", ")));
            // the leading separator leaves an empty first entry
            splitList.remove(0);

            mSelectedCatList.clear();
            for (int i = 0; i < splitList.size(); i++) {
                for (int j = 0; j < mBaseCatList.size(); j++) {
                    // Keeps base categories whose catId equals a piece, ignoring case, in the
                    // order the pieces appear.
                    if (mBaseCatList.get(j).getCatId().equalsIgnoreCase(splitList.get(i))) {
                        mSelectedCatList.add(mBaseCatList.get(j));
                    }
                }
            }
            mCatList.clear();
            // The LinkedHashSet drops repeats, by TalkOnBoard equality, that arise when two
            // languages share a category, and it keeps first-seen order.
            ArrayList<TalkOnBoard> mSelectedCatListNew = new ArrayList<>(new LinkedHashSet<>(mSelectedCatList));
            mCatList.addAll(mSelectedCatListNew);
            mTalkOnBoardCategoryAdapter.notifyDataSetChanged();
        }
    }
}
