/*
 * Shows search results split into tabs. The launching intent supplies the tab list, the search
 * text and the starting tab, and then one search request is queued. When its response arrives, one
 * fragment per tab is built into a pager linked to the tab strip. The views must therefore be
 * looked up in initObjects before the request is sent, because the response handler fills them.
 * Selecting a tab with a non-empty label logs an event carrying that label.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralrorix.android.R;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.SearchGSON;
import com.ralrorix.android.data.Tab;
import com.ralrorix.android.fragment.SearchCategoryFragment;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.pageradapter.MyFragmentStatePagerAdapter;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

public class SearchCategoryActivity extends BaseActivity implements TabLayout.OnTabSelectedListener{

    @Override
    protected int getContentViewId() {
        return R.layout.activity_search_category;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return R.id.action_discover;
    }

    /**
     * Used as the context for the error handler inside the request callback.
     */
    private Context mContext = this;
    public SearchGSON mSearchGSON;
    private TabLayout tabLayout;
    private ViewPager viewpager;
    private ArrayList<Tab> tabList = new ArrayList<>();
    private String lastSearchText = "";

    private int selectedPos = 0;

    /**
     * Gives the base context to MyContextWrapper.wrap with the display language code before the
     * superclass receives it.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            // The intent's tab order becomes the pager order, and selectedPos indexes into it. For
            // example, selected_position 2 opens the third tab, and the value defaults to 0 when
            // the extra is absent.
            tabList.addAll(getIntent().getParcelableArrayListExtra("tab"));
            lastSearchText = getIntent().getStringExtra("data");
            selectedPos = getIntent().getIntExtra("selected_position", 0);
        }

        initObjects();
        getSearchDetails();

        InterstitialAdHelper.showAdIfNecessary();
    }

    void initObjects() {
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipe);
        // Pull-to-refresh is switched off and its spinner cleared, so the layout is present but
        // inert.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setRefreshing(false);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewpager = (ViewPager) findViewById(R.id.viewpager);

        setToolbarWithTitle(R.string.search, R.drawable.ic_close_small, false);
        // The close icon in the toolbar behaves as back.
        baseToolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    private void getSearchDetails() {
        VolleyRequest<SearchGSON> request = new VolleyRequest<>(ApiHelper.getSearchInstant(), SearchGSON.class, true);
        request.putParam("lang", PreferenceManager.getSelectedLanguageCodes());
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        request.putParam("fsize", "0");
        request.putParam("usize", "50");
        request.putParam("fser", "1");
        // The search text taken from the intent is sent with the selected and display language
        // codes.
        request.putParam("srchtxt", lastSearchText);
        request.listener(response -> {
            this.mSearchGSON = response;
            prepareObjects();
        });
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
        // Any request queued under the same tag is cancelled first, so only this search is queued
        // under that tag from here.
        RequestManager.getInstance().cancelRequest("API_SEARCH_CATEGORY_REQUEST");
        RequestManager.getInstance().addToRequestQueue(request, "API_SEARCH_CATEGORY_REQUEST");
    }

    void prepareObjects() {

        ArrayList<Fragment> fragments = new ArrayList<>();
        ArrayList<String> fragmentTitles = new ArrayList<>();

        // Titles and fragments are added at the same index, so each page gets the title of its own
        // tab.
        for (int i = 0; i < tabList.size(); i++) {
            Tab tab = tabList.get(i);
            fragmentTitles.add(tab.getTitle());

            fragments.add(SearchCategoryFragment.newInstance(tab));

        }
        MyFragmentStatePagerAdapter adapter = new MyFragmentStatePagerAdapter(getSupportFragmentManager(), fragments, fragmentTitles);
		viewpager.setAdapter(adapter);
		tabLayout.setupWithViewPager(viewpager);
		// The pages exist only now, so the start position can be applied only after the adapter is
		// set.
		viewpager.setCurrentItem(selectedPos, true);

		tabLayout.addOnTabSelectedListener(this);

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tabs with an empty label are not logged. Otherwise the label is sent as the content
        // value under RALRORIX_TAB_SEARCH.
        if (!TextUtils.isEmpty(tab.getText().toString())) {
            EventHelper.eventContentType("RALRORIX_TAB_SEARCH", tab.getText().toString());
        }
    }

    /**
     * Only selection is tracked, so unselect and reselect do nothing.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

}
