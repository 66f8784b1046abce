/*
 * Routes each TaskExecutor call to Dispatcher's Main-looper handler, so all tasks run on the Main
 * thread.
 */
package com.pridavo.sdk.common.executor

import kotlin.time.Duration

class MainThreadExecutor : TaskExecutor {

    companion object {
        private val lazyInstance = lazy { MainThreadExecutor() }
        val instance: MainThreadExecutor get() = lazyInstance.value
    }

    override fun post(task: () -> Unit) {
        // Always queues the task, even when the caller is already on Main; it never runs inline.
        Dispatcher.postMain(task)
    }

    override fun postDelayed(delay: Duration, task: () -> Unit) {
        Dispatcher.postMainDelayed(delay, task)
    }

    override fun waitUntil(interval: Duration, task: () -> Boolean) {
        Dispatcher.postPollingMain(interval, task)
    }

}
