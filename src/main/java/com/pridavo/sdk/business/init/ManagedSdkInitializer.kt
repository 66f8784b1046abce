/*
 * Extends the base initializer so that, after the shared activation work, the ad platform SDK is
 * started on the main thread. It also supplies an event handler provider that routes activity
 * results raised under ResultCodes.ACTIVITY_RESULT_EVENT to FacebookManager. Its companion exposes
 * the base companion's user-property and remote-config lookups under this class's name.
 */
package com.pridavo.sdk.business.init

import com.pridavo.sdk.business.OnActivityResultData
import com.pridavo.sdk.business.ResultCodes
import com.pridavo.sdk.business.ads.max.MaxPlatform
import com.pridavo.sdk.business.fb.FacebookManager
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventObserver
import com.pridavo.sdk.common.event.HandlerProvider
import com.pridavo.sdk.common.event.ReceiverHandler
import com.pridavo.sdk.common.executor.Dispatcher
import io.github.aakira.napier.Napier

class ManagedSdkInitializer(val manager: InitEventHandler) : SdkInitializer() {
    /**
     * Supplies no event sources and one handler for ResultCodes.ACTIVITY_RESULT_EVENT, whose results are
     * passed to FacebookManager.
     */
    class ActivityResultHandler : HandlerProvider {
        /**
         * The bus is not kept because this provider only receives events through its handler and
         * never posts any.
         */
        override fun attachQueue(queue: EventBus) {
        }

        override fun getSources(): List<EventObserver<*>> = emptyList()

        override fun getHandlers(): List<EventHandler<*, *>> =
            listOf(ReceiverHandler(ResultCodes.ACTIVITY_RESULT_EVENT, this::onActivityResult))

        /**
         * requestCode and context are ignored; only the result data is logged and forwarded.
         */
        fun onActivityResult(requestCode: Int, result: OnActivityResultData, context: EventHandlerContext) {
            Napier.d { "onActivityResult - $result" }
            FacebookManager.onActivityResult(result)
        }
    }

    /**
     * Returns a new provider on each call; it holds no state, so instances are interchangeable.
     */
    fun createActivityResultHandler(): HandlerProvider {
        return ActivityResultHandler()
    }

    override fun onBecomeActive(activity: Any?) {
        // The base work runs first, so the activity is tracked and Firebase is set up before the
        // ad platform start is queued.
        super.onBecomeActive(activity)

        Dispatcher.postMain {
            MaxPlatform.INSTANCE.initSdk(0)
        }
    }

    fun logMessage(text: String) {
    }


    fun onStopped() {

    }

    companion object {
        fun setUserProperty(key: String, value: String) {
            SdkInitializer.setUserProperty2(key, value)
        }

        fun getRemoteConfigString(key: String): String {
            return SdkInitializer.getRemoteConfigString(key)
        }
    }


}
