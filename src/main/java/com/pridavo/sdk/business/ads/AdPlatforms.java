/*
 * Exposes the ad platform list, which holds only MaxPlatform, and the app-open ad loader; both
 * come from fixed singletons.
 */
package com.pridavo.sdk.business.ads;

import java.util.List;

import com.pridavo.sdk.business.ads.max.MaxAppOpenAdProvider;
import com.pridavo.sdk.business.ads.max.MaxPlatform;
import kotlin.collections.CollectionsKt;

public final class AdPlatforms {

    public static final AdPlatforms INSTANCE = new AdPlatforms();

    /**
     * Built once at class load, and getPlatforms returns this same list to every caller.
     */
    public static final List<AdType> platforms = CollectionsKt.listOf(MaxPlatform.INSTANCE);

    public final AdLoader getAppOpenLoader() {
        return MaxAppOpenAdProvider.Companion.getInstance();
    }

    /**
     * Returns all ad platforms.
     */
    public final List<AdType> getPlatforms() {
        return platforms;
    }
}
