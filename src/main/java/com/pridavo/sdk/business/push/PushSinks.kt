/*
 * Supplies AppsFlyerTracker as the only default push event listener.
 */
package com.pridavo.sdk.business.push

object PushSinks {

    fun requireData(data: String) {
        // No-op.
    }

    internal fun defaultSinks(): List<PushEventListener> {
        return listOf(AppsFlyerTracker())
    }
}
