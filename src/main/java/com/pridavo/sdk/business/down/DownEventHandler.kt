/*
 * Moves one downloaded payload per event through two slots: pending, which is saved but not yet
 * applied, and committed, which has been handed to `accepts` but not finalized. `save` or `load`
 * fills pending and schedules a task on a shared executor. That task moves pending to committed,
 * drops it if its version is not newer, and finalizes it at once when `accepts` returns false.
 * Otherwise a later `commitPending` finalizes it. Every slot change happens under the instance
 * lock, and the raw "version,data" string stays in storage until the payload is finalized or
 * dropped.
 */
package com.pridavo.sdk.business.down

import com.pridavo.sdk.business.CacheKeys
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.storage.MmkvStore
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

abstract class DownEventHandler(val event: String) {
    /**
     * Holds the last finalized version, read from storage on first access.
     */
    val versionRef: AtomicRef<String?> by lazy {
        atomic(MmkvStore.getStore().getString(CacheKeys.downloadVersionKey(event)))
    }
    private var pendingData: Pair<String, String>? = null
    private var committedData: Pair<String, String>? = null

    /**
     * Restores a payload that was persisted but never finalized. It returns early if one is
     * already pending, so a newer in-memory save is not overwritten. Splitting with limit 2 keeps
     * commas in the data: "3,a,b" becomes ("3", "a,b").
     */
    open fun load() {
        synchronized(this) {
            if (pendingData != null) return
            val data = MmkvStore.getStore().getString(CacheKeys.downloadKey(event))
            if (!data.isNullOrEmpty()) {
                val parts = data.split(",", limit = 2)
                if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
                    pendingData = Pair(parts[0], parts[1])
                    if (committedData == null) {
                        scheduleCommit()
                    }
                }
            }
        }
    }

    fun save(version: String, data: String) {
        synchronized(this) {
            // Persisted as "version,data", the form load splits
            MmkvStore.getStore().putString(CacheKeys.downloadKey(event), "$version,$data")
            pendingData = Pair(version, data)
            // Scheduling is skipped while a payload is committed; `commitPending` schedules the
            // pending one afterwards.
            if (committedData == null) {
                scheduleCommit()
            }
        }
    }

    /**
     * With `restart` set and nothing new pending, the committed payload goes back to pending and
     * is rescheduled, so `accepts` runs on it again. Otherwise the committed version becomes the
     * stored version. After that, the stored raw payload is removed if nothing is pending; if
     * something is, it is scheduled.
     */
    fun commitPending(restart: Boolean) {
        synchronized(this) {
            val committed = committedData
            if (committed != null) {
                if (restart && pendingData == null) {
                    pendingData = committed
                    committedData = null
                    scheduleCommit()
                    return
                }
                MmkvStore.getStore().putString(CacheKeys.downloadVersionKey(event), committed.first)
                versionRef.value = committed.first
                committedData = null
            }
            if (pendingData == null) {
                MmkvStore.getStore().remove(CacheKeys.downloadKey(event))
            } else {
                scheduleCommit()
            }
        }
    }

    /**
     * The task takes the lock itself because it runs later, on another thread. If a payload is
     * already committed, the task does nothing.
     */
    fun scheduleCommit() {
        executor.post {
            synchronized(this@DownEventHandler) {
                if (committedData == null) {
                    val pending = pendingData ?: return@synchronized
                    committedData = pending
                    pendingData = null
                    val version = versionRef.value
                    // Versions are compared as strings. For example, with stored "5", an incoming
                    // "4" is dropped.
                    if (version != null && version >= committedData!!.first) {
                        // Already at this version or newer.
                        committedData = null
                        MmkvStore.getStore().remove(CacheKeys.downloadKey(event))
                        return@synchronized
                    }
                    // Handled right away: store the version and drop the pending data.
                    if (!accepts(committedData!!.second)) {
                        MmkvStore.getStore().putString(CacheKeys.downloadVersionKey(event), committedData!!.first)
                        versionRef.value = committedData!!.first
                        committedData = null
                        MmkvStore.getStore().remove(CacheKeys.downloadKey(event))
                    }
                }
            }
        }
    }

    /**
     * Called while holding the instance lock. Returning true leaves the payload committed until
     * `commitPending` is called.
     */
    abstract fun accepts(data: String): Boolean

    companion object {
        private val executor by lazy {
            Dispatcher.getOrCreateExecutor()
        }
    }
}
