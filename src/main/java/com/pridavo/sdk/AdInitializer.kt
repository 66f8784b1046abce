/*
 * Loads the SDK's native library through ReLinker, using the activity from ActivityTracker as the
 * context, and declares the native functions that library provides. init() must succeed before any
 * external function is called, because JNI binds them only after the library is loaded. Any
 * failure during loading is passed to ErrorReporter instead of being thrown.
 */
package com.pridavo.sdk

import android.content.Context
import com.getkeepsafe.relinker.ReLinker
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.SdkConfig

object AdInitializer {

    // Implemented in the native library loaded by init()
    external fun a(host: Context, key: String): String
    external fun b(key: String): String
    external fun c(data: String, tmpPath: String): String
    external fun d(tmpPath: String): Array<String?>
    external fun e(): Int
    external fun f(key: String): String
    external fun g(bytes: ByteArray?)

    @JvmStatic
    fun promptAppStoreDownload() {
        AppConfigLoader.showDialogAsync(
            null,
            AppConfigLoader.getLocalizedText(ResultCode.UIDownloadFromAppStore),
            true
        )
    }

    fun init() {
        try {
            // If no activity is tracked, the !! throws, the catch below reports it, and the
            // library stays unloaded.
            val activity = ActivityTracker.getActivity()!!
            ReLinker.loadLibrary(activity, SdkConfig.SDK_NAME)
        } catch (t: Throwable) {
            ErrorReporter.reportException(t)
        }
    }
}
