package com.ralrorix.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrorix.android.playback.MusicService;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;

/**
 * Receives the com.ralrorix.android.sleeptimer alarm set in SleepTimerFragment (MusicService
 * registers it): playback is paused through the service's media session and the sleep timer is
 * cleared.
 */
public class SleepTimerReceiver extends BroadcastReceiver {

    public SleepTimerReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("SleepTimerReceiver", "Sleep timer reached");
        // Only MusicService registers this receiver, so its session is there.
        MusicService.getInstance().mSession.getController().getTransportControls().pause();
        PreferenceManager.setSleepTimerDuration(0);
    }
}
