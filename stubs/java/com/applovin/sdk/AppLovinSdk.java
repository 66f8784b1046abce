// Stand-in for AppLovin's com.applovin.sdk.AppLovinSdk: initialize keeps the configuration it is
// given and completes on the main looper, calling the listener with the device's country.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;

    private volatile Context context;
    private volatile AppLovinSdkInitializationConfiguration initializationConfiguration;
    private volatile AppLovinSdkConfiguration configuration;

    private AppLovinSdk(Context context) {
        this.context = context;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk(context.getApplicationContext());
        else instance.context = context.getApplicationContext();
        return instance;
    }

    public boolean isInitialized() {
        return configuration != null;
    }

    public void initialize(AppLovinSdkInitializationConfiguration config, SdkInitializationListener listener) {
        initializationConfiguration = config;
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        // The country comes from the device locale here, not from the SDK's own country lookup.
        AppLovinSdkConfiguration result = new AppLovinSdkConfiguration(locale.getCountry());
        new Handler(Looper.getMainLooper()).post(() -> {
            configuration = result;
            if (listener != null) listener.onSdkInitialized(result);
        });
    }
}
