package com.ralrorix.android;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ralrorix.android.activity.SignInActivity;
import com.ralrorix.android.utils.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Users for tests, made as a person makes one: through the app's sign-up form (SignInActivity,
 * SignUpFragment), which registers with the backend stand-in.
 */
public final class AppUser {

    private AppUser() {
    }

    /**
     * Signs up a new user (a fresh e-mail, password "password1") and closes the sign-in screen once
     * the app has stored the profile the server sent and moved on to PersonalizeFragment. Returns
     * the e-mail.
     */
    public static String signUp() {
        return signUp("Test User");
    }

    /** The same, with this full name (what other users see of this one). */
    public static String signUp(String name) {
        String email = name.toLowerCase().replace(' ', '.') + System.nanoTime() + "@mail.example";
        Activity signIn = Host.start(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class).putExtra("from", "SIGNUP"));
        Host.runUntil(() -> signIn.findViewById(R.id.btn_sign_up) != null, 5000);
        ((TextView) signIn.findViewById(R.id.signup_fullname)).setText(name);
        ((TextView) signIn.findViewById(R.id.et_email)).setText(email);
        ((TextView) signIn.findViewById(R.id.et_password)).setText("password1");
        ((TextView) signIn.findViewById(R.id.signup_confirm_password)).setText("password1");
        signIn.findViewById(R.id.btn_sign_up).performClick();
        finish(signIn, email, () -> shows(signIn, "PersonalizeFragment"));
        return email;
    }

    /**
     * Signs the phone in again as the user with this e-mail, through the app's sign-in form. The
     * form's "SIGNIN" source ends on RegistrationCompleteFragment or HomeActivity.
     */
    public static void signIn(String email) {
        Activity signIn = Host.start(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
        Host.runUntil(() -> signIn.findViewById(R.id.btn_sign_in) != null, 5000);
        ((TextView) signIn.findViewById(R.id.et_email)).setText(email);
        ((TextView) signIn.findViewById(R.id.et_password)).setText("password1");
        signIn.findViewById(R.id.btn_sign_in).performClick();
        finish(signIn, email, () -> email.equals(PreferenceManager.getUserEmail())
                && (signIn.isFinishing() || shows(signIn, "RegistrationCompleteFragment")));
    }

    private static boolean shows(Activity signIn, String fragmentTag) {
        return ((FragmentActivity) signIn).getSupportFragmentManager().findFragmentByTag(fragmentTag) != null;
    }

    private static void finish(Activity signIn, String email, BooleanSupplier done) {
        if (!Host.runUntil(done, 20000)) {
            throw new AssertionError("sign-in of " + email + " did not finish");
        }
        signIn.finish();
        Host.runUntil(signIn::isDestroyed, 5000);
    }
}
