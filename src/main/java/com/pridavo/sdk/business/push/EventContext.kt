/*
 * Copies the entries into a fresh map before logging, so {a=1, b=null} reaches
 * AppsFlyerTracker.logEvent as {a=1} and the caller's map is left as it was.
 */
package com.pridavo.sdk.business.push

/**
 * Where PushEventRecorder hands customer events ("af_" names of pushEvent): they are logged to
 * AppsFlyer under their own name. Null values are left out.
 */
class EventContext {
    fun onCustomerEvent(event: String, data: Map<String, Any?>) {
        val params = mutableMapOf<String, Any>()
        data.forEach { (k, v) -> if (v != null) params[k] = v }
        AppsFlyerTracker.logEvent(event, params)
    }
}
