/*
 * Wraps a MaxAd with its load time and a readiness probe; ecpm ranks it, and readiness together
 * with age decides expiry.
 */
package com.pridavo.sdk.business.ads.max

import com.applovin.mediation.MaxAd
import com.pridavo.sdk.business.ads.AdLoader
import com.pridavo.sdk.business.ads.LoadedAd
import com.pridavo.sdk.common.util.now

class MaxLoadedAd(private val platform: AdLoader, private val maxAd: MaxAd, private val isReady: () -> Boolean) : LoadedAd {
    private val createdTime = now()


    override fun onBidLoss(winningPrice: Double, winningNetwork: String) {
    }

    override fun onBidWin(secondPrice: Double, secondNetwork: String) {
    }

    override val adTypeName get() = adPlatform.adName

    override val adPlatform get() = platform

    fun getMaxAd() = maxAd

    override val ecpm: Double get() {
        // Only the three listed precisions count: revenue 0.002 with "exact" gives 2.0, while a
        // null or other precision gives 0.0.
        return when (maxAd.revenuePrecision ?: return 0.0) {
            "estimated", "exact", "publisher_defined" -> 1000 * maxAd.revenue
            else -> 0.0
        }
    }


    override val networkTag: String get() {
        return maxAd.networkName
    }

    override fun isLoadable(time: Long): Boolean {
        return isExpired(time)
    }

    override fun isExpired(time: Long): Boolean {
        if (!isReady()) {
            return true
        }
        // Valid while time is below createdTime + 1,200,000: with createdTime 0, time 1,199,999 is
        // still valid and 1,200,000 is expired.
        return createdTime + 1000 * 60 * 20 <= time
    }
}
