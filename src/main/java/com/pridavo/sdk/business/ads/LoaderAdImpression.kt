/*
 * Base impression that reads platform and adUnitName from its loader's adName and networkName,
 * leaving the rest to subclasses.
 */
package com.pridavo.sdk.business.ads

abstract class LoaderAdImpression(val loader: AdLoader) : AdImpression {
  override val platform: String get() = loader.adName

  override val adUnitName: String get() = loader.networkName

   /**
    * Every wrapped result reports its currency as USD.
    */
   override val currency: String get() = "USD"
}
