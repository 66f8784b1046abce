/*
 * Wraps a ByteArray as a mutable byte source whose reads, writes and size all act on that same
 * array. The extension functions build one from raw bytes or from a string's UTF-8 encoding, and
 * JSON parsing works on the decoded text.
 */
package com.pridavo.sdk.common.util

import kotlinx.serialization.json.JsonObject

class ByteArrayData(private val data: ByteArray) : MutableByteSource {
    private val size = data.size
    override fun toJsonObject(): JsonObject? {
        return toString().parseJsonObject()
    }

    /**
     * An empty array gives 0..-1, which is an empty range.
     */
    override fun getRange(): IntRange = IntRange(0, size - 1)

    fun getData(): ByteArray = data

    override fun get(index: Int): Byte {
        return data[index]
    }

    override fun getSize(): Int {
        return size
    }

    override fun isEmpty(): Boolean {
        return ByteSource.DefaultImpls.isEmpty(this)
    }

    override fun toString(): String {
        return data.decodeToString()
    }

    override fun setByte(index: Int, value: Byte) {
        data[index] = value
    }
}

fun ByteArray.bytesToData(): ByteSource {
    return ByteArrayData(this)
}

fun String.stringToBytes(): ByteSource {
    return ByteArrayData(encodeToByteArray())
}
