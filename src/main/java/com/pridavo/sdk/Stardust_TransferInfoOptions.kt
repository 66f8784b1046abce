/*
 * Decodes a JSON string into these transfer options through the shared getJson instance, returning
 * null for any decoding failure instead of throwing.
 */
package com.pridavo.sdk

import com.pridavo.sdk.common.util.getJson
import kotlinx.serialization.Serializable

@Serializable
data class Stardust_TransferInfoOptions(
    val roleName: String,
    val roleId: String,
    val force: Boolean
) {
    companion object {
        @JvmStatic
        fun parse(s: String): Stardust_TransferInfoOptions? {
            return try {
                getJson().decodeFromString(s)
            } catch (e: Throwable) {
                null
            }
        }
    }
}
