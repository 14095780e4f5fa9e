/*
 * Shows playlist themes as a horizontal row of tabs, loads the selected theme's content into a
 * fragment, and offers that theme's sub-themes in a bottom sheet filter. In onCreate, initViews
 * finds the views before prepareObjects attaches the tab adapter to the recycler view.
 * processDeepLink then resolves any incoming link and starts the theme request. Themes are
 * requested only when there is no link or the link's host matches the expected one. The parsed
 * response fills the shared theme lists, and selecting a tab swaps the fragment and rebuilds the
 * sub-theme sheet from those lists.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.PlThemeAdapter;
import com.ralrorix.android.ads.BannerAds;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.PlThemes;
import com.ralrorix.android.fragment.PlaylistsHomeFragment;
import com.ralrorix.android.interfaces.OnChildItemClickListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.receiver.ConnectionReceiver;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.LockableBottomSheetBehavior;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;
import com.ralrorix.android.widget.RecyclerView.BottomSheetListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PlaylistsHomeActivity extends BaseActivity implements ConnectionReceiver.ConnectivityReceiverListener {

  private final static String TAG = PlaylistsHomeActivity.class.getSimpleName();
  /**
   * Tab list: the two fixed themes at positions 0 and 1, then the server's parent themes; the same
   * position indexes both this list and the tab adapter.
   */
  private ArrayList<PlThemes> mPlThemesList = new ArrayList<>();
  /**
   * All child themes from the response, filtered by parent id into mBottomSheetList whenever a tab
   * is selected.
   */
  private ArrayList<PlThemes> mPlSubThemesList = new ArrayList<>();
  /**
   * Sub-themes of the current tab, shared by reference with the bottom sheet ArrayAdapter, so it
   * is cleared and refilled in place.
   */
  private ArrayList<PlThemes> mBottomSheetList = new ArrayList<>();
  private PlThemeAdapter playlistHomeTabAdapter;
  private Context mContext = this;
  private RecyclerView playlistHomeRecyclerView;
  private ImageView playlistFilterIv;
  private ConstraintLayout filterLay, noNetwork;
  private TextView tvFilter;
  private BottomSheetDialog subThemeBSDialog;
  private BottomSheetListView subThemeListView;

  /**
   * Index in mBottomSheetList drawn highlighted; -1 means no sub-theme is picked and the filter
   * reads "All".
   */
  private int selectedPos = -1;
  /**
   * Last path segment of a matching deep link; when null or empty, the tab comes from the
   * "selected_position" intent extra instead.
   */
  private  String defaultTab = null;


  @Override
  protected void attachBaseContext(Context newBase) {
    // Wraps the base context with the stored display language so resources resolve in that
    // language.
    super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
  }

  @Override
  protected void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    initViews();
    prepareObjects();
    processDeepLink();

    // Sets only the initial state of the no-network overlay; later changes arrive through
    // onNetworkConnectionChanged once onResume registers the listener.
    if (ConnectionReceiver.isConnected())
      noNetwork.setVisibility(View.GONE);
    else
      noNetwork.setVisibility(View.VISIBLE);

    //Banner Ad
    BannerAds.setupAdView((AdView) findViewById(R.id.ad_banner_smart), (CardView) findViewById(R.id.ad_view));
    setUpAd();
    InterstitialAdHelper.showAdIfNecessary();

    EventHelper.eventContentHomeViewed("Playlists");
    FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
  }

  private void setUpAd() {
    // Premium users get no ad; INVISIBLE hides the card but keeps its layout space.
    if (PreferenceManager.getPremiumState()) {
      findViewById(R.id.ad_view).setVisibility(View.INVISIBLE);
    } else {
      BottomSheetBehavior bottomSheetAd = BottomSheetBehavior.from(findViewById(R.id.ad_view));
      bottomSheetAd.setGestureInsetBottomIgnored(true);
      bottomSheetAd.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
          // Locks the ad sheet as soon as the user starts dragging it; the cast requires the
          // view's behavior to be a LockableBottomSheetBehavior.
          if (newState == BottomSheetBehavior.STATE_DRAGGING) {
            ((LockableBottomSheetBehavior) BottomSheetBehavior.from(findViewById((R.id.ad_view)))).setLocked(true);
          }
        }
        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) { }
      });

      // Peek height depends on whether the playback queue holds anything: an empty queue means no
      // player bar sits above the menu.
      if (QueueManager.getInstance().getCurrentQueueSize() == 0) {
        int peekHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_player_with_menu_peek_height);
        BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(peekHeight); //No player in the queue
      } else {
        int peekHeight = getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_ad_with_player_menu_peek_height);
        BottomSheetBehavior.from(findViewById(R.id.ad_view)).setPeekHeight(peekHeight);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    setLeftNavigation();
    // Registered on every resume so this activity receives connectivity changes while visible.
    App.getInstance().setConnectivityListener(this);

  }

  private void initViews() {
    setToolbarWithTitle(R.string.playlists, R.drawable.ic_hamburger, true);
    // The navigation icon toggles the left drawer, and the first opening also sets the drawer-used
    // preference.
    baseToolbar.setNavigationOnClickListener(v -> {
      if (mHomeDrawerLayout.isDrawerOpen(GravityCompat.START)) {
        mHomeDrawerLayout.closeDrawer(GravityCompat.START);        //Close Left Navigation Drawer with Animation
      } else {
        if (!PreferenceManager.isDrawerUsed()) {
          PreferenceManager.setDrawerUsed(true);
        }
        mHomeDrawerLayout.openDrawer(GravityCompat.START);         //Open Left Navigation Drawer with Animation
      }
    });

    playlistHomeRecyclerView = findViewById(R.id.playlist_home_recycler_view);
    playlistFilterIv = findViewById(R.id.playlist_home_filter);
    filterLay = findViewById(R.id.filter_lay);
    tvFilter = findViewById(R.id.tv_filter_txt);
    // The dialog exists only after the first tab selection has called updateSubTheme, so taps
    // before that do nothing.
    playlistFilterIv.setOnClickListener(v -> {
      if (subThemeBSDialog != null){
        subThemeBSDialog.show();
      }

    });

    noNetwork = findViewById(R.id.no_network);
    TextView tvGoOffline = findViewById(R.id.go_offline);
    // Offline mode needs both a logged-in and a premium user; either check failing shows the same
    // toast.
    tvGoOffline.setOnClickListener(v -> {
      if(PreferenceManager.isUserLoggedIn()){
        if (PreferenceManager.getPremiumState()) {
          enableOfflineControls(true); //Enable offline controls
          PreferenceManager.switchOfflineMode(true);
          IntentHelper.openDownloads(this);
        } else {
          ToastHelper.showLong(mContext, "You are not premium user");
        }

      }else{
        ToastHelper.showLong(mContext, "You are not premium user");
      }
    });
  }




  private void prepareObjects() {
    playlistHomeRecyclerView.setHasFixedSize(true);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
    playlistHomeRecyclerView.setLayoutManager(linearLayoutManager);
    playlistHomeTabAdapter =  new PlThemeAdapter(mContext, mPlThemesList,  onChildItemClickListener, true);
    playlistHomeRecyclerView.setAdapter(playlistHomeTabAdapter);

  }

  /**
   * Tab clicks from PlThemeAdapter go straight to selectedPlTab with the clicked position.
   */
  private OnChildItemClickListener onChildItemClickListener = PlaylistsHomeActivity.this::selectedPlTab;

  private void processDeepLink() {
    FirebaseAnalytics.getInstance(App.getInstance());
    // The listener is bound to this activity's lifecycle. The raw intent data is used only when
    // the dynamic link task fails or returns no result. A successful result with a null link
    // leaves deepLink null.
    FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnCompleteListener(this, task -> {
      Uri deepLink = null;
      if (task.isSuccessful() && task.getResult() != null) {
        PendingDynamicLinkData pd = task.getResult();
        if (pd != null)
          deepLink = pd.getLink();
      } else if (getIntent().getData() != null) {
        deepLink = getIntent().getData();
      }

      if (deepLink != null) {
        if (deepLink.getHost().equalsIgnoreCase("www.tunes.example")) {
          Logger.d("PlaylistHome deepLink", deepLink);
          List<String> urlSegments = deepLink.getPathSegments();
          // For example, a path of /playlists/love-songs gives defaultTab "love-songs"; a link
          // with no path segments gives null.
          defaultTab  = urlSegments.isEmpty() ? null : urlSegments.get(urlSegments.size()-1);
          getPlaylistHomeThemeDetails();
        }
      } else {
        defaultTab  = null;
        getPlaylistHomeThemeDetails();
      }
    });

  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected int getContentViewId() {
    return R.layout.activity_playlist_home;
  }

  @Override
  protected int getNavigationMenuItemId() {
    return R.id.action_playlists;
  }


  //Setting Default Hardcode Themes
  private void setDefaultPlThemes() {
    // These fixed entries are re-added on every parse and always occupy indices 0 and 1, which the
    // keyword matching relies on.
    mPlThemesList.add(new PlThemes("101", "Recent", "recent", "0", "0", "demo_user7",false));
    mPlThemesList.add(new PlThemes("102", "Popular", "popular", "0", "0", "demo_user7",false));
  }

  private void getPlaylistHomeThemeDetails() {
    // The response is handed to parsePlThemesAndSubThemes. Errors go to VolleyErrorHandler, and
    // the tag identifies this request in the shared queue.
    VolleyRequest<JSONObject> request = new VolleyRequest(ApiHelper.getPlThemesAndSubThemes(), JSONObject.class, false);
    request.listener((Response.Listener<JSONObject>) this::parsePlThemesAndSubThemes);
    request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
    RequestManager.getInstance().addToRequestQueue(request, "API_PLAYLIST_HOME_THEMES");
  }

  private void parsePlThemesAndSubThemes(JSONObject response) {
    try {
      // Both lists are cleared before refilling, so a repeated response does not duplicate tabs;
      // the fixed themes are then added back ahead of the server themes.
      mPlThemesList.clear();
      mPlSubThemesList.clear();
      setDefaultPlThemes(); //Default Hardcode Themes
      Gson gson = new GsonBuilder().create();
      // A missing "parent" or "child" array throws a JSONException, which is caught below and
      // logged.
      mPlThemesList.addAll(gson.fromJson(String.valueOf(response.getJSONArray("parent")), new TypeToken<ArrayList<PlThemes>>() {}.getType()));
      mPlSubThemesList.addAll(gson.fromJson(String.valueOf(response.getJSONArray("child")), new TypeToken<ArrayList<PlThemes>>() {}.getType()));

      playlistHomeTabAdapter.setData(mPlThemesList);
      if (!TextUtils.isEmpty(defaultTab)) {
        // Matching removes "songs" from each keyword and, past the fixed tabs, appends "-songs". A
        // keyword "lovesongs" at index 3 becomes "love-songs" and matches defaultTab "love-songs",
        // while "recent" at index 0 stays "recent". With no match, the first tab is selected.
        int defaultIndex = 0;
        for (int i = 0; i < mPlThemesList.size(); i++) {
          String keyword = mPlThemesList.get(i).getKeyword().replace("songs", "");
          if (i > 1)
            keyword = keyword.concat("-songs");
          if (keyword.equalsIgnoreCase(defaultTab)) {
            defaultIndex = i;
            break;
          }
        }
        selectedPlTab(defaultIndex);
      } else {
        Logger.d("PlHome_Selected_Value", "" + getIntent().getIntExtra("selected_position", 0));
        // Without a deep-link tab, the caller's "selected_position" extra picks the tab,
        // defaulting to 0.
        selectedPlTab(getIntent().getIntExtra("selected_position", 0));
      }
    } catch (Exception e) {
      // Any failure here is written to the exception file, including an out-of-range position
      // thrown by selectedPlTab, so tabs may stay populated with no fragment shown.
      Logger.writeExceptionFile(e);
    }
  }

  /**
   * commitAllowingStateLoss lets the swap proceed even if the network callback arrives after the
   * state was saved, at the cost of the change being lost on restore.
   */
  public void replaceFragment(PlThemes plThemes) {
    Fragment songsFragment = PlaylistsHomeFragment.newInstance(plThemes);
    FragmentManager manager = getSupportFragmentManager();
    FragmentTransaction ft = manager.beginTransaction();
    ft.replace(R.id.playlist_home_fragment_container, songsFragment);
    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    ft.commitAllowingStateLoss();
  }

  private void selectedPlTab(int position){
    // Highlights the tab, shows its fragment, rebuilds its sub-theme sheet, and scrolls it into
    // view. The analytics event is sent only when the title is non-empty.
    playlistHomeTabAdapter.setSelectedIndex(position);
    replaceFragment(mPlThemesList.get(position));
    // The tab's parent id is the key compared against each sub-theme's parent id.
    updateSubTheme(mPlThemesList.get(position).getParentId());
    playlistHomeRecyclerView.smoothScrollToPosition(position);
    if (!TextUtils.isEmpty(mPlThemesList.get(position).getTitle()))
      EventHelper.eventContentType("RALRORIX_TAB_PLAYLISTS", mPlThemesList.get(position).getTitle());
  }



  private void updateSubTheme(String parentId){
    // A fresh dialog and view are built on every tab selection and replace the previous ones, so
    // each tab's filter starts clean.
    subThemeBSDialog = new BottomSheetDialog(mContext, R.style.BottomSheetTheme_Transparent);
    View sheetView = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_subtheme, null);
    subThemeBSDialog.setContentView(sheetView);
    subThemeBSDialog.setCanceledOnTouchOutside(true);

    mBottomSheetList.clear();
    for(int i=0; i<mPlSubThemesList.size();i++){
      if(parentId.equalsIgnoreCase(mPlSubThemesList.get(i).getParentId())){
        mBottomSheetList.add(mPlSubThemesList.get(i));
      }
    }
    // Clears the highlight, since the previous position belonged to another tab's sub-themes.
    selectedPos = -1;
    // The filter row appears only when this tab has sub-themes, and its label resets to "All".
    if(mBottomSheetList.size()>0){
      tvFilter.setText("All");
      filterLay.setVisibility(View.VISIBLE);
    }else{
      filterLay.setVisibility(View.GONE);
    }

    subThemeListView = sheetView.findViewById(R.id.category_list);
    // ArrayAdapter fills item_title from each PlThemes' toString. Both color branches are needed
    // because recycled row views keep their earlier color.
    ArrayAdapter adapter = new ArrayAdapter<PlThemes>(mContext, R.layout.adapter_bottomsheet, R.id.item_title, mBottomSheetList) {
      @NonNull
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // SET TEXT COLOR
        if (selectedPos == position)
          ((TextView) v.findViewById(R.id.item_title)).setTextColor(getResources().getColor(R.color.colorAccent));
        else
          ((TextView) v.findViewById(R.id.item_title)).setTextColor(getResources().getColor(R.color.text_secondary));
        return v;
      }
    };
    subThemeListView.setAdapter(adapter);
    adapter.notifyDataSetChanged();

    // Picking a sub-theme updates the label and loads that sub-theme in the fragment container. It
    // then stores the position, redraws the rows so the highlight moves, and closes the sheet.
    subThemeListView.setOnItemClickListener((parent, view, position, id) -> {
      tvFilter.setText(mBottomSheetList.get(position).getTitle());
      replaceFragment(mBottomSheetList.get(position));
      selectedPos = position;
      adapter.notifyDataSetChanged();
      subThemeBSDialog.dismiss();
    });
  }

  @Override
  public void onNetworkConnectionChanged(boolean isConnected) {
    if (isConnected) {
      noNetwork.setVisibility(View.GONE);
    } else {
      noNetwork.setVisibility(View.VISIBLE);
    }
  }

}
