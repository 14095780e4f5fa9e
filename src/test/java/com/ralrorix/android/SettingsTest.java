/*
 * Drives the settings screens end to end under Robolectric. Each test opens Home through
 * Screen.home, reaches the settings screen through PremiumTest.openSettings, clicks rows, and
 * checks both the views and what PreferenceManager stores. Host.runUntil waits for the next screen
 * to reach the top. Host.otherApps collects the intents sent to other apps, such as channel pages,
 * web pages, the store and mail. The rating tests first record a completed play so the prompt
 * appears over Home, then use reopen to recreate Home and see whether the prompt comes back.
 */
package com.ralrorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.mediarouter.app.MediaRouteButton;

import com.ralrorix.android.activity.AppRaterActivity;
import com.ralrorix.android.activity.AppRaterFeedbackActivity;
import com.ralrorix.android.activity.HomeActivity;
import com.ralrorix.android.activity.NotificationSettingActivity;
import com.ralrorix.android.activity.PurchaseActivity;
import com.ralrorix.android.activity.ReminderManageActivity;
import com.ralrorix.android.activity.SettingActivity;
import com.ralrorix.android.activity.SignInActivity;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ThemeHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;

/**
 * Settings: the hub's switches and theme, the reminders and notification channels, the premium
 * rows for a free user, the web pages, and the rating prompt with its store and feedback ends.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    @After
    public void freshProcess() {
        // AppCompat's list of live screens (a night-mode change recreates them all) and the cast
        // button's shared connectivity receiver outlive a test in this JVM with the screens of
        // earlier tests in them; a new process has neither, and starts in the default theme.
        ((Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
        ReflectionHelpers.setStaticField(MediaRouteButton.class, "sConnectivityReceiver", null);
        // AppCompatDelegate's default night mode is static, so a dark choice made in one test
        // would otherwise carry into the next.
        ThemeHelper.applyTheme(ThemeHelper.DEFAULT_MODE);
    }

    @Test
    public void autoRecommendationAndTheThemeChangeWhatTheAppReads() {
        // The preference is read before the click rather than assumed, so the test holds whichever
        // way the switch starts. A click on the row, not the switch, must flip both the stored
        // value and the switch.
        Screen.home(true);
        Activity settings = PremiumTest.openSettings();
        boolean auto = PreferenceManager.getAutoPlayRecommendationState();
        settings.findViewById(R.id.btn_auto_play_recommendation).performClick();
        assertEquals(!auto, PreferenceManager.getAutoPlayRecommendationState());
        assertEquals(!auto, ((CompoundButton) settings.findViewById(R.id.switch_auto_play_recommendation)).isChecked());

        // Choosing a theme recreates the settings screen, so the later steps use Host.top() rather
        // than the old settings reference.
        chooseTheme(settings, R.id.lay_dark);
        assertEquals("dark", PreferenceManager.getThemePreference());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The recreated screen's own configuration must carry the night bit, not just AppCompat's
        // global default.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, nightMode(Host.top()));

        chooseTheme(Host.top(), R.id.lay_light);
        assertEquals("light", PreferenceManager.getThemePreference());
        assertEquals(Configuration.UI_MODE_NIGHT_NO, nightMode(Host.top()));
    }

    @Test
    public void remindersAreKeptAndTheNotificationSwitchesFollowTheSystemChannels() {
        Screen.home(true);
        Activity settings = PremiumTest.openSettings();
        settings.findViewById(R.id.btn_reminder).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof ReminderManageActivity, 5000));
        Activity reminders = Host.top();
        boolean work = PreferenceManager.isWorkReminderEnabled();
        reminders.findViewById(R.id.switch_work_reminder).performClick();
        assertEquals(!work, PreferenceManager.isWorkReminderEnabled());
        reminders.findViewById(R.id.tv_sleep_reminder_time).performClick();
        // The sleep time row opens a TimePickerDialog. Setting 23:30 and pressing its positive
        // button must store the hour and the minute separately, and show them in 12-hour form:
        // 23:30 becomes 11:30 PM.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(23, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(23, PreferenceManager.getSleepReminderHour());
        assertEquals(30, PreferenceManager.getSleepReminderMin());
        assertEquals("11:30 PM", ((TextView) reminders.findViewById(R.id.tv_sleep_reminder_time)).getText().toString());
        // Back must return to the very same settings instance, because the notification steps
        // below keep using it.
        reminders.onBackPressed();
        assertTrue(Host.runUntil(() -> Host.top() == settings, 5000));

        // A channel's row opens the system's page for it; the switch shows what the system keeps.
        Activity notifications = openNotificationSettings(settings);
        // With no channel changed yet, the new-music switch starts checked.
        assertTrue(((CompoundButton) notifications.findViewById(R.id.switch_new_music_alert)).isChecked());
        // Counting otherApps before the click lets the test pick out exactly the intent this click
        // adds, at index opened.
        int opened = Host.otherApps.size();
        notifications.findViewById(R.id.btn_new_music_alert).performClick();
        assertTrue(Host.runUntil(() -> Host.otherApps.size() > opened, 2000));
        Intent page = Host.otherApps.get(opened);
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, page.getAction());
        assertEquals("channel.remote.latest.music", page.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // What the user does on that page: turns the channel off.
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("channel.remote.latest.music", "Latest Music Alert", NotificationManager.IMPORTANCE_NONE));
        // Leaving and reopening the notification screen makes it read the channels again. The
        // new-music switch must now be off, while product updates, which was left alone, stays on.
        notifications.onBackPressed();
        assertTrue(Host.runUntil(() -> Host.top() == settings, 5000));
        notifications = openNotificationSettings(settings);
        assertFalse(((CompoundButton) notifications.findViewById(R.id.switch_new_music_alert)).isChecked());
        assertTrue(((CompoundButton) notifications.findViewById(R.id.switch_product_updates)).isChecked());
    }

    @Test
    public void premiumSettingsSendAFreeUserToThePlans() {
        Screen.home(true);
        Activity settings = PremiumTest.openSettings();
        // Here the sync row opens the purchase screen instead of toggling. Both the switch and the
        // stored value are compared with the value read before the click.
        CompoundButton sync = settings.findViewById(R.id.switch_sync_over_cellular);
        boolean synced = sync.isChecked();
        settings.findViewById(R.id.btn_sync_over_cellular).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof PurchaseActivity, 5000));
        assertEquals(synced, sync.isChecked());
        assertEquals(synced, PreferenceManager.getSyncOverCellularState());
        Host.top().onBackPressed();
        assertTrue(Host.runUntil(() -> Host.top() == settings, 5000));
        settings.findViewById(R.id.btn_stream_quality).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof PurchaseActivity, 5000));
        // Reaching the plans screen does not by itself make the user premium.
        assertFalse(PreferenceManager.getPremiumState());
    }

    @Test
    public void signedOutThePagesOpenFromTheServerAndPremiumSettingsAskToSignIn() {
        // With Screen.home(false), the web pages still open, and the auto-sync row leads to
        // SignInActivity rather than to the plans.
        Screen.home(false);
        Activity settings = PremiumTest.openSettings();
        // rows and titles are parallel arrays. Row i must open a VIEW intent whose page, fetched
        // through Screen.server, carries title i; for example, btn_about_us pairs with About Us.
        int[] rows = {R.id.btn_privacy_policy, R.id.btn_terms_and_conditions, R.id.btn_about_us, R.id.btn_contact_us};
        String[] titles = {"Privacy Policy", "Terms and Conditions", "About Us", "Contact Us"};
        for (int i = 0; i < rows.length; i++) {
            // The count is taken afresh for each row, so each click is matched to the one intent
            // it adds.
            int opened = Host.otherApps.size();
            settings.findViewById(rows[i]).performClick();
            assertTrue(Host.runUntil(() -> Host.otherApps.size() > opened, 2000));
            Intent tab = Host.otherApps.get(opened);
            assertEquals(Intent.ACTION_VIEW, tab.getAction());
            assertTrue(Screen.server(tab.getDataString(), null).contains("<title>" + titles[i] + "</title>"));
        }
        settings.findViewById(R.id.btn_auto_sync).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof SignInActivity, 5000));
    }

    @Test
    public void afterAFinishedSongAHighRatingGoesToTheStoreOnce() {
        PreferenceManager.increaseCompletedPlayCount(); // the user has heard one song to its end
        Activity home = Screen.home(true);
        // The prompt can take a while to appear after Home opens, hence the longer 10-second wait.
        assertTrue(Host.runUntil(() -> Host.top() instanceof AppRaterActivity, 10000));
        rate(5, "");
        assertTrue(Host.runUntil(() -> Host.top() == home, 5000));
        Intent store = Host.otherApps.get(Host.otherApps.size() - 1);
        assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());
        assertTrue(PreferenceManager.getRatingDoNotShow());

        // Even when it is due again, a rated app is not asked again.
        PreferenceManager.setRatingSessionTimestamp(0);
        // reopen waits a fixed 1.5 seconds, so a prompt that was going to appear would already be
        // on top when the next line checks.
        reopen();
        assertTrue(Host.top() instanceof HomeActivity);
    }

    @Test
    public void aLowRatingGoesToFeedbackAndAgainNotBeforeTwoDays() {
        PreferenceManager.increaseCompletedPlayCount();
        Activity home = Screen.home(true);
        assertTrue(Host.runUntil(() -> Host.top() instanceof AppRaterActivity, 10000));
        Activity rater = Host.top();
        int opened = Host.otherApps.size();
        rate(2, "The lyrics do not scroll");
        assertTrue(Host.runUntil(() -> Host.otherApps.size() > opened, 2000));
        // The feedback mail arrives wrapped: the intent sent out carries the SENDTO mail intent as
        // its EXTRA_INTENT, as a chooser does.
        Intent mail = Host.otherApps.get(opened).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("The lyrics do not scroll"));
        // The subject carries the stars out of five, so 2 stars gives Feedback (2/5). The body
        // only has to start with the written text.
        assertEquals("Feedback (2/5)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        rater.onBackPressed();
        assertTrue(Host.runUntil(() -> Host.top() == home, 5000));

        // The prompt waits two days; then, with nothing written, the feedback screen asks.
        reopen();
        // Right after a low rating, the prompt does not come back.
        assertTrue(Host.top() instanceof HomeActivity);
        PreferenceManager.setRatingSessionTimestamp(System.currentTimeMillis()); // two days later
        reopen();
        assertTrue(Host.runUntil(() -> Host.top() instanceof AppRaterActivity, 10000));
        // A 1-star rating with no text opens AppRaterFeedbackActivity. The negative button of its
        // dialog closes it and must set the do-not-show flag.
        rate(1, "");
        assertTrue(Host.runUntil(() -> Host.top() instanceof AppRaterFeedbackActivity, 5000));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.runUntil(() -> !(Host.top() instanceof AppRaterFeedbackActivity), 5000));
        assertTrue(PreferenceManager.getRatingDoNotShow());
    }

    /** Home's For You tab shows again (Home is made anew, as on a rotation). */
    private static void reopen() {
        // recreate acts as a rotation would. The fixed 1.5-second run, with a condition that is
        // never true, only lets queued work and any prompt settle; its result is ignored.
        Host.top().recreate();
        Host.runUntil(() -> false, 1500);
    }

    /** The display-mode row's sheet: picks a mode and continues; the screen comes back in it. */
    private static void chooseTheme(Activity settings, int mode) {
        settings.findViewById(R.id.btn_display_mode).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(mode).performClick();
        sheet.findViewById(R.id.btn_continue).performClick();
        // The new top must be a different SettingActivity instance from the one clicked. That
        // shows the screen was recreated, rather than the old screen simply staying on top.
        assertTrue(Host.runUntil(() -> Host.top() instanceof SettingActivity && Host.top() != settings, 5000));
    }

    private static int nightMode(Activity activity) {
        // uiMode packs several fields. Masking with UI_MODE_NIGHT_MASK leaves only the night bits,
        // UI_MODE_NIGHT_YES or UI_MODE_NIGHT_NO, which is what the theme checks compare.
        return activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    /**
     * Opens a new NotificationSettingActivity on each call and returns it once it is on top, so
     * its switches reflect the channels as they are at that moment.
     */
    private static Activity openNotificationSettings(Activity settings) {
        settings.findViewById(R.id.btn_notification_preference).performClick();
        assertTrue(Host.runUntil(() -> Host.top() instanceof NotificationSettingActivity, 5000));
        return Host.top();
    }

    /** The rating prompt's dialog: stars, what the user writes, submit. */
    private static void rate(float stars, String feedback) {
        // This relies on the rating dialog being the latest dialog shown. The rating bar takes its
        // stars as a float.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(stars);
        ((TextView) dialog.findViewById(R.id.etFeedback)).setText(feedback);
        dialog.findViewById(R.id.btnSubmit).performClick();
    }
}
