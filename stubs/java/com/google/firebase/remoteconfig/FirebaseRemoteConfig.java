// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig). It
// has no server: the values are the defaults set through setDefaultsAsync; a fetch completes with
// what it holds and activate makes the fetched values active (true when that changed them). A test
// sets values with setDefaultsAsync.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final String DEFAULT_VALUE_FOR_STRING = "";
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Task.forResult(null);
    }

    public synchronized FirebaseRemoteConfigSettings getConfigSettings() {
        return settings;
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> e : values.entrySet()) defaults.put(e.getKey(), String.valueOf(e.getValue()));
        return Task.forResult(null);
    }

    public Task<Void> fetch() {
        return fetch(getConfigSettings().getMinimumFetchIntervalInSeconds());
    }

    /**
     * Ignores the interval and never fails as throttled, unlike Firebase.
     */
    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        fetched = new HashMap<>(defaults);
        return Task.forResult(null);
    }

    public synchronized Task<Boolean> activate() {
        // Compares values, where Firebase compares fetch times, so an unchanged refetch gives
        // false here.
        boolean changed = !fetched.equals(active);
        active = new HashMap<>(fetched);
        return Task.forResult(changed);
    }

    /** Every key of the defaults and the active values, with the value getString gives it. */
    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (String key : defaults.keySet()) all.put(key, new FirebaseRemoteConfigValue(getString(key)));
        for (String key : active.keySet()) all.put(key, new FirebaseRemoteConfigValue(getString(key)));
        return all;
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value == null) value = defaults.get(key);
        return value == null ? DEFAULT_VALUE_FOR_STRING : value;
    }
}
