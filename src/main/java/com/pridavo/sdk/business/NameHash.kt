/*
 * Pairs a source string with its encryptWithActivity result, computed at construction.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.common.util.encryptWithActivity

class NameHash(source: String) {
    val source = source
    val hash = encryptWithActivity(source)
}
