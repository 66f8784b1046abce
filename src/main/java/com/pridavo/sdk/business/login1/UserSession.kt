/*
 * Represents a locally identified user and persists it as one caret-joined string under
 * CacheKeys.deviceUidKey. setRegionInfo stores the new info and then rewrites the saved string at
 * once, so the stored value always carries the latest region and country.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.CacheKeys
import com.pridavo.sdk.business.StorageAccess
import com.pridavo.sdk.common.storage.MmkvStore

/**
 * name and token are always empty, and uid carries the userId.
 */
class UserSession(val userId: String, val timestamp: Long, val verified: Boolean) : LoginAccount {

    var userInfo: RegionInfo? = null

    override val name: String get() = ""
    override val token: String get() = ""
    override val uid: String get() = userId
    override val regInfo: RegInfo get() = RegInfo(timestamp, true,
    verified
    )
    override val scopes: List<String> get() = emptyList()
    /**
     * Before any region is set, this returns a RegionInfo holding two nulls, never null.
     */
    override val regionInfo: RegionInfo get() = userInfo ?: RegionInfo(null, null)

    override fun setRegionInfo(info: RegionInfo) {
        userInfo = info
        saveSession()
    }

    fun saveSession() {
        val storage = StorageAccess.getStorage(MmkvStore)
        val key = CacheKeys.deviceUidKey
        val value = toString()
        storage.putString(key, value, true)
    }

    override fun toString(): String {
        val regionName = userInfo?.region ?: ""
        val countryName = userInfo?.country ?: ""
        // A missing region or country becomes an empty field. For example, timestamp 1000 with
        // userId u1 and no userInfo gives "1000^u1^^".
        return "$timestamp^$userId^$regionName^$countryName"
    }


}
