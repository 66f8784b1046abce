/*
 * Computes retry delays in seconds that double with each nextDelay call until they reach a cap.
 * reset starts the sequence over from the shortest delay.
 */
package com.pridavo.sdk.common.util

import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * 指数退避延迟计算工具
 *
 * @param maxExponent 最大指数，实际间隔上限为 2^maxExponent 秒
 */
class ExponentialBackoff(val maxExponent: Int = 6) {

    /** 当前递增次数 */
    var attempts: Int = 0
        private set

    /**
     * 计算下一次延迟时间（秒级），每次调用递增计数
     */
    fun nextDelay(): Duration {
        attempts++
        val exp = minOf(maxExponent, attempts)
        return 2.0.pow(exp).toDuration(DurationUnit.SECONDS)
    }

    /**
     * 重置计数
     */
    fun reset() {
        attempts = 0
    }
}
