/*
 * Writes each line Napier dispatches to Android's log at the matching priority, building one text
 * from the message and any stack trace.
 */
package com.pridavo.sdk.common.logger

import android.util.Log
import com.pridavo.sdk.common.SdkConfig
import io.github.aakira.napier.Antilog
import io.github.aakira.napier.LogLevel

/**
 * Napier's output to android.util.Log. A missing tag falls back to the SDK name; a throwable's
 * stack trace is appended to the message.
 */
open class SdkAntilog : Antilog() {
    override fun performLog(priority: LogLevel, tag: String?, throwable: Throwable?, message: String?) {
        // With a throwable but a null message, the text starts with an empty line and then the
        // stack trace.
        val text = if (throwable != null) {
            (message ?: "") + "\n" + Log.getStackTraceString(throwable)
        } else {
            message ?: ""
        }
        Log.println(logPriority(priority), tag ?: SdkConfig.SDK_NAME, text)
    }

    /**
     * Maps each of Napier's six levels one to one onto android.util.Log's priority constants.
     */
    private fun logPriority(level: LogLevel): Int = when (level) {
        LogLevel.VERBOSE -> Log.VERBOSE
        LogLevel.DEBUG -> Log.DEBUG
        LogLevel.INFO -> Log.INFO
        LogLevel.WARNING -> Log.WARN
        LogLevel.ERROR -> Log.ERROR
        LogLevel.ASSERT -> Log.ASSERT
    }
}
