/*
 * Shows songs for multi-selection. The selection lives in mSelectedSongs keyed by song id, so it
 * stays with a song when rows move. Each bind draws either a tick or add icon on the checkbox or,
 * when the checkbox is hidden, a flip animation between the thumbnail and a selected marker. A
 * click calls toggleEditSelection, which flips the song's entry, stores the row in
 * lastUpdatedIndex and rebinds that row so animateIfNecessary flips only it. Select-all and clear
 * set mUpdateAllAnimation so the next layout pass flips every bound row. Swipes and drags arrive
 * through RecyclerViewItemListener and are forwarded to the SongClickListener.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralrorix.android.R;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.interfaces.RecyclerViewItemListener;
import com.ralrorix.android.interfaces.SongClickListener;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.tooltip.Tooltip;
import com.ralrorix.android.utils.AnimationHelper;
import com.ralrorix.android.utils.FlipAnimator;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;

public class SongRecommendedAdapter extends RecyclerView.Adapter<RecommendedSongHolder>
        implements RecyclerViewItemListener, Filterable {

    /**
     * Starts true, so a plain row click toggles selection from the first tap.
     */
    private boolean isInEditMode = true;

    private Context mContext;
    /**
     * Keys are song ids, not positions. A selected song maps to true and deselecting deletes the
     * key, so size() equals the number of selected songs.
     */
    private SparseBooleanArray mSelectedSongs;
    OnItemClick mOnItemClick;

    private ArrayList<Song> mSongData;
    private SongClickListener mSongListener;
    private RecyclerView mRecyclerView;
    private ItemTouchHelper dragHelper;

    private boolean mShowCheckBox = false;

    private boolean mDraggable = false;
    private boolean mShowPlayingAnimation = false;

    /**
     * Set by toggleEditSelectionAll and clearEditSelections, and cleared by a post made during the
     * bind that reads it.
     */
    private boolean mUpdateAllAnimation = false;
    /**
     * Index of the row whose selection changed last. -1 means none; animateIfNecessary resets it
     * to -1 after running a flip.
     */
    private int lastUpdatedIndex = -1;

    /**
     * While true, rows are bound with a text_secondary background, and the first bind of row 0
     * plays the swipe hint.
     */
    private boolean mShowSwipeAnimation = false;


    public SongRecommendedAdapter(Context context, ArrayList<Song> data) {
        this.mSelectedSongs = new SparseBooleanArray();
        this.mContext = context;
        this.mSongData = data;
    }

    @Override
    public RecommendedSongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return RecommendedSongHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(RecommendedSongHolder viewHolder, int position) {

        if (position != -1) {
            if (mRecyclerView != null) {
                // Binding the last row adds bottom padding equal to the player peek height so that
                // row stays uncovered. Binding any other row clears it only while the last row is
                // not shown.
                if (position == mSongData.size() - 1) {
                    // With 0 s for left, top and right, only the bottom padding changes.
                    mRecyclerView.setPadding(0, 0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_player_peek_height));
                } else if (mRecyclerView.findViewHolderForAdapterPosition(mSongData.size() - 1) == null) {
                    mRecyclerView.setPadding(0, 0, 0, 0);
                }
            }

            Song songData = mSongData.get(position);
            setDataToViews(viewHolder, songData);
            setClickListeners(viewHolder, songData);
            updateUiModeWithCheckbox(viewHolder);
            updateCheckedState(viewHolder, songData, position);

            Helper.showTooltip(mContext, viewHolder.ivCheckBox, "Tap to add track to this playlist!", Tooltip.Gravity.BOTTOM);


            // The hint runs once: after row 0 animates, both the flag and the stored swipe gesture
            // preference are cleared.
            if (mShowSwipeAnimation) {
                if (position == 0) {
                    AnimationHelper.swipeAction(mContext, viewHolder.itemView.findViewById(R.id.root_view), 800);
                    mShowSwipeAnimation = false;
                    PreferenceManager.clearSwipeGesture();
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        return mSongData.size();
    }

    private void setDataToViews(RecommendedSongHolder viewHolder, Song songData) {
        if (mShowSwipeAnimation) {
            viewHolder.mRootContainer.setBackgroundColor(mContext.getResources().getColor(R.color.text_secondary));
        } else {
            viewHolder.mRootContainer.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        }
        viewHolder.tvSongTitle.setText(songData.getSongTitle());
        viewHolder.tvSongAlbum.setText(songData.getSingers());

        GlideApp.with(mContext)
                .load(songData.getAlbumThumb())
                .placeholder(R.drawable.img_default_square)
                .fallback(R.drawable.img_default_square)
                .error(R.drawable.img_default_square)
                .thumbnail(0.3f)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(viewHolder.ivSongThumb);
    }

    private void setClickListeners(RecommendedSongHolder viewHolder, Song songData) {

        // On a checkbox click, mOnItemClick is told whether any song is still selected and the
        // current count. Deselecting the only selected song sends (false, 0).
        viewHolder.ivCheckBox.setOnClickListener(view -> {
            isInEditMode = true;
            toggleEditSelection(viewHolder.getAdapterPosition());
            if (mSongListener != null)
                mSongListener.onIconClicked(viewHolder.getAdapterPosition(), songData);
            if (mOnItemClick != null) {
                if (mSelectedSongs.size() > 0) {
                    mOnItemClick.onClick(true, mSelectedSongs.size());
                } else {
                    mOnItemClick.onClick(false, mSelectedSongs.size());
                }
            }
        });

        viewHolder.ivSongThumb.setOnClickListener(view -> {
            isInEditMode = true;
            toggleEditSelection(viewHolder.getAdapterPosition());
            if (mSongListener != null)
                mSongListener.onIconClicked(viewHolder.getAdapterPosition(), songData);
        });
        viewHolder.itemView.setOnLongClickListener(view -> {
            isInEditMode = true;
            toggleEditSelection(viewHolder.getAdapterPosition());
            // Returns true, consuming the long click, when no listener is set; otherwise the
            // listener's own result is returned.
            return mSongListener == null || mSongListener.onLongClick(viewHolder.getAdapterPosition(), songData);
        });

        viewHolder.ivSongMoreMenu.setOnClickListener(view -> {
            Helper.navigateSongInfoCarousal(mContext, new ArrayList<>(), mSongData, viewHolder.getAdapterPosition());
        });

        // isInEditMode is only ever set to true, so a row click always toggles selection before
        // the listener is told.
        viewHolder.itemView.setOnClickListener(view -> {
            if (isInEditMode) {
                toggleEditSelection(viewHolder.getAdapterPosition());
            }
            if (mSongListener != null) {
                mSongListener.onSongClicked(viewHolder.getAdapterPosition(), songData);
            }
        });
    }

    private void updateUiModeWithCheckbox(RecommendedSongHolder viewHolder) {
        if (mShowCheckBox) {
            viewHolder.ivCheckBox.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ivCheckBox.setVisibility(View.INVISIBLE);
        }
    }

    private void updateCheckedState(RecommendedSongHolder viewHolder, Song songData, int position) {
        // With the checkbox shown, the icon shows the selection directly. With it hidden, the
        // selection is shown through animateIfNecessary instead.
        if (mSelectedSongs.get(songData.getId(), false)) {

            if (mShowCheckBox) {
                viewHolder.ivCheckBox.setImageResource(R.drawable.ic_green_tick);
            }
            else {
                animateIfNecessary(viewHolder, position);
            }
        } else {
            if (mShowCheckBox) {
                viewHolder.ivCheckBox.setImageResource(R.drawable.ic_add_green_mode);
            }
            else {
                animateIfNecessary(viewHolder, position);
            }
        }
    }

    /**
     * Flips the song's entry by id and records the row, so the rebind requested by
     * notifyItemChanged runs that row's flip animation.
     */
    private void toggleEditSelection(int position) {
        if (mSelectedSongs.get(mSongData.get(position).getId(), false)) {
            mSelectedSongs.delete(mSongData.get(position).getId());
            lastUpdatedIndex = position;
        } else {
            mSelectedSongs.put(mSongData.get(position).getId(), true);
            lastUpdatedIndex = position;
        }
        notifyItemChanged(position);
    }

    private void animateIfNecessary(RecommendedSongHolder viewHolder, int position) {
        boolean selected = mSelectedSongs.get(mSongData.get(position).getId(), false);

        if (mUpdateAllAnimation) {
            // The reset is posted so it runs after the current layout pass, which lets every row
            // bound in that pass flip before the flag clears.
            viewHolder.itemView.post(() -> mUpdateAllAnimation = false);
            if (selected) {
                viewHolder.ivSongSelected.setVisibility(View.VISIBLE);
                FlipAnimator.flipView(mContext, viewHolder.ivSongThumb, viewHolder.ivSongSelected, false);
            } else {
                FlipAnimator.flipView(mContext, viewHolder.ivSongThumb, viewHolder.ivSongSelected, true);
                viewHolder.ivSongSelected.setVisibility(View.INVISIBLE);
            }
            lastUpdatedIndex = -1;
        }
        // After a bulk flip lastUpdatedIndex is already -1 here, so a row is flipped once, not
        // twice.
        if (lastUpdatedIndex == position) {
            if (selected) {
                viewHolder.ivSongSelected.setVisibility(View.VISIBLE);
                FlipAnimator.flipView(mContext, viewHolder.ivSongThumb, viewHolder.ivSongSelected, false);
            } else {
                FlipAnimator.flipView(mContext, viewHolder.ivSongThumb, viewHolder.ivSongSelected, true);
                viewHolder.ivSongSelected.setVisibility(View.INVISIBLE);
            }
            lastUpdatedIndex = -1;
        }
    }

    public void setShowCheckBox(boolean showCheckBox) {
        this.mShowCheckBox = showCheckBox;
    }

    /**
     * The check is on identity, so passing the same list instance again after editing it does not
     * redraw the rows.
     */
    public void setData(ArrayList<Song> songDataList) {
        if (mSongData != songDataList) {
            mSongData = songDataList;
            notifyDataSetChanged();
        }
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    @Override
    public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, Object item) {
        // Only the removal is signalled here; mSongData is not changed in this method. The
        // listener receives the position and the swiped item.
        final int position = viewHolder.getAdapterPosition();
        notifyItemRemoved(position);
        if (mSongListener != null)
            mSongListener.onSongSwiped(position, (Song) item);
    }

    @Override
    public void onReArranged(int fromPosition, int toPosition) {
        // The swap comes before the listener call so that mSongData.get(toPosition) is the moved
        // song. During a drag, repeated adjacent swaps move the song one step at a time.
        Collections.swap(mSongData, fromPosition, toPosition);
        if (mSongListener != null)
            mSongListener.onSongReArranged(fromPosition, toPosition, mSongData.get(toPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * The RecyclerView is used only for the padding logic in onBindViewHolder. Without it, no
     * padding is changed.
     */
    public void setRecyclerView(RecyclerView mRecyclerView) {
        this.mRecyclerView = mRecyclerView;
    }

    public int getSelectedItemCount() {
        return mSelectedSongs.size();
    }

    public SparseBooleanArray getSelectedSongs() {
        return mSelectedSongs;
    }

    public void setSelectedSongs(SparseBooleanArray selectedSongs) {
        // Replaces the selection map without redrawing any rows.
        this.mSelectedSongs = selectedSongs;
    }

    public void toggleEditSelectionAll() {
        // Marks every song id as selected, overwriting existing entries, so the count becomes the
        // number of distinct ids.
        for (int i = 0; i < mSongData.size(); i++) {
            mSelectedSongs.put(mSongData.get(i).getId(), true);
        }

        mUpdateAllAnimation = true;
        this.notifyDataSetChanged();
    }

    public void clearEditSelections() {
        mUpdateAllAnimation = true;
        mSelectedSongs.clear();
        this.notifyDataSetChanged();
    }

    public void setSongListener(SongClickListener mSongListener) {
        this.mSongListener = mSongListener;
    }

    @Override
    public void onItemClicked(RecyclerView.ViewHolder viewHolder, int position, Object item) {

    }

    public void showSwipeAnimation() {
        this.mShowSwipeAnimation = true;
    }


    public void setSongSelectedListener(OnItemClick onItemClick) {
        this.mOnItemClick = onItemClick;
    }

    /**
     * songSelected is true when at least one song is selected, and songCount is the current
     * selection size.
     */
    public interface OnItemClick {
        void onClick(boolean songSelected, int songCount);

    }
}
