/*
 * Stand-in for firebase-crashlytics' FirebaseCrashlytics (com.google.firebase.crashlytics); the
 * served 18.4.3 needs a newer Firebase base than the app's. Keeps the custom keys and writes log
 * messages and key changes to the log (android.util.Log) instead of attaching them to crash reports.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;

    private final Map<String, String> customKeys = new ConcurrentHashMap<>();

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    /** A null value is kept as the text "null". */
    public void setCustomKey(String key, String value) {
        customKeys.put(key, String.valueOf(value));
        Log.d(TAG, "custom keys " + customKeys);
    }
}
