/*
 * Login host hooks with default bodies: most do nothing or give a fixed answer (no login type and
 * false, status 0, access confirmed, enabled, no session key). An implementer overrides only the
 * hooks it needs; startSession wraps the given data unchanged.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.common.util.randomAlphanumeric

interface LoginHost {
    fun buildDeviceId(did: String): String {
        // For did "abc" the result is "d:abc_" followed by the 30 characters that
        // randomAlphanumeric(30) returns.
        return "d:" + did + "_" + randomAlphanumeric(30)
    }

    fun startSession(data: LoginData): SessionWrapper {
        return SessionWrapper(data)
    }

    fun reset() {}

    fun handleLogin(data: LoginData, type: ThirdPartyType) {}

    fun showMessage(s: String) {}

    fun bindUid(uid: String, error: String?) {}

    fun checkLoginTypes(types: List<ThirdPartyType>, fn: (ThirdPartyType?, Boolean) -> Unit) {
        fn(null, false)
    }

    fun runWithStatus(fn: (Int) -> Unit) {
        fn(0)
    }

    fun confirmAccess(dialogButtonIndex: Boolean, fn: (Boolean) -> Unit) {
        fn(true)
    }

    fun isEnabled(): Boolean {
        return true
    }

    fun getSessionKey(): String? {
        return null
    }
}
