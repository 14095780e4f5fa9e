/*
 * Backs an editable song list with a RecyclerView. It supports selecting several songs, reordering
 * by drag, removing by swipe, searching titles, and loading more items as the end of the list
 * comes near. The scroll listener added in the constructor asks for more items once the user is
 * near the end, then stays quiet until setLoaded is called. Selections are kept in a
 * SparseBooleanArray keyed by Song.getId() rather than by position, and each toggle records the
 * changed position so that only that row plays the flip animation when rebound. list holds the
 * rows on screen, which may be filter results, while mDataFilterList holds the list that the
 * filter searches.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralrorix.android.R;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.holder.EditableSongHolder;
import com.ralrorix.android.interfaces.OnLoadMoreListener;
import com.ralrorix.android.interfaces.RecyclerViewItemListener;
import com.ralrorix.android.interfaces.SongClickListener;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.AnimationHelper;
import com.ralrorix.android.utils.FlipAnimator;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Swipe and rearrange events arrive through RecyclerViewItemListener, and search arrives through
 * Filterable.
 */
public class SongRowEditableAdapter extends RecyclerView.Adapter<EditableSongHolder> implements RecyclerViewItemListener, Filterable {

    private Context mContext;
    private SongClickListener mSongListener;
    /**
     * The rows being shown. SearchFilter.publishResults and setData replace it.
     */
    private ArrayList<Song> list;
    private RecyclerView mRecyclerView;
    /**
     * Set when a load-more request is sent and cleared only by setLoaded, so only one request is
     * outstanding at a time.
     */
    private boolean loading = false;
    private OnLoadMoreListener onLoadMoreListener;

    private int lastVisibleItem;
    private int totalItemCount = 0;
    /**
     * How many rows from the end a load is triggered. Example: with 50 items and the last visible
     * position at 40, 50 <= 40 + 10 is true, so a load is triggered.
     */
    private int visibleThreshold = 10;

    private boolean isInEditMode = false;
    private boolean mShowCheckBox = false;
    private boolean mShowAlbumArt = true;
    private boolean mDraggable = false;
    private ItemTouchHelper dragHelper;
    private boolean mShowPlayingAnimation = false;
    private SparseBooleanArray mSelectedSongs = new SparseBooleanArray();
    /**
     * Set by select-all and clear-all so that every row bound in the following pass flips.
     */
    private boolean mUpdateAllAnimation = false;
    /**
     * Position of the most recent single toggle, or -1 when no toggled row is waiting to animate.
     */
    private int lastUpdatedIndex = -1;
    private boolean mShowSwipeAnimation = false;
    /**
     * The source list that the filter searches. It is separate from list so that filtering again
     * always starts from the full data.
     */
    private ArrayList<Song> mDataFilterList;
    private SearchFilter mFilter;

