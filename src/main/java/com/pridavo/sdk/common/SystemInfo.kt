/*
 * Works out the platform name and a language tag once, when the object is first used.
 */
package com.pridavo.sdk.common

import java.util.Locale

internal object SystemInfo {
    val platform = "android"

    /**
     * Chinese is split by country, so zh-TW gives "zh-Hant" and zh-CN gives "zh-Hans", while other
     * languages pass through unchanged.
     */
    val language: String = Locale.getDefault().let { locale ->
        when (locale.language) {
            "zh" -> when (locale.country.lowercase()) {
                "hk", "mo", "tw" -> "zh-Hant"
                else -> "zh-Hans"
            }
            else -> locale.language
        }
    }
}
