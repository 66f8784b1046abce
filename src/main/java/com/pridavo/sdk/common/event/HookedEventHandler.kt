/*
 * A CallbackHandler that calls a hook with the event before each handle, and with the result
 * message after processMessage, once the handler is already idle again.
 */
package com.pridavo.sdk.common.event

internal class HookedEventHandler<T>(
    eventId: Int,
    func: (Int, T, EventHandlerContext) -> Unit,
    private val hook: (CallbackEvent<*, *>?, CallbackMessage?) -> Unit,
    priority: Int? = null
) : CallbackHandler<T>(eventId = eventId, func = func, priority = priority) {
    private var hookCalled = false

    override fun handle(e: CallbackEvent<*, *>, context: EventHandlerContext) {
        hook(e, null)
        hookCalled = true
        super.handle(e, context)
    }

    override fun processMessage(e: CallbackMessage, eventQueue: EventBus): CallbackEvent<*, *>? {
        val result = super.processMessage(e, eventQueue)
        // This flag stops the after-hook from firing for a message that arrives when no event was
        // handled.
        if (hookCalled) {
            hookCalled = false
            hook(null, e)
        }
        return result
    }
}
