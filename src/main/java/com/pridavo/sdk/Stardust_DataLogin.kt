/*
 * Carries login result fields and renders them as JSON through the generated serializer and the
 * default Json instance.
 */
package com.pridavo.sdk

import com.pridavo.sdk.common.util.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
data class Stardust_DataLogin(
    val uid: String,
    val sid: String,
    val displayName: String,
    val photoUrl: String,
    val region: String,
    val country: String
) : JsonConvertible {

    override fun toJsonElement(): JsonElement {
        return Json.encodeToJsonElement(serializer(), this)
    }

    /**
     * Replaces the data-class text form, so string use yields JSON matching toJsonElement instead
     * of a field listing.
     */
    override fun toString(): String {
        return Json.encodeToString(this)
    }
}
