package com.pridavo.sdk.common.logger

/**
 * The SDK-wide logger: lines go through [SdkLogger], under the given tag or the SDK's default tag.
 */
object Logger3 {
    val instance: Logger3
        get() = this

    fun v(throwable: Throwable? = null, tag: String? = null, msg: () -> String) {
        SdkLogger.log(LogLevel.VERBOSE, tag, throwable, msg)
    }

    fun d(throwable: Throwable? = null, tag: String? = null, msg: () -> String) {
        SdkLogger.log(LogLevel.DEBUG, tag, throwable, msg)
    }

    fun i(throwable: Throwable? = null, tag: String? = null, msg: () -> String) {
        SdkLogger.log(LogLevel.INFO, tag, throwable, msg)
    }

    fun e(throwable: Throwable? = null, tag: String? = null, msg: () -> String) {
        SdkLogger.log(LogLevel.ERROR, tag, throwable, msg)
    }

    fun debug(throwable: Throwable? = null, tag: String? = null, msg: () -> String) = d(throwable, tag, msg)

    fun info(throwable: Throwable? = null, tag: String? = null, msg: () -> String) = i(throwable, tag, msg)

    fun warn(throwable: Throwable? = null, tag: String? = null, msg: () -> String) {
        SdkLogger.log(LogLevel.WARNING, tag, throwable, msg)
    }

    fun error(throwable: Throwable? = null, tag: String? = null, msg: () -> String) = e(throwable, tag, msg)

    fun log(msg: () -> String) = d(msg = msg)

    fun log(throwable: Throwable? = null, tag: String? = null, msg: () -> String) = d(throwable, tag, msg)

    fun logi(msg: () -> String) = i(msg = msg)

    fun logDebug(msg: () -> String) = d(msg = msg)

    fun dTest(msg: () -> String) = d(msg = msg)

    fun logError(throwable: Throwable?, format: () -> String) = e(throwable, msg = format)

    /*
     * Java callers use the shape of Kotlin's default-argument form:
     * (instance, throwable, tag, msg, mask, marker). Every defaulted argument is null, so mask and
     * marker change nothing.
     */
    @JvmStatic
    fun debug(self: Logger3, throwable: Throwable?, tag: String?, msg: () -> String, mask: Int, marker: Any?) =
        self.d(throwable, tag, msg)

    @JvmStatic
    fun info(self: Logger3, throwable: Throwable?, tag: String?, msg: () -> String, mask: Int, marker: Any?) =
        self.i(throwable, tag, msg)

    @JvmStatic
    fun error(self: Logger3, throwable: Throwable?, tag: String?, msg: () -> String, mask: Int, marker: Any?) =
        self.e(throwable, tag, msg)
}
