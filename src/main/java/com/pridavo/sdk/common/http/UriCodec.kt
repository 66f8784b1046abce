package com.pridavo.sdk.common.http

import android.net.Uri

/**
 * 基于 android.net.Uri 的 URL encode/decode 封装。
 */
internal object UriCodec {
    /**
     * Uri.encode percent-encodes every character except letters, digits and -_.!~*'(), so '/', '&'
     * and '=' are escaped too.
     */
    fun encode(s: String): String {
        return Uri.encode(s)
    }

    fun decode(s: String): String? {
        return Uri.decode(s)
    }
}
