package com.pridavo.sdk.business

import com.pridavo.sdk.common.storage.MmkvStore

object StorageAccess {
    fun getStorage(@Suppress("UNUSED_PARAMETER") ignored: MmkvStore.Companion): MmkvStore {
        // Throws if DefaultInstance is still null; the argument is unused.
        return MmkvStore.DefaultInstance!!
    }
}
