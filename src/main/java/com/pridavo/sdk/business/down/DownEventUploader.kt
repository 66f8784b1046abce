/*
 * Posts the event map to the channel's down endpoint. The callback receives a map from event name
 * to (version, data), or null on request failure or a missing "content" object.
 */
package com.pridavo.sdk.business.down

import com.pridavo.sdk.business.ApiRequest
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.NamedException
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getString
import com.pridavo.sdk.common.util.toJsonElement
import kotlinx.serialization.json.JsonObject

internal class DownEventUploader {

    fun uploadEvents(
        events: Map<String, String>,
        fn: (Map<String, Pair<String, String>>?) -> Unit
    ) {
        val requestUrl = SdkCore.buildSubdomainUrl(
            SdkCore.appConfig.channel,
            "/sdk/api1/down"
        )
        val request = HttpRequest("POST", requestUrl)
        // The events map is sent as one JSON-string parameter named "events".
        ApiRequest.request(request, mapOf("events" to events.toJsonElement().toString()), 2) { error, result, _ ->
            if (error != null) {
                fn(null)
                return@request
            }
            // Assumes a successful result parses to a JSON object; otherwise the non-null
            // assertions throw.
            val json = result!!.toJsonObject()!!
            val content = json.getObject("content")
            // A missing "content" is reported and then handled the same way as a request error.
            if (content == null) {
                ErrorReporter.reportException(
                    NamedException("requestDown_fail", "content empty")
                )
                fn(null)
                return@request
            }
            val res = mutableMapOf<String, Pair<String, String>>()
            // Entries that are not objects, or whose "v" is missing or empty, are skipped, and a
            // missing "d" becomes an empty string. For example, {"seg":{"v":"3"}} gives seg to
            // ("3", "").
            content.forEach { (eventName, value) ->
                if (value is JsonObject) {
                    val version = value.getString("v")
                    val d = value.getString("d") ?: ""
                    if (!version.isNullOrEmpty()) {
                        res[eventName] = Pair(version, d)
                    }
                }
            }
            fn(res)
        }
    }

}
