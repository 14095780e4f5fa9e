/*
 * Binds a list of Album items to a RecyclerView, choosing the row layout and behaviour from the
 * caller's class name passed as simpleName. A scroll listener asks onLoadMoreListener for more
 * data near the end and blocks further requests until setLoaded is called. A Filter narrows the
 * shown list by album name, while setData swaps the source list for both the adapter and the
 * filter. On the downloads screen, the two SparseBooleanArrays track selected rows and rows to
 * animate, and toggleEditSelection, clearEditSelections and resetAnimationIndex drive a flip
 * between album art and a check icon. Tapping a row opens the album, either inside a
 * ContentDetailActivity context or by launching one.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.ContentDetailActivity;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.fragment.AlbumFragment;
import com.ralrorix.android.fragment.ArtistOverviewTabFragment;
import com.ralrorix.android.fragment.DownloadSuggestionChildFragment;
import com.ralrorix.android.fragment.DownloadsAlbumFragment;
import com.ralrorix.android.fragment.DownloadsHomeFragment;
import com.ralrorix.android.fragment.SearchArtistsTabFragment;
import com.ralrorix.android.interfaces.AlbumListener;
import com.ralrorix.android.interfaces.OnLoadMoreListener;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.FlipAnimator;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PreferenceManager;

import java.io.File;
import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ItemViewHolder> implements Filterable {

    private Context mContext;
    private String simpleName;
    private String contentOrigin;
    /**
     * Set to true by openAlbumScreen for the downloads screens, and passed to AlbumFragment along
     * with loadType.
     */
    private boolean isOfflineAlbum = false;
    private String loadType = "album";
    /**
     * mDataList is what gets bound and can be swapped for filter results; mDataFilterList keeps
     * the unfiltered list.
     */
    private ArrayList<Album> mDataList, mDataFilterList;
    private SearchFilter mFilter;
    /**
     * True while a load-more request is pending; the scroll listener sets it and setLoaded clears
     * it.
     */
    private boolean loading;
    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * How many rows from the end a load is triggered; with 50 items and the last visible at index
     * 30, 30 + 20 >= 50 triggers a load.
     */
    private int visibleThreshold = 20;
    private OnLoadMoreListener onLoadMoreListener;
    private RecyclerView mRecyclerView;

    /**
     * Positions that were flipped to selected, so clearEditSelections can flip them back when
     * reverseAllAnimations is true.
     */
    private SparseBooleanArray animationItemsIndex;
    /**
     * Keys are adapter positions and are present only while selected, so size() is the selected
     * count.
     */
    private SparseBooleanArray offlineManageSelectedItems;
    private boolean reverseAllAnimations = false;
    /**
     * Static, so it is shared by every AlbumAdapter instance; -1 means no row has a pending flip
     * animation.
     */
    private static int currentSelectedIndex = -1;

    private AlbumListener offlineAlbumListener;

    public AlbumAdapter(Context context, String className, AlbumListener offlineAlbumListener,
                        ArrayList<Album> dataList, RecyclerView recyclerView) {
        this.loading = false;
        this.totalItemCount = 0;
        this.mContext = context;
        this.mDataList = dataList;
        this.simpleName = className;
        this.mRecyclerView = recyclerView;
        this.offlineAlbumListener = offlineAlbumListener;
        this.mDataFilterList = this.mDataList;
        animationItemsIndex = new SparseBooleanArray();
        offlineManageSelectedItems = new SparseBooleanArray();
        // The listener is attached in the constructor, so the RecyclerView must already have a
        // LinearLayoutManager (or a subclass) for the cast below to succeed.
        this.mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = recyclerView.getLayoutManager().getItemCount();
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    // Close to the end of the list: request more items
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    // Set even when no listener is registered, so paging stays blocked until
                    // setLoaded is called.
                    loading = true;
                }
            }

        });
    }

    @Override
    public Filter getFilter() {
        // Built once, over the list held at the first call. Later calls reuse the same filter;
        // setData replaces its source list.
        if (mFilter == null) {
            // The filter keeps a reference to the list and the adapter, so results are published
            // back into this adapter.
            mFilter = new SearchFilter(mDataFilterList, this);
        }
        return mFilter;
    }

    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public class SearchFilter extends Filter {
        ArrayList<Album> mSearchFilterList;
        AlbumAdapter mAdapter;

        SearchFilter(ArrayList<Album> searchFilterList, AlbumAdapter mAdapter) {
            this.mAdapter = mAdapter;
            this.mSearchFilterList = searchFilterList;
        }

        // Invoked in a worker thread to filter the data according to the
        // constraint.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults filterResults = new FilterResults();

            if (constraint != null && constraint.length() > 0) {
                String filterString = constraint.toString().toLowerCase();
                ArrayList<Album> filteredList = new ArrayList<>();
                for (int i = 0; i < mSearchFilterList.size(); i++) {
                    if (mSearchFilterList.get(i).getAlbumName().toLowerCase().contains(filterString)) {
                        filteredList.add(mSearchFilterList.get(i));
                    }
                }
                filterResults.count = filteredList.size();
                filterResults.values = filteredList;
            } else {
                filterResults.count = mSearchFilterList.size();
                filterResults.values = mSearchFilterList;
            }
            return filterResults;
        }

        // Invoked in the UI thread to publish the filtering results in the
        // user interface.
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only the bound list is replaced; the filter's source list is left as it is, so a
            // later empty query restores every album.
            mAdapter.mDataList = (ArrayList<Album>) results.values;
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Each simpleName maps to a layout whose view ids match the same branch in ItemViewHolder;
        // "newrelease" and ArtistOverviewTabFragment fall into the holder's last branch, so their
        // layouts must contain the adapter_album_* ids.
        if (simpleName.equalsIgnoreCase(DownloadsAlbumFragment.class.getSimpleName()) || simpleName.equalsIgnoreCase(DownloadSuggestionChildFragment.class.getSimpleName())) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_general_row, parent, false);
        } else if (simpleName.equalsIgnoreCase(SearchArtistsTabFragment.class.getSimpleName())) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_general_row, parent, false);
        } else if (simpleName.equalsIgnoreCase(ArtistSpecialAdapter.class.getSimpleName())) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_album_artist_special, parent, false);
        } else if (simpleName.equalsIgnoreCase(ArtistOverviewTabFragment.class.getSimpleName())) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_album_wrap, parent, false);
        } else if (simpleName.equalsIgnoreCase("newrelease")) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_album_new_release, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_album, parent, false);
        }
        return new ItemViewHolder(view, simpleName);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        final Album album = mDataList.get(position);

        try {
            // A downloaded cover on disk is preferred over the remote URL.
            File downloadImageFile = new File(OfflineHelper.getDownloadImagePath(album.getAlbumId()));
            if (downloadImageFile.exists()) {
                GlideApp.with(mContext)
                        .load(OfflineHelper.getDownloadImagePath(album.getAlbumId()))
                        .placeholder(R.drawable.img_default_square)
                        .fallback(R.drawable.img_default_square)
                        .error(R.drawable.img_default_square)
                        .thumbnail(0.3f)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.ivAlbumArt);
            } else if (!TextUtils.isEmpty(album.getAlbumArt())) {
                GlideApp.with(mContext)
                        .load(album.getAlbumArt())
                        .placeholder(R.drawable.img_default_square)
                        .into(holder.ivAlbumArt);
            } else {
                // Clearing cancels any pending Glide load into this recycled view, so an earlier
                // album's image cannot land on it after the default is set.
                GlideApp.with(mContext).clear(holder.ivAlbumArt);
                holder.ivAlbumArt.setImageResource(R.drawable.img_default_square);
            }
        } catch (Exception e) {
            // Image errors are logged and binding goes on, so the text and click handlers are
            // still set.
            Logger.writeExceptionFile(e);
        }

        // The ArtistSpecialAdapter holder finds only the image view, so text binding is skipped
        // for it.
        if (!simpleName.equalsIgnoreCase(ArtistSpecialAdapter.class.getSimpleName())) {
            holder.tvAlbumTitle.setText(album.getAlbumName());

            if (holder.tvAlbumSubTitle != null) {
                // A comma means more than one language is selected, so the language helps tell
                // albums apart; otherwise the music credit is shown, or the subtitle is hidden
                // when that is empty.
                if (PreferenceManager.getSelectedLanguageCodes().contains(",")) {
                    holder.tvAlbumSubTitle.setText(Helper.convertCodeToLanguage(album.getLanguage()));
                    holder.tvAlbumSubTitle.setVisibility(View.VISIBLE);
                } else if (!TextUtils.isEmpty(album.getMusic())) {
                    holder.tvAlbumSubTitle.setText(album.getMusic());
                    holder.tvAlbumSubTitle.setVisibility(View.VISIBLE);
                } else {
                    holder.tvAlbumSubTitle.setVisibility(View.GONE);
                }
            }

            if (simpleName.equalsIgnoreCase(DownloadsAlbumFragment.class.getSimpleName()) || simpleName.equalsIgnoreCase(DownloadSuggestionChildFragment.class.getSimpleName())) {

                if (album.getSongCount() > 0) {
                    holder.tvSongCount.setVisibility(View.VISIBLE);
                    holder.tvSongCount.setText(mContext.getResources().getQuantityString(R.plurals.song,
                            album.getSongCount(), album.getSongCount()));
                } else {
                    holder.tvSongCount.setVisibility(View.GONE);
                }

                // Activated state follows the selection map, so recycled rows show the right
                // highlight.
                holder.itemView.setActivated(offlineManageSelectedItems.get(position, false));
                applyIconAnimation(holder, position);

                if (simpleName.equalsIgnoreCase(DownloadSuggestionChildFragment.class.getSimpleName())) {
                    holder.ivPLDownloadAllSuggestion.setVisibility(View.VISIBLE);

                    holder.ivPLDownloadAllSuggestion.setOnClickListener(view -> Helper.fetchAndDownloadByAlbumId(mContext, album.getAlbumId()));
                }
            } else if (simpleName.equalsIgnoreCase(SearchArtistsTabFragment.class.getSimpleName())) {
                if (album.getSongCount() > 0) {
                    holder.tvSongCount.setVisibility(View.VISIBLE);
                    holder.tvSongCount.setText(mContext.getResources().getQuantityString(R.plurals.song,
                            album.getSongCount(), album.getSongCount()));
                } else {
                    holder.tvSongCount.setVisibility(View.GONE);
                }
            } else {
                holder.ivMoreMenu.setOnClickListener(view -> Helper.showAlbumMoreMenu(mContext, album, contentOrigin));
            }
        }

        if (simpleName.equalsIgnoreCase(DownloadsAlbumFragment.class.getSimpleName())) {
            // Tapping the art or the check icon reports the position and album to the listener
            // instead of opening the album.
            holder.ivAlbumArt.setOnClickListener(v -> offlineAlbumListener.onIconClicked(position, album));

            holder.ivAlbumSelected.setOnClickListener(v -> offlineAlbumListener.onIconClicked(position, album));

            // Once any row is selected, a row tap changes the selection through the listener; with
            // none selected it opens the album.
            holder.itemView.setOnClickListener(v -> {
                if (getSelectedItemCount() > 0) {
                    offlineAlbumListener.onAlbumRowClicked(position, album);
                } else {
                    openAlbumScreen(holder, album);
                }
            });

            // Returning true consumes the long press, so the click listener does not also fire.
            holder.itemView.setOnLongClickListener(v -> {
                offlineAlbumListener.onAlbumRowLongClicked(position);
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return true;
            });

        } else {
            holder.itemView.setOnClickListener(v -> openAlbumScreen(holder, album));
        }
    }

    /**
     * Rotation is reset before showing a view because a recycled row may keep the Y rotation left
     * by an earlier flip. The flip runs only for the row just toggled (currentSelectedIndex) or,
     * when deselecting all, for rows recorded in animationItemsIndex; resetting the index
     * afterwards stops a later rebind from animating the row again.
     */
    private void applyIconAnimation(ItemViewHolder holder, int position) {
        if (offlineManageSelectedItems.get(position, false)) {
            holder.ivAlbumArt.setVisibility(View.INVISIBLE);
            resetIconYAxis(holder.ivAlbumSelected);
            holder.ivAlbumSelected.setVisibility(View.VISIBLE);
            if (currentSelectedIndex == position) {
                FlipAnimator.flipView(mContext, holder.ivAlbumSelected, holder.ivAlbumArt, true);
                resetCurrentIndex();
            }
        } else {
            holder.ivAlbumSelected.setVisibility(View.INVISIBLE);
            resetIconYAxis(holder.ivAlbumArt);
            holder.ivAlbumArt.setVisibility(View.VISIBLE);
            if ((reverseAllAnimations && animationItemsIndex.get(position, false)) || currentSelectedIndex == position) {
                FlipAnimator.flipView(mContext, holder.ivAlbumSelected, holder.ivAlbumArt, false);
                resetCurrentIndex();
            }
        }
    }

    private void openAlbumScreen(ItemViewHolder holder, Album album) {
        // Both downloads screens switch to the offline album mode and load type.
        if (simpleName.equals(DownloadsAlbumFragment.class.getSimpleName()) |
                simpleName.equals(DownloadsHomeFragment.class.getSimpleName())) {
            isOfflineAlbum = true;
            loadType = "album_offline";
        }

        try {
            // When mContext is a ContentDetailActivity, the album fragment is loaded into it, with
            // a shared-element transition on Lollipop and later.
            AlbumFragment albumFragment = AlbumFragment.newInstance(album, isOfflineAlbum,
                    contentOrigin, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The transition name is the album id, so the destination can match the same image
                // view.
                holder.ivAlbumArt.setTransitionName(album.getAlbumId());
                ((ContentDetailActivity) mContext).loadAlbumFragmentWithTransition(albumFragment,
                        holder.ivAlbumArt);
            } else {
                ((ContentDetailActivity) mContext).loadAlbumFragment(albumFragment);
            }
        } catch (ClassCastException cce) {
            // Any other context fails the cast, so a new ContentDetailActivity is launched with
            // the album fields in a Bundle.
            Bundle bundle = new Bundle();
            bundle.putString("from", album.getAlbumId());
            bundle.putString("load", loadType);
            bundle.putString("album_id", album.getAlbumId());
            bundle.putString("album_title", album.getAlbumName());
            bundle.putString("album_year", album.getAlbumYear());
            bundle.putString("album_language", album.getLanguage());
            bundle.putString("album_image", album.getAlbumArt());
            bundle.putString("content_origin", contentOrigin);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.ivAlbumArt.setTransitionName(album.getAlbumId());
                IntentHelper.launchWithTransition(mContext, ContentDetailActivity.class, bundle, holder.ivAlbumArt, album.getAlbumId());
            } else {
                IntentHelper.launch(mContext, ContentDetailActivity.class, bundle);
            }

            Logger.d("openAlbumScreen ClassCastException", cce.getMessage());
        }
    }

    private void resetIconYAxis(View view) {
        if (view.getRotationY() != 0) {
            view.setRotationY(0);
        }
    }

    private void resetCurrentIndex() {
        currentSelectedIndex = -1;
    }

    public void setData(ArrayList<Album> mDataList) {
        // Passing the same list instance does nothing; a new list replaces both the bound and
        // unfiltered lists, and the filter's source if the filter exists.
        if (this.mDataList != mDataList) {
            this.mDataList = mDataList;
            this.mDataFilterList = mDataList;
            if (mFilter != null) {
                mFilter.mSearchFilterList = mDataList;
            }
            notifyDataSetChanged();
        }
    }

    public void onItemAdd(Album album, int position) {
        mDataList.add(position, album);
        notifyItemInserted(position);
        // Rows after the insert are rebound because their click handlers captured the old
        // positions.
        notifyItemRangeChanged(position, mDataList.size() - position);
    }

    public void setOrigin(String origin) {
        this.contentOrigin = origin;
    }

    public void clearEditSelectionsByPos(int position) {
        offlineManageSelectedItems.delete(position);
    }

    public void onItemDismiss(int position) {
        // -1 and out-of-range positions are ignored.
        if (position == -1 || position >= mDataList.size()) {
            return;
        }
        mDataList.remove(position);
        clearEditSelectionsByPos(position);
        // Selections above the removed row move down one place, so they follow their albums.
        shiftSelectionsAfter(position);
        notifyItemRemoved(position);
        // Rebinding from the removed position refreshes the positions captured by the click
        // lambdas.
        notifyItemRangeChanged(position, getItemCount());
    }

    /**
     * The map is cloned first because its keys are rewritten while iterating; for example
     * selections {1, 5} after removing 3 become {1, 4}.
     */
    private void shiftSelectionsAfter(int position) {
        SparseBooleanArray copy = offlineManageSelectedItems.clone();
        offlineManageSelectedItems.clear();
        for (int i = 0; i < copy.size(); i++) {
            int key = copy.keyAt(i);
            offlineManageSelectedItems.put(key > position ? key - 1 : key, copy.valueAt(i));
        }
    }

    @Override
    public int getItemCount() {
        return mDataList != null && mDataList.size() > 0 ? mDataList.size() : 0;
    }

    public void toggleEditSelection(int pos) {
        // Records the toggled row so applyIconAnimation flips only that row on the rebind that
        // notifyItemChanged triggers.
        currentSelectedIndex = pos;
        if (offlineManageSelectedItems.get(pos, false)) {
            offlineManageSelectedItems.delete(pos);
            animationItemsIndex.delete(pos);
        } else {
            offlineManageSelectedItems.put(pos, true);
            animationItemsIndex.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    /**
     * Ends the reverse-all mode that clearEditSelections turns on and forgets which rows were
     * flipped.
     */
    public void resetAnimationIndex() {
        reverseAllAnimations = false;
        animationItemsIndex.clear();
    }

    public void toggleEditSelectionAll() {
        // Marks every current position selected without setting currentSelectedIndex, so rows
        // switch without a flip animation.
        for (int i = 0; i < mDataList.size(); i++) {
            offlineManageSelectedItems.put(i, true);
        }
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedItemsBooleanArray() {
        // Returns the live map, not a copy, so the caller sees later changes and can change it
        // too.
        return offlineManageSelectedItems;
    }

    public int getSelectedItemCount() {
        return offlineManageSelectedItems.size();
    }

    public void clearEditSelections() {
        // Tells applyIconAnimation to flip back every row still in animationItemsIndex on the full
        // rebind that follows.
        reverseAllAnimations = true;
        offlineManageSelectedItems.clear();
        notifyDataSetChanged();
    }

    protected static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAlbumArt, ivMoreMenu;
        ImageView ivAlbumSelected;
        TextView tvAlbumTitle, tvAlbumSubTitle, tvSongCount;
        ImageView ivPLDownloadAllSuggestion;

        /**
         * Looks up views with the same simpleName branches as onCreateViewHolder; fields a branch
         * does not set stay null, which onBindViewHolder relies on by skipping or null-checking
         * them.
         */
        ItemViewHolder(View itemView, String sClass) {
            super(itemView);
            if (sClass.equalsIgnoreCase(DownloadsAlbumFragment.class.getSimpleName()) || sClass.equalsIgnoreCase(DownloadSuggestionChildFragment.class.getSimpleName())) {
                tvAlbumTitle = itemView.findViewById(R.id.adapter_playlist_details_title);
                tvSongCount = itemView.findViewById(R.id.adapter_playlist_profile_name);
                ivAlbumArt = itemView.findViewById(R.id.adapter_playlist_bg_image);
                ivAlbumSelected = itemView.findViewById(R.id.iv_pl_selected);
                ivPLDownloadAllSuggestion = itemView.findViewById(R.id.iv_download_song);
            } else if (sClass.equalsIgnoreCase(SearchArtistsTabFragment.class.getSimpleName())) {
                tvAlbumTitle = itemView.findViewById(R.id.adapter_playlist_details_title);
                tvSongCount = itemView.findViewById(R.id.adapter_playlist_profile_name);
                ivAlbumArt = itemView.findViewById(R.id.adapter_playlist_bg_image);
                ivAlbumSelected = itemView.findViewById(R.id.iv_pl_selected);
                ivPLDownloadAllSuggestion = itemView.findViewById(R.id.iv_download_song);
            } else if (sClass.equalsIgnoreCase(ArtistSpecialAdapter.class.getSimpleName())) {
                ivAlbumArt = itemView.findViewById(R.id.adapter_pl_image);
            } else {
                tvAlbumTitle = itemView.findViewById(R.id.adapter_album_title);
                tvAlbumSubTitle = itemView.findViewById(R.id.adapter_album_music);
                ivAlbumArt = itemView.findViewById(R.id.adapter_album_image);
                ivMoreMenu = itemView.findViewById(R.id.adapter_album_more);
                ivAlbumSelected = itemView.findViewById(R.id.iv_album_selected);
            }
        }
    }
}
