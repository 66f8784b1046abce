package com.pridavo.sdk.common.logger

import kotlin.reflect.KClass

/**
 * Logger of one class: lines go through [SdkLogger] under the class's simple name unless a tag is
 * given.
 */
open class Logger2(k: KClass<*>) {
    val defaultTag: String? = k.simpleName

    fun debug(throwable: Throwable? = null, tag: String? = null, buildValue: () -> String) {
        SdkLogger.log(LogLevel.DEBUG, tag ?: defaultTag, throwable, buildValue)
    }

    fun debug(msg: String) {
        SdkLogger.log(LogLevel.DEBUG, defaultTag, null, msg)
    }

    fun info(throwable: Throwable? = null, tag: String? = null, buildValue: () -> String) {
        SdkLogger.log(LogLevel.INFO, tag ?: defaultTag, throwable, buildValue)
    }

    fun warn(throwable: Throwable? = null, tag: String? = null, buildValue: () -> String) {
        SdkLogger.log(LogLevel.WARNING, tag ?: defaultTag, throwable, buildValue)
    }

    fun error(throwable: Throwable? = null, tag: String? = null, buildValue: () -> String) {
        SdkLogger.log(LogLevel.ERROR, tag ?: defaultTag, throwable, buildValue)
    }

    fun log(buildValue: () -> String) = debug(buildValue = buildValue)

    fun d(buildValue: () -> String) = debug(buildValue = buildValue)

    fun i(buildValue: () -> String) = info(buildValue = buildValue)
}

/** Logger2 of class [T]: `Logger2<X>()`. */
inline fun <reified T : Any> Logger2(): Logger2 = Logger2(T::class)

fun Logger2.logDebug(buildValue: () -> String) = debug(buildValue = buildValue)

typealias ClassLogger = Logger2
