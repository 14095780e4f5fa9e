package com.ralrorix.android.widget.RecyclerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.interfaces.RecyclerViewItemListener;

import java.util.List;

/**
 * Drag to reorder and, once enabled, swipe to remove for an editable list. A swiped row's item is
 * taken out of the list the adapter shows and kept in {@link #lastRemoved} under its position, so
 * the caller can put it back (undo); the adapter is then told through onItemSwiped. A drag tells
 * the adapter each step through onReArranged. Dragging starts only from the adapter's handle
 * (ItemTouchHelper.startDrag), not from a long press.
 */
public class SwipeHelper extends ItemTouchHelper.Callback {

    /**
     * Items removed by a swipe, by the position they had.
     */
    public SparseArray<Object> lastRemoved = new SparseArray<>();

    private final Context mContext;
    private final RecyclerViewItemListener mListener;
    private final List<?> mItems;
    private final Paint mBackgroundPaint = new Paint();
    private boolean mSwipeEnabled = false;
    private Drawable mSwipeIcon;

    public SwipeHelper(Context context, RecyclerViewItemListener listener, List<?> items) {
        mContext = context;
        mListener = listener;
        mItems = items;
        mBackgroundPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    /**
     * Turns swipe-to-remove on or off; the icon is drawn on the strip the row uncovers.
     */
    public void setItemSwipeEnabled(boolean enabled, @DrawableRes int icon) {
        mSwipeEnabled = enabled;
        mSwipeIcon = ContextCompat.getDrawable(mContext, icon);
    }

    public Object getRemovedItem(int position) {
        return lastRemoved.get(position);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        int swipeFlags = mSwipeEnabled ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0;
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, swipeFlags);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        mListener.onReArranged(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        Object item = mItems.remove(position);
        lastRemoved.put(position, item);
        mListener.onItemSwiped(viewHolder, direction, item);
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX != 0) {
            View itemView = viewHolder.itemView;
            int top = itemView.getTop();
            int bottom = itemView.getBottom();
            int iconSize = Math.min(mSwipeIcon.getIntrinsicHeight(), bottom - top);
            int iconTop = top + (bottom - top - iconSize) / 2;
            int iconMargin = (bottom - top - iconSize) / 2;
            c.save();
            if (dX > 0) {
                c.clipRect(itemView.getLeft(), top, itemView.getLeft() + dX, bottom);
                c.drawRect(itemView.getLeft(), top, itemView.getLeft() + dX, bottom, mBackgroundPaint);
                mSwipeIcon.setBounds(itemView.getLeft() + iconMargin, iconTop,
                        itemView.getLeft() + iconMargin + iconSize, iconTop + iconSize);
            } else {
                c.clipRect(itemView.getRight() + dX, top, itemView.getRight(), bottom);
                c.drawRect(itemView.getRight() + dX, top, itemView.getRight(), bottom, mBackgroundPaint);
                mSwipeIcon.setBounds(itemView.getRight() - iconMargin - iconSize, iconTop,
                        itemView.getRight() - iconMargin, iconTop + iconSize);
            }
            mSwipeIcon.draw(c);
            c.restore();
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
