package com.ralrorix.android.widget.RecyclerView;

/**
 * The two actions a {@link SwipeController} row offers. Left is the action on the left side,
 * taken when the row is swiped to the right; right is the one on the right side, taken when the
 * row is swiped to the left. Each gets the adapter position of the row.
 */
public interface SwipeControllerActions {

    void onLeftClicked(int position);

    void onRightClicked(int position);
}
