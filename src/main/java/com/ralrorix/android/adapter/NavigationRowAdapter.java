/*
 * Builds the rows of a navigation menu from a list of RowItem entries. Each entry carries a Tab
 * and a view type that picks one of four row layouts or an empty placeholder. Binding sets titles
 * and icons, adjusts the host RecyclerView's bottom padding, and attaches click handlers. These
 * handlers log the tab title to two analytics helpers and then open a screen chosen by the tab's
 * type, icon or title. Explore rows that open a category list pass one of the two Skeleton lists
 * given to the constructor. The switch row and offlineModeOn read and write the stored
 * offline-mode flag and move to the screen that matches the new mode.
 */
package com.ralrorix.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.ArtistsActivity;
import com.ralrorix.android.activity.BrowseActivity;
import com.ralrorix.android.activity.DedicationTabActivity;
import com.ralrorix.android.activity.DevotionalActivity;
import com.ralrorix.android.activity.ExploreTracksActivity;
import com.ralrorix.android.activity.HomeActivity;
import com.ralrorix.android.activity.LocalSongsActivity;
import com.ralrorix.android.activity.OfflineToggleActivity;
import com.ralrorix.android.activity.RalrorixLiveActivity;
import com.ralrorix.android.activity.ShowAllAlbumCategoryActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.MusicCategory;
import com.ralrorix.android.data.RowItem;
import com.ralrorix.android.data.Skeleton;
import com.ralrorix.android.data.Tab;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

public class NavigationRowAdapter extends RecyclerView.Adapter {

  /**
   * View type codes compared against RowItem.viewType. A row whose code matches none of these four
   * gets an EmptyViewHolder and nothing is bound to it.
   */
  private static final int NAV_ITEM = 73;
  private static final int NAV_EXPLORE = 74;
  private static final int NAV_GROUP = 75;
  private static final int NAV_SWITCH = 76;
  private Context mContext;
  private ArrayList<RowItem> mDataList;
  /**
   * Sent unchanged as the "data" list to ShowAllAlbumCategoryActivity: discoveryList for explore
   * tabs whose icon is editorspick, and exploreList for the other category tabs.
   */
  private ArrayList<Skeleton> exploreList, discoveryList;
  /**
   * Held only so that binding can change its bottom padding and check whether the last row
   * currently has a view holder.
   */
  private RecyclerView mRecyclerView;

