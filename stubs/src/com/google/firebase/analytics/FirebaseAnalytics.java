/*
 * Stand-in for Firebase Analytics' com.google.firebase.analytics.FirebaseAnalytics (an analytics service these
 * machines can't reach): a plain stand-in that logs each event with its parameters.
 */
package com.google.firebase.analytics;

import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {}

    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder(name);
        if (params != null) {
            for (String key : params.keySet()) {
                text.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, "logEvent " + text);
    }

    /** The instance Firebase.analytics hands out. */
    public static FirebaseAnalytics shared() {
        return INSTANCE;
    }
}
