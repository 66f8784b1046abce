/*
 * Holds an account's identity, token, scopes and registration data; LoginManager reads uid from it
 * when logging the stored user.
 */
package com.pridavo.sdk.business.login1

/**
 * Account data. Only the region info can be changed through this interface.
 */
interface LoginAccount {
    val name: String

    val scopes: List<String>

    val token: String

    val uid: String

    val regInfo: RegInfo

    val regionInfo: RegionInfo

    fun setRegionInfo(info: RegionInfo)
}
