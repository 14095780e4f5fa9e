/*
 * Exercises Home's tabs, drawer, bottom bar and toolbar, and the screens they open, on a tall
 * screen so more rows of each list are laid out at once. Expected lists are fetched from the same
 * server with Screen.server, so the checks follow the catalog's order rather than fixed lists,
 * except where a fixed set of titles is named. Every wait goes through Host.runUntil, which steps
 * the looper and starts or closes activities as the app asks; Host.top() is then the screen to
 * check. friendsTabWithAFriendsSong prepares a friend's play for the two Friends tests, and page
 * and types read Browse's current page and the feed's row types.
 */
package com.ralrorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.activity.BrowseActivity;
import com.ralrorix.android.activity.ContentDetailActivity;
import com.ralrorix.android.activity.DevotionalActivity;
import com.ralrorix.android.activity.ExploreTracksActivity;
import com.ralrorix.android.activity.TrendingTrackListActivity;
import com.ralrorix.android.adapter.MusicCategoryAdapter;
import com.ralrorix.android.data.MusicCategory;
import com.ralrorix.android.activity.FriendsTrackActivity;
import com.ralrorix.android.activity.HomeActivity;
import com.ralrorix.android.activity.SearchActivity;
import com.ralrorix.android.activity.ShowAllAlbumCategoryActivity;
import com.ralrorix.android.activity.SignInActivity;
import com.ralrorix.android.fragment.SongsHomeFragment;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.utils.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Home's shell, its tabs and the browse screens they open, against the server's catalog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp-xhdpi")
public class HomeTest {

    /** The tabs switch, the drawer's rows come from the server, the bottom bar and toolbar open their screens. */
    @Test
    public void homeShell() {
        Activity home = Screen.home(false);
        TabLayout tabs = home.findViewById(R.id.home_tab_bar);
        List<String> titles = new ArrayList<>();
        // Tab labels are collected in order, so the check covers both the names and their
        // positions.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        assertEquals(Arrays.asList("FOR YOU", "SONGS", "MUSIC", "TALK", "VIDEOS"), titles);
        tabs.getTabAt(1).select();
        // Selecting the second tab swaps SongsHomeFragment into the fragment container.
        assertTrue(Host.runUntil(() -> ((FragmentActivity) home).getSupportFragmentManager()
                .findFragmentById(R.id.home_fragment_container) instanceof SongsHomeFragment, 10000));

        RecyclerView drawer = home.findViewById(R.id.rv_nav_list);
        // The drawer's rows come from the server, so Romance showing means they have loaded.
        assertTrue(Host.runUntil(() -> Screen.texts(drawer).contains("Romance"), 20000));
        DrawerLayout drawerLayout = home.findViewById(R.id.home_drawer_layout);
        // Opened without animation, so no frames are needed to reach the open state.
        drawerLayout.openDrawer(GravityCompat.START, false);
        assertTrue(Host.runUntil(() -> drawerLayout.isDrawerOpen(GravityCompat.START), 10000));
        Screen.tap("Browse");
        assertTrue(Host.runUntil(() -> Host.top() instanceof BrowseActivity, 10000));
        // After finish, Host destroys BrowseActivity and resumes Home under it.
        Host.top().finish();
        assertTrue(Host.runUntil(() -> Host.top() == home, 10000));

        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_downloads);
        assertTrue(Host.runUntil(() -> Host.top() instanceof SignInActivity, 10000));
        Host.top().finish();
        assertTrue(Host.runUntil(() -> Host.top() == home, 10000));

