package com.pridavo.sdk.business.ads.max

import com.applovin.mediation.MaxAd
import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.AdPadWrapper

class MaxAdWrapper(platform: AdLoader, private val maxAd: MaxAd) : AdPadWrapper(platform) {


    override fun getRevenue() = maxAd.revenue*1000

    override fun getNetworkName2() = maxAd.networkName

    override fun getRevenuePrecision() = maxAd.revenuePrecision

    override fun getPlacement() = maxAd.networkPlacement

}
