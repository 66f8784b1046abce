/*
 * Pairs a callback with the set of event ids it listens to; EventBus files it under each id and
 * calls handle on every send. handle casts the data unchecked and catches any Throwable, logging
 * and reporting it without rethrowing.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.logger.ClassLogger

open class EventObserver<T>(val func: (Int, T, EventHandlerContext) -> Unit) {
    var events: MutableSet<Int> = mutableSetOf()

    /**
     * Returns the live set, so later addEvents calls change what unregisterObserver removes.
     */
    fun getEventIds(): Set<Int> {
        return events
    }

    companion object {
        private val logger = ClassLogger(EventObserver::class)

        private fun describeException(i: Int): String {
            return "handle exception,event=" + ErrorReporter.eventName(i)
        }
    }

    fun addEvents(vararg events: Int): EventObserver<T> {
        events.forEach {
            this.events.add(it)
        }
        return this
    }

    open fun handle(i: Int, o: Any?, context: EventHandlerContext) {
        try {
            func(i, o as T, context)
        } catch (e: Throwable) {
            logger.error(e) {
                describeException(i)
            }
            ErrorReporter.reportException(e, false)
        }
    }

}
