/*
 * Holds the options for a charge request. The productId given to the constructor is stored only
 * after Identity.passParam; the other fields are kept as given. parse builds an instance from a
 * JSON payload, and clone copies one under a different productId.
 */
package com.pridavo.sdk

import com.pridavo.sdk.business.charge.Identity
import com.pridavo.sdk.common.util.getLong
import com.pridavo.sdk.common.util.getString
import com.pridavo.sdk.common.util.parseJsonObject

class Stardust_ChargeOptions(
    productId: String,
    val ext: String? = null,
    val roleId: String? = null,
    val roleName: String? = null,
    val serverId: String? = null,
    val gameProductId: String? = null,
    val roleLevel: Long? = null
) {
    /**
     * The public productId is the passParam result, not the raw constructor argument.
     */
    val productId: String = Identity.passParam(productId)

    // Six-argument constructor without roleLevel
    constructor(
        productId: String,
        ext: String,
        roleId: String,
        roleName: String,
        serverId: String,
        gameProductId: String
    ) : this(productId, ext, roleId, roleName, serverId, gameProductId, null)

    /**
     * roleLevel is not passed on, so the copy's roleLevel is null; the new productId also goes
     * through passParam.
     */
    internal fun clone(productId: String): Stardust_ChargeOptions {
        return Stardust_ChargeOptions(
            productId = productId,
            ext = ext,
            roleId = roleId,
            roleName = roleName,
            serverId = serverId,
            gameProductId = gameProductId
        )
    }

    /**
     * True if either field has text, e.g. ext "" with gameProductId "g1" gives true.
     */
    internal fun hasExt(): Boolean {
        return !ext.isNullOrEmpty() || !gameProductId.isNullOrEmpty()
    }

    companion object {
        fun parse(payload: String): Stardust_ChargeOptions? {
            // Returns null when parseJsonObject yields null for the payload.
            val json = payload.parseJsonObject() ?: return null
            return Stardust_ChargeOptions(
                productId = json.getString("productId") ?: "",
                ext = json.getString("consume_ext"),
                roleId = json.getString("roleId"),
                roleName = json.getString("roleName"),
                serverId = json.getString("serverId"),
                gameProductId = json.getString("gameProductId"),
                roleLevel = json.getLong("roleLevel")
            )
        }
    }
}
