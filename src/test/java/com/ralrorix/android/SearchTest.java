/*
 * Drives search the way a user would, from Home's toolbar search item against the server's
 * catalog: browse categories, result rows, the no-result page, local history and the server's
 * recent searches. Each step waits with Host.runUntil for the next screen or fragment before
 * asserting, and finished child screens are closed so the same SearchActivity, search box and
 * fragment manager serve the later queries. Voice search goes through the recorder screen, once to
 * the speech route and once with BusyMicrophone, a MediaRecorder shadow whose start can be made to
 * fail and whose stop always throws.
 */
package com.ralrorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.activity.ExploreTracksActivity;
import com.ralrorix.android.activity.SearchActivity;
import com.ralrorix.android.activity.SearchCategoryActivity;
import com.ralrorix.android.activity.VoiceRecorderActivity;
import com.ralrorix.android.adapter.SearchDiscoverAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.MusicCategory;
import com.ralrorix.android.db.SearchHistoryDatabaseHelper;
import com.ralrorix.android.fragment.SearchDefaultFragment;
import com.ralrorix.android.fragment.SearchHistoryFragment;
import com.ralrorix.android.fragment.SearchNoResultFragment;
import com.ralrorix.android.utils.Helper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Search from Home's toolbar against the server's catalog; history and recent searches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp-xhdpi")
public class SearchTest {

    @Test
    public void search() throws Exception {
        shadowOf(Screen.home(false)).clickMenuItem(R.id.toolbar_search);
        assertTrue(Host.runUntil(() -> Host.top() instanceof SearchActivity, 10000));
        FragmentActivity search = (FragmentActivity) Host.top();
        SearchView box = search.findViewById(R.id.search_view);

        // A browse category the server sends with no icon (Top 10 here) opens all the same.
        Screen.awaitTexts("Browse Category", "Top 10");
        View tile = Screen.find(search.findViewById(R.id.search_container), "Top 10");
        while (!(tile.getParent() instanceof RecyclerView)) tile = (View) tile.getParent();
        // The tile adapter is refilled from the server's own default-search answer with only the
        // first menu entry's icon set to JSON null, so the tapped "Top 10" tile differs from the
        // server's data in nothing but its missing icon.
        JSONArray menu = new JSONObject(Screen.server(ApiHelper.searchDefaultAPI(), null)).getJSONObject("discover").getJSONArray("menu");
        menu.getJSONObject(0).put("icon", JSONObject.NULL);
        ((SearchDiscoverAdapter) ((RecyclerView) tile.getParent()).getAdapter())
                .setData(new Gson().fromJson(menu.toString(), new TypeToken<ArrayList<MusicCategory>>() {}.getType()));
        // A condition that is never true makes runUntil wait the full 300 ms, giving the list time
        // to rebind the new data before the tap.
        Host.runUntil(() -> false, 300);
        Screen.tap("Top 10");
        assertTrue(Host.runUntil(() -> Host.top() instanceof ExploreTracksActivity, 10000));
        // Closing the explore screen and waiting for this same search activity on top keeps box
        // and search valid for the next query.
        Host.top().finish();
        assertTrue(Host.runUntil(() -> Host.top() == search, 10000));

        // The second argument submits the query, which the later history check relies on.
        box.setQuery("rain", true);
        Screen.awaitTexts("LISTENS", "First Rain", "Thunder Dance", "Rainy Day Melodies", "Songs", "Playlists");
        // Only sections with results get a heading here: no Albums row may show, and "Playlists"
        // must be a row title, not the label of a category tab.
        assertFalse(Screen.shows("Albums"));
        assertEquals(R.id.holder_row_title, Screen.find(search.findViewById(R.id.search_container), "Playlists").getId());
        TabLayout categories = search.findViewById(R.id.tab_layout);
        categories.getTabAt(0).select();
        Screen.await(SearchCategoryActivity.class, "Wet Streets");
        Host.top().finish();
        assertTrue(Host.runUntil(() -> Host.top() == search, 10000));

        // A query with no match in the catalog replaces the container's fragment with the
        // no-result page.
        box.setQuery("zzqx", true);
        assertTrue(Host.runUntil(() -> search.getSupportFragmentManager().findFragmentById(R.id.search_container) instanceof SearchNoResultFragment, 20000));

        // History lists newest first and keeps both queries, including the one that found nothing.
        assertEquals(Arrays.asList("zzqx", "rain"), new SearchHistoryDatabaseHelper(search).getHistoryList());
        // Emptying the box without submitting and then focusing its text field brings up the
        // history page, with the earlier "rain" listed.
        box.setQuery("", false);
        search.findViewById(androidx.appcompat.R.id.search_src_text).requestFocus();
        assertTrue(Host.runUntil(() -> search.getSupportFragmentManager().findFragmentById(R.id.search_container) instanceof SearchHistoryFragment
                && Screen.shows("rain"), 10000));
    }

