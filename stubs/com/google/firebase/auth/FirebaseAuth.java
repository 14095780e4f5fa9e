/*
 * Stand-in for firebase-auth's FirebaseAuth (com.google.firebase.auth), which no registry serves.
 * There is no sign-in service behind it: signing in with a custom token (a JWT made by the app's
 * server) reads the uid from the token's claims, without checking its signature, and keeps that
 * user as the current one. A token that is not a JWT with a uid fails the task with a
 * FirebaseException. Task listeners run on the main looper.
 */
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        TaskCompletionSource<AuthResult> result = new TaskCompletionSource<>();
        try {
            FirebaseUser user = new FirebaseUser(readUid(token));
            synchronized (this) {
                currentUser = user;
            }
            result.setResult(() -> user);
        } catch (FirebaseException e) {
            result.setException(e);
        }
        return result.getTask();
    }

    /** The signed-in user, or null before the first successful sign-in. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The "uid" claim of the JWT's payload (its second, base64url-encoded part). */
    private static String readUid(String token) throws FirebaseException {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3) {
            throw new FirebaseException("The custom token format is incorrect.");
        }
        try {
            byte[] payload = Base64.decode(parts[1],
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            String uid = new JSONObject(new String(payload, StandardCharsets.UTF_8)).optString("uid");
            if (uid.isEmpty()) {
                throw new FirebaseException("The custom token has no uid claim.");
            }
            return uid;
        } catch (IllegalArgumentException | JSONException e) {
            throw new FirebaseException("The custom token format is incorrect.", e);
        }
    }
}
