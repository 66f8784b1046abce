/*
 * Implements the RC4 stream cipher: keySchedule builds a 256-byte permutation from the key, and
 * processInto XORs the data with the keystream drawn from it. The same call both encrypts and
 * decrypts. Each call starts from a fresh schedule, so no state is kept between calls.
 */
package com.pridavo.sdk.common.util

object Rc4 {

    /** Key → initial state (length 256). Each call is independent and allocation-local. */
    fun keySchedule(key: String): ByteArray {
        val S = ByteArray(256)
        val K = ByteArray(256)

        for (i in 0 until 256) {
            S[i] = i.toByte()
            // Only the low byte of each key character is used. The key must be non-empty, because
            // i % key.length divides by zero otherwise, which is why processInto checks first.
            K[i] = key[i % key.length].code.toByte()
        }

        var j = 0
        for (i in 0 until 256) {
            // Masking with 0xFF makes signed bytes index like unsigned ones: S[i] = -1 (0xFF) with
            // j = 3 gives 2, the same as (255 + 3) mod 256.
            j = (j + S[i].toInt() + K[i].toInt()) and 0xFF
            val tmp = S[i]
            S[i] = S[j]
            S[j] = tmp
        }

        return S
    }

    /** XOR `data` against the keystream into `output` starting at `outOffset`. False if the key or data is empty. */
    fun processInto(key: String, data: ByteArray, output: ByteArray, outOffset: Int = 0): Boolean {
        if (key.isEmpty() || data.isEmpty()) return false

        val S = keySchedule(key)
        var i = 0
        var j = 0

        for (n in data.indices) {
            i = (i + 1) and 0xFF
            j = (j + S[i].toInt()) and 0xFF
            val tmp = S[i]
            S[i] = S[j]
            S[j] = tmp
            val k = S[(S[i].toInt() + S[j].toInt()) and 0xFF]
            output[outOffset + n] = (data[n].toInt() xor k.toInt()).toByte()
        }

        return true
    }

    fun processBytes(key: String, data: ByteArray): ByteArray = process(key, data)

    fun processEncoded(key: String, data: String): ByteArray = processBytes(key, fromBase64Bytes(data) ?: ByteArray(0))

    fun process(key: String, data: ByteArray): ByteArray {
        val out = ByteArray(data.size)
        if (!processInto(key, data, out)) return ByteArray(0)
        return out
    }
    fun processToString(key: String, data: ByteArray) = toBase64(process(key,data))
}
