package com.pridavo.sdk.business.ads.max

import com.applovin.mediation.MaxAd
import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.AdPad
import com.pridavo.sdk.common.util.now

class MaxAdInfo(private val platform: AdLoader, private val maxAd: MaxAd, private val isReady: () -> Boolean) : AdPad {
    private val createdTime = now()


    override fun reportSecondName(ecpm: Double, secondName: String) {
    }

    override fun reportFirstName(ecpm: Double, firstName: String) {
    }

    override fun getAdTypeName() = getAdPlatform().getAdName()

    override fun getAdPlatform() = platform

    fun getMaxAd() = maxAd

    override fun getEcpm(): Double {
        return when (maxAd.revenuePrecision ?: return 0.0) {
            "estimated", "exact", "publisher_defined" -> 1000 * maxAd.revenue
            else -> 0.0
        }
    }


    override fun getNetworkTag(): String {
        return maxAd.networkName
    }

    override fun checkExpired(time: Long): Boolean {
        return isExpired(time)
    }

    override fun isExpired(time: Long): Boolean {
        if (!isReady()) {
            return true
        }
        return createdTime + 1000 * 60 * 20 <= time
    }
}
