// Stand-in for AppLovin MAX's com.applovin.mediation.ads.MaxInterstitialAd (see MaxFullscreenAd,
// StandInNetwork).
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;

public class MaxInterstitialAd extends MaxFullscreenAd {
    public MaxInterstitialAd(String adUnitId, Context context) {
        super(adUnitId);
    }

    /**
     * The activity is ignored here.
     */
    public void showAd(String placement, String customData, Activity activity) {
        showAd(placement, customData);
    }
}
