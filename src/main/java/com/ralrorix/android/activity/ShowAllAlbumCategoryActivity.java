/*
 * Shows album categories passed in the launching intent as swipeable tabs, one
 * ShowAllAlbumCategoryFragment per Skeleton. onCreate copies the "data" list, initObjects binds
 * the views and toolbar, and prepareObjects then builds titles and fragments in the same order, so
 * tab i always matches mSkeletons entry i. The pager opens on the tab whose title equals the
 * intent's "title" extra. Tab selections after that are sent as analytics events, and tapping a
 * song's icon inserts that song into the playback queue.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralrorix.android.R;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.data.Skeleton;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.fragment.ShowAllAlbumCategoryFragment;
import com.ralrorix.android.interfaces.SongListener;
import com.ralrorix.android.pageradapter.MyFragmentStatePagerAdapter;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

public class ShowAllAlbumCategoryActivity extends BaseActivity implements SongListener, TabLayout.OnTabSelectedListener {

    private static final String TAG = ShowAllAlbumCategoryActivity.class.getSimpleName();
    /**
     * Categories from the intent's "data" extra; their order sets the tab order.
     */
    ArrayList<Skeleton> mSkeletons = new ArrayList<>();
    /**
     * Kept index-aligned with mSkeletons and with the titles list handed to the adapter.
     */
    ArrayList<Fragment> mFragments = new ArrayList<>();
    MyFragmentStatePagerAdapter mMyFragmentStatePagerAdapter;
    private Context mContext = this;
    private ViewPager viewpager;
    private TabLayout tabLayout;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context using the display language code from preferences before anything
        // reads the activity's resources.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_album_category;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return R.id.action_discover;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            // The list is emptied before copying so it holds only this intent's entries.
            mSkeletons.clear();
            mSkeletons.addAll(getIntent().getParcelableArrayListExtra("data"));
        }
        initObjects();
        // Needs initObjects to have run first, since it uses the pager and tab views that
        // initObjects finds.
        prepareObjects();
        InterstitialAdHelper.showAdIfNecessary();

        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    void initObjects() {
        tabLayout = findViewById(R.id.tab_layout);
        viewpager = findViewById(R.id.viewpager);
        // Back-arrow
        setToolbarWithTitle(R.string.discover, R.drawable.ic_back_arrow_small, false);
        baseToolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    void prepareObjects() {
        ArrayList<String> mTitles = new ArrayList<>();
        String title = getIntent().getStringExtra("title");
        // Stays 0 when no title matches, so the first tab opens. If titles repeat, the loop keeps
        // going and the last match wins: for titles [A, B, A] and title A, position ends as 2.
        int position = 0;

        for (int i = 0; i < mSkeletons.size(); i++) {
            Skeleton entity = mSkeletons.get(i);

            if (TextUtils.equals(title, entity.getTitle()))
                position = i;

            mTitles.add(entity.getTitle());
            ShowAllAlbumCategoryFragment fragment = ShowAllAlbumCategoryFragment.newInstance(entity);
            mFragments.add(fragment);
        }

        mMyFragmentStatePagerAdapter = new MyFragmentStatePagerAdapter(getSupportFragmentManager(), mFragments,
                mTitles);
        viewpager.setAdapter(mMyFragmentStatePagerAdapter);
        // Tabs are built from the adapter's page titles, which is why mTitles is passed to it.
        tabLayout.setupWithViewPager(viewpager);

        viewpager.setCurrentItem(position, true);
        // The listener is added after setCurrentItem, so moving to the starting tab is not logged
        // as a user selection.
        tabLayout.addOnTabSelectedListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        supportFinishAfterTransition();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tabs with empty text are not logged.
        if (!TextUtils.isEmpty(tab.getText().toString())) {
            EventHelper.eventContentType("RALRORIX_TAB_MUSIC_CATEGORY", tab.getText().toString());
        }

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onIconClicked(int position, Song entity) {
        // Only the song is used; the row position is ignored.
        PlaybackHelper.insertSongToQueue(entity, true);
    }

    @Override
    public void onSongRowLongClicked(int position) {

    }
}