    public SongRowEditableAdapter(Context context, ArrayList<Song> songData, RecyclerView recyclerView) {
        mContext = context;
        list = songData;
        mDataFilterList = songData;

        // The RecyclerView passed here is used only for this scroll listener. The padding logic
        // uses mRecyclerView, which is set through setRecyclerView.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = recyclerView.getLayoutManager().getItemCount();
                // The cast requires a LinearLayoutManager or one of its subclasses.
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    // End has been reached
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    // The flag is set even when no listener is registered, which also stops later
                    // checks until setLoaded is called.
                    loading = true;

                }
            }
        });
    }

    @NonNull
    @Override
    public EditableSongHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // This adapter has a single view type.
        return EditableSongHolder.create(parent, mContext);
    }

    @Override
    public void onBindViewHolder(@NonNull EditableSongHolder holder, int position) {

        if (position == -1) return;

        // Binding the last row adds the player peek height as bottom padding. Binding any other
        // row clears the padding only while the last row has no attached holder.
        if (mRecyclerView != null) {
            if (position == list.size() - 1) {

                mRecyclerView.setPadding(0, 0, 0,
                        mContext.getResources()
                                .getDimensionPixelSize(R.dimen.bottom_sheet_player_peek_height));

            } else if (mRecyclerView.findViewHolderForAdapterPosition(list.size() - 1) == null) {
                mRecyclerView.setPadding(0, 0, 0, 0);
            }

        }

        // The order of steps matters. updateUiForDraggable runs after setMoreClickListeners and
        // sets its own click listener on ivSongMoreMenu, so taps on that view reach the later
        // listener.
        Song song = list.get(position);
        holder.checkTrackDownloadStatus(mContext, song);
        setDataToViews(holder, song);
        setClickListeners(holder, song);
        setMoreClickListeners(holder, list);
        updateUiModeWithCheckbox(holder);
        updateCheckedState(holder, song, position);
        updateUiForDraggable(holder);

        // The swipe hint plays on row 0 only once. The flag is cleared and
        // PreferenceManager.clearSwipeGesture is called as soon as it starts.
        if (mShowSwipeAnimation && position == 0) {
            AnimationHelper.swipeAction(mContext, holder.itemView.findViewById(R.id.root_view), 800);
            mShowSwipeAnimation = false;
            PreferenceManager.clearSwipeGesture();
        }
    }

    /**
     * Tapping the more menu enters edit mode and toggles this row. It opens the song info carousel
     * only when a SongClickListener is set.
     */
    private void setMoreClickListeners(EditableSongHolder holder, ArrayList<Song> data) {
        holder.ivSongMoreMenu.setOnClickListener(v -> {

            isInEditMode = true;

            toggleEditSelection(holder.getAdapterPosition());

            if (mSongListener != null) {
                Helper.navigateSongInfoCarousal(mContext,
                        new ArrayList<>(),
                        data,
                        holder.getAdapterPosition());
            }

        });
    }

    /**
     * Call this after new items have been appended so that the scroll listener can request the
     * next page.
     */
    public void setLoaded() {
        loading = false;
    }

    /**
     * Called when the scroll listener detects that the user is near the end of the list.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private void setDataToViews(EditableSongHolder holder, Song song) {

        // The highlight background follows mShowSwipeAnimation, which is still true while the hint
        // row is being bound.
        if (mShowSwipeAnimation) {
            holder.mRootContainer.setBackgroundColor(mContext.getResources().getColor(R.color.text_secondary));
        } else {
            holder.mRootContainer.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        }

        holder.tvSongTitle.setText(song.getSongTitle());
        holder.tvSongAlbum.setText(song.getSingers());

        if (mShowAlbumArt) {
            holder.ivSongThumb.setVisibility(View.VISIBLE);
            holder.ivSmallPlayIcon.setVisibility(View.VISIBLE);

            holder.ivSongEqualizer.setVisibility(View.INVISIBLE);

            // A downloaded image at OfflineHelper's path is preferred. The remote album thumbnail
            // is used only when that file does not exist.
            File file = new File(OfflineHelper.getDownloadImagePath(song.getSongId()));

            if (file.exists()) {
                GlideApp.with(mContext)
                        .load(OfflineHelper.getDownloadImagePath(song.getSongId()))
                        .placeholder(R.drawable.img_default_square)
                        .fallback(R.drawable.img_default_square)
                        .error(R.drawable.img_default_square)
                        .thumbnail(0.3f)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.ivSongThumb);
            } else {
                GlideApp.with(mContext)
                        .load(song.getAlbumThumb())
                        .placeholder(R.drawable.img_default_square)
                        .fallback(R.drawable.img_default_square)
                        .error(R.drawable.img_default_square)
                        .thumbnail(0.3f)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.ivSongThumb);
            }

        } else {
            holder.ivSongThumb.setVisibility(View.INVISIBLE);
            holder.ivSmallPlayIcon.setVisibility(View.INVISIBLE);
            holder.ivSongEqualizer.setVisibility(View.INVISIBLE);

        }

        // Only the song whose id matches the queue's current media id, ignoring case, shows the
        // running equalizer and tint. Every other row stops its animation and shows the small play
        // icon. The equalizer drawable must be an AnimationDrawable.
        if (mShowPlayingAnimation) {


            if (QueueManager.getInstance().getCurrentMediaId().equalsIgnoreCase(song.getSongId())) {
                holder.ivSongEqualizer.setVisibility(View.VISIBLE);
                holder.tintView.setVisibility(View.VISIBLE);
                holder.ivSmallPlayIcon.setVisibility(View.INVISIBLE);
                ((AnimationDrawable) holder.ivSongEqualizer.getDrawable()).start();
            } else {
                ((AnimationDrawable) holder.ivSongEqualizer.getDrawable()).stop();
                holder.ivSongEqualizer.setVisibility(View.GONE);
                holder.tintView.setVisibility(View.GONE);
                holder.ivSmallPlayIcon.setVisibility(View.VISIBLE);
            }

        }

    }

    //Set click listeners
    private void setClickListeners(EditableSongHolder holder, Song song) {

        holder.ivCheckBox.setOnClickListener(v -> {

            isInEditMode = true;

            toggleEditSelection(holder.getAdapterPosition());

            if (mSongListener != null)
                mSongListener.onIconClicked(holder.getAdapterPosition(), song);

            if (mOnItemClick != null) {
                // Reports whether any song in the whole selection is still selected, not just this
                // row. Example: selecting one song and then deselecting it reports false.
                if (mSelectedSongs.size() > 0) {
                    mOnItemClick.onClick(true);
                } else {
                    mOnItemClick.onClick(false);
                }
            }
        });

        holder.ivSongEqualizer.setOnClickListener(v -> {
            if (isInEditMode) {
                toggleEditSelection(holder.getAdapterPosition());
            }

            if (mSongListener != null) {
                mSongListener.onIconClicked(holder.getAdapterPosition(), song);
            }
        });

        holder.ivSongThumb.setOnClickListener(v -> {
            if (isInEditMode) {
                toggleEditSelection(holder.getAdapterPosition());
            }

            if (mSongListener != null) {
                mSongListener.onIconClicked(holder.getAdapterPosition(), song);
            }
        });

        holder.itemView.setOnClickListener(view -> {
            if (isInEditMode) {
                toggleEditSelection(holder.getAdapterPosition());
            }

            if (mSongListener != null) {
                mSongListener.onSongClicked(holder.getAdapterPosition(), song);
            }
        });

        // A long press always enters edit mode and toggles the row. With no listener the press
        // counts as handled; otherwise the listener's return value decides.
        holder.itemView.setOnLongClickListener(v -> {

            isInEditMode = true;

            toggleEditSelection(holder.getAdapterPosition());

            return mSongListener == null || mSongListener.onLongClick(holder.getAdapterPosition(), song);

        });
    }

    /**
     * In checkbox mode the checkbox replaces the download icon. updateUiForDraggable runs
     * afterwards and may change the download icon again.
     */
    private void updateUiModeWithCheckbox(EditableSongHolder holder) {
        if (mShowCheckBox) {
            holder.ivDownloadSong.setVisibility(View.INVISIBLE);
            holder.ivCheckBox.setVisibility(View.VISIBLE);
        } else {
            holder.ivDownloadSong.setVisibility(View.VISIBLE);
            holder.ivCheckBox.setVisibility(View.GONE);
        }

        holder.ivSongMoreMenu.setVisibility(View.VISIBLE);

    }

    /**
     * Checkbox mode shows a checked or empty image. Otherwise animateIfNecessary reads the
     * selection itself, which is why both branches call it.
     */
    private void updateCheckedState(EditableSongHolder holder, Song song, int position) {
        if (mSelectedSongs.get(song.getId(), false)) {
            if (mShowCheckBox) {
                holder.ivCheckBox.setImageResource(R.drawable.img_selected_check_box);
            } else {
                animateIfNecessary(holder, position);
            }
        } else {
            if (mShowCheckBox) {
                holder.ivCheckBox.setImageResource(R.drawable.img_empty_check_box);
            } else {
                animateIfNecessary(holder, position);
            }
        }

    }

    private void updateUiForDraggable(EditableSongHolder holder) {

        // Outside drag mode the touch listener returns false so that normal taps fall through to
        // the click listener that opens the carousel.
        if (!mDraggable) {

            holder.ivDownloadSong.setVisibility(View.VISIBLE);
            holder.ivSongMoreMenu.setImageResource(R.drawable.ic_more_secondary_small);

            holder.ivSongMoreMenu.setOnTouchListener((v, event) -> false);

            holder.ivSongMoreMenu.setOnClickListener(v -> Helper.navigateSongInfoCarousal(mContext,
                    new ArrayList<>(),
                    list,
                    holder.getAdapterPosition()));

        } else {

            holder.ivDownloadSong.setVisibility(View.INVISIBLE);
            holder.ivSongMoreMenu.setImageResource(R.drawable.ic_drag_handle);
            // In drag mode, pressing down on the handle starts the drag at once. dragHelper must
            // have been set through setDraggable. Returning false leaves other touch handling in
            // place.
            holder.ivSongMoreMenu.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dragHelper.startDrag(holder);
                } else if (event.getAction() == MotionEvent.ACTION_BUTTON_PRESS) {
                    v.performClick();
                }
                return false;
            });

            // In drag mode a tap on the handle does nothing.
            holder.ivSongMoreMenu.setOnClickListener(v -> {

            });
        }
    }

    /**
     * Toggles selection by song id and records the position. notifyItemChanged then rebinds this
     * row, and animateIfNecessary flips only this row.
     */
    private void toggleEditSelection(int position) {

        if (mSelectedSongs.get(list.get(position).getId(), false)) {
            mSelectedSongs.delete(list.get(position).getId());
            lastUpdatedIndex = position;
        } else {
            mSelectedSongs.put(list.get(position).getId(), true);
            lastUpdatedIndex = position;
        }

        notifyItemChanged(position);
    }


    /**
     * Flips the thumbnail to the selected image or back. When mUpdateAllAnimation is set, every
     * bound row flips; otherwise only the row at lastUpdatedIndex flips. Either way
     * lastUpdatedIndex is reset to -1 afterwards.
     */
    private void animateIfNecessary(EditableSongHolder holder, int position) {

        boolean isSelected = mSelectedSongs.get(list.get(position).getId(), false);

        if (mUpdateAllAnimation) {
            if (isSelected) {
                holder.ivSongSelected.setVisibility(View.VISIBLE);
                FlipAnimator.flipView(mContext, holder.ivSongThumb, holder.ivSongSelected, false);
            } else {
                FlipAnimator.flipView(mContext, holder.ivSongThumb, holder.ivSongSelected, true);
                holder.ivSongSelected.setVisibility(View.INVISIBLE);
            }

            lastUpdatedIndex = -1;
            // The flag is cleared in a posted task rather than here, so that every row rebound in
            // the same pass by notifyDataSetChanged still sees it set.
            holder.itemView.post(() -> mUpdateAllAnimation = false);
        }

        if (lastUpdatedIndex == position) {

            if (isSelected) {
                holder.ivSongSelected.setVisibility(View.VISIBLE);
                FlipAnimator.flipView(mContext, holder.ivSongThumb, holder.ivSongSelected, false);
            } else {
                FlipAnimator.flipView(mContext, holder.ivSongThumb, holder.ivSongSelected, true);
                holder.ivSongSelected.setVisibility(View.INVISIBLE);
            }

            lastUpdatedIndex = -1;
        }
    }

    public void setShowAlbumArt(boolean showAlbumArt) {
    }

    public void setShowCheckBox(boolean showCheckBox) {
        mShowCheckBox = showCheckBox;
    }

    public void setInEditMode(boolean inEditMode) {
        isInEditMode = inEditMode;
    }

    public boolean getIsInEditMode() {
        return isInEditMode;
    }

    /**
     * Passing the same instance does nothing. A new list replaces both the shown list and the
     * filter source, and drops the cached filter so that the next getFilter searches the new data.
     */
    public void setData(ArrayList<Song> songData) {

        if (list != songData) {
            list = songData;
            mDataFilterList = songData;
            mFilter = null;
            notifyDataSetChanged();
        }
    }

    /**
     * Sends no notification, so rows already bound pick up the new mode on their next bind.
     */
    public void setDraggable(boolean draggable, ItemTouchHelper dragHelper) {
        mDraggable = draggable;
        this.dragHelper = dragHelper;
    }

    @Override
    public void onItemClicked(RecyclerView.ViewHolder holder, int action, Object pojo) {

    }

    /**
     * Only the removal notification is sent here. The position is read before the notification,
     * and the song goes to the listener together with it.
     */
    @Override
    public void onItemSwiped(RecyclerView.ViewHolder holder, int direction, Object pojo) {
        int position = holder.getAdapterPosition();
        notifyItemRemoved(position);

        if (mSongListener != null) {
            mSongListener.onSongSwiped(position, (Song) pojo);
        }
    }

    @Override
    public void onReArranged(int fromPosition, int toPosition) {
        // Example: a move from 2 to 3 swaps those two entries, so the listener receives the song
        // now at 3, which is the one that was moved.
        Collections.swap(list, fromPosition, toPosition);

        if (mSongListener != null) {
            mSongListener.onSongReArranged(fromPosition, toPosition, list.get(toPosition));
        }

        notifyItemMoved(fromPosition, toPosition);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    /**
     * Deselecting deletes the entry, so the size equals the number of selected songs.
     */
    public int getSelectedItemCount() {
        return mSelectedSongs.size();
    }

    /**
     * Returns the array the adapter itself uses, so changes made by the caller show up on the next
     * bind.
     */
    public SparseBooleanArray getSelectedSongs() {
        return mSelectedSongs;
    }

    public void setSelectedSongs(SparseBooleanArray selectedSongs) {
        mSelectedSongs = selectedSongs;
    }

    /**
     * Selects every song in the current list, which may be filtered, and never deselects any. All
     * rows then play the flip animation.
     */
    public void toggleEditSelectionAll() {
        for (int i = 0; i < list.size(); i++) {
            mSelectedSongs.put(list.get(i).getId(), true);
        }

        mUpdateAllAnimation = true;

        notifyDataSetChanged();
    }

    /**
     * Empties the selection and flips every rebound row back.
     */
    public void clearEditSelections() {
        mUpdateAllAnimation = true;
        mSelectedSongs.clear();
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // The filter is rebuilt after setData, so it searches the list last given.
        if (mFilter == null)
            mFilter = new SearchFilter(mDataFilterList, this);
        return mFilter;
    }

    public void setSongListener(SongClickListener mSongListener) {
        this.mSongListener = mSongListener;
    }

    public void showSwipeAnimation() {
        mShowSwipeAnimation = true;
    }

    /**
     * Matches the query as a case-insensitive substring of each song title from the source list. A
     * null or empty query returns the whole source list.
     */
    public class SearchFilter extends Filter {

        SongRowEditableAdapter mAdapter;
        ArrayList<Song> mSearchFilterList;

        SearchFilter(ArrayList<Song> searchFilterList, SongRowEditableAdapter adapter) {
            mAdapter = adapter;
            mSearchFilterList = searchFilterList;
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {

            FilterResults filterResults = new FilterResults();

            if (charSequence != null && charSequence.length() > 0) {
                // Lower-casing uses the default locale, applied to both the query and each title.
                charSequence = charSequence.toString().toLowerCase();

                ArrayList<Song> filterList = new ArrayList<>();

                for (int i = 0; i < mSearchFilterList.size(); i++) {
                    if (mSearchFilterList.get(i).getSongTitle().toLowerCase().contains((charSequence))) {
                        filterList.add(mSearchFilterList.get(i));
                    }
                }

                filterResults.count = filterList.size();
                filterResults.values = filterList;
            } else {
                filterResults.count = mSearchFilterList.size();
                filterResults.values = mSearchFilterList;
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Replaces only the shown list and leaves mDataFilterList intact. Selections are keyed
            // by id, so they persist through filtering.
            mAdapter.list = (ArrayList<Song>) filterResults.values;
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Receives whether any song is selected after each checkbox tap.
     */
    OnItemClick mOnItemClick;


    public interface OnItemClick {

        void onClick(boolean isSelected);
    }

    public void setSongSelectedListener(OnItemClick onItemClick) {
        mOnItemClick = onItemClick;
    }

}
