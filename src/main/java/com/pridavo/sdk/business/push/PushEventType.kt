/*
 * Values for PushEventDispatcher.dispatch. reportLoginType sends only Reg and Login.
 */
package com.pridavo.sdk.business.push

/**
 * The events PushEventDispatcher hands to its listeners.
 */
enum class PushEventType {
    Reg,
    Login,
    AdRevenue,
    AdClick
}
