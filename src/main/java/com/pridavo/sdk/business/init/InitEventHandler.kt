/*
 * Connects SDK lifecycle and request events on an event bus to SDK setup work, and answers
 * requests through GlobalEventHub callbacks. It handles activity create and resume, the init,
 * review and store-guide requests, and FAID-ready events, which it logs as SDK events. The two
 * collaborators share state: `starter` is built over `helper`, and both take part in init and
 * activity handling. `onCreate` runs its setup once, and `callInit` runs the full setup sequence
 * until its callback has set `inited`.
 */
package com.pridavo.sdk.business.init

import com.pridavo.sdk.Stardust_DataInit
import com.pridavo.sdk.Stardust_InitOptions
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.down.DownEventManager
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.NamedException
import com.pridavo.sdk.common.SystemInfo
import com.pridavo.sdk.common.event.CallbackHandler
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventObserver
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.event.HandlerProvider
import com.pridavo.sdk.common.event.ReceiverHandler
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.logger.ClassLogger
import com.pridavo.sdk.common.storage.MmkvStore
import com.pridavo.sdk.common.util.isDebuggable

class InitEventHandler : HandlerProvider {

    /**
     * Receives this provider as its owner; its activity-result handler is registered on the bus in
     * attachQueue.
     */
    private val helper = ManagedSdkInitializer(this)
    /**
     * Wraps `helper` so the A/B-test and login-type setup in callInit can drive it before
     * finishing init.
     */
    private val starter = AbTestConfigInitHandler(helper, LOG)

    /**
     * Set by the first onCreate; any later onCreate is reported and ignored.
     */
    private var created = false
    /**
     * Set only inside callInit's callback, so every callInit that arrives before that callback has
     * run takes the full setup path.
     */
    private var inited = false

    override fun getSources(): List<EventObserver<*>> = emptyList()

    /**
     * Init, StoreGuide and FAIDReady are registered with extra event ids through withEvents,
     * besides their own event type.
     */
    override fun getHandlers(): List<EventHandler<*, *>> =
        listOf(
            ReceiverHandler(EventType.OnCreate.ordinal, ::onCreate),
            ReceiverHandler(EventType.OnResume.ordinal, ::onResume),
            CallbackHandler(EventType.Init.ordinal, ::callInit, 0)
                .withEvents(EventType.OnCreate.ordinal, EventType.OnBecomeActive.ordinal),
            CallbackHandler(EventType.RequestView.ordinal, ::callRequestReview),
            CallbackHandler(EventType.StoreGuide.ordinal, ::callStoreGuide)
                .withEvents(EventType.Login.ordinal),
            ReceiverHandler(EventType.FAIDReady.ordinal, ::onFAIDReady)
                .withEvents(EventType.Login.ordinal)
        )

    /**
     * Adds the secondary handlers to the same queue this provider is attached to.
     */
    override fun attachQueue(queue: EventBus) {
        queue.registerManager(starter)
        queue.registerManager(helper.createActivityResultHandler())
        queue.registerManager(LeaderboardHandler())
    }

    private fun onCreate(requestId: Int, activity: Any?, context: EventHandlerContext) {
        LOG.d { "onCreate - ${isDebuggable()} - ${SdkCore.startTime}" }
        // A repeated onCreate would reinstall the error providers and rerun launch tasks and the
        // buffered event flush, so it is reported and returned from.
        if (created) {
            ErrorReporter.reportException(NamedException("duplicate onCreate"))
            return
        }
        created = true
        // Lets error reports carry event names and localized status text.
        ErrorReporter.setEventNameProvider(::toEventName)
        ErrorReporter.setMessageProvider { code -> describeStatus(code) }

        helper.onBecomeActive(activity)

        LaunchUriHolder.runAppLaunchTasks()
        // In sandbox configs the SDK starts itself, posted to the main thread rather than run
        // inside this handler.
        if (SdkCore.appConfig.sandbox) {
            Dispatcher.postMain { initSdk() }
        }
        DownEventManager.flushAll()
    }

    private fun initSdk() {
        Stardust_SDK.init(SdkCore.sdkInfo.pkgv) { code, msg, _ ->
            LOG.i { "autoStart init callback, ret=$code" }
            // Login is attempted only when init reports code 1.
            if (code == 1) {
                Stardust_SDK.login { loginCode, _, _ ->
                    LOG.d { "autoStart login callback, ret=$loginCode" }
                }
            }
        }
    }

