/*
 * Base for the banner event handlers: subclasses supply platforms, and load and show each take one
 * timestamp at entry and pass it to every platform, so all of them judge their slots against the
 * same moment.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.logger.ClassLogger
import com.pridavo.sdk.common.util.now

/**
 * Banner ads on the banner platforms: init starts a load on each, show places the best loaded
 * banner (highest ecpm) at the top or bottom, hide takes it off the screen. The shown slot stays
 * held, so a later show places it again until it expires. A show that finds no banner starts a
 * load for the next show.
 */
abstract class BannerAdController {
    val logger = ClassLogger(this::class)

    abstract val platforms: List<AdPlatform>

    class BannerAdRequest(val pname: String, val atBottom: Boolean)

    fun load(eventId: Int, data: Any?, context: EventHandlerContext) {
        val now = now()
        for (platform in platforms) {
            platform.startLoad(now)
        }
    }

    fun show(eventId: Int, request: BannerAdRequest, context: EventHandlerContext) {
        val now = now()
        val pads = mutableListOf<AdSlot>()
        for (platform in platforms) {
            // Each platform adds its usable slots to pads; an empty list afterwards means none had
            // one.
            platform.collectPad(now, pads)
        }
        // maxByOrNull keeps the first of equal ecpm values, so a tie goes to the platform earlier
        // in the list; of slots at 1.2 and 0.8 the 1.2 one is shown.
        val pad = pads.maxByOrNull { it.ecpm }
        if (pad == null) {
            logger.info { "showBanner,no ad,pname=${request.pname}" }
            for (platform in platforms) {
                platform.startLoad(now)
            }
            return
        }
        logger.debug { "showBanner,${pad.platform},ecpm=${pad.ecpm},network=${pad.networkTag}" }
        // Banner revenue is reported against this unit and placement.
        AdContext.currentAdUnit().value = AdInfo(AdIds.AD_TYPE_BANNER)
        AdContext.currentPlacement().value = request.pname
        // atBottom false places the banner along the top edge.
        pad.platform.show(pad, if (request.atBottom) AdContext.Position.BOTTOM else AdContext.Position.TOP)
    }

    fun hide(eventId: Int, data: Any?, context: EventHandlerContext) {
        DefaultBannerContainer.INSTANCE.removeAdView()
    }
}
