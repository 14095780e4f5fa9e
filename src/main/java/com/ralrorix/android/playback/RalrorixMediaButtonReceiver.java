package com.ralrorix.android.playback;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.ralrorix.android.utils.Logger;

/**
 * The app's media button receiver: hands media button presses (headset, Bluetooth, the playback
 * notification's actions) on to MusicService's media session. MediaButtonReceiver throws when it
 * finds no service to deliver to; such a press is logged and dropped.
 */
public class RalrorixMediaButtonReceiver extends MediaButtonReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            super.onReceive(context, intent);
        } catch (IllegalStateException e) {
            Logger.writeExceptionFile(e);
        }
    }

    /**
     * A media button broadcast to this receiver for one transport action (ACTION_PLAY_PAUSE,
     * ACTION_SKIP_TO_NEXT, ...), for the notification's buttons. Unlike MediaButtonReceiver's own
     * builder it marks the PendingIntent immutable, which Android 12 and later require.
     */
    public static PendingIntent buildMediaButtonPendingIntent(Context context, long action) {
        int keyCode = PlaybackStateCompat.toKeyCode(action);
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setComponent(new ComponentName(context, RalrorixMediaButtonReceiver.class));
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return PendingIntent.getBroadcast(context, keyCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
