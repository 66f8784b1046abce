package com.pridavo.sdk.common.logger

import android.util.Log
import com.pridavo.sdk.common.SdkConfig

/**
 * Writes log lines to android.util.Log. A missing tag falls back to the SDK name; a throwable's
 * stack trace is appended to the message.
 */
open class SdkAntilog {
    open fun log(level: LogLevel, tag: String?, t: Throwable?, msg: String?) {
        val text = if (t != null) {
            (msg ?: "") + "\n" + Log.getStackTraceString(t)
        } else {
            msg ?: ""
        }
        Log.println(level.priority, tag ?: SdkConfig.SDK_NAME, text)
    }
}
