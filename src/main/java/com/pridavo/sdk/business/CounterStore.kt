package com.pridavo.sdk.business

import com.pridavo.sdk.common.storage.MmkvStore
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic

class CounterStore {
    companion object {
        /**
         * One shared instance, created on the first getInstance call.
         */
        private val instance = lazy { create() }
        private fun create(): CounterStore {
            return CounterStore()
        }
        fun getInstance(): CounterStore {
            return instance.value
        }
    }

    /**
     * Each counter is seeded from storage on first access, then kept in memory.
     */
    private val firstCounter = lazy { initFirstCounter() }
    private val secondCounter = lazy { initSecondCounter() }

    private fun initFirstCounter(): AtomicInt {
        val kv = StorageAccess.getStorage(MmkvStore.Companion)
        return atomic(kv.getInt(CacheKeys.heartbeatKey))
    }

    val first get() = firstCounter.value

    private fun initSecondCounter(): AtomicInt {
        val kv = StorageAccess.getStorage(MmkvStore.Companion)
        return atomic(kv.getInt(CacheKeys.rewardedKey))
    }

    val second get() = secondCounter.value

    fun getFirstValue(): Int {
        return first.value
    }

    fun incrementFirst(){
        val kv = StorageAccess.getStorage(MmkvStore.Companion)
        // Increments in memory first, then writes the new value under the key it was loaded from.
        kv.putInt(CacheKeys.heartbeatKey, first.incrementAndGet(), true)
    }

    fun getSecondValue(): Int {
        return second.value
    }

    fun incrementSecond(){
        val kv = StorageAccess.getStorage(MmkvStore.Companion)
        kv.putInt(CacheKeys.rewardedKey, second.incrementAndGet(), true)
    }
}
