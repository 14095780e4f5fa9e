/*
 * Handles the broadcast sent when a notification is tapped. It reads the link, id and msgid
 * extras, saves an "open" report for the id and msgid, and turns the link into a VIEW intent. That
 * intent is started inside this app only when the link passes the scheme and host check. Otherwise
 * the tap is reported but nothing opens.
 */
package com.ralrorix.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;

public class NotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.d("Firebase " + "onMessageReceived", "NotificationClickReceiver");

        // A broadcast without a "link" extra is ignored entirely, and no "open" report is saved
        // for it.
        if (intent.hasExtra("link")) {

            Logger.d("Firebase " + "onMessageReceived NotificationClickReceiver link", intent.getStringExtra("link"));

            String deepLink = intent.getStringExtra("link");
            String id = intent.getStringExtra("id");
            String msgId = intent.getStringExtra("msgid");

            Logger.d("Firebase " + "onMessageReceived NotificationClickReceiver deepLink", deepLink);
            Logger.d("Firebase " + "onMessageReceived NotificationClickReceiver id", id);
            Logger.d("Firebase " + "onMessageReceived NotificationClickReceiver msgId", msgId);

            Intent mNotificationIntent = new Intent(Intent.ACTION_VIEW);

            // Uri.parse returns a Uri for any non-null string, so the fallback below covers only a
            // link that is absent or null. A malformed link goes on to the check unchanged.
            Uri parsedUri = deepLink == null ? null : Uri.parse(deepLink);

            if (parsedUri == null) {
                parsedUri = Uri.parse("ralrorix://" + "openapp");
            }

            mNotificationIntent.setData(parsedUri);
            mNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The report is saved before the check, so a link that is then refused still counts as
            // opened.
            Helper.saveNotificationReport(context, id, msgId, "open");

            // Only ralrorix-scheme links or the two listed web hosts are launched; any other link, or
            // one lacking a scheme or host, starts nothing.
            if (parsedUri.getScheme() == null
                    || parsedUri.getHost() == null
                    || parsedUri.getScheme() == null
                    || parsedUri.getHost() == null
                    || !(parsedUri.getScheme().equalsIgnoreCase("ralrorix") || parsedUri.getHost().equalsIgnoreCase("www.musicapp.example") || parsedUri.getHost().equalsIgnoreCase("m.musicapp.example"))) {

            }else{
                Logger.d("Firebase " + "onMessageReceived setPackage", "" + App.getInstance().getPackageName());
                mNotificationIntent.setPackage(App.getInstance().getPackageName());

                // NEW_TASK is needed because a receiver's context is not an activity. Pinning the
                // package means the VIEW can only resolve to activities of this app.
                mNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(mNotificationIntent);
            }
        }
    }
}
