/*
 * Serializable leaderboard row whose two JSON forms both come from the generated serializer with
 * the default Json settings.
 */
package com.pridavo.sdk

import com.pridavo.sdk.common.util.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * One leaderboard row: the rank, the user and the profile fields lbUserUpdate sets, and the score
 * lbScore sends. A field missing in the server's row takes its default.
 */
@Serializable
data class Stardust_DataLbQuery(
    val rank: Int = 0,
    val uid: String = "",
    val name: String = "",
    val photo: String = "",
    val country: String = "",
    val score: Int = 0
) : JsonConvertible {

    override fun toJsonElement(): JsonElement = Json.encodeToJsonElement(serializer(), this)

    /**
     * Default Json settings skip properties equal to their defaults, so a row with only uid "u1"
     * and score 5 prints as {"uid":"u1","score":5}.
     */
    override fun toString(): String = Json.encodeToString(this)

}