    /** The microphone: the recording goes to the speech route, which recognises no words in it. */
    @Test
    public void voiceSearch() throws Exception {
        // Recording permission is granted up front so the microphone button reaches the recorder
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AccountJobsSupport.ionOnPlatformTls();
        shadowOf(Screen.home(false)).clickMenuItem(R.id.toolbar_search);
        assertTrue(Host.runUntil(() -> Host.top() instanceof SearchActivity, 10000));
        Host.top().findViewById(R.id.iv_voice_search).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof VoiceRecorderActivity, 10000));
        // The first tap starts recording and the second stops it, the same order
        // voiceRecorderFails checks through the state label.
        Host.top().findViewById(R.id.btn_main).performClick();
        Host.top().findViewById(R.id.btn_main).performClick();
        // Robolectric's MediaRecorder writes no file; a phone's would, holding what the microphone heard.
        assertTrue(new File(Host.top().getExternalCacheDir(), "recording.aac").createNewFile());
        // The recording file is empty, so the speech route recognises no words and the app answers
        // with its retry toast.
        Screen.tap("Send");
        Screen.awaitToast("Sorry, we couldn't catch that. Please try again!");
    }

    /**
     * The microphone held by another app, then a stop before anything was recorded: the recorder is
     * ready again. Back while recording gives the sound back.
     */
    @Test
    @Config(shadows = BusyMicrophone.class)
    public void voiceRecorderFails() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity recorder = Host.start(new Intent(RuntimeEnvironment.getApplication(), VoiceRecorderActivity.class));
        AudioManager audio = (AudioManager) recorder.getSystemService(Context.AUDIO_SERVICE);
        View record = Host.top().findViewById(R.id.btn_main);
        TextView state = Host.top().findViewById(R.id.tv_recorder_state);
        // While busy, start throws: the label must not read "Recording" and music must stay
        // unmuted, since nothing was recorded.
        BusyMicrophone.busy = true;
        record.performClick();
        assertNotEquals("Recording", state.getText().toString());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        BusyMicrophone.busy = false;
        // With the microphone free, start succeeds and the label shows "Recording".
        record.performClick();
        assertEquals("Recording", state.getText().toString());
        // The shadow's stop always throws, so this tap takes the failed-stop path; the label
        // clears, meaning the recorder is ready again.
        record.performClick();
        assertEquals("", state.getText().toString());
        record.performClick();
        assertEquals("Recording", state.getText().toString());
        // Recording mutes the music stream, which the back press below must undo.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // Back while recording must both close the screen and give the music stream its sound
        // back.
        recorder.onBackPressed();
        assertTrue(Host.runUntil(recorder::isDestroyed, 10000));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    /** A microphone another app holds (start fails while busy); its stop finds nothing recorded, as a phone's right after start. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        /**
         * Static so the test can switch it between taps for whichever shadow instance Robolectric
         * makes for the app's recorder.
         */
        static boolean busy;

        @Implementation
        @Override
        protected void start() {
            // Throws before the normal shadow start runs, so a busy start leaves the recorder not
            // started.
            if (busy) throw new IllegalStateException("start failed");
            super.start();
        }

        @Implementation
        @Override
        protected void stop() {
            // Throws even after a successful start, so every stop in this test goes through the
            // app's failure handling.
            throw new RuntimeException("stop failed.");
        }
    }

    /** The server keeps the device's recent searches for the default page, where one is removed. */
    @Test
    public void recentSearchRemoved() throws Exception {
        // A phone someone taps is in touch mode: the search box takes no focus by itself.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        shadowOf(Screen.home(false)).clickMenuItem(R.id.toolbar_search);
        assertTrue(Host.runUntil(() -> Host.top() instanceof SearchActivity, 10000));
        FragmentActivity search = (FragmentActivity) Host.top();
        SearchView box = search.findViewById(R.id.search_view);
        // Submitting the query is what puts "monsoon" among the recent searches checked below.
        box.setQuery("monsoon", true);
        Screen.awaitTexts("Monsoon Letters");
        // With the box unfocused in touch mode, emptying it must show the default page with recent
        // searches, not the history page that focus brought up in search().
        box.setQuery("", false);
        boolean shown = Host.runUntil(() -> search.getSupportFragmentManager().findFragmentById(R.id.search_container) instanceof SearchDefaultFragment
                && Screen.shows("monsoon"), 10000);
        // The message names the fragment, the visible texts and the focused view, so a failure
        // shows which page was up.
        assertTrue("default page with recent searches: " + search.getSupportFragmentManager().findFragmentById(R.id.search_container)
                + " " + Screen.texts(search.getWindow().getDecorView()) + " focus " + search.getCurrentFocus(), shown);
        View row = Screen.find(search.getWindow().getDecorView(), "monsoon");
        while (row.findViewById(R.id.iv_delete_history) == null) row = (View) row.getParent();
        row.findViewById(R.id.iv_delete_history).performClick();
        Screen.awaitToast("monsoon removed from recent search");
        // After the toast, the server's recent searches for this device id must no longer list
        // "monsoon", so the removal reached the server and not only the screen.
        String recent = new JSONObject(Screen.server("https://api1.music.example/getSearchRecentTrending/?l=T&ip=&deviceid="
                + Helper.getDeviceMac(), null)).getJSONArray("recentsearch").toString();
        assertFalse(recent, recent.contains("\"monsoon\""));
    }
}
