package com.pridavo.sdk.common.executor

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.time.Duration

/**
 * Simple in-memory serial executor: tasks are queued and processed by a single
 * drain task on the background scheduled executor. Respects ordering via [drainScheduled].
 */
class SerialExecutor : TaskExecutor, Runnable {

    private val taskQueue = LinkedBlockingQueue<Runnable>()
    /**
     * Stays true while a drain is queued or running. With a single drain at a time, tasks run one
     * by one in FIFO order.
     */
    private var drainScheduled = AtomicBoolean(false)
    private val lock = ReentrantReadWriteLock()

    private fun enqueue(task: Runnable) {
        val readLock = lock.readLock()
        readLock.lock()
        try {
            taskQueue.add(task)
            // Done under the read lock, so the add cannot interleave with run()'s empty check and
            // flag reset under the write lock. Otherwise a task could be stranded with no drain.
            if (drainScheduled.compareAndSet(false, true)) {
                Dispatcher.scheduledExecutor.execute(this)
            }
        } finally {
            readLock.unlock()
        }
    }

    override fun post(task: () -> Unit) {
        enqueue { task() }
    }

    /**
     * Post a task and poll it repeatedly at [interval] until it returns `false`.
     * The first poll is delayed by [interval] relative to posting time.
     */
    override fun waitUntil(interval: Duration, task: () -> Boolean) {
        Dispatcher.scheduleDelayed(interval) {
            enqueue {
                if (task()) {
                    // The next poll is scheduled only after this one has run. It then queues
                    // behind tasks already waiting.
                    waitUntil(interval, task)
                }
            }
        }
    }

    override fun postDelayed(delay: Duration, task: () -> Unit) {
        Dispatcher.scheduleDelayed(delay) { enqueue { task() } }
    }

    override fun run() {
        val readLock = lock.readLock()
        val writeLock = lock.writeLock()
        var consecutive = 0
        while (true) {
            // Must release read lock before acquiring write lock.
            var activity: Runnable? = null
            // A read lock cannot be upgraded to a write lock. Held reads are dropped here and
            // retaken in finally, before the write unlock.
            val activeReads = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
            repeat(activeReads) { readLock.unlock() }
            writeLock.lock()
            try {
                if (taskQueue.isEmpty()) {
                    drainScheduled.set(false)
                    activity = null
                } else {
                    consecutive++
                    if (consecutive <= MAX_CONSECUTIVE_TASKS) {
                        activity = taskQueue.poll()
                    } else {
                        activity = null
                        Dispatcher.scheduledExecutor.execute(this)
                    }
                }
            } finally {
                repeat(activeReads) { readLock.lock() }
                writeLock.unlock()
            }
            if (activity == null) break
            // Runs outside the lock so other threads can enqueue meanwhile.
            activity.run()
        }
    }

    companion object {
        const val MAX_CONSECUTIVE_TASKS = 5
    }
}
