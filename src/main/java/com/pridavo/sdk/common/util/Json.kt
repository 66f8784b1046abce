/*
 * Parses bytes or text into a JsonObject, answering null for empty input, parse errors or JSON
 * null. It also wraps throwables into NamedException under a given name.
 */
package com.pridavo.sdk.common.util

import com.pridavo.sdk.common.NamedException
import io.github.aakira.napier.Napier
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

fun ByteArray.parseJsonObject(): JsonObject? {
    // Empty input returns null without logging a decode failure.
    if (isEmpty())
        return null
    // The bytes are read as UTF-8.
    return decodeToString().parseJsonObject()
}
fun Throwable.toStardustException(name: String): NamedException {
    // A NamedException passes through unchanged, so its name is kept.
    if (this is NamedException)
        return this
    return NamedException(name, cause = this)
}
fun String.parseJsonObject(): JsonObject? {
    return runCatching {
        // The nullable serializer lets the literal null parse to null. A top-level array or number
        // still fails and is logged below.
        Json.decodeFromString(
            JsonObject.serializer().nullable, this
        )
    }.getOrElse {
        // Parse errors are logged and mapped to null, never thrown.
        Napier.e(it, "asJsonObject") { "jsonDecode fail" }
        null
    }
}
