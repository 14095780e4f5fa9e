/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification. A
 * message with a notification payload takes the console path, which reads the title, body and
 * image from that payload and the link from its data map. Any other message takes the data path,
 * which first copies its data map into static Config fields that the display methods then read. On
 * both paths Picasso fetches the image on the main thread: a loaded bitmap gives a picture
 * notification in a landscape or square layout, and a missing URL or failed load gives a plain
 * text notification. Picture notifications are posted with a placeholder image, and Glide then
 * loads the image into the posted notification's view.
 */
package com.ralrorix.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.request.target.NotificationTarget;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralrorix.android.R;
import com.ralrorix.android.data.Config;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class FirebaseCustomNotificationService extends FirebaseMessagingService {

    /**
     * A message with a notification payload never reaches the data path, even when it also carries
     * data. Its data map is still read for the link.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if (remoteMessage.getNotification() != null) {
            loadConsoleNotificationData(remoteMessage);
        } else {
            if (remoteMessage.getData() != null) {
                loadCustomNotificationData(remoteMessage);
            }
        }
    }

    // [GetConsoleNotification]
    /**
     * Holds console targets strongly while they load, because Picasso holds targets only weakly;
     * static, as the service may be destroyed before the image arrives.
     */
    private static final Set<Target> consoleTargets = new HashSet<>();

    private void loadConsoleNotificationData(RemoteMessage remoteMessage) {

        // Picasso's bitmap becomes the large icon and the big picture. Only width strictly greater
        // than height counts as landscape: 1200x800 gets the landscape layout, while 800x800 and
        // 800x1200 get the square one.
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                consoleTargets.remove(this);
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    displayConsoleNotificationCustomUI(bitmap, remoteMessage, true);
                } else {
                    displayConsoleNotificationCustomUI(bitmap, remoteMessage, false);
                }

            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                consoleTargets.remove(this);
                displayConsoleDataDefaultNotification(remoteMessage);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        if (remoteMessage != null) {
            // Picasso requires into() to be called on the main thread, hence the post. Its
            // callbacks are then also delivered on the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(
                    () -> {
                        // A null image URL and one whose string form is empty both fall back to
                        // the text notification.
                        if (remoteMessage.getNotification().getImageUrl() != null
                                && !TextUtils.isEmpty(remoteMessage.getNotification().getImageUrl().toString())) {
                            // The target is added before the load starts because Picasso can call
                            // back synchronously from its memory cache. If the add came after,
                            // that callback's remove would run first and the target would stay in
                            // the set.
                            consoleTargets.add(target);
                            Picasso.get().load(remoteMessage.getNotification().getImageUrl()).into(target);
                        } else {
                            displayConsoleDataDefaultNotification(remoteMessage);
                        }
                    }
            );
        }
    }
    // [GetConsoleNotification]

    // [GetCustomNotification]
    private void loadCustomNotificationData(RemoteMessage remoteMessage) {
        // Keys missing from the data map leave the matching Config field null. The display methods
        // read these shared fields, so this message's data is copied into them on the main thread
        // right before each read: a message received meanwhile cannot change what this one shows.
        Map<String, String> data = remoteMessage.getData();

        Runnable copyToConfig = () -> {
            Config.title = data.get("title");
            Config.body = data.get("content");
            Config.link = data.get("link");
            Config.imageUrl = data.get("imageUrl");
            Config.channelId = data.get("channelId");
            Config.id = data.get("id");
            Config.msgId = data.get("msgid");
        };

        if (remoteMessage.getData() != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(
                    () -> {
                        copyToConfig.run();
                        // An empty or missing imageUrl skips Picasso and shows the text
                        // notification straight away.
                        if (!TextUtils.isEmpty(Config.imageUrl)) {
                            // A target of its own: Picasso cancels an earlier load into the same target.
                            Target target = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    customTargets.remove(this);
                                    // Example: message A's image is still loading when message B
                                    // arrives, and B's task copies B into Config. When A's image
                                    // lands, this rerun restores A's values first, so A's
                                    // notification keeps A's title, link and channel.
                                    copyToConfig.run();
                                    customNotificationTarget.onBitmapLoaded(bitmap, from);
                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                    customTargets.remove(this);
                                    copyToConfig.run();
                                    customNotificationTarget.onBitmapFailed(e, errorDrawable);
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                }
                            };
                            customTargets.add(target);
                            // The URL read here is this message's own, because the copy and this
                            // read happen in the same main-thread task.
                            Picasso.get().load(Config.imageUrl).into(target);
                        } else {
                            sendCustomDataDefaultNotification();
                        }
                    }
            );
        } else {
            // Config is not refreshed on this branch, so the notification shows whatever values
            // Config currently holds.
            sendCustomDataDefaultNotification();
        }

        // This runs on the receiving thread as soon as the work is posted, so "received" is saved
        // before any notification appears and whether or not one does.
        Helper.saveNotificationReport(getApplicationContext(), data.get("id"), data.get("msgid"),"received");
    }

    /** Holds each data message's target strongly while it loads, as consoleTargets does. */
    private static final Set<Target> customTargets = new HashSet<>();

    /**
     * Ids of the data messages' notifications, counted on from the clock: messages shown in the
     * same millisecond would otherwise share an id, and the later one would replace the earlier.
     */
    private static final AtomicInteger customNotificationIds = new AtomicInteger((int) System.currentTimeMillis());

    /**
     * Shows a data message once its image has loaded or failed; each message's own target hands
     * its result here after copying the message's data into Config.
     */
    Target customNotificationTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (bitmap.getWidth() > bitmap.getHeight()) {
                displayCustomNotificationCustomUI(bitmap, true);
            } else {
                displayCustomNotificationCustomUI(bitmap, false);
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // A failed load falls back to text, and Config still holds this message's data from
            // the target's copy.
            sendCustomDataDefaultNotification();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };
    // [GetCustomNotification]

    private void displayConsoleNotificationCustomUI(Bitmap bitmap, RemoteMessage remoteMessage, boolean isLandScape) {

        // This one clock reading serves as the notification's when-time, its group key and, cast
        // to int, its id.
        long notificationTime = System.currentTimeMillis();

        Calendar c = Calendar.getInstance();

        // The time field uses a 12-hour clock with an AM/PM marker, in the default locale and time
        // zone.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy hh:mm a");
        String formattedDate = df.format(c.getTime());

        String notificationTitle = remoteMessage.getNotification().getTitle();
        String notificationDesc = remoteMessage.getNotification().getBody();
        Uri remoteImageUrl = remoteMessage.getNotification().getImageUrl();

        // Using RemoteViews to bind custom layouts into Notification
        RemoteViews remoteViews;

        // A bundled placeholder fills the image view first. Glide replaces it in the same view
        // once the remote image loads.
        if (isLandScape) {
            remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.custom_land_image_notification);
            remoteViews.setImageViewResource(R.id.image, R.drawable.img_default_land);
        } else {
            remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.custom_square_image_notification);
            remoteViews.setImageViewResource(R.id.image, R.drawable.img_default_square);
        }

        // Set Notification Data using SetTextViewText
        remoteViews.setTextViewText(R.id.title, Helper.toCamelCase(notificationTitle));
        remoteViews.setTextViewText(R.id.text, notificationDesc);
        remoteViews.setTextViewText(R.id.update_time, formattedDate);

        Map<String, String> data = remoteMessage.getData();

        Uri deepLink = null;
        try {
            // Uri.parse throws on a null link, so a message without one leaves deepLink null here,
            // and the openapp fallback below applies.
            deepLink = Uri.parse(data.get("link"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (deepLink == null) {
            deepLink = Uri.parse("ralrorix://" + "openapp");
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(deepLink);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Only ralrorix-scheme links or the www host are pinned to this package; any other link opens
        // in whatever app handles VIEW for it.
        if (deepLink.getScheme() != null && deepLink.getHost() != null && deepLink.getScheme() != null && deepLink.getHost() != null && (deepLink.getScheme().equalsIgnoreCase("ralrorix") || deepLink.getHost().equalsIgnoreCase("www.musicapp.example")
        )) {
            Logger.d("Firebase " + "onMessageReceived setPackage", "" + App.getInstance().getPackageName());
            intent.setPackage(App.getInstance().getPackageName());
        }

        String notificationChannelId;

        try {
            // The console path never writes Config.channelId, so this reads the value left by the
            // last data message, or the default if none has set one.
            notificationChannelId = !TextUtils.isEmpty(Config.channelId) ? Config.channelId : "channel" + ".local.general.updates";
        } catch (Exception e) {
            e.printStackTrace();
            notificationChannelId = "channel" + ".local.general.updates";
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);


        Logger.d("Firebase " + "onMessageReceived notificationChannelId ", notificationChannelId + "");

        // setContent supplies the collapsed custom view and BigPictureStyle the expanded one,
        // where bigLargeIcon(null) hides the large icon. A group key taken from the clock keeps
        // each notification in a group of its own.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "channel.local.general.updates")
                .setSmallIcon(R.drawable.img_notification_small_icon)
                .setColor(App.getInstance().getResources().getColor(R.color.colorAccent))
                .setContent(remoteViews)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setGroup(String.valueOf(notificationTime))
                .setContentTitle(notificationTitle)
                .setLargeIcon(bitmap)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null))
                .setWhen(notificationTime)
                .build();

        NotificationManager notificationManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The cast keeps the low 32 bits of the millisecond clock. The Glide target below receives
        // the same id, so its update replaces this notification instead of adding a second one.
        int notificationSingleId = (int) notificationTime;
        notificationManager.notify(notificationSingleId, notification);

        // When Glide delivers, NotificationTarget sets the bitmap into R.id.image of these
        // RemoteViews and re-posts the notification under the given id.
        NotificationTarget notificationTarget = new NotificationTarget(
                this.getApplicationContext(),
                R.id.image,
                remoteViews,
                notification,
                notificationSingleId);

        // Glide fetches the image from the payload URL on its own, separately from the bitmap
        // Picasso already supplied for the big picture.
        GlideApp.with(getApplicationContext()).
                asBitmap().
                load(remoteImageUrl).
                into(notificationTarget);
    }

    /**
     * Text-only notification for the console path, used when the message has no image URL or
     * Picasso's load fails.
     */
    private void displayConsoleDataDefaultNotification(RemoteMessage remoteMessage) {

        String notificationTitle = remoteMessage.getNotification().getTitle();
        String notificationDesc = remoteMessage.getNotification().getBody();
        Uri remoteImageUrl = remoteMessage.getNotification().getImageUrl();

        // NotificationCompat.Builder Object
        NotificationCompat.Builder builder;

        Map<String, String> data = remoteMessage.getData();

        Uri deepLink = null;
        try {
            deepLink = Uri.parse(data.get("link"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (deepLink == null) {
            deepLink = Uri.parse("ralrorix://" + "openapp");
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(deepLink);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (deepLink.getScheme() != null && deepLink.getHost() != null && deepLink.getScheme() != null && deepLink.getHost() != null && (deepLink.getScheme().equalsIgnoreCase("ralrorix") || deepLink.getHost().equalsIgnoreCase("www.musicapp.example")
        )) {
            Logger.d("Firebase " + "onMessageReceived setPackage", "" + App.getInstance().getPackageName());
            intent.setPackage(App.getInstance().getPackageName());
        }


        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

        String notificationChannelId = "channel" + ".local.general.updates";

        Logger.d("Firebase " + "onMessageReceived notificationChannelId", notificationChannelId + "");

        // PRIORITY_MAX takes effect only below Android 8. From Android 8 on, the importance of the
        // notification's channel decides instead.
        builder = new NotificationCompat.Builder(getApplicationContext(), "channel.local.general.updates")
                .setSmallIcon(R.drawable.img_notification_small_icon)
                .setColor(App.getInstance().getResources().getColor(R.color.colorAccent))
                .setContentTitle(notificationTitle)
                .setAutoCancel(true)
                .setContentText(notificationDesc)
                .setContentIntent(pendingIntent)
                .setGroup(String.valueOf(System.currentTimeMillis()))
                .setPriority(NotificationCompat.PRIORITY_MAX);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the millisecond clock cast to int, the same scheme as the console picture
        // notification.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }

    /**
     * Reads the message from Config, so it must run on the main thread right after the caller's
     * copy. Any later copy would make it show another message.
     */
    private void displayCustomNotificationCustomUI(Bitmap bitmap, boolean isLandScape) {


        long notificationTime = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy hh:mm a");
        String formattedDate = df.format(c.getTime());

        String notificationTitle = Config.title;
        String notificationDesc = Config.body;
        String deepLink = Config.link;
        String remoteImageUrl = Config.imageUrl;

        // Using RemoteViews to bind custom layouts into Notification
        RemoteViews remoteViews;

        if (isLandScape) {
            remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.custom_land_image_notification);
            remoteViews.setImageViewResource(R.id.image, R.drawable.img_default_land);
        } else {
            remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.custom_square_image_notification);
            remoteViews.setImageViewResource(R.id.image, R.drawable.img_default_square);
        }

        // Set Notification Data using SetTextViewText
        Logger.d("sendCustomNotificationCustomUI notificationTitle", notificationTitle);
        Logger.d("sendCustomNotificationCustomUI notificationTitle 2", Helper.toCamelCase(notificationTitle));
        Logger.d("sendCustomNotificationCustomUI notificationDesc", notificationDesc);

        // Unlike the console path, the title is set as received, not camel-cased. The logs above
        // show both forms.
        remoteViews.setTextViewText(R.id.title, notificationTitle);
        remoteViews.setTextViewText(R.id.text, notificationDesc);
        remoteViews.setTextViewText(R.id.update_time, formattedDate);

        // A message without a link falls back to opening the app
        Uri parsedUri = deepLink == null ? null : Uri.parse(deepLink);

        if (parsedUri == null) {
            parsedUri = Uri.parse("ralrorix://" + "openapp");
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(parsedUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (parsedUri.getScheme() != null && parsedUri.getHost() != null && parsedUri.getScheme() != null && parsedUri.getHost() != null && (parsedUri.getScheme().equalsIgnoreCase("ralrorix") || parsedUri.getHost().equalsIgnoreCase("www.musicapp.example")
        )) {
            Logger.d("Firebase " + "onMessageReceived setPackage", "" + App.getInstance().getPackageName());
            intent.setPackage(App.getInstance().getPackageName());
        }

        String notificationChannelId;

        try {
            notificationChannelId = !TextUtils.isEmpty(Config.channelId) ? Config.channelId : "channel" + ".local.general.updates";
        } catch (Exception e) {
            e.printStackTrace();
            notificationChannelId = "channel" + ".local.general.updates";
        }


        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

        Logger.d("Firebase " + "onMessageReceived notificationChannelId", notificationChannelId + "");

        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "channel.local.general.updates")
                .setSmallIcon(R.drawable.img_notification_small_icon)
                .setColor(App.getInstance().getResources().getColor(R.color.colorAccent))
                .setContent(remoteViews)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setGroup(String.valueOf(notificationTime))
                .setContentTitle(notificationTitle)
                .setLargeIcon(bitmap)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null))
                .setWhen(notificationTime)
                .build();

        NotificationManager notificationManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Ids come from the shared counter, so two messages in the same millisecond still differ.
        // If the counter starts at 1000, the first two ids are 1001 and 1002, and it wraps to
        // negative values after Integer.MAX_VALUE.
        int notificationSingleId = customNotificationIds.incrementAndGet();
        notificationManager.notify(notificationSingleId, notification);

        NotificationTarget notificationTarget = new NotificationTarget(
                this.getApplicationContext(),
                R.id.image,
                remoteViews,
                notification,
                notificationSingleId);

        // The URL is Config.imageUrl, which is still this message's own because no other
        // main-thread task runs between the copy and this call.
        GlideApp.with(getApplicationContext()).
                asBitmap().
                load(remoteImageUrl).
                into(notificationTarget);

    }

    /**
     * Text notification for the data path, used when the image URL is empty, the image load fails,
     * or getData() returned null.
     */
    private void sendCustomDataDefaultNotification() {

        // A message without a link falls back to opening the app
        Uri deepLink = Config.link == null ? null : Uri.parse(Config.link);

        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (deepLink == null) {
            deepLink = Uri.parse("ralrorix://" + "openapp");
        }

        intent.setData(deepLink);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (deepLink.getScheme() != null && deepLink.getHost() != null && deepLink.getScheme() != null && deepLink.getHost() != null && (deepLink.getScheme().equalsIgnoreCase("ralrorix") || deepLink.getHost().equalsIgnoreCase("www.musicapp.example")
        )) {
            Logger.d("Firebase " + "onMessageReceived setPackage", "" + App.getInstance().getPackageName());
            intent.setPackage(App.getInstance().getPackageName());
        }

        // A missing or empty channelId keeps the default channel. The chosen id is the one passed
        // to the builder below.
        String notificationChannelId = "channel.local.general.updates";
        try {
            if (!TextUtils.isEmpty(Config.channelId)) {
                notificationChannelId = Config.channelId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

        Logger.d("Firebase " + "onMessageReceived notificationChannelId", notificationChannelId + "");

        // NotificationCompat.Builder Object
        NotificationCompat.Builder builder = null;

        builder = new NotificationCompat.Builder(getApplicationContext(), notificationChannelId)
                .setSmallIcon(R.drawable.img_notification_small_icon)
                .setColor(App.getInstance().getResources().getColor(R.color.colorAccent))
                .setContentTitle(Config.title)
                .setAutoCancel(true)
                .setContentText(Config.body)
                .setContentIntent(pendingIntent)
                .setGroup(String.valueOf(System.currentTimeMillis()))
                .setPriority(NotificationCompat.PRIORITY_MAX);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This draws from the same counter as the picture notifications, so notifications from the
        // data path get distinct ids from each other.
        notificationManager.notify(customNotificationIds.incrementAndGet(), builder.build());
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Logger.d("FirebaseToken onNewToken", s);
    }


}
