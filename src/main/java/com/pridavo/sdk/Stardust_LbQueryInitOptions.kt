/*
 * Describes a leaderboard query: entry count, scope type and count of entries before the user.
 * parse builds one from JSON text, logs each rejection through Napier and returns null on any
 * invalid input.
 */
package com.pridavo.sdk

import io.github.aakira.napier.Napier
import com.pridavo.sdk.common.util.getLongOr
import com.pridavo.sdk.common.util.getStringOr
import com.pridavo.sdk.common.util.parseJsonObject
import kotlin.jvm.JvmStatic

data class Stardust_LbQueryInitOptions(
    val size: Int,
    val type: Type = Type.global,
    val numOfBeforeUser: Int = -1
) {

    enum class Type { global }

    companion object {
        @JvmStatic
        fun parse(s: String): Stardust_LbQueryInitOptions? {
            val ele = s.parseJsonObject()
            ele ?: return null

            val type = try {
                // A missing type becomes an empty string that valueOf rejects, so type is required
                // and must match an enum name exactly, such as global.
                Type.valueOf(ele.getStringOr("type", ""))
            } catch (ex: Throwable) {
                Napier.e(ex) {
                    "LbQueryInitOptions::parse type fail - $s"
                }
                return null
            }
            val size = ele.getLongOr("size", 0)
            // Absent size reads as 0, so size is required and must be at least 1.
            if (size <= 0)
            {
                Napier.e {
                    "LbQueryInitOptions::parse size fail - $s"
                }
                return null
            }

            // An absent value falls back to -1, the same as the constructor default.
            val numOfBeforeUser = ele.getLongOr("numOfBeforeUser", -1).toInt()

            return Stardust_LbQueryInitOptions(size.toInt(), type, numOfBeforeUser)
        }
    }
}
