/*
 * Checks off the main thread whether another page exists. If pageTotalCount is greater than
 * pageCurrentCount, it advances the page and calls loadMoodTracks(true), which appends the
 * results; otherwise it only logs. With 3 total pages, nothing more is requested once page 3 has
 * loaded.
 */
package com.ralrorix.android.fragment;

import android.os.AsyncTask;

import com.ralrorix.android.utils.Logger;

class MoodLoadMoreTask extends AsyncTask<Void, Void, Void> {
    final MoodLoadMoreListener listener;


    MoodLoadMoreTask(MoodLoadMoreListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        if (listener.fragment.pageTotalCount > listener.fragment.pageCurrentCount) {
            listener.fragment.pageCurrentCount++;
            Logger.d("MoodChildFragment", "mLoadMoreListener  pageCurrentCount " + listener.fragment.pageCurrentCount);
            listener.fragment.loadMoodTracks(true);
        } else {
            Logger.d("MoodChildFragment", "mLoadMoreListener CurrentCount  reached TotalCount");
        }
        return null;
    }
}
