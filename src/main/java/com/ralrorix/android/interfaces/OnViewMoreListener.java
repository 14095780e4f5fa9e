package com.ralrorix.android.interfaces;

/**
 * The "view more" row under a shortened list was clicked.
 */
public interface OnViewMoreListener {

    void onViewMore();
}
