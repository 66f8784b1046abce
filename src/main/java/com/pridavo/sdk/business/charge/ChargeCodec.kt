/*
 * Lays order serial numbers and bonus codes out in one dashed form, with dashes at positions 8,
 * 13, 18 and 23. formatOrderSn and the last branch of decodeBonusCode reverse each other for a
 * plain serial, and encodeAmount writes the FF-prefixed layout that the first branch of
 * decodeBonusCode reads back; both encoders log their input and output through Napier.
 */
package com.pridavo.sdk.business.charge

import io.github.aakira.napier.Napier

/**
 * 将订单号格式化为以'-'分隔的形式，前两个字符替换为其十六进制编码
 */
fun formatOrderSn(orderSn: String): String {
    val buf = StringBuilder(36)
    // Each of the first two characters becomes two uppercase hex digits of its code: 'A' (65)
    // gives "41" and a code of 10 gives "0A".
    buf.append(orderSn[0].code.toString(16).padStart(2, '0').uppercase())
    buf.append(orderSn[1].code.toString(16).padStart(2, '0').uppercase())
    // orderSn needs at least 18 characters or substring throws; everything from index 18 on forms
    // the last group.
    buf.append(orderSn.substring(2, 6))
    buf.append('-')
    buf.append(orderSn.substring(6, 10))
    buf.append('-')
    buf.append(orderSn.substring(10, 14))
    buf.append('-')
    buf.append(orderSn.substring(14, 18))
    buf.append('-')
    buf.append(orderSn.substring(18))
    val padLen = 36 - buf.length
    if (padLen > 0) {
        buf.append("".repeat(padLen))
    }
    // Example: "AB1234567890123456" becomes "41421234-5678-9012-3456-", with an empty last group.
    return buf.toString().also {
        Napier.i { describeConversion(orderSn, it) }
    }
}

/**
 * 以"FF"/"EF"开头时解析为 [null, 金额, 货币, 地区]，否则还原订单号到第0位
 */
fun decodeBonusCode(orderSn: String?): Array<String?> {
    // A null or rejected input comes back with all four slots null.
    val bonus = arrayOfNulls<String>(4)
    if (orderSn == null) {
        return bonus
    }
    // Uppercasing first means a restored serial has uppercase letters even where the original was
    // lowercase.
    orderSn.uppercase().run {
        if (!Regex("").containsMatchIn(this) || Regex("").containsMatchIn(this)) {
            return bonus
        }
        if ((this[0] == 'F' || this[0] == 'E') && this[1] == 'F') {
            val num = StringBuilder()
            val name1 = StringBuilder()
            val name2 = StringBuilder()
            // phase counts past the two leading characters, then moves to currency (3) at the
            // first F and to region (4) at the next; dashes are skipped. For what encodeAmount
            // writes for 9.99, USD and US, phase 2 collects "9.99", phase 3 "125123104" and phase
            // 4 "125123".
            var phase = 0
            for (idx in 0 until length) {
                val ch = this[idx]
                when (phase) {
                    // 跳过前两位
                    0, 1 -> phase++
                    else -> if (ch != '-') {
                        when (phase) {
                            2 -> when (ch) {
                                'A' -> num.append('.') // A代表小数点
                                'F' -> phase = 3
                                else -> num.append(ch)
                            }
                            3 -> when (ch) {
                                'F' -> phase = 4
                                else -> name1.append(ch)
                            }
                            else -> {
                                // Octal digits never include 9, so the first 9 marks where the
                                // filler from encodeAmount begins.
                                if (ch == '9') {
                                    break
                                }
                                name2.append(ch)
                            }
                        }
                    }
                }
            }
            bonus[1] = num.toString()
            bonus[2] = name1.toString().run { decodeOctal(this) }
            bonus[3] = name2.toString().run { decodeOctal(this) }
        } else {
            // Reverses formatOrderSn: the two hex pairs become characters again and the dashes at
            // 8, 13, 18 and 23 are dropped.
            bonus[0] = "" +
                substring(0, 2).toInt(16).toChar() +
                substring(2, 4).toInt(16).toChar() +
                substring(4, 8) +
                substring(9, 13) +
                substring(14, 18) +
                substring(19, 23) +
                substring(24).trimEnd(*charArrayOf())
        }
    }
    return bonus
}

/**
 * 解码八进制字符串，长度须为3的倍数，否则或含非法字符时返回空字符串
 */
fun decodeOctal(octaString: String): String {
    if (octaString.length % 3 != 0) {
        return ""
    }
    return StringBuilder().run {
        // Each group is read base 8, so "125" gives 'U' (85); an empty input returns an empty
        // string because 0 is a multiple of 3.
        for (i in 0 until octaString.length step 3) {
            append(
                ("" + octaString[i] + octaString[i + 1] + octaString[i + 2])
                    .toIntOrNull(8)?.toChar()
                    ?: return ""
            )
        }
        toString()
    }
}


private fun describeConversion(value: String, converted: String) = "$value -> $converted"

/**
 * 编码为以"FF"开头、'-'分隔的字符串：金额('.'写作'A')，'F'，货币各字符的三位八进制码，
 * 'F'，地区各字符的三位八进制码，再以'9'补足
 */
fun encodeAmount(num: String, currency: String, region: String): String {
    val buf = StringBuilder(36)
    buf.append('F')
    buf.append('F')
    var index = 2
    val func = { c: Char ->
        when (c) {
            '.' -> buf.append('A')
            else -> buf.append(c)
        }
        index++
        when (index) {
            // index always equals the buffer length, so after a character lands at position 7, 12,
            // 17 or 22 a dash follows and index moves past it; nothing after position 23 is split.
            8, 13, 18, 23 -> {
                index++
                buf.append('-')
            }
            else -> {
            }
        }
        Unit
    }
    if (num.length <= 13) {
        num.forEach(func)
    } else {
        num.split(*charArrayOf(), limit = 2).run {
            val head = get(0)
            if (size != 2 || head.length > 13) {
                return@run
            }
            (if (head.length < 12) {
                "$head." + get(1).substring(0, 12 - head.length)
            } else head).forEach(func)
        }
    }
    func('F')
    for (char: Char in currency) {
        // Each char code becomes three octal digits, so 'U' (85) is written "125"; codes up to 511
        // fit in three.
        char.code.toString(8)
            .uppercase()
            .padStart(3, '0')
            .forEach(func)
    }
    func('F')
    for (char: Char in region) {
        char.code.toString(8)
            .uppercase()
            .padStart(3, '0')
            .forEach(func)
    }
    // The 9s bring the text, dashes aside, to 32 characters: 28 remain after FF and the two F
    // markers, less the amount and three per currency and region character; at 28 or more nothing
    // is added.
    val charCount = 29 - num.length - currency.length * 3 - 1 - region.length * 3
    if (charCount > 0) {
        "9".repeat(charCount).forEach(func)
    }
    // encodeAmount("9.99", "USD", "US") returns "FF9A99F1-2512-3104-F125-123999999999", 36
    // characters with nine filler 9s.
    return buf.toString().also {
        Napier.i { describeEncoding(num, currency, region, it) }
    }
}

private fun describeEncoding(value: String, currency: String, region: String, orderSn: String) =
    "$value,$currency,$region -> $orderSn"
