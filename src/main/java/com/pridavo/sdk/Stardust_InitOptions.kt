/*
 * Holds init options, appv plus a privacy flag, and parses them from JSON text with the shared
 * getJson configuration.
 */
package com.pridavo.sdk

import com.pridavo.sdk.common.util.getJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlin.jvm.JvmStatic

@Serializable
data class Stardust_InitOptions(
    val appv: String,
    val showSdkPrivacy: Boolean,
) {

    constructor(appv: String) : this(appv, false)

    companion object {
        @JvmStatic
        fun parse(s: String): Stardust_InitOptions? {
            return try {
                getJson().decodeFromString<Stardust_InitOptions?>(s)
            } catch (ex: Throwable) {
                null
            }
        }
    }
}
