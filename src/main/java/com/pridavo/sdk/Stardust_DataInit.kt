/*
 * Serializable init result whose toString and toJsonElement both use the generated serializer with
 * the default Json settings; since no property has a default, every field, the three flags and
 * downChannal included, always appears in the output under its declared name.
 */
package com.pridavo.sdk

import com.pridavo.sdk.common.util.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * What a successful init hands back: the platform and device, the versions, the login types
 * (fids, comma-joined) and three flags.
 */
@Serializable
data class Stardust_DataInit(
    val systemPlatform: String,
    val did: String,
    val downChannal: String,
    val version: String,
    val sdkVersion: String,
    val fids: String,
    val debug: Boolean,
    val sdk: Boolean,
    val ali: Boolean
) : JsonConvertible {

    override fun toJsonElement(): JsonElement = Json.encodeToJsonElement(serializer(), this)

    override fun toString(): String = Json.encodeToString(this)

}
