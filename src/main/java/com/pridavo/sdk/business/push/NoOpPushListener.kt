/*
 * Implements every push callback as a no-op, so any event handed to it is dropped; the static
 * initialize also does nothing.
 */
package com.pridavo.sdk.business.push

/**
 * 空实现的推送监听器。
 */
class NoOpPushListener : PushEventListener {
    companion object {
        @JvmStatic
        fun initialize() {
        }
    }

    override fun onAdRevenue(map: Map<PushEventKey, Any?>) {
    }

    override fun onRegistration(map: Map<PushEventKey, Any?>) {
    }

    override fun onLogin(map: Map<PushEventKey, Any?>) {
    }

    override fun onAdClick(map: Map<PushEventKey, Any?>) {
    }
}
