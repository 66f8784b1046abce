/*
 * Sets up the AppLovin MAX platform. initSdk sets an optional Facebook data-processing option
 * through reflection, then grants user consent. Next it reads the SDK key from activity metadata
 * and starts AppLovin with the activity held by ActivityTracker. The factory methods hand out the
 * banner platform, the interstitial, rewarded and fallback loaders, and the "max" type key.
 */
package com.pridavo.sdk.business.ads.max;

import java.lang.reflect.Method;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pridavo.sdk.business.ads.AdLoader;
import com.pridavo.sdk.business.ads.AdPlatform;
import com.pridavo.sdk.business.ads.AdType;
import com.pridavo.sdk.business.ads.UnsupportedAdLoader;
import com.pridavo.sdk.common.ActivityTracker;
import com.pridavo.sdk.common.ErrorReporter;
import io.github.aakira.napier.Napier;
import com.pridavo.sdk.helper.ResourceHelper;

public final class MaxPlatform extends AdType {

    public static final MaxPlatform INSTANCE = new MaxPlatform();

    public static final String PLATFORM_NAME = "max";

    /**
     * Banner ads come from the platform object returned here.
     */
    @Override
    public AdPlatform createSdkPlatform() {
        return new MaxBannerAdProvider();
    }

    @Override
    public void initSdk(int delay) {
        // Reflection keeps the Facebook ads class optional; if the class is absent or the call
        // fails, the error is only logged and initialization goes on.
        try {
            Class<?> clazz = Class.forName("com.facebook.ads.AdSettings");
            Method method = clazz.getMethod("setDataProcessingOptions", String[].class);
            // The String[] is wrapped in an Object[] so that invoke passes it as the one argument
            // instead of spreading it; the empty array sets no processing options.
            method.invoke(null, new Object[]{new String[0]});
            Napier.INSTANCE.i(null, null, () -> "AdSettings::setDataProcessingOptions success");
        } catch (Throwable throwable) {
            Napier.INSTANCE.e(throwable, null, () -> "AdSettings::setDataProcessingOptions fail");
        }

        Napier.INSTANCE.d(null, null, () -> "PlatformMax initSDK");
        // Consent is granted unconditionally before the SDK starts.
        AppLovinPrivacySettings.setHasUserConsent(true, ActivityTracker.getActivity());

        String sdkKey = ResourceHelper.INSTANCE.getActivityMetaData("stardust_res_APPLOVIN_SDK_KEY");
        // An empty key is reported as a non-fatal exception, and initialization still proceeds
        // with that empty key.
        if (sdkKey.length() == 0) {
            ErrorReporter.INSTANCE.reportException(new Throwable("PlatformMax sdkKey is empty"), false);
        }
        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration
                .builder(sdkKey, ActivityTracker.activity)
                .setMediationProvider("max")
                .build();

        AppLovinSdk sdk = AppLovinSdk.getInstance(ActivityTracker.activity);
        // Initialization completes asynchronously; the callback logs the country code and records
        // it under the Crashlytics key "country".
        sdk.initialize(initConfig, configuration -> {
            Napier.INSTANCE.d(null, null,
                    () -> "PlatformMax initialized - " + configuration.getCountryCode());
            FirebaseCrashlytics.getInstance().setCustomKey("country", configuration.getCountryCode());
        });
    }

    /**
     * The interstitial loader; the rewarded one is the reward provider.
     */
    @Override
    public AdLoader createLoader() {
        return MaxInterstitialAdProvider.Companion.getInstance();
    }

    /**
     * This platform has no fallback loader of its own, so the shared unsupported loader is
     * returned.
     */
    @Override
    public AdLoader createFallbackLoader() {
        return UnsupportedAdLoader.INSTANCE;
    }

    @Override
    public String getTypeKey() {
        return PLATFORM_NAME;
    }

    @Override
    public AdLoader getRewardProvider() {
        return MaxRewardedAdProvider.Provider.getInstance();
    }
}
