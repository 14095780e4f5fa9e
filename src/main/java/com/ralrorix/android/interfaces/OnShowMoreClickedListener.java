package com.ralrorix.android.interfaces;

/**
 * The "show more" tile at the end of a shortened list was clicked.
 */
public interface OnShowMoreClickedListener {

    void onShowMoreClicked();
}
