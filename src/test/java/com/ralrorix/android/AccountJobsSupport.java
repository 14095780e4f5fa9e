package com.ralrorix.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.http.AsyncSSLSocketMiddleware;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Scanner;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * What the start, onboarding and account job tests share: taps and text on the top screen, the
 * server's answers read back over HTTPS, the live server's own records, and Ion on the TLS Android
 * gives it.
 */
final class AccountJobsSupport {

    private AccountJobsSupport() {
    }

    static View view(int id) {
        return Host.top().findViewById(id);
    }

    static void tap(int id) {
        view(id).performClick();
    }

    static void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** Waits until the top activity is of the type and, if a tag is given, shows that fragment. */
    static void await(Class<? extends Activity> type, String fragmentTag) {
        assertTrue(type.getSimpleName() + " " + fragmentTag + ", top: " + Host.top(), Host.runUntil(() -> type.isInstance(Host.top())
                && (fragmentTag == null || ((FragmentActivity) Host.top()).getSupportFragmentManager().findFragmentByTag(fragmentTag) != null), 30000));
    }

    /** Waits until the list shows at least count rows, and returns it. */
    static RecyclerView rows(int listId, int count) {
        assertTrue("rows of list " + listId, Host.runUntil(() -> view(listId) instanceof RecyclerView
                && ((RecyclerView) view(listId)).getAdapter() != null && ((RecyclerView) view(listId)).getAdapter().getItemCount() >= count
                && ((RecyclerView) view(listId)).findViewHolderForAdapterPosition(count - 1) != null, 30000));
        return (RecyclerView) view(listId);
    }

    /** Taps the view with that id in the row at that position (the row itself when viewId is 0). */
    static void tapRow(RecyclerView list, int position, int viewId) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
    }

    /** The texts of the visible text views under the view, in layout order. */
    static java.util.List<String> texts(View view) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The server's JSON answer to a form POST (name, value, ...) to one of the app's URLs. */
    static JSONObject server(String url, String... form) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                return new JSONObject(scanner.useDelimiter("\\A").next());
            }
        } catch (Exception e) {
            throw new AssertionError(url, e);
        }
    }

    /** The user's profile, preferences and devices as the server keeps them (user-preference-v2). */
    static JSONObject serverUser(String rguid) {
        return server("https://api1.music.example/user-preference-v2", "rguid", rguid);
    }

    /**
     * A static field of the running server (its classes are the JVM's, outside Robolectric's
     * sandbox), for what the server records but answers nobody.
     */
    static Object serverRecord(String className, String field) {
        try {
            return Class.forName("server." + className, true, ClassLoader.getSystemClassLoader()).getField(field).get(null);
        } catch (Exception e) {
            throw new AssertionError(className + "." + field, e);
        }
    }

    /**
     * Ion's HTTPS on the platform's TLS: on Android that is Conscrypt, whose SSLEngine Ion's
     * AsyncSSLSocketWrapper is written for (with the JVM's own engine its handshake never ends).
     */
    static void ionOnPlatformTls() {
        try {
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init((KeyStore) null);
            SSLContext tls = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
            tls.init(null, trust.getTrustManagers(), null);
            AsyncSSLSocketMiddleware ssl = Ion.getDefault(RuntimeEnvironment.getApplication()).getHttpClient().getSSLSocketMiddleware();
            ssl.setSSLContext(tls);
            ssl.setTrustManagers(trust.getTrustManagers());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
