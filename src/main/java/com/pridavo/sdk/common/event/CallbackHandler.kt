/*
 * Runs one callback event at a time. handle marks the handler busy, keeps the event's consumer and
 * runs func. A later CallbackMessage given to processMessage delivers the result to that consumer
 * and frees the handler. If func throws, the handler posts its own failure message to the event
 * queue, with return value 0 and either the EventException code or -1. processNext starts the next
 * queued event only while the handler is idle.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.logger.ClassLogger

/**
 * Handles callback events one at a time, keeping the callback of the event in progress.
 */
open class CallbackHandler<T>(
    eventId: Int,
    func: (Int, T, EventHandlerContext) -> Unit,
    val priority: Int? = null
) : EventHandler<T, CallbackEvent<*, *>>(eventId = eventId, func = func) {
    /**
     * Set in handle and cleared in processMessage; while it is true, processNext leaves the queue
     * alone.
     */
    var isHandling = false
        private set
    private var pendingHook: ((CallbackMessage) -> Unit)? = null

    override fun handle(e: CallbackEvent<*, *>, context: EventHandlerContext) {
        isHandling = true
        pendingHook = e.asConsumer()
        try {
            @Suppress("UNCHECKED_CAST")
            func(e.eventCode, e.data as T, context)
        } catch (exception: Throwable) {
            logger.error(exception) { "handle exception," + e }
            ErrorReporter.reportException(exception, false)
            if (exception is EventException) {
                context.eventQueue.handleCallback(CallbackMessage(e.eventCode, 0, exception.messageCode))
            } else {
                context.eventQueue.handleCallback(CallbackMessage(e.eventCode, 0, -1))
            }
        }
    }

    override fun processNext(context: EventHandlerContext) {
        if (!isHandling) {
            // removeFirst throws on an empty deque, so hasPending must be true before this is
            // called.
            handle(pendingEvents.removeFirst(), context)
        }
    }

    /**
     * Finishes the event in progress and returns the next pending event, if any.
     *
     * @param e The received message
     */
    open fun processMessage(e: CallbackMessage, eventQueue: EventBus): CallbackEvent<*, *>? {
        // While an event is in progress, the consumer is posted through Dispatcher.postMain.
        // Failures inside the consumer are caught and reported as non-critical, so they do not
        // stop the reset below.
        maybeDispatch(pendingHook, isHandling, e, eventQueue)
        isHandling = false
        pendingHook = null
        // The next event is removed but not handled here; handling it is left to the caller.
        return if (!pendingEvents.isEmpty()) pendingEvents.removeFirst() else null
    }

    private fun maybeDispatch(
        callback: ((CallbackMessage) -> Unit)?,
        dispatch: Boolean,
        message: CallbackMessage,
        events: EventBus
    ) {
        if (callback == null) {
            logger.warn { "no callback," + message }
        } else {
            if (dispatch) {
                Dispatcher.postMain {
                    try {
                        logger.debug { "callback1 - " + message }
                        callback.invoke(message)
                    } catch (e: Throwable) {
                        logger.error(e) { "callback fail," + message }
                        ErrorReporter.reportException(e, false)
                    }
                }
            } else {
                try {
                    logger.debug { "callback2 - " + message }
                    callback.invoke(message)
                } catch (e: Throwable) {
                    logger.error(e) { "callback fail," + message }
                    ErrorReporter.reportException(e, false)
                }
            }
        }
    }

    companion object {
        val logger = ClassLogger(CallbackHandler::class)
    }
}