    private fun callInit(requestId: Int, options: Stardust_InitOptions, context: EventHandlerContext) {
        LOG.d { "callInit,inited=${inited}" }
        // Builds the init reply. `fids` joins union ids with commas, so ids a and b give "a,b".
        // `sdk` can be true only on android and `ali` only on ios.
        val callback = {
            val platform = SystemInfo.platform
            val sdk = SdkCore.sdkInfo
            val data = Stardust_DataInit(
                systemPlatform = platform,
                did = sdk.did,
                downChannal = options.appv,
                version = SdkCore.sdkInfo.pkgv,
                sdkVersion = SdkCore.sdkInfo.sdkVersion,
                fids = SdkCore.appConfig.getUnionIds().joinToString(","),
                debug = isDebuggable(),
                sdk = SystemInfo.platform == "android" && SdkCore.isInitialized.value,
                ali = SystemInfo.platform == "ios" && helper.isAliEnabled()
            )
            inited = true
            LOG.d { "callInit,inited=${inited},data=$data" }
            GlobalEventHub.postCallback(requestId, 1, ResultCode.Success.ordinal, data)
        }
        // First-time order matters: `appv` is stored, remote configs are loaded and applied, then
        // the helper is initialized, and `isInitialized` is taken from the result before the A/B
        // fetch finishes and the reply is sent.
        if (!inited) {
            SdkCore.sdkInfo.appv = options.appv

            RemoteConfigManager.loadRemoteConfigs()
            helper.configureRemoteConfig()
            starter.applyInitValues()
            starter.loadLoginTypes()
            helper.initialize(options)
            SdkCore.isInitialized.value = helper.isEnabled()
            starter.fetchAbTestThen {
                helper.runAndFinish(callback)
                LaunchUriHolder.runInitTask()
            }
            return
        }
        // Already initialized: the reply is built and posted at once, without repeating setup.
        callback()
    }

    private fun callRequestReview(requestId: Int, unit: Unit, context: EventHandlerContext) {
        SdkCore.pushManager.logAppEvent("requestReview", emptyMap())

        helper.requestReview()
    }

    private fun onFAIDReady(requestId: Int, event: Pair<Int, String>?, context: EventHandlerContext) {
        // Picks the log payload from the event code. 1 gives empty data, (2, "x") gives {mst=x},
        // and 3 gives {rg=...}. A null event or any other code gives empty data. Codes other than
        // 1 and 2 are dropped entirely when restriction 2 is active.
        val mst = when (event?.first) {
            1 -> emptyMap<String, Any?>()
            2 -> mapOf("mst" to event.second)
            3 -> {
                if (SdkCore.restrictions.isRestricted(2)) {
                    return
                }
                mapOf<String, Any?>("rg" to event.second)
            }
            else -> {
                if (SdkCore.restrictions.isRestricted(2)) {
                    return
                }
                emptyMap<String, Any?>()
            }
        }
        SdkCore.pushManager.logSdkEvent("/flowsdk/event", mapOf("event" to "faid", "data" to mst), kind = 1)
    }

    private fun onResume(requestId: Int, activity: Any?, context: EventHandlerContext) {
        LOG.d { "onResume" }
        helper.logMainIntentData(activity)
        // Clears the queue's active state for this request id once resume has been handled.
        context.eventQueue.clearActive(requestId)
    }

    private fun callStoreGuide(requestId: Int, event: Unit, context: EventHandlerContext) {
        // Only the exact string "1" shows the popup; any other value, null included, fails the
        // request at once.
        val show = RemoteConfigManager.getConfig("review_popup") == "1"
        if (!show) {
            GlobalEventHub.postCallback(requestId, 0, ResultCode.Fail.ordinal, null)
            return
        }
        SdkCore.pushManager.logAppEvent("requestStoreGuide", emptyMap())
        // Result 0 or 2 fails the request, and 3 also stores `checkReviewPop` before failing.
        // Result 1 with text goes to the helper and posts no callback here. Other codes post
        // nothing.
        PopupManager.show(PopupManager.PopupType.REVIEW) { result ->
            when (result.code) {
                0 -> {
                    GlobalEventHub.postCallback(requestId, 0, ResultCode.Fail.ordinal, null)
                }
                1 -> {
                    val text = result.text
                    if (text.isNullOrEmpty()) {
                        ErrorReporter.reportException(Exception("callStoreGuide text is null or empty"))
                        GlobalEventHub.postCallback(requestId, 0, ResultCode.Fail.ordinal, null)
                    } else {
                        helper.showStoreGuide(text)
                    }
                }
                2 -> {
                    GlobalEventHub.postCallback(requestId, 0, ResultCode.Fail.ordinal, null)
                }
                3 -> {
                    MmkvStore.getStore().putBool("checkReviewPop", true)
                    GlobalEventHub.postCallback(requestId, 0, ResultCode.Fail.ordinal, null)
                }
            }
        }
    }

    companion object {
        private val LOG = ClassLogger(InitEventHandler::class)

        // Event names are only resolved in debuggable builds; otherwise the raw id is used.
        private fun toEventName(code: Int): String? {
            if (!isDebuggable()) {
                return code.toString()
            }
            // An id beyond the enum's entries gives null rather than an exception; for example, in
            // a non-debuggable build, 5 simply becomes "5".
            return EventType.entries.getOrNull(code)?.name
        }

        /**
         * A code with no matching ResultCode entry is described as ResultCode.Unknown.
         */
        private fun describeStatus(code: Int): String =
            AppConfigLoader.getLocalizedText(ResultCode.entries.getOrNull(code) ?: ResultCode.Unknown)
    }

}
