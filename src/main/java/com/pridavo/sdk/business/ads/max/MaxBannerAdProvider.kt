/*
 * Loads AppLovin MAX banner ads into a single reused MaxAdView and places it in the default banner
 * container. The first requestLoad builds the view, sizes it from the container's banner height,
 * stops auto refresh, and attaches a listener that passes each load result to the pending callback
 * at most once through an atomic swap. A loaded banner is wrapped as a MaxBannerSlot, which
 * supplies eCPM and expiry. Paid revenue is reported separately as a MaxBannerImpression, tagged
 * with the current ad unit and placement. show only adds the shared view to the container, so
 * requestLoad must run first.
 */
package com.pridavo.sdk.business.ads.max

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.ads.AdAnalytics
import com.pridavo.sdk.business.ads.AdContext
import com.pridavo.sdk.business.ads.AdPlatform
import com.pridavo.sdk.business.ads.AdSlot
import com.pridavo.sdk.business.ads.DefaultBannerContainer
import com.pridavo.sdk.business.ads.AdImpression
import com.pridavo.sdk.common.ActivityTracker
import io.github.aakira.napier.Napier
import com.pridavo.sdk.common.util.now
import kotlinx.atomicfu.atomic

class MaxBannerAdProvider : AdPlatform() {
    companion object {
        /**
         * Runs from the revenue listener, so the unit and placement are read from AdContext when
         * revenue arrives, not when the ad loaded.
         */
        private fun MaxBannerAdProvider.reportRevenue(ad: MaxAd) {
            AdAnalytics.trackRevenue(AdContext.currentAdUnit().value, MaxBannerImpression(ad), AdContext.currentPlacement().value)
        }
    }

    override val enabled: Boolean = true

    override val name: String get() = MaxPlatform.PLATFORM_NAME
    override val network: String get() = SdkCore.appConfig.adBannerUnionId

    private var bannerView: MaxAdView? = null
    /**
     * Holds the callback of the latest requestLoad; a newer load replaces one that was never
     * answered.
     */
    private val loadCallback = atomic<((AdSlot?, Throwable?) -> Unit)?>(null)

    inner class MaxBannerSlot(
        val ad: MaxAd
    ) : AdSlot(this@MaxBannerAdProvider) {
        override val networkTag: String
            get() = ad.networkName


        // Revenue only counts when its precision is known; scaled to eCPM
        override val ecpm: Double get() {
            // Example: revenue 0.002 with precision "estimated" gives 2.0; any other precision
            // value gives 0.0.
            return when (ad.revenuePrecision) {
                "exact", "estimated", "publisher_defined" -> 1.0 * ad.revenue * 1000
                else -> 0.0
            }
        }

        // Captured when the slot is built, which is when onAdLoaded fires.
        private val loadTime = now()

        // Expires 20 minutes after loading
        override fun isExpired(now: Long): Boolean {
            // Example: a banner loaded at 0 ms counts as expired from 1,200,000 ms on, with that
            // instant included.
            return now >= loadTime + 20 * 60 * 1000
        }
    }

    inner class MaxBannerImpression(
        private val ad: MaxAd
    ) : AdImpression {
        /**
         * The banner unit id from config, while source names the network that filled the ad.
         */
        override val adUnitName: String
            get() = network
        override val platform: String
            get() = name
        override val source: String
            get() = ad.networkName

        override val precision: String?
            get() = ad.revenuePrecision

        /**
         * Unlike ecpm, this ignores revenuePrecision.
         */
        override val value: Double
            get() = 1.0 * ad.revenue * 1000

        /**
         * Fixed to USD; the currency is not read from the ad.
         */
        override val currency: String
            get() = "USD"
        override val placement: String
            get() = ad.networkPlacement
    }

    override fun requestLoad(fn: (AdSlot?, Throwable?) -> Unit) {
        // An empty unit id fails at once, before any view is built.
        if (network.isEmpty()) {
            fn.invoke(null, Exception("unionId is empty"))
            return
        }
        if (bannerView == null) {
            val context = if (ActivityTracker.activity is Context) {
                ActivityTracker.activity as Context
            } else {
                ActivityTracker.activity!!.applicationContext
            }
            bannerView = MaxAdView(
                network,
                context
            )
            // Banner height in dp
            val heightDp = DefaultBannerContainer.INSTANCE.adSizeLazy.value.second
            // Converted to pixels with the tracked activity; the view matches the parent's width
            // and is centered.
            val height = AppLovinSdkUtils.dpToPx(ActivityTracker.activity, heightDp)

            bannerView!!.layoutParams =
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.CENTER)


            bannerView!!.setCustomData(customData)
            // allow to stopAutoRefresh immediately
            bannerView!!.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
            // stop refresh by default
            bannerView!!.stopAutoRefresh()
            bannerView!!.setListener(object : MaxAdViewAdListener {
                override fun onAdLoaded(ad: MaxAd) {
                    // getAndSet clears the slot, so repeated results cannot call the same callback
                    // twice.
                    loadCallback.getAndSet(null)?.invoke(MaxBannerSlot(ad), null)
                }

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    // The MAX error code and message are folded into the exception text.
                    loadCallback.getAndSet(null)?.invoke(null, Exception("code=${error.code},msg=${error.message}"))
                }

                // Click, expand, collapse, display and hide events are only logged; revenue goes
                // through setRevenueListener below.
                override fun onAdClicked(ad: MaxAd) {
                    Napier.i { "MaxBanner onAdClicked" }
                }

                override fun onAdCollapsed(ad: MaxAd) {
                    Napier.i { "MaxBanner onAdCollapsed" }
                }

                override fun onAdDisplayed(ad: MaxAd) {
                    Napier.i { "MaxBanner onAdDisplayed" }
                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    Napier.i { "MaxBanner onAdDisplayFailed,code=${error.code},msg=${error.message}" }
                }

                override fun onAdExpanded(ad: MaxAd) {
                    Napier.i { "MaxBanner onAdExpanded" }
                }

                override fun onAdHidden(ad: MaxAd) {
                    Napier.i { "MaxBanner onAdHidden" }
                }
            })
            bannerView!!.setRevenueListener {
                reportRevenue(it)
            }
        }
        // Stored before loadAd, because a result that finds no stored callback is dropped.
        loadCallback.value = fn
        // Load the ad
        bannerView!!.loadAd()
    }

    override fun show(pad: AdSlot, position: AdContext.Position) {
        // bannerView is read with !!, so this needs an earlier requestLoad; the same view is added
        // whatever slot is passed.
        DefaultBannerContainer.INSTANCE.addAdView(bannerView!!, position = position)
    }
}
