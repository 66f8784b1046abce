/*
 * Connects BannerAdController to the bus: getHandlers registers load, show and hide as receivers
 * of AdBannerInit, AdBannerShow and AdBannerHide, each with Init attached through withEvents.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.HandlerProvider
import com.pridavo.sdk.common.event.ReceiverHandler

/**
 * Handles the banner events. Like the preloads, they wait for Init.
 */
class BannerAdModule : BannerAdController(), HandlerProvider {
    /**
     * Built once: each platform keeps its banner view and the slot it loaded.
     */
    override val platforms: List<AdPlatform> = AdPlatforms.platforms.map { it.createSdkPlatform() }

    /**
     * show takes a BannerAdRequest, so AdBannerShow events must carry one as their data.
     */
    override fun getHandlers(): List<EventHandler<*, *>> =
        listOf(
            ReceiverHandler(EventType.AdBannerInit.ordinal, ::load).withEvents(EventType.Init.ordinal),
            ReceiverHandler(EventType.AdBannerShow.ordinal, ::show).withEvents(EventType.Init.ordinal),
            ReceiverHandler(EventType.AdBannerHide.ordinal, ::hide).withEvents(EventType.Init.ordinal),
        )
}
