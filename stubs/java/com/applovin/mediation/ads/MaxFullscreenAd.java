// Part of the AppLovin MAX stand-in: what MaxRewardedAd, MaxInterstitialAd and MaxAppOpenAd share.
// loadAd fills the ad unit (or fails with no fill, see StandInNetwork); showAd plays a ready ad
// once, recording its placement and custom data.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class MaxFullscreenAd {
    private final String adUnitId;
    private volatile MaxAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;
    private volatile MaxAd readyAd;
    /** Placement and custom data of every show, "placement|customData". */
    public final List<String> shows = new CopyOnWriteArrayList<>();

    protected MaxFullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public boolean isReady() {
        return readyAd != null;
    }

    /**
     * Every load is answered from StandInNetwork's static switches without any network request,
     * unlike the real SDK, whose fill and timing depend on its ad networks.
     */
    public void loadAd() {
        if (!StandInNetwork.fill) {
            StandInNetwork.post(adUnitId, "onAdLoadFailed", () -> {
                MaxAdListener l = listener;
                if (l != null) l.onAdLoadFailed(adUnitId, new MaxError(MaxError.NO_FILL, "No Fill"));
            });
            return;
        }
        MaxAd ad = StandInNetwork.newAd(adUnitId);
        StandInNetwork.post(adUnitId, "onAdLoaded", () -> {
            readyAd = ad;
            MaxAdListener l = listener;
            if (l != null) l.onAdLoaded(ad);
        });
    }

    public void showAd(String placement, String customData) {
        MaxAd ad = readyAd;
        if (ad == null) {
            MaxAd none = new MaxAd(adUnitId, StandInNetwork.NETWORK_NAME, adUnitId, 0.0, "undefined");
            StandInNetwork.post(adUnitId, "onAdDisplayFailed", () -> {
                MaxAdListener l = listener;
                if (l != null) l.onAdDisplayFailed(none, new MaxError(MaxError.FULLSCREEN_AD_NOT_READY, "Ad not ready"));
            });
            return;
        }
        readyAd = null;
        shows.add(placement + "|" + customData);
        // What follows a show comes from the test's StandInNetwork.showOutcome, not from a real ad
        // and user; under HANGS the ad is used up and no listener ever hears of it.
        switch (StandInNetwork.showOutcome) {
            case HANGS:
                return;
            case DISPLAY_FAILED:
                StandInNetwork.post(adUnitId, "onAdDisplayFailed", () -> {
                    MaxAdListener l = listener;
                    if (l != null) l.onAdDisplayFailed(ad, new MaxError(MaxError.FULLSCREEN_AD_NOT_READY, "Ad failed to display"));
                });
                return;
            default:
                break;
        }
        StandInNetwork.post(adUnitId, "onAdDisplayed", () -> {
            MaxAdListener l = listener;
            if (l != null) l.onAdDisplayed(ad);
        });
        StandInNetwork.post(adUnitId, "onAdRevenuePaid", () -> {
            MaxAdRevenueListener l = revenueListener;
            if (l != null) l.onAdRevenuePaid(ad);
        });
        if (StandInNetwork.showOutcome == StandInNetwork.ShowOutcome.WATCHED) onWatched(ad);
        StandInNetwork.post(adUnitId, "onAdHidden", () -> {
            MaxAdListener l = listener;
            if (l != null) l.onAdHidden(ad);
        });
    }

    /** Called when the user watched the ad to its end, before it is hidden. */
    protected void onWatched(MaxAd ad) {
    }

    MaxAdListener listener() {
        return listener;
    }
}
