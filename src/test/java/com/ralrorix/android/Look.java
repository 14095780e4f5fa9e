package com.ralrorix.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralrorix.android.utils.PreferenceManager;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * What a job test reads and does on a screen (views by the text they show, taps on them) and what
 * it asks the backend stand-in afterwards (its answers to the app's own requests).
 */
final class Look {

    private Look() {
    }

    /** The first shown view under root whose text is exactly text, or null. */
    static View text(View root, String text) {
        if (root == null || !root.isShown()) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View text(Activity activity, String text) {
        return text(activity.getWindow().getDecorView(), text);
    }

    /** The view showing text on the top activity or the dialog shown last. */
    static View onScreen(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? text(dialog.getWindow().getDecorView(), text) : null;
        return found != null ? found : text(Host.top(), text);
    }

    /** Waits until text shows on the top activity or dialog; false after timeoutMs. */
    static boolean waitFor(String text, long timeoutMs) {
        return Host.runUntil(() -> onScreen(text) != null, timeoutMs);
    }

    /** Taps the view showing text: the view, its nearest clickable ancestor or its list row. */
    static void tap(String text) {
        View view = onScreen(text);
        if (view == null) throw new AssertionError("\"" + text + "\" is not on the screen");
        tap(view);
    }

    static void tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError(view + " cannot be tapped");
    }

    /** The backend's JSON answer to a form POST. */
    static JSONObject post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The signed-in user's "userdata" as the backend keeps it (user-preference-v2). */
    static JSONObject userData() throws Exception {
        return post("https://api1.music.example/user-preference-v2", "rguid=" + PreferenceManager.getRalrorixGuid())
                .getJSONObject("userdata");
    }
}
