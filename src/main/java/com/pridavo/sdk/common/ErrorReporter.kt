/*
 * Holds process-wide hooks for reporting, each kept in an atomic reference so it can be swapped
 * from any thread: an error handler, lookups that turn event ids and message codes into text, and
 * a switch that gates remote push logging. The setters can be called in any order. Until a
 * provider is set, message text is empty and event names fall back to the decimal id.
 */
package com.pridavo.sdk.common

import com.pridavo.sdk.business.push.sendRlog
import io.github.aakira.napier.LogLevel
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

internal object ErrorReporter {
    private val errorHandler: AtomicRef<ErrorHandler?> = atomic<ErrorHandler?>(null)
    private val eventNameProvider: AtomicRef<((Int) -> String?)?> = atomic<((Int) -> String?)?>(null)
    private val messageProvider: AtomicRef<((Int) -> String?)?> = atomic<((Int) -> String?)?>(null)
    private val enabled: AtomicBoolean = atomic(false)

    fun setEnabled(value: Boolean) {
        enabled.value = value
    }

    fun setMessageProvider(provider: (Int) -> String?) {
        messageProvider.value = provider
    }

    fun isEnabled(): Boolean = enabled.value

    fun messageFor(messageCode: Int): String =
        messageProvider.value?.invoke(messageCode) ?: ""

    fun logPushMessage(msg: String): Unit {
        if (enabled.value) {
            sendRlog(msg)
        }
    }

    fun setEventNameProvider(provider: (Int) -> String?) {
        eventNameProvider.value = provider
    }

    /**
     * Falls back to the number when there is no provider or it returns null, e.g. eventName(7)
     * gives "7".
     */
    fun eventName(eventId: Int): String =
        eventNameProvider.value?.invoke(eventId) ?: eventId.toString()

    fun setErrorHandler(value: ErrorHandler) {
        errorHandler.value = value
    }

    /**
     * The handler, if one is set, sees every throwable, but only critical ones are also logged at
     * error level.
     */
    fun reportException(throwable: Throwable, isCritical: Boolean = true) {
        errorHandler.value?.onError(throwable)
        if (isCritical) {
            Napier.log(LogLevel.ERROR, "pushException", throwable, "")
        }
    }
}
