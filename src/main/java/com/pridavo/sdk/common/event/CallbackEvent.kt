/*
 * Pairs an event code and its payload with an optional callback that receives a return value, the
 * resolved message text and optional result data.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.ErrorReporter
import io.github.aakira.napier.Napier

open class CallbackEvent<T, R>(
    val eventCode: Int,
    val data: T,
    val callback: ((Int, String, R?) -> Unit)? = null
) {
    /**
     * The cast to R is unchecked, so data of the wrong type fails only where the callback uses it.
     */
    fun asConsumer(): (CallbackMessage) -> Unit = { message: CallbackMessage ->
        callback?.invoke(message.returnValue, ErrorReporter.messageFor(message.messageCode), message.data as R?)
    }

    override fun toString(): String =
        "${CallbackEvent::class.simpleName}=event-${ErrorReporter.eventName(eventCode)}"

    /**
     * Unlike asConsumer, this always passes null data, and it catches callback failures and
     * reports them as non-critical.
     */
    fun dispatch(message: CallbackMessage) {
        try {
            callback?.invoke(message.returnValue, ErrorReporter.messageFor(message.messageCode), null)
        } catch (exception: Throwable) {
            Napier.e(tag = CallbackEvent::class.simpleName, message = { "doCallback exception," + message })
            ErrorReporter.reportException(exception, false)
        }
    }
}
