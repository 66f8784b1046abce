/*
 * Loads and shows one type of ad across several loaders. preload starts a load on every loader,
 * waits until each fast-loading loader finishes or the timeout fires, then either keeps the ad in
 * cachedAd or returns it with the loaders as LoadData. show posts a request on preloadEventId with
 * showing set, picks the highest-ecpm loaded ad from the returned LoadData, and hands it to that
 * ad's platform. The cachedAd and showingAds state is shared between these paths, and an entry
 * goes into showingAds before the platform's show is called.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.BusinessHelper
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.SdkMetaData
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.logger.ClassLogger
import io.github.aakira.napier.Napier
import com.pridavo.sdk.common.util.formatDecimal
import com.pridavo.sdk.common.util.now
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Subclasses supply the loaders in platforms and may override interceptShow or show.
 */
abstract class BaseAdController(
    val adType: String,
    val preloadEventId: Int,
    val showEventId: Int
) {
    val logger = ClassLogger(this::class)
    /**
     * Set only by a preload with showing false that finds a valid ad. A later preload with showing
     * true clears it when it uses it.
     */
    var cachedAd: AdInfo? = null
    /**
     * Keyed by AdInfo id. It is also handed to each AdShowTracker, so entries can change outside
     * this class.
     */
    val showingAds: MutableMap<String, ShowingAdState> = mutableMapOf()

    abstract val platforms: List<AdLoader>

    /**
     * Built in show with flag false, holding the caller's result callback for that ad.
     */
    data class ShowingAdState(
        val cb: (code: Int, dict: String, unitId: String) -> Unit,
        var flag: Boolean
    )

    /**
     * Returning true ends show quietly, and show itself invokes no callback for that request.
     */
    open fun interceptShow(ad: AdInfo, options: AdCallbackHolder): Boolean = false

    /**
     * True when at least one loader reports a valid loaded ad at a single shared timestamp.
     */
    fun hasAvailablePlatform(platforms: List<AdLoader>): Boolean {
        val now = now()
        return platforms.any { it.isLoadedValid(now) }
    }

    fun preload(callbackId: Int, showing: Boolean, context: EventHandlerContext) {
        logger.debug { messagePreloadShowing(showing) }
        // While the screen is recording, preload reports success without loading anything.
        if (SdkMetaData.recordingScreen) {
            logger.debug { messageCallPreloadScreen() }
            GlobalEventHub.postCallback(callbackId, 1, ResultCode.Success.ordinal, "")
            return
        }
        val platforms = platforms
        var adData = cachedAd
        // The cached ad is reused only while some loader still holds a valid load; otherwise a
        // fresh load starts.
        if (adData != null && hasAvailablePlatform(platforms)) {
            if (showing) {
                cachedAd = null
                val associate = LoadData(adData, platforms)
                GlobalEventHub.postCallback(callbackId, 1, ResultCode.Success.ordinal, associate)
            } else {
                GlobalEventHub.postCallback(callbackId, 1, ResultCode.Success.ordinal, "")
            }
        } else {
            // A fresh AdInfo is created for each new load.
            adData = AdInfo(adType)
            AdAnalytics.trackEvent("request", adData, null, null, mutableMapOf())
            // Names of the fast-loading loaders whose result is awaited; the others load without
            // holding up the decision.
            val waitFor = platforms.filter { it.fastLoad }.mapTo(mutableSetOf()) { it.adName }
            // Read once, so the error message and the timer both use the same value.
            val timeout = SdkCore.timeoutSeconds.value
            // Called once per finished fast-loading platform; type 2 means the load timed out.
            // With no fast-loading platform to await, the first call of any kind decides.
            var decided = false
            val onFinished: (String, Int) -> Unit = { adName, type ->
                if (!decided) {
                    // A timeout empties the wait set so the decision is forced. For example, with
                    // fast loaders A and B: A finishes and leaves {B}; then the timer fires, the
                    // set is cleared, and the result is decided without B.
                    if (type == 2) {
                        waitFor.clear()
                    } else {
                        waitFor.remove(adName)
                    }
                    if (waitFor.isEmpty()) {
                        decided = true
                        if (hasAvailablePlatform(platforms)) {
                            AdAnalytics.trackEvent("stuff", adData, null, null, mutableMapOf())
                            if (showing) {
                                val associate = LoadData(adData, platforms)
                                GlobalEventHub.postCallback(callbackId, 1, ResultCode.Success.ordinal, associate)
                            } else {
                                cachedAd = adData
                                GlobalEventHub.postCallback(callbackId, 1, ResultCode.Success.ordinal, "")
                            }
                        } else {
                            // The error event is recorded only when the timeout, not a finished
                            // load, ends the wait with nothing valid.
                            if (type == 2) {
                                AdAnalytics.trackEvent(
                                    "error",
                                    adData,
                                    null,
                                    null,
                                    mutableMapOf("msg" to "load timeout,$timeout", "event" to "stuff")
                                )
                            }
                            GlobalEventHub.postCallback(callbackId, 0, ResultCode.AdFail.ordinal)
                        }
                    }
                }
            }
            // All loaders share one start timestamp.
            val now = now()
            for (platform in platforms) {
                platform.loadAd(now, adData, onFinished)
            }
            // The timer always fires, but it does nothing once a result has already been decided.
            Dispatcher.postMainDelayed(timeout.toDuration(DurationUnit.SECONDS)) { onFinished("", 2) }
        }
    }

    /**
     * Collects every valid loaded ad from the given loaders, ranks them by ecpm, reports the
     * auction outcome to each one, and returns the top ad.
     */
    fun pickBestAd(platforms: List<AdLoader>): LoadedAd? {
        var validPlatforms = ArrayList<LoadedAd>()
        val currentTime = now()
        for (platform in platforms) {
            platform.collectLoaded(currentTime, validPlatforms)
        }
        when {
            // An empty list yields null. A single ad is returned as is, and neither onBidWin nor
            // onBidLoss is called on it.
            validPlatforms.size <= 1 -> return validPlatforms.firstOrNull()
            // Sorted highest ecpm first by EcpmComparator.
            validPlatforms.size > 1 -> validPlatforms.sortWith(EcpmComparator())
        }
        val bestAd = validPlatforms[0]
        // The winner learns the runner-up's price, every other ad the winning price
        validPlatforms[1].let { secondAd ->
            validPlatforms.forEachIndexed { index, it ->
                if (index == 0) {
                    it.onBidWin(secondAd.ecpm, secondAd.networkTag)
                } else {
                    it.onBidLoss(bestAd.ecpm, bestAd.networkTag)
                }
            }
        }
        return validPlatforms[0]
    }

    /**
     * The flow is asynchronous: every outcome reaches the caller through options.callBack, except
     * an intercepted show.
     */
    open fun show(callbackId: Int, options: AdCallbackHolder, context: EventHandlerContext) {
        logger.debug { messageShowName(options) }
        if (SdkMetaData.recordingScreen) {
            logger.debug { messageOnShowScreen() }
            options.callBack(1, AppConfigLoader.getLocalizedText(ResultCode.Success), "")
            return
        }
        // The loading dialog is shown only when it is not skipped, and it is dismissed under the
        // same condition once the result returns.
        if (!options.skipLoading) {
            BusinessHelper.showDialog()
        }
        GlobalEventHub.postRequest(
            preloadEventId,
            true
        ) { type: Int, _: String, loadData: LoadData? ->
            if (!options.skipLoading) {
                BusinessHelper.dismissDialogOnMain()
            }
            // Any type other than 1 counts as a load failure.
            if (type != 1) {
                options.callBack(0, AppConfigLoader.getLocalizedText(ResultCode.AdFail), "")
                return@postRequest
            }
            if (loadData == null) {
                Napier.e { messageDataNull() }
                ErrorReporter.reportException(Exception("ad data is null"))
                options.callBack(0, AppConfigLoader.getLocalizedText(ResultCode.AdFail), "")
                return@postRequest
            }
            val ad = loadData.ad
            if (interceptShow(ad, options)) {
                logger.warn { messageOnShowInterceptPreload() }
                return@postRequest
            }
            var adPad = pickBestAd(loadData.platforms)
            if (adPad == null) {
                logger.info { messageOnShowNoAd() }
                options.callBack(0, AppConfigLoader.getLocalizedText(ResultCode.AdFail), "")
                return@postRequest
            }
            logger.debug { messageShowStart(adPad) }
            AdAnalytics.trackEvent(
                "show",
                ad,
                adPad.adTypeName,
                adPad.adPlatform.networkName,
                mutableMapOf("ecpm" to formatDecimal(adPad.ecpm, 4), "network" to adPad.networkTag)
            )
            val showTracker = AdShowTracker(
                logger,
                showingAds,
                adPad.adPlatform,
                ad,
                options.pname
            )
            // Registered before the platform's show so the tracker can find the state by ad id.
            showingAds[ad.id] = ShowingAdState(options.callBack, false)
            adPad.adPlatform.show(ad, adPad, showTracker)
            // The tracker's timeout starts only after the platform's show call has returned.
            showTracker.startTimeout()
        }
    }

    private fun messageCallPreloadScreen(): String {
        return "callPreload,screen"
    }

    private fun messagePreloadShowing(showing: Boolean): String {
        return "callPreload,showing=$showing"
    }

    private fun messageShowName(options: AdCallbackHolder): String {
        return "onShow,pname=${options.pname}"
    }

    private fun messageOnShowInterceptPreload(): String {
        return "onShow,interceptOnShowPreload"
    }

    private fun messageOnShowNoAd(): String {
        return "onShow,no ad"
    }

    private fun messageDataNull(): String {
        return "data is null"
    }

    private fun messageOnShowScreen(): String {
        return "onShow,screen"
    }

    private fun messageShowStart(adPad: LoadedAd): String {
        return "onShow,start,${adPad.adPlatform},ecpm=${adPad.ecpm},network=${adPad.networkTag}"
    }

    /**
     * Descending by ecpm; for example, 2.5 sorts before 1.0.
     */
    class EcpmComparator : Comparator<LoadedAd> {
        override fun compare(o1: LoadedAd, o2: LoadedAd): Int {
            return o2.ecpm.compareTo(o1.ecpm)
        }
    }

    /**
     * The ad plus the loaders to pick from, passed as the preload result when showing is true.
     */
    data class LoadData(val ad: AdInfo, val platforms: List<AdLoader>)
}
