/*
 * Hooks the MAX rewarded-ad listener into the shared fullscreen listener and adds only reward
 * handling.
 */
package com.pridavo.sdk.business.ads.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.pridavo.sdk.business.ads.AdLoader

class MaxRewardListener(handler: AdLoader, isReady: () -> Boolean) : MaxFullscreenAdListener(handler, isReady), MaxRewardedAdListener {
    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        // Does nothing when no display callback is currently set.
        displayCallback.value?.scheduleReward()
    }
}
