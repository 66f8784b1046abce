package com.pridavo.sdk.common.logger

/**
 * Front door of the SDK's logging. Nothing is written until [antilog] is set; messages are built
 * only when they will be written.
 */
object SdkLogger {
    @Volatile
    var antilog: SdkAntilog? = null

    fun log(level: LogLevel, tag: String?, throwable: Throwable?, message: String) {
        antilog?.log(level, tag, throwable, message)
    }

    fun log(level: LogLevel, tag: String?, throwable: Throwable?, lazyMessage: () -> String) {
        val out = antilog ?: return
        out.log(level, tag, throwable, lazyMessage())
    }

    fun debug(throwable: Throwable? = null, tag: String? = null, lazyMessage: () -> String) {
        log(LogLevel.DEBUG, tag, throwable, lazyMessage)
    }

    fun info(throwable: Throwable? = null, tag: String? = null, lazyMessage: () -> String) {
        log(LogLevel.INFO, tag, throwable, lazyMessage)
    }

    fun warn(throwable: Throwable? = null, tag: String? = null, lazyMessage: () -> String) {
        log(LogLevel.WARNING, tag, throwable, lazyMessage)
    }

    fun error(throwable: Throwable? = null, subject: String? = null, lazyMessage: () -> String) {
        log(LogLevel.ERROR, subject, throwable, lazyMessage)
    }
}

typealias SdkLog = SdkLogger
