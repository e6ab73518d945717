package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stand-in for the Firebase Analytics client: the analytics service can't be reached from here,
 * so the app gets an instance that records nothing.
 */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
