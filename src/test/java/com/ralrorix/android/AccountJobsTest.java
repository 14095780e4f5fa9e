/*
 * Drives the app's account screens under Robolectric as a person would: it types into fields, taps
 * buttons and runs the looper until the expected activity, fragment, toast or dialog shows. It
 * then checks the stored preferences and the server's copy of the user. Every test first runs
 * freshProcess, which resets the media-extension static, calls ionOnPlatformTls and fixes the
 * phone's id. Most tests make a user with AppUser.signUp, which leaves the phone signed in, and
 * then start a screen with Host.start. The private helpers at the end sign out through Settings,
 * act as the gallery and crop apps for a profile photo, read the server's device list and pick a
 * row from a bottom-sheet list.
 */
package com.ralrorix.android;

import static com.ralrorix.android.AccountJobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.ralrorix.android.activity.BlockedUsersActivity;
import com.ralrorix.android.activity.ChannelsActivity;
import com.ralrorix.android.activity.EditProfileActivity;
import com.ralrorix.android.activity.HomeActivity;
import com.ralrorix.android.activity.ManageDeviceActivity;
import com.ralrorix.android.activity.ManageSettingsActivity;
import com.ralrorix.android.activity.PurchaseActivity;
import com.ralrorix.android.activity.SettingActivity;
import com.ralrorix.android.activity.SignInActivity;
import com.ralrorix.android.activity.ViewProfileActivity;
import com.ralrorix.android.constant.VariableHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/** Sign up, sign in and forgot password; complete profile; profile and privacy; sign out; devices. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountJobsTest {

    /**
     * The base of the in-app endpoint that the device tests call directly, to register other
     * devices for a user before the app lists them.
     */
    private static final String SERVICE = "https://ww2.music.example/svc/";

    /**
     * Runs before each test, because the app's statics and settings can carry state into the next
     * test in this JVM.
     */
    @Before
    public void freshProcess() {
        // A launch that fetches the config can change this static (AppLaunchTest expects another
        // extension afterwards), so each test starts again from the default.
        VariableHelper.MEDIA_EXTENSION = ".m4a";
        ionOnPlatformTls();
        // the phone's id, which the app sends as its device token
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c0e7b1d4e63");
    }

    /** A new user signs up from the registration screen, signs out, and signs in again with the same email and password. */
    @Test
    public void signUpSignOutAndSignInAgain() {
        // A signed-out launch lands on SignInActivity showing RegistrationHomeFragment; await
        // waits for that activity and fragment tag.
        Host.launch();
        await(SignInActivity.class, "RegistrationHomeFragment");
        tap(R.id.btn_open_sign_up);
        await(SignInActivity.class, "SignUpFragment");
        // The nanoTime suffix makes the address new on every run, so the server never refuses it
        // as already registered.
        String email = "mira" + System.nanoTime() + "@mail.example";
        type(R.id.signup_fullname, "Mira Sen");
        type(R.id.et_email, email);
        type(R.id.et_password, "secret123");
        type(R.id.signup_confirm_password, "secret123");
        tap(R.id.btn_sign_up);
        // Reaching PersonalizeFragment means the app has stored the profile from the sign-up
        // answer, so the preferences below can be read.
        await(SignInActivity.class, "PersonalizeFragment");
        // The stored guid is the key for fetching the server's record of the user, which proves
        // the server registered the typed address.
        String rguid = PreferenceManager.getRalrorixGuid();
        assertEquals(email, serverUser(rguid).optJSONObject("user_detail").optString("email"));
        assertEquals("Mira Sen", PreferenceManager.getFullName());

        // Leaves the phone signed out on ChannelsActivity, so SignInActivity below opens on its
        // sign-in form.
        signOutFromSettings();

        Host.start(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
        await(SignInActivity.class, "SignInFragment");
        type(R.id.et_email, email);
        type(R.id.et_password, "secret123");
        tap(R.id.btn_sign_in);
        // An existing account signing in lands on RegistrationCompleteFragment, not
        // PersonalizeFragment.
        await(SignInActivity.class, "RegistrationCompleteFragment");
        // Equal guids show that the sign-in reached the account created above, not a new one.
        assertEquals(rguid, PreferenceManager.getRalrorixGuid());
        assertEquals(email, PreferenceManager.getUserEmail());
    }

    /** The server's refusals of a wrong password and of a taken email are shown; the phone stays signed out. */
    @Test
    public void theServerRefusesAWrongPasswordAndATakenEmail() {
        // signUp leaves this user signed in, so the user must sign out before the sign-in form can
        // be used.
        String email = AppUser.signUp();
        signOutFromSettings();
        Host.start(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
        await(SignInActivity.class, "SignInFragment");
        type(R.id.et_email, email);
        // AppUser signs users up with password1, so password2 is wrong for this email.
        type(R.id.et_password, "password2");
        tap(R.id.btn_sign_in);
        // The toast comes after a round trip to the server, so the test waits up to 20 s on the
        // latest toast text.
        assertTrue(Host.runUntil(() -> "Incorrect password".equals(ShadowToast.getTextOfLatestToast()), 20000));

        tap(R.id.btn_open_sign_up);
        await(SignInActivity.class, "SignUpFragment");
        type(R.id.signup_fullname, "Someone Else");
        // Reuses the address just registered, so the server answers that it is taken.
        type(R.id.et_email, email);
        type(R.id.et_password, "another12");
        type(R.id.signup_confirm_password, "another12");
        tap(R.id.btn_sign_up);
        assertTrue(Host.runUntil(() -> "This email is already registered".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // Neither refused attempt may leave a session behind.
        assertFalse(PreferenceManager.isUserLoggedIn());
    }

    /** The forms' own checks catch an empty email and a short password before anything is sent. */
    @Test
    public void theFormsCatchAnEmptyEmailAndAShortPassword() {
        Host.start(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
        await(SignInActivity.class, "SignInFragment");
        type(R.id.et_password, "password1");
        tap(R.id.btn_sign_in);
        // getError returns a CharSequence; String.valueOf turns a missing error into "null", so
        // the check fails with readable text.
        assertEquals("Username cannot be empty!", String.valueOf(((EditText) view(R.id.et_email)).getError()));

        tap(R.id.btn_open_sign_up);
        await(SignInActivity.class, "SignUpFragment");
        type(R.id.signup_fullname, "No Mail");
        type(R.id.et_password, "password1");
        type(R.id.signup_confirm_password, "password1");
        tap(R.id.btn_sign_up);
        assertEquals("Email cannot be empty!", String.valueOf(((EditText) view(R.id.et_email)).getError()));
        // With a valid email filled in, only the five-character password is left to trip the
        // minimum of 8.
        type(R.id.et_email, "short" + System.nanoTime() + "@mail.example");
        type(R.id.et_password, "pass1");
        type(R.id.signup_confirm_password, "pass1");
        tap(R.id.btn_sign_up);
        assertEquals("Password should be min 8 characters!", String.valueOf(((EditText) view(R.id.et_password)).getError()));
        // The condition never holds, so the app simply runs for a full second; any request the
        // form had sent would have time to sign the user in before the check below.
        Host.runUntil(() -> false, 1000);
        assertFalse(PreferenceManager.isUserLoggedIn());
    }

    /** Forgot password for a known email shows the server's answer; an unknown one its error. */
    @Test
    public void forgotPasswordAnswersAKnownEmailAndRefusesAnUnknownOne() {
        String email = AppUser.signUp();
        Host.start(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
        await(SignInActivity.class, "SignInFragment");
        tap(R.id.tv_forgot_password);
        await(SignInActivity.class, "ForgotPasswordFragment");
        type(R.id.et_email, email);
        tap(R.id.btn_forgot_pwd);
        // The success answer comes as an AlertDialog, so the wait needs both the dialog type and
        // isShowing.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 20000));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("A link to reset your password was sent to your email."));
        // Dismissing the dialog puts the form back on top for the second request, which reuses the
        // same email field.
        ShadowDialog.getLatestDialog().dismiss();

        type(R.id.et_email, "nobody" + System.nanoTime() + "@mail.example");
        tap(R.id.btn_forgot_pwd);
        assertTrue(Host.runUntil(() -> "Something went wrong. Please try again...".equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    /**
     * Google sign-in reaches Play services' sign-in activity, which fails here (no Play
     * services); the app's handling leaves the form up and the phone signed out.
     */
    @Test
    public void googleSignInReachesItsSdkAndItsFailureLeavesTheUserSignedOut() {
        // The sign-in activity is kept so the test can later check that it is on top again.
        Activity signIn = Host.start(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
        await(SignInActivity.class, "SignInFragment");
        tap(R.id.google_login_btn);
        // peekNextStartedActivityForResult reads the pending intent without taking it off the
        // queue, so the app's request still goes on its way.
        Intent google = shadowOf(signIn).peekNextStartedActivityForResult().intent;
        assertEquals(SignInHubActivity.class.getName(), google.getComponent().getClassName());
        // Once sign-in is on top again and no intent for a result is pending, the Google activity
        // has been handled and its result returned.
        assertTrue(Host.runUntil(() -> Host.top() == signIn && shadowOf(signIn).peekNextStartedActivityForResult() == null, 10000));
        // An extra second lets any late result handling run before the test checks the screen and
        // the sign-in state.
        Host.runUntil(() -> false, 1000);
        assertTrue(Host.top() == signIn);
        await(SignInActivity.class, "SignInFragment");
        assertFalse(PreferenceManager.isUserLoggedIn());
    }

    /**
     * Facebook sign-in opens the SDK's FacebookActivity, which ends here without a login; the
     * app's callback takes the cancel and nothing is stored.
     */
    @Test
    public void facebookSignInReachesItsSdkAndACancelLeavesTheUserSignedOut() {
        Activity signIn = Host.start(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
        await(SignInActivity.class, "SignInFragment");
        tap(R.id.facebook_login_btn);
        Intent facebook = shadowOf(signIn).peekNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        assertTrue(Host.runUntil(() -> Host.top() == signIn && shadowOf(signIn).peekNextStartedActivityForResult() == null, 10000));
        // ShadowLog keeps the app's log lines; the Facebook callback writes onCancel under this
        // tag when the login is cancelled.
        assertTrue(ShadowLog.getLogsForTag("Facebook Login").stream().anyMatch(log -> log.msg.equals("onCancel")));
        await(SignInActivity.class, "SignInFragment");
        assertFalse(PreferenceManager.isUserLoggedIn());
    }

    /**
     * After sign-up, PersonalizeFragment wants a photo or a year of birth, takes both, and the
     * server stores both.
     */
    @Test
    public void completeProfileWithPhotoAndYearOfBirth() throws Exception {
        // The sign-up goes through the UI here rather than AppUser.signUp, because AppUser
        // finishes the sign-in activity and this test needs PersonalizeFragment to stay up.
        Host.launch();
        await(SignInActivity.class, "RegistrationHomeFragment");
        tap(R.id.btn_open_sign_up);
        await(SignInActivity.class, "SignUpFragment");
        type(R.id.signup_fullname, "Ravi Das");
        type(R.id.et_email, "ravi" + System.nanoTime() + "@mail.example");
        type(R.id.et_password, "secret123");
        type(R.id.signup_confirm_password, "secret123");
        tap(R.id.btn_sign_up);
        await(SignInActivity.class, "PersonalizeFragment");
        // Submitting with neither a photo nor a year of birth is refused with a toast.
        tap(R.id.btn_submit);
        assertEquals("Choose either Profile image or year of birth!", ShadowToast.getTextOfLatestToast());

        pickPhoto(R.id.btn_choose_profile_pic);
        tap(R.id.et_year_of_birth);
        // Tapping the year field opens a bottom sheet; row 30 is picked and its text returned, so
        // the test does not depend on which years are listed.
        String year = pickFromSheet(R.id.year_list, 30);
        assertEquals(year, ((EditText) view(R.id.et_year_of_birth)).getText().toString());
        tap(R.id.btn_submit);
        await(HomeActivity.class, null);
        // The photo uploads after Home opens, so the test waits for the stored image address
        // before comparing it with the server's.
        assertTrue(Host.runUntil(() -> !PreferenceManager.getProfileImage().isEmpty(), 10000));

        JSONObject user = serverUser(PreferenceManager.getRalrorixGuid()).optJSONObject("user_detail");
        assertEquals(year, user.optString("dob"));
        assertEquals(PreferenceManager.getProfileImage(), user.optString("profileImg"));
        assertTrue(user.optString("profileImg").startsWith("https://cdn.music.example/profile/"));
    }

    /**
     * Every fifth session: RegistrationCompleteFragment asks for the missing photo first, then
     * uploads it; the server keeps it.
     */
    @Test
    public void registrationCompleteNeedsThePhotoAndUploadsIt() throws Exception {
        AppUser.signUp();
        // With the count at 4 the coming launch is the fifth session, which sends a user without a
        // photo to RegistrationCompleteFragment instead of Home.
        PreferenceManager.setAppSessionCount(4);
        Host.launch();
        await(SignInActivity.class, "RegistrationCompleteFragment");
        tap(R.id.btn_submit);
        // Here the photo is required; unlike PersonalizeFragment, a year of birth alone is not
        // enough.
        assertEquals("Kindly choose your profile image", ShadowToast.getTextOfLatestToast());
        pickPhoto(R.id.btn_choose_profile_pic);
        tap(R.id.btn_submit);
        await(HomeActivity.class, null);
        assertEquals("Your profile picture is updated", ShadowToast.getTextOfLatestToast());
        String picture = serverUser(PreferenceManager.getRalrorixGuid()).optJSONObject("user_detail").optString("profileImg");
        assertTrue(picture.startsWith("https://cdn.music.example/profile/"));
        assertEquals(picture, PreferenceManager.getProfileImage());
    }

    /** The user edits the name and gender, shows playlists to friends only, and unblocks a blocked user; the server has each. */
    @Test
    public void editProfilePrivacyAndUnblock() {
        // Each signUp replaces the phone's signed-in user, so the guid read after each call
        // belongs to the user just made; Uma ends up signed in.
        AppUser.signUp("Tom Blocked");
        String other = PreferenceManager.getRalrorixGuid();
        AppUser.signUp("Uma Iyer");
        String rguid = PreferenceManager.getRalrorixGuid();
        // Uma blocked Tom earlier (FriendsProfileActivity's block).
        server("https://api1.music.example/sendfriend-request/", "inviter", rguid, "invitee", other, "block", "1");

        // Settings is started directly, since Uma is already signed in.
        Host.start(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        tap(R.id.btn_view_profile);
        await(ViewProfileActivity.class, null);
        tap(R.id.btn_edit_profile);
        await(EditProfileActivity.class, null);
        type(R.id.et_full_name, "Uma Iyer Rao");
        tap(R.id.radio_gender_female);
        // Save is an options-menu item, so it is clicked through the activity's shadow rather than
        // through a view.
        shadowOf(Host.top()).clickMenuItem(R.id.action_save);
        await(ViewProfileActivity.class, null);
        assertEquals("Uma Iyer Rao", serverUser(rguid).optJSONObject("user_detail").optString("name"));
        assertEquals("Female", serverUser(rguid).optJSONObject("user_detail").optString("gender"));

        tap(R.id.btn_manage_settings);
        await(ManageSettingsActivity.class, null);
        ((Spinner) view(R.id.sp_my_playlist)).setSelection(2);
        // Half a second lets the spinner's selection reach the screen's state before saving.
        Host.runUntil(() -> false, 500);
        tap(R.id.tv_save_privacy_settigns);
        await(ViewProfileActivity.class, null);
        // The server stores the chosen spinner position: position 2 is stored as showpl 2.
        assertEquals(2, serverUser(rguid).optInt("showpl"));

        tap(R.id.btn_blocked_Users);
        await(BlockedUsersActivity.class, null);
        RecyclerView blocked = rows(R.id.dedicate_share_items_rv, 1);
        assertTrue(texts(blocked).contains("Tom Blocked"));
        // The row's btn_add_friends button is the one that unblocks the user in this list.
        tapRow(blocked, 0, R.id.btn_add_friends);
        // The adapter drops the row only after the server answers, so the test waits for the count
        // to reach zero.
        assertTrue(Host.runUntil(() -> blocked.getAdapter().getItemCount() == 0, 20000));
        // The server is asked for Uma's blocked list directly, to prove the unblock was stored
        // there as well.
        JSONObject list = server("https://api1.music.example/friendslist", "userid", rguid, "users", "blockedfriends", "page", "home");
        assertEquals(0, list.optJSONArray("blockedfriends").length());
    }

    /** Signing out in Settings tells the server, clears the user's data, and the next start is signed out. */
    @Test
    public void signOutClearsTheUserAndTheNextStartIsSignedOut() throws Exception {
        AppUser.signUp();
        String rguid = PreferenceManager.getRalrorixGuid();
        signOutFromSettings();
        assertFalse(PreferenceManager.isUserLoggedIn());
        // Signing out clears the stored email to an empty string, not to null.
        assertEquals("", PreferenceManager.getUserEmail());
        boolean told = false;
        // serverRecord gives the sign-out calls the server has recorded; each record's fields are
        // read by name through reflection.
        for (Object signOut : (List<?>) serverRecord("AccountJobsApi", "SIGN_OUTS")) {
            // The |= sets told if any record matches both the guid and this phone's token; an
            // empty list leaves it false.
            told |= rguid.equals(signOut.getClass().getField("rguid").get(signOut))
                    && Helper.getDeviceMac().equals(signOut.getClass().getField("deviceToken").get(signOut));
        }
        assertTrue(told);
        // A new launch after sign-out must start signed out, at the registration screen.
        Host.launch();
        await(SignInActivity.class, "RegistrationHomeFragment");
    }

    /** Manage devices is premium only; a free user is sent to PurchaseActivity. */
    @Test
    public void manageDevicesSendsAFreeUserToPurchase() {
        AppUser.signUp();
        Host.start(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        tap(R.id.btn_manage_devices);
        await(PurchaseActivity.class, null);
        // Reaching PurchaseActivity does not change the stored premium state.
        assertFalse(PreferenceManager.getPremiumState());
    }

    /** Premium set by the test: the device list from the server, this device added, another one deactivated. */
    @Test
    public void aPremiumUserAddsThisDeviceAndDeactivatesAnother() throws Exception {
        AppUser.signUp();
        String rguid = PreferenceManager.getRalrorixGuid();
        // the user's other phone took a slot
        server(SERVICE + "inapp.php", "rguid", rguid, "devicetoken", "other-phone", "devicename", "tab",
                "devicemodel", "OtherTab", "deviceversion", "33", "dtype", "2");
        // Premium is set only on the phone, after the other device has been registered, so the
        // server list already holds one device.
        PreferenceManager.storePremiumState(true);

        Host.start(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        tap(R.id.btn_manage_devices);
        await(ManageDeviceActivity.class, null);
        // The device list shows six rows, one per slot, whether filled or empty.
        RecyclerView devices = rows(R.id.recycle_view_device_list, 6);
        assertTrue(texts(devices.findViewHolderForAdapterPosition(0).itemView).contains("OtherTab"));
        // An empty slot shows "No device" as its second text; the row after the other phone is
        // empty.
        assertEquals("No device", texts(devices.findViewHolderForAdapterPosition(1).itemView).get(1));

        // While this phone is inactive this button adds it; its label then reads "Add Device".
        tap(R.id.btn_deauthorize);
        // The test waits for both the local active flag and a second token on the server.
        assertTrue(Host.runUntil(() -> OfflineHelper.isDeviceActive() && tokens(rguid).length() == 2, 20000));
        // The list is looked up again, since it may have been redrawn after the add, and row 0's
        // deactivate icon removes the other phone.
        tapRow(rows(R.id.recycle_view_device_list, 6), 0, R.id.iv_deactivate_icon);
        assertTrue(Host.runUntil(() -> tokens(rguid).length() == 1, 20000));
        // The one token left must be this phone's.
        assertEquals(Helper.getDeviceMac(), tokens(rguid).getJSONObject(0).getString("devicetoken"));
        assertTrue(Host.runUntil(() -> texts(rows(R.id.recycle_view_device_list, 6).findViewHolderForAdapterPosition(1).itemView).contains("No device"), 20000));
    }

    /** With every slot taken by other devices, adding this one is refused and it stays inactive. */
    @Test
    public void withEverySlotTakenThisDeviceCannotBeAdded() {
        AppUser.signUp();
        String rguid = PreferenceManager.getRalrorixGuid();
        // Six other devices fill every slot before this phone tries to join.
        for (int i = 1; i <= 6; i++) {
            server(SERVICE + "inapp.php", "rguid", rguid, "devicetoken", "phone-" + i, "devicemodel", "Phone" + i, "dtype", "2");
        }
        PreferenceManager.storePremiumState(true);
        Host.start(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        tap(R.id.btn_manage_devices);
        await(ManageDeviceActivity.class, null);
        // The sixth device sits in the last row, position 5.
        assertTrue(texts(rows(R.id.recycle_view_device_list, 6).findViewHolderForAdapterPosition(5).itemView).contains("Phone6"));
        tap(R.id.btn_deauthorize);
        assertTrue(Host.runUntil(() -> "All 6 devices are active: deactivate one first".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // Two more seconds make sure no late answer activates the device after the refusal.
        Host.runUntil(() -> false, 2000);
        assertFalse(OfflineHelper.isDeviceActive());
        assertEquals("Add Device", ((android.widget.Button) view(R.id.btn_deauthorize)).getText().toString());
        // The refused add leaves the server with the same six devices.
        assertEquals(6, tokens(rguid).length());
    }

    /**
     * Returns the server's device_detail array for the user; optJSONArray returns null when the
     * record has no such key.
     */
    private static JSONArray tokens(String rguid) {
        return serverUser(rguid).optJSONArray("device_detail");
    }

    /**
     * Settings, Sign out, and yes in the app's dialog; waits for the app to go Home signed out,
     * and on to the language choice Home sends a listener without languages to.
     */
    private static void signOutFromSettings() {
        Host.start(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        tap(R.id.btn_sign_out);
        // The latest dialog is the sign-out confirmation that the tap just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sign-out is done only when the phone is signed out and Home has passed on to
        // ChannelsActivity, the language choice.
        assertTrue(Host.runUntil(() -> !PreferenceManager.isUserLoggedIn() && Host.top() instanceof ChannelsActivity, 20000));
    }

    /**
     * Taps the photo button and plays the gallery and the crop app PhotoChooser asks for: the
     * gallery hands back a picture, the crop app writes it where it was told, as another app can:
     * through the content URI the intent grants it.
     */
    private static void pickPhoto(int buttonId) throws Exception {
        // Intents the app sends to other apps are added to Host.otherApps, so the size before the
        // tap marks where the new ones begin.
        int before = Host.otherApps.size();
        tap(buttonId);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the chooser opens the gallery, as the GET_CONTENT check below confirms.
        chooser.getListView().performItemClick(null, 1, 1);
        assertTrue(Host.runUntil(() -> Host.otherApps.size() > before, 5000));
        Intent gallery = Host.otherApps.get(before);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        writeJpeg(new FileOutputStream(picture));
        // The gallery's answer is delivered to the top activity with the picked file's URI, which
        // in turn makes PhotoChooser ask for the crop.
        shadowOf(Host.top()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(Host.runUntil(() -> Host.otherApps.size() > before + 1, 5000));
        Intent crop = Host.otherApps.get(before + 1);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop app is told to write to a content URI, which is also placed in the clip data
        // and granted for writing, as another app would need.
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(ContentResolver.SCHEME_CONTENT, output.getScheme());
        assertEquals(output, crop.getClipData().getItemAt(0).getUri());
        assertTrue((crop.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // The JPEG is written through the content resolver at that URI, as the crop app would,
        // before the OK result is returned.
        writeJpeg(RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output));
        shadowOf(Host.top()).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // 300 ms lets the app read the cropped picture.
        Host.runUntil(() -> false, 300);
    }

    private static void writeJpeg(OutputStream stream) throws Exception {
        // A small solid-colour bitmap is enough for a valid JPEG for both the gallery and the crop
        // output.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        // The try-with-resources closes the stream the caller passed in, so callers must not use
        // it afterwards.
        try (OutputStream out = stream) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Taps the row at that position in the list of the bottom sheet on top, and returns its text. */
    private static String pickFromSheet(int listId, int position) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(listId);
        // The item's text is read before the click, because picking a row may dismiss the sheet.
        String text = String.valueOf(list.getAdapter().getItem(position));
        list.performItemClick(null, position, position);
        Host.runUntil(() -> false, 300);
        return text;
    }
}
