// Stand-in for AppsFlyer's com.appsflyer.AppsFlyerLib: it keeps what it is given (dev key,
// out-of-store and preinstall settings, start, every logged event) for tests to read. On start it
// reports an organic install to the conversion listener on the main looper; the AppsFlyer id is a
// random one made on first use and kept in the app's SharedPreferences.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    /** One logged event: its name and parameters. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }

        @Override
        public String toString() {
            return name + " " + values;
        }
    }

    public volatile String devKey;
    public volatile String outOfStore;
    /** Preinstall attribution as given: media source, campaign, site id. */
    public volatile List<String> preinstallAttribution;
    public volatile boolean started;
    public final List<Event> events = new CopyOnWriteArrayList<>();
    private volatile AppsFlyerConversionListener conversionListener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setOutOfStore(String sourceName) {
        outOfStore = sourceName;
    }

    public void setPreinstallAttribution(String mediaSource, String campaign, String siteId) {
        preinstallAttribution = Collections.unmodifiableList(java.util.Arrays.asList(mediaSource, campaign, siteId));
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        return this;
    }

    public void start(Context context) {
        // Throws when init gave no key; the SDK logs the problem instead of throwing.
        if (devKey == null) throw new IllegalStateException("AppsFlyerLib.init was not called");
        started = true;
        AppsFlyerConversionListener listener = conversionListener;
        if (listener != null) {
            Map<String, Object> data = new HashMap<>();
            // The status is decided locally from the preinstall setting here; the SDK gets
            // conversion data from its servers.
            data.put("af_status", preinstallAttribution == null ? "Organic" : "Non-organic");
            if (preinstallAttribution != null) data.put("media_source", preinstallAttribution.get(0));
            new Handler(Looper.getMainLooper()).post(() -> listener.onConversionDataSuccess(data));
        }
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        synchronized (this) {
            String uid = prefs.getString("uid", null);
            if (uid == null) {
                uid = System.currentTimeMillis() + "-" + Math.abs(UUID.randomUUID().getLeastSignificantBits());
                prefs.edit().putString("uid", uid).commit();
            }
            return uid;
        }
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(new Event(eventName, eventValues == null ? Collections.emptyMap() : new HashMap<>(eventValues)));
    }
}
