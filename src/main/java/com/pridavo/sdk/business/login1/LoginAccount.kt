package com.pridavo.sdk.business.login1

/**
 * Account data. Only the callback can be changed through this interface.
 */
interface LoginAccount {
    val name: String

    val scopes: List<String>

    val token: String

    val refreshToken: String

    val profile: RegInfo

    val callback: RegionInfo

    fun setCallback(info: RegionInfo)
}
