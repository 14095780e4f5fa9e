/*
 * Fetches a list of devotional tabs from the server and shows one DevotionalFragment per tab in a
 * ViewPager linked to a TabLayout, then reopens the last tab the user picked. onCreate sets up the
 * toolbar, tab strip, pager and adapter before it sends the request, because the response callback
 * initTabs fills the fragment and title lists handed to that adapter and then notifies it. Each
 * tab selection stores its position in preferences and subscribes to a messaging topic named after
 * the lowercased tab title. Unselecting a tab unsubscribes from that topic. Premium users get an
 * invisible ad sheet. Otherwise the ad sheet's peek height depends on whether the playback queue
 * is empty.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.ralrorix.android.R;
import com.ralrorix.android.ads.BannerAds;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.fragment.DevotionalFragment;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.pageradapter.MyFragmentStatePagerAdapter;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.LockableBottomSheetBehavior;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevotionalActivity extends BaseActivity implements TabLayout.OnTabSelectedListener {

  private static final String TAG = DevotionalActivity.class.getSimpleName();
  private MyFragmentStatePagerAdapter mPagerAdapter;
  /**
   * Passed to the pager adapter in bindWidgetsWithAnEvent and filled only in initTabs. mTitles is
   * filled in step with it, one title per fragment.
   */
  private ArrayList<Fragment> mFragments = new ArrayList<>();
  private ArrayList<String> mTitles = new ArrayList<>();
  private TabLayout allTabs;
  private ViewPager viewpager;

  @Override
  protected int getContentViewId() {
    return R.layout.activity_album_category;
  }

  @Override
  protected int getNavigationMenuItemId() {
    return R.id.action_discover;
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    // The base context is wrapped with the stored display language code before the activity's
    // resources are used.
    super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The order matters: views are looked up first, then the adapter is bound, and only then is
    // the request sent, since its callback uses mPagerAdapter and viewpager.
    getAllWidgets();
    bindWidgetsWithAnEvent();
    getDevotionalTabs();
    BannerAds.setupAdView(findViewById(R.id.ad_banner_smart),
            findViewById(R.id.ad_view));
    setUpAd();
    InterstitialAdHelper.showAdIfNecessary();
    FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
  }

  private void setUpAd() {
    // For premium users the sheet is only hidden, and none of the behavior setup below runs.
    if (PreferenceManager.getPremiumState()) {
      findViewById(R.id.ad_view).setVisibility(View.INVISIBLE);
    } else {
      BottomSheetBehavior<View> bottomSheetBehaviorAd = BottomSheetBehavior.from(findViewById(R.id.ad_view));
      bottomSheetBehaviorAd.setGestureInsetBottomIgnored(true);
      bottomSheetBehaviorAd.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
          // The sheet locks as soon as a drag starts. The cast assumes the ad view's layout
          // behavior is a LockableBottomSheetBehavior.
          if (newState == BottomSheetBehavior.STATE_DRAGGING) {
            LockableBottomSheetBehavior<View> lockableBottomSheetBehavior = (LockableBottomSheetBehavior) BottomSheetBehavior.from(findViewById(R.id.ad_view));
            lockableBottomSheetBehavior.setLocked(true);
          }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
      });
      // An empty queue uses the plain player peek height, and any queued item switches to the
      // player-with-menu dimension. The int pixel offset goes through a float and is cast back
      // unchanged.
      if (QueueManager.getInstance().getCurrentQueueSize() == 0) {
        float peekHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_peek_height);
        BottomSheetBehavior<View> menuBottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.ad_view));
        menuBottomSheetBehavior.setPeekHeight((int) peekHeight);

      } else {
        float peekHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_with_menu_peek_height);
        BottomSheetBehavior<View> menuBottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.ad_view));
        menuBottomSheetBehavior.setPeekHeight((int) peekHeight);

      }
    }
  }

  private void getAllWidgets() {
    setToolbarWithTitle(R.string.devotional, R.drawable.ic_back_arrow_small, false);
    // Inside the lambda, super refers to BaseActivity, so any onBackPressed override in this class
    // is skipped.
    baseToolbar.setNavigationOnClickListener(v -> super.onBackPressed());
    allTabs = findViewById(R.id.tab_layout);
    allTabs.setTabMode(TabLayout.MODE_FIXED);
    viewpager = findViewById(R.id.viewpager);
  }

  private void bindWidgetsWithAnEvent() {
    mPagerAdapter = new MyFragmentStatePagerAdapter(getSupportFragmentManager(), mFragments, mTitles);
    viewpager.setAdapter(mPagerAdapter);
    // setupWithViewPager builds the tabs from the adapter's page titles, so the strip stays empty
    // until initTabs adds titles and notifies the adapter.
    allTabs.setupWithViewPager(viewpager);
    allTabs.addOnTabSelectedListener(this);
  }

  private void getDevotionalTabs() {
    VolleyRequest<JSONObject> volleyRequest = new VolleyRequest(ApiHelper.getDevotionalTabs(),
            JSONObject.class, true);
    // The "l" parameter carries the selected language codes. The tag string labels this request in
    // the shared queue.
    volleyRequest.putParam("l", PreferenceManager.getSelectedLanguageCodes());
    volleyRequest.listener(this::initTabs);
    volleyRequest.errorListener(error -> VolleyErrorHandler.handle(DevotionalActivity.this, volleyRequest, error, true));
    RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_DEVOTIONAL_HOME_TAB");
  }

  private void initTabs(JSONObject response) {
    try {
      // A missing "Tabs" array throws, and the exception is written to the log file. A missing
      // "type" or "title" on an entry becomes an empty string instead.
      JSONArray tabs = response.getJSONArray("Tabs");
      int selectedTab = PreferenceManager.getDevotionalHomeSelectedTab();
      mFragments.clear();
      for (int i = 0; i < tabs.length(); i++) {
        mFragments.add(DevotionalFragment.newInstance(tabs.getJSONObject(i).optString("type", "")));
        mTitles.add(tabs.getJSONObject(i).optString("title", ""));
      }
      mPagerAdapter.notifyDataSetChanged();
      // Restores the saved position. For example, a stored 2 with three tabs opens the third one,
      // and ViewPager clamps an out-of-range value to the last page.
      viewpager.setCurrentItem(selectedTab, true);
    } catch (Exception e) {
      Logger.writeExceptionFile(e);
    }
    mPagerAdapter.notifyDataSetChanged();
  }

  @Override
  public void onTabSelected(TabLayout.Tab tab) {
    // A tab with an empty title skips analytics and the topic subscription but still has its
    // position stored. A title like "Morning" subscribes to the topic "morning".
    if (!TextUtils.isEmpty(tab.getText().toString())) {
      EventHelper.eventContentType("RALRORIX_TAB_DEVOTIONAL", tab.getText().toString());
      FirebaseHelper.subscribeToTopic(tab.getText().toString().toLowerCase());
    }
    PreferenceManager.setDevotionalHomeSelectedTab(tab.getPosition());
  }

  @Override
  public void onTabUnselected(TabLayout.Tab tab) {
    // Does the reverse of onTabSelected, using the same lowercased title as the topic name.
    if (!TextUtils.isEmpty(tab.getText().toString())) {
      FirebaseHelper.unsubscribeFromTopic(tab.getText().toString().toLowerCase());
    }
  }

  @Override
  public void onTabReselected(TabLayout.Tab tab) {
  }
}
