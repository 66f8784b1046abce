/*
 * Contract for a loaded ad: ecpm ranks it against other loaded ads, the bid hooks do nothing
 * unless overridden, and expiry is judged against a time the caller passes in.
 */
package com.pridavo.sdk.business.ads

interface LoadedAd {
  val ecpm: Double

  val adPlatform: AdLoader

  /**
   * Both names fall back to the loader's adName.
   */
  val networkTag: String get() = adPlatform.adName

  val adTypeName: String get() = adPlatform.adName

  fun onBidWin(secondPrice: Double, secondNetwork: String) {}

  fun onBidLoss(winningPrice: Double, winningNetwork: String) {}

  fun isExpired(delta: Long): Boolean

  /**
   * By default an ad becomes loadable again exactly when it expires.
   */
  fun isLoadable(delta: Long): Boolean = isExpired(delta)
}
