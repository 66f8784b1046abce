/*
 * Configures the rewarded ad controller as type "6" with its preload and show event ids. Its
 * platforms getter rebuilds the list on each access from every platform whose rewardProvider is
 * not null.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.common.event.CallbackHandler
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventObserver
import com.pridavo.sdk.common.event.HandlerProvider
import com.pridavo.sdk.common.event.ReceiverHandler

class RewardAdModule : BaseAdController("6", EventType.AdRewardPreload.ordinal, EventType.AdRewardShow.ordinal),
    HandlerProvider {
    /**
     * No event sources are supplied; work arrives only through the handlers below.
     */
    override fun getSources(): List<EventObserver<*>> =
        emptyList<EventObserver<*>>()

    /**
     * 激励广告可以由任意一个渠道播放
     */
    override val platforms: List<AdLoader>
        get() = AdPlatforms.platforms.mapNotNull { it.rewardProvider }

    override fun attachQueue(queue: EventBus) {}

    /**
     * Preload is also bound to the Init event, while show is bound only to its own event.
     */
    override fun getHandlers(): List<EventHandler<*, *>> =
        listOf(
            CallbackHandler(EventType.AdRewardPreload.ordinal, ::preload).withEvents(EventType.Init.ordinal),
            ReceiverHandler(EventType.AdRewardShow.ordinal, ::show),
        )

}
