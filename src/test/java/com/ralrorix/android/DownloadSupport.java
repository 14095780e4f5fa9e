package com.ralrorix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.ralrorix.android.activity.DownloadingActivity;
import com.ralrorix.android.activity.DownloadsActivity;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.db.OfflineDbHelper;
import com.ralrorix.android.service.DownloadService;
import com.ralrorix.android.utils.PreferenceManager;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * What the download tests share: the device's storage and the services the app starts,
 * as Android provides them; premium, which only test code may set; and reading the downloads
 * database, the notification and the server.
 */
final class DownloadSupport {

    private DownloadSupport() {
    }

    /**
     * A signed-up user who has premium. Premium is set here, in test code only (the server answers
     * every user free); the app refreshes it from the server at sign-in, so it is set after that.
     */
    static String premiumUser() {
        String email = AppUser.signUp();
        PreferenceManager.storePremiumState(true);
        return email;
    }

    /**
     * For each test: the data partition DownloadService checks for free space, which on a device is
     * /data and which the host lacks, is the app's own data folder; and Rx's io work runs in turn on
     * the thread that asks for it (DownloadsHomeFragment fills its list on Rx's io thread while the
     * main thread may lay the list out, a race a test would hit by chance). Rx's own schedulers come
     * back after the test, for the tests that follow in this JVM.
     */
    static TestRule device() {
        return new ExternalResource() {
            @Override
            protected void before() {
                ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", RuntimeEnvironment.getApplication().getDataDir());
                RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
            }

            @Override
            protected void after() {
                RxJavaPlugins.reset();
            }
        };
    }

    /**
     * Waits for the app to start DownloadService and runs it as Android does (an IntentService: a
     * new instance for each start once the previous one stopped), then the main looper until the
     * download notification says the queue is done.
     */
    static boolean runDownloads() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSystemService(NotificationManager.class).cancelAll();
        boolean[] started = new boolean[1];
        Host.runUntil(() -> {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
                    Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
                    started[0] = true;
                }
            }
            return started[0];
        }, 10000);
        return started[0] && Host.runUntil(() -> "Downloads Completed".equals(notificationTitle()), 30000);
    }

    /** The title of the download notification (id 202), or null. */
    static String notificationTitle() {
        Notification notification = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(202);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /** The values of a column of a downloads table, in row order, as text. */
    static List<String> column(String table, String column) {
        List<String> values = new ArrayList<>();
        OfflineDbHelper db = new OfflineDbHelper();
        Cursor cursor = db.getAllRow(table);
        while (cursor.moveToNext()) values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
        cursor.close();
        db.close();
        return values;
    }

    /** A GET to the server, as another client of it would make. */
    static JSONObject server(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A POST of form fields to the server, as another client of it would make. */
    static void post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) throw new AssertionError(url + ": " + connection.getResponseCode());
    }

    /** A song of album 501 as the server's JSON describes one; its media path names the file to download. */
    static Song song(int id) {
        return new Gson().fromJson("{\"song_id\":" + id + ",\"song_title\":\"Song " + id + "\",\"albumId\":\"501\","
                + "\"media\":\"T/" + id + "\",\"cdImg\":\"https://cdn.music.example/images/album/300/501.png\","
                + "\"duration\":\"0:09\",\"enc\":true}", Song.class);
    }

    /** The user's downloads as the server lists them (its sync list). */
    static JSONObject serverDownloads() throws Exception {
        return server("https://www.music.example/elastic/user_album_song_download_list_newformat.php?userId="
                + PreferenceManager.getRalrorixGuid()).getJSONObject("songs_list");
    }

    /**
     * The song ids of the download error reports the server got, from its own record: the server
     * runs in this JVM outside Robolectric's sandbox, in the system class loader.
     */
    static List<String> serverErrorReports() {
        try {
            Class<?> api = Class.forName("server.DownloadApi", true, ClassLoader.getSystemClassLoader());
            List<String> songIds = new ArrayList<>();
            for (Object error : (List<?>) api.getField("ERRORS").get(null)) {
                songIds.add((String) error.getClass().getField("songId").get(error));
            }
            return songIds;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The tabs of Downloads load their lists when it resumes (and on a pull to refresh): the user
     * opens the download queue from its toolbar and goes back. Returns the queue screen.
     */
    static DownloadingActivity visitDownloadQueue(DownloadsActivity downloads) {
        shadowOf(downloads).clickMenuItem(R.id.toolbar_downloading);
        Activity queue = Host.follow(10000);
        if (!(queue instanceof DownloadingActivity)) throw new AssertionError("no download queue: " + queue);
        queue.onBackPressed();
        if (Host.follow(10000) != downloads) throw new AssertionError("not back on Downloads");
        return (DownloadingActivity) queue;
    }

    /**
     * The user pulls Downloads down to refresh. On a device the spinner's animation, run by the
     * next frames, ends the gesture and starts the refresh; Robolectric draws no frames, so its end
     * is called here as a frame would call it.
     */
    static void pullToRefresh(DownloadsActivity downloads) {
        SwipeRefreshLayout layout = downloads.mSwipeRefreshLayout;
        float x = layout.getWidth() / 2f;
        long time = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 640; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 700, MotionEvent.ACTION_UP, x, 640, 0));
        if (!layout.isRefreshing()) throw new AssertionError("the pull did not start a refresh");
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(layout, "mCircleView"), "onAnimationEnd");
    }

    /** Waits until the list shows a row holding this text, and returns that row. */
    static View row(View root, int listId, String text) {
        View[] found = new View[1];
        Host.runUntil(() -> (found[0] = find(root.findViewById(listId), text)) != null, 15000);
        if (found[0] == null) throw new AssertionError("no row \"" + text + "\"");
        return found[0];
    }

    private static View find(View list, String text) {
        RecyclerView recyclerView = (RecyclerView) list;
        for (int i = 0; recyclerView != null && i < recyclerView.getChildCount(); i++) {
            ArrayList<View> views = new ArrayList<>();
            recyclerView.getChildAt(i).findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
            if (!views.isEmpty()) return recyclerView.getChildAt(i);
        }
        return null;
    }
}
