package com.ralrorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralrorix.android.activity.DownloadsActivity;
import com.ralrorix.android.activity.HomeActivity;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.db.OfflineDbHelper;
import com.ralrorix.android.utils.PreferenceManager;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The Downloads screen syncs this device with the user's downloads on the server and resumes
 * unfinished downloads; plays of downloaded songs are stored and sent once the app is online.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadSyncTest {

    @Rule
    public final TestRule device = DownloadSupport.device();

    @Test
    public void songsDownloadedOnAnotherDeviceAreOfferedAndFetched() throws Exception {
        DownloadSupport.premiumUser();
        DownloadsActivity downloads = downloads();
        View home = downloads.mOfflinePagerAdapter.getItem(0).getView();
        DownloadSupport.row(home, R.id.item_recycler_view, "Morning Prayers");
        // The tab's own load, half a second after the screen resumed, is done before the refresh.
        Host.runUntil(() -> false, 1000);
        // Meanwhile the user's other device downloaded two songs and reported them, as DownloadService does.
        DownloadSupport.post("https://www.music.example/elastic/add_ralrorix_songs_download.php", "request=" + URLEncoder.encode(
                "{\"userId\":\"" + PreferenceManager.getRalrorixGuid() + "\",\"dtype\":\"Android\",\"songs\":["
                        + "{\"song_id\":\"10001\",\"source\":\"album\",\"source_id\":\"501\"},"
                        + "{\"song_id\":\"10017\",\"source\":\"playlist\",\"source_id\":\"9001\",\"plName\":\"Rainy Day Melodies\"}]}", "UTF-8"));

        // A pull to refresh compares the server's list with this device and offers the two songs.
        DownloadSupport.pullToRefresh(downloads);
        TextView prompt = home.findViewById(R.id.tv_empty_message);
        assertTrue(Host.runUntil(() -> prompt.isShown() && prompt.getText().toString().startsWith("2 new songs"), 15000));
        home.findViewById(R.id.btn_empty_sync).performClick();
        Dialog quality = ShadowDialog.getLatestDialog();
        quality.findViewById(R.id.btn_continue).performClick();
        assertEquals("Choose a download quality first", ShadowToast.getTextOfLatestToast());
        quality.findViewById(R.id.lay_regular).performClick();
        quality.findViewById(R.id.btn_continue).performClick();
        assertTrue(DownloadSupport.runDownloads());

        assertEquals(Arrays.asList("10001", "10017"), DownloadSupport.column("OfflineSongsTable", "songId"));
        // A synced song keeps the playlist it came from, but only its own device's download counts one.
        assertEquals(Arrays.asList("", "9001"), DownloadSupport.column("OfflineSongsTable", "playlistId"));
        assertEquals(0, OfflineDbHelper.getOfflinePlaylistsCount());
        assertEquals(2, DownloadSupport.serverDownloads().length());
    }

    @Test
    public void unfinishedDownloadsAreResumedAndFailedOnesRetried() {
        DownloadSupport.premiumUser();
        PreferenceManager.setDownloadUsed(true);
        PreferenceManager.setDownloadQuality(1);
        // An earlier run ended with one song still queued and one failed (Fetch's status 6).
        OfflineDbHelper db = new OfflineDbHelper();
        db.bulkInsertDownloadingDB(new ArrayList<>(Arrays.asList(DownloadSupport.song(10002), DownloadSupport.song(99999))), new Playlist(), false);
        db.setFetchStatus("99999", 6);
        db.close();

        downloads();
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(DownloadSupport.runDownloads());

        assertEquals(Arrays.asList("10002"), DownloadSupport.column("OfflineSongsTable", "songId"));
        assertEquals(Arrays.asList("99999"), DownloadSupport.column("DownloadQueueTable", "songId"));
        assertTrue(Host.runUntil(() -> DownloadSupport.serverErrorReports().contains("99999"), 10000));
    }

    @Test
    public void playsOfADownloadedSongAreStoredAndSentLater() throws Exception {
        DownloadSupport.premiumUser();
        PreferenceManager.setDownloadUsed(true);
        PreferenceManager.setDownloadQuality(1);
        PreferenceManager.setAutoPlayRecommendationState(false);
        PlaybackHost.bindMusicService();
        DownloadsActivity downloads = downloads();
        View home = downloads.mOfflinePagerAdapter.getItem(0).getView();
        DownloadSupport.row(home, R.id.item_recycler_view, "Morning Prayers").findViewById(R.id.iv_download_song).performClick();
        assertTrue(DownloadSupport.runDownloads());
        DownloadSupport.visitDownloadQueue(downloads);
        downloads.mDownloadsPager.setCurrentItem(1);
        DownloadSupport.row(downloads.mOfflinePagerAdapter.getItem(1).getView(), R.id.item_recycler_view, "Temple Steps")
                .findViewById(R.id.iv_song_thumb).performClick();

        // 15 s into the play it counts: from its file, the play goes to the report table, not to the server.
        assertTrue(Host.runUntil(() -> DownloadSupport.column("OfflinePlayReportTable", "songId").equals(Arrays.asList("10012")), 30000));
        assertEquals(0, recentPlays().length());

        // The report holds days that are over: on the next day the app, online, sends it.
        OfflineDbHelper db = new OfflineDbHelper();
        db.getWritableDatabase().execSQL("UPDATE OfflinePlayReportTable SET timeStamp = DATE('now', '-1 day')");
        db.close();
        Host.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        assertTrue(Host.runUntil(() -> DownloadSupport.column("OfflinePlayReportTable", "songId").isEmpty(), 15000));
        assertEquals("10012", recentPlays().getJSONObject(0).getString("song_id"));
    }

    private static DownloadsActivity downloads() {
        return (DownloadsActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), DownloadsActivity.class));
    }

    /** The songs the server counts as the user's recent plays. */
    private static JSONArray recentPlays() throws Exception {
        return DownloadSupport.server("https://api1.music.example/downloadservice?v=1&ip=" + PreferenceManager.getRalrorixGuid())
                .getJSONObject("myrecentplays").getJSONArray("tracks");
    }
}
