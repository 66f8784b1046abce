/*
 * Instances log under a chosen class's tag, and the companion logs under Logger's own name.
 */
package com.pridavo.sdk.common.logger

import kotlin.reflect.KClass

/**
 * A [ClassLogger] whose companion also logs, for `Logger.log { }` without an instance.
 */
class Logger(type: KClass<*>) : ClassLogger(type) {
    companion object : ClassLogger(Logger::class)
}
