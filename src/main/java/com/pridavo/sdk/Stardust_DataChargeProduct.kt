/*
 * Describes one chargeable product, with money, num and currency kept as strings and productId
 * stored as Identity.passValue of the argument. toJsonElement builds the object, and encode turns
 * a whole list into JSON text through the list's toJsonElement extension.
 */
package com.pridavo.sdk

import com.pridavo.sdk.business.charge.Identity
import com.pridavo.sdk.common.util.JsonConvertible
import com.pridavo.sdk.common.util.toJsonElement
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.jvm.JvmStatic

class Stardust_DataChargeProduct(
    productId: String,
    val money: String,
    val num: String,
    val currency: String,
    val gameProductIds: List<String>?
) : JsonConvertible {

    /**
     * The transformed value, not the argument, is what toJsonElement writes.
     */
    val productId: String = Identity.passValue(productId)

    /**
     * gameProductIds may be null and is passed to toJsonElement as it is.
     */
    override fun toJsonElement(): JsonElement = JsonObject(
        mapOf(
            "productId" to JsonPrimitive(productId),
            "money" to JsonPrimitive(money),
            "num" to JsonPrimitive(num),
            "currency" to JsonPrimitive(currency),
            "gameProductIds" to gameProductIds.toJsonElement()
        )
    )

    /**
     * Returns the same text as toJsonElement, so one product's output matches its entry in encode.
     */
    override fun toString(): String = toJsonElement().toString()

    companion object {

        // @JvmStatic lets Java call encode directly on the class.
        @JvmStatic
        fun encode(list: List<Stardust_DataChargeProduct>): String =
            list.toJsonElement().toString()

    }

}
