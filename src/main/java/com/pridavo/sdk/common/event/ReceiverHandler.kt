/*
 * Delivers an event's id and data to a callback, then replays anything parked earlier. EventBus
 * calls dispatch directly when the receiver's states are active and otherwise adds the pair to
 * pendingEvents; a later dispatch, or processNext when a watched state arrives, flushes that
 * backlog in arrival order.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.logger.ClassLogger

open class ReceiverHandler<T>(
    i: Int,
    func: (Int, T, EventHandlerContext) -> Unit,
) : EventHandler<T,Pair<Int,Any?>>(i,func){
    companion object {
        private val logger = ClassLogger(ReceiverHandler::class)

        private fun describeException(p:Pair<Int,Any?>): String {

            return "doHandle exception,event=" + ErrorReporter.eventName(p.first)
        }
    }

    override fun handle(o: Pair<Int, Any?>, context: EventHandlerContext) {
        dispatch(o, context)
    }

    /**
     * The current event runs before the older pending ones.
     */
    open fun dispatch(data: Pair<Int, Any?>, context: EventHandlerContext) {
        invokeHandler(data, context)
        if (pendingEvents.isNotEmpty()) {
            pendingEvents.forEach { invokeHandler(it, context) }
            pendingEvents.clear()
        }
    }

    /**
     * Exceptions are logged and reported, not rethrown, so the rest of the backlog still runs.
     */
    open fun invokeHandler(data: Pair<Int, Any?>, context: EventHandlerContext) {
        try {
            func(data.first, data.second as T, context)
        } catch (e: Throwable) {
            logger.error(e) {
                describeException(data)
            }
            ErrorReporter.reportException(e, false)
        }
    }

    /**
     * Dispatches the oldest pending pair, which in turn flushes the rest of the backlog.
     */
    override fun processNext(context: EventHandlerContext) {
        dispatch(pendingEvents.removeFirst(), context)
    }


}
