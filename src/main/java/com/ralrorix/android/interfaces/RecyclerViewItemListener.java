package com.ralrorix.android.interfaces;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Gestures on the rows of an editable list: a click, a swipe in a direction, and a drag that moved
 * a row from one position to another.
 */
public interface RecyclerViewItemListener {

    void onItemClicked(RecyclerView.ViewHolder holder, int position, Object item);

    void onItemSwiped(RecyclerView.ViewHolder holder, int direction, Object item);

    void onReArranged(int fromPosition, int toPosition);
}
