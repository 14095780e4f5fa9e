package com.ralrorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;

import com.google.gson.Gson;
import com.ralrorix.android.activity.ArtistOverviewHomeActivity;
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

/** J36, J37: the artists directory and an artist's page, its follow and its radio. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ArtistJobsTest {

    /** The singer as the directory lists him (celebs-v2), which the page is opened with. */
    static Artist singer(String name) throws Exception {
        JSONObject list = Look.post("https://api1.music.example/celebs-v2", "l=T&ct=S");
        for (int i = 0; i < list.getJSONArray("celebs").length(); i++) {
            JSONObject artist = list.getJSONArray("celebs").getJSONObject(i);
            if (artist.getString("name").equals(name)) return new Gson().fromJson(artist.toString(), Artist.class);
        }
        throw new AssertionError(name);
    }

    static List<String> queue() {
        List<String> ids = new ArrayList<>();
        for (MediaMetadataCompat item : QueueManager.getInstance().getCurrentPlayingQueue()) {
            ids.add(item.getDescription().getMediaId());
        }
        return ids;
    }

    @Test
    public void artistPageShowsTheArtistAndFollowsAndPlaysTheRadio() throws Exception {
        AppUser.signUp();
        Artist kavya = singer("Kavya Raman");
        Host.start(new Intent(RuntimeEnvironment.getApplication(), ArtistOverviewHomeActivity.class).putExtra("data", kavya));
        assertTrue(Look.waitFor("3 Albums · 8 Songs · 0 Followers ", 10000));
        for (String shown : new String[]{"Kavya Raman", "Singer", "Melody", "Dance", "Devotional", "First Rain", "Last Bus"}) {
            assertTrue(shown, Look.onScreen(shown) != null);
        }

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
        assertTrue(Host.runUntil(() -> QueueManager.getCurrentQueueTitle().equals(QueueManager.QUEUE_TITLE_RADIO)
                && queue().size() == 8, 10000));
        // every song the singer is credited on, in catalog order
        assertEquals(List.of("10001", "10002", "10004", "10006", "10007", "10008", "10010", "10012"), queue());
    }
}
