package com.ralrorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.ralrorix.android.activity.ContentDetailActivity;
import com.ralrorix.android.activity.SignInActivity;
import com.ralrorix.android.activity.SongInfoDetailsActivity;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.db.PlayerQueueDbHelper;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Album, playlist and song pages; likes, favourites and follows kept on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp-xhdpi")
public class DetailPageTest {

    /** An album from For You lists its songs; favourite is kept on the server; play all queues them. */
    @Test
    public void albumPage() {
        Screen.home(true);
        Host.framesWithClock();
        Screen.tap("Monsoon Letters");
        Screen.await(ContentDetailActivity.class, "Wet Streets");
        Host.top().findViewById(R.id.iv_album_fav_icon).performClick();
        Screen.awaitToast("Added to favorites!");
        assertTrue(prefs().contains("\"album_favlist\":\"501\""));

        Host.top().findViewById(R.id.btn_play_all).performClick();
        boolean played = Host.runUntil(() -> java.util.Collections.indexOfSubList(queue(), List.of("First Rain", "Letters Home", "Thunder Dance", "Wet Streets")) >= 0
                && QueueManager.getInstance().getCurrentQueueSize() == 4, 30000);
        assertTrue("queue " + queue() + ", top " + Host.top(), played);
        Song first = new PlayerQueueDbHelper().getQueuedSongs().get(queue().indexOf("First Rain"));
        assertEquals("First Rain / Monsoon Letters / true", first.getSongTitleEn() + " / " + first.getAlbumNameEn() + " / " + first.getHlsState());
    }

    /** A public playlist lists its songs; unknown ids get the code's error handling. */
    @Test
    public void playlistPageAndUnknownIds() {
        Screen.home(true);
        Host.start(playlist("9001"));
        Screen.await(ContentDetailActivity.class, "Monsoon Market");
        Host.start(playlist("9999"));
        Screen.awaitToast("Something went wrong. Please try again...");
        Host.start(new Intent(RuntimeEnvironment.getApplication(), ContentDetailActivity.class)
                .putExtra("load", "album").putExtra("album_id", "999").putExtra("album_title", "Gone").putExtra("album_image", ""));
        Host.runUntil(() -> false, 3000);
        assertTrue(Host.top() instanceof ContentDetailActivity);
        assertFalse(Screen.shows("First Rain"));
    }

    /** A song's page shows its details, artists and recommendations; a like asks a signed-out user to sign in. */
    @Test
    public void songPageSignedOut() {
        Screen.home(false);
        Host.start(song("10001"));
        Screen.awaitTexts("First Rain", "Music by Ilango Devan", "Anbu Selvan", "Kavya Raman", "Wet Streets");
        Host.top().findViewById(R.id.container_like).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof SignInActivity, 10000));
    }

    /** A like and an artist follow are kept on the server and come back on the next start. */
    @Test
    public void likeAndFollowComeBack() {
        Screen.home(true);
        Host.start(song("10002"));
        Screen.awaitTexts("Letters Home", "Kavya Raman");
        Host.top().findViewById(R.id.container_like).performClick();
        Screen.awaitToast("Added to your likes");
        Screen.tap("Follow");
        Screen.awaitToast("Added to favorites!");

        FavoritesHelper.getSongUpVoteList().clear();
        FavoritesHelper.getFavArtistList().clear();
        Host.launch();
        assertTrue(Host.runUntil(() -> FavoritesHelper.isSongUpVoted("10002") && FavoritesHelper.getFavArtistList().size() == 1, 30000));
    }

    private static Intent song(String id) {
        return new Intent(RuntimeEnvironment.getApplication(), SongInfoDetailsActivity.class).putExtra("id", id);
    }

    /** As the playlist feed opens a public playlist. */
    private static Intent playlist(String id) {
        Playlist playlist = new Playlist();
        playlist.setId(id);
        Bundle bundle = new Bundle();
        bundle.putString("load", "public_playlist");
        bundle.putParcelable("data", playlist);
        bundle.putString("playlist_id", id);
        bundle.putString("playlist_title", "");
        bundle.putString("playlist_image", "");
        return new Intent(RuntimeEnvironment.getApplication(), ContentDetailActivity.class).putExtras(bundle);
    }

    /** The song titles of the player queue the app keeps on the device. */
    private static List<String> queue() {
        List<String> titles = new ArrayList<>();
        for (Song song : new PlayerQueueDbHelper().getQueuedSongs()) titles.add(song.getSongTitle());
        return titles;
    }

    /** The signed-in user's preferences as the server keeps them. */
    private static String prefs() {
        return Screen.server("https://api1.music.example/user-preference-v2", "rguid=" + PreferenceManager.getRalrorixGuid());
    }
}
