/*
 * Three download paths are checked end to end from the Downloads home. A premium user downloads a
 * suggested album and then a playlist, and the run is checked in the downloads tables, in the
 * files and in the server's sync list. A free user is sent to the premium screen, and nothing is
 * queued. A song the server lacks fails, while the next one still downloads. In each test,
 * DownloadSupport.runDownloads starts DownloadService and waits for the notification that ends the
 * queue, and only then are the results read.
 */
package com.ralrorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.DownloadsActivity;
import com.ralrorix.android.activity.PurchaseActivity;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.db.OfflineDbHelper;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PreferenceManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Downloading albums, playlists and songs (OfflineHelper.startDownloadService, then
 * DownloadService fetching each file from the server with Fetch), here from the download
 * suggestions on the Downloads home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadTest {

    /**
     * For each test, the device's data partition is the app's data folder and Rx's io work runs on
     * the calling thread; Rx's schedulers are reset afterwards.
     */
    @Rule
    public final TestRule device = DownloadSupport.device();

    @Test
    public void aPremiumUserDownloadsASuggestedAlbumAndPlaylist() throws Exception {
        DownloadSupport.premiumUser();
        View home = downloadsHome();
        // row waits up to 15 s for the suggestion to be listed, since the tab fills its list after
        // the screen resumes.
        DownloadSupport.row(home, R.id.item_recycler_view, "Morning Prayers").findViewById(R.id.iv_download_song).performClick();
        // The first download asks for the quality.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lay_medium) != null, 10000));
        Dialog quality = ShadowDialog.getLatestDialog();
        // A Continue with no quality chosen only shows a toast, so the same dialog is used for the
        // real choice below.
        quality.findViewById(R.id.btn_continue).performClick();
        assertEquals("Choose a download quality first", ShadowToast.getTextOfLatestToast());
        quality.findViewById(R.id.lay_medium).performClick();
        quality.findViewById(R.id.btn_continue).performClick();
        // This is true only if DownloadService was started within 10 s and the notification said
        // "Downloads Completed" within 30 s after that.
        assertTrue(DownloadSupport.runDownloads());

        // The album's four songs are stored in row order, and one album row counts them.
        assertEquals(Arrays.asList("10009", "10010", "10011", "10012"), DownloadSupport.column("OfflineSongsTable", "songId"));
        assertEquals(Arrays.asList("4"), DownloadSupport.column("OfflineAlbumsTable", "songCount"));
        // The file URL is built from the song's media path with a suffix for the chosen quality,
        // "_128." for medium.
        assertTrue(DownloadSupport.column("OfflineSongsTable", "fileURL").get(0).contains("T/10009_128."));
        // More than 10000 bytes shows the file was fetched from the server, not just created.
        assertTrue(new File(OfflineHelper.getDownloadSongPath("10012")).length() > 10000);
        JSONObject server = DownloadSupport.serverDownloads();
        // The server's sync list holds each downloaded song under the source it was reported with,
        // here album 503.
        assertEquals("503", server.getJSONObject("10012").getString("source_id"));

        // No quality dialog is handled this time, because the choice made above stands.
        DownloadSupport.row(home, R.id.item_recycler_view, "Rainy Day Melodies").findViewById(R.id.iv_download_song).performClick();
        assertTrue(DownloadSupport.runDownloads());
        // The total is 8: the album's 4 songs plus the playlist's 4.
        assertEquals(8, OfflineDbHelper.getOfflineSongsCount());
        assertEquals(Arrays.asList("9001"), DownloadSupport.column("OfflinePlaylistsTable", "playlistId"));
        assertEquals(Arrays.asList("4"), DownloadSupport.column("OfflinePlaylistsTable", "songCount"));
        assertEquals("playlist", DownloadSupport.serverDownloads().getJSONObject("10017").getString("source"));
        assertEquals("Downloads Completed", DownloadSupport.notificationTitle());
    }

    @Test
    public void aFreeUsersDownloadEndsAtThePremiumPrompt() {
        // Only signed up, so without premium, since the server answers every user free.
        AppUser.signUp();
        View home = downloadsHome();
        DownloadSupport.row(home, R.id.item_recycler_view, "Rainy Day Melodies").findViewById(R.id.iv_download_song).performClick();
        assertTrue(Host.follow(10000) instanceof PurchaseActivity);
        // The premium prompt comes before anything is queued.
        assertEquals(0, OfflineDbHelper.getDownloadingQueueCount());
    }

    @Test
    public void aSongTheServerLacksFailsIsReportedAndTheRestGoOn() throws Exception {
        DownloadSupport.premiumUser();
        // These preferences are set as after an earlier download, so no quality dialog interrupts
        // the run.
        PreferenceManager.setDownloadUsed(true);
        PreferenceManager.setDownloadQuality(1);
        View home = downloadsHome();
        // The missing song is queued first, so 10002 downloading proves the queue goes on past a
        // failure.
        ArrayList<Song> songs = new ArrayList<>(Arrays.asList(DownloadSupport.song(99999), DownloadSupport.song(10002)));
        OfflineHelper.startDownloadService((BaseActivity) Host.top(), songs);
        assertTrue(DownloadSupport.runDownloads());

        assertEquals(Arrays.asList("10002"), DownloadSupport.column("OfflineSongsTable", "songId"));
        // The failed song stays queued with Fetch's FAILED status (6); the queue passes over it.
        assertEquals(Arrays.asList("99999"), DownloadSupport.column("DownloadQueueTable", "songId"));
        assertEquals(Arrays.asList("6"), DownloadSupport.column("DownloadQueueTable", "fetchStatus"));
        // The failed download leaves no file behind.
        assertFalse(new File(OfflineHelper.getDownloadSongPath("99999")).exists());
        assertFalse(DownloadSupport.serverDownloads().has("99999"));
        // The error report reaches the server after the run, so its record is polled.
        assertTrue(Host.runUntil(() -> DownloadSupport.serverErrorReports().contains("99999"), 10000));
    }

    /** The Downloads screen as the app opens it (IntentHelper.openDownloads), on its Home tab. */
    private static View downloadsHome() {
        DownloadsActivity downloads = (DownloadsActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), DownloadsActivity.class));
        // Item 0 of the pager adapter is the Home tab's fragment, and its view holds the download
        // suggestions.
        return downloads.mOfflinePagerAdapter.getItem(0).getView();
    }
}
