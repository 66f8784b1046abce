/*
 * Holds a user's registration time and new-user flag, filling in missing values from the per-uid
 * key-value store.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.CacheKeys
import com.pridavo.sdk.common.storage.MmkvStore
import com.pridavo.sdk.common.util.now

data class RegInfo(
   val time: Long,
   val isClientTime: Boolean,
   val new: Boolean?) {
    fun isWithinDays(days: Int): Boolean {
        // The 1000L makes the product a Long, so 30 days gives 2,592,000,000 ms to compare with
        // the elapsed time.
        return now() - time <= days * 86400 * 1000L
    }
    fun ensureRegistered(uid: String): RegInfo {
        if (time <= 0) {
            val timeKey = CacheKeys.regTimeKey(uid)
            val regTime = MmkvStore.getStore().getLong(timeKey)
            // A stored time of zero means this uid was never seen, so now is saved and the user is
            // marked new.
            if (regTime == 0L) {
                return RegInfo(now(), true, true)
                    .also { MmkvStore.getStore().putLong(timeKey, it.time, true) }
            }
            return RegInfo(regTime, true, false)
        }
        if (new == null) {
            val regNewFlagKey = CacheKeys.existedKey(uid)
            val regNew = MmkvStore.getStore().getBool(regNewFlagKey)
            if (!regNew) {
                MmkvStore.getStore().putBool(regNewFlagKey, true, true)
                return RegInfo(time, isClientTime, true)
            }
            return RegInfo(time, isClientTime, false)
        }
        return this
    }
}
