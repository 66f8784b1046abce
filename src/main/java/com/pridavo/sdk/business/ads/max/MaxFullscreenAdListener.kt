/*
 * Bridges MAX fullscreen ad events to the SDK's load callback and show tracker, and both the
 * app-open and interstitial providers use it. A provider stores a load callback or an
 * AdShowTracker in the atomic slots before calling loadAd or showAd. Load results take the
 * callback out with getAndSet, so it runs at most once, and a success is wrapped as a MaxLoadedAd
 * with the provider's readiness check. Click, display and revenue events read the tracker without
 * clearing it. A display failure or a hide removes it, so later events from that show find
 * nothing.
 */
package com.pridavo.sdk.business.ads.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.LoadedAd
import com.pridavo.sdk.business.ads.AdShowTracker
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.atomic

open class MaxFullscreenAdListener(
    val handler: AdLoader,
    val isReady: () -> Boolean
) :
    MaxAdListener, MaxAdRevenueListener {
    /**
     * Null means no load is waiting, so a result that arrives then is only logged.
     */
    val loadCallback = atomic<((LoadedAd?, Throwable?) -> Unit)?>(null)
    val displayCallback = atomic<AdShowTracker?>(null)

    override fun onAdClicked(ad: MaxAd) {
        Napier.i(message = ::logAdClicked)
        // Each event wraps the MaxAd in a fresh MaxAdImpression tied to handler.
        displayCallback.value?.reportClick(MaxAdImpression(handler, ad))
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        Napier.i(message = ::logAdDisplayFailed)
        displayCallback.getAndSet(null)?.apply {
            reportShowError(Exception("code=${error.code},msg=${error.message}"))
        }
    }

    override fun onAdDisplayed(ad: MaxAd) {
        Napier.i(message = ::logAdDisplayed)
        displayCallback.value?.reportDisplayed(MaxAdImpression(handler, ad))
    }

    override fun onAdHidden(ad: MaxAd) {
        Napier.i(message = ::logAdHidden)
        // A hide ends the show: the tracker is removed and told to schedule its close.
        displayCallback.getAndSet(null)?.scheduleClose()
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        Napier.i(message = ::logAdLoadFailed)
        loadCallback.getAndSet(null)?.invoke(null, Exception("code=${error.code},msg=${error.message}"))
    }

    override fun onAdLoaded(ad: MaxAd) {
        Napier.i(message = ::logAdLoaded)
        loadCallback.getAndSet(null)?.invoke(MaxLoadedAd(handler, ad, isReady), null)
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        // Revenue is reported only while a show tracker is set; revenue that arrives after a hide
        // or a failure is dropped.
        displayCallback.value?.reportRevenue(MaxAdImpression(handler, ad))
    }

    private fun logAdClicked() = "MaxAdListener onAdClicked"

    private fun logAdDisplayFailed() = "MaxAdListener onAdDisplayFailed"

    private fun logAdDisplayed() = "MaxAdListener onAdDisplayed"

    private fun logAdHidden() = "MaxAdListener onAdHidden"

    private fun logAdLoadFailed() = "MaxAdListener onAdLoaded"

    private fun logAdLoaded() = "MaxAdListener onAdLoaded"

}
