/*
 * Reads an impression from a MaxAd: value is revenue times 1000, so a revenue of 0.0025 gives 2.5,
 * and placement is the ad's network placement, not the one AdContext holds.
 */
package com.pridavo.sdk.business.ads.max

import com.applovin.mediation.MaxAd
import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.LoaderAdImpression

class MaxAdImpression(platform: AdLoader, private val maxAd: MaxAd) : LoaderAdImpression(platform) {


    override val value get() = maxAd.revenue*1000

    override val source: String get() = maxAd.networkName

    override val precision: String? get() = maxAd.revenuePrecision

    override val placement: String get() = maxAd.networkPlacement

}
