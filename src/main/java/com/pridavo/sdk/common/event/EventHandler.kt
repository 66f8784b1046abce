/*
 * Subclasses decide how one event is handled and when the next queued event starts. withEvents
 * builds up a set of state ids that matchesStates then requires.
 */
package com.pridavo.sdk.common.event

/**
 * Base for handlers of one event id, holding the events waiting to be handled.
 */
abstract class EventHandler<T1, T2>(
    val eventId: Int,
    val func: (Int, T1, EventHandlerContext) -> Unit
) {
    var name: String? = null
    val pendingEvents = ArrayDeque<T2>()
    var eventStates: MutableSet<Int>? = null
    val states: MutableSet<Int>?
        get() = eventStates

    abstract fun handle(e: T2, context: EventHandlerContext)

    abstract fun processNext(context: EventHandlerContext)

    /**
     * Adds to any ids from earlier calls and returns this for chaining.
     */
    fun withEvents(vararg events: Int): EventHandler<T1, T2> {
        if (eventStates == null) {
            eventStates = mutableSetOf()
        }
        eventStates!!.addAll(events.asList())
        return this
    }

    /**
     * Passes when no states were set; otherwise every required id must be present, so required
     * {1,2} fails against {1}.
     */
    open fun matchesStates(states: Set<Int>): Boolean {
        eventStates?.let { required ->
            if (!states.containsAll(required)) return false
        }
        return true
    }

    fun addPending(event: T2): Boolean = pendingEvents.add(event)

    fun hasPending(): Boolean = !pendingEvents.isEmpty()
}
