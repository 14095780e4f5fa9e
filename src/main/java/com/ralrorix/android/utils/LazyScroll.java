package com.ralrorix.android.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Endless scrolling for a paged list: when the user scrolls down to within a few rows of the end
 * and no page is loading, the next page number is handed to onLoadMore and the list counts as
 * loading until the caller's setLoading(false).
 */
public abstract class LazyScroll extends RecyclerView.OnScrollListener {

    /** Rows left below the last visible one when the next page is asked for. */
    private static final int VISIBLE_THRESHOLD = 4;

    private final LinearLayoutManager mLayoutManager;
    private int mCurrentPage;
    private boolean mLoading;

    /**
     * @param layoutManager the list's layout manager (a GridLayoutManager is one too)
     * @param startPage     the page already requested; onLoadMore starts from the one after
     */
    public LazyScroll(Context context, LinearLayoutManager layoutManager, int startPage) {
        mLayoutManager = layoutManager;
        mCurrentPage = startPage;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (dy <= 0 || mLoading) {
            return;
        }
        int totalItemCount = mLayoutManager.getItemCount();
        int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
        if (lastVisibleItem + VISIBLE_THRESHOLD >= totalItemCount) {
            mCurrentPage++;
            mLoading = true;
            onLoadMore(mCurrentPage);
        }
    }

    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    public abstract void onLoadMore(int currentPage);
}
