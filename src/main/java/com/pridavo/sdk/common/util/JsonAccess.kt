/*
 * Lenient readers over kotlinx.serialization JSON trees, and a converter that builds such trees
 * from plain Kotlin values. Primitives are coerced across types: quoted numbers parse, booleans
 * map to 1 and 0, and numbers map to booleans by being non-zero. Each accessor answers null
 * instead of throwing when a key is missing or the value has the wrong shape, and the Or variants
 * then substitute a default. toJsonElement walks maps, lists and arrays recursively.
 */
package com.pridavo.sdk.common.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * JSON null becomes null, primitives give their raw content without quotes, and objects and arrays
 * give their JSON text.
 */
fun JsonElement.asString(): String? {
    return when (this) {
        JsonNull -> null
        is JsonPrimitive -> {
            // For a JSON string this is the unescaped text; for numbers and booleans it is the
            // literal, e.g. 12 gives "12".
            content
        }
        else -> {
            // Objects and arrays come back as compact JSON text, e.g. {"a":1}.
            this.toString()
        }
    }
}

fun JsonPrimitive.asAny(): Any? {
    // Quoted values stay strings even when they look like numbers or booleans.
    if (isString) {
        return content
    }
    return when (content) {
        "true" -> true
        "false" -> false
        "null" -> null
        else -> {
            // A dot selects Double, otherwise Long, so 1e3 has no dot, fails toLongOrNull and
            // gives null.
            if (content.contains('.')) {
                // e.g. 1.5 gives the Double 1.5, while 12 takes the branch below and gives 12L.
                content.toDoubleOrNull()
            } else {
                content.toLongOrNull()
            }
        }
    }
}

/**
 * Quoted text is parsed as well, and booleans give 1.0 or 0.0, e.g. "2.5" gives 2.5 and true gives
 * 1.0.
 */
fun JsonPrimitive.asDouble(): Double? {
    if (isString) {
        return content.toDoubleOrNull()
    }
    return when (content) {
        "true" -> 1.0
        "false" -> 0.0
        "null" -> null
        else -> {
            // Unquoted numbers parse with or without a dot or exponent, e.g. 1e3 gives 1000.0.
            content.toDoubleOrNull()
        }
    }
}

fun JsonPrimitive.asLong(): Long? {
    // Quoted text is parsed as well, so "12" gives 12, but "1.5" gives null.
    if (isString) {
        return content.toLongOrNull()
    }
    return when (content) {
        "true" -> 1L
        "false" -> 0L
        "null" -> null
        else -> {
            // An unquoted fraction such as 1.5 fails toLongOrNull and gives null rather than being
            // truncated. A number beyond the Long range also gives null.
            content.toLongOrNull()
        }
    }
}

fun JsonPrimitive.toBoolean(): Boolean? {
    if (isString) {
        // Any non-empty string is true, including "false", and only "" is false.
        return content.isNotEmpty()
    }
    return when (content) {
        "true" -> true
        "false" -> false
        "null" -> null
        else -> {
            // A number is true when non-zero, e.g. 0.0 gives false and 2 gives true. Unparsable
            // content gives null.
            content.toDoubleOrNull()?.let {
                it != 0.0
            }
        }
    }
}

/**
 * A missing key and a JSON null both give null, so the two cannot be told apart here.
 */
fun JsonObject.getString(name: String): String? {
    return this[name]?.asString()
}

/**
 * The default applies both when the key is missing and when its value is JSON null.
 */
fun JsonObject.getStringOr(name: String, dft: String): String {
    return getString(name) ?: dft
}

fun JsonObject.getArray(name: String): JsonArray? {
    // A missing key and a non-array value both give null.
    return this[name] as? JsonArray
}

fun JsonObject.getStringList(name: String): List<String>? {
    // Null elements are dropped, while nested objects and arrays are kept as their JSON text.
    return getArray(name)?.mapNotNull {
        it.asString()
    }
}

fun JsonObject.getLongList(name: String): List<Long>? {
    // Elements that are neither numbers nor numeric strings are dropped, so the list can be
    // shorter than the array.
    return getArray(name)?.mapNotNull {
        (it as? JsonPrimitive)?.asLong()
    }
}

/**
 * Same filtering as getLongList, except that booleans count as 1.0 and 0.0.
 */
fun JsonObject.getDoubleList(name: String): List<Double>? {
    return getArray(name)?.mapNotNull {
        (it as? JsonPrimitive)?.asDouble()
    }
}

/**
 * Objects and arrays under the key give null, as does a missing key. JSON null is a primitive
 * whose content is "null", so it also gives null.
 */
fun JsonObject.getLong(name: String): Long? {
    return (this[name] as? JsonPrimitive)?.asLong()
}

/**
 * The default covers a missing key, JSON null and unparsable text alike, e.g. "abc" gives dft.
 */
fun JsonObject.getLongOr(name: String, dft: Long): Long {
    return getLong(name) ?: dft
}

fun JsonObject.getDouble(name: String): Double? {
    return (this[name] as? JsonPrimitive)?.asDouble()
}

fun JsonObject.getDoubleOr(name: String, dft: Double): Double {
    return getDouble(name) ?: dft
}

/**
 * A numeric value is read by whether it is non-zero, e.g. 0 gives false.
 */
fun JsonObject.getBoolean(name: String): Boolean? {
    return (this[name] as? JsonPrimitive)?.toBoolean()
}

fun JsonObject.getBooleanOr(name: String, dft: Boolean): Boolean {
    return getBoolean(name) ?: dft
}

/**
 * Arrays and primitives under the key give null, not an error.
 */
fun JsonObject.getObject(name: String): JsonObject? {
    return this[name] as? JsonObject
}

/**
 * Unsupported types become JsonNull rather than throwing.
 */
fun Any?.toJsonElement(): JsonElement {
    val value = this
    // JsonElement is checked before the Kotlin types, so an existing JSON value passes through
    // unchanged.
    return when (value) {
        null -> JsonNull
        is JsonElement -> value
        is Boolean -> JsonPrimitive(value)
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Array<*> -> JsonArray(value.map { it.toJsonElement() })
        is List<*> -> JsonArray(value.map { it.toJsonElement() })
        is Map<*, *> -> JsonObject(
            buildMap {
                // Entries whose value converts to JsonNull are left out of objects, while lists
                // keep them as JsonNull. Keys are converted with toString.
                value.forEach { (key, value) ->
                    val element = value.toJsonElement()
                    if (element != JsonNull) {
                        put(key.toString(), element)
                    }
                }
            }
        )

        is JsonConvertible -> value.toJsonElement()
        else -> JsonNull
    }
}
