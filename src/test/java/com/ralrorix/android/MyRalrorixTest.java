/*
 * Signs up a user and records three actions for that user straight on the backend through server:
 * a like, a play and a favourite album. It then opens MyRalrorixActivity from a link and looks for
 * one expected title in the shared recycler_view after each tab choice. Each row lookup reads
 * whatever list the most recently selected tab shows, so the order of tab and row calls matters.
 */
package com.ralrorix.android;

import static com.ralrorix.android.AccountJobsSupport.server;
import static com.ralrorix.android.AppUser.signUp;
import static com.ralrorix.android.SocialSupport.me;
import static com.ralrorix.android.SocialSupport.row;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.material.tabs.TabLayout;
import com.ralrorix.android.activity.MyRalrorixActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My Ralrorix's tabs list what the user did on another device (the lyric cards: DedicationTest). */
@RunWith(RobolectricTestRunner.class)
public class MyRalrorixTest {

    /**
     * Selects each tab whose label has exactly the same characters as name, comparing against the
     * label's CharSequence. If no tab matches, the selection stays as it was and the next row
     * lookup reads the previous tab's list.
     */
    private static void tab(Activity screen, String name) {
        TabLayout tabs = screen.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (name.contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
    }

    @Test
    public void tabsListWhatTheUserDid() {
        signUp("Asha");
        String rguid = me();
        // rguid goes in as the user field of every call (ip or userId), tying the like of song
        // 10002, the play of song 10005 from album 502 and the favourite album 503 to the
        // signed-up user.
        server("https://api1.music.example/vote", "ip", rguid, "id", "10002", "vote", "1");
        server("https://ww2.music.example/svc/bigdata/ralrorix_daily_hit_count.php", "songId", "10005", "userId", rguid, "source", "album", "sourceId", "502");
        server("https://api1.music.example/userfav-album", "ip", rguid, "aId", "503");

        // The link points at favorites/albums, which is why the first title is looked for before
        // any tab is selected.
        Activity mine = Host.start(new Intent(RuntimeEnvironment.getApplication(), MyRalrorixActivity.class)
                .setData(Uri.parse("https://www.ralrorix.com/mymusic/favorites/albums")));
        row(mine, R.id.recycler_view, "Morning Prayers");
        tab(mine, "My Likes");
        row(mine, R.id.recycler_view, "Letters Home");
        tab(mine, "Recently played");
        row(mine, R.id.recycler_view, "Neon Nights");
    }
}
