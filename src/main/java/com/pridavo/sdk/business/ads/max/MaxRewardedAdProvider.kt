/*
 * Rewarded ads for one ad unit id, behind a lazily built singleton. The MaxRewardedAd and its
 * MaxRewardListener are created on the first load, and each load or show hands its callback to
 * that listener before calling the SDK, so results reach the latest caller.
 */
package com.pridavo.sdk.business.ads.max

import android.content.Context
import com.applovin.mediation.ads.MaxRewardedAd
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.ads.AdInfo
import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.LoadedAd
import com.pridavo.sdk.business.ads.AdShowTracker
import com.pridavo.sdk.common.ActivityTracker

class MaxRewardedAdProvider : AdLoader() {
    companion object Provider {
        val instance: MaxRewardedAdProvider
            get() = lazyInstance.value

        private val lazyInstance: Lazy<MaxRewardedAdProvider> = lazy { createInstance() }

        private fun createInstance() = MaxRewardedAdProvider()
    }

    private var rewardedAd: MaxRewardedAd? = null
    /**
     * Read once when the provider is built, so a later config change does not reach it.
     */
    private val unionId = SdkCore.appConfig.adRewardUnionId
    private var adListener: MaxRewardListener? = null
    private val platformName = MaxPlatform.PLATFORM_NAME

    override val adName: String get() = platformName

    override val networkName: String get() = unionId

    override fun requestLoad(fn: (ad: LoadedAd?, error: Throwable?) -> Unit) {
        // With no unit id the callback gets an error at once and nothing is created.
        if (unionId.isNullOrEmpty()) {
            fn.invoke(null, Exception("unionId empty"))
            return
        }
        if (rewardedAd == null) {
            val context = if (ActivityTracker.activity is Context) ActivityTracker.activity as Context else ActivityTracker.activity!!.applicationContext
            rewardedAd = MaxRewardedAd.getInstance(unionId, context)
            MaxRewardListener(this) { rewardedAd!!.isReady }.also {
                adListener = it
                rewardedAd!!.setRevenueListener(it)
                rewardedAd!!.setListener(it)
            }
        }
        // Set before loadAd so the listener holds the callback when the result comes back; a
        // second load before the first finishes replaces it.
        adListener!!.loadCallback.value = fn
        rewardedAd!!.loadAd()
    }


    override fun show(ad: AdInfo, loadedAd: LoadedAd, listener: AdShowTracker) {
        rewardedAd?.let {
            if (it.isReady) {
                adListener!!.displayCallback.value = listener
                it.showAd(listener.pname, ad.buildTrackingKey(), ActivityTracker.activity)
                return
            }
        }
        // Reached when the ad was never created or is not ready; the tracker gets the error
        // instead of a show.
        listener.reportShowError(Exception("not ready yet"))
    }
}
