/*
 * Tracks one showing of an ad: it sends view, click, revenue, reward and close analytics, and
 * settles the caller's callback kept in the shared showingAds map under the ad's id. Close, the
 * 180-second timeout and show failure each remove that entry before calling back, so only the
 * first of them to run finds a callback. Reward and display set the entry's flag, which stops the
 * timeout from firing. scheduleClose, scheduleReward, reportShowError and reportDisplayed hand
 * their state changes to the main thread through Dispatcher.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.CounterStore
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.logger.ClassLogger
import com.pridavo.sdk.common.util.now
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class AdShowTracker(val logger: ClassLogger, val showingAds: MutableMap<String, BaseAdController.ShowingAdState>, val platform: AdLoader, val ad: AdInfo, val pname: String) {
    fun reportRevenue(pad: LoaderAdImpression) {
        AdAnalytics.trackRevenue(ad, pad, pname)
    }

    /**
     * Set only by onRewarded; close reads it for the "got" field and, for type "6", to choose
     * success or reward failure.
     */
    private var rewarded = false

    /**
     * 激励回调
     */
    fun onRewarded() {
        logger.log { "onReward-$platform" }
        rewarded = true
        // A true flag tells the check in startTimeout that the show progressed, so it no longer
        // fails the callback.
        if (showingAds.containsKey(ad.id)) {
            showingAds[ad.id]?.flag = true
        }
    }

    /**
     * Last impression reported as displayed; close reads its source and placement, sending nulls
     * if no display was reported.
     */
    var displayedImpression: LoaderAdImpression? = null
    private fun markDisplayed(pad: LoaderAdImpression) {
        displayedImpression = pad
        if (showingAds.containsKey(ad.id)) {
            showingAds[ad.id]?.flag = true
        }
    }

    /**
     * 播放结束一次广告
     */
    fun close() {
        logger.log { "onClose-$platform" }
        AdAnalytics.trackEvent(
            "play", ad, platform.adName, platform.networkName, mutableMapOf(
                "pname" to pname,
                "runion" to displayedImpression?.source,
                "rcode" to displayedImpression?.placement,
                "spent" to (now() - startTime).toString(),
                "got" to if (rewarded) "1" else "0",
            )
        )
        // Removing the entry consumes the callback, so a later timeout or show failure for this id
        // finds nothing to invoke.
        val callback = showingAds.remove(ad.id)
        val cb = callback?.cb
        logger.log { "onClose- cb cb=$cb" }
        if (cb != null) {
            logger.log { "onClose- cb1 cb=$cb" }
            // Type "6" succeeds only if onRewarded ran before close: closing without it calls cb
            // with 0 and AdRewardFail. Other types report success on any close.
            if (ad.name == "6") {
                logger.log { "onClose- cb2 cb=$cb" }
                if (rewarded) {
                    logger.log { "onClose- cb3 cb=$cb" }
                    cb(
                        1,
                        AppConfigLoader.getLocalizedText(ResultCode.Success),
                        ""
                    )
                    // The reward counter is bumped after the callback and only on the rewarded
                    // path.
                    CounterStore.getInstance().incrementRewards()
                } else {
                    logger.log { "onClose- cb4 cb=$cb" }
                    cb(
                        0,
                        AppConfigLoader.getLocalizedText(ResultCode.AdRewardFail),
                        ""
                    )
                }
            } else {
                logger.log { "onClose- cb5 cb=$cb" }
                cb(
                    1,
                    AppConfigLoader.getLocalizedText(ResultCode.Success),
                    ""
                )
            }
        } else {
            // Reached when the entry was already removed by timeout, show failure or an earlier
            // close, or was never registered.
            ErrorReporter.reportException(Exception("Ad Close err callback is null ad.id=${ad.id}"))
        }
    }

    /**
     * Captured when the tracker is built, so "spent" in close is now() minus this value.
     */
    val startTime = now()

    fun scheduleClose() {
        Dispatcher.runOnMainThread { close() }
    }

    fun scheduleReward() {
        Dispatcher.runOnMainThread { onRewarded() }
    }

    fun startTimeout() {
        // After 180 seconds, an entry that still exists with flag false counts as a stuck show: an
        // error event is tracked and its callback gets 0 and Timeout. A missing entry or a true
        // flag skips all of this.
        Dispatcher.postMainDelayed(180.0.toDuration(DurationUnit.SECONDS)) {
            if (showingAds[ad.id]?.flag == false) {
                AdAnalytics.trackEvent(
                    "error", ad, platform.adName, platform.networkName, mutableMapOf(
                        "msg" to "show timeout,180"
                    )
                )
                val callback = showingAds.remove(ad.id)
                val cb = callback?.cb
                cb?.invoke(
                    0,
                    AppConfigLoader.getLocalizedText(ResultCode.Timeout),
                    ""
                )
            }
        }
    }

    /**
     * Does nothing if the entry was already settled; otherwise the callback gets 0 and AdFail.
     */
    fun onShowFail() {
        val callback = showingAds.remove(ad.id)
        val cb = callback?.cb
        cb?.invoke(
            0,
            AppConfigLoader.getLocalizedText(ResultCode.AdFail),
            ""
        )
    }

    fun reportShowError(throwable: Throwable) {
        logger.log { "onShowFail,$platform,error=${throwable.message}" }
        AdAnalytics.trackEvent(
            "error", ad, platform.adName, platform.networkName, mutableMapOf(
                "msg" to "show fail," + throwable.message,
                "event" to "view"
            )
        )
        // The error is tracked on the calling thread, while the callback is settled on the main
        // thread.
        Dispatcher.runOnMainThread(::onShowFail)
    }

    fun reportDisplayed(pad: LoaderAdImpression) {
        logger.log { "onShow,$platform" }
        val parameters = mutableMapOf<String, String?>(
            "pname" to pname,
            "runion" to pad.source,
            "rcode" to pad.placement
        )
        val login = SdkCore.loginState
        // Display name, avatar and email are added only when a uid exists.
        if (login.hasUid()) {
            parameters["rid"] = login.getDisplayName()
            parameters["rnm"] = login.getAvatarUrl()
            parameters["sid"] = login.getEmail()
        }
        AdAnalytics.trackEvent("view", ad, platform.adName, platform.networkName, parameters)
        // The view event is sent first; the flag and displayedImpression change later, on the main
        // thread.
        Dispatcher.runOnMainThread{
            markDisplayed(pad)
        }

    }

    fun reportClick(pad: LoaderAdImpression) {
        AdAnalytics.trackClick(ad, pad, pname)
    }
}
