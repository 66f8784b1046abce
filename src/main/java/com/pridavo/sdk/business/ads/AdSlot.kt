/*
 * Represents a loaded ad tied to the AdPlatform that produced it, with its price and expiry. By
 * default it becomes loadable again exactly when it expires.
 */
package com.pridavo.sdk.business.ads

abstract class AdSlot(val platform: AdPlatform) {
  val platformName: String
    get() = platform.name

  abstract val networkTag: String

  abstract val ecpm: Double

  open fun onBidWin(secondPrice: Double, secondNetwork: String) {}

  open fun onBidLoss(winningPrice: Double, winningNetwork: String) {}


  abstract fun isExpired(delta: Long): Boolean

  open fun isLoadable(delta: Long): Boolean = isExpired(delta)
}
