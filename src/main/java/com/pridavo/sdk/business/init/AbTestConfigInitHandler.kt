/*
 * Serves the AbtestConfig request and the config steps SdkInitializer runs at init. A request
 * starts a Remote Config fetch, records its number in pending, and may arm a timeout. The fetch
 * result, the timeout and an AbtestConfigStop event then race through answer, which posts only for
 * the request still pending and clears it afterwards. With once set, the fetch is skipped when an
 * earlier run already succeeded. The init helpers apply the API domain, load the login types from
 * metadata, and run a step once the server's config fetch ends.
 */
package com.pridavo.sdk.business.init

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pridavo.sdk.business.CacheKeys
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
import com.pridavo.sdk.common.logger.ClassLogger
import com.pridavo.sdk.common.storage.MmkvStore
import com.pridavo.sdk.helper.ResourceHelper
import kotlin.time.Duration.Companion.seconds

/**
 * The A/B test values: Firebase Remote Config, whose values at init set the API domain and whose
 * fetch (SdkInitializer.fetchRemoteConfig) answers AbtestConfig; and the server's config
 * (RemoteConfigManager, /sdk/api/config/), which init fetches before it replies. Every method runs
 * on the main thread, where the bus runs.
 */
internal class AbTestConfigInitHandler(
    private val helper: SdkInitializer,
    private val log: ClassLogger,
) : HandlerProvider {

    /**
     * Number of the AbtestConfig request waiting for its answer, 0 when none waits.
     */
    private var pending = 0
    /**
     * Numbers requests from 1 so that none matches pending's idle value of 0. A newer request
     * takes over pending from an older one.
     */
    private var requestCount = 0

    /**
     * AbtestConfig is tied to the Init event through withEvents, while the stop receiver has no
     * such tie.
     */
    override fun getHandlers(): List<EventHandler<*, *>> =
        listOf(
            CallbackHandler(EventType.AbtestConfig.ordinal, ::callAbtestConfig)
                .withEvents(EventType.Init.ordinal),
            ReceiverHandler(EventType.AbtestConfigStop.ordinal, ::onAbtestConfigStop)
        )

    /**
     * Applies the API domain of the Remote Config values active now (an empty one keeps the
     * current host).
     */
    fun applyInitValues() {
        RemoteConfigLoader.loadApiDomain(SdkInitializer::getRemoteConfigString)
    }

    /**
     * The login types are those of the app's APP_PARAM1 setting; no other source names them.
     */
    fun loadLoginTypes() {
        SdkCore.appConfig.updateAppParam(ResourceHelper.getActivityMetaData("stardust_res_APP_PARAM1"))
    }

    /**
     * Fetches the server's configs; fn runs after the fetch, whether it answered or not.
     */
    fun fetchAbTestThen(fn: () -> Unit) {
        RemoteConfigManager.fetchRemoteConfigs { status ->
            Dispatcher.runOnMainThread {
                log.d { "fetchAbTestThen, status=$status" }
                fn()
            }
        }
    }

    /**
     * Answers (1, Success, values) after a Remote Config fetch and activation, or at once when
     * once is set and a fetch succeeded before (ab_succ, kept across runs). A failed or throttled
     * fetch answers 0 with Fail, and a fetch outlasting ts seconds (ts > 0) answers 0 with
     * Timeout; both hand over the values active then.
     */
    private fun callAbtestConfig(requestId: Int, option: Pair<Boolean, Int>, context: EventHandlerContext) {
        val (once, ts) = option
        if (once && MmkvStore.getStore().getBool(CacheKeys.abSuccessKey)) {
            GlobalEventHub.postCallback(requestId, 1, ResultCode.Success.ordinal, activeValues())
            return
        }
        // Example: a second request made while the first still waits sets pending to 2, so the
        // first request's fetch result or timeout, which carry 1, are dropped by answer.
        val request = ++requestCount
        pending = request
        // Waits on the context's queue for one RemoteConfigResult under the event id handed to
        // helper.fetchRemoteConfig.
        val eventId = context.eventQueue.observeTimes<RemoteConfigResult>(1) { _, result, _ ->
            if (result.status == 1) {
                // Stored before answer runs, so a later request with once set answers at once even
                // if this request's answer lost the race to the timeout.
                MmkvStore.getStore().putBool(CacheKeys.abSuccessKey, true)
                answer(request, 1, ResultCode.Success)
            } else {
                answer(request, 0, ResultCode.Fail)
            }
        }
        helper.fetchRemoteConfig(eventId, 0)
        if (ts > 0) {
            // Example: ts = 5 posts Timeout after five seconds unless the fetch answered first. A
            // ts of 0 or less waits for the fetch alone.
            Dispatcher.postMainDelayed(ts.seconds) { answer(request, 0, ResultCode.Timeout) }
        }
    }

    /**
     * Stops the wait: a waiting request is answered now, 0 with Fail and the values active.
     */
    private fun onAbtestConfigStop(eventId: Int, data: Any?, context: EventHandlerContext) {
        // When nothing waits, pending is 0 and answer posts nothing.
        answer(pending, 0, ResultCode.Fail)
    }

    // Only the first answer for the waiting request is posted.
    private fun answer(request: Int, ret: Int, code: ResultCode) {
        if (request == 0 || request != pending) {
            return
        }
        pending = 0
        log.d { "abtestConfig answer, ret=$ret" }
        // Posts to the AbtestConfig event, unlike the once path, which answers requestId, and
        // attaches the values active at this moment.
        GlobalEventHub.postCallback(EventType.AbtestConfig.ordinal, ret, code.ordinal, activeValues())
    }

    /**
     * Every Remote Config key, with its value read as a string.
     */
    private fun activeValues(): Map<String, String> =
        FirebaseRemoteConfig.getInstance().all.mapValues { it.value.asString() }
}
