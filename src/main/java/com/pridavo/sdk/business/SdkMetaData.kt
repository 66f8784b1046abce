/*
 * Stores flags and client ids that loadMetaData reads from a Bundle. The fields are @Volatile so
 * other threads see its writes. appClientId is not set there and keeps its empty default unless
 * assigned elsewhere.
 */
package com.pridavo.sdk.business

import android.os.Bundle
import com.pridavo.sdk.common.util.getBundleString

object SdkMetaData {

    @Volatile
    var recordingScreen = false
    @Volatile
    var googleWebLoginEnabled = false

    @Volatile
    var appClientId = ""
    @Volatile
    var webClientId = ""
    @Volatile
    var androidClientId = ""

    fun loadMetaData(metaData: Bundle) {
        // Each flag is true only when its value is exactly "1"; any other value sets it to false.
        recordingScreen = "1" == metaData.getBundleString("RECORDING_SCREEN")
        androidClientId =
            metaData.getBundleString("stardust_res_" + "GOOGLE_ANDROID_CLIENT_ID")
        webClientId =
            metaData.getBundleString("stardust_res_" + "GOOGLE_WEB_CLIENT_ID")
        googleWebLoginEnabled =
            "1" == metaData.getBundleString("stardust_res_" + "GOOGLE_WEB_LOGIN_ENABLE")
    }
}
