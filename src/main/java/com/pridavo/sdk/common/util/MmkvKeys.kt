/*
 * Holds one conversion from a key name and its stored text to UTF-8 bytes.
 */
package com.pridavo.sdk.common.util

/**
 * Keys held encoded in resources. The decoding is not part of this project: [decode] hands back
 * the encoded text's bytes as given.
 */
object MmkvKeys {
    fun decode(key: String, data: String): ByteArray = data.encodeToByteArray()
}
