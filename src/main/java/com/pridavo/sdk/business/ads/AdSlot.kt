package com.pridavo.sdk.business.ads

abstract class AdSlot(val platform: AdPlatform) {
  val platformName: String
    get() = platform.name

  abstract val networkTag: String

  abstract val ecpm: Double

  open fun onFirstName(bidPrice: Double, firstName: String) {}

  open fun onSecondName(bidPrice: Double, secondName: String) {}


  abstract fun isExpired(delta: Long): Boolean

  /**
   * By default a slot becomes loadable again exactly when it expires.
   */
  open fun isLoadable(delta: Long): Boolean = isExpired(delta)
}
