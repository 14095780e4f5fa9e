/*
 * Drives the artist screens end to end under Robolectric on a fixed 360x640 dp screen. The artist
 * record is read from the celebs-v2 endpoint and handed to the page through the "data" extra. Each
 * test sets up a user or the language preferences first, waits for screen text or a condition
 * within a time limit, then taps views found by id or by text. The two playback tests turn the
 * queue manager's current items into media ids through queue() and compare them with a fixed id
 * list. songsPage and page pick the right ViewPager child, since the pager keeps neighbouring
 * pages attached as children at the same time.
 */
package com.ralrorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.ralrorix.android.activity.ArtistOverviewActivity;
import com.ralrorix.android.activity.ArtistOverviewHomeActivity;
import com.ralrorix.android.activity.ArtistsActivity;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.utils.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The artists directory and an artist's page, its follow and its radio. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ArtistJobsTest {

    /** The singer as the directory lists him (celebs-v2), which the page is opened with. */
    static Artist singer(String name) throws Exception {
        // Posts the form body as given, then scans the reply's "celebs" array for an exact,
        // case-sensitive name match; the first match wins.
        JSONObject list = Look.post("https://api1.music.example/celebs-v2", "l=T&ct=S");
        for (int i = 0; i < list.getJSONArray("celebs").length(); i++) {
            JSONObject artist = list.getJSONArray("celebs").getJSONObject(i);
            // Gson maps the matching JSON object field by field onto Artist, which the tests then
            // pass as the intent's "data" extra.
            if (artist.getString("name").equals(name)) return new Gson().fromJson(artist.toString(), Artist.class);
        }
        // If no artist has that name, the test fails with the name as the message instead of going
        // on with null.
        throw new AssertionError(name);
    }

    /**
     * Media ids of the queue manager's current playing queue, in queue order; an empty queue gives
     * an empty list, so callers can poll this while playback is still loading.
     */
    static List<String> queue() {
        List<String> ids = new ArrayList<>();
        for (MediaMetadataCompat item : QueueManager.getInstance().getCurrentPlayingQueue()) {
            ids.add(item.getDescription().getMediaId());
        }
        return ids;
    }

    @Test
    public void artistPageShowsTheArtistAndFollowsAndPlaysTheRadio() throws Exception {
        // Sign-up and the service binding come first: the follow check reads the user's data, and
        // the Listen check reads the queue.
        AppUser.signUp();
        PlaybackHost.bindMusicService();
        Artist kavya = singer("Kavya Raman");
        Host.start(new Intent(RuntimeEnvironment.getApplication(), ArtistOverviewHomeActivity.class).putExtra("data", kavya));
        // The album and song counts are fixed, and the followers come from the fetched record;
        // with a follow count of 120 the expected text reads "3 Albums · 8 Songs · 120 Followers
        // ", ending in a space.
        assertTrue(Look.waitFor("3 Albums · 8 Songs · " + kavya.getFollowCount() + " Followers ", 10000));
        for (String shown : new String[]{"Kavya Raman", "Singer", "Melody", "Dance", "Devotional", "First Rain", "Last Bus"}) {
            assertTrue(shown, Look.onScreen(shown) != null);
        }

        // The heart tap must make the user's celeb_favlist_guid equal the artist's profile GUID;
        // the lambda wraps JSON errors as unchecked because the polled condition can't throw
        // checked exceptions.
        Look.tap(Host.top().findViewById(R.id.iv_artist_favorite));
        assertTrue(Host.runUntil(() -> {
            try {
                return Look.userData().getString("celeb_favlist_guid").equals(kavya.getProfileGUID());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10000));

        PreferenceManager.setVideoAdReadyStatus(false);
        Look.tap("Listen");
        // Waits up to 30 s for the radio title and 8 items together; the message prints the title,
        // the queue and the top screen, so a timeout shows where things stopped.
        assertTrue(QueueManager.getCurrentQueueTitle() + " " + queue() + " " + Host.top(), Host.runUntil(() -> QueueManager.getCurrentQueueTitle().equals(QueueManager.QUEUE_TITLE_RADIO)
                && queue().size() == 8, 30000));
        // every song the singer is credited on, in catalog order
        assertEquals(List.of("10001", "10002", "10004", "10006", "10007", "10008", "10010", "10012"), queue());
    }

    /** The page's songs "See all" opens the Songs tab, whose "Play all" plays the songs it shows, in its order. */
    @Test
    public void songsTabPlaysAllTheArtistsSongs() throws Exception {
        AppUser.signUp();
        PlaybackHost.bindMusicService();
        Host.start(new Intent(RuntimeEnvironment.getApplication(), ArtistOverviewHomeActivity.class).putExtra("data", singer("Kavya Raman")));
        assertTrue(Look.waitFor("First Rain", 10000));
        // The loop below climbs from the "Songs" label to the row that sits directly in the
        // RecyclerView, so holder_row_more is found in the songs section's row and not in another
        // section.
        View songsRow = Look.onScreen("Songs");
        while (!(songsRow.getParent() instanceof RecyclerView)) songsRow = (View) songsRow.getParent();
        Look.tap(songsRow.findViewById(R.id.holder_row_more));
        Screen.await(ArtistOverviewActivity.class, "Songs");
        // The Songs tab is clicked through the label's parent, the tab view itself, because in a
        // TabLayout the tab view, not its label, handles the click.
        TabLayout tabs = Host.top().findViewById(R.id.artist_individual_tabbar);
        ((View) Look.text(tabs, "Songs").getParent()).performClick();
        ViewPager pager = Host.top().findViewById(R.id.artist_individual_pager);
        // Expected order on the Songs tab: eight titles, matching the header's 8 songs and the 8
        // ids asserted at the end.
        List<String> songs = List.of("First Rain", "Letters Home", "Wet Streets", "Last Bus", "Rooftop", "Sunrise Lane", "Morning Bell", "Temple Steps");
        // songsPage stays null until the songs arrive, so it is null-checked before its shown
        // titles are compared with the list.
        assertTrue(Screen.texts(pager).toString(), Host.runUntil(() -> songsPage(pager) != null && Screen.shown(songsPage(pager), songs).equals(songs), 20000));

        PreferenceManager.setVideoAdReadyStatus(false);
        Look.tap(songsPage(pager).findViewById(R.id.song_action_playall));
        // Playback must be running with a full queue; the title is then checked on its own to be
        // the player queue, not the radio queue of the first test.
        assertTrue(queue() + " " + QueueManager.getCurrentQueueTitle(), Host.runUntil(() -> PlaybackHost.isPlaying() && queue().size() == 8, 20000));
        assertEquals(QueueManager.QUEUE_TITLE_PLAYER, QueueManager.getCurrentQueueTitle());
        // the shown songs' ids, in the tab's order
        assertEquals(List.of("10001", "10002", "10004", "10006", "10007", "10008", "10010", "10012"), queue());
        // The first shown song's id is the one playing, so Play all starts from the top of the
        // tab's list.
        assertEquals("10001", PlaybackHost.mediaId());
    }

    /** The pager's page that shows the song actions (the Songs tab, once its songs came), or null. */
    private static View songsPage(ViewPager pager) {
        // Checks each attached child for a visible song action container; on the other pages that
        // container is absent or not visible.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View actions = pager.getChildAt(i).findViewById(R.id.song_action_container);
            if (actions != null && actions.getVisibility() == View.VISIBLE) return pager.getChildAt(i);
        }
        return null;
    }

    /** The directory's tabs from the server after "All"; a cast type's artists by popularity and A-Z. */
    @Test
    public void artistsDirectoryListsTheCatalogsArtists() {
        // Both language preferences are set before the directory starts; this test needs no
        // signed-up user.
        PreferenceManager.storePreferredLanguageCode("T");
        PreferenceManager.setSelectedLanguageCodes("T");
        Activity artists = Host.start(new Intent(RuntimeEnvironment.getApplication(), ArtistsActivity.class));
        TabLayout tabs = artists.findViewById(R.id.tab_layout);
        // A count above 1 means the server's cast types have been added after the "All" tab.
        assertTrue(Host.runUntil(() -> tabs.getTabCount() > 1, 20000));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        assertEquals(List.of("All", "Actors", "Actresses", "Music Directors", "Singers", "Lyricists", "Deities"), titles);
        assertTrue(Look.waitFor("Ilango Devan", 20000));

        tabs.getTabAt(titles.indexOf("Singers")).select();
        // Kavya Raman has eight songs, Anbu Selvan seven
        List<String> singers = List.of("Anbu Selvan", "Kavya Raman");
        ViewPager pager = artists.findViewById(R.id.viewpager);
        assertTrue(Host.runUntil(() -> Screen.shown(page(pager), singers).size() == 2, 20000));
        // Screen.shown gives these names in their on-screen order; by popularity Kavya comes
        // first, and the A-Z switch must turn that into the list as written, Anbu then Kavya.
        assertEquals(List.of("Kavya Raman", "Anbu Selvan"), Screen.shown(page(pager), singers));
        Look.tap(page(pager).findViewById(R.id.btn_switch_az_view));
        assertTrue(Host.runUntil(() -> Screen.shown(page(pager), singers).equals(singers), 10000));
        Look.tap(Look.text(page(pager), "Kavya Raman"));
        // Tapping a singer opens that artist's page, which is confirmed by one of Kavya's songs
        // showing.
        Screen.await(ArtistOverviewHomeActivity.class, "First Rain");
    }

    /** The page of the pager that lists the singers (the "All" page has no A-Z switch). */
    private static View page(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.findViewById(R.id.btn_switch_az_view) != null && Look.text(page, "Kavya Raman") != null) return page;
        }
        // With no matching page the pager itself is returned, so callers search the whole pager
        // instead of getting null.
        return pager;
    }
}
