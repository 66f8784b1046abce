/*
 * Posts to /sdk/user/token and reports the outcome on the caller's eventIndex through
 * GlobalEventHub. The payload is null when no host is configured, when the request errors, or when
 * the response has no "content" object; otherwise it is a Data built from that object.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.ApiRequest
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.util.getLong
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getString

internal class TokenRequest {

    data class Data(
        val region: String,
        val country: String,
        val customToken: String,
        val time: Long
    )

    fun requestToken(flag: Int, eventIndex: Int) {
        /**
         * With no host, no network call is made and the observer still gets its null at once.
         */
        if (SdkCore.isHostEmpty()) {
            GlobalEventHub.sendAsync(eventIndex, null)
            return
        }
        val request = HttpRequest("POST", SdkCore.buildUrl("/sdk/user/token"), flag)
        ApiRequest.request(request, emptyMap<String, Any>(), 7) { error, result, _ ->
            if (error != null) {
                GlobalEventHub.sendAsync(eventIndex, null)
            } else {
                // Both !! assume that a call with no error always carries a body that parses to a
                // JSON object; otherwise an exception is thrown inside the callback and no event
                // is sent.
                val json = result!!.toJsonObject()!!
                val content = json.getObject("content")
                if (content == null) {
                    GlobalEventHub.sendAsync(eventIndex, null)
                } else {
                    // Missing fields fall back to "" or 0L, so a Data is always sent once
                    // "content" exists.
                    val region = content.getString("api_region") ?: ""
                    val country = content.getString("country") ?: ""
                    val customToken = content.getString("firebase_custom_token") ?: ""
                    val time = content.getLong("time") ?: 0L
                    GlobalEventHub.sendAsync(eventIndex, Data(region, country, customToken, time))
                }
            }
        }
    }
}
