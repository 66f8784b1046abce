/*
 * Builds log records for two streams, SDK log and app log, and hands them as JSON to one of two
 * PushEventSender instances that share a single executor. logSdkEvent and logAppEvent only post
 * work, and the payload is built on the executor. It is enriched with device info chosen by kind,
 * the app id, a timestamp and, when a uid exists, login fields. The class also registers a handler
 * that forwards CustomerEvent payloads into an EventContext, and it starts flushing both senders
 * once OnCreate has arrived.
 */
package com.pridavo.sdk.business.push

import com.pridavo.sdk.business.CounterStore
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventObserver
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.event.HandlerProvider
import com.pridavo.sdk.common.event.ReceiverHandler
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.util.now
import com.pridavo.sdk.common.util.toJsonElement
import kotlinx.atomicfu.atomic
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * 推送事件记录器：监听客户事件并记录日志。
 */
class PushEventRecorder : HandlerProvider {
    /**
     * Joined with SdkCore.startTime to form app event ids, e.g. start time 1700 and counter 3 give
     * "1700_3"; getAndIncrement gives each call a distinct number within this instance.
     */
    private val idCounter = atomic(0)
    /**
     * Shared by both senders and both log methods, so record building runs on it rather than on
     * the caller's thread.
     */
    private val executor = Dispatcher.getOrCreateExecutor()
    /**
     * These names equal the table names that SqlitePushEventStore creates.
     */
    private val sdkLogger = PushEventSender("sdk_log", executor)
    private val appLogger = PushEventSender("app_log", executor)

    /**
     * Runs after the senders above are set, because initializers run in source order. The
     * flushes wait for OnCreate, whose handler gives the SDK its activity first: the event
     * database opens with that context (opened before it, it would stay unusable).
     */
    init {
        Dispatcher.runOnMainThread {
            GlobalEventHub.bus.waitFor(EventType.OnCreate.ordinal, 0) {
                sdkLogger.flush()
                appLogger.flush()
            }
        }
    }

    /**
     * The same instance is returned by getContext, so callers see the state that pushCustomerEvent
     * feeds into it.
     */
    private val contextHolder = EventContext()

    /**
     * 获取事件处理器。
     */
    override fun getHandlers(): List<EventHandler<*, *>> {
        // A single handler, keyed by the CustomerEvent ordinal, whose payload is a string paired
        // with a map.
        return listOf(
            ReceiverHandler<Pair<String, Map<String, Any?>>>(
                EventType.CustomerEvent.ordinal,
                ::pushCustomerEvent
            )
        )
    }

    /**
     * 获取事件来源。
     */
    override fun getSources(): List<EventObserver<*>> = emptyList()

    /**
     * 附加事件队列。
     */
    override fun attachQueue(queue: EventBus) {}

    /**
     * 获取事件上下文。
     */
    fun getContext(): EventContext = contextHolder

    /**
     * 处理客户事件并交给事件上下文。
     */
    private fun pushCustomerEvent(kind: Int, payload: Pair<String, Map<String, Any?>>, context: EventHandlerContext) {
        // kind and context are ignored; only the pair's two parts are passed on.
        contextHolder.onCustomerEvent(payload.first, payload.second)
    }

    /**
     * 构建设备信息：KIND_FULL 为去掉空值的完整 JSON，KIND_RAW 为原始对象，其余为基础 JSON。
     */
    private fun buildDeviceInfo(kind: Int): Any {
        // Read on each call, so every record carries the device info current when the task runs.
        val deviceInfo = SdkCore.sdkInfo
        return when (kind) {
            // Entries whose JSON value is JsonNull are left out rather than written as null.
            KIND_FULL -> {
                JsonObject(
                    mapOf(
                        "did" to deviceInfo.did.toJsonElement(),
                        "pkgv" to deviceInfo.pkgv.toJsonElement(),
                        "os" to deviceInfo.os.toJsonElement(),
                        "ab" to deviceInfo.ab.toJsonElement(),
                        "adid" to deviceInfo.adid.toJsonElement(),
                        "faid" to deviceInfo.faid.toJsonElement(),
                        "oaid" to deviceInfo.oaid.toJsonElement()
                    ).filterValues { it != JsonNull }
                )
            }
            // Returns the sdkInfo object itself, not JSON; it is converted only when the whole
            // payload goes through toJsonElement.
            KIND_RAW -> deviceInfo
            else -> {
                // Any kind other than 1 or 2, including KIND_BASIC, gets only did, pkgv and os,
                // with null values kept.
                JsonObject(
                    mapOf(
                        "did" to deviceInfo.did.toJsonElement(),
                        "pkgv" to deviceInfo.pkgv.toJsonElement(),
                        "os" to deviceInfo.os.toJsonElement()
                    )
                )
            }
        }
    }

