/*
 * Holds a social share request parsed from JSON. A null or unparseable string gives null, and a
 * null type becomes "", while url and imgPath may stay null.
 */
package com.pridavo.sdk

import com.pridavo.sdk.common.util.getString
import com.pridavo.sdk.common.util.parseJsonObject

data class Stardust_SocialShareOptions(
    val type: String,
    val url: String?,
    val imgPath: String?
) {
    companion object {
        @JvmStatic
        fun parse(json: String?): Stardust_SocialShareOptions? {
            val obj = json?.parseJsonObject() ?: return null
            return Stardust_SocialShareOptions(type = obj.getString("type") ?: "", url = obj.getString("url"), imgPath = obj.getString("imgPath"))
        }
    }
}
