/*
 * Describes one ad type and builds its platform and loaders. isAdEnabled reads remote config keyed
 * by typeKey. Custom types are on unless ad_<key>_disable is "1"; other types are off unless
 * ad_<key>_enable is "1".
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.init.ManagedSdkInitializer
import com.pridavo.sdk.common.SdkConfig

abstract class AdType(){
    abstract fun createSdkPlatform(): AdPlatform
  open val typeKey: String = SdkConfig.CHANNEL
  open val custom: Boolean = false

  abstract fun createLoader(): AdLoader?

  abstract fun createFallbackLoader(): AdLoader

  abstract val rewardProvider: AdLoader?

  open fun initSdk(delay: Int) {}

  open fun configure(configGet: (String) -> String) {}

  fun isAdEnabled(): Boolean {
    return if (custom) {
      ManagedSdkInitializer.getRemoteConfigString("ad_${typeKey}_disable") != "1"
    } else {
      ManagedSdkInitializer.getRemoteConfigString("ad_${typeKey}_enable") == "1"
    }
  }

  open fun reportState(code: Int) {}
}
