/*
 * Launches the app with Host.launch and waits up to 30 s for where the start lands: registration
 * when signed out, the offline toggle in offline mode, Home for a signed-in user, and
 * RegistrationCompleteFragment in every fifth session. With a network, the test checks that the
 * fetched config and languages were stored, namely the media extension, the channel list and the
 * country code; without one, the defaults must stay. shows() checks the top activity's class and,
 * if a tag is given, that its fragment manager holds that fragment.
 */
package com.ralrorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;

import androidx.fragment.app.FragmentActivity;

import com.ralrorix.android.activity.HomeActivity;
import com.ralrorix.android.activity.OfflineToggleActivity;
import com.ralrorix.android.activity.SignInActivity;
import com.ralrorix.android.constant.VariableHelper;
import com.ralrorix.android.utils.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App launch: SplashActivity's start against the server and where it sends the user. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    @Before
    public void freshProcess() {
        // The app's statics outlive a test in this JVM; a new process has the default.
        VariableHelper.MEDIA_EXTENSION = ".m4a";
    }

    @Test
    public void firstRunSignedOutFetchesTheConfigAndLanguagesAndOpensRegistration() {
        Host.launch();
        assertTrue(Host.runUntil(() -> shows(SignInActivity.class, "RegistrationHomeFragment"), 30000));
        // The user chose no sign-in option, so Google's sign-in (started for a result) is not started.
        assertNull(shadowOf(Host.top()).peekNextStartedActivityForResult());
        // The languages arrive after the registration screen is up, so the test waits again until
        // the channel list has been stored.
        assertTrue(Host.runUntil(() -> shows(SignInActivity.class, "RegistrationHomeFragment") && !PreferenceManager.getAppChannelsArray().isEmpty(), 30000));
        assertEquals(".wav", VariableHelper.MEDIA_EXTENSION);
        assertTrue(PreferenceManager.getAppChannelsArray().contains("\"Tamil\""));
        assertEquals("IN", PreferenceManager.getCountryCode());
    }

    @Test
    public void withoutNetworkItSkipsTheConfigAndStillOpensRegistration() {
        // Setting no active network makes the app see itself as offline, so the config fetch is
        // skipped.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Host.launch();
        assertTrue(Host.runUntil(() -> shows(SignInActivity.class, "RegistrationHomeFragment"), 30000));
        assertEquals(".m4a", VariableHelper.MEDIA_EXTENSION);
        // With no config fetched, the country code keeps its empty default.
        assertEquals("", PreferenceManager.getCountryCode());
    }

    @Test
    public void offlineModeSendsAFreeUserToTheOfflineToggle() {
        // Offline mode is stored before launch; the user is not signed in, so the free-user path
        // applies.
        PreferenceManager.switchOfflineMode(true);
        Host.launch();
        assertTrue(Host.runUntil(() -> shows(OfflineToggleActivity.class, null), 30000));
    }

    @Test
    public void aSignedInUserGoesHome() {
        AppUser.signUp();
        Host.launch();
        assertTrue(Host.runUntil(() -> shows(HomeActivity.class, null), 30000));
        // The app marks the Home it opens at launch with the isAppLaunch extra.
        assertTrue(Host.top().getIntent().getBooleanExtra("isAppLaunch", false));
    }

    @Test
    public void everyFifthSessionAnIncompleteProfileIsAskedToComplete() {
        AppUser.signUp();
        // The count of 4 makes this launch the fifth session; the new user has no photo or year of
        // birth.
        PreferenceManager.setAppSessionCount(4);
        Host.launch();
        assertTrue(Host.runUntil(() -> shows(SignInActivity.class, "RegistrationCompleteFragment"), 30000));
    }

    /** The top activity is of that class and shows that fragment (by tag), if one is named. */
    private static boolean shows(Class<? extends Activity> type, String fragmentTag) {
        Activity top = Host.top();
        // A null tag skips the fragment check, so any fragment passes.
        return type.isInstance(top) && (fragmentTag == null
                || ((FragmentActivity) top).getSupportFragmentManager().findFragmentByTag(fragmentTag) != null);
    }
}
