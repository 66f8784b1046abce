/*
 * Abstracts task scheduling, with delays and intervals given as kotlin.time.Duration rather than
 * as raw milliseconds.
 */
package com.pridavo.sdk.common.executor

import kotlin.time.Duration

/**
 * Takes Kotlin function types, so Kotlin lambdas can be passed directly.
 */
interface TaskExecutor {
    fun post(task: () -> Unit)

    fun waitUntil(interval: Duration, task: () -> Boolean)

    fun postDelayed(delay: Duration, task: () -> Unit)
}
