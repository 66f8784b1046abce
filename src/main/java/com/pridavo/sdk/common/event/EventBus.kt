/*
 * Routes integer-keyed events and request/callback messages between registered handlers and
 * observers, grouping them per event id in Slot objects. Until attachManagers runs, sendCall and
 * send only queue their input; attachManagers registers every provider, sets ready and replays the
 * queued messages, then the queued events. send marks ids 0–9999 as active, feeds the slot's
 * receivers, lets state-gated handlers drain pending work, and finally calls observers. sendCall
 * and handleCallback go through the single CallbackHandler per id, deferring when it is busy or
 * its states are not all active. The maps and sets carry no locking; GlobalEventHub routes its
 * calls through the main-thread dispatcher.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.NamedException
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.logger.ClassLogger
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic

class EventBus {
    companion object {

        /**
         * Registered ids must lie in [MIN_EVENT, MAX_EVENT]; ids from observeTimes start at 10000,
         * just above, so they never clash with them.
         */
        const val MIN_EVENT = 0
        const val MAX_EVENT = 9999

        /**
         * Value of nextId at which observeTimes restarts at 10000; the counter only grows, so it
         * reaches -9999 only after Int wrap-around, which keeps generated ids out of 0..9999.
         */
        const val RESET_ID = -MAX_EVENT

        /**
         * Id handed to a OnceObserver callback on its last delivery: -1, one below any valid
         * event.
         */
        const val NO_EVENT = MIN_EVENT - 1

        private val logger = ClassLogger(EventBus::class)

        private fun callerNotFoundMessage(a: CallbackEvent<*, *>): String {
            return "caller not found,$a"
        }

        private fun callerCallingMessage(e: CallbackHandler<*>, a: CallbackEvent<*, *>): String {
            return "caller is calling,${e.name},$a"
        }

        private fun callbackNotFoundMessage(c: CallbackMessage): String {
            return "caller not found,$c"
        }

        private fun callerWatchNotReadyMessage(e: CallbackHandler<*>, a: CallbackEvent<*, *>): String {
            return "caller watch events not ready,${e.name},$a"
        }

        private fun receiverWatchNotReadyMessage(m: ReceiverHandler<*>, i: Int): String {
            return "receiver watch events not ready,${m.name},${ErrorReporter.eventName(i)}"
        }

        /**
         * Adapter for waitFor's observer: ignores the event, data and context and reports success.
         */
        private fun completeTrue(complete: (Boolean) -> Unit, i: Int, o: Any?, context: EventHandlerContext) {
            complete(true)
        }

        /**
         * Runs when waitFor's delay ends; compareAndSet lets fn(false) run only if delivery has
         * not already set fired, and removing the observer stops a late event from calling fn
         * again.
         */
        private fun timeoutOnce(
            fired: AtomicBoolean,
            bus: EventBus,
            obs: TimedObserver,
            callback: (Boolean) -> Unit,
        ) {
            if (fired.compareAndSet(false, true)) {
                bus.unregisterObserver(obs)
                callback(false)
            }
        }
    }

    /**
     * One CallbackHandler per event id; a later registration for the same id replaces the earlier
     * one.
     */
    private val callers = mutableMapOf<Int, CallbackHandler<*>>()
    /**
     * Internal so OnceObserver can drop its own slot after the last delivery.
     */
    internal val slots = mutableMapOf<Int, Slot>()
    /**
     * Ids in [0, 9999] seen by send, minus those removed by clearActive; matchesStates checks
     * handlers against this set.
     */
    private val activeEvents = mutableSetOf<Int>()
    private var nextId = 10000

    /**
     * The two queues below collect sendCall and send input before attachManagers; they are nulled
     * afterwards because ready then bypasses them.
     */
    private var ready = false
    private var pendingMessages: MutableList<CallbackEvent<*, *>>? = mutableListOf()
    private var pendingEvents: MutableList<Pair<Int, Any?>>? = mutableListOf()

    /**
     * Each getter creates its list on first use, so callers never see null and unused lists are
     * never allocated.
     */
    class Slot {
        companion object {
            fun create(): Slot {
                return Slot()
            }
        }

        private var receivers: ArrayList<ReceiverHandler<*>>? = null
        private var handlers: ArrayList<EventHandler<*, *>>? = null
        private var observers: ArrayList<EventObserver<*>>? = null


        fun getObservers(): ArrayList<EventObserver<*>> {
            if (observers == null) {
                observers = ArrayList()
            }
            return observers!!
        }

        fun getReceivers(): ArrayList<ReceiverHandler<*>> {
            if (receivers == null) {
                receivers = ArrayList()
            }
            return receivers!!
        }

        fun getHandlers(): ArrayList<EventHandler<*, *>> {
            if (handlers == null) {
                handlers = ArrayList()
            }
            return handlers!!
        }
    }

    /**
     * All managers are registered before ready is set, so replayed messages and events find their
     * handlers; messages replay before events, each in arrival order.
     */
    fun attachManagers(vararg managers: HandlerProvider) {
        managers.forEach { registerManager(it) }

        ready = true
        pendingMessages?.forEach { sendCall(it) }
        pendingMessages = null
        pendingEvents?.forEach { (event, data) ->
            send(event, data)
        }
        pendingEvents = null
    }

    fun removeSlot(event: Int) {
        slots.remove(event)
    }

    fun isActive(event: Int): Boolean {
        return activeEvents.contains(event)
    }

    fun hasSlot(event: Int): Boolean {
        return slots.containsKey(event)
    }

    /**
     * Handlers are named after the provider's class, then its sources become observers, and only
     * then does the provider receive the bus through attachQueue.
     */
    fun registerManager(manager: HandlerProvider) {
        manager.getHandlers().forEach {
            registerHandler(manager::class.simpleName, it)
        }
        val sources = manager.getSources().toTypedArray()
        if (sources.isNotEmpty()) {
            registerObservers(* sources)
        }
        manager.attachQueue(this)
    }

    /**
     * The out-of-range id is reported before the throw, so e.g. id 10000 both reaches
     * ErrorReporter and aborts the registration.
     */
    private fun checkEventRange(event: Int) {
        if (event < MIN_EVENT || event > MAX_EVENT) {
            val e = RuntimeException("event($event)必须在[${MIN_EVENT},${MAX_EVENT}]范围内")
            ErrorReporter.reportException(e)
            throw e
        }
    }

    /**
     * Every handler, of either kind, is also listed under each id in its states; send uses this
     * list to let it drain pending work once that state arrives. Registering the same handler
     * twice lists it twice.
     */
    fun registerHandler(s: String?, handler: EventHandler<*, *>) {
        checkEventRange(handler.eventId)
        handler.name = s

        @Suppress("UNCHECKED_CAST")
        if (handler is CallbackHandler<*>) {
            callers[handler.eventId] = handler
        }else if (handler is ReceiverHandler<*>){
            val e = handler.eventId
            val slot = slots.getOrPut(e) {
                Slot.create()
            }
            slot.getReceivers().add(handler)
        }

        handler.states?.forEach { e ->
            checkEventRange(e)
            val slot = slots.getOrPut(e) {
                Slot.create()
            }
            slot.getHandlers().add(handler)
        }

    }

    /**
     * Each id is range-checked as it is added, so an out-of-range id throws after the earlier ids
     * are already registered.
     */
    fun registerObservers(vararg observers: EventObserver<*>) {
        observers.forEach { obs ->
            obs.getEventIds().forEach { e ->
                checkEventRange(e)
                val slot = slots.getOrPut(e) {
                    Slot.create()
                }
                slot.getObservers().add(obs)
            }
        }
    }

    /**
     * Removes by identity, every copy, from each slot of the observer's ids; emptied slots stay in
     * the map.
     */
    fun unregisterObserver(observer: EventObserver<*>) {
        observer.getEventIds().forEach {
            val slot = slots[it]
            if (slot != null) {
                val removes = mutableListOf<EventObserver<*>>()
                slot.getObservers().forEach { obs ->
                    if (obs === observer) {
                        removes.add(obs)
                    }
                }
                if (removes.isNotEmpty()) {
                    slot.getObservers().removeAll(removes)
                }
            }
        }
    }

    /**
     * func runs for the first times-1 sends of the returned id with that id, and on the times-th
     * with NO_EVENT, after which the slot is removed. For times = 2 and id 10000: the first send
     * gives 10000, the second gives -1.
     */
    fun <T> observeTimes(times: Int, func: (Int, T, EventHandlerContext) -> Unit): Int {
        if (nextId == RESET_ID) {
            nextId = 10000
        }
        val e = nextId++
        val o = OnceObserver<T>(e, func, times)
        val slot = slots.getOrPut(e) {
            Slot.create()
        }
        slot.getObservers().add(o)
        return e
    }

    /**
     * With a single delivery, func always receives NO_EVENT.
     */
    fun <T> observe(func: (Int, T, EventHandlerContext) -> Unit): Int {
        return observeTimes(1, func)
    }

    /**
     * An active i gives fn(true) at once; otherwise fn(true) comes on the next send of i. With
     * timeoutInSeconds > 0, fn(false) follows after that delay unless the event came first; 0 or
     * less waits indefinitely. E.g. waitFor(5, 3, fn) with event 5 sent after 1 s gives fn(true),
     * and the timer at 3 s does nothing.
     */
    fun waitFor(i: Int, timeoutInSeconds: Int, fn: (Boolean) -> Unit) {
        if (activeEvents.contains(i)) {
            fn(true)
            return
        }
        val fired = atomic(false)
        val obs = TimedObserver({ eventId, data, ctx -> completeTrue(fn, eventId, data, ctx) }, fired)
        obs.addEvents(i)
        registerObservers(obs)
        if (timeoutInSeconds > 0) {
            Dispatcher.postMainDelayed(timeoutInSeconds.toDuration(DurationUnit.SECONDS)) {
                timeoutOnce(fired, this, obs, fn)
            }
        }
    }

    private class TimedObserver(
        func: (Int, Any?, EventHandlerContext) -> Unit,
        private val fired: AtomicBoolean,
    ) : EventObserver<Any?>(func) {
        /**
         * Setting fired before the callback makes a pending timeout see the event as delivered,
         * and unregistering keeps fn to one success call.
         */
        override fun handle(i: Int, o: Any?, context: EventHandlerContext) {
            fired.value = true
            context.eventQueue.unregisterObserver(this)
            super.handle(i, o, context)
        }
    }

    /**
     * Removed ids gate handlers that require them again until the next send of that id.
     */
    fun clearActive(vararg events: Int){
        events.forEach{
            activeEvents.remove(it)
        }
    }

    fun runInBackground(fn: () -> Unit) {
        Dispatcher.postMain(fn)
    }

    /**
     * Four outcomes: queued before ready; an unknown id answered directly; a busy or state-gated
     * caller gets the message added to its pending list; otherwise the caller handles it with a
     * fresh context.
     */
    fun sendCall(message: CallbackEvent<*, *>) {
        if (!ready) {
            pendingMessages?.add(message)
            return
        }
        val e = callers[message.eventCode]
        if (e == null) {
            logger.error(tag = "privateCall") {
                callerNotFoundMessage(message)
            }
            val t = NamedException("EventQueue=caller_not_found", message.toString())
            ErrorReporter.reportException(t, false)
            // An unknown caller still gets a reply: returnValue 0, status -1.
            message.dispatch(CallbackMessage(message.eventCode, 0, -1))
            return
        }
        if (e.isHandling) {
            logger.info(tag = "privateCall") {
                callerCallingMessage(e, message)
            }
            e.addPending(message)
            return
        }
        if (!e.matchesStates(activeEvents)) {
            logger.warn(tag = "privateCall") {
                callerWatchNotReadyMessage(e, message)
            }
            e.addPending(message)
            return
        }
        e.handle(message, EventHandlerContext(this))
    }

    /**
     * After the optional re-broadcast, processMessage may yield a follow-up message, which runs at
     * once if the caller's states are active and is queued otherwise. The return inside apply
     * leaves handleCallback, not just the block.
     */
    fun handleCallback(message: CallbackMessage) {
        val e = callers[message.eventId]
        if (e == null) {
            logger.error(tag = "privateCallback") {
                callbackNotFoundMessage(message)
            }
            val t = NamedException("EventQueue=caller_not_found", message.toString())
            ErrorReporter.reportException(t, false)
            return
        }
        val watchPriority = e.priority
        // The event is re-broadcast with the returnValue as its data unless it equals the caller's
        // priority. A null priority always re-broadcasts.
        if (watchPriority != message.returnValue || watchPriority == null) {
            send(message.eventId, message.returnValue)
        }
        e.processMessage(message, this)?.apply {
            if (!e.matchesStates(activeEvents)) {
                e.addPending(this)
                return
            }
            e.handle(this, EventHandlerContext(this@EventBus))
        }
    }

    fun send(i: Int, o: Any?) {
        if (!ready) {
            pendingEvents?.add(Pair<Int, Any?>(i, o))
            return
        }
        // Ids from observeTimes never become active, so waitFor on them never completes
        // immediately.
        if (i >= 0 && i < 10000) {
            activeEvents.add(i)
        }

        // Active state is recorded even when nothing is registered for the id.
        val slot = slots[i] ?: return
        val data = Pair<Int, Any?>(i, o)

        // The count is taken once and each index is looked up with getOrNull, so a list that
        // shrinks during dispatch causes no out-of-bounds error, and receivers added during the
        // loop are not reached this time.
        val receiverCount = slot.getReceivers().size
        for (index in 0 until receiverCount) {
            val receiver = slot.getReceivers().getOrNull(index) ?: continue
            if (receiver.matchesStates(activeEvents)) {
                receiver.dispatch(data, EventHandlerContext(this@EventBus))
            } else {
                logger.warn(tag = "privateSend") {
                    receiverWatchNotReadyMessage(receiver, i)
                }
                // The event is parked and replayed on the receiver's next dispatch.
                receiver.addPending(data)
            }
        }
        val eventHandlerCount = slot.getHandlers().size
        for (index in 0 until eventHandlerCount) {
            val eventHandler = slot.getHandlers().getOrNull(index) ?: continue
            // Only handlers with pending work whose states are now all active take one step.
            if (eventHandler.hasPending() && eventHandler.matchesStates(activeEvents)) {
                eventHandler.processNext(EventHandlerContext(this@EventBus))
            }
        }
        // Over a copy: a waitFor observer removes itself while handled, which would make the next
        // observer in the list be skipped.
        for (observer in slot.getObservers().toList()) {
            observer.handle(i, o, EventHandlerContext(this@EventBus))
        }
    }

}
