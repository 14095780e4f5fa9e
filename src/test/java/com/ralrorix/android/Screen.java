package com.ralrorix.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.activity.HomeActivity;
import com.ralrorix.android.activity.SignInActivity;
import com.ralrorix.android.utils.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * What a person does on the screen for the home, detail and search tests: reach Home (signed out
 * through the registration screen's Skip, or as a new signed-in user), read the texts shown, tap
 * what shows a text.
 */
final class Screen {

    private Screen() {
    }

    /**
     * Starts the app for a Tamil listener and returns Home: signed out it skips the registration
     * screen; signed in it is a new user who already saw today's onboarding prompt.
     */
    static Activity home(boolean signedIn) {
        if (signedIn) {
            AppUser.signUp();
            PreferenceManager.setTimeStampForOnBoard(System.currentTimeMillis());
        }
        PreferenceManager.storePreferredLanguageCode("T");
        PreferenceManager.setSelectedLanguageCodes("T");
        Host.launch();
        if (!signedIn) {
            assertTrue(Host.runUntil(() -> Host.top() instanceof SignInActivity
                    && Host.top().findViewById(R.id.skip_login_btn) != null
                    && Host.top().findViewById(R.id.skip_login_btn).getVisibility() == View.VISIBLE, 30000));
            Host.top().findViewById(R.id.skip_login_btn).performClick();
        }
        assertTrue(Host.runUntil(() -> Host.top() instanceof HomeActivity, 30000));
        return Host.top();
    }

    /** What the server answers a form POST (or a GET when form is null), as JSON text. */
    static String server(String url, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (form != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                return scanner.useDelimiter("\\A").next();
            }
        } catch (Exception e) {
            throw new AssertionError(url, e);
        }
    }

    /** The song titles of the server's "tracks" answer, in its order. */
    static List<String> trackTitles(String json) {
        try {
            JSONArray tracks = new JSONObject(json).getJSONArray("tracks");
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) titles.add(tracks.getJSONObject(i).getString("song_title"));
            return titles;
        } catch (Exception e) {
            throw new AssertionError(json, e);
        }
    }

    /** The texts under the view that are among the titles, in the view's order. */
    static List<String> shown(View view, List<String> titles) {
        List<String> shown = new ArrayList<>();
        for (String text : texts(view)) {
            if (titles.contains(text) && !shown.contains(text)) shown.add(text);
        }
        return shown;
    }

    /** The texts of the visible text views under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** Whether the top activity shows the text. */
    static boolean shows(String text) {
        return find(Host.top().getWindow().getDecorView(), text) != null;
    }

    /** Waits until the top activity is of the type and shows the text. */
    static void await(Class<? extends Activity> type, String text) {
        assertTrue(type.getSimpleName() + " showing " + text + ", top: " + Host.top() + " " + texts(Host.top().getWindow().getDecorView()),
                Host.runUntil(() -> type.isInstance(Host.top()) && shows(text), 30000));
    }

    /** Waits until the top activity shows every text. */
    static void awaitTexts(String... texts) {
        assertTrue("showing " + java.util.Arrays.toString(texts) + ", top: " + Host.top() + " " + texts(Host.top().getWindow().getDecorView()),
                Host.runUntil(() -> {
                    for (String text : texts) if (!shows(text)) return false;
                    return true;
                }, 30000));
    }

    /** Waits until the latest toast has the text. */
    static void awaitToast(String text) {
        assertTrue("toast " + text + ", latest: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ", top: " + Host.top(),
                Host.runUntil(() -> text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10000));
    }

    /**
     * Scrolls the top activity's list row by row, as a person swipes along it, until a row shows
     * the text; returns the nearest clickable view holding it.
     */
    static View scrollTo(int listId, String text) {
        RecyclerView[] found = new RecyclerView[1];
        assertTrue("list with rows", Host.runUntil(() -> (found[0] = Host.top().findViewById(listId)) != null
                && found[0].getAdapter() != null && found[0].getAdapter().getItemCount() > 0, 20000));
        RecyclerView list = found[0];
        for (int i = 0; i < list.getAdapter().getItemCount() && find(list, text) == null; i++) {
            list.scrollToPosition(i);
            Host.runUntil(() -> find(list, text) != null, 300);
        }
        View view = find(list, text);
        while (view != null && !view.isClickable()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        assertTrue("a row showing " + text + " in " + texts(list), view != null);
        return view;
    }

    /** Taps the nearest clickable view holding the text on the top activity. */
    static void tap(String text) {
        View view = find(Host.top().getWindow().getDecorView(), text);
        while (view != null && !view.isClickable()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        assertTrue("nothing to tap showing " + text, view != null);
        view.performClick();
    }

    /** The first visible text view under the view whose text is the text. */
    static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
