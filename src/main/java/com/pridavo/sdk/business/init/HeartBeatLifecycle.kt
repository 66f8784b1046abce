/*
 * Drives a repeating heartbeat event from the activity lifecycle. When the number of started
 * activities drops to zero the heartbeat is stopped. When an activity starts again after such a
 * stop, the heartbeat is restarted. Start and stop requests are handed to Dispatcher.executeAsync,
 * and the sending itself is scheduled on Dispatcher.scheduledExecutor at a fixed 60-second period.
 * HeartBeatState holds the live future and the delay for the next start, and the stop path changes
 * it only under a lock on that object, so a stop carries the unexpired part of the period over to
 * the next start.
 */
package com.pridavo.sdk.business.init

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.executor.Dispatcher
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal class HeartBeatLifecycle : Application.ActivityLifecycleCallbacks {
    /**
     * Each compareAndSet on this flag lets a start or stop transition fire its events once. It
     * begins false, so onActivityStarted restarts the heartbeat only after a stop has set it.
     */
    val heartBeatStopped = atomic(false)
    val heartBeatState = HeartBeatState()

    internal data class HeartBeatState(
        @Volatile var future: ScheduledFuture<*>? = null,
        var initialDelay: Long = 60L
    ) {
        // Clearing the future lets startHeartBeat schedule again while keeping the time left:
        // stopping with 25 seconds remaining makes the next run fire after 25 seconds, then every
        // 60.
        fun resetWithDelay(delay: Long) {
            future = null
            // A non-positive delay falls back to the full period.
            initialDelay = if (delay <= 0L) 60L else delay
        }

        fun attach(future: ScheduledFuture<*>) {
            this.future = future
            initialDelay = 60L
        }
    }

    companion object {
        val instanceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { HeartBeatLifecycle() }
        private val activityCount = atomic(0)
        private val installed = atomic(false)

        val instance: HeartBeatLifecycle get() = instanceLazy.value

        fun register(app: Application) {
            // compareAndSet registers the callbacks at most once, however often register is
            // called.
            if (installed.compareAndSet(false, true)) {
                app.registerActivityLifecycleCallbacks(instanceLazy.value)
            }
        }

        fun activityCount(): AtomicInt = activityCount

        private val startLogMessage: String
            get() = "startPushHeartBeatAsync"

        private fun describeStartHeartBeat(initialDelay: Long): String = "startPushHeartBeat - initialDelay=$initialDelay"

        private val stopLogMessage: String
            get() = "stopPushHeartBeatAsync"

        private fun startHeartBeatTask(lifecycle: HeartBeatLifecycle) {
            Napier.d { startLogMessage }
            lifecycle.startHeartBeat()
        }

        private fun stopHeartBeatTask(lifecycle: HeartBeatLifecycle) {
            Napier.d { stopLogMessage }
            synchronized(lifecycle.heartBeatState) {
                val f = lifecycle.heartBeatState.future
                if (f != null) {
                    // cancel(false) lets a send that is already running finish. On success,
                    // getDelay gives the seconds until the skipped send; at zero or below that
                    // send was due, so it goes out now and the next start waits the full 60. If
                    // cancel fails, the next start also waits 60.
                    if (f.cancel(false)) {
                        val remaining = f.getDelay(TimeUnit.SECONDS)
                        if (remaining <= 0) {
                            FlowEvents.sendHeartbeat()
                        }
                        lifecycle.heartBeatState.resetWithDelay(remaining)
                    } else {
                        lifecycle.heartBeatState.resetWithDelay(0)
                    }
                }
            }
        }
    }

    fun startHeartBeat() {
        // This unlocked check skips the lock when a heartbeat is already scheduled; it is repeated
        // under the lock because another thread may have scheduled in between.
        if (heartBeatState.future != null) return
        synchronized(heartBeatState) {
            if (heartBeatState.future == null) {
                val initial = heartBeatState.initialDelay
                Napier.d { describeStartHeartBeat(initial) }
                val f = Dispatcher.scheduledExecutor.scheduleAtFixedRate(
                    { FlowEvents.sendHeartbeat() }, initial, 60L, TimeUnit.SECONDS
                )
                heartBeatState.attach(f)
            }
        }
    }

    fun postStartHeartBeat() {
        Dispatcher.executeAsync { startHeartBeatTask(this) }
    }

    fun postStopHeartBeat() {
        Dispatcher.executeAsync { stopHeartBeatTask(this) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activityCount.incrementAndGet()
    }

    override fun onActivityDestroyed(activity: Activity) {
        activityCount.decrementAndGet()
    }

    @Volatile
    private var startedActivityCount = 0

    override fun onActivityStarted(activity: Activity) {
        // Only started activities are counted here, separately from the created count, so reaching
        // zero in onActivityStopped means none is started.
        startedActivityCount++
        if (startedActivityCount > 0) {
            if (heartBeatStopped.compareAndSet(true, false)) {
                FlowEvents.sendFlowStart(true)
                postStartHeartBeat()
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        // The stop event and the cancel run once per transition, even if the count goes below
        // zero.
        startedActivityCount--
        if (startedActivityCount <= 0) {
            if (heartBeatStopped.compareAndSet(false, true)) {
                SdkCore.pushManager.logSdkEvent("/flowsdk/stop", emptyMap())
                postStopHeartBeat()
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
