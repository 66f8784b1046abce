/*
 * Declares the hooks a payment platform implements; every member has a default, so implementers
 * override only what they support.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.Stardust_ChargeOptions

interface PlatformCharger {
    fun isSupported(): Boolean = false
    fun getPlatformName(): String? = null

    fun createPayParams(product: PlatformProduct?, options: Stardust_ChargeOptions): Map<String, String>? = null
    fun onStatusChanged(status: Int) {}
    fun onError(message: String?) {}
}
