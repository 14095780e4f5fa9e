package com.ralrorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Application;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ralrorix.android.activity.EqualizerActivity;
import com.ralrorix.android.activity.LocalSongsActivity;
import com.ralrorix.android.activity.PurchaseActivity;
import com.ralrorix.android.activity.QueueEditActivity;
import com.ralrorix.android.activity.SettingActivity;
import com.ralrorix.android.activity.StreamQualityActivity;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.db.PlayerQueueDbHelper;
import com.ralrorix.android.playback.MusicService;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Queue, sleep timer, equalizer, stream quality, car browsing, local files: the player's features. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp-xhdpi")
public class PlayerFeaturesTest {

    /**
     * An album played from its page is the queue the player's sheet lists and the server keeps;
     * the sheet's Downloads tab sends a free user to premium, its Radio tab lists the listener's stations,
     * most played first; the queue editor's save keeps a selected song on the server, its delete
     * and a drag saved go to the server, and the device's queue database keeps the new order.
     */
    @Test
    public void theQueueSheetListsTheQueueAndItsEditorDeletesAndReordersOnTheServer() throws Exception {
        Activity album = PlaybackHost.albumPage();
        PreferenceManager.setAutoPlayRecommendationState(false);
        album.findViewById(R.id.btn_play_all).performClick();
        assertTrue(Host.runUntil(() -> PlaybackHost.isPlaying() && serverQueue().size() == 4, 20000));
        assertEquals("[10001, 10002, 10003, 10004]", serverQueue().toString());

        album.findViewById(R.id.bottom_player_container).performClick();
        album.findViewById(R.id.bottom_tab_queue).performClick();
        assertTrue(Host.runUntil(() -> sheetShows("Wet Streets"), 5000));
        assertTrue(sheetShows("First Rain") && sheetShows("Letters Home") && sheetShows("Thunder Dance"));
        sheet().findViewById(R.id.bottom_tab_downloads).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof PurchaseActivity, 10000));
        Host.top().finish();
        assertTrue(Host.runUntil(() -> Host.top() == album, 5000));
        // a Tamil listener's Radio tab lists the Tamil stations, most played first: after counted plays of Thunder
        // Dance (Anbu Selvan) and Letters Home (Kavya Raman), their composer's leads (the tab's loading dialog is the latest)
        PreferenceManager.setSelectedLanguageCodes("T");
        for (String song : new String[]{"10003", "10002"}) {
            Screen.server("https://ww2.music.example/svc/bigdata/ralrorix_daily_hit_count.php", "songId=" + song + "&userId=" + PreferenceManager.getRalrorixGuid());
        }
        View sheet = sheet();
        sheet.findViewById(R.id.bottom_tab_radio).performClick();
        assertTrue(Host.runUntil(() -> Screen.find(sheet, "Anbu Selvan") != null && Screen.find(sheet, "Kavya Raman") != null, 10000));
        RecyclerView stations = sheet.findViewById(R.id.recycle_view_player_queue);
        assertEquals("Ilango Devan", ((TextView) stations.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        assertNull(Screen.find(sheet, "Rohan Verma"));
        sheet.findViewById(R.id.bottom_tab_queue).performClick();

        // a song selected, then Save (not Delete): the editor closes and the server keeps the whole queue
        sheet.findViewById(R.id.btm_sheet_edit).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof QueueEditActivity && Screen.shows("Letters Home"), 10000));
        PlaybackHost.row(Host.top(), "Letters Home").performLongClick();
        Host.top().findViewById(R.id.action_save).performClick();
        Screen.awaitToast("Queue Updated Successfully!");
        assertTrue(Host.runUntil(() -> Host.top() == album, 5000));
        assertEquals("[10001, 10002, 10003, 10004]", serverQueue().toString());

        album.findViewById(R.id.bottom_tab_queue).performClick();
        assertTrue(Host.runUntil(() -> sheetShows("Thunder Dance"), 5000));
        sheet().findViewById(R.id.btm_sheet_edit).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof QueueEditActivity && Screen.shows("Thunder Dance"), 10000));
        View row = Screen.find(Host.top().getWindow().getDecorView(), "Thunder Dance");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performLongClick();
        Host.top().findViewById(R.id.action_delete).performClick();
        assertTrue(Host.runUntil(() -> Screen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes") != null, 5000));
        Screen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes").performClick();
        assertTrue(Host.runUntil(() -> serverQueue().size() == 3, 10000));
        assertEquals("[10001, 10002, 10004]", serverQueue().toString());
        assertTrue(Host.runUntil(() -> !Screen.shows("Thunder Dance") && Screen.shows("Wet Streets"), 5000));

        // a finger on Wet Streets' drag handle moves it above Letters Home; Save sends the new order
        RecyclerView list = Host.top().findViewById(R.id.item_recycler_view);
        View handle = Screen.find(Host.top().getWindow().getDecorView(), "Wet Streets");
        while (handle.getParent() != list) handle = (View) handle.getParent();
        int rowHeight = handle.getHeight();
        handle = handle.findViewById(R.id.iv_song_more_menu);
        int[] at = new int[2], origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + handle.getWidth() / 2f, y = at[1] - origin[1] + handle.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x, y - rowHeight * 0.6f);
        touch(list, MotionEvent.ACTION_MOVE, x, y - rowHeight * 1.2f);
        touch(list, MotionEvent.ACTION_UP, x, y - rowHeight * 1.2f);
        Host.top().findViewById(R.id.action_save).performClick();
        assertTrue(Host.runUntil(() -> serverQueue().equals(List.of("10001", "10004", "10002")), 10000));
        assertTrue(Host.runUntil(() -> localQueue().equals(List.of(10001, 10004, 10002)), 10000));
    }

    /** The sheet's sync, after the queue was emptied on the server, empties the sheet's queue. */
    @Test
    public void theQueueSheetsSyncEmptiesAQueueClearedOnTheServer() throws Exception {
        Activity album = PlaybackHost.albumPage();
        PreferenceManager.setAutoPlayRecommendationState(false);
        album.findViewById(R.id.btn_play_all).performClick();
        assertTrue(Host.runUntil(() -> PlaybackHost.isPlaying() && serverQueue().size() == 4, 20000));
        PlaybackHost.post("https://api1.music.example/user-history-delete", "user_id=" + PreferenceManager.getRalrorixGuid());
        album.findViewById(R.id.bottom_player_container).performClick();
        album.findViewById(R.id.bottom_tab_queue).performClick();
        assertTrue(Host.runUntil(() -> sheetShows("Wet Streets"), 5000));
        sheet().findViewById(R.id.btm_sheet_sync).performClick();
        assertTrue(Host.runUntil(() -> !sheetShows("Wet Streets"), 10000));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The song ids in the device's player-queue database, in its order. */
    private static List<Integer> localQueue() {
        List<Integer> ids = new ArrayList<>();
        for (Song song : new PlayerQueueDbHelper().getQueuedSongs()) ids.add(song.getId());
        return ids;
    }

    /** A sleep time chosen in the player sets the alarm; when it fires, playback pauses. */
    @Test
    public void theSleepTimersAlarmPausesPlayback() {
        Activity album = PlaybackHost.albumPage();
        PreferenceManager.setAutoPlayRecommendationState(false);
        PlaybackHost.tapSong(album, "First Rain");
        assertTrue(Host.runUntil(PlaybackHost::isPlaying, 20000));
        album.findViewById(R.id.bottom_player_container).performClick();
        album.findViewById(R.id.btn_sleep_time).performClick();
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.timer_15) != null, 5000));
        long now = System.currentTimeMillis();
        ShadowDialog.getLatestDialog().findViewById(R.id.timer_15).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your music will stop at "));

        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 15 * 60000) < 60000);
        // reopened, the sheet shows the running timer, and a tap on it cancels the alarm
        assertEquals(Color.WHITE, reopenSleepTimer(album).getCurrentTextColor());
        reopenSleepTimer(album).performClick();
        assertEquals("Sleep Timer canceled!", ShadowToast.getTextOfLatestToast());
        assertNull(alarms.peekNextScheduledAlarm());
        reopenSleepTimer(album).performClick();
        alarm = alarms.peekNextScheduledAlarm();
        assertTrue(PlaybackHost.isPlaying());
        alarms.fireAlarm(alarm);
        assertTrue(Host.runUntil(() -> PlaybackHost.state().getState() == PlaybackStateCompat.STATE_PAUSED, 5000));
    }

    private static TextView reopenSleepTimer(Activity player) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.dismiss();
        player.findViewById(R.id.btn_sleep_time).performClick();
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != sheet && ShadowDialog.getLatestDialog().findViewById(R.id.timer_15) != null, 5000));
        return ShadowDialog.getLatestDialog().findViewById(R.id.timer_15);
    }

    /**
     * The full player's equalizer button (no Cast device nearby) opens the equalizer screen,
     * whose band bars, switch, bass boost and surround are stored and set on the player's audio
     * session; the next player's session gets the levels and strengths from MusicService.
     */
    @Test
    public void theEqualizersSettingsAreStoredAndAppliedToThePlayersSession() {
        Activity album = PlaybackHost.albumPage();
        PreferenceManager.setAutoPlayRecommendationState(false);
        PlaybackHost.tapSong(album, "First Rain");
        assertTrue(Host.runUntil(PlaybackHost::isPlaying, 20000));
        int session = MusicService.getInstance().getExoPlayer().getAudioSessionId();
        album.findViewById(R.id.bottom_player_container).performClick();
        album.findViewById(R.id.btn_equalizer).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof EqualizerActivity
                && ((Toolbar) Host.top().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_enable) != null, 10000));
        Activity equalizer = Host.top();
        ((Switch) ((Toolbar) equalizer.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_enable).getActionView()).setChecked(true);
        // the 230 Hz band's bar, of -15..15 dB, dragged to its top: +15 dB on the session's equalizer
        View band = equalizer.findViewById(R.id.equalizer_container).findViewWithTag((short) 1);
        assertEquals("230 Hz", ((TextView) ((View) band.getParent()).findViewById(R.id.tv_band_frequency)).getText().toString());
        assertEquals("15 db", ((TextView) equalizer.findViewById(R.id.tv_upper_band)).getText().toString());
        touch(band, MotionEvent.ACTION_DOWN, band.getWidth() / 2f, band.getHeight() / 2f);
        touch(band, MotionEvent.ACTION_UP, band.getWidth() / 2f, 0);
        assertEquals(1500, equalizer(session).getBandLevel((short) 1));
        ((SeekBar) equalizer.findViewById(R.id.seek_bar_bass_boost)).setProgress(600);
        ((SeekBar) equalizer.findViewById(R.id.seek_bar_surround)).setProgress(300);
        assertTrue(PreferenceManager.getEqualizerState());
        assertEquals(600, PreferenceManager.getBassBoost());
        assertEquals(300, PreferenceManager.getSurroundSound());
        assertEquals("[600, 300]", strengths(session));
        equalizer.finish();

        // the queue ends, the player is released; the next song's player gets a new session
        assertTrue(Host.runUntil(() -> MusicService.getInstance().getExoPlayer() == null, 20000));
        PlaybackHost.tapSong(album, "Letters Home");
        assertTrue(Host.runUntil(PlaybackHost::isPlaying, 20000));
        int next = MusicService.getInstance().getExoPlayer().getAudioSessionId();
        assertTrue(next != session);
        assertEquals("[600, 300]", strengths(next));
        assertEquals(1500, equalizer(next).getBandLevel((short) 1));
        assertEquals(0, equalizer(next).getBandLevel((short) 0));
    }

    /** The equalizer set up last on an audio session (the equalizer screen's). */
    private static Equalizer equalizer(int session) {
        Equalizer last = null;
        for (AudioEffect effect : ShadowAudioEffect.getAudioEffects()) {
            if (effect instanceof Equalizer && ((ShadowAudioEffect) Shadow.extract(effect)).getAudioSession() == session) last = (Equalizer) effect;
        }
        return last;
    }

    /** The enabled bass boost's and virtualizer's strengths on an audio session. */
    private static String strengths(int session) {
        List<Short> strengths = new ArrayList<>();
        for (AudioEffect effect : ShadowAudioEffect.getAudioEffects()) {
            if (((ShadowAudioEffect) Shadow.extract(effect)).getAudioSession() != session || !effect.getEnabled()) continue;
            if (effect instanceof BassBoost) strengths.add(0, ((BassBoost) effect).getRoundedStrength());
            if (effect instanceof Virtualizer) strengths.add(((Virtualizer) effect).getRoundedStrength());
        }
        return strengths.toString();
    }

    /**
     * Stream quality is premium only: a free user is sent to PurchaseActivity and streams the
     * regular file; with premium (set here) the quality chosen is the HLS variant the player opens.
     */
    @Test
    public void streamQualityIsPremiumOnlyAndPicksTheVariantThePlayerOpens() {
        Activity album = PlaybackHost.albumPage();
        PreferenceManager.setAutoPlayRecommendationState(false);
        Application app = RuntimeEnvironment.getApplication();
        Activity settings = Host.start(new Intent(app, SettingActivity.class));
        settings.findViewById(R.id.btn_stream_quality).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof PurchaseActivity, 10000));
        Host.top().finish();
        assertTrue(Host.runUntil(() -> Host.top() == settings, 5000));

        PreferenceManager.storePremiumState(true);
        settings.findViewById(R.id.btn_stream_quality).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof StreamQualityActivity, 10000));
        ((CheckBox) Host.top().findViewById(R.id.cb_wifi_high)).performClick();
        ((CheckBox) Host.top().findViewById(R.id.cb_cellular_high)).performClick();
        assertEquals(3, PreferenceManager.getWifiStreamQuality());
        assertEquals(3, PreferenceManager.getCellularStreamQuality());
        Host.top().finish();
        settings.finish();
        assertTrue(Host.runUntil(() -> Host.top() == album, 5000));

        PlaybackHost.tapSong(album, "First Rain");
        assertTrue(Host.runUntil(PlaybackHost::isPlaying, 20000));
        assertTrue(PlaybackHost.log("LocalPlayback").contains("MEDIA_URL SongURL_HLS : https://hls.media.example/T/10001/10001-q3.m3u8"));
    }

    /**
     * A car's media browser gets the car menus; Browse and Radio list what the server has; My
     * Queue is the user's queue on the server; Downloads shows only for premium with downloads.
     */
    @Test
    public void aCarBrowsesTheMenusFromTheServerAndDownloadsOnlyWithPremium() throws Exception {
        AppUser.signUp();
        PlaybackHost.bindMusicService();
        PlaybackHost.post("https://www.music.example/elastic/add_ralrorix_user_player_queue.php", "user_id="
                + PreferenceManager.getRalrorixGuid() + "&song_id=10003,10001&source=track&source_id=10003&v=1");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        MediaBrowserCompat car = new MediaBrowserCompat(app, new ComponentName(app, MusicService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        car.connect();
        assertTrue(Host.runUntil(car::isConnected, 10000));
        assertEquals("car_mode", car.getRoot());
        assertEquals("[My Queue, Browse, Radio, Ralrorix Talk, My Ralrorix]", children(car, "car_mode").toString());
        assertEquals("[New Release, Trending, Popular]", children(car, "browse").toString());
        assertTrue(children(car, "newreleases").contains("Monsoon Letters"));
        // back from New Release without a pick: Popular lists albums, not an album called "popular"
        assertTrue(children(car, "popular").contains("Monsoon Letters"));
        assertEquals("[Artist, Genre, Mood]", children(car, "radio").toString());
        assertTrue(children(car, "artist").contains("Anbu Selvan"));
        // the app keeps the queue the server sent by song id
        assertEquals("[First Rain, Thunder Dance]", children(car, "my_queue").toString());

        PreferenceManager.storePremiumState(true);
        assertFalse(children(car, "car_mode").contains("Downloads"));
        List<Song> downloaded = new ArrayList<>(PlaybackHelper.getPlayerQueue());
        PlaybackHelper.setDownloadQueue(new ArrayList<>(downloaded.subList(0, 1)));
        assertTrue(children(car, "car_mode").contains("Downloads"));
        car.disconnect();
    }

    /**
     * Songs the device's media store has (put there here, with their files) are listed by song,
     * album and folder on Local Files, and a tapped song plays from its file; a newest-first order
     * picked for songs leaves the folders listed. A file another app opens plays too.
     */
    @Test
    public void localFilesListTheMediaStoresSongsAndPlayFromTheirFile() throws Exception {
        AppUser.signUp();
        PlaybackHost.bindMusicService();
        PreferenceManager.setAutoPlayRecommendationState(false);
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        File music = new File(app.getExternalFilesDir(null), "Music");
        music.mkdirs();
        addToMediaStore(new File(music, "Harbour Lights.wav"), "10001", "Coastline", 7);
        addToMediaStore(new File(music, "Night Ferry.wav"), "10002", "Coastline", 7);
        File download = new File(app.getExternalFilesDir(null), "Download");
        download.mkdirs();
        addToMediaStore(new File(download, "Tide Table.wav"), "10003", "Shoreline", 8);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Activity local = Host.start(new Intent(app, LocalSongsActivity.class));
        assertTrue(Host.runUntil(() -> PlaybackHost.row(local, "Night Ferry.wav") != null, 10000));
        List<String> texts = Screen.texts(local.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Harbour Lights.wav", "Coastline", "Music (2)")));

        PlaybackHost.row(local, "Night Ferry.wav").performClick();
        assertTrue(Host.runUntil(() -> PlaybackHost.isPlaying() && "2".equals(PlaybackHost.mediaId()), 20000));
        // LocalPlayback escapes the path's spaces; the file's URI reads them back
        assertTrue(PlaybackHost.log("LocalPlayback").contains("MEDIA_URL LOCAL : " + new File(music, "Night Ferry.wav").getPath().replace(" ", "%20")));

        // newest first, picked on the Songs tab, is the order every tab loads with; Local Files opened again lists its folders
        View songsTab = PlaybackHost.row(local, "Night Ferry.wav");
        while (songsTab.findViewById(R.id.btn_filter) == null) songsTab = (View) songsTab.getParent();
        songsTab.findViewById(R.id.btn_filter).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.filter_recent).performClick();
        local.finish();
        Activity again = Host.start(new Intent(app, LocalSongsActivity.class));
        ((TabLayout) again.findViewById(R.id.tab_layout)).getTabAt(2).select();
        Screen.awaitTexts("Music (2)", "Download (1)");
        // back to A-Z, the order the next test's Local Files starts with
        View foldersTab = Screen.find(again.getWindow().getDecorView(), "Music (2)");
        while (foldersTab.findViewById(R.id.btn_filter) == null) foldersTab = (View) foldersTab.getParent();
        foldersTab.findViewById(R.id.btn_filter).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.action_add_to_playlist).performClick();

        // a file another app opens plays, and so does the next one it opens while that screen shows
        Host.start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(music, "Harbour Lights.wav")), "audio/wav"));
        assertTrue(Host.runUntil(() -> PlaybackHost.isPlaying() && "1".equals(PlaybackHost.mediaId()), 20000));
        Host.start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(download, "Tide Table.wav")), "audio/wav")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertTrue(Host.runUntil(() -> PlaybackHost.isPlaying() && "3".equals(PlaybackHost.mediaId()), 20000));
    }

    /** A song file on the device, with the media store's row for it (its audio from the server's stream). */
    private static void addToMediaStore(File file, String streamedSong, String album, int albumId) throws Exception {
        try (InputStream in = new URL("https://stream.media.example/mp4/T/" + streamedSong + ".wav").openStream()) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, "Device Artist");
        values.put(MediaStore.Audio.AudioColumns.ALBUM, album);
        values.put(MediaStore.Audio.AudioColumns.ALBUM_KEY, album.toLowerCase());
        values.put(MediaStore.Audio.AudioColumns.ALBUM_ID, albumId);
        values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * The device's media store (Robolectric has none): the audio files' rows, and the albums they
     * make, answered to MediaStore's queries.
     */
    public static class DeviceMediaStore extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, composer TEXT, artist TEXT,"
                    + " album_key TEXT, album TEXT, album_id INTEGER, date_added INTEGER, is_music INTEGER)");
            db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, NULL AS album_art, artist, album_key, COUNT(*) AS numsongs"
                    + " FROM audio GROUP BY album_id");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String table = uri.getPathSegments().contains("albums") ? "albums" : "audio";
            return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The titles of a node's children, as the car's browser gets them. */
    private static List<String> children(MediaBrowserCompat browser, String parentId) {
        List<String> titles = new ArrayList<>();
        boolean[] loaded = new boolean[1];
        MediaBrowserCompat.SubscriptionCallback callback = new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                for (MediaBrowserCompat.MediaItem child : children) titles.add(String.valueOf(child.getDescription().getTitle()));
                loaded[0] = true;
            }
        };
        browser.subscribe(parentId, callback);
        assertTrue("children of " + parentId, Host.runUntil(() -> loaded[0], 10000));
        browser.unsubscribe(parentId, callback);
        return titles;
    }

    /** The song ids of the user's queue on the server. */
    private static List<String> serverQueue() {
        try {
            JSONArray songs = PlaybackHost.post("https://api1.music.example/user-history", "user_id=" + PreferenceManager.getRalrorixGuid())
                    .getJSONArray("player_songs");
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < songs.length(); i++) ids.add(songs.getJSONObject(i).getString("song_id"));
            return ids;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The player's queue sheet (PlayerBrowserDialog). */
    private static View sheet() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static boolean sheetShows(String text) {
        return ShadowDialog.getLatestDialog() != null && Screen.find(sheet(), text) != null;
    }
}
