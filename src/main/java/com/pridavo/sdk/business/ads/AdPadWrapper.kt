package com.pridavo.sdk.business.ads

abstract class AdPadWrapper(val platform: AdLoader) : RewardResult {
  override val adName: String get() = platform.adName

  override val networkName: String get() = platform.networkName

   /**
    * Every wrapped result reports its currency as USD.
    */
   override val currency: String get() = "USD"
}
