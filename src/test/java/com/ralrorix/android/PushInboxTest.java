/*
 * Exercises FCM data messages under Robolectric: push builds a RemoteMessage, hands it to a
 * FirebaseCustomNotificationService, and the tests read what the shadow NotificationManager holds.
 * tap sends a notification's content intent and starts the activity it queued, so the app's
 * routing runs as it would from the tray. NotificationClickReceiver is called directly to check
 * which links start the app. The inbox test registers a friend on the server and signs up a user,
 * has the friend send a request, then drives InboxActivity's favourite heart and friend-request
 * tab. Afterwards it checks the server's friends list and InboxDbHelper.
 */
package com.ralrorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;
import com.ralrorix.android.activity.AcceptFriendRequestActivity;
import com.ralrorix.android.activity.HomeActivity;
import com.ralrorix.android.activity.InboxActivity;
import com.ralrorix.android.activity.SongInfoDetailsActivity;
import com.ralrorix.android.data.InboxMessage;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.db.InboxDbHelper;
import com.ralrorix.android.receiver.NotificationClickReceiver;
import com.ralrorix.android.service.FirebaseCustomNotificationService;
import com.ralrorix.android.utils.EncryptionHelper;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Push and inbox: FCM data messages, their taps, and the inbox with a friend request in it. */
@RunWith(RobolectricTestRunner.class)
public class PushInboxTest {

