/*
 * Shows a two-column grid of artists that the launching intent supplies, along with the screen
 * title and a genre, and sends no network request of its own. onCreate reads the extras before
 * initObject and bindWidgetsWithAnEvent, because the toolbar title, the adapter list and the
 * adapter's genre all come from them. Pull-to-refresh is turned off. The ad bottom sheet is set up
 * as on the other devotional screens: hidden for premium users, otherwise locked on drag and given
 * a peek height based on the playback queue. A scroll listener adds bottom padding once the list
 * can no longer scroll down.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.ArtistAdapter;
import com.ralrorix.android.ads.BannerAds;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.LockableBottomSheetBehavior;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.widget.RecyclerView.EqualSpacingItemDecoration;

import java.util.ArrayList;

public class DevotionalMoreArtistActivity extends BaseActivity {

  /**
   * The "data" extra replaces this initial empty list in onCreate. getParcelableArrayListExtra
   * returns null when that extra is absent.
   */
  private ArrayList<Artist> mArtistList = new ArrayList<>();
  private RecyclerView mRecyclerView;
  private String activityTitle, mDevGenre;
  private ArtistAdapter artistMoreAdapter;

  @Override
  protected int getContentViewId() {
    return R.layout.activity_devotional_more_artist;
  }

  @Override
  protected int getNavigationMenuItemId() {
    return 0;
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The extras must be read first, because activityTitle, mDevGenre and mArtistList feed the
    // toolbar and the adapter built just after.
    if (getIntent() != null) {
      mArtistList = this.getIntent().getParcelableArrayListExtra("data");
      mDevGenre = this.getIntent().getStringExtra("artist_genre");
      activityTitle = this.getIntent().getStringExtra("title");
    }
    initObject();
    bindWidgetsWithAnEvent();
    BannerAds.setupAdView(findViewById(R.id.ad_banner_smart),
            findViewById(R.id.ad_view));
    setUpAd();
  }

  private void setUpAd() {
    // Premium users get an invisible ad view and no behavior setup.
    if (PreferenceManager.getPremiumState()) {
      findViewById(R.id.ad_view).setVisibility(View.INVISIBLE);
    } else {
      BottomSheetBehavior<View> bottomSheetBehaviorAd = BottomSheetBehavior.from(findViewById(R.id.ad_view));
      bottomSheetBehaviorAd.setGestureInsetBottomIgnored(true);
      bottomSheetBehaviorAd.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
          // The first drag locks the sheet through the LockableBottomSheetBehavior cast, which
          // assumes the ad view uses that behavior.
          if (newState == BottomSheetBehavior.STATE_DRAGGING) {
            LockableBottomSheetBehavior<View> lockableBottomSheetBehavior = (LockableBottomSheetBehavior) BottomSheetBehavior.from(findViewById(R.id.ad_view));
            lockableBottomSheetBehavior.setLocked(true);
          }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
      });
      // The peek height follows the playback queue: size 0 picks the player dimension, and
      // anything else picks the player-with-menu dimension.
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

  private void initObject() {
    mRecyclerView = findViewById(R.id.explore_recycler_view);
    SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe);
    // Disabled because the list comes only from the intent and this screen has nothing to reload.
    swipeRefreshLayout.setEnabled(false);
  }

  private void bindWidgetsWithAnEvent() {
    setToolbarWithTitle(activityTitle, R.drawable.ic_back_arrow_small);
    baseToolbar.setNavigationOnClickListener(v -> super.onBackPressed());
    // The span of 2 matches the grid's column count, with margin_small as the spacing in pixels.
    EqualSpacingItemDecoration equalSpacingItemDecoration = new EqualSpacingItemDecoration(2, mContext.getResources().getDimensionPixelSize(R.dimen.margin_small), true);
    GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 2);
    mRecyclerView.addItemDecoration(equalSpacingItemDecoration);
    mRecyclerView.setLayoutManager(gridLayoutManager);
    // The adapter receives this class's simple name, the intent's list and null as its last
    // argument. Origin and genre are set on it right after.
    artistMoreAdapter = new ArtistAdapter(mContext, DevotionalMoreArtistActivity.class.getSimpleName(), mArtistList, null);
    mRecyclerView.setAdapter(artistMoreAdapter);
    artistMoreAdapter.setOrigin("Devotional");
    artistMoreAdapter.setDevGenre(mDevGenre);
    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // canScrollVertically(1) is false at the bottom, and also when the content fits on screen.
        // The padding is set on every scroll-state change there and is never removed. getDimension
        // is truncated by the cast, so 56.7px becomes 56.
        if (!recyclerView.canScrollVertically(1)) {
          // Non-premium users get the player-with-menu height as padding, and premium users get
          // the plain player height.
          if (!PreferenceManager.getPremiumState()) {
            recyclerView.setPadding(0,0,0
                    , (int) getResources().getDimension(R.dimen.bottom_sheet_player_with_menu_peek_height));
          } else {
            recyclerView.setPadding(0,0,0
                    , (int) getResources().getDimension(R.dimen.bottom_sheet_player_peek_height));
          }
        }
      }
    });
  }

}
