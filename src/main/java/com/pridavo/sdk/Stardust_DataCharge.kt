/*
 * Result of a charge, turned into a JSON object whose six keys match the property names. productId
 * holds Identity.passValue of the argument. toString returns the same JSON text.
 */
package com.pridavo.sdk

import com.pridavo.sdk.business.charge.Identity
import com.pridavo.sdk.common.util.JsonConvertible
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class Stardust_DataCharge(
    val orderSn: String,
    val consume_ext: String,
    productId: String,
    val productType: Int,
    val is_effect: Boolean,
    val expires: Long
): JsonConvertible {

    /**
     * The stored value comes from Identity.passValue, and that value is what gets serialized.
     */
    val productId: String = Identity.passValue(productId)

    /**
     * productType, is_effect and expires are written as JSON number and boolean primitives, not
     * strings.
     */
    override fun toJsonElement(): JsonElement = JsonObject(
        mapOf(
            "orderSn" to JsonPrimitive(orderSn),
            "consume_ext" to JsonPrimitive(consume_ext),
            "productId" to JsonPrimitive(productId),
            "productType" to JsonPrimitive(productType),
            "is_effect" to JsonPrimitive(is_effect),
            "expires" to JsonPrimitive(expires)
        )
    )

    /**
     * Builds the JSON element again on every call; nothing is cached.
     */
    override fun toString(): String = toJsonElement().toString()
}
