/*
 * Holds process-wide SDK state: the start time, config, device info, push recorder, API host,
 * login session, restrictions and app callbacks. The URL builders join NetworkConfig.protocol, an
 * optional subdomain followed by '-', host.value and the path. Events go to the app's
 * eventCallback on the main thread, with their data converted to JSON text. The charge-can value
 * comes from a replaceable provider function.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.Stardust_DataCharge
import com.pridavo.sdk.business.login1.LoginSession
import com.pridavo.sdk.business.push.PushEventRecorder
import com.pridavo.sdk.common.NetworkConfig
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.util.now
import com.pridavo.sdk.common.util.toJsonElement
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

/**
 * appConfig, sdkInfo, pushManager and host are each created on their first access, not when this
 * object loads.
 */
object SdkCore {

    /**
     * Taken when SdkCore is first initialized, not when the app process starts.
     */
    val startTime = now()

    private val sdkInfoLazy = lazy(::createSdkInfo)
    private val appConfigLazy = lazy(::createAppConfig)
    private val pushManagerLazy = lazy(::createPushManager)
    // The host comes from the app's meta-data, which needs a tracked activity.
    private val hostLazy = lazy { atomic(BusinessHelper.getApiHost()) }

    private val chargeCanProvider = atomic<() -> Int>(::defaultChargeCan)

    val isInitialized = atomic(false)
    val isBusy = atomic(false)
    /**
     * Returns the atomic reference itself, so a write to host.value is seen by every URL builder
     * below.
     */
    val host: AtomicRef<String>
        get() = hostLazy.value
    val timeoutSeconds = atomic(60)
    val chargeCallback =
        atomic<((event: Int, outString: String, data: Stardust_DataCharge) -> Unit)?>(null)
    val eventCallback = atomic<((event: String, data: String?) -> Unit)?>(null)

    val loginState = LoginSession()
    val restrictions = Restrictions()
    val appConfig: AppConfig
        get() = appConfigLazy.value
    val sdkInfo: DeviceInfo
        get() = sdkInfoLazy.value
    val pushManager: PushEventRecorder
        get() = pushManagerLazy.value

    private fun defaultChargeCan() = 0

    private fun createAppConfig() = AppConfigLoader.loadAppConfig()
    private fun createSdkInfo() = BusinessHelper.createDeviceInfo()
    private fun createPushManager() = PushEventRecorder()

    fun getChargeCanValue(): Int = chargeCanProvider.value()

    /**
     * The new provider is stored first and then called once right away. A result of 1 sends
     * ChargeCan with 1; any other result posts an add event instead.
     */
    fun setChargeCanProvider(fn: () -> Int) {
        chargeCanProvider.value = fn
        if (fn() == 1) {
            GlobalEventHub.sendAsync(EventType.ChargeCan.ordinal, 1)
        } else {
            GlobalEventHub.postAddEvent(EventType.ChargeCan.ordinal)
        }
    }

    fun isHostEmpty() = host.value.isEmpty()

    /**
     * With primaryId "ab", host "h" and path "/x", the URL is the protocol followed by
     * "://ab-h/x". Only null falls back to buildAppUrl, so unlike buildSubdomainUrl an empty
     * primaryId is still used as a prefix.
     */
    fun buildUrl(path: String): String {
        val subdomain = loginState.primaryId.value
        return if (subdomain != null) {
            "${NetworkConfig.protocol}://${subdomain}-${host.value}$path"
        } else {
            buildAppUrl(path)
        }
    }

    fun buildAppUrl(path: String) = "${NetworkConfig.protocol}://${host.value}$path"

    fun buildSubdomainUrl(subdomain: String?, path: String): String {
        return if (subdomain.isNullOrEmpty()) {
            "${NetworkConfig.protocol}://${host.value}$path"
        } else {
            "${NetworkConfig.protocol}://${subdomain}-${host.value}$path"
        }
    }

    // The first two characters of the order number select the subdomain.
    fun buildOrderUrl(orderSn: String, path: String): String {
        // An order number shorter than two characters makes substring throw, and the app URL
        // without a subdomain is returned instead; "ab123" gives the "ab-" prefix.
        try {
            val subdomain = orderSn.substring(0, 2)
            return "${NetworkConfig.protocol}://${subdomain}-${host.value}$path"
        } catch (ignore: Throwable) {
            return buildAppUrl(path)
        }
    }

    private fun dispatchEvent(event: String, data: Any?) {
        // The callback is read again when the posted block runs, so whichever callback is set at
        // that moment is the one invoked.
        val callback = eventCallback.value!!
        callback(event, data?.toJsonElement()?.toString())
    }

    fun emitEvent(event: String, data: Any?) {
        // With no callback set the event is dropped, not queued for later.
        if (eventCallback.value != null) {
            Dispatcher.runOnMainThread { dispatchEvent(event, data) }
        }
    }

    /**
     * Report kinds held back from upload (FAIDReady checks kind 2). Nothing in the SDK adds one,
     * so no kind is restricted.
     */
    class Restrictions {
        private val restricted = emptySet<Int>()

        fun isRestricted(kind: Int) = kind in restricted
    }
}
