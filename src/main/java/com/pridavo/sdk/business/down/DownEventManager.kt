/*
 * Routes downloaded event payloads by event name to handlers that are built once. Names with no
 * handler are ignored. `handleEvent` and `dispatchFromMap` feed payloads in, `flushAll` reloads
 * persisted ones, and `commitEvent` finalizes a committed one.
 */
package com.pridavo.sdk.business.down

import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.logger.Logger
import kotlin.jvm.JvmStatic

object DownEventManager {
    /**
     * Built on first access and keyed by `event`. With `associateBy`, a later handler with the
     * same event replaces an earlier one.
     */
    val handlers: Map<String, DownEventHandler> by lazy { createHandlers() }

    @JvmStatic
    fun notifyNewToken(token: String) {
        Logger.log {
            "DownEvent new token=$token"
        }
        GlobalEventHub.sendAsync(EventType.FAIDReady.ordinal, Pair(2, token), true)
    }

    @JvmStatic
    fun flushAll() {
        Dispatcher.executeAsync {
            handlers.values.forEach { it.load() }
        }
    }

    @JvmStatic
    fun commitEvent(eventName: String, restart: Boolean) {
        handlers[eventName]?.commitPending(restart)
    }

    /**
     * All three keys "_e", "_d" and "_v" are required; if any is missing, the message is dropped.
     * Accepted messages always take the asynchronous path.
     */
    @JvmStatic
    fun dispatchFromMap(data: Map<String, String>) {
        val eventName = data["_e"] ?: return
        val payload = data["_d"] ?: return
        val version = data["_v"] ?: return
        handleEvent(eventName, version, payload, false)
    }

    private fun createHandlers(): Map<String, DownEventHandler> {
        val list = mutableListOf<DownEventHandler>(SegmentDownEventHandler())
        validateHandlers(list)
        return list.associateBy { it.event }
    }

    @JvmStatic
    fun handleEvent(eventName: String, version: String, data: String, immediate: Boolean = true) {
        Logger.log {
            "DownEvent::handleData event=$eventName,data=$data"
        }
        SdkCore.pushManager.logAppEvent("down", mapOf("e" to eventName, "d" to data))
        if (immediate) {
            handlers[eventName]?.save(version, data)
        } else {
            Dispatcher.executeAsync {
                dispatchData(eventName, version, data)
            }
        }
    }

    private fun dispatchData(eventName: String, version: String, data: String) {
        handlers[eventName]?.save(version, data)
    }
}
