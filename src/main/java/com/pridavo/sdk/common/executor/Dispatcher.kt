package com.pridavo.sdk.common.executor

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/**
 * Centralized work-dispatch engine for the SDK.
 *
 * - [postMain]            → Handler on the Main looper
 * - [postMainDelayed]     → Handler on the Main looper with delay
 * - [executeAsync]        → ScheduledThreadPoolExecutor queue
 * - [scheduleDelayed]     → ScheduledThreadPoolExecutor delayed queue
 * - [isMainThread]        → Looper identity check
 * - [runOnMainThread]     → Main handler + direct inline when on Main
 * - [postPollingMain]     → Self-repeating Main handler loop
 * - [schedulePolling]     → Self-repeating ScheduledExecutor loop
 * - [getOrCreateExecutor] → ConcurrentHashMap of named HandlerExecutors, or a new SerialExecutor for an empty name
 */
object Dispatcher {

    /**
     * Created on first use; every main-thread post in the SDK shares this one Handler.
     */
    val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    val scheduledExecutor: ScheduledThreadPoolExecutor by lazy {
        ScheduledThreadPoolExecutor(4).apply {
            // Keep-alive must be set above zero before allowCoreThreadTimeOut(true), which throws
            // otherwise. Idle threads among the 4 core threads exit after 600 s.
            setKeepAliveTime(600L, TimeUnit.SECONDS)
            allowCoreThreadTimeOut(true)
        }
    }

    /**
     * Each entry owns its own HandlerThread. Nothing in this object removes entries.
     */
    val handlerCache: ConcurrentHashMap<String, HandlerExecutor> by lazy {
        ConcurrentHashMap()
    }

    /** Return true when the caller is running on the application's Main looper. */
    fun isMainThread(): Boolean = Looper.getMainLooper() == Looper.myLooper()

    /** Post a one-shot task to the Main thread Handler queue. */
    fun postMain(task: () -> Unit) {
        mainHandler.post { task() }
    }

    /**
     * Run [task] on the Main thread. If already on Main, execute immediately.
     * Otherwise, queue on the Main handler.
     */
    fun runOnMainThread(task: () -> Unit) {
        // On Main the task finishes before this returns. From any other thread it runs later.
        if (isMainThread()) {
            task()
        } else {
            mainHandler.post { task() }
        }
    }

    /** Post a one-shot task to the Main thread Handler queue after [delay]. */
    fun postMainDelayed(delay: Duration, task: () -> Unit) {
        // inWholeMilliseconds truncates, so 1.9 ms becomes a 1 ms delay.
        mainHandler.postDelayed({ task() }, delay.inWholeMilliseconds)
    }

    /** Run [task] now and reschedule it on the Main thread while it returns `true`. */
    fun repeatMainPoll(task: () -> Boolean, interval: Duration) {
        // The first call runs on the caller's thread, which need not be Main.
        if (task()) {
            postPollingMain(interval, task)
        }
    }

    /** Run [task] on the Main thread after [interval], repeating while it returns `true`. */
    fun postPollingMain(interval: Duration, task: () -> Boolean) {
        // Each round posts a fresh message after the previous run ends, so the interval is
        // measured from the end of the last run.
        mainHandler.postDelayed({ repeatMainPoll(task, interval) }, interval.inWholeMilliseconds)
    }

    /** Post a one-shot task to the ScheduledThreadPoolExecutor work queue. */
    fun executeAsync(task: () -> Unit) {
        // Exceptions thrown by the task are captured in the discarded Future and not rethrown.
        scheduledExecutor.execute { task() }
    }

    /** Schedule a one-shot task in the ScheduledThreadPoolExecutor after [delay]. */
    fun scheduleDelayed(delay: Duration, task: () -> Unit) {
        scheduledExecutor.schedule({ task() }, delay.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    }

    /** Run [task] now and reschedule it on the ScheduledThreadPoolExecutor while it returns `true`. */
    fun repeatExecutorPoll(task: () -> Boolean, interval: Duration) {
        if (task()) {
            schedulePolling(interval, task)
        }
    }

    /** Run [task] on the ScheduledThreadPoolExecutor after [interval], repeating while it returns `true`. */
    fun schedulePolling(interval: Duration, task: () -> Boolean) {
        // No handle is returned, so only the task returning false stops the loop; if it throws, no
        // further round is scheduled.
        scheduledExecutor.schedule({ repeatExecutorPoll(task, interval) }, interval.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    }

    /** Get or create a named [HandlerExecutor] from the thread cache; an empty name gives a new [SerialExecutor]. */
    fun getOrCreateExecutor(name: String = ""): TaskExecutor {
        return if (name == "") {
            // Not cached: each empty-name call gets its own queue, so tasks posted through two
            // such calls are not ordered against each other.
            SerialExecutor()
        } else {
            // getOrPut may build a spare instance under contention; its thread is lazy, so the
            // discarded one starts nothing.
            handlerCache.getOrPut(name) { HandlerExecutor(name) }
        }
    }
}
