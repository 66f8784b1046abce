// Part of the AppLovin MAX stand-in (no class of the real SDK): the plain ad network behind
// MaxRewardedAd, MaxInterstitialAd, MaxAppOpenAd and MaxAdView. Listeners are called on the main
// looper, one post per callback, in the order a network calls them. Tests steer it through the
// static fields below and read the callbacks it made from events ("<callback> <ad unit id>").
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInNetwork {
    /** What happens when a ready fullscreen ad is shown. */
    public enum ShowOutcome {
        /** displayed, revenue paid, rewarded (rewarded ads only), hidden */
        WATCHED,
        /** displayed, revenue paid, hidden: the user closed it before the reward */
        CLOSED_EARLY,
        /** display failed */
        DISPLAY_FAILED,
        /** nothing: the ad never comes up */
        HANGS
    }

    /** false: every load fails with no fill. */
    public static volatile boolean fill = true;
    /** Revenue of one impression, in USD. */
    public static volatile double revenue = 0.0;
    public static volatile ShowOutcome showOutcome = ShowOutcome.WATCHED;
    public static final String NETWORK_NAME = "AppLovin";
    public static final List<String> events = new CopyOnWriteArrayList<>();

    private StandInNetwork() {
    }

    static MaxAd newAd(String adUnitId) {
        return new MaxAd(adUnitId, NETWORK_NAME, adUnitId, revenue, "exact");
    }

    static void post(String adUnitId, String callback, Runnable call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            events.add(callback + " " + adUnitId);
            call.run();
        });
    }
}
