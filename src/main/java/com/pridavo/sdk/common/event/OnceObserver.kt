package com.pridavo.sdk.common.event

/**
 * Observer for one id that counts down on each delivery. A remaining of 1 fires once.
 */
class OnceObserver<T>(i: Int, func: (Int, T, EventHandlerContext) -> Unit, private var remaining: Int) :
    EventObserver<T>(func) {

    init {
        addEvents(i)
    }

    // On the last delivery the slot is dropped and the handler receives NO_EVENT instead of the id.
    override fun handle(i: Int, o: Any?, context: EventHandlerContext) {
        // If remaining starts at 0 or below, it never equals 0 here, so the slot is never dropped
        // by this observer.
        remaining--
        val done = (remaining == 0)
        if (done) {
            context.eventQueue.slots.remove(i)
        }
        val statusId = if (done) EventBus.NO_EVENT else i

        super.handle(statusId, o, context)
    }


}