    /**
     * 记录 SDK 事件。
     */
    fun logSdkEvent(path: String, data: Map<String, Any?>, includeRole: Boolean = true, kind: Int = KIND_BASIC) {
        // Returns at once; login state, device info and the timestamp are read when the task runs,
        // not at call time.
        executor.post {
            writeSdkEvent(data, kind, includeRole, path)
        }
    }

    /**
     * 记录应用事件。
     */
    fun logAppEvent(event: String, data: Map<String, Any?>, includeRole: Boolean = false, kind: Int = KIND_BASIC) {
        // Same deferred pattern as logSdkEvent, but includeRole defaults to false here.
        executor.post {
            writeAppEvent(data, includeRole, kind, event)
        }
    }

    /**
     * 写入 SDK 日志。
     */
    private fun writeSdkEvent(data: Map<String, Any?>, kind: Int, includeRole: Boolean, path: String) {
        // Copies the map, so the caller's map is not changed; keys set below replace any caller
        // keys of the same name.
        val payload = data.toMutableMap()
        payload["di"] = buildDeviceInfo(kind)
        payload["appid"] = SdkCore.appConfig.appId
        payload["_m_c"] = now().toString()
        // Login fields are added only when includeRole is set and a uid exists.
        if (includeRole) {
            val loginState = SdkCore.loginState
            if (loginState.hasUid()) {
                payload["uid"] = loginState.getUid()
                payload["_rid"] = loginState.getDisplayName()
                payload["_rnm"] = loginState.getAvatarUrl()
                payload["_rsid"] = loginState.getEmail()
                payload["_rlv"] = loginState.getPhone()
            }
        }
        sdkLogger.sendIfEnabled(path, payload.toJsonElement().toString())
    }

    /**
     * 写入应用日志。
     */
    private fun writeAppEvent(data: Map<String, Any?>, includeRole: Boolean, kind: Int, event: String) {
        // Null values are dropped and the rest become strings, e.g. {a=1, b=null} gives {a="1"};
        // the map is then widened to String? so the login getters fit.
        val payload = data.mapNotNull { (key, value) ->
            value?.let { key to it.toString() }
        }.toMap().toMutableMap<String, String?>()
        payload["id"] = "${SdkCore.startTime}_${idCounter.getAndIncrement()}"
        payload["_m_c"] = now().toString()
        if (includeRole) {
            payload["_m_h1"] = CounterStore.getInstance().getHeartbeatCount().toString()
            payload["_m_r1"] = CounterStore.getInstance().getRewardCount().toString()
        }
        // Unlike the SDK log, role fields depend only on a uid existing; includeRole here controls
        // just the counters.
        val loginState = SdkCore.loginState
        if (loginState.hasUid()) {
            payload["_rid"] = loginState.getDisplayName()
            payload["_rnm"] = loginState.getAvatarUrl()
            payload["_rsid"] = loginState.getEmail()
            payload["_rlv"] = loginState.getPhone()
        }
        // Caller data is nested under "data", so its keys cannot collide with di, appid, event or
        // uid.
        val body = mutableMapOf<String, Any?>(
            "di" to buildDeviceInfo(kind),
            "appid" to SdkCore.appConfig.appId,
            "event" to event,
            "data" to payload
        )
        if (loginState.hasUid()) {
            // A null uid is written as an empty string.
            body["uid"] = loginState.getUid() ?: ""
        }
        val bodyJson = body.toJsonElement().toString()
        // The same JSON goes to the app sender under a fixed path and then to
        // PushSinks.requireData.
        appLogger.sendIfEnabled("/flowapp/event", bodyJson)
        PushSinks.requireData(bodyJson)
    }

    companion object {
        /**
         * Values of kind for buildDeviceInfo; any other number behaves like KIND_BASIC.
         */
        const val KIND_BASIC = 0
        const val KIND_FULL = 1
        const val KIND_RAW = 2
    }
}
