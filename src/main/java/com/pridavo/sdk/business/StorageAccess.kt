package com.pridavo.sdk.business

import com.pridavo.sdk.common.storage.MmkvStore

object StorageAccess {
    fun getStorage(@Suppress("UNUSED_PARAMETER") ignored: MmkvStore.Companion): MmkvStore {
        // Throws until MmkvStore.init() has run; the argument is unused.
        return MmkvStore.getStore()
    }
}
