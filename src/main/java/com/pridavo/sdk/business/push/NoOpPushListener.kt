package com.pridavo.sdk.business.push

/**
 * 空实现的推送监听器。
 */
class NoOpPushListener : PushEventListener {
    companion object {
        /**
         * Callable from Java as a static method; it has no effect.
         */
        @JvmStatic
        fun initialize() {
        }
    }

    /**
     * Every callback ignores its map.
     */
    override fun onMessageReceived(map: Map<PushEventKey, Any?>) {
    }

    override fun onNotificationOpened(map: Map<PushEventKey, Any?>) {
    }

    override fun onNotificationDismissed(map: Map<PushEventKey, Any?>) {
    }

    override fun onTokenRefreshed(map: Map<PushEventKey, Any?>) {
    }
}
