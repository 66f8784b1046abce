/*
 * The result of an event: its id, a return value, a message code and optional data; toString
 * resolves the id and code through ErrorReporter.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.ErrorReporter

data class CallbackMessage(
    val eventId: Int,
    val returnValue: Int,
    val messageCode: Int,
    val data: Any? = null
) {
    override fun toString(): String =
        "CallbackMessage=event-${ErrorReporter.eventName(eventId)},ret-${returnValue},msg-${ErrorReporter.messageFor(messageCode)}"
}
