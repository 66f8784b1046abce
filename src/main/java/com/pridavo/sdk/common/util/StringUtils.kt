/*
 * Random alphanumeric strings, one lazily built Json shared through getJson, and small text
 * helpers. decryptToString runs the text through Rc4 with SdkConfig's encoded key and reads the
 * result as UTF-8.
 */
package com.pridavo.sdk.common.util

import com.pridavo.sdk.common.SdkConfig
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

private val ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

/**
 * A length of zero gives an empty string, and a negative length makes the StringBuilder
 * constructor throw.
 */
fun randomAlphanumeric(length: Int): String {
    val sb = StringBuilder(length)
    // A new SecureRandom is created on each call, so the output cannot be reproduced from a seed.
    val random = SecureRandom().asKotlinRandom()

    for (i in 0 until length) {
        // Each character is drawn from the 62 letters and digits in ALPHANUMERIC.
        sb.append(ALPHANUMERIC[random.nextInt(ALPHANUMERIC.length)])
    }

    return sb.toString()
}

/**
 * Built once on first use and shared by every getJson caller.
 */
private val jsonInstance: Json by lazy {
    createJson()
}

private fun createJson(): Json {
    return Json {
        configureJson()
    }
}
private fun JsonBuilder.configureJson() {
    // Unknown keys are skipped on decode, and null properties are left out on encode.
    ignoreUnknownKeys = true
    explicitNulls = false
}

fun decryptToString(s: String): String {
    return Rc4.processEncoded(SdkConfig.ENCODED_KEY, s).decodeToString()
}

/**
 * e.g. "abc" gives "Abc", while "1abc" and "" come back unchanged.
 */
fun capitalize(s: String): String {
    // Only the first character changes, and only when it is lowercase.
    return s.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
}

private fun init(){
}

fun getJson() = jsonInstance
