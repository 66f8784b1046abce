/*
 * Maps ad network names to numeric codes and issues ad ids that join the SDK start time with a
 * shared counter.
 */
package com.pridavo.sdk.business.ads;

import kotlinx.atomicfu.AtomicFU;
import kotlinx.atomicfu.AtomicInt;

import com.pridavo.sdk.business.SdkCore;

public final class AdIds {

    public static final String AD_TYPE_REWARDED = "6";
    public static final String AD_TYPE_INTERSTITIAL = "3";
    public static final String AD_TYPE_BANNER = "4";
    public static final String AD_TYPE_APP_OPEN = "1";

    /**
     * getAndIncrement works atomically, so callers on different threads each get a distinct value,
     * starting from 0.
     */
    public static final AtomicInt idCounter = AtomicFU.atomic(0);

    /**
     * Null and any unlisted name fall through to 5; matching is case-sensitive, so "admob" gives 7
     * but "AdMob" gives 5.
     */
    public static final int toNetworkCode(String network) {
        if (network != null) {
            switch (network) {
                case "admob":
                    return 7;
                case "bigo":
                    return 10;
                case "huawei":
                    return 6;
                case "topon":
                    return 12;
                default:
                    break;
            }
        }
        return 5;
    }

    /**
     * If getStartTime() returns 1000, the first two calls give "1000_0" and then "1000_1".
     */
    public static final String nextId() {
        return SdkCore.INSTANCE.getStartTime() + "_" + idCounter.getAndIncrement();
    }
}
