package com.pridavo.sdk.common.executor

import kotlinx.atomicfu.atomic
import kotlin.time.Duration

open class TaskRunner(val delayMillis: Duration, val queue: TaskExecutor, val task: () -> Int?) {
    private val state = atomic(0)
    companion object {
        const val STATE_RUNNING = 1
        const val STATE_DELAYED = 2
        const val STATE_QUEUED = 3
    }
    
    fun start(delayed: Boolean = false) {
        // state is 0 when idle. Only the start() that finds 0 posts; later calls just raise the
        // count.
        val prev = state.getAndIncrement()
        if (prev == 0) {
            if (delayed) {
                queue.postDelayed(delayMillis, { doTask() })
            } else {
                queue.post { doTask() }
            }
        }
    }
    
    fun dispatchState(state: Int) {
        when(state) {
            STATE_RUNNING -> {
                // Still 1 means no start() arrived during the run, so go idle. Otherwise run again
                // after the delay.
                if (!this.state.compareAndSet(STATE_RUNNING, 0)) {
                    queue.postDelayed(delayMillis, { doTask() })
                }
            }
            STATE_DELAYED -> queue.postDelayed(delayMillis, { doTask() })
            STATE_QUEUED -> queue.post { doTask() }
            else -> {}
        }
    }
    
    fun doTask() {
        // Set before the task runs, so start() calls during the run post nothing. A null result
        // means the task answers later through dispatchState; a throw leaves the runner idle.
        state.value = STATE_RUNNING
        val next = try { task() } catch (e: Throwable) { state.value = 0; throw e }
        next?.let { dispatchState(it) }
    }
    
}
