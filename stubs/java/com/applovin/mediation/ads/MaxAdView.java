// Stand-in for AppLovin MAX's com.applovin.mediation.ads.MaxAdView: a banner view. loadAd fills it
// (onAdLoaded, then onAdRevenuePaid for the impression) or fails with no fill (see
// StandInNetwork); it never refreshes by itself. Custom data and extra parameters are kept.
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private volatile MaxAdViewAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;
    public volatile String customData;
    public final Map<String, String> extraParameters = new ConcurrentHashMap<>();
    public volatile boolean autoRefreshStopped;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    /**
     * Only sets the flag, since this stub never refreshes; the SDK's banner reloads on a timer
     * until stopped.
     */
    public void stopAutoRefresh() {
        autoRefreshStopped = true;
    }

    public void loadAd() {
        if (!StandInNetwork.fill) {
            StandInNetwork.post(adUnitId, "onAdLoadFailed", () -> {
                MaxAdViewAdListener l = listener;
                if (l != null) l.onAdLoadFailed(adUnitId, new MaxError(MaxError.NO_FILL, "No Fill"));
            });
            return;
        }
        MaxAd ad = StandInNetwork.newAd(adUnitId);
        StandInNetwork.post(adUnitId, "onAdLoaded", () -> {
            MaxAdViewAdListener l = listener;
            if (l != null) l.onAdLoaded(ad);
        });
        StandInNetwork.post(adUnitId, "onAdRevenuePaid", () -> {
            MaxAdRevenueListener l = revenueListener;
            if (l != null) l.onAdRevenuePaid(ad);
        });
    }
}
