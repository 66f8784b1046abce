/*
 * Pairs an id with a pwd and builds a two-key JSON object by hand, with no generated serializer
 * involved.
 */
package com.pridavo.sdk

import com.pridavo.sdk.common.util.JsonConvertible
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class Stardust_DataTransferInfo(
    val id: String,
    val pwd: String
) : JsonConvertible {

    override fun toJsonElement(): JsonElement {
        return JsonObject(
            mapOf(
                "id" to JsonPrimitive(id),
                "pwd" to JsonPrimitive(pwd)
            )
        )
    }

    /**
     * The text form is the same object printed as JSON, so pwd appears in it as a plain value.
     */
    override fun toString(): String {
        return toJsonElement().toString()
    }
}
