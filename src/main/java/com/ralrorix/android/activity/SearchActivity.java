package com.ralrorix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.google.android.material.tabs.TabLayout;
import com.koushikdutta.ion.Ion;
import com.ralrorix.android.R;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.SearchGSON;
import com.ralrorix.android.data.Tab;
import com.ralrorix.android.db.SearchHistoryDatabaseHelper;
import com.ralrorix.android.fragment.SearchDefaultFragment;
import com.ralrorix.android.fragment.SearchHeaderFragment;
import com.ralrorix.android.fragment.SearchHistoryFragment;
import com.ralrorix.android.fragment.SearchNoResultFragment;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Search screen behind the toolbar's search icon. An empty box shows the default page (discover
 * categories, recent and trending searches), or the local search history while the box has focus.
 * A submitted query is stored in the history and sent to the search API: its result opens in
 * SearchHeaderFragment, or SearchNoResultFragment when nothing matched, and the categories that
 * have results become tabs that open SearchCategoryActivity. The mic records a query in
 * VoiceRecorderActivity and sends it to the speech API, whose text is then searched like a typed
 * one.
 */
public class SearchActivity extends BaseActivity implements TabLayout.OnTabSelectedListener {

    private static final String TAG = SearchActivity.class.getSimpleName();
    private static final int REQUEST_CODE_VOICE_SEARCH = 16;

