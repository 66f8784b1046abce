// Stand-in for AppLovin's com.applovin.sdk.AppLovinPrivacySettings: keeps the consent it is given.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    /**
     * Only stored; the SDK's hasUserConsent getter is absent here.
     */
    private static volatile Boolean hasUserConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }
}
