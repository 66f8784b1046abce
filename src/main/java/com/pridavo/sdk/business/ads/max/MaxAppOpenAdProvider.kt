/*
 * Loads and shows AppLovin MAX app-open ads through the AdLoader contract, using one lazily built
 * shared instance. The first requestLoad creates the MaxAppOpenAd and a MaxFullscreenAdListener,
 * registers that listener for both events and revenue, and keeps both objects for later calls.
 * show hands the AdShowTracker to the same listener, so display, click, revenue and hide events
 * reach it. The loaded flag is set by each load result and cleared when a show starts.
 */
package com.pridavo.sdk.business.ads.max

import android.content.Context
import com.applovin.mediation.ads.MaxAppOpenAd
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.ads.AdInfo
import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.LoadedAd
import com.pridavo.sdk.business.ads.AdShowTracker
import com.pridavo.sdk.common.ActivityTracker

class MaxAppOpenAdProvider : AdLoader() {
    companion object {

        val instance by lazy { MaxAppOpenAdProvider() }

        /**
         * Uses !! on appOpenAd, so it is only valid after requestLoad has built it; the listener
         * uses it as the readiness check for loaded ads.
         */
        private fun MaxAppOpenAdProvider.isAdReady() = appOpenAd!!.isReady
    }

    private var appOpenAd: MaxAppOpenAd? = null
    private var adListener: MaxFullscreenAdListener? = null
    private var loaded = false
    /**
     * Read from config on each access, but the MaxAppOpenAd keeps the id it was built with.
     */
    override val networkName: String get() = SdkCore.appConfig.adAppOpenUnionId
    override val adName: String get() = MaxPlatform.PLATFORM_NAME

    val isLoaded: Boolean get() = loaded

    override fun requestLoad(fn: (LoadedAd?, Throwable?) -> Unit) {
        if (networkName.isEmpty()) {
            fn.invoke(null, Exception("unionId empty"))
            return
        }
        // Built only once; every later load reuses the same ad object and listener.
        if (appOpenAd == null) {
            val context = if (ActivityTracker.activity is Context) {
                ActivityTracker.activity as Context
            } else {
                ActivityTracker.activity!!.applicationContext
            }
            appOpenAd = MaxAppOpenAd(networkName, context)
            adListener = MaxFullscreenAdListener(this) { this.isAdReady() }
            appOpenAd!!.setRevenueListener(adListener!!)
            appOpenAd!!.setListener(adListener!!)
        }
        // Set before loadAd so the result finds it. A newer load replaces a callback that was
        // never consumed. The result also sets loaded, which isLoaded reports.
        adListener!!.loadCallback.value = { pad, error -> loaded = pad != null; fn(pad, error) }
        appOpenAd!!.loadAd()
    }

    override fun show(ad: AdInfo, loadedAd: LoadedAd, listener: AdShowTracker) {
        // The null-safe check also covers a show before any load, because null != true.
        if (appOpenAd?.isReady != true) {
            listener.reportShowError(Exception("not ready yet"))
            return
        }
        adListener!!.displayCallback.value = listener
        // Cleared before showAd, so isLoaded stays false until a later load succeeds.
        loaded = false
        appOpenAd!!.showAd(listener.pname, ad.buildTrackingKey())
    }
}
