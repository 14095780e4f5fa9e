/*
 * Stand-in for firebase-appindexing's FirebaseUserActions (com.google.firebase.appindexing), which
 * no registry serves. Writes the start and end of each user action to the log (android.util.Log)
 * instead of sending it to the on-device index.
 */
package com.google.firebase.appindexing;

import android.util.Log;

public final class FirebaseUserActions {

    private static final String TAG = "FirebaseUserActions";
    private static FirebaseUserActions instance;

    private FirebaseUserActions() {
    }

    public static synchronized FirebaseUserActions getInstance() {
        if (instance == null) {
            instance = new FirebaseUserActions();
        }
        return instance;
    }

    public void start(Action action) {
        Log.d(TAG, "start " + action);
    }

    public void end(Action action) {
        Log.d(TAG, "end " + action);
    }
}
