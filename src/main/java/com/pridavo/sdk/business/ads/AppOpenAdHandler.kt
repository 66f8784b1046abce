/*
 * getHandlers connects this controller to the bus: preload answers AdAppOpenPreload and is also
 * tied to Init, show receives AdAppOpenShow, and stop receives AdAppOpenStop. The stopped flag
 * links them, set by stop and read by interceptShow.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.common.event.CallbackHandler
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.HandlerProvider
import com.pridavo.sdk.common.event.ReceiverHandler

/**
 * App-open ads, type "1", on the app-open loader. A stop cancels the show still waiting for its ad:
 * once the ad is ready, that show answers AdAppOpenStop instead of showing it. The ad stays loaded
 * for the next start, which clears the stop.
 */
class AppOpenAdHandler : BaseAdController("1", EventType.AdAppOpenPreload.ordinal, EventType.AdAppOpenShow.ordinal),
    HandlerProvider {
    /**
     * Cleared at the start of each show and set by stop, so a stop affects only the show already
     * under way.
     */
    private var stopped = false

    override val platforms: List<AdLoader>
        get() = listOf(AdPlatforms.INSTANCE.appOpenLoader)

    override fun show(callbackId: Int, options: AdCallbackHolder, context: EventHandlerContext) {
        // Reset before super.show, so a stop that arrived before this show does not cancel it.
        stopped = false
        super.show(callbackId, options, context)
    }

    override fun interceptShow(ad: AdInfo, options: AdCallbackHolder): Boolean {
        if (!stopped) return false
        // Code 0 with the localized AdAppOpenStop text and empty data; returning true tells the
        // caller the show was handled here.
        options.callBack(0, AppConfigLoader.getLocalizedText(ResultCode.AdAppOpenStop), "")
        return true
    }

    fun stop(eventId: Int, data: Any?, context: EventHandlerContext) {
        logger.debug { "onStop" }
        stopped = true
    }

    override fun getHandlers(): List<EventHandler<*, *>> =
        listOf(
            CallbackHandler(EventType.AdAppOpenPreload.ordinal, ::preload).withEvents(EventType.Init.ordinal),
            ReceiverHandler(EventType.AdAppOpenShow.ordinal, ::show),
            ReceiverHandler(EventType.AdAppOpenStop.ordinal, ::stop),
        )
}
