package com.pridavo.sdk.business.ads

interface LoadedAd {
  val ecpm: Double

  val adPlatform: AdLoader

  /**
   * Both names fall back to the loader's adName.
   */
  val networkTag: String get() = adPlatform.adName

  val adTypeName: String get() = adPlatform.adName

  fun onFirstName(bidPrice: Double, firstName: String) {}

  fun onSecondName(bidPrice: Double, secondName: String) {}

  fun isExpired(delta: Long): Boolean

  /**
   * By default an ad becomes loadable again exactly when it expires.
   */
  fun isLoadable(delta: Long): Boolean = isExpired(delta)
}
