/*
 * Shows the signed-in user's friend lists as three tabs (Friends, Followers and Following), each a
 * FriendListFragment told its tab index and list type through its arguments. onCreate reads the
 * starting tab from the "pos" extra, sets up the toolbar and views, and then wires the pager and
 * tabs. It also logs a page-visit event named after the class.
 */
package com.ralrorix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.Bundler;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.ralrorix.android.R;
import com.ralrorix.android.fragment.FriendListFragment;
import com.ralrorix.android.utils.FirebaseHelper;

public class FriendsListActivity extends BaseActivity {

    private static final String TAG = FriendsListActivity.class.getSimpleName();
    private ViewPager friendsPager;
    private TabLayout friendsTabLay;
    private boolean isSeeAll = false;
    private String friendsRalrorixId = "";
    /**
     * Starting tab from the "pos" extra; 0 is Friends, 1 Followers, 2 Following.
     */
    int tabPosition = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_add_friends_see_all;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent fromIntent = getIntent();
        if (fromIntent != null) {
            tabPosition = fromIntent.getIntExtra("pos", 0);
        }
        initWidgets();
        tabActivityElements();

        // Logged as "FE_FriendsListActivity" with "PAGE_VISIT", since TAG is the simple class
        // name.
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void initWidgets() {
        setToolbarWithTitle("My Friends", R.drawable.ic_back_arrow_small);
        baseToolbar.setNavigationOnClickListener(view -> onBackPressed());

        friendsTabLay = findViewById(R.id.create_playlist_tab_lay);
        friendsPager = findViewById(R.id.add_friends_pager);
    }

    private void tabActivityElements() {

        FragmentPagerItems.Creator creator = FragmentPagerItems.with(mContext);
        // Each fragment receives "tabPos" and a "type" string in its arguments; the order of add
        // calls fixes the tab order.
        creator.add("Friends", FriendListFragment.class, new Bundler().putInt("tabPos", 0).putString("type", "friendsList").get());

        creator.add("Followers", FriendListFragment.class, new Bundler().putInt("tabPos", 1).putString("type", "followersList").get());
        creator.add("Following", FriendListFragment.class, new Bundler().putInt("tabPos", 2).putString("type", "followingList").get());

        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), creator.create());

        friendsPager.setAdapter(adapter);

        // The tab labels come from the titles given to creator.add, through the adapter's page
        // titles.
        friendsTabLay.setupWithViewPager(friendsPager);
        // With three pages, a limit of 2 keeps every page alive from any position, so switching
        // tabs does not rebuild the fragments.
        friendsPager.setOffscreenPageLimit(2);
        // Set after the adapter is attached. ViewPager clamps an out-of-range position into 0 to
        // 2.
        friendsPager.setCurrentItem(tabPosition);

        friendsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

}
