package com.pridavo.sdk

import com.pridavo.sdk.business.ads.AdEventModule
import com.pridavo.sdk.business.ads.AppOpenAdHandler
import com.pridavo.sdk.business.ads.InterAdEvents
import com.pridavo.sdk.business.ads.RewardAdModule
import com.pridavo.sdk.business.charge.ChargeManager
import com.pridavo.sdk.business.init.InitModule
import com.pridavo.sdk.business.login1.LoginManager
import com.pridavo.sdk.business.push.PushEventRecorder
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.logger.SdkAntilog
import com.pridavo.sdk.common.logger.SdkLogger

/**
 * The logger is installed first so that the log call after the managers are attached goes through
 * it; all business managers and the default listeners share the global bus.
 */
private fun mainSDKInit() {
    SdkLogger.antilog = SdkAntilog()
    GlobalEventHub.getBus().attachManagers(
        InitModule(),
        LoginManager.instanceLazy.value,
        ChargeManager(),
        AdEventModule(),
        RewardAdModule(),
        InterAdEvents(), AppOpenAdHandler(),
        PushEventRecorder(),
        *DefaultEventListeners.createListeners()
    )
    SdkLogger.info {
        "${Stardust_SDK::class.simpleName}::mainSDKInit"
    }
}
