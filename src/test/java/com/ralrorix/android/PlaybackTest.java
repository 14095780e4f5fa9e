/*
 * Runs playback end to end through PlaybackHost. Each test opens album 501's page as a newly
 * signed-up free user, turns off auto-play recommendations, then starts a song by tapping its row
 * or by queueing it. Checks read the service's media session (state and current media id), the
 * player views, the posted notification, the app's log tags and the server's answers. Playback is
 * asynchronous, so every wait goes through Host.runUntil with a time limit in milliseconds instead
 * of reading the value at once.
 */
package com.ralrorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.playback.client.MediaBrowserHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Play music: a song row's play icon, the player, the media notification, the play hit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp-xhdpi")
public class PlaybackTest {

    @Test
    public void tappingASongPlaysItsRegularStreamInThePlayerAndTheNotification() {
        Activity album = PlaybackHost.albumPage();
        // albumPage signs up a fresh user, so this preference is set only after it returns. With
        // recommendations off, the queue stops at the album's last song instead of running on.
        PreferenceManager.setAutoPlayRecommendationState(false);
        PlaybackHost.tapSong(album, "First Rain");
        assertTrue(Host.runUntil(PlaybackHost::isPlaying, 20000));
        // 10001 is the media id the session publishes for First Rain.
        assertEquals("10001", PlaybackHost.mediaId());
        // a free user gets the progressive stream of this HLS song
        assertTrue(PlaybackHost.log("LocalPlayback").contains("MEDIA_URL SongURL_REGULAR : https://stream.media.example/mp4/T/10001.wav"));
        // Beyond the regular URL being logged, no HLS playlist URL is logged at all.
        assertFalse(PlaybackHost.log("LocalPlayback").toString().contains(".m3u8"));

        TextView title = album.findViewById(R.id.tv_collapsed_song_title);
        SeekBar seekBar = album.findViewById(R.id.media_player_seek_bar);
        assertEquals("First Rain", title.getText().toString());
        assertEquals(9000, seekBar.getMax());
        // Progress past 1000 shows that the bar moves with the clock. bindMusicService ties frames
        // to the clock, so the bar's animation cannot jump the clock to the song's end.
        assertTrue(Host.runUntil(() -> seekBar.getProgress() > 1000, 5000));
        // The first posted notification is taken to be the media notification.
        Notification notification = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("First Rain", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // While a song plays, the middle action is Pause, not Play.
        assertEquals("[Previous, Pause, Next]", titles(notification));

        album.findViewById(R.id.collapsed_btn_play_pause).performClick();
        // The collapsed play/pause button was clicked while playing, so the session should move to
        // STATE_PAUSED.
        assertTrue(Host.runUntil(() -> PlaybackHost.state().getState() == PlaybackStateCompat.STATE_PAUSED, 5000));
        PlaybackHost.tapSong(album, "Letters Home");
        // Tapping another row while paused switches the session to 10002 and starts it playing.
        assertTrue(Host.runUntil(() -> "10002".equals(PlaybackHost.mediaId()) && PlaybackHost.isPlaying(), 10000));
        assertTrue(Host.runUntil(() -> "Letters Home".contentEquals(title.getText()), 5000));
        album.findViewById(R.id.bottom_player_container).performClick();
        album.findViewById(R.id.btn_previous).performClick();
        // Previous from 10002 goes back to 10001, and next then returns to 10002, each playing
        // again.
        assertTrue(Host.runUntil(() -> "10001".equals(PlaybackHost.mediaId()) && PlaybackHost.isPlaying(), 10000));
        album.findViewById(R.id.btn_next).performClick();
        assertTrue(Host.runUntil(() -> "10002".equals(PlaybackHost.mediaId()) && PlaybackHost.isPlaying(), 10000));
    }

    /**
     * Songs here are shorter than the 15 s a play takes to count. Without auto-play the queue stops
     * at its end; the counted play is then sent, and the server keeps it as the user's last play.
     */
    @Test
    public void aPlayIsCountedOnTheServerFifteenSecondsIn() throws Exception {
        Activity album = PlaybackHost.albumPage();
        PreferenceManager.setAutoPlayRecommendationState(false);
        PlaybackHost.tapSong(album, "First Rain");
        assertTrue(Host.runUntil(PlaybackHost::isPlaying, 20000));
        assertTrue(Host.runUntil(() -> PlaybackHost.log("API_REQUEST").contains("API_SEND_HIT_COUNT"), 20000));
        // A second hit request is sent along with the first one.
        assertTrue(PlaybackHost.log("API_REQUEST").contains("API_SEND_HIT_COUNT_ALTERNATE"));
        String queue = "https://api1.music.example/user-history";
        // The predicate cannot throw checked exceptions, so a failed request is rethrown
        // unchecked.
        assertTrue(Host.runUntil(() -> {
            try {
                return "10001".equals(PlaybackHost.post(queue, "user_id=" + PreferenceManager.getRalrorixGuid()).getString("recent_played"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 5000));
    }

    /** The stream answers 404: two retries, then the session reports the error and the queue moves on. */
    @Test
    public void aSongWhoseMediaTheServerLacksEndsInTheErrorState() {
        PlaybackHost.albumPage();
        PreferenceManager.setAutoPlayRecommendationState(false);
        List<PlaybackStateCompat> states = new ArrayList<>();
        // The callback is registered before the bad song is queued, so even a short-lived error
        // state is captured.
        MediaBrowserHelper.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                states.add(state);
            }
        });
        // a song kept in the saved queue that the catalog no longer has
        Song gone = new Gson().fromJson("{\"song_id\":10999,\"song_title\":\"Withdrawn\",\"albumId\":\"501\",\"media\":\"T/10999\",\"duration\":\"0:05\"}", Song.class);
        PlaybackHelper.insertSongToQueue(gone, true);
        assertTrue(Host.runUntil(() -> states.stream().anyMatch(s -> s != null && s.getState() == PlaybackStateCompat.STATE_ERROR), 20000));
        // MusicService publishes the state alone; PlaybackManager logs the player's error
        assertTrue(PlaybackHost.log("PlaybackManager").contains("onError: ExoPlayer error Response code: 404"));
        // The same URL is logged once for the first attempt and once for each of the two retries,
        // three times in all.
        assertEquals(3, PlaybackHost.log("LocalPlayback").stream().filter(line -> line.equals("MEDIA_URL SongURL_REGULAR : https://stream.media.example/mp4/T/10999.wav")).count());
        assertFalse(PlaybackHost.isPlaying());
    }

    /**
     * Joins the notification's action titles into a list string such as "[Previous, Pause, Next]".
     */
    private static String titles(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) titles.add(action.title.toString());
        return titles.toString();
    }
}
