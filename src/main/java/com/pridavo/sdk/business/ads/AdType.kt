package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.init.ManagedSdkInitializer
import com.pridavo.sdk.common.SdkConfig

abstract class AdType(){
    abstract val platform: AdPlatform
  open val typeKey: String = SdkConfig.channel
  open val custom: Boolean = false

  abstract fun createLoader(): AdLoader?

  abstract fun createFallbackLoader(): AdLoader

  open fun configure(configGet: (String) -> String) {}

  fun isAdEnabled(): Boolean {
    // Custom types are on unless "ad_<typeKey>_disable" is "1". All other types are off unless
    // "ad_<typeKey>_enable" is "1".
    return if (custom) {
      ManagedSdkInitializer.analyticsBridge.getConfig("ad_${typeKey}_disable") != "1"
    } else {
      ManagedSdkInitializer.analyticsBridge.getConfig("ad_${typeKey}_enable") == "1"
    }
  }

  abstract fun reportState(code: Int)
}
