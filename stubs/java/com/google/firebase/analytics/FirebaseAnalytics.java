// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): keeps the
// user properties it is given, for tests to read.
package com.google.firebase.analytics;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public final Map<String, String> userProperties = new ConcurrentHashMap<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** A null value clears the property. */
    public void setUserProperty(String name, String value) {
        // Keeps any length; Firebase caps names at 24, values at 36 characters.
        if (value == null) userProperties.remove(name);
        else userProperties.put(name, value);
    }
}
