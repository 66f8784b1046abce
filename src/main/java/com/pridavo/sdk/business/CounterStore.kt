/*
 * Keeps two process-wide counters, heartbeats and rewards. Each is loaded from MMKV storage into
 * an atomic integer the first time it is read, and is written back after every increment.
 * getInstance returns one lazily created shared instance. MmkvStore must be initialized before the
 * first read or increment, because StorageAccess.getStorage throws until then.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.common.storage.MmkvStore
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic

class CounterStore {
    companion object {
        private val instance = lazy { create() }
        private fun create(): CounterStore {
            return CounterStore()
        }
        fun getInstance(): CounterStore {
            return instance.value
        }
    }

    private val heartbeatCounter = lazy { initHeartbeatCounter() }
    private val rewardCounter = lazy { initRewardCounter() }

    private fun initHeartbeatCounter(): AtomicInt {
        val kv = StorageAccess.getStorage(MmkvStore.Companion)
        return atomic(kv.getInt(CacheKeys.heartbeatKey))
    }

    val heartbeats get() = heartbeatCounter.value

    private fun initRewardCounter(): AtomicInt {
        val kv = StorageAccess.getStorage(MmkvStore.Companion)
        return atomic(kv.getInt(CacheKeys.rewardedKey))
    }

    val rewards get() = rewardCounter.value

    fun getHeartbeatCount(): Int {
        return heartbeats.value
    }

    fun incrementHeartbeats(){
        val kv = StorageAccess.getStorage(MmkvStore.Companion)
        // The value written is the post-increment count: a stored 4 becomes 5, and 5 is persisted.
        kv.putInt(CacheKeys.heartbeatKey, heartbeats.incrementAndGet(), true)
    }

    fun getRewardCount(): Int {
        return rewards.value
    }

    fun incrementRewards(){
        val kv = StorageAccess.getStorage(MmkvStore.Companion)
        kv.putInt(CacheKeys.rewardedKey, rewards.incrementAndGet(), true)
    }
}