    /**
     * Public because the default and history fragments fill it with the query they submit.
     */
    public SearchView mSearchView;
    private ImageView ivVoiceSearch;
    private TabLayout mCategoryTabLayout;
    private ArrayList<Tab> mCategoryTabs = new ArrayList<>();
    private String lastSearchText = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_search;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return R.id.action_discover;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search box replaces the toolbar actions on this screen.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initObjects();
        showFragment(new SearchDefaultFragment());
        InterstitialAdHelper.showAdIfNecessary();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void initObjects() {
        setToolbarWithTitle(R.string.search, R.drawable.ic_back_arrow_small, false);
        baseToolbar.setNavigationOnClickListener(view -> onBackPressed());

        mSearchView = findViewById(R.id.search_view);
        ivVoiceSearch = findViewById(R.id.iv_voice_search);
        mCategoryTabLayout = findViewById(R.id.tab_layout);
        mCategoryTabLayout.setVisibility(View.GONE);
        mCategoryTabLayout.addOnTabSelectedListener(this);

        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!TextUtils.isEmpty(query.trim())) {
                    submitSearchQuery(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the box goes back to the default page and drops the old categories and
                // any search still on its way.
                if (TextUtils.isEmpty(newText)) {
                    lastSearchText = "";
                    RequestManager.getInstance().cancelRequest("API_SEARCH");
                    RequestManager.getInstance().cancelRequest("API_SEARCH_CATEGORIES");
                    hideLoadingDialog();
                    mCategoryTabLayout.setVisibility(View.GONE);
                    showEmptyQueryPage(mSearchView.hasFocus());
                }
                return true;
            }
        });
        mSearchView.setOnQueryTextFocusChangeListener((view, hasFocus) -> {
            if (TextUtils.isEmpty(mSearchView.getQuery())) {
                showEmptyQueryPage(hasFocus);
            }
        });

        ivVoiceSearch.setOnClickListener(view -> {
            EventHelper.eventFeatureUsed("Voice Search");
            startActivityForResult(new Intent(mContext, VoiceRecorderActivity.class), REQUEST_CODE_VOICE_SEARCH);
        });
    }

    /**
     * With focus and at least one stored query the history is shown, otherwise the default page.
     */
    private void showEmptyQueryPage(boolean hasFocus) {
        if (hasFocus && new SearchHistoryDatabaseHelper(mContext).getHistoryList().size() > 0) {
            if (!(getSupportFragmentManager().findFragmentById(R.id.search_container) instanceof SearchHistoryFragment)) {
                showFragment(new SearchHistoryFragment());
            }
        } else if (!(getSupportFragmentManager().findFragmentById(R.id.search_container) instanceof SearchDefaultFragment)) {
            showFragment(new SearchDefaultFragment());
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.search_container, fragment, fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    /**
     * Runs a search for the query and keeps it in the search history: the result page from the
     * search API and, in parallel, the categorised results that decide which category tabs are
     * shown.
     */
    public void submitSearchQuery(String query) {
        lastSearchText = query.trim();
        new SearchHistoryDatabaseHelper(mContext).insertHistory(lastSearchText);
        mSearchView.clearFocus();
        mCategoryTabLayout.setVisibility(View.GONE);
        String encodedQuery;
        try {
            // URLEncoder writes spaces as "+"; the search API takes them as "%20".
            encodedQuery = URLEncoder.encode(lastSearchText, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
            return;
        }
        showLoadingDialog(true);
        getSearchResult(encodedQuery);
        getSearchCategories(encodedQuery);
    }

    private void getSearchResult(String encodedQuery) {
        VolleyRequest<String> request = new VolleyRequest<>(Request.Method.GET,
                ApiHelper.apiSearch(encodedQuery, "&l=" + PreferenceManager.getSelectedLanguageCodes()), String.class, true);
        request.listener(this::parseSearchResult);
        request.errorListener(error -> {
            hideLoadingDialog();
            VolleyErrorHandler.handle(mContext, request, error, true);
        });
        // Only the latest query's answer may replace the page.
        RequestManager.getInstance().cancelRequest("API_SEARCH");
        RequestManager.getInstance().addToRequestQueue(request, "API_SEARCH");
    }

    /**
     * The root object goes to SearchHeaderFragment as it is, since the header and its tabs read
     * their own sections ("celebdata", "listen", "top_list", "playlist") from it.
     */
    private void parseSearchResult(String response) {
        hideLoadingDialog();
        try {
            JSONObject rootObj = new JSONObject(response);
            boolean hasResult = rootObj.has("celebdata") || rootObj.has("listen")
                    || (rootObj.optJSONArray("top_list") != null && rootObj.optJSONArray("top_list").length() > 0)
                    || (rootObj.optJSONArray("playlist") != null && rootObj.optJSONArray("playlist").length() > 0);
            if (hasResult) {
                SearchHeaderFragment fragment = new SearchHeaderFragment();
                Bundle args = new Bundle();
                args.putString("data", response);
                fragment.setArguments(args);
                showFragment(fragment);
            } else {
                showFragment(new SearchNoResultFragment());
            }
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
            Helper.errorMessage(mContext);
        }
    }

    private void getSearchCategories(String encodedQuery) {
        VolleyRequest<SearchGSON> request = new VolleyRequest<>(ApiHelper.getSearchInstant(), SearchGSON.class, true);
        request.putParam("lang", PreferenceManager.getSelectedLanguageCodes());
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        request.putParam("fsize", "0");
        request.putParam("usize", "50");
        request.putParam("fser", "1");
        request.putParam("srchtxt", encodedQuery);
        request.listener(this::setCategoryTabs);
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, false));
        RequestManager.getInstance().cancelRequest("API_SEARCH_CATEGORIES");
        RequestManager.getInstance().addToRequestQueue(request, "API_SEARCH_CATEGORIES");
    }

    /**
     * One tab per category with results. The titles are the ones SearchCategoryFragment builds its
     * lists for.
     */
    private void setCategoryTabs(SearchGSON searchGSON) {
        mCategoryTabs.clear();
        if (searchGSON.getSongs().size() > 0) addCategoryTab("Songs");
        if (searchGSON.getAlbums().size() > 0) addCategoryTab("Albums");
        if (searchGSON.getArtists().size() > 0) addCategoryTab("Artists");
        if (searchGSON.getPlaylists().size() > 0) addCategoryTab("Playlists");
        if (searchGSON.getPrograms().size() > 0) addCategoryTab("Programs");
        if (searchGSON.getEpisodes().size() > 0) addCategoryTab("Episodes");
        if (searchGSON.getVideos().size() > 0) addCategoryTab("Videos");

        // The listener is off while the tabs are rebuilt, and no tab is selected, so every tap
        // (including the first) opens the category screen.
        mCategoryTabLayout.removeOnTabSelectedListener(this);
        mCategoryTabLayout.removeAllTabs();
        for (Tab tab : mCategoryTabs) {
            mCategoryTabLayout.addTab(mCategoryTabLayout.newTab().setText(tab.getTitle()), false);
        }
        mCategoryTabLayout.addOnTabSelectedListener(this);
        mCategoryTabLayout.setVisibility(mCategoryTabs.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void addCategoryTab(String title) {
        Tab tab = new Tab();
        tab.setId(String.valueOf(mCategoryTabs.size()));
        tab.setTitle(title);
        tab.setType(title.toLowerCase());
        mCategoryTabs.add(tab);
    }

    /**
     * SearchCategoryActivity runs the categorised search again for "data" and opens on the tapped
     * category.
     */
    private void openSearchCategory(int position) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("tab", mCategoryTabs);
        bundle.putString("data", lastSearchText);
        bundle.putInt("selected_position", position);
        EventHelper.eventContentType("RALRORIX_TAB_SEARCH", mCategoryTabs.get(position).getTitle());
        Intent intent = new Intent(mContext, SearchCategoryActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        openSearchCategory(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        openSearchCategory(tab.getPosition());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // VoiceRecorderActivity returns RESULT_OK with the file URI of the recording.
        if (requestCode == REQUEST_CODE_VOICE_SEARCH && resultCode == RESULT_OK && data != null && data.getData() != null) {
            sendVoiceQuery(new File(data.getData().getPath()));
        }
    }

    /**
     * Uploads the recording to the speech API and searches the text it recognised.
     */
    private void sendVoiceQuery(File recording) {
        showLoadingDialog(true);
        Ion.with(mContext)
                .load(ApiHelper.getVoiceSearch())
                .setTimeout(60 * 1000)
                .setMultipartParameter("lang", PreferenceManager.getSelectedLanguageCodes())
                .setMultipartParameter("lutf", PreferenceManager.getDisplayLanguageCode())
                .setMultipartParameter("rguid", PreferenceManager.getRalrorixGuid())
                .setMultipartFile("audio", recording)
                .asJsonObject()
                .setCallback((e, result) -> {
                    hideLoadingDialog();
                    if (e == null) {
                        try {
                            String text = new JSONObject(String.valueOf(result)).optString("text");
                            if (!TextUtils.isEmpty(text.trim())) {
                                submitSearchQuery(text);
                                mSearchView.setQuery(text, false);
                            } else {
                                ToastHelper.showShort(mContext, "Sorry, we couldn't catch that. Please try again!");
                            }
                        } catch (Exception exception) {
                            Logger.writeExceptionFile(exception);
                            Helper.errorMessage(mContext);
                        }
                    } else {
                        Logger.writeExceptionFile(e);
                        Helper.errorMessage(mContext);
                    }
                });
    }
}
