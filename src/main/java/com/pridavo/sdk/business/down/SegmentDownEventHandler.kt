/*
 * Applies "seg" payloads as a user property and returns false, so each payload is finalized inside
 * the scheduled commit.
 */
package com.pridavo.sdk.business.down

import com.pridavo.sdk.business.init.ManagedSdkInitializer

internal class SegmentDownEventHandler : DownEventHandler("seg") {
    override fun accepts(data: String): Boolean {
        ManagedSdkInitializer.setUserProperty(
            "seg",
            data
        )
        return false
    }
}
