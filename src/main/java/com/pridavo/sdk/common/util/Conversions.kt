/*
 * Formats doubles to a fixed number of decimals and reads Bundle values as text.
 */
package com.pridavo.sdk.common.util

import android.os.Bundle
import java.text.DecimalFormat

/**
 * 浮点数格式化为固定小数位
 * @param value 待格式化的浮点値
 * @param maxScale 小数位数
 */
fun formatDecimal(value: Double, maxScale: Int): String =
    DecimalFormat("0.${"0".repeat(maxScale)}").format(value)

fun Bundle.getBundleString(key: String): String {
    val value = get(key) ?: return ""
    // Here "string/abc" becomes "abc", while a missing key gives "".
    if (value is String && value.startsWith("string/")) {
        return value.substring(7)
    }
    return value.toString()
}
