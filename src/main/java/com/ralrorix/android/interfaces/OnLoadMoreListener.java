package com.ralrorix.android.interfaces;

/**
 * A list was scrolled near its end, so the next page should be loaded.
 */
public interface OnLoadMoreListener {

    void onLoadMore();
}
