/*
 * Builds a two-page ViewPager whose pages are InboxFragments that differ only in the notification
 * type stored in their arguments, and binds a TabLayout to it. onCreate runs initObjects, which
 * finds the views, before prepareObjects, which uses them to build the pages and tabs. It then
 * asks Helper for a fresh inbox list only when the network is available, and logs the page visit.
 * Each tab the user selects is reported as an analytics event carrying the tab's title.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralrorix.android.R;
import com.ralrorix.android.fragment.InboxFragment;
import com.ralrorix.android.pageradapter.MyFragmentStatePagerAdapter;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

/**
 * Inbox behind the toolbar's inbox icon: two InboxFragment tabs over the local inbox database,
 * the app's notifications ("beamernotifylist", tab 1) and the friends' activity
 * ("targetnotifylist", tab 2).
 */
public class InboxActivity extends BaseActivity implements TabLayout.OnTabSelectedListener {

    /**
     * Also forms the "FE_InboxActivity" page-visit event name.
     */
    private static final String TAG = InboxActivity.class.getSimpleName();
    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the context carries the stored display
        // language code before any view is inflated.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_inbox;
    }

    @Override
    protected int getNavigationMenuItemId() {
        // 0 stands for no navigation menu item, unlike the instrument screens' R.id.action_radio.
        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No inbox or search icons on the inbox itself.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: prepareObjects dereferences mViewPager and mTabLayout, which
        // initObjects assigns.
        initObjects();
        prepareObjects();
        // The pages show what the database holds; this refreshes it from the inbox API in the
        // background, and each page's pull-to-refresh reloads it on screen.
        if (MyMethod.isNetworkAvailable()) {
            Helper.getInboxMessageList(App.getInstance());
        }
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void initObjects() {
        setToolbarWithTitle(R.string.inbox, R.drawable.ic_back_arrow_small, false);
        baseToolbar.setNavigationOnClickListener(view -> onBackPressed());
        mTabLayout = findViewById(R.id.tab_layout);
        mViewPager = findViewById(R.id.viewpager);
    }

    private void prepareObjects() {
        ArrayList<Fragment> fragments = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        // The fragment and title lists are parallel: index 0 is type 1 "NOTIFICATIONS" and index 1
        // is type 2 "ACTIVITY", so reordering one list requires reordering the other.
        fragments.add(newInboxPage(1));
        titles.add("NOTIFICATIONS");
        fragments.add(newInboxPage(2));
        titles.add("ACTIVITY");
        mViewPager.setAdapter(new MyFragmentStatePagerAdapter(getSupportFragmentManager(), fragments, titles));
        // The tabs are created from the adapter's page titles.
        mTabLayout.setupWithViewPager(mViewPager);
        // Registered only after the tabs are built, so the tab selected while they are built is
        // not reported.
        mTabLayout.addOnTabSelectedListener(this);
    }

    /**
     * InboxFragment reads its notification type from "selected_position".
     */
    private Fragment newInboxPage(int notificationType) {
        InboxFragment fragment = new InboxFragment();
        Bundle args = new Bundle();
        // For example, newInboxPage(2) returns a fragment whose arguments hold selected_position =
        // 2.
        args.putInt("selected_position", notificationType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // TextUtils.isEmpty also covers a null title, which keeps the toString call below from
        // failing; a tap on "ACTIVITY" sends that text under "RALRORIX_TAB_INBOX".
        if (!TextUtils.isEmpty(tab.getText())) {
            EventHelper.eventContentType("RALRORIX_TAB_INBOX", tab.getText().toString());
        }
    }

    /**
     * Unselecting and reselecting do nothing, so tapping the current tab again logs no event.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
