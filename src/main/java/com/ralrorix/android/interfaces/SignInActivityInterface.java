package com.ralrorix.android.interfaces;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ralrorix.android.data.UserDetail;

import org.json.JSONObject;

/**
 * What the sign-in and registration fragments ask of SignInActivity: handle a click, show or hide
 * the loading dialog, register a user, and apply the user's preferences after signing in.
 */
public interface SignInActivityInterface {

    void onClickAtView(Fragment fragment, View view, Bundle args);

    void onProgressChanged(boolean visibility, boolean cancellable);

    void registerUser(UserDetail user);

    void parseUserPreference(String source, JSONObject registerResponse, JSONObject userResponse);
}
