/*
 * Routes three events to one lazily created floating window: PushRoleData shows it, Logout removes
 * it, and ShowAccountCenter opens its main panel. The class supplies handlers only, with no event
 * sources and an empty attachQueue. Showing and removing both require the remote config value
 * "float_enable" to equal "1", read at the moment each event arrives. Opening the account center
 * requires a logged-in uid and reports an exception otherwise.
 */
package com.pridavo.sdk.business.float_

import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.init.RemoteConfigManager
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventObserver
import com.pridavo.sdk.common.event.HandlerProvider
import com.pridavo.sdk.common.event.ReceiverHandler

/**
 * 悬浮窗事件处理器
 */
class FloatEventHandler : HandlerProvider {
    /**
     * Kotlin's default lazy is synchronized, so the window is built once, on the first
     * getFloatView call, and all three handlers share it.
     */
    private val floatView = lazy { createFloatView() }

    companion object {
        private fun createFloatView() = FloatWindow()
    }

    fun getFloatView(): FloatWindow {
        return floatView.value
    }

    override fun attachQueue(queue: EventBus) {
    }

    override fun getSources(): List<EventObserver<*>> {
        return emptyList()
    }

    override fun getHandlers(): List<EventHandler<*, *>> {
        // Events are matched by EventType ordinal, so each id depends on where that constant sits
        // in the enum's declaration order.
        return listOf(
            ReceiverHandler(
                EventType.PushRoleData.ordinal,
                ::onShowFloatView
            ),
            ReceiverHandler(
                EventType.Logout.ordinal,
                ::onRemoveFloatView
            ),
            ReceiverHandler(
                EventType.ShowAccountCenter.ordinal,
                ::onShowAccountCenter
            )
        )
    }

    private fun onShowAccountCenter(eventId: Int, data: Any?, context: EventHandlerContext) {
        // Without a uid the window is never touched, so no panel opens while logged out.
        if (!SdkCore.loginState.hasUid()) {
            ErrorReporter.reportException(Exception("ShowAccountCenter not Logged"))
            return
        }
        getFloatView().openMainPanel()
    }

    /**
     * 显示悬浮窗事件响应联动
     */
    private fun onShowFloatView(eventId: Int, data: Any?, context: EventHandlerContext) {
        // Any other value, including an absent key, skips showing without an error.
        if (RemoteConfigManager.getConfig("float_enable") != "1") {
            return
        }
        getFloatView().showFloatView()
    }

    /**
     * 删除悬浮窗事件响应联动
     */
    private fun onRemoveFloatView(eventId: Int, data: Any?, context: EventHandlerContext) {
        // Removal reads the same flag at logout time, so it runs only while the flag is "1", and
        // only for a logout that succeeded (the re-broadcast Logout carries 1, a failed one 0).
        if (data != 1 || RemoteConfigManager.getConfig("float_enable") != "1") {
            return
        }
        getFloatView().removeFloatView()
    }
}
