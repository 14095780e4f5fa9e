package com.ralrorix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.mediarouter.media.MediaRouteSelector;

import com.android.volley.RequestQueue;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.dynamiclinks.internal.zzo;
import com.ralrorix.android.network.RequestManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The host's part for tests, as Android does it: starts the app, runs the main looper while the
 * app's requests answer on their own threads (Volley, AsyncTask), starts the activities the app
 * starts and closes the ones it finishes (a result goes back to its caller), and draws a screen.
 * Activities under the top one are paused, not stopped. Starting an activity of the app that the
 * manifest lacks fails, as on Android; other apps' activities are not run (see otherApps). The
 * shadows at the end stand in for the parts of Play services the app asks, which Robolectric lacks:
 * installed, with dynamic links, short links, and Cast with no Cast device nearby.
 */
public final class Host {

    /** An activity of the app's task, bottom first. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        boolean resumed = true;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private static final List<Entry> task = new ArrayList<>();
    /** What the app started for other apps' activities (browser, store, share sheet): none here. */
    public static final List<Intent> otherApps = new ArrayList<>();
    private static Application application;
    /** The top activity as follow() last returned it. */
    private static Activity seen;
    /** An exception no thread caught; App's own handler would end the JVM (System.exit). */
    private static volatile Throwable uncaught;

    private Host() {
    }

    /** Starts the manifest's launcher activity (the manifest's Application is already created). */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity an intent names over the top one, as if the app had started it. */
    public static Activity start(Intent intent) {
        prepare();
        start(intent, -1);
        return seen = top();
    }

    /** The activity on top of the app's task. */
    public static Activity top() {
        return task.get(task.size() - 1).controller.get();
    }

    /**
     * Runs the main looper, its clock 100 ms ahead each round, while other threads get real time,
     * and starts and closes activities as the app asks, until the condition holds; false after
     * timeoutMs of real time.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        prepare();
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (uncaught != null) throw new AssertionError("uncaught in the app", uncaught);
            if (!task.isEmpty()) {
                ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
                if (next != null) {
                    shadowOf(application).getNextStartedActivity();
                    start(next.intent, next.requestCode);
                } else {
                    close();
                }
            }
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * From now on in this test, frames come when the clock moves, as a display gives them.
     * Robolectric's default draws each frame at once and moves the clock on by it, so an endless
     * animation (a spinner, FriendsProfileActivity's header, a layout that changes on every pass)
     * runs the clock, and with it the songs, far ahead in one round of runUntil. Not set for every
     * test from its start: that failed the player tests.
     */
    public static void framesWithClock() {
        ShadowChoreographer.setPaused(true);
    }

    /** Runs until another activity is on top and returns it; null if none in timeoutMs. */
    public static Activity follow(long timeoutMs) {
        return runUntil(() -> !task.isEmpty() && top() != seen, timeoutMs) ? (seen = top()) : null;
    }

