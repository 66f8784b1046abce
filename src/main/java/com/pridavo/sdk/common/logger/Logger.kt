package com.pridavo.sdk.common.logger

import kotlin.reflect.KClass

/**
 * A [Logger2] whose companion also logs, for `Logger.log { }` without an instance.
 */
class Logger(k: KClass<*>) : Logger2(k) {
    companion object : Logger2(Logger::class)
}
