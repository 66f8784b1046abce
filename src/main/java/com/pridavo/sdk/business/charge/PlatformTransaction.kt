/*
 * Tracks one charge's state through an atomic status code (0 start, 1 succeeded, 2 pending, 3
 * failed) and an atomic (uid, version) pair. Subclasses supply identifiers and request params.
 * updateFrom loads a verifier result. complete then stores its version under a per-user,
 * per-product filter key and calls onComplete. hasNewerCache later reports whether that key holds
 * a value greater than the platform name.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.business.CacheKeys
import io.github.aakira.napier.Napier
import com.pridavo.sdk.common.storage.MmkvStore
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

internal abstract class PlatformTransaction(
    val filterPreVerify: Boolean
) {
    val status: AtomicInt = atomic(0)
    val versionInfo: AtomicRef<Pair<String, String>?> = atomic(null)

    abstract fun getProductId(): String
    abstract fun getOrderId(): String
    abstract fun getOrderSn(): String
    abstract fun getBaseUrl(): String
    abstract fun getPlatformName(): String?

    abstract fun buildParams(products: ChargeCache): Map<String, Any?>
    abstract fun onComplete()

    /**
     * Returns true only when the new status is pending (2).
     */
    open fun applyStatus(newStatus: Int): Boolean {
        this.status.value = newStatus
        return isPending()
    }

    fun isSucceeded(): Boolean = status.value == 1
    fun isPending(): Boolean = status.value == 2
    fun isFailed(): Boolean = status.value == 3

    // updateFrom stores the server's product type in status, so a type check reads it there.
    fun matchesType(type: Int): Boolean = status.value == type

    // Clearing pending sets a pending transaction back to the starting status 0.
    fun setPending(pending: Boolean) {
        // compareAndSet clears only a status that is still pending, so a concurrent change to 1 or
        // 3 is not overwritten.
        if (pending) status.value = 2 else status.compareAndSet(2, 0)
    }

    override fun toString(): String = "${getProductId()},${getOrderId()},$filterPreVerify"

    open fun hasNewerCache(uid: String): Boolean {
        Napier.i { "PlatformTransaction,filterPreVerify=${getProductId()}" }
        if (isSucceeded()) return false
        var ver = getPlatformName()
        if (ver.isNullOrEmpty()) return false
        if (filterPreVerify) ver += "^2"
        val key = CacheKeys.filterKey(uid, getProductId())
        val current = com.pridavo.sdk.common.storage.MmkvStore.getStore().getString(key)
        // This is a plain string comparison: a stored "b^2" beats "a", so the method returns true.
        // An equal or missing value returns false.
        return if (current != null && current > ver) {
            Napier.i { "PlatformTransaction,filterPreVerify=${getProductId()},version=$ver" }
            true
        } else false
    }

    open fun updateFrom(result: ChargeVerifier.ChargeResult) {
        status.value = result.productType
        // For example, version "5" with flag false stores "5^2". An empty version or a true flag
        // stores the version unchanged.
        versionInfo.value = if (result.version.isEmpty() || result.flag) {
            result.uid to result.version
        } else {
            result.uid to "${result.version}^2"
        }
    }

    fun complete(persist: Boolean) {
        if (persist && versionInfo.value != null) {
            val key = versionInfo.value!!.first
            val ver = versionInfo.value!!.second
            // Succeeded transactions and empty versions leave the store untouched, while
            // onComplete still runs in every case.
            if (!isSucceeded() && ver.isNotEmpty()) {
                val filterKey = CacheKeys.filterKey(key, getProductId())
                com.pridavo.sdk.common.storage.MmkvStore.getStore().putString(filterKey, ver)
            }
        }
        onComplete()
    }

    fun getFirstKey(): String = versionInfo.value?.first ?: ""
    fun getVersion(): String = versionInfo.value?.second ?: ""
}
