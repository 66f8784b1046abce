/*
 * Holds the optional name, photo and country for a leaderboard user update, built from a JSON
 * string by parse. Each has* check treats null and empty strings alike as absent.
 */
package com.pridavo.sdk

import com.pridavo.sdk.common.util.getString
import com.pridavo.sdk.common.util.parseJsonObject

data class Stardust_LbUserUpdateOptions(
    val name: String?,
    val photo: String?,
    val country: String?
) {
    fun hasCountry(): Boolean = !country.isNullOrEmpty()
    fun hasName(): Boolean = !name.isNullOrEmpty()
    fun hasPhoto(): Boolean = !photo.isNullOrEmpty()

    companion object {
        @JvmStatic
        fun parse(s: String): Stardust_LbUserUpdateOptions? {
            // Text that is not a JSON object gives null instead of an options object, so callers
            // must handle a null result.
            val obj = s.parseJsonObject() ?: return null
            return Stardust_LbUserUpdateOptions(
                name = obj.getString("name"),
                photo = obj.getString("photo"),
                country = obj.getString("country")
            )
        }
    }
}
