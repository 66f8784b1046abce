/*
 * Fans each push event out to a fixed listener list, calling the callback that matches the event
 * type on every listener in list order. Each call is wrapped in runCatching, so one listener's
 * exception is logged with a per-type tag and the remaining listeners still run. dispatch never
 * rethrows, so callers see no failure from listeners.
 */
package com.pridavo.sdk.business.push

import io.github.aakira.napier.Napier

/**
 * 推送事件统一分发器：集中管理监听器并捕获异常。
 */
object PushEventDispatcher {
    /**
     * Built once when the object is first used; nothing here adds or removes listeners later.
     */
    private val listeners: List<PushEventListener> = listOf(
        AppsFlyerTracker(),
    )

    /**
     * 分发事件到所有监听器，并记录异常。
     */
    fun dispatch(event: PushEventType, map: Map<PushEventKey, Any?>) {
        // Event types map to the callbacks that log them: Reg goes to onRegistration
        // (af_complete_registration), Login to onLogin (af_login), AdRevenue to onAdRevenue
        // (af_ad_view), and AdClick to onAdClick (af_ad_click).
        when (event) {
            PushEventType.Reg -> listeners.forEach { listener ->
                runCatching { listener.onRegistration(map) }
                    .onFailure { Napier.e(it) { regErrorTag() } }
            }
            PushEventType.Login -> listeners.forEach { listener ->
                runCatching { listener.onLogin(map) }
                    .onFailure { Napier.e(it) { loginErrorTag() } }
            }
            PushEventType.AdRevenue -> listeners.forEach { listener ->
                runCatching { listener.onAdRevenue(map) }
                    .onFailure { Napier.e(it) { adRevenueErrorTag() } }
            }
            PushEventType.AdClick -> listeners.forEach { listener ->
                runCatching { listener.onAdClick(map) }
                    .onFailure { Napier.e(it) { adClickErrorTag() } }
            }
        }
    }

    private fun regErrorTag() = "pushReg_error"

    private fun loginErrorTag() = "pushLogin_error"

    private fun adRevenueErrorTag() = "pushAdRevenue_error"

    private fun adClickErrorTag() = "pushAdClick_error"
}
