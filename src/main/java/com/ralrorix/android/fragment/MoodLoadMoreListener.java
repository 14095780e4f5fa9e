/*
 * Passes the adapter's load-more callback to MoodChildFragment: each call waits 300 ms on the
 * fragment's handler, then runs a MoodLoadMoreTask on the shared thread pool.
 */
package com.ralrorix.android.fragment;

import android.os.AsyncTask;

import com.ralrorix.android.interfaces.OnLoadMoreListener;

class MoodLoadMoreListener implements OnLoadMoreListener {
    final MoodChildFragment fragment;

    MoodLoadMoreListener(MoodChildFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadMore() {
        fragment.handler.postDelayed(() -> new MoodLoadMoreTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR), 300);
    }
}
