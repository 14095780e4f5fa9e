/*
 * Drives the playlist screens end to end under Robolectric and checks each result in two places:
 * the local playlist table, read through PlaylistDbHelper, and the server, queried by post. Every
 * test starts from the signIn setup, then opens ManageMyPlaylistActivity through create or edit,
 * which differ only in the intent extras. Taps, swipes and pager switches go through the helpers
 * below. Host.runUntil polls until a condition holds or a timeout passes. Where its result is
 * ignored and the condition is () -> false, it serves as a fixed wait that lets late answers
 * arrive.
 */
package com.ralrorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import com.ralrorix.android.activity.ManageMyPlaylistActivity;
import com.ralrorix.android.activity.PlaylistsHomeActivity;
import com.ralrorix.android.activity.SearchActivity;
import com.ralrorix.android.adapter.SongRowEditableAdapter;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.db.PlaylistDbHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.TreeSet;

/**
 * The public playlists by theme, one favourited and one reported. A user's playlists -
 * made blank, from moods or from the my-choice tabs, songs added, details and track order edited,
 * deleted - kept on the server and in the local playlist table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaylistJobsTest {

    /**
     * edit() appends a fragment's simple name to this prefix to form the class name in the "load"
     * extra. For example, "DetailsFragment" gives
     * com.ralrorix.android.fragment.EditPlaylistDetailsFragment. A renamed fragment therefore
     * fails only at run time, not at compile time.
     */
    private static final String EDIT = "com.ralrorix.android.fragment.EditPlaylist";

    /**
     * Runs before each test, so every test starts signed up and with "T" stored as the preferred
     * language code.
     */
    @Before
    public void signIn() {
        AppUser.signUp();
        PreferenceManager.storePreferredLanguageCode("T");
    }

    /** The Create Playlist choices of the smart playlist sheet, as BaseActivity sends them. */
    private static Activity create(String choice) {
        // The "from" and "fromChoice" extras select the creation flow. This file uses
        // "createBlanklist", "moodBased", "choiceBased" and "artistsBased".
        return Host.start(new Intent(RuntimeEnvironment.getApplication(), ManageMyPlaylistActivity.class)
                .putExtra("from", "MYRAAGA").putExtra("fromChoice", choice));
    }

    private static Activity edit(String fragment, Playlist playlist) {
        // Opens the same activity on an edit fragment for an existing playlist. Pass one read back
        // by local(), so it carries the id that onServer posts.
        return Host.start(new Intent(RuntimeEnvironment.getApplication(), ManageMyPlaylistActivity.class)
                .putExtra("load", EDIT + fragment).putExtra("playlist", playlist).putExtra("from", "Playlist"));
    }

    /**
     * Looks a playlist up by exact name in the local table and returns the first match, or null
     * while it is not stored. The waits poll for that null to change.
     */
    private static Playlist local(String name) {
        for (Playlist playlist : new PlaylistDbHelper().getAllPlaylist()) {
            if (playlist.getPlName().equals(name)) return playlist;
        }
        return null;
    }

    private static JSONObject onServer(Playlist playlist) throws Exception {
        // Returns the server's copy of the playlist. The tests read its plName, its plSongs (song
        // ids joined by commas) and its tracks array.
        return Look.post("https://api1.music.example/getmypl", "playlistid=" + playlist.getId());
    }

    private static void name(Activity screen, int field, String name) {
        // The name form can appear only after an earlier tap such as Save, so the field is polled
        // for first.
        Host.runUntil(() -> screen.findViewById(field) != null, 5000);
        ((TextView) screen.findViewById(field)).setText(name);
    }

    @Test
    public void blankPlaylistIsFilledEditedAndDeleted() throws Exception {
        // A plain SearchActivity that serves only as the activity the Helper sheets open over.
        Activity home = Host.start(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        Activity create = create("createBlanklist");
        name(create, R.id.create_playlist_title_edit_text, "Road Songs");
        create.findViewById(R.id.create_playlist_next).performClick();
        // The create screen finishes itself after saving. The local row can land later, so both
        // conditions are polled.
        assertTrue(Host.runUntil(() -> create.isFinishing() && local("Road Songs") != null, 20000));

        // Passes two song ids as one comma string. The local row keeps them in the order given.
        Helper.showAddToPlaylist(home, "10004,10001", "", "SongInfo", false);
        assertTrue(Look.waitFor("Road Songs", 5000));
        Look.tap("Road Songs");
        assertTrue(Host.runUntil(() -> "10004,10001".equals(local("Road Songs").getPlSongs()), 10000));

        Activity details = edit("DetailsFragment", local("Road Songs"));
        name(details, R.id.et_playlist_name, "Long Drive");
        details.findViewById(R.id.label_done).performClick();
        assertTrue(Host.runUntil(details::isFinishing, 10000));
        // The local row is still found under the old name; only the server's plName is checked for
        // the rename.
        Playlist playlist = local("Road Songs");
        assertEquals("Long Drive", onServer(playlist).getString("plName"));

        Activity tracks = edit("TracksFragment", playlist);
        RecyclerView list = tracks.findViewById(R.id.rv_edit_playlist_tracks);
        assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() == 2, 10000));
        // Swipes away row 0, song 10004. The UNDO tapped next puts it back, and the toast reports
        // the song added again.
        swipeAway(list, list.getChildAt(0));
        assertTrue(Look.waitFor("UNDO", 10000));
        Look.tap("UNDO");
        Screen.awaitToast("1 song added to Long Drive");
        ((SongRowEditableAdapter) list.getAdapter()).onReArranged(0, 1);
        // Before this Save, onReArranged(0, 1) moved the first row below the second, so
        // "10004,10001" becomes "10001,10004", the order the server is checked for.
        tracks.findViewById(R.id.label_save).performClick();
        assertTrue(Host.runUntil(tracks::isFinishing, 10000));
        assertEquals("10001,10004", onServer(playlist).getString("plSongs"));

        // a swipe, then Back at once: the delete's answer comes after the screen is gone, and the track is gone all the same
        Host.framesWithClock();
        Activity left = edit("TracksFragment", playlist);
        RecyclerView rows = left.findViewById(R.id.rv_edit_playlist_tracks);
        assertTrue(Host.runUntil(() -> rows.getChildCount() == 2, 10000));
        // Presses Back the moment the adapter drops the swiped row, so the screen is destroyed
        // before the delete request's answer arrives.
        rows.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                left.onBackPressed();
            }
        });
        swipeAway(rows, rows.getChildAt(0));
        assertTrue(Host.runUntil(left::isDestroyed, 10000));
        // A fixed three second wait whose result is ignored. It gives the late answer time to be
        // handled with no screen left.
        Host.runUntil(() -> false, 3000);
        // After the reorder, row 0 was 10001, so only "10004" may remain.
        assertEquals("10004", onServer(playlist).getString("plSongs"));

        // Opens the more menu with a callback that does nothing. The deletion needs two taps: the
        // menu item, then the confirmation.
        Helper.showPlaylistMoreMenu(home, playlist, (deleted, message) -> { }, "Playlist");
        assertTrue(Look.waitFor("Delete playlist", 5000));
        Look.tap("Delete playlist");
        assertTrue(Look.waitFor("Delete", 5000));
        Look.tap("Delete");
        assertTrue(Host.runUntil(() -> local("Road Songs") == null, 10000));
        // The playlist was this user's only one, so the server's list must now be empty.
        assertEquals(0, Look.userData().getJSONArray("myplaylists").length());
    }

    @Test
    public void moodPlaylistGetsTheSongsTheServerPicks() throws Exception {
        Activity moods = create("moodBased");
        assertTrue(Look.waitFor("Sad", 10000));
        Look.tap("Sad");
        // Waits for the count label to report two songs. Continue then lists both, and both are
        // ticked before Save.
        assertTrue(Look.waitFor("songs found 2", 10000));
        Look.tap(moods.findViewById(R.id.mood_continue_txt));
        assertTrue(Host.runUntil(() -> songRows(moods) == 2, 10000));
        RecyclerView songs = moods.findViewById(R.id.save_playlist_child_list);
        for (int i = 0; i < 2; i++) songs.getChildAt(i).findViewById(R.id.iv_check_box).performClick();
        moods.findViewById(R.id.save_txt).performClick();
        name(moods, R.id.create_playlist_title_edit_text, "Blue Evenings");
        moods.findViewById(R.id.create_playlist_next).performClick();
        assertTrue(Host.runUntil(() -> local("Blue Evenings") != null, 20000));
        // the sad Tamil songs of the catalog
        assertEquals("10002,10006", onServer(local("Blue Evenings")).getString("plSongs"));
    }

    /** The my-choice tabs list the server's trending songs and the user's plays and likes; ticks on all three are saved. */
    @Test
    public void myChoicePlaylistFromTrendingRecentPlaysAndFavourites() throws Exception {
        String rguid = PreferenceManager.getRalrorixGuid();
        // A vote on 10002 and a counted play of 10005 seed the My Fav and Recent Plays tabs. Those
        // songs are ticked later by their titles, Letters Home and Neon Nights.
        Look.post("https://api1.music.example/vote", "ip=" + rguid + "&id=10002&vote=1");
        Look.post("https://ww2.music.example/svc/bigdata/ralrorix_daily_hit_count.php", "songId=10005&userId=" + rguid + "&source=album&sourceId=502");
        // Fetches the same trending chart the Trending tab lists, 50 songs on page 1, so rows can
        // be compared with the chart by position.
        JSONArray chart = Look.post("https://api1.music.example/ralrorix-trending",
                "l=" + PreferenceManager.getSelectedLanguageCodes() + "&c=50&p=1").getJSONArray("tracks");
        Activity choice = create("choiceBased");

        RecyclerView trending = tab(choice, "Trending", 0);
        assertTrue(Host.runUntil(() -> trending.getChildCount() > 0, 10000));
        int pick = 0;
        while (List.of("Neon Nights", "Letters Home").contains(chart.getJSONObject(pick).getString("song_title"))) pick++;
        assertEquals(chart.getJSONObject(pick).getString("song_title"), title(trending.getChildAt(pick)));
        trending.getChildAt(pick).findViewById(R.id.iv_check_box).performClick();
        tick(tab(choice, "Recent Plays", 1), "Neon Nights");
        tick(tab(choice, "My Fav", 2), "Letters Home");

        choice.findViewById(R.id.save_txt).performClick();
        name(choice, R.id.create_playlist_title_edit_text, "My Picks");
        choice.findViewById(R.id.create_playlist_next).performClick();
        assertTrue(Host.runUntil(() -> local("My Picks") != null, 20000));
        // A TreeSet sorts the three ids ascending, so the server's plSongs is expected in id
        // order, not in tick order.
        TreeSet<Integer> ids = new TreeSet<>(List.of(10002, 10005, chart.getJSONObject(pick).getInt("song_id")));
        assertEquals(TextUtils.join(",", ids), onServer(local("My Picks")).getString("plSongs"));

        // a search whose answer comes after the screen was closed
        Activity again = create("choiceBased");
        EditText box = again.findViewById(R.id.et_search_box);
        box.setText("rain");
        // The search is submitted and the screen closed at once. The fixed wait that follows lets
        // its answer arrive with no screen, and the test passes if nothing throws.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        again.findViewById(R.id.close_btn).performClick();
        Host.runUntil(() -> false, 3000);
    }

    /** An artist playlist screen turned to manual mode, back from another one in auto mode: its artists show no add icon. */
    @Test
    public void artistPlaylistScreenKeepsItsOwnMode() {
        Activity manual = create("artistsBased");
        RecyclerView artists = manual.findViewById(R.id.artists_popular_recyclerview);
        assertTrue(Host.runUntil(() -> artists.getChildCount() > 0, 10000));
        // A second instance of the same screen. It is closed again before the switch is toggled on
        // the first one.
        Activity auto = create("artistsBased");
        assertTrue(Host.runUntil(() -> ((RecyclerView) auto.findViewById(R.id.artists_popular_recyclerview)).getChildCount() > 0, 10000));
        auto.finish();
        assertTrue(Host.runUntil(() -> Host.top() == manual, 5000));
        manual.findViewById(R.id.switch_compat).performClick();
        // A half second wait so the mode change reaches the bound rows before the icon is checked.
        Host.runUntil(() -> false, 500);
        assertEquals(View.INVISIBLE, artists.getChildAt(0).findViewById(R.id.add_img).getVisibility());
    }

    /** An artist picked on the artist playlist screen in auto mode: the songs generated for them are saved as a playlist. */
    @Test
    public void artistPlaylistIsGeneratedAndSaved() throws Exception {
        Activity screen = create("artistsBased");
        RecyclerView artists = screen.findViewById(R.id.artists_popular_recyclerview);
        assertTrue(Host.runUntil(() -> artists.getChildCount() > 0, 10000));
        String artist = ((TextView) artists.getChildAt(0).findViewById(R.id.section_channelinfo_line1)).getText().toString();
        artists.getChildAt(0).performClick();
        screen.findViewById(R.id.artists_gen_txt).performClick();
        RecyclerView songs = screen.findViewById(R.id.save_playlist_child_list);
        assertTrue(Host.runUntil(() -> songs.getChildCount() > 0, 10000));
        screen.findViewById(R.id.artists_save_txt).performClick();
        name(screen, R.id.create_playlist_title_edit_text, "Artist Mix");
        screen.findViewById(R.id.create_playlist_next).performClick();
        assertTrue(Host.runUntil(() -> local("Artist Mix") != null, 20000));
        JSONArray tracks = onServer(local("Artist Mix")).getJSONArray("tracks");
        assertTrue(tracks.length() > 0);
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // Joins the singer, composer and lyricist credits with commas, so the artist's name
            // may appear in any one of them.
            String credits = track.optString("singers_en") + "," + track.optString("music_en") + "," + track.optString("lyricist_en");
            assertTrue(credits, credits.contains(artist));
        }
    }

    private static RecyclerView tab(Activity screen, String title, int position) {
        // Taps the tab by its title, then waits until the pager reaches that position and the page
        // fragment exists. The caller's position must match the tab's index, or the wait times
        // out.
        Look.tap(title);
        ViewPager pager = screen.findViewById(R.id.add_friends_pager);
        assertTrue(Host.runUntil(() -> pager.getCurrentItem() == position
                && ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(position) != null, 5000));
        // requireView throws if the page's view has not been created yet.
        return ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(position).requireView().findViewById(R.id.item_recycler_view);
    }

    /** Drags the row sideways across the list, as a finger swipes it away. */
    private static void swipeAway(RecyclerView list, View row) {
        // Every event shares one down time. The y coordinate is the row's vertical centre in the
        // list's coordinates, because getTop is relative to the parent list.
        long time = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Moves in 40 px steps from x = 40 to the list width, with each event's time offset by x
        // milliseconds. A 720 px list gets 18 moves before the up event at 1000 ms.
        for (int x = 40; x <= list.getWidth(); x += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
    }

    private static void tick(RecyclerView songs, String title) {
        // A one-element array, because the lambda cannot assign a local variable. If several rows
        // match, the last one wins.
        View[] row = new View[1];
        assertTrue(title, Host.runUntil(() -> {
            for (int i = 0; i < songs.getChildCount(); i++) {
                if (title.equals(title(songs.getChildAt(i)))) row[0] = songs.getChildAt(i);
            }
            return row[0] != null;
        }, 10000));
        row[0].findViewById(R.id.iv_check_box).performClick();
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.tv_song_title)).getText().toString();
    }

    private static int songRows(Activity screen) {
        RecyclerView songs = screen.findViewById(R.id.save_playlist_child_list);
        // Returns -1 while the list is not inflated yet, so a missing list is not taken for an
        // empty one.
        return songs == null ? -1 : songs.getChildCount();
    }

    @Test
    public void emptyNameIsRefusedByTheForm() throws Exception {
        Activity create = create("createBlanklist");
        name(create, R.id.create_playlist_title_edit_text, "");
        create.findViewById(R.id.create_playlist_next).performClick();
        // A fixed two second wait, after which the toast, the open form and the absence of stored
        // rows are checked.
        Host.runUntil(() -> false, 2000);
        assertEquals("Please Enter the Playlist Name", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        assertEquals(0, Look.userData().getJSONArray("myplaylists").length());
        assertNull(local(""));
    }

    /** The public playlists newest first, a theme's own; one favourited and one reported, as the server keeps it. */
    @Test
    public void playlistFeedByThemeFavouriteAndReport() throws Exception {
        Activity feed = Host.start(new Intent(RuntimeEnvironment.getApplication(), PlaylistsHomeActivity.class));
        List<String> all = List.of("Road Trip", "Rainy Day Melodies", "Weekend Party", "Calm Mornings");
        assertTrue(Host.runUntil(() -> Screen.shown(feed.getWindow().getDecorView(), all).size() >= 2, 20000));
        List<String> shown = Screen.shown(feed.getWindow().getDecorView(), all);
        // At least two titles must be visible, and the visible ones must be the list's first
        // entries in its order.
        assertEquals(all.subList(0, shown.size()), shown);

        // Recent, Popular, then the server's themes
        RecyclerView themes = feed.findViewById(R.id.playlist_home_recycler_view);
        assertTrue(Host.runUntil(() -> {
            // Scrolling is retried on each poll until the Party theme's row is bound and can be
            // found by its text.
            themes.scrollToPosition(3);
            return Look.text(feed, "Party") != null;
        }, 10000));
        View theme = Look.text(feed, "Party");
        while (theme.findViewById(R.id.adapter_pl_image) == null) theme = (View) theme.getParent();
        Look.tap(theme.findViewById(R.id.adapter_pl_image));
        // After the theme's image is tapped, the feed must show only that theme's playlist.
        assertTrue(Host.runUntil(() -> Screen.shown(feed.getWindow().getDecorView(), all).equals(List.of("Weekend Party")), 20000));
        View row = Look.text(feed, "Weekend Party");
        while (row.findViewById(R.id.iv_like) == null) row = (View) row.getParent();
        Look.tap(row.findViewById(R.id.iv_like));
        assertTrue(Host.runUntil(() -> {
            try {
                // The like is stored as the user's playlist_list, expected to be exactly "9002".
                return Look.userData().getString("playlist_list").equals("9002");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10000));

        Look.tap(row.findViewById(R.id.iv_playlist_more));
        assertTrue(Look.waitFor("Report playlist", 5000));
        Look.tap("Report playlist");
        // Reporting is confirmed only by the toast; no server state is checked.
        assertTrue(Host.runUntil(() -> "Thanks, we will review this playlist".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }
}
