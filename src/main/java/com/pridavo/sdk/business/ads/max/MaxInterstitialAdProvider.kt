/*
 * Loads and shows AppLovin MAX interstitial ads through the AdLoader contract, using one lazily
 * created shared instance. The first requestLoad builds the MaxInterstitialAd and a
 * MaxFullscreenAdListener, which is registered for both events and revenue. Each later load stores
 * its callback on that listener before calling loadAd. show checks readiness, hands the
 * AdShowTracker to the listener, and shows the ad on the tracked activity. Unlike the app-open
 * provider, it keeps no loaded flag.
 */
package com.pridavo.sdk.business.ads.max

import android.content.Context
import com.applovin.mediation.ads.MaxInterstitialAd
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.ads.AdInfo
import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.LoadedAd
import com.pridavo.sdk.business.ads.AdShowTracker
import com.pridavo.sdk.common.ActivityTracker

class MaxInterstitialAdProvider : AdLoader() {
    companion object {
        val instance by lazy { MaxInterstitialAdProvider() }

        /**
         * Uses !! on interstitialAd, so it is only valid after requestLoad has built it; loaded
         * ads use it as their readiness check.
         */
        private fun MaxInterstitialAdProvider.isAdReady() = interstitialAd!!.isReady
    }

    private var adListener: MaxFullscreenAdListener? = null
    private var interstitialAd: MaxInterstitialAd? = null
    /**
     * Unit id and platform name are read once, when the lazy instance is built. Later config changes
     * are not seen.
     */
    private val unionId = SdkCore.appConfig.adInterUnionId
    /**
     * adName comes from typeKey, while the other MAX providers report PLATFORM_NAME.
     */
    private val platformName = MaxPlatform.INSTANCE.typeKey
    override val networkName: String
        get() = unionId
    override val adName: String
        get() = platformName

    override fun requestLoad(fn: (LoadedAd?, Throwable?) -> Unit) {
        if (unionId.isEmpty()) {
            fn.invoke(null, Exception("unionId empty"))
            return
        }
        if (interstitialAd == null) {
            val context = if (ActivityTracker.activity is Context) {
                ActivityTracker.activity as Context
            } else {
                ActivityTracker.activity!!.applicationContext
            }
            interstitialAd = MaxInterstitialAd(unionId, context)
            adListener = MaxFullscreenAdListener(this) { this.isAdReady() }
            interstitialAd!!.setRevenueListener(adListener!!)
            interstitialAd!!.setListener(adListener!!)
        }
        // A newer load replaces a callback that was never answered, so only the latest caller
        // hears the result.
        adListener!!.loadCallback.value = fn
        interstitialAd!!.loadAd()
    }

    override fun show(ad: AdInfo, loadedAd: LoadedAd, listener: AdShowTracker) {
        // The null-safe check also rejects a show before any load, because null != true.
        if (interstitialAd?.isReady != true) {
            listener.reportShowError(Exception("not ready yet"))
            return
        }
        adListener!!.displayCallback.value = listener
        // Uses the tracker's pname as the placement and the tracking key as custom data, and shows
        // the ad on the tracked activity.
        interstitialAd!!.showAd(listener.pname, ad.buildTrackingKey(), ActivityTracker.activity)
    }
}
