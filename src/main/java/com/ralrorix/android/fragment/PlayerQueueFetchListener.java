/*
 * Callback handed to MusicProvider.fetchPlayerQueueFromServer by the sync button. It starts the
 * sync icon's animation when the fetch begins. On success and failure alike it refills the
 * dialog's mSongList from PlaybackHelper.getPlayerQueue(), notifies mPlayerQueueAdapter and stops
 * the animation. The sync button is made visible only while the queue tab, which builds that
 * adapter, is shown.
 */
package com.ralrorix.android.fragment;

import android.graphics.drawable.AnimationDrawable;

import com.ralrorix.android.interfaces.DataReadyListener;
import com.ralrorix.android.utils.PlaybackHelper;

import java.util.ArrayList;

class PlayerQueueFetchListener implements DataReadyListener {
    final PlayerBrowserDialog dialog;
    final AnimationDrawable drawable;

    PlayerQueueFetchListener(PlayerBrowserDialog dialog, AnimationDrawable drawable) {
        this.dialog = dialog;
        this.drawable = drawable;
    }

    @Override
    public void onDataRetrieveBegin(int requestId, boolean isShowLoading) {
        drawable.start();
    }

    @Override
    public void onDataRetrievedSuccess(int requestId, ArrayList data) {
        dialog.mSongList.clear();
        dialog.mSongList.addAll(PlaybackHelper.getPlayerQueue());
        dialog.mPlayerQueueAdapter.notifyDataSetChanged();
        drawable.stop();
    }

    @Override
    public void onDataRetrieveFailed(int requestId, String message) {
        dialog.mSongList.clear();
        dialog.mSongList.addAll(PlaybackHelper.getPlayerQueue());
        dialog.mPlayerQueueAdapter.notifyDataSetChanged();
        drawable.stop();
    }
}
