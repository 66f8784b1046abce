/*
 * Small helpers used across the SDK: MD5 and CRC32 hashing of bytes and strings, Base64 conversion
 * between text and ByteSource or byte arrays, a cached debuggable check, and wrappers around
 * AdInitializer calls. The hashing and AdInitializer wrappers send failures to ErrorReporter and
 * answer an empty string or null instead of throwing. The Base64 decoders turn bad input into null
 * without reporting it.
 */
package com.pridavo.sdk.common.util

import android.content.pm.ApplicationInfo
import android.util.Base64
import com.pridavo.sdk.AdInitializer
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.ErrorReporter
import java.security.MessageDigest
import java.util.zip.CRC32

/**
 * Wall-clock milliseconds since the epoch, so the value can jump if the device clock is changed.
 */
fun now(): Long {
    return System.currentTimeMillis()
}

/**
 * Builds the 32-character lowercase hex form of the 16-byte MD5 digest.
 */
fun md5Hex(bytes: ByteArray): String {
    return try {
        val digest = MessageDigest.getInstance("MD5")
        val array = digest.digest(bytes)
        val sb = StringBuffer()
        for (b in array) {
            // Masking drops the sign, so every byte gives 00..ff, and a single digit gets a
            // leading zero, e.g. 0x0a -> "0a".
            var hex = Integer.toHexString(0xFF and b.toInt())
            if (hex.length < 2)
                hex = "0$hex"
            sb.append(hex)
        }
        sb.toString()
    } catch (t: Throwable) {
        // Any failure is reported and yields an empty string.
        ErrorReporter.reportException(t)
        ""
    }
}

/**
 * Hashes the string's UTF-8 bytes, so equal text always gives the same hex.
 */
fun md5HexOfString(value: String) = md5Hex(value.encodeToByteArray())

fun crc32(str: String): Long {
    val crc = CRC32()
    // Kotlin's toByteArray encodes as UTF-8.
    crc.update(str.toByteArray())
    // The CRC32 value lies in the low 32 bits of the Long, from 0 to 4294967295, so it is never
    // negative.
    return crc.value
}

/**
 * offset and length must lie within bytes, or CRC32.update throws ArrayIndexOutOfBoundsException.
 */
fun crc32Range(bytes: ByteArray, offset: Int, length: Int): Long {
    val crc = CRC32()
    crc.update(bytes, offset, length)
    return crc.value
}

fun crc32DataRange(bytes: ByteSource, offset: Int, length: Int): Long {
    val crc = CRC32()
    // Only ByteArrayData sources are accepted, and any other ByteSource fails the cast.
    crc.update((bytes as ByteArrayData).getData(), offset, length)
    return crc.value
}


/**
 * Volatile, so a value cached by one thread is seen by the others.
 */
@Volatile
private var cachedDebuggable: Boolean? = null

fun isDebuggable(): Boolean {
    if (cachedDebuggable == null)
        // A true hasAdId short-circuits. Otherwise, with no activity, false is returned without
        // caching, so a later call retries.
        cachedDebuggable = ActivityTracker.hasAdId() || ActivityTracker.activity?.let {
            try {
                (it.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE != 0
            } catch (_: Throwable) {
                false
            }
        } ?: return false
    // Non-null here, because the branch above either assigned a value or returned.
    return cachedDebuggable!!
}


fun toBase64(data: ByteSource): String {
    // Empty input maps to "". NO_WRAP keeps line breaks out of the output.
    if (data.getSize() == 0)
        return ""
    // A non-empty source must be a ByteArrayData, as in crc32DataRange.
    return Base64.encodeToString((data as ByteArrayData).getData(), Base64.NO_WRAP)
}

/**
 * Same mapping as the ByteSource form, applied to a plain array.
 */
fun toBase64(data: ByteArray): String {
    if (data.isEmpty())
        return ""
    return Base64.encodeToString(data, Base64.NO_WRAP)
}

fun fromBase64(s: String): ByteSource? {
    // Empty or malformed input gives null instead of throwing.
    if (s.isEmpty())
        return null
    // Base64.decode throws IllegalArgumentException on bad input, and runCatching turns that into
    // null before the ByteSource conversion.
    return runCatching { s.toByteArray(Charsets.UTF_8).let { Base64.decode(it, Base64.NO_WRAP) } }.getOrNull()
        ?.bytesToData()
}

/**
 * Same decoding as fromBase64, but the raw array is returned.
 */
fun fromBase64Bytes(s: String): ByteArray? {
    if (s.isEmpty())
        return null
    return runCatching { s.toByteArray(Charsets.UTF_8).let { Base64.decode(it, Base64.NO_WRAP) } }.getOrNull()
}

fun safeDecode(value: String): String? {
    return try {
        // Any failure is reported and mapped to null.
        AdInitializer.b(value)
    } catch (t: Throwable) {
        ErrorReporter.reportException(t)
        null
    }
}

fun encryptWithActivity(value: String): String? {
    try {
        // With no tracked activity the !! throws into the catch, giving null.
        return AdInitializer.a(ActivityTracker.getActivity()!!, value)
    } catch (t: Throwable) {
        ErrorReporter.reportException(t)
        return null
    }
}

fun exitProcess() {
    // Ends the process with status 1.
    System.exit(1)
}
