/*
 * Shows talk categories as tabs above a swipeable pager. The category list and starting tab come
 * from the intent extras "data" and "selected_position". onCreate reads the extras, binds the
 * views, and builds the tabs before the pager adapter that depends on their count. It then sets up
 * the banner and the bottom ad sheet, may show an interstitial, and logs a page visit. The pager's
 * page-change listener moves the tab strip, and selecting a tab moves the pager and logs an
 * analytics event.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.ralrorix.android.R;
import com.ralrorix.android.ads.BannerAds;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.data.TalkCategory;
import com.ralrorix.android.pageradapter.TalkCategoriesPager;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.LockableBottomSheetBehavior;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

public class TalkCategoryActivity extends BaseActivity implements View.OnClickListener, TabLayout.OnTabSelectedListener {

    private static final String TAG = TalkCategoryActivity.class.getSimpleName();
    private TabLayout mTalkTabLayout;
    private ViewPager mTalkPager;
    private ArrayList<TalkCategory> mTalkCategories = new ArrayList<>();
    private int selectedPos = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the user's display language code, so resources load in that
        // language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase,PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_talk_category;
    }

    @Override
    protected int getNavigationMenuItemId() {
        // Marks the discover item as current in the bottom navigation.
        return R.id.action_discover;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            // "data" must hold a parcelable list of TalkCategory. Its order sets the tab order.
            mTalkCategories.addAll(getIntent().getParcelableArrayListExtra("data"));
            selectedPos = getIntent().getIntExtra("selected_position", 0);
        }
        initObjects();
        prepareObjects();
        BannerAds.setupAdView((AdView) findViewById(R.id.ad_banner_smart), (CardView) findViewById(R.id.ad_view));
        setUpAd();
        InterstitialAdHelper.showAdIfNecessary();
        // Logs "FE_TalkCategoryActivity" with action "PAGE_VISIT".
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");

    }

    /**
     * Hides the ad sheet for premium users, otherwise sets up its bottom sheet behaviour and peek height
     */
    private void setUpAd() {
        if (PreferenceManager.getPremiumState())
            findViewById(R.id.ad_view).setVisibility(View.INVISIBLE);
        else {
            BottomSheetBehavior<View> bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.ad_view));
            bottomSheetBehavior.setGestureInsetBottomIgnored(true);
            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        ((LockableBottomSheetBehavior) BottomSheetBehavior.from(findViewById(R.id.ad_view))).setLocked(true);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
            // An empty playback queue uses the player peek height. Otherwise the taller
            // player-with-menu height is used, so the sheet sits above that content.
            if (QueueManager.getInstance().getCurrentQueueSize() == 0) {
                int peekHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(peekHeight);
            } else {
                int peekHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_with_menu_peek_height);
                BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(peekHeight);
            }
        }
    }

    /**
     * Method to initialize the views
     */
    void initObjects() {
        mTalkTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mTalkPager = (ViewPager) findViewById(R.id.viewpager);
        setToolbarWithTitle(R.string.talk, R.drawable.ic_back_arrow_small, false);
        // Back in the toolbar finishes with any shared-element return transition.
        baseToolbar.setNavigationOnClickListener(view -> supportFinishAfterTransition());
    }

    /**
     * Method to prepare views
     */
    void prepareObjects() {
        // Tab i gets category i's name, so tab positions match the pager pages built from the same
        // list.
        for (int i = 0; i < mTalkCategories.size(); i++) {
            mTalkTabLayout.addTab(mTalkTabLayout.newTab().setText(mTalkCategories.get(i).getCatName()));
        }
        // The page count comes from the tab count, so this must run after the loop has added every
        // tab.
        TalkCategoriesPager adapter = new TalkCategoriesPager(getSupportFragmentManager(), mTalkTabLayout.getTabCount(), mTalkCategories);
        mTalkPager.setAdapter(adapter);
        mTalkPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTalkTabLayout));
        // Keeps one page on each side of the current one alive.
        mTalkPager.setOffscreenPageLimit(1);
        mTalkTabLayout.addOnTabSelectedListener(this);
        // Runs after both listeners are attached, so the tab strip follows the jump to
        // selectedPos. That defaults to 0 when the extra is absent.
        mTalkPager.setCurrentItem(selectedPos);
    }
    @Override
    public void onClick(View v) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        mTalkPager.setCurrentItem(tab.getPosition());
        // The event is sent only when the tab has non-empty text.
        if (!TextUtils.isEmpty(tab.getText().toString())) {
            EventHelper.eventContentType("RALRORIX_TAB_TALK", tab.getText().toString());
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
