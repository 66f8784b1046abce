/*
 * Holds the four optional parts of a transaction extension string. They are built either from the
 * array that `decodeBonusCode` returns or by splitting the raw string on a separator.
 */
package com.pridavo.sdk.business.charge

data class TransactionExt(
    val orderSn: String?,
    val num: String?,
    val currency: String?,
    val region: String?,
) {
    /**
     * The array must have at least four elements, or indexing throws.
     */
    constructor(arr: Array<String?>) : this(
        arr[0],
        arr[1],
        arr[2],
        arr[3]
    )

    companion object {
        fun parse(ext: String?): TransactionExt {
            return TransactionExt(decodeBonusCode(ext))
        }

        // Missing positions become null and parts past the fourth are dropped. For example,
        // "A^1.99^USD" leaves `region` null, and a null `ext` gives all nulls.
        fun parseWithSeparator(ext: String?, separator: Char = '^'): TransactionExt {
            val d = ext?.split(separator) ?: emptyList()
            return TransactionExt(
                d.getOrNull(0),
                d.getOrNull(1),
                d.getOrNull(2),
                d.getOrNull(3)
            )
        }
    }
}
