package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Crashlytics, which no registry serves. Written from this project's callers
 * (SplashActivity, BusConfigManager, BookingManager): recorded exceptions go to the log, together
 * with the custom keys set before them.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new LinkedHashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    private FirebaseCrashlytics() {}

    public synchronized void setCustomKey(String key, String value) {
        // No limit on the number of keys here, unlike Crashlytics, which stops saving new ones
        // past 64 pairs.
        customKeys.put(key, value);
    }

    public synchronized void recordException(Throwable throwable) {
        Log.e(TAG, "Recorded exception; custom keys: " + customKeys, throwable);
    }
}
