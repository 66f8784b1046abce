package com.pridavo.sdk.business.push

import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.http.HttpClient
import com.pridavo.sdk.common.http.encodeUriQueryParam
import com.pridavo.sdk.common.util.toJsonObject

const val START_PATH = "/flowsdk/start"
const val AD_PATH = "/flowsdk/ad"
const val EVENT_PATH = "/flowsdk/event"
const val FLOWAPP_EVENT_PATH = "/flowapp/event"

fun sendRlog(msg: String) {
    val data = mutableMapOf(
        "di" to mapOf(
            "did" to SdkCore.instance.deviceInfo.deviceId,
            "pkgv" to SdkCore.instance.deviceInfo.packageVersion,
            "os" to SdkCore.instance.deviceInfo.os
        ),
        "appid" to SdkCore.instance.appConfig.appId,
        "uid" to (SdkCore.instance.loginState.uid ?: ""), "event" to "rlog", "data" to mapOf("m" to msg)
    )
    // The JSON payload is URI-encoded into the x parameter. A missing uid is sent as an empty
    // string.
    val b64 = data.toJsonObject().toString().encodeUriQueryParam()
    HttpClient.send(SdkCore.instance.buildUrl("$FLOWAPP_EVENT_PATH?$QUERY_KEY=$b64"))
}

/**
 * Also the parameter name PushEventSender puts event data under.
 */
const val QUERY_KEY = "x"
