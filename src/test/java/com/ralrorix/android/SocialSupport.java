package com.ralrorix.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.utils.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/**
 * What the My Ralrorix, friends, chat, comments and dedication job tests share: two users who take
 * turns on the one phone (AppUser), what the other user's device does on the server, and rows and
 * toasts on the screen.
 */
final class SocialSupport {

    private SocialSupport() {
    }

    /** Frames come when the clock moves, as a display gives them (FriendsProfileActivity lays out every frame). */
    static void displayFrames() {
        ShadowChoreographer.setPaused(true);
    }

    static Activity open(Class<? extends Activity> screen) {
        return Host.start(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** The signed-in user's rguid. */
    static String me() {
        return PreferenceManager.getRalrorixGuid();
    }

    /** Two users ask and accept each other as friends, as the friends screens do. */
    static void befriend(String rguidA, String rguidB) {
        AccountJobsSupport.server("https://api1.music.example/sendfriend-request/", "inviter", rguidA, "invitee", rguidB);
        AccountJobsSupport.server("https://api1.music.example/sendfriend-request/", "inviter", rguidB, "invitee", rguidA, "accept", "1");
    }

    /** Waits until the list shows a row with this text; returns the first such row. */
    static View row(RecyclerView list, String text) {
        View[] found = new View[1];
        assertTrue("a row shows " + text, Host.runUntil(() -> {
            for (int i = list.getChildCount() - 1; i >= 0; i--) {
                if (Screen.texts(list.getChildAt(i)).contains(text)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        }, 15000));
        return found[0];
    }

    static boolean toastSays(String text) {
        return Host.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals(text), 10000);
    }
}
