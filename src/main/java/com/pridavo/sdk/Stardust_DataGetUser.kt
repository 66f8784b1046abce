/*
 * User profile data encoded with the serializer that kotlinx.serialization generates. Both
 * conversions use the default Json instance, so a null region or country is written as JSON null.
 */
package com.pridavo.sdk

import com.pridavo.sdk.common.util.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
data class Stardust_DataGetUser(
        val uid: String,
        val displayName: String,
        val photoUrl: String,
        val region: String?,
        val country: String?
) : JsonConvertible {

    override fun toJsonElement(): JsonElement = Json.encodeToJsonElement(serializer(), this)

    override fun toString(): String = Json.encodeToString(this)

}
