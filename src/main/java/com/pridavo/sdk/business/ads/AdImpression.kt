/*
 * Read-only view of one impression: LoaderAdImpression fills platform, adUnitName and currency
 * from its loader, and MaxAdImpression the rest from a MaxAd.
 */
package com.pridavo.sdk.business.ads

/**
 * One paid impression as the analytics see it: the ad platform ("max"), the ad unit id, the network
 * that filled it, its placement, and the value (revenue scaled to eCPM) with precision and currency.
 */
interface AdImpression {
  val platform: String

  val adUnitName: String

  val source: String

  val placement: String

  val value: Double

  val precision: String?

  val currency: String
}