  public NavigationRowAdapter(Context context, ArrayList<RowItem> dataList,
      ArrayList<Skeleton> exploreList, ArrayList<Skeleton> discoveryList,
      RecyclerView recyclerView) {
    mContext = context;
    mDataList = dataList;
    this.exploreList = exploreList;
    this.discoveryList = discoveryList;
    mRecyclerView = recyclerView;
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
    // NAV_ITEM and NAV_EXPLORE share NavItemHolder with different layouts, so both layouts must
    // provide tv_menu and iv_menu_icon.
    switch (type) {
      case NAV_ITEM:
        return new NavItemHolder(mContext,
            LayoutInflater.from(mContext).inflate(R.layout.adapter_nav_item, viewGroup, false));
      case NAV_EXPLORE:
        return new NavItemHolder(mContext,
            LayoutInflater.from(mContext).inflate(R.layout.adapter_nav_explore, viewGroup, false));
      case NAV_GROUP:
        return new NavGroupHolder(mContext,
            LayoutInflater.from(mContext).inflate(R.layout.adapter_nav_group, viewGroup, false));
      case NAV_SWITCH:
        return new NavSwitchHolder(mContext,
            LayoutInflater.from(mContext).inflate(R.layout.adapter_nav_switch, viewGroup, false));
      default:
        return new EmptyViewHolder(LayoutInflater.from(viewGroup.getContext())
            .inflate(R.layout.holder_empty, viewGroup, false));
    }
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    //bottom padding only while binding the last item of the list
    if (position == mDataList.size() - 1) {
      // getDimensionPixelSize turns the dimension resource into whole pixels, and only the bottom
      // edge is padded while left, top and right stay 0.
      mRecyclerView.setPadding(0, 0, 0,
          mContext.getResources()
              .getDimensionPixelSize(R.dimen.bottom_sheet_player_with_menu_peek_height));
    } else if (mRecyclerView.findViewHolderForAdapterPosition(mDataList.size() - 1) == null) {
      // Any other position clears the padding only while the last row is not shown.
      mRecyclerView.setPadding(0, 0, 0, 0);
    }

    // Each bound branch casts mObjectList to Tab, so rows of these four types must carry a Tab or
    // the cast throws ClassCastException. Rows of any other type fall through with only the
    // padding step applied.
    switch (holder.getItemViewType()) {
      case NAV_ITEM:
        Tab tab = (Tab) mDataList.get(position).mObjectList;

        NavItemHolder navItemHolder = (NavItemHolder) holder;
        navItemHolder.itemName.setText(tab.getTitle());

        // Only these three types get a fixed icon. For other types the icon is cleared.
        switch (((Tab) mDataList.get(position).mObjectList).getType()) {
          case "downloads":
            navItemHolder.itemIcon.setImageResource(R.drawable.ic_download_new);
            break;
          case "local":
            navItemHolder.itemIcon.setImageResource(R.drawable.ic_local_files);
            break;
          case "dedicate":
            navItemHolder.itemIcon.setImageResource(R.drawable.ic_dedicate);
            break;
          default:
            // Holders are recycled, so without clearing, a row could keep the icon of the row it
            // showed before.
            navItemHolder.itemIcon.setImageDrawable(null);
            break;
        }

        // The listener keeps the position from this bind and reads the Tab again from mDataList
        // when clicked. Tab types other than the three below are logged but open nothing.
        navItemHolder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            String title = ((Tab) mDataList.get(position).mObjectList).getTitle();
            FirebaseHelper.logEvent("LEFT_MENU_CLICKED", title);
            EventHelper.logFBEvent("RALRORIX_CONTENT_LEFT_MENU_CLICKED", title);

            switch (((Tab) mDataList.get(position).mObjectList).getType()) {
              case "downloads":
                IntentHelper.openDownloads(mContext);
                break;

              case "local":
                IntentHelper.launchWithAnimation(mContext, LocalSongsActivity.class);
                break;

              case "dedicate":
                IntentHelper.launchWithAnimation(mContext, DedicationTabActivity.class);
                break;
              default:
                break;
            }
          }
        });
        break;

      case NAV_EXPLORE:
        Tab tab_explore = (Tab) mDataList.get(position).mObjectList;

        NavItemHolder navExploreHolder = (NavItemHolder) holder;
        navExploreHolder.itemName.setText(tab_explore.getTitle());

        switch (((Tab) mDataList.get(position).mObjectList).getType()) {
          case "artists":
            navExploreHolder.itemIcon.setImageResource(R.drawable.ic_artists);
            break;

          case "browse":
            navExploreHolder.itemIcon.setImageResource(R.drawable.ic_browse);
            break;

          case "r_live":
            navExploreHolder.itemIcon.setImageResource(R.drawable.ic_ralrorix_live);
            break;

          default:
            // The icon name selects the remote image. Both editorspick and an empty or null icon
            // load the discover icon, and any other name loads its own. ic_discover stands in
            // while loading or on error. Any exception is printed and the icon is left unchanged.
            try {
              if (!TextUtils.isEmpty((tab_explore.getIcon()))) {
                if (tab_explore.getIcon().equalsIgnoreCase("editorspick")) {
                  GlideApp.with(mContext)
                      .load(ApiHelper.getTopCategoryIcon(mContext, "discover"))
                      .placeholder(R.drawable.ic_discover)
                      .error(R.drawable.ic_discover)
                      .into(((NavItemHolder) holder).itemIcon);
                } else {
                  GlideApp.with(mContext)
                      .load(ApiHelper.getTopCategoryIcon(mContext, tab_explore.getIcon()))
                      .placeholder(R.drawable.ic_discover)
                      .error(R.drawable.ic_discover)
                      .into(((NavItemHolder) holder).itemIcon);
                }
              } else {
                GlideApp.with(mContext)
                    .load(ApiHelper.getTopCategoryIcon(mContext, "discover"))
                    .placeholder(R.drawable.ic_discover)
                    .error(R.drawable.ic_discover)
                    .into(((NavItemHolder) holder).itemIcon);
              }
            } catch (Exception exception) {
              exception.printStackTrace();
            }
            break;
        }

        navExploreHolder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            String title = ((Tab) mDataList.get(position).mObjectList).getTitle();
            FirebaseHelper.logEvent("LEFT_MENU_CLICKED", title);
            EventHelper.logFBEvent("RALRORIX_CONTENT_LEFT_MENU_CLICKED", title);
            // Case order does not matter in a Java switch, so browse and r_live still reach their
            // own cases below. Only types other than artists, browse and r_live run the default.
            switch (((Tab) mDataList.get(position).mObjectList).getType()) {
              case "artists":
                IntentHelper.launchWithAnimation(mContext, ArtistsActivity.class);
                break;

              default:
                // The category built here is passed on only when the title is Top 10 or Trending.
                Bundle bundle_explore = new Bundle();
                MusicCategory mExploreCategory = new MusicCategory();
                mExploreCategory.setTitle(
                    ((Tab) mDataList.get(position).mObjectList).getTitle());
                mExploreCategory.setGenre(
                    ((Tab) mDataList.get(position).mObjectList).getCastType());
                mExploreCategory.setIcon(
                    ((Tab) mDataList.get(position).mObjectList).getIcon());
                mExploreCategory.setApi(
                    ((Tab) mDataList.get(position).mObjectList).getApi());
                mExploreCategory.setTag(
                    ((Tab) mDataList.get(position).mObjectList).getTag());

                String category_title =
                    ((Tab) mDataList.get(position).mObjectList).getTitle();
                // The tab icon serves as the category tag. A tab without one matches none of the tags.
                String category_tag = ((Tab) mDataList.get(position).mObjectList).getIcon();

                // Routing goes by icon tag first and then by title. Devotional opens
                // DevotionalActivity, and movies or browse open BrowseActivity. Otherwise a title
                // of Top 10 or Trending, in any case, opens ExploreTracksActivity with the built
                // category, and any other title opens ShowAllAlbumCategoryActivity with one of the
                // two Skeleton lists. For example, icon pop with title Trending goes to
                // ExploreTracksActivity, while icon editorspick with title Picks sends
                // discoveryList.
                if ("devotional".equalsIgnoreCase(category_tag)) {
                  IntentHelper.launch(mContext, DevotionalActivity.class);
                } else if ("movies".equalsIgnoreCase(category_tag)) {
                  IntentHelper.launch(mContext, BrowseActivity.class);
                } else if ("browse".equalsIgnoreCase(category_tag)) {
                  IntentHelper.launch(mContext, BrowseActivity.class);
                } else {

                  // category_title must be non-null here, since equalsIgnoreCase is called on it.
                  if (!category_title.equalsIgnoreCase("Top 10") && !category_title
                      .equalsIgnoreCase("Trending")) {

                    if ("editorspick".equalsIgnoreCase(category_tag)) {
                      Bundle discoveryBundle = new Bundle();
                      discoveryBundle.putParcelableArrayList("data", discoveryList);
                      discoveryBundle.putString("title",
                          ((Tab) mDataList.get(position).mObjectList).getTitle());
                      IntentHelper.launch(mContext, ShowAllAlbumCategoryActivity.class,
                          discoveryBundle);
                    } else {
                      Bundle mBundle = new Bundle();
                      mBundle.putParcelableArrayList("data", exploreList);
                      mBundle.putString("title",
                          ((Tab) mDataList.get(position).mObjectList).getTitle());
                      IntentHelper.launch(mContext, ShowAllAlbumCategoryActivity.class,
                          mBundle);
                    }
                  } else {
                    bundle_explore.putParcelable("data", mExploreCategory);
                    IntentHelper.launch(mContext, ExploreTracksActivity.class, bundle_explore);
                  }
                }
                break;

              case "browse":
                IntentHelper.launchWithAnimation(mContext, BrowseActivity.class);
                break;

              case "r_live":
                IntentHelper.launchWithAnimation(mContext, RalrorixLiveActivity.class);
                break;
            }
          }
        });
        break;

      case NAV_GROUP:
        NavGroupHolder navGroupHolder = (NavGroupHolder) holder;
        // Group rows are headings only: they get the title and no click listener.
        navGroupHolder.groupName.setText(((Tab) mDataList.get(position).mObjectList).getTitle());
        break;

      case NAV_SWITCH:
        NavSwitchHolder navSwitchHolder = (NavSwitchHolder) holder;
        // Any earlier listener is removed and the saved offline flag is applied before this bind's
        // listener is attached, so restoring the state triggers no listener.
        navSwitchHolder.navSwitch.setOnCheckedChangeListener(null);
        navSwitchHolder.navSwitch.setChecked(
            PreferenceManager.isInOfflineMode());
        // Toggling the switch by hand passes the new checked state straight to offlineModeOn,
        // which stores it and opens another screen.
        navSwitchHolder.navSwitch.setOnCheckedChangeListener(
            (compoundButton, isChecked) -> {
              EventHelper.eventFeatureUsed("Go offline");
              if (isChecked) {
                offlineModeOn(mContext, true);
              } else {
                offlineModeOn(mContext, false);
              }
            });
        navSwitchHolder.itemName.setText(((Tab) mDataList.get(position).mObjectList).getTitle());
        // A click elsewhere on the row flips the stored mode rather than reading the switch, and
        // does so only for a logged-in user. For anyone else it opens the sign-in screen and
        // leaves the mode unchanged.
        navSwitchHolder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

            String title = ((Tab) mDataList.get(position).mObjectList).getTitle();
            FirebaseHelper.logEvent("LEFT_MENU_CLICKED", title);
            EventHelper.logFBEvent("RALRORIX_CONTENT_LEFT_MENU_CLICKED", title);

            if (PreferenceManager.isUserLoggedIn()) {
              if (PreferenceManager.isInOfflineMode()) {
                offlineModeOn(mContext, false);
              } else {
                offlineModeOn(mContext, true);
              }
            } else {
              IntentHelper.openSignInScreen(mContext);
            }
          }
        });
        break;
    }
  }

  @Override
  public int getItemCount() {
    // A null or empty list counts as zero rows, so getItemViewType and onBindViewHolder are not
    // called while it has no rows.
    return mDataList != null && mDataList.size() > 0 ? mDataList.size() : 0;
  }

  @Override
  public int getItemViewType(int position) {
    // The row's own viewType decides which holder onCreateViewHolder builds, as listed in the NAV_
    // constants.
    return mDataList.get(position).viewType;
  }

  /**
   * Holder for view types the adapter does not know; the switch in onBindViewHolder has no case
   * for it.
   */
  public static class EmptyViewHolder extends RecyclerView.ViewHolder {

    public EmptyViewHolder(@NonNull View itemView) {
      super(itemView);
    }
  }

  public static class NavSwitchHolder extends RecyclerView.ViewHolder {

    public TextView itemName;
    public SwitchCompat navSwitch;

    public NavSwitchHolder(Context mContext, View itemView) {
      super(itemView);
      itemName = itemView.findViewById(R.id.tv_menu);
      navSwitch = itemView.findViewById(R.id.switch_menu);
    }
  }

  /**
   * Serves both NAV_ITEM and NAV_EXPLORE rows, with both views looked up once here and reused on
   * every rebind.
   */
  public static class NavItemHolder extends RecyclerView.ViewHolder {

    public TextView itemName;
    public ImageView itemIcon;

    public NavItemHolder(Context mContext, View itemView) {
      super(itemView);
      itemName = itemView.findViewById(R.id.tv_menu);
      itemIcon = itemView.findViewById(R.id.iv_menu_icon);
    }
  }

  public static class NavGroupHolder extends RecyclerView.ViewHolder {

    public TextView groupName;

    public NavGroupHolder(Context mContext, View itemView) {
      super(itemView);
      groupName = itemView.findViewById(R.id.tv_menu_group);
    }
  }

  /**
   * Turning the mode on stores the flag, then sends premium users to downloads. Other users get
   * OfflineToggleActivity and the current screen is finished, which needs context to be an
   * Activity or the cast throws ClassCastException. Turning the mode off stores the flag and opens
   * HomeActivity.
   */
  public void offlineModeOn(Context context, boolean status) {
    if (status) {
      PreferenceManager.switchOfflineMode(true);
      if (PreferenceManager.getPremiumState()) {
        IntentHelper.openDownloads(context);
      } else {
        IntentHelper.launchWithAnimation(context, OfflineToggleActivity.class);
        ((Activity) context).finish();
      }
    } else {
      PreferenceManager.switchOfflineMode(false);
      IntentHelper.launchWithAnimation(mContext, HomeActivity.class);
    }
  }
}
