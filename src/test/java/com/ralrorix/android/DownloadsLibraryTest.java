/*
 * The tests fill the Downloads library the way a user does, by downloading from suggestions, then
 * check what the tabs and other screens show. The first test downloads album "Morning Prayers" and
 * lists it on the Albums and Songs tabs. It then plays one song from its decrypted file and
 * deletes another with a long-press selection, which updates the device tables, the files and the
 * server's list. Last, it shows that playing stops once premium lapses. The second test goes from
 * an empty Albums tab to the recommended downloads, downloads one, and then opens the offline
 * collections from the navigation drawer. Every test first makes a premium user with a preset
 * download quality, so no quality dialog appears.
 */
package com.ralrorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralrorix.android.activity.DownloadsActivity;
import com.ralrorix.android.activity.DownloadsRecommendedActivity;
import com.ralrorix.android.activity.OfflineTracksActivity;
import com.ralrorix.android.activity.PurchaseActivity;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The Downloads library (DownloadsActivity's Songs and Albums tabs): what was downloaded is
 * listed, a song plays from its file once DecryptSongAsyncTask has decrypted it, and deleting one
 * removes it from the device and from the server's list. An empty library leads to the recommended
 * downloads; offline, the Home tab groups the downloads in collections (OfflineTracksActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadsLibraryTest {

    /**
     * This rule points DownloadService's free-space check at the app's data folder and runs Rx io
     * work on the calling thread.
     */
    @Rule
    public final TestRule device = DownloadSupport.device();

    @Test
    public void downloadsAreListedPlayedFromTheirFileAndDeleted() throws Exception {
        DownloadSupport.premiumUser();
        PreferenceManager.setDownloadUsed(true);
        PreferenceManager.setDownloadQuality(1);
        // This binds the music service so the test can see what the player is playing and with
        // which media id.
        PlaybackHost.bindMusicService();
        DownloadsActivity downloads = (DownloadsActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), DownloadsActivity.class));
        View home = downloads.mOfflinePagerAdapter.getItem(0).getView();
        DownloadSupport.row(home, R.id.item_recycler_view, "Morning Prayers").findViewById(R.id.iv_download_song).performClick();
        assertTrue(DownloadSupport.runDownloads());
        // The download queue is empty now; back from it, the tabs list the download.
        View queue = DownloadSupport.visitDownloadQueue(downloads).findViewById(R.id.empty_message);
        // After runDownloads the queue screen is empty, and going back to Downloads makes its tabs
        // reload their lists.
        assertEquals("No songs are downloading.", ((TextView) queue).getText().toString());

        // Pager page 2 is the Albums tab and page 1 the Songs tab.
        downloads.mDownloadsPager.setCurrentItem(2);
        View albums = downloads.mOfflinePagerAdapter.getItem(2).getView();
        DownloadSupport.row(albums, R.id.item_recycler_view, "Morning Prayers");
        downloads.mDownloadsPager.setCurrentItem(1);
        View songs = downloads.mOfflinePagerAdapter.getItem(1).getView();
        // Each of the album's four titles must appear as its own row.
        for (String title : Arrays.asList("Vinayaka Stuti", "Morning Bell", "Modaka Song", "Temple Steps")) {
            DownloadSupport.row(songs, R.id.item_recycler_view, title);
        }

        DownloadSupport.row(songs, R.id.item_recycler_view, "Morning Bell").findViewById(R.id.iv_song_thumb).performClick();
        // Morning Bell is song 10010; playing it needs decrypting its file first, so up to 20 s
        // are allowed.
        assertTrue(Host.runUntil(() -> PlaybackHost.isPlaying() && "10010".equals(PlaybackHost.mediaId()), 20000));
        File decrypted = new File(OfflineHelper.getDecryptedSongPath("10010"));
        try (FileInputStream in = new FileInputStream(decrypted)) {
            // The decrypted file starts with a RIFF header, which shows playable audio was written
            // rather than the encrypted bytes.
            assertEquals("RIFF", new String(in.readNBytes(4), StandardCharsets.US_ASCII));
        }

        // A long press starts the selection mode, and its title counts the selected songs.
        DownloadSupport.row(songs, R.id.item_recycler_view, "Modaka Song").performLongClick();
        assertEquals("1 Song", downloads.actionMode.getTitle().toString());
        downloads.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        // Deleting Modaka Song (10011) leaves the other three in row order and lowers the album's
        // count from 4 to 3.
        assertEquals(Arrays.asList("10009", "10010", "10012"), DownloadSupport.column("OfflineSongsTable", "songId"));
        assertEquals(Arrays.asList("3"), DownloadSupport.column("OfflineAlbumsTable", "songCount"));
        assertFalse(new File(OfflineHelper.getDownloadSongPath("10011")).exists());
        // The server's list drops the song after the delete, so it is polled, while the songs kept
        // stay listed.
        assertTrue(Host.runUntil(() -> !serverHas("10011"), 10000));
        assertTrue(serverHas("10012"));

        // The delete ended the selection, so a tap plays again; once premium has lapsed, a
        // downloaded song no longer plays: the premium screen opens.
        PreferenceManager.storePremiumState(false);
        // Premium is cleared only on the device, which is enough for the tap to be refused.
        DownloadSupport.row(songs, R.id.item_recycler_view, "Temple Steps").findViewById(R.id.iv_song_thumb).performClick();
        assertTrue(Host.follow(10000) instanceof PurchaseActivity);
    }

    @Test
    public void anEmptyLibraryRecommendsDownloadsAndOfflineTheyAreCollected() {
        DownloadSupport.premiumUser();
        PreferenceManager.setDownloadUsed(true);
        PreferenceManager.setDownloadQuality(1);
        DownloadsActivity downloads = (DownloadsActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), DownloadsActivity.class));
        downloads.mDownloadsPager.setCurrentItem(2);
        View albums = downloads.mOfflinePagerAdapter.getItem(2).getView();
        // With nothing downloaded, the Albums tab shows an action button that leads to the
        // recommended downloads.
        assertTrue(Host.runUntil(() -> albums.findViewById(R.id.btn_empty_action).isShown(), 10000));
        albums.findViewById(R.id.btn_empty_action).performClick();
        Activity recommended = Host.follow(10000);
        assertTrue(recommended instanceof DownloadsRecommendedActivity);
        DownloadSupport.row(recommended.findViewById(R.id.download_suggestions_fragment_container), R.id.recycler_view, "City Lights")
                .findViewById(R.id.iv_download_song).performClick();
        assertTrue(DownloadSupport.runDownloads());
        recommended.onBackPressed();
        // Going back returns to the same Downloads instance, whose Albums tab reloads on resume
        // and lists City Lights.
        assertEquals(downloads, Host.follow(10000));
        DownloadSupport.row(albums, R.id.item_recycler_view, "City Lights");

        // Offline, the Home tab shows the collections the server grouped the downloads in.
        assertTrue(Host.runUntil(() -> !OfflineHelper.readFromHomeFile(downloads).isEmpty(), 10000));
        // "Go Offline" is an item of the Home navigation drawer, and it opens a Downloads screen
        // whose Home tab shows the collections.
        DownloadSupport.row(downloads.findViewById(R.id.home_navigation_view), R.id.rv_nav_list, "Go Offline").performClick();
        Activity offline = Host.follow(10000);
        View collections = DownloadSupport.row(((DownloadsActivity) offline).mOfflinePagerAdapter.getItem(0).getView(), R.id.item_recycler_view, "Recently Added");
        // The row found above is a collection holder, and its own inner list holds the "Recently
        // Added" entry that opens the tracks.
        DownloadSupport.row(collections, R.id.holder_row_recycler_view, "Recently Added").performClick();
        Activity tracks = Host.follow(10000);
        assertTrue(tracks instanceof OfflineTracksActivity);
        for (String title : Arrays.asList("Neon Nights", "Last Bus", "Rooftop", "Sunrise Lane")) {
            DownloadSupport.row(tracks.findViewById(R.id.explore_recycler_view), R.id.explore_recycler_view, title);
        }
    }

    /**
     * The server's checked exceptions are turned into an AssertionError so this can be called
     * inside a Host.runUntil lambda.
     */
    private static boolean serverHas(String songId) {
        try {
            return DownloadSupport.serverDownloads().has(songId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