    @Test
    public void aPushIsPostedOnItsChannelAndItsTapOpensTheSong() {
        Screen.home(true);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        push("New for you", "First Rain is out", "ralrorix://music/10001", "channel.remote.music.recommendation");
        // Exactly one notification is expected, so nothing else may post during this test.
        assertTrue(Host.runUntil(() -> shadowOf(manager).size() == 1, 5000));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("channel.remote.music.recommendation", notification.getChannelId());
        assertEquals("New for you", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("First Rain is out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // tap queues the content intent and starts it, so Home receives it as a real tap would
        // deliver it.
        tap(notification);
        // Home plays the linked song (after a video ad, when one is due for a free user) and opens its page.
        assertTrue(Host.runUntil(() -> Host.top() instanceof SongInfoDetailsActivity && queued("10001"), 30000));
        assertEquals("10001", Host.top().getIntent().getStringExtra("id"));
    }

    @Test
    public void onlyTheAppsOwnLinksArePinnedToItAndNoLinkOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // A push with no link and no channel is expected to fall back to
        // channel.local.general.updates and the openapp link.
        push("Hello", "No link", null, null);
        push("Elsewhere", "A web page", "https://elsewhere.example/news", "channel.remote.product");
        assertTrue(Host.runUntil(() -> shadowOf(manager).size() == 2, 5000));
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // getSavedIntent reads the intent inside the PendingIntent without sending it.
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            if (notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().equals("Hello")) {
                assertEquals("channel.local.general.updates", notification.getChannelId());
                assertEquals(Uri.parse("ralrorix://openapp"), intent.getData());
                assertEquals(app.getPackageName(), intent.getPackage());
            } else {
                assertEquals("channel.remote.product", notification.getChannelId());
                // The foreign web link carries no package, so the system picks its handler rather
                // than this app.
                assertNull(intent.getPackage());
            }
        }

        while (shadowOf(app).getNextStartedActivity() != null) ; // only what the receiver starts counts
        NotificationClickReceiver receiver = new NotificationClickReceiver();
        // A link on m.musicapp.example must resolve, inside this package, to HomeActivity; the
        // elsewhere.example link below must start nothing.
        receiver.onReceive(app, new Intent().putExtra("link", "https://m.musicapp.example/songs").putExtra("id", "1").putExtra("msgid", "m1"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageName(), started.getPackage());
        assertEquals(HomeActivity.class.getName(), app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        receiver.onReceive(app, new Intent().putExtra("link", "https://elsewhere.example/news"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pushesInQuickSuccessionEachShowTheirOwnMessage() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // One service takes them all, as on a device: none is posted before the last arrives.
        FirebaseCustomNotificationService service = Robolectric.setupService(FirebaseCustomNotificationService.class);
        for (String title : new String[]{"Monsoon Hits", "Winter Songs", "Hello"}) {
            Map<String, String> data = new HashMap<>();
            data.put("title", title);
            if (!title.equals("Hello")) data.put("imageUrl", "https://cdn.music.example/images/push/" + title.charAt(0) + ".png");
            service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
        }
        // The wait's result is not asserted; the set comparison below reports a missing or wrong
        // title instead. Being a set, it checks distinct titles, not the count of notifications.
        Host.runUntil(() -> titles(manager).size() == 3, 10000);
        assertEquals(new HashSet<>(Arrays.asList("Monsoon Hits", "Winter Songs", "Hello")), titles(manager));
        // Glide posts each picture notification again with its image: let that land in this test.
        Host.runUntil(() -> false, 2000);
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp-xhdpi")
    public void theInboxListsTheServersMessagesAndAcceptsAFriendRequest() throws Exception {
        // nanoTime makes the email unique, so registering the friend does not collide with an
        // earlier run.
        String friendEmail = "asha" + System.nanoTime() + "@mail.example";
        String data = "{\"email\":\"" + friendEmail + "\",\"password\":\"password1\",\"frm\":\"RALRORIX\",\"name\":\"Asha Friend\"}";
        // The JSON body is encrypted with EncryptionHelper, URL-encoded and sent as "data";
        // user.rguid in the reply is the friend's id.
        String friend = new JSONObject(Screen.server("https://ww2.music.example/svc/register_app.php",
                "data=" + URLEncoder.encode(EncryptionHelper.encrypt(data), "UTF-8"))).getJSONObject("user").getString("rguid");
        AppUser.signUp();
        String me = PreferenceManager.getRalrorixGuid();
        // The friend is the inviter and the new user the invitee, so the request shows in this
        // user's inbox.
        Screen.server("https://api1.music.example/sendfriend-request/", "inviter=" + friend + "&invitee=" + me);
        PreferenceManager.setTimeStampForOnBoard(System.currentTimeMillis());
        // Language "T" is also the l=T used to fetch the server's list below, so the test and the
        // app see the same messages.
        PreferenceManager.storePreferredLanguageCode("T");
        PreferenceManager.setSelectedLanguageCodes("T");
        Host.launch();
        assertTrue(Host.runUntil(() -> Host.top() instanceof HomeActivity, 30000));
        Activity home = Host.top();

        // The inbox count must become shown before it is clicked.
        assertTrue(Host.runUntil(() -> home.findViewById(R.id.tv_inbox_count).isShown(), 10000));
        home.findViewById(R.id.tv_inbox_count).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof InboxActivity, 5000));
        JSONArray news = new JSONObject(Screen.server("https://api1.music.example/getPushNotificationALL/?l=T&userid=" + me, null))
                .getJSONArray("beamernotifylist");
        // Waits until the first message's pMessgae text, a field name spelled as the server sends
        // it, appears on screen.
        Screen.await(InboxActivity.class, news.getJSONObject(0).getString("pMessgae"));
        // an album's heart adds it to the favourites and takes it off again
        int position = 0;
        while (!"album".equals(news.getJSONObject(position).getString("pSourceType"))) position++;
        String albumId = news.getJSONObject(position).getString("pSourceid");
        // The row is found by its subject text, and its heart toggles the album in
        // FavoritesHelper.
        View heart = SocialSupport.row(Host.top(), R.id.rv_inbox, news.getJSONObject(position).getString("pSubject")).findViewById(R.id.iv_inbox_fav);
        heart.performClick();
        assertTrue(Host.runUntil(() -> FavoritesHelper.isAlbumFav(albumId), 10000));
        heart.performClick();
        assertTrue(Host.runUntil(() -> !FavoritesHelper.isAlbumFav(albumId), 10000));

        ((ViewPager) Host.top().findViewById(R.id.viewpager)).setCurrentItem(1);
        Screen.await(InboxActivity.class, "Asha Friend");
        Screen.tap("Asha Friend");
        assertTrue(Host.runUntil(() -> Host.top() instanceof AcceptFriendRequestActivity && ShadowDialog.getLatestDialog() != null, 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
        assertTrue(Host.runUntil(() -> "You and Asha Friend are now friends".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(Screen.server("https://api1.music.example/friendslist/", "userid=" + me).contains(friend));
        // After accepting, the newest type-2 inbox entry has message type 9, and the badge count
        // drops to zero.
        List<InboxMessage> activity = new InboxDbHelper().getNotificationByType(2);
        assertEquals(9, activity.get(0).getMessageType());
        assertEquals(0, new InboxDbHelper().showInboxBadge());
    }

    /** What the FCM host does with a data message: hands it to the app's messaging service. */
    private static void push(String title, String content, String link, String channelId) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("content", content);
        if (link != null) data.put("link", link);
        if (channelId != null) data.put("channelId", channelId);
        // nanoTime gives each push its own id and msgid, so pushes do not share these values.
        data.put("id", String.valueOf(System.nanoTime()));
        data.put("msgid", "m" + System.nanoTime());
        // A fresh service is set up for each push.
        Robolectric.setupService(FirebaseCustomNotificationService.class)
                .onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
    }

    private static Set<String> titles(NotificationManager manager) {
        Set<String> titles = new HashSet<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            titles.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
        return titles;
    }

    private static boolean queued(String songId) {
        for (Song song : PlaybackHelper.getPlayerQueue()) if (song.getSongId().equals(songId)) return true;
        return false;
    }

    /** The system starts a notification's content intent when it is tapped. */
    private static void tap(Notification notification) {
        try {
            // send can throw PendingIntent.CanceledException; it is rethrown as an AssertionError
            // so the test fails.
            notification.contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The shadow only records the start, so the activity it queued is launched explicitly.
        Host.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
