package com.ralrorix.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.utils.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * What the My Ralrorix, friends, chat, comments and dedication job tests share: two users who take
 * turns on the one phone (AppUser), what the other user's device does on the server, and rows and
 * toasts on the screen.
 */
final class SocialSupport {

    private SocialSupport() {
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

    /** Waits until one of the screen's lists with this id shows a row with a text that holds this; returns that row. */
    static View row(Activity screen, int listId, String text) {
        View[] found = new View[1];
        assertTrue("a row shows " + text, Host.runUntil(() -> find(screen.getWindow().getDecorView(), listId, text, found), 15000));
        return found[0];
    }

    private static boolean find(View view, int listId, String text, View[] found) {
        if (view instanceof RecyclerView && view.getId() == listId) {
            RecyclerView list = (RecyclerView) view;
            for (int i = list.getChildCount() - 1; i >= 0; i--) {
                for (String shown : Screen.texts(list.getChildAt(i))) {
                    if (shown.contains(text)) found[0] = list.getChildAt(i);
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; found[0] == null && i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), listId, text, found);
            }
        }
        return found[0] != null;
    }

    static boolean toastSays(String text) {
        return Host.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals(text), 10000);
    }
}
