/*
 * Formats a whole-number amount as a two-decimal string; with the default divisor the amount
 * counts millionths.
 */
package com.pridavo.sdk.business.charge

import java.math.BigDecimal

/**
 * Divides as a double, then rounds half up to two decimals, e.g. 2500000 gives "2.50".
 */
fun formatAmount(micros: Long, divisor: Int = 1000000): String {
    return BigDecimal(micros.toDouble() / divisor)
        .setScale(2, BigDecimal.ROUND_HALF_UP)
        .toString()
}