        shadowOf(home).clickMenuItem(R.id.toolbar_search);
        assertTrue(Host.runUntil(() -> Host.top() instanceof SearchActivity, 10000));
    }

    /** The feed's rows, promo for a free user; a mix plays its songs, an album opens its page. */
    @Test
    public void forYou() {
        Activity home = Screen.home(false);
        RecyclerView feed = home.findViewById(R.id.for_you_recycler_view);
        // The wait ends once rows of view types 25 and 47 both exist; then the full set of
        // expected types is checked at once.
        assertTrue(Host.runUntil(() -> types(feed).contains(25) && types(feed).contains(47), 30000));
        assertTrue(types(feed).containsAll(Arrays.asList(18, 25, 4, 29, 43, 30, 65, 1, 47)));

        // The Tamil news card has the three Tamil albums: three image slots show, the other two are hidden.
        View news = Screen.scrollTo(R.id.for_you_recycler_view, "Tamil this week");
        // Visibility of the five image slots, in order, is compared with three shown and two gone.
        List<Integer> slots = new ArrayList<>();
        for (int id : new int[]{R.id.iv_data_img1, R.id.iv_data_img2, R.id.iv_data_img3, R.id.iv_data_img4, R.id.iv_data_img5})
            slots.add(news.findViewById(id).getVisibility());
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE), slots);

        // The mix size comes from the server's own answer, so the queue check does not depend on a
        // fixed count.
        int mix = Screen.trackTitles(Screen.server("https://api1.music.example/foryou-v1", "id=instant&type=instant&l=T")).size();
        // On failure the message lists the feed's texts.
        assertTrue("feed " + Screen.texts(feed), Host.runUntil(() -> Screen.shows("Instant Mix"), 10000));
        Screen.tap("Instant Mix");
        // Tapping the mix queues all its songs, so the queue size equals the mix's track count.
        assertTrue(Host.runUntil(() -> QueueManager.getInstance().getCurrentQueueSize() == mix, 20000));

        Screen.tap("Monsoon Letters");
        // Waits for ContentDetailActivity showing one of the album's songs.
        Screen.await(ContentDetailActivity.class, "First Rain");
        Host.top().finish();
        assertTrue(Host.runUntil(() -> Host.top() instanceof HomeActivity, 10000));

        // The promo row leads a free user to sign in.
        Screen.tap("Go Premium");
        assertTrue(Host.runUntil(() -> Host.top() instanceof SignInActivity, 10000));
    }

    /** The trending list in the server's order; a collection (tag) opens its songs. */
    @Test
    public void songsTab() {
        Activity home = Screen.home(false);
        ((TabLayout) home.findViewById(R.id.home_tab_bar)).getTabAt(1).select();
        // Same language, count and page as the tab's request, so the chart is the list the tab
        // shows.
        List<String> chart = Screen.trackTitles(Screen.server("https://api1.music.example/ralrorix-trending", "l=T&c=50&p=1"));
        // Waits until at least three chart titles are on screen before comparing order.
        assertTrue(Host.runUntil(() -> Screen.shown(home.findViewById(R.id.item_recycler_view), chart).size() >= 3, 20000));
        List<String> shown = Screen.shown(home.findViewById(R.id.item_recycler_view), chart);
        // Whatever is shown must be the chart's prefix: with four titles visible they must equal
        // the chart's first four, in the same order.
        assertEquals(chart.subList(0, shown.size()), shown);

        Screen.tap("Collections");
        assertTrue(Host.runUntil(() -> Screen.shows("Rain"), 20000));
        Screen.tap("Rain");
        // The collection's screen header reads 3 Songs.
        Screen.await(TrendingTrackListActivity.class, "3 Songs");
        List<String> rain = Arrays.asList("First Rain", "Thunder Dance", "Wet Streets");
        // The three songs must appear in this exact order.
        assertTrue(Host.runUntil(() -> Screen.shown(Host.top().findViewById(R.id.dedicate_share_items_rv), rain).equals(rain), 10000));
    }

    /** What a friend played shows under Friends; its listeners line opens the friends who played it. */
    @Test
    public void friendsTracks() {
        Activity home = friendsTabWithAFriendsSong();
        Screen.awaitTexts("1 friend listened");
        // Climbs from the title's view up its parents until one holds the listeners line, which is
        // the song's row.
        View row = Screen.find(home.getWindow().getDecorView(), "Last Bus");
        while (row.findViewById(R.id.track_listeners_lay) == null) row = (View) row.getParent();
        row.findViewById(R.id.track_listeners_lay).performClick();
        // The friend's name shows on the screen of friends who played the song.
        Screen.await(FriendsTrackActivity.class, "Kala Vani");
    }

    /** The shuffle under Friends plays what the friends played, not the trending list. */
    @Test
    public void friendsShuffle() {
        friendsTabWithAFriendsSong().findViewById(R.id.iv_shuffle).performClick();
        // The queue holds only song 10006, the play recorded for the friend, and nothing from the
        // trending list.
        assertTrue(Host.runUntil(() -> ArtistJobsTest.queue().equals(Arrays.asList("10006")), 10000));
    }

    /** Home's Friends tab, for a user whose friend (Kala Vani) played "Last Bus", once the song shows. */
    private static Activity friendsTabWithAFriendsSong() {
        AppUser.signUp("Kala Vani");
        // Read right after signUp, so this is the friend's id.
        String friend = PreferenceManager.getRalrorixGuid();
        // Records a play of song 10006 by the friend on the hit-count service.
        Screen.server("https://ww2.music.example/svc/bigdata/ralrorix_daily_hit_count.php", "songId=10006&source=track&sourceId=10006&userId=" + friend);
        Activity home = Screen.home(true);
        // Links the user current after Screen.home with the friend, before the Songs tab loads.
        SocialSupport.befriend(PreferenceManager.getRalrorixGuid(), friend);
        ((TabLayout) home.findViewById(R.id.home_tab_bar)).getTabAt(1).select();
        // The Friends tab view exists only once the Songs fragment is laid out.
        assertTrue(Host.runUntil(() -> home.findViewById(R.id.tv_friend_tab) != null, 10000));
        home.findViewById(R.id.tv_friend_tab).performClick();
        Screen.awaitTexts("Last Bus");
        return home;
    }

    /** The Music tab's categories; Top 10 lists the server's chart in order, a category its albums. */
    @Test
    public void musicTabTop10() {
        Activity home = Screen.home(false);
        ((TabLayout) home.findViewById(R.id.home_tab_bar)).getTabAt(2).select();
        List<String> top10 = Screen.trackTitles(Screen.server("https://api1.music.example/ralrorix-top10-multi/?l=T&lutf=en", null));
        // The chart must have exactly ten songs for the comparison below to mean anything.
        assertEquals(10, top10.size());
        Screen.scrollTo(R.id.rv_music_category, "Top 10").performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof ExploreTracksActivity
                && Screen.shown(Host.top().findViewById(R.id.explore_recycler_view), top10).size() >= 3, 20000));
        List<String> shown = Screen.shown(Host.top().findViewById(R.id.explore_recycler_view), top10);
        // the chart as the server gave it before the tap or gives it now (other tests' plays may move it meanwhile)
        List<String> now = Screen.trackTitles(Screen.server("https://api1.music.example/ralrorix-top10-multi/?l=T&lutf=en", null));
        // The message lists all three lists when the check fails.
        assertTrue(shown + " " + top10 + " " + now, shown.equals(top10.subList(0, shown.size())) || shown.equals(now.subList(0, shown.size())));
        Host.top().finish();
        assertTrue(Host.runUntil(() -> Host.top() == home, 10000));

        // A category the server sends with a null icon (Top 10 here) shows without one, and another still opens.
        JsonArray menus = JsonParser.parseString(Screen.server("https://api1.music.example/menus/?l=T", null)).getAsJsonArray();
        // Only the first category's icon is replaced, and setData hands the whole edited list to
        // the adapter as MusicCategory objects.
        menus.get(0).getAsJsonObject().add("icon", JsonNull.INSTANCE);
        ((MusicCategoryAdapter) ((RecyclerView) home.findViewById(R.id.rv_music_category)).getAdapter())
                .setData(new Gson().fromJson(menus, new TypeToken<ArrayList<MusicCategory>>() {}.getType()));
        Screen.scrollTo(R.id.rv_music_category, "Romance").performClick();
        // Opening Romance lists its albums, including Monsoon Letters.
        Screen.await(ShowAllAlbumCategoryActivity.class, "Monsoon Letters");
    }

    /** Browse lists a genre's albums A-Z, Devotional a deity's tab; both from the Music tab's categories. */
    @Test
    public void browseAndDevotional() {
        Activity home = Screen.home(false);
        ((TabLayout) home.findViewById(R.id.home_tab_bar)).getTabAt(2).select();
        Screen.scrollTo(R.id.rv_music_category, "Browse").performClick();
        // Browse's first tab shows the first two albums and its second tab only the third.
        List<String> albums = Arrays.asList("City Lights", "Monsoon Letters", "Morning Prayers");
        assertTrue(Host.runUntil(() -> Host.top() instanceof BrowseActivity
                && Screen.shown(page(), albums).equals(Arrays.asList("City Lights", "Monsoon Letters")), 20000));
        // The filter icon has no sheet to open: a tap leaves Browse up as it was.
        Host.top().findViewById(R.id.browse_filter_dropdown).performClick();
        // The condition never holds, so this just runs the looper for one second; the false result
        // is ignored.
        Host.runUntil(() -> false, 1000);
        assertTrue(Host.top() instanceof BrowseActivity && !Host.top().isFinishing());
        assertEquals(Arrays.asList("City Lights", "Monsoon Letters"), Screen.shown(page(), albums));
        ((TabLayout) Host.top().findViewById(R.id.browse_tab_layout)).getTabAt(1).select();
        // The second tab's page must show only Morning Prayers.
        assertTrue(Host.runUntil(() -> Screen.shown(page(), albums).equals(Arrays.asList("Morning Prayers")), 20000));
        Host.top().finish();
        assertTrue(Host.runUntil(() -> Host.top() == home, 10000));

        Screen.scrollTo(R.id.rv_music_category, "Devotional").performClick();
        // The deity's tab and its album both show on DevotionalActivity.
        Screen.await(DevotionalActivity.class, "Ganesha");
        Screen.await(DevotionalActivity.class, "Morning Prayers");
    }

    /** The view of Browse's page on screen (the pager keeps the next page laid out beside it). */
    private static View page() {
        ViewPager pager = Host.top().findViewById(R.id.browse_viewpager);
        // With no pager or no pages, the pager itself is searched.
        if (pager == null || pager.getAdapter() == null || pager.getAdapter().getCount() == 0) return pager;
        View page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        // Falls back to the pager when the page fragment has no view yet.
        return page != null ? page : pager;
    }

    private static List<Integer> types(RecyclerView list) {
        List<Integer> types = new ArrayList<>();
        // An empty list when there is no adapter makes the callers' contains checks fail, so
        // runUntil keeps waiting.
        if (list == null || list.getAdapter() == null) return types;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) types.add(list.getAdapter().getItemViewType(i));
        return types;
    }
}
