/*
 * An exception whose message joins its bracketed name, its text and, when there is a cause, the
 * cause's message.
 */
package com.pridavo.sdk.common

open class NamedException(
    val name: String,
    val msg: String = "",
    cause: Throwable? = null
) : Exception(cause) {
    override val message: String?
        get() = if (cause != null)
                "[${name}]${msg},cause=${cause?.message}"
            else
                "[${name}]${msg}"
}
