/*
 * Forwards each TaskExecutor call to Dispatcher's shared scheduled thread pool, so tasks may run
 * concurrently on pool threads with no ordering between them.
 */
package com.pridavo.sdk.common.executor

import kotlin.time.Duration

class BackgroundExecutor : TaskExecutor {

    companion object {
        private val lazyInstance = lazy { newInstance() }

        private fun newInstance() = BackgroundExecutor()

        val instance: BackgroundExecutor
            get() = lazyInstance.value
    }

    override fun post(task: () -> Unit) {
        Dispatcher.executeAsync(task)
    }

    override fun postDelayed(delay: Duration, task: () -> Unit) {
        Dispatcher.scheduleDelayed(delay, task)
    }

    override fun waitUntil(interval: Duration, task: () -> Boolean) {
        // The first check runs one interval later; rescheduling stops once task returns false.
        Dispatcher.schedulePolling(interval, task)
    }
}
