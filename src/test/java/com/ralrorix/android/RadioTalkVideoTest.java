package com.ralrorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.like.LikeButton;
import com.ralrorix.android.activity.ContentDetailActivity;
import com.ralrorix.android.activity.InstrumentActivity;
import com.ralrorix.android.activity.InstrumentSeeAllActivity;
import com.ralrorix.android.activity.RadioActivity;
import com.ralrorix.android.activity.RalrorixLiveActivity;
import com.ralrorix.android.activity.TalkCategoryActivity;
import com.ralrorix.android.activity.VideoPlayerActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.PreferenceManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Radio, live radio, talk, programmes and episodes, videos, for a Tamil listener. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp-xhdpi")
public class RadioTalkVideoTest {

    @Before
    public void tamil() {
        PreferenceManager.storePreferredLanguageCode("T");
        PreferenceManager.setSelectedLanguageCodes("T");
        PreferenceManager.setVideoAdReadyStatus(false);
    }

    private static Activity open(Class<? extends Activity> screen) {
        return Host.start(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Waits until the app has handed the player a queue of that title holding these items. */
    private static void plays(String queueTitle, List<String> ids) {
        Host.runUntil(() -> QueueManager.getCurrentQueueTitle().equals(queueTitle) && ArtistJobsTest.queue().equals(ids), 15000);
        assertEquals(queueTitle, QueueManager.getCurrentQueueTitle());
        assertEquals(ids, ArtistJobsTest.queue());
    }

    /** The tabs the server lists; a mood and a star radio on Home, a singer's on its tab; an instrument's artists. */
    @Test
    public void radioStationsPlayTheServersSongs() {
        // A short radio that ends before the next one is asked for would go on with recommendations.
        PreferenceManager.setAutoPlayRecommendationState(false);
        Activity radio = open(RadioActivity.class);
        TabLayout tabs = radio.findViewById(R.id.tab_layout);
        assertTrue(Host.runUntil(() -> tabs.getTabCount() > 0, 20000));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        assertEquals(List.of("Home", "Singers", "Music Directors", "Actors", "Actresses", "Lyricists", "Moods", "Genres",
                "Decades", "Instruments"), titles);

        // the stations, not the player's texts
        View stations = radio.findViewById(R.id.viewpager);
        assertTrue(Look.waitFor("Mood Radio", 20000));
        Look.tap(Look.text(stations, "Happy"));
        // the happy Tamil songs
        plays(QueueManager.QUEUE_TITLE_RADIO, List.of("10001", "10007", "10011"));
        Look.tap(Look.text(stations, "Monsoon Letters"));
        // the albums of its lead actor
        plays(QueueManager.QUEUE_TITLE_RADIO, List.of("10001", "10002", "10003", "10004", "10005", "10006", "10007", "10008"));

        tabs.getTabAt(1).select();
        assertTrue(Host.runUntil(() -> Look.text(stations, "Kavya Raman") != null, 20000));
        Look.tap(Look.text(stations, "Kavya Raman"));
        plays(QueueManager.QUEUE_TITLE_RADIO, List.of("10001", "10002", "10004", "10006", "10007", "10008", "10010", "10012"));

        // the For You stories row's "view more" without a collection
        Activity instruments = open(InstrumentSeeAllActivity.class);
        RecyclerView tiles = instruments.findViewById(R.id.item_recycler_view);
        assertTrue(Host.runUntil(() -> tiles.getChildCount() == 4, 20000));
        Look.tap(tiles.getChildAt(1).findViewById(R.id.adapter_pl_image));
        assertTrue(Host.follow(10000) instanceof InstrumentActivity);
        assertTrue(Look.waitFor("Flute", 5000));
        assertTrue(Look.waitFor("Flute \u2022 3 songs", 20000));
        Look.tap(Look.text(Host.top().findViewById(R.id.item_recycler_view), "Ilango Devan"));
        plays(QueueManager.QUEUE_TITLE_RADIO, List.of("10001", "10002", "10003", "10004", "10005", "10006", "10007", "10008",
                "10009", "10010", "10011", "10012"));
    }

    /** A signed-in listener likes an instrument's artist and takes the like back: no longer a favourite. */
    @Test
    public void instrumentArtistLikedThenUnliked() {
        AppUser.signUp();
        Activity flute = Host.start(new Intent(RuntimeEnvironment.getApplication(), InstrumentActivity.class).putExtra("id", "Flute"));
        RecyclerView artists = flute.findViewById(R.id.item_recycler_view);
        assertTrue(Host.runUntil(() -> Look.text(artists, "Ilango Devan") != null, 20000));
        View row = Look.text(artists, "Ilango Devan");
        while (row.getParent() != artists) row = (View) row.getParent();
        LikeButton like = row.findViewById(R.id.iv_fav_item);
        Look.tap(like);
        Screen.awaitToast("Added to favorites!");
        List<String> favourites = FavoritesHelper.getFavArtistList();
        String guid = favourites.get(favourites.size() - 1);
        assertTrue(FavoritesHelper.isArtistFav(guid));
        Look.tap(like);
        assertFalse("still a favourite", FavoritesHelper.isArtistFav(guid));
        // the heart's state (the stand-in keeps it in "liked")
        assertFalse(ReflectionHelpers.<Boolean>getField(like, "liked"));
    }

    /** Offline mode needs premium, so without a network a free user's "Go offline" stays on the radio screen. */
    @Test
    public void goOfflineFromTheRadioNeedsPremium() {
        AppUser.signUp();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Activity radio = open(RadioActivity.class);
        assertTrue(Look.waitFor("No internet connection", 5000));
        Look.tap("Go offline");
        assertEquals("You are not premium user", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.isInOfflineMode());
        assertSame(radio, Host.top());
    }

    /** The live stations at the programme on air; one tuned in plays its programme and closes the list. */
    @Test
    public void liveStationPlaysItsProgramme() {
        Activity live = open(RalrorixLiveActivity.class);
        RecyclerView stations = live.findViewById(R.id.recycle_view_player_queue);
        assertTrue(Host.runUntil(() -> stations.getAdapter() != null && stations.getAdapter().getItemCount() == 3, 20000));
        // Tamil, Hindi, Malayalam: the last has one programme all day
        assertTrue(Host.runUntil(() -> {
            stations.scrollToPosition(2);
            return Screen.shows("Backwater FM");
        }, 10000));
        Look.tap("Backwater FM");
        plays(QueueManager.QUEUE_TITLE_LIVE, List.of("10025", "10026", "10027", "10029", "10030"));
        assertTrue(live.isFinishing() || live.isDestroyed());
    }

    /** The live list fails on the server (a path it lacks): the loader goes and the empty list says so. */
    @Test
    public void liveListThatFailsEndsTheLoading() {
        String api = ApiHelper.API_ONE_HOST;
        ApiHelper.setApiOneUrl(api + "gone/");
        try {
            Activity live = open(RalrorixLiveActivity.class);
            Dialog loader = ReflectionHelpers.getField(live, "mDialog");
            assertTrue(Host.runUntil(() -> "Something went wrong. Please try again...".equals(ShadowToast.getTextOfLatestToast()), 20000));
            assertTrue("loader still shown", Host.runUntil(() -> !loader.isShowing(), 5000));
            assertTrue(Screen.shows(live.getString(R.string.no_data)));
        } finally {
            ApiHelper.setApiOneUrl(api);
        }
    }

    /** The talk tab's rows from the server; the "all" talk radio plays the length picked; a category opens its programmes. */
    @Test
    public void talkHomeAndACategory() throws Exception {
        Activity home = Screen.home(false);
        Screen.awaitTexts("Instant Mix");
        ((TabLayout) home.findViewById(R.id.home_tab_bar)).getTabAt(3).select();
        Screen.awaitTexts("Talk Radio", "Categories", "Latest Episodes", "The Long Queue");
        // the "all" talk radio set to 120 minutes, then played: it asks for 120 minutes
        View all = row(Look.text(home, "Talk Radio")).getChildAt(0);
        Look.tap(all.findViewById(R.id.iv_talk_radio_more));
        Look.tap(all.findViewById(R.id.rb_120min));
        Look.tap(all);
        String asked = null;
        for (String params : PlaybackHost.log("API_PARAMS ")) if (params.contains("\"cat_id\"")) asked = params;
        assertEquals("120", new JSONObject(asked).optString("duration"));
        RecyclerView categories = row(Look.text(home, "Categories"));
        // Stories, Health, Comedy
        Look.tap(categories.getChildAt(2));
        Screen.await(TalkCategoryActivity.class, "Laugh Lines");
    }

    /** The list of the row whose title is that view. */
    private static RecyclerView row(View title) {
        View row = title;
        while (row.findViewById(R.id.holder_row_recycler_view) == null) row = (View) row.getParent();
        return row.findViewById(R.id.holder_row_recycler_view);
    }

    /** A programme's episodes; following it is kept on the server; a tapped episode starts the talk queue. */
    @Test
    public void programmeEpisodesAndFollow() {
        AppUser.signUp();
        PlaybackHost.bindMusicService();
        Host.start(new Intent(RuntimeEnvironment.getApplication(), ContentDetailActivity.class).putExtra("load", "program")
                .putExtra("from", "p3").putExtra("program_id", "p3").putExtra("program_title", "Laugh Lines").putExtra("program_image", ""));
        Screen.awaitTexts("The Long Queue", "The Auto Ride", "Wedding Caterers", "3 Episodes");
        Look.tap(Host.top().findViewById(R.id.btn_program_follow));
        assertTrue(Host.runUntil(() -> {
            try {
                return Look.userData().getString("program_favlist").equals("p3");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10000));

        Look.tap("The Long Queue");
        // the programme's episodes, newest first, from the one tapped, handed to the player at once
        assertEquals(QueueManager.QUEUE_TITLE_TALK, QueueManager.getCurrentQueueTitle());
        assertEquals(List.of("3033", "3032", "3031"), ArtistJobsTest.queue());
        assertTrue(Host.runUntil(() -> "3033".equals(PlaybackHost.mediaId()) && PlaybackHost.isPlaying(), 20000));

        // the talk player's skip buttons seek 30 s on and 10 s back from the position the session last published
        Activity page = Host.top();
        Look.tap(page.findViewById(R.id.bottom_player_container));
        ImageView forward = page.findViewById(R.id.btn_next);
        ImageView back = page.findViewById(R.id.btn_previous);
        assertEquals(R.drawable.ic_forward_30, shadowOf(forward.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_replay_10, shadowOf(back.getDrawable()).getCreatedFromResId());
        seeks(forward, 30000);
        seeks(back, -10000);
    }

    /** A tap on the button moves the session's episode by that much and plays on. */
    private static void seeks(View button, long by) {
        long from = PlaybackHost.state().getPosition();
        Look.tap(button);
        assertTrue(Host.runUntil(() -> PlaybackHost.state().getPosition() != from, 5000));
        long to = PlaybackHost.state().getPosition();
        assertTrue(from + " then " + to, to >= from + by && to < from + by + 1000);
        assertTrue(Host.runUntil(PlaybackHost::isPlaying, 5000));
        assertEquals("3033", PlaybackHost.mediaId());
    }

    /** The videos of the first menu; one opens the player with the rest as its related list and goes to YouTube. */
    @Test
    public void videoOpensWithItsRelatedList() {
        Activity home = Screen.home(false);
        TabLayout tabs = home.findViewById(R.id.home_tab_bar);
        tabs.getTabAt(4).select();
        View videos = home.findViewById(R.id.home_fragment_container);
        assertTrue(Host.runUntil(() -> Look.text(videos, "First Rain") != null && Look.text(videos, "Letters Home") != null, 30000));
        Look.tap(Look.text(videos, "Letters Home"));
        Screen.await(VideoPlayerActivity.class, "Letters Home");
        RecyclerView related = Host.top().findViewById(R.id.item_recycler_view);
        assertTrue(Host.runUntil(() -> related.getChildCount() > 0, 5000));
        assertTrue(Screen.texts(related).contains("First Rain"));
        assertFalse(Screen.texts(related).contains("Letters Home"));
        assertEquals("https://www.youtube.com/watch?v=Vd10002Home", Host.otherApps.get(Host.otherApps.size() - 1).getDataString());
    }
}
