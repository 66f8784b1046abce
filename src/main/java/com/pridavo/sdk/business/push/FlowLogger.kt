/*
 * Builds a remote log event carrying device info, app id, uid and the message, then sends it as a
 * GET request whose query holds the encoded JSON.
 */
package com.pridavo.sdk.business.push

import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.http.HttpClient
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.UriCodec
import com.pridavo.sdk.common.util.toJsonElement

const val START_PATH = "/flowsdk/start"
const val AD_PATH = "/flowsdk/ad"
const val EVENT_PATH = "/flowsdk/event"
const val FLOWAPP_EVENT_PATH = "/flowapp/event"

fun sendRlog(msg: String) {
    val data = mutableMapOf(
        "di" to mapOf(
            "did" to SdkCore.sdkInfo.did,
            "pkgv" to SdkCore.sdkInfo.pkgv,
            "os" to SdkCore.sdkInfo.os
        ),
        "appid" to SdkCore.appConfig.appId,
        "uid" to (SdkCore.loginState.getUid() ?: ""), "event" to "rlog", "data" to mapOf("m" to msg)
    )
    // The JSON is encoded with UriCodec and placed in the x query parameter; the callback ignores
    // both the error and the result.
    val b64 = UriCodec.encode(data.toJsonElement().toString())
    HttpClient.executor.execute(HttpRequest("GET", SdkCore.buildUrl("$FLOWAPP_EVENT_PATH?$QUERY_KEY=$b64")), { _, _ -> })
}

const val QUERY_KEY = "x"
