/*
 * Switches offline mode by clicking the home drawer's "Go Offline" row, then waits for the next
 * activity with Host.follow and checks the mode PreferenceManager stores after each switch. The
 * first test takes a free user offline and back online. The second takes a premium user who has a
 * stored end date to Downloads, where only the downloads item of the bottom bar stays enabled.
 * After a relaunch with no active network, that user lands on Downloads again.
 */
package com.ralrorix.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralrorix.android.activity.DownloadsActivity;
import com.ralrorix.android.activity.HomeActivity;
import com.ralrorix.android.activity.OfflineToggleActivity;
import com.ralrorix.android.utils.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Offline mode, switched from the drawer's "Go Offline" row (NavigationRowAdapter): a free
 * user lands on OfflineToggleActivity, a premium user on Downloads; going online returns Home; the
 * stored mode decides where the next start goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OfflineModeTest {

    @Test
    public void aFreeUserGoesToTheOfflineScreenAndBackOnline() {
        AppUser.signUp();
        Activity home = Host.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        DownloadSupport.row(home.findViewById(R.id.home_navigation_view), R.id.rv_nav_list, "Go Offline").performClick();
        Activity offline = Host.follow(10000);
        assertTrue(offline instanceof OfflineToggleActivity);
        assertTrue(PreferenceManager.isInOfflineMode());
        // Home must be finishing, not merely covered, so going offline replaces it instead of
        // stacking the offline screen on top of it.
        assertTrue(home.isFinishing());

        offline.findViewById(R.id.btn_go_online).performClick();
        // Going online must start a fresh HomeActivity and clear the stored offline flag.
        assertTrue(Host.follow(10000) instanceof HomeActivity);
        assertFalse(PreferenceManager.isInOfflineMode());
    }

    @Test
    public void withPremiumOfflineOpensDownloadsAlsoAtTheNextStartWithoutNetwork() {
        DownloadSupport.premiumUser();
        // Premium is good until its end date (MyMethod.offlineValidation reads it without a network).
        PreferenceManager.storeUserEndDate("2099-12-31");
        Activity home = Host.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        DownloadSupport.row(home.findViewById(R.id.home_navigation_view), R.id.rv_nav_list, "Go Offline").performClick();
        Activity downloads = Host.follow(10000);
        assertTrue(downloads instanceof DownloadsActivity);
        assertTrue(PreferenceManager.isInOfflineMode());
        // Offline, only Downloads stays enabled in the bottom bar.
        BottomNavigationView bar = downloads.findViewById(R.id.bottom_navigation);
        assertFalse(bar.getMenu().findItem(R.id.action_discover).isEnabled());
        assertTrue(bar.getMenu().findItem(R.id.action_downloads).isEnabled());

        // With the active network removed, the relaunch has only the stored mode and end date to
        // decide where it opens.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Host.launch();
        // The check Host.top() != downloads needs a new DownloadsActivity instance, so the screen
        // left over from before the relaunch cannot satisfy the wait.
        assertTrue(Host.runUntil(() -> Host.top() instanceof DownloadsActivity && Host.top() != downloads, 20000));
    }
}
