/*
 * Holds a product's string fields plus an untyped platform payload.
 */
package com.pridavo.sdk.business.charge

data class PlatformProduct(
    val id: String,
    val name: String,
    val money: String,
    val num: String,
    val currency: String,
    val platformData: Any?
)
