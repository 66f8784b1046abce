/*
 * An exception that carries a ResultCode, with its message defaulting to that code's name.
 */
package com.pridavo.sdk.business

class LocalizedException(
    val langText: ResultCode,
    msg: String = langText.name,
    cause: Throwable? = null
) : Exception(msg, cause)
