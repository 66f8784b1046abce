/*
 * Keeps the current login session in an atomic reference backed by a JSON string stored under a
 * per-channel key, loading it lazily on the first get. Every write runs inside synchronized(this),
 * so loading, creating, refreshing and removing never interleave. Each change re-serializes the
 * LoginData and writes it back to storage.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.common.SdkConfig
import com.pridavo.sdk.common.storage.MmkvStore
import kotlinx.atomicfu.atomic

class DefaultLoginSessionStore : LoginSessionStore {

    private val key = "user_${SdkConfig.CHANNEL}"
    private val sessionRef = atomic<SessionWrapper?>(null)

    /**
     * Empty, missing or unparsable stored data leaves the reference unchanged, so get keeps
     * returning null.
     */
    private fun loadFromStorage() {
        val storage = MmkvStore.getStore()
        val str = storage.getString(key)
        if (!str.isNullOrEmpty()) {
            val login = LoginData.parse(str)
            if (login != null) {
                this.sessionRef.value = LoginFacade.instance.startSession(login)
            }
        }
    }

    private fun persistSession(value: String) {
        MmkvStore.getStore().putString(key, value)
    }

    override fun get(): SessionWrapper? {
        if (sessionRef.value == null) {
            // The second null test inside the lock stops two threads from both loading and each
            // starting a session.
            synchronized(this) { if (sessionRef.value == null) loadFromStorage() }
        }
        return sessionRef.value
    }

    override fun remove() {
        synchronized(this) {
            sessionRef.value = null
            MmkvStore.getStore().remove(key)
        }
    }

    override fun createSession(data: LoginData, isHot: Boolean): SessionWrapper? {
        // A hot login replaces the session outright, without reading storage or comparing uids.
        if (isHot) return synchronized(this) {
            val new = LoginFacade.instance.startSession(data)
            sessionRef.value = new
            persistSession(data.toString())
            new
        }
        return synchronized(this) {
            // Reloading first makes the uid comparison see the persisted session. A matching uid
            // updates the existing wrapper in place instead of starting a new one: the token is
            // always updated, while profile fields are subject to the region check.
            loadFromStorage()
            val old = sessionRef.value
            if (old != null && old.uid == data.uid) {
                LoginData.update(old, data)
                persistSession(old.data.toString())
                old
            } else {
                val new = LoginFacade.instance.startSession(data)
                sessionRef.value = new
                persistSession(data.toString())
                new
            }
        }
    }

    /**
     * Calls fn only when the current session's uid matches, then persists the mutated data;
     * otherwise it returns false without calling fn.
     */
    override fun refreshSession(uid: String, fn: (SessionWrapper) -> Unit) : Boolean {
        return synchronized(this) {
            val old = sessionRef.value
            if (old != null && old.uid == uid) {
                fn(old)
                persistSession(old.data.toString())
                true
            } else {
                false
            }
        }
    }
}
