/*
 * Holds one process-wide EventBus and forwards every call to it through the main-thread
 * dispatcher. postRequest and postListener wrap a callback into a message for sendCall,
 * postCallback feeds results to handleCallback, and sendAsync publishes events.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.executor.Dispatcher

object GlobalEventHub {
    val bus = EventBus()

    fun <T, R> postMessage(message: CallbackEvent<T, R>) {
        Dispatcher.runOnMainThread { bus.sendCall(message) }
    }

    fun <T, R> postRequest(e: Int, data: T, fn: (Int, String, R) -> Unit) {
        @Suppress("UNCHECKED_CAST")
        val message = CallbackEvent<T, R>(e, data, fn as (Int, String, R?) -> Unit)
        postMessage(message)
    }

    fun <R> postListener(e: Int, fn: (Int, String, R) -> Unit) {
        @Suppress("UNCHECKED_CAST")
        postMessage(UnitCallbackEvent<R>(e, fn as (Int, String, R?) -> Unit))
    }

    fun postCallback(eventId: Int, callbackId: Int, status: Int, returnValue: Any? = null) {
        Dispatcher.runOnMainThread {
            bus.handleCallback(CallbackMessage(eventId, callbackId, status, returnValue))
        }
    }

    /**
     * sync = true goes through runOnMainThread; false always queues with postMain.
     */
    fun sendAsync(e: Int, data: Any? = null, sync: Boolean = false) {
        if (sync) {
            Dispatcher.runOnMainThread { bus.send(e, data) }
        } else {
            Dispatcher.postMain { bus.send(e, data) }
        }
    }

    /**
     * Removes e from the bus's active set on the main thread.
     */
    fun postAddEvent(e: Int) {
        Dispatcher.runOnMainThread { bus.clearActive(e) }
    }
}
