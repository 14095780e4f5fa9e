package com.ralrorix.android;

import static com.ralrorix.android.AccountJobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.activity.ChannelsActivity;
import com.ralrorix.android.activity.CrashReportActivity;
import com.ralrorix.android.activity.HomeActivity;
import com.ralrorix.android.activity.OnBoardArtistActivity;
import com.ralrorix.android.activity.OnBoardMenuActivity;
import com.ralrorix.android.activity.OnBoardTalkActivity;
import com.ralrorix.android.activity.SettingActivity;
import com.ralrorix.android.activity.SignInActivity;
import com.ralrorix.android.activity.SplashActivity;
import com.ralrorix.android.db.OfflineDbHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.security.Permission;

/** Migration, language selection, music-taste and talk onboarding, crash recovery and update, against the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnboardingJobsTest {

    /**
     * A signed-in user of the older version starts the app: MigrationHelper moves the old
     * id and download quality, deletes the old files, and the app starts again into home with
     * the user's profile from the server.
     */
    @Test
    public void migration() throws Exception {
        String email = AppUser.signUp();
        String rguid = PreferenceManager.getRalrorixGuid();
        File[] old = olderVersion(rguid, false);
        Host.launch();
        await(HomeActivity.class, null);
        assertTrue(Host.runUntil(() -> email.equals(PreferenceManager.getUserEmail()), 10000));
        assertFalse(PreferenceManager.isMigrationNeeded());
        assertEquals(rguid, PreferenceManager.getRalrorixGuid());
        assertEquals(3, PreferenceManager.getDownloadQuality());
        assertFalse(old[0].exists() || old[1].exists());
        assertFalse(PreferenceManager.getPremiumState());
    }

    /**
     * The old premium flag fetches the old user's downloads from the server into the local
     * store; after the restart the server's answer, not the old flag, says the user is free.
     */
    @Test
    public void oldPremiumFlagSyncsDownloadsButGrantsNoPremium() throws Exception {
        AppUser.signUp();
        String rguid = PreferenceManager.getRalrorixGuid();
        server("https://www.music.example/elastic/add_ralrorix_songs_download.php", "request",
                "{\"userId\":\"" + rguid + "\",\"dtype\":\"android\",\"songs\":[{\"song_id\":\"10001\",\"source\":\"album\",\"source_id\":\"501\"}]}");
        olderVersion(rguid, true);
        Host.launch();
        assertTrue(Host.runUntil(() -> !PreferenceManager.isMigrationNeeded() && !PreferenceManager.getUserEmail().isEmpty()
                && !(Host.top() instanceof SplashActivity), 30000));
        assertEquals(1, OfflineDbHelper.getOfflineSongsCount());
        assertFalse(PreferenceManager.getPremiumState());
    }

    /** The older version's files: its preference files, a database; returns one of each. */
    private static File[] olderVersion(String rguid, boolean premium) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.clearUserCredentials();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putInt("lastAppVersion", 150).commit();
        app.getSharedPreferences("authendication_preference", Context.MODE_PRIVATE).edit().putString("ralrorix_user_id", rguid).commit();
        app.getSharedPreferences("premiumsubscriptionstatusfile", Context.MODE_PRIVATE).edit().putBoolean("premiumsubscriptionstatus", premium).commit();
        app.getSharedPreferences("DownloadQty", Context.MODE_PRIVATE).edit().putString("Download_Qty", "High").commit();
        File prefs = new File(app.getApplicationInfo().dataDir, "shared_prefs/authendication_preference.xml");
        File db = new File(app.getApplicationInfo().dataDir, "databases/ralrorix.db");
        db.getParentFile().mkdirs();
        assertTrue(db.createNewFile() && prefs.exists());
        return new File[]{prefs, db};
    }

    /** Home sends a listener without a language to the channels screen; two chosen, Home shows them. */
    @Test
    public void languageSelection() throws Exception {
        Host.launch();
        assertTrue(Host.runUntil(() -> Host.top() instanceof SignInActivity && view(R.id.skip_login_btn) != null
                && view(R.id.skip_login_btn).getVisibility() == View.VISIBLE, 30000));
        tap(R.id.skip_login_btn);
        await(ChannelsActivity.class, null);
        RecyclerView languages = rows(R.id.recycle_view_channel, 3);
        tapRow(languages, 0, R.id.image_select_lang);
        tapRow(languages, 1, R.id.image_select_lang);
        tap(R.id.btn_cancel);
        await(HomeActivity.class, null);
        assertEquals("T,H", PreferenceManager.getSelectedLanguageCodes());
        assertTrue(Host.runUntil(() -> texts(Host.top().getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("Tamil,Hindi")), 30000));
    }

    /**
     * Home offers a signed-in listener the music-taste onboarding; of the first kind
     * (singers), the two Tamil artists picked are saved on the server and the app goes home.
     */
    @Test
    public void musicTasteOnboarding() throws Exception {
        AppUser.signUp();
        String rguid = PreferenceManager.getRalrorixGuid();
        Host.launch();
        await(ChannelsActivity.class, null);
        tapRow(rows(R.id.recycle_view_channel, 1), 0, R.id.image_select_lang);
        tap(R.id.btn_cancel);
        await(OnBoardMenuActivity.class, null);
        pickFirstMenu();
        RecyclerView artists = rows(R.id.onboard_artists_rv, 2);
        tapRow(artists, 0, 0);
        tapRow(artists, 1, 0);
        tap(R.id.save_boarding);
        await(HomeActivity.class, null);
        assertEquals(1, PreferenceManager.getOnBoardState());
        assertEquals(1, serverUser(rguid).getJSONObject("userdata").getInt("onboarding"));
        Object user = Class.forName("server.Users", true, ClassLoader.getSystemClassLoader()).getMethod("byGuid", String.class).invoke(null, rguid);
        assertEquals("[101, 102]", user.getClass().getField("onboardArtists").get(user).toString());
    }

    /** Music-taste onboarding from Settings: saving with no artist picked is refused on the screen and sends nothing. */
    @Test
    public void musicTasteOnboardingNeedsAnArtist() throws Exception {
        AppUser.signUp();
        String rguid = PreferenceManager.getRalrorixGuid();
        Host.start(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        tap(R.id.btn_display_language);
        await(OnBoardMenuActivity.class, null);
        pickFirstMenu();
        rows(R.id.onboard_artists_rv, 1);
        tap(R.id.save_boarding);
        Host.runUntil(() -> false, 1000);
        assertEquals("Please select atleast one artist", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.top() instanceof OnBoardArtistActivity);
        assertEquals(0, serverUser(rguid).getJSONObject("userdata").getInt("onboarding"));
    }

    /** Taps the first kind of artist OnBoardMenuActivity shows, then continue. */
    private static void pickFirstMenu() {
        assertTrue(Host.runUntil(() -> ((ViewGroup) view(R.id.artists_tag_container)).getChildCount() > 0, 30000));
        ((ViewGroup) view(R.id.artists_tag_container)).getChildAt(0).findViewById(R.id.artist_name).performClick();
        tap(R.id.mood_continue_txt);
        await(OnBoardArtistActivity.class, null);
    }

    /** From Settings, a user picks two talk languages and three topics; the server keeps them. */
    @Test
    public void talkOnboarding() throws Exception {
        AppUser.signUp();
        String rguid = PreferenceManager.getRalrorixGuid();
        Host.start(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        tap(R.id.btn_talk_language);
        await(OnBoardTalkActivity.class, null);
        pickTalk(3);
        tap(R.id.tv_continue);
        await(HomeActivity.class, null);
        JSONObject saved = server("https://www.music.example/elastic/onboard_category_lang.php?user_id=" + rguid);
        assertEquals("T,H", saved.getString("lang_pref"));
        assertEquals("tc1,tc3,tc2", saved.getString("cat_pref"));
        assertEquals("tc1,tc3,tc2", PreferenceManager.getTalkCategoryPref());
    }

    /** Two topics are refused on the screen; a signed-out listener's three are kept by device. */
    @Test
    public void talkOnboardingNeedsThreeTopicsAndKeepsAGuestsByDevice() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device" + System.nanoTime());
        Host.start(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        tap(R.id.btn_talk_topic);
        await(OnBoardTalkActivity.class, null);
        pickTalk(2);
        tap(R.id.tv_continue);
        Host.runUntil(() -> false, 1000);
        assertEquals("Select minimum three topics", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.top() instanceof OnBoardTalkActivity);
        tapRow((RecyclerView) view(R.id.talk_board_recycler_view), 2, 0);
        tap(R.id.tv_continue);
        await(HomeActivity.class, null);
        JSONObject saved = server("https://www.music.example/elastic/onboard_category_lang.php?device_id=" + Helper.getDeviceMac());
        assertEquals("T,H", saved.getString("lang_pref"));
        assertEquals("tc1,tc3,tc2", saved.getString("cat_pref"));
    }

    /** Ticks Tamil and Hindi on the talk onboarding screen, then that many of their topics. */
    private static void pickTalk(int topics) {
        RecyclerView languages = rows(R.id.choose_lang_recycler_view, 3);
        tapRow(languages, 0, 0);
        tapRow(languages, 1, 0);
        RecyclerView list = rows(R.id.talk_board_recycler_view, 3);
        for (int i = 0; i < topics; i++) tapRow(list, i, 0);
    }

    /**
     * An uncaught exception reaches the release build's handler (Instabug's, then
     * App.TopExceptionHandler), which opens CrashReportActivity and ends the process; its restart
     * opens SplashActivity, which does not count the restart as a new session.
     */
    @Test
    public void crashRecovery() throws Exception {
        Thread.UncaughtExceptionHandler release = Thread.getDefaultUncaughtExceptionHandler();
        Host.launch();
        await(SignInActivity.class, null);
        int sessions = SessionManager.getSplashScreenSession();
        // The handler ends the JVM (System.exit) as it ends the app's process; refused here.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash");
            });
            crashing.setUncaughtExceptionHandler(release);
            crashing.start();
            crashing.join();
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        await(CrashReportActivity.class, null);
        tap(R.id.btn_continue);
        await(SplashActivity.class, null);
        assertEquals("CRASH_RESUME", Host.top().getIntent().getStringExtra("from"));
        assertEquals(sessions, SessionManager.getSplashScreenSession());
    }

    /**
     * Without appinit's force_upgrade Home gets the flexible update path; once the server's
     * oldest supported version is above the app's, the flag reaches HomeActivity's immediate
     * update path, whose Play Core check reports no update here and starts nothing.
     */
    @Test
    public void forcedUpgrade() throws Exception {
        AppUser.signUp();
        Host.launch();
        await(HomeActivity.class, null);
        assertFalse(Host.top().getIntent().getBooleanExtra("isForceUpgrade", true));
        Object config = Class.forName("server.Catalog", true, ClassLoader.getSystemClassLoader()).getMethod("config").invoke(null);
        Method set = config.getClass().getMethod("addProperty", String.class, Number.class);
        Object oldest = config.getClass().getMethod("get", String.class).invoke(config, "min_app_version");
        set.invoke(config, "min_app_version", 261);
        try {
            Host.launch();
            assertTrue(Host.runUntil(() -> Host.top() instanceof HomeActivity && Host.top().getIntent().getBooleanExtra("isForceUpgrade", false), 30000));
        } finally {
            set.invoke(config, "min_app_version", oldest.getClass().getMethod("getAsInt").invoke(oldest));
        }
        Host.runUntil(() -> false, 1000);
        assertTrue(Host.otherApps.isEmpty());
    }
}
