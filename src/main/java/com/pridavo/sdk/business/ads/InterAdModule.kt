/*
 * Interstitial ads, type "3", run through BaseAdController with AdInterPreload and AdInterShow as
 * their events; the module reaches the bus only through getHandlers, since attachQueue does
 * nothing and getSources lists no observers.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.common.event.CallbackHandler
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventObserver
import com.pridavo.sdk.common.event.HandlerProvider
import com.pridavo.sdk.common.event.ReceiverHandler

class InterAdModule : BaseAdController(
  "3", EventType.AdInterPreload.ordinal, EventType.AdInterShow.ordinal
), HandlerProvider {
  override fun attachQueue(queue: EventBus) {
  }

  override fun getSources(): List<EventObserver<*>> {
      return listOf()
    }

  override val platforms: List<AdLoader>
    get() {
      // Rebuilt on every read. Ad types whose createLoader returns null are left out.
      return AdPlatforms.platforms.mapNotNull {
        it.createLoader()
      }
    }

  /**
   * Shows come only from AdInterShow, through a receiver rather than a callback, and are not tied
   * to Init.
   */
  override fun getHandlers(): List<EventHandler<*, *>> {
      // The preload callback is also tied to the Init event, not only to AdInterPreload.
      return listOf(
        CallbackHandler(
          EventType.AdInterPreload.ordinal,
          ::preload
        ).withEvents(EventType.Init.ordinal),
        ReceiverHandler(EventType.AdInterShow.ordinal, ::show)
      )
    }
}
