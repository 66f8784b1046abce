/*
 * Supplies handlers and optional event sources; attachQueue does nothing unless it is overridden.
 */
package com.pridavo.sdk.common.event

interface HandlerProvider {
    fun getHandlers(): List<EventHandler<*, *>>
    fun attachQueue(queue: EventBus) {}
    fun getSources(): List<EventObserver<*>> = emptyList()
}
