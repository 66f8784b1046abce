package com.pridavo.sdk.business.login1

import kotlinx.atomicfu.atomic

class DefaultLoginSessionStore : LoginSessionStore {
    val session = atomic<SessionWrapper?>(null)
    /**
     * A forced call skips the lock and always starts a new session that replaces the stored one.
     * Otherwise the stored session is reused and updated when its refreshToken equals data.id.
     */
    override fun createSession(data: LoginData, force: Boolean): SessionWrapper {
        return if (force) {
            LoginFacade.instance.startSession(data)
                .also { session.value = it }
        } else {
            synchronized(this) {
                val p = session.value
                if (p != null && p.refreshToken == data.id) {
                    p
                        .also {
                            LoginData.updateSession(it, data)
                        }
                } else {
                    LoginFacade.instance.startSession(data)
                        .also { session.value = it }
                }
            }
        }
    }

    override fun get(): SessionWrapper? {
        return session.value
    }

    override fun remove() {
        session.value = null
    }

    /**
     * fn runs under the same lock as an unforced createSession. Returns false, without calling fn,
     * when there is no session or its refreshToken differs from uid.
     */
    override fun refreshSession(uid: String, fn: (SessionWrapper) -> Unit): Boolean {
        return synchronized(this) {
            val p = session.value
            if (p != null && p.refreshToken == uid) {
                fn(p)
                true
            } else {
                false
            }
        }
    }
}
