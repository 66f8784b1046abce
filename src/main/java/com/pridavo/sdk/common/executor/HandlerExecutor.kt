package com.pridavo.sdk.common.executor

import android.os.Handler
import android.os.HandlerThread
import com.pridavo.sdk.common.SdkConfig
import kotlin.time.Duration

/**
 * Named [HandlerExecutor] backed by a daemon [HandlerThread].
 */
class HandlerExecutor(val name: String) : TaskExecutor {

    /**
     * The thread starts on first post, not at construction.
     */
    val handler: Handler by lazy {
        val thread = HandlerThread(SdkConfig.SDK_NAME + "#handler#" + name)
        // Must be set before start(), or Thread throws IllegalThreadStateException. As a daemon it
        // does not hold the JVM open.
        thread.isDaemon = true
        thread.start()
        Handler(thread.looper)
    }

    override fun post(task: () -> Unit) {
        // A single looper thread runs tasks in post order.
        handler.post { task() }
    }

    override fun postDelayed(delay: Duration, task: () -> Unit) {
        handler.postDelayed({ task() }, delay.inWholeMilliseconds)
    }

    /**
     * Post a task and poll it repeatedly at [interval] until it returns `false`.
     * The first poll is delayed by [interval] relative to posting time.
     */
    override fun waitUntil(interval: Duration, task: () -> Boolean) {
        // The repost happens after the task finishes, so the interval is measured from the end of
        // each poll.
        handler.postDelayed({
            if (task()) {
                waitUntil(interval, task)
            }
        }, interval.inWholeMilliseconds)
    }
}
