/*
 * Starts the Remote Config fetch at launch. A one-shot bus listener is registered first, and the
 * fetch's completion listener is given its id. The single event that follows loads the API domain
 * whatever status it carries.
 */
package com.pridavo.sdk.business.init

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pridavo.sdk.common.event.GlobalEventHub

/**
 * Firebase Remote Config at start.
 */
internal object FirebaseRemoteConfigInit {

    /**
     * Fetches and activates Remote Config, then applies its API domain. Any outcome applies the
     * values active then, so a failed fetch keeps those of an earlier run. Main thread only, as
     * it registers on the bus.
     */
    fun init() {
        val eventId = GlobalEventHub.bus.observeTimes<RemoteConfigResult>(1) { _, _, _ ->
            RemoteConfigLoader.loadApiDomain { SdkInitializer.getRemoteConfigString(it) }
        }
        FirebaseRemoteConfig.getInstance().fetch()
            .addOnCompleteListener(SdkInitializer.RemoteConfigFetchListener(eventId))
    }
}
