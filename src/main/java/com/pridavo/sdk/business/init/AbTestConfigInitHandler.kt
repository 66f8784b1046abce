package com.pridavo.sdk.business.init

import com.pridavo.sdk.business.AppConfig
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.event.CallbackHandler
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.event.HandlerProvider
import com.pridavo.sdk.common.event.ReceiverHandler
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.logger.Logger2
import kotlin.time.Duration.Companion.seconds

/**
 * The remote config (RemoteConfigManager, the server's /sdk/api/config/) at init, and the
 * AbtestConfig answers drawn from it. Every method runs on the main thread, where the bus runs.
 */
internal class AbTestConfigInitHandler(
    private val helper: SdkInitializer,
    private val log: Logger2,
) : HandlerProvider {

    /**
     * Set once a fetch in this process answered 1; an AbtestConfig with once then needs no fetch.
     */
    private var fetched = false

    /**
     * Number of the AbtestConfig request waiting for its answer, 0 when none waits.
     */
    private var pending = 0
    private var requestCount = 0

    override fun getHandlers(): List<EventHandler<*, *>> =
        listOf(
            CallbackHandler(EventType.AbtestConfig.ordinal, ::callAbtestConfig)
                .withEvents(EventType.Init.ordinal),
            ReceiverHandler(EventType.AbtestConfigStop.ordinal, ::onAbtestConfigStop)
        )

    /**
     * Applies the API domain of the configs held (an empty one keeps the current host).
     */
    fun applyInitValues() {
        RemoteConfigLoader.loadApiDomain(RemoteConfigManager::getConfig)
    }

    /**
     * A non-empty "login_types" config (comma-separated) replaces the login types of APP_PARAM1.
     */
    fun loadLoginTypes() {
        val types = RemoteConfigManager.getConfig("login_types")
        if (types.isNotEmpty()) {
            SdkCore.appConfig.setUnionIds(AppConfig.parseUnionIds(types))
        }
    }

    /**
     * Fetches the configs; a fetch that answers 1 is applied. fn runs after the fetch either way.
     */
    fun fetchAbTestThen(fn: () -> Unit) {
        RemoteConfigManager.fetchRemoteConfigs { status ->
            Dispatcher.runOnMainThread {
                log.d { "fetchAbTestThen, status=$status" }
                if (status == 1) {
                    fetched = true
                    applyInitValues()
                    loadLoginTypes()
                }
                fn()
            }
        }
    }

    /**
     * Answers (1, Success, configs) after a fetch, or at once when once is set and the configs
     * were fetched already. A failed fetch answers 0 with Fail, and a fetch outlasting ts seconds
     * (ts > 0) answers 0 with Timeout; both hand over the configs held.
     */
    private fun callAbtestConfig(requestId: Int, option: Pair<Boolean, Int>, g: EventHandlerContext) {
        val (once, ts) = option
        if (once && fetched) {
            GlobalEventHub.postCallback(requestId, 1, ResultCode.Success.ordinal, RemoteConfigManager.getConfigs())
            return
        }
        val request = ++requestCount
        pending = request
        RemoteConfigManager.fetchRemoteConfigs { status ->
            Dispatcher.runOnMainThread {
                if (status == 1) {
                    fetched = true
                    answer(request, 1, ResultCode.Success)
                } else {
                    answer(request, 0, ResultCode.Fail)
                }
            }
        }
        if (ts > 0) {
            Dispatcher.postMainDelayed(ts.seconds) { answer(request, 0, ResultCode.Timeout) }
        }
    }

    /**
     * Stops the wait: a waiting request is answered now, 0 with Fail and the configs held.
     */
    private fun onAbtestConfigStop(eventId: Int, data: Any?, g: EventHandlerContext) {
        answer(pending, 0, ResultCode.Fail)
    }

    // Only the first answer for the waiting request is posted.
    private fun answer(request: Int, ret: Int, code: ResultCode) {
        if (request == 0 || request != pending) {
            return
        }
        pending = 0
        log.d { "abtestConfig answer, ret=$ret" }
        GlobalEventHub.postCallback(EventType.AbtestConfig.ordinal, ret, code.ordinal, RemoteConfigManager.getConfigs())
    }
}
