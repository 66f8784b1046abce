/*
 * An exception that carries a message code. Its message starts with the code's resolved text and
 * ends with "exception" when no message was given.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.ErrorReporter

class EventException(
    val messageCode: Int,
    msg: String? = null,
    cause: Throwable? = null
) : Exception(msg, cause) {
    constructor(messageCode: Int, cause: Throwable?) : this(messageCode, null, cause)

    override val message: String?
        get() = ErrorReporter.messageFor(messageCode) + "," + (super.message ?: "exception")
}