    /** Draws the activity's window into a PNG file (needs @GraphicsMode(NATIVE)). */
    public static File screenshot(Activity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Once per Application (Robolectric makes one per test): installs the manifest's content
     * providers (Android does at process start, Robolectric does not), binds the app's own services
     * for real (MusicService, which BaseActivity's media browser connects to), gives the device an
     * id of its own (the server keeps a signed-out device's choices by it), ends the request queue
     * of the test before (its answers would come into this one), and catches what no thread catches.
     */
    private static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        if (app == application) return;
        application = app;
        task.clear();
        otherApps.clear();
        seen = null;
        uncaught = null;
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught = e);
        System.setProperty("robolectric.bindRealServices", "true");
        PlaybackHost.freshProcess();
        RequestManager requests = ReflectionHelpers.getStaticField(RequestManager.class, "mInstance");
        if (requests != null) {
            RequestQueue queue = ReflectionHelpers.getField(requests, "mRequestQueue");
            queue.cancelAll(request -> true);
            queue.stop();
            ReflectionHelpers.setStaticField(RequestManager.class, "mInstance", null);
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        // FileProvider keeps each authority's folders in a static map; this test's lie in a directory of its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void start(Intent intent, int requestCode) {
        ResolveInfo resolved = application.getPackageManager().resolveActivity(intent, 0);
        boolean ours = intent.getComponent() != null && intent.getComponent().getPackageName().equals(application.getPackageName());
        if (resolved == null && ours) throw new ActivityNotFoundException("Not in the manifest: " + intent);
        if (resolved == null || !resolved.activityInfo.packageName.equals(application.getPackageName())) {
            otherApps.add(intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(intent.toString(), e);
        }
        if (!task.isEmpty() && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0
                && top().getClass() == type) {
            task.get(task.size() - 1).controller.newIntent(intent);
            return;
        }
        for (Entry entry : task) {
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) entry.controller.get().finish();
        }
        if (!task.isEmpty() && task.get(task.size() - 1).resumed) {
            task.get(task.size() - 1).controller.pause();
            task.get(task.size() - 1).resumed = false;
        }
        task.add(new Entry(Robolectric.buildActivity(type, intent).setup(), requestCode));
        close();
    }

    /**
     * Destroys the finished activities; when the top one goes, its result (if it was started for
     * one) goes to the one under it, which resumes.
     */
    private static void close() {
        for (int i = task.size() - 1; i >= 0; i--) {
            Entry done = task.get(i);
            if (!done.controller.get().isFinishing()) continue;
            if (done.resumed) done.controller.pause();
            done.controller.stop().destroy();
            task.remove(i);
            if (i == task.size() && i > 0) {
                Entry below = task.get(i - 1);
                ShadowActivity result = shadowOf(done.controller.get());
                if (done.requestCode >= 0) {
                    shadowOf(below.controller.get()).receiveResult(done.controller.getIntent(), result.getResultCode(), result.getResultIntent());
                }
                if (!below.controller.get().isFinishing()) {
                    below.controller.resume();
                    below.resumed = true;
                }
            }
        }
    }

    /**
     * Play services' Dynamic Links: an intent that carries no dynamic link has no pending link (the
     * screens then read the intent's own data), and a short link is the long link's domain with a
     * code computed from the long link. Robolectric has no Play services, so the tasks would fail.
     * Named in robolectric.properties.
     */
    @Implements(className = "com.google.firebase.dynamiclinks.internal.zze")
    public static class DynamicLinks {
        @Implementation
        public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
            return Tasks.forResult(null);
        }

        /** buildShortDynamicLink: the long link set (setLongLink) or built from the parameters. */
        @Implementation
        public Task<ShortDynamicLink> zza(Bundle request) {
            Uri longLink = ReflectionHelpers.callConstructor(DynamicLink.class, ClassParameter.from(Bundle.class, request)).getUri();
            String code = Integer.toString(longLink.toString().hashCode() & Integer.MAX_VALUE, 36);
            Uri shortLink = longLink.buildUpon().clearQuery().fragment(null).appendPath(code).build();
            return Tasks.forResult(new zzo(shortLink, shortLink.buildUpon().appendQueryParameter("d", "1").build(), new ArrayList<>()));
        }
    }

    /** Play services are installed, as on a phone, for the app's own check (Helper.isPlayServicesSupport). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesInstalled {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * Play services' Cast with no Cast device nearby: the cast state is NO_DEVICES_AVAILABLE and the
     * route button looks for no route. Robolectric has no Play services, so CastContext would fail
     * to load its module. Named in robolectric.properties, with NoCastSession.
     */
    @Implements(CastContext.class)
    public static class NoCastDevice {
        @Implementation
        public static CastContext getSharedInstance(Context context) {
            return ReflectionHelpers.callConstructor(CastContext.class, ClassParameter.from(Context.class, context),
                    ClassParameter.from(CastOptions.class, null), ClassParameter.from(List.class, null));
        }

        @Implementation
        protected void __constructor__(Context context, CastOptions options, List<SessionProvider> providers) {
        }

        @Implementation
        public int getCastState() {
            return CastState.NO_DEVICES_AVAILABLE;
        }

        @Implementation
        public SessionManager getSessionManager() {
            return new SessionManager(null, RuntimeEnvironment.getApplication());
        }

        @Implementation
        public MediaRouteSelector getMergedSelector() {
            return MediaRouteSelector.EMPTY;
        }
    }

    /** Cast's session manager with no device: no session starts, so its listeners are never called. */
    @Implements(SessionManager.class)
    public static class NoCastSession {
        @Implementation
        public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        }

        @Implementation
        public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class type) {
        }
    }
}
