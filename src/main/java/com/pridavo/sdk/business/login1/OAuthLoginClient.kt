/*
 * Builds an OAuth authorization URL that carries a signed state value, then asks the server to
 * complete the login for that state. The caller must pass the nonce returned by buildOAuthUrl,
 * together with the same stateType, to requestOAuthLogin. The handled outcomes reach the callback
 * through Dispatcher on the main thread. Code 1 carries the content map, code 2 means ret was 2,
 * and code 0 covers a transport error or missing content.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.ApiRequest
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.SessionHelper
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.HttpResult
import com.pridavo.sdk.common.http.UriCodec
import io.github.aakira.napier.Napier
import com.pridavo.sdk.common.util.asString
import com.pridavo.sdk.common.util.getLong
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.md5HexOfString
import com.pridavo.sdk.common.util.randomAlphanumeric

class OAuthLoginClient {
    /**
     * The endpoint must already contain a query string, because both parameters are appended with
     * a leading &. The state has four ^-separated fields: nonce, appId, sdkVersion and stateType.
     * A fifth field, the MD5 hex of that state followed by signKey, is added before URL encoding.
     */
    fun buildOAuthUrl(stateType: String, endpoint: StringBuilder): Map<String, String> {
        val nonce = randomAlphanumeric(32)
        val state = "$nonce^${SdkCore.appConfig.appId}^${SdkCore.sdkInfo.sdkVersion}^$stateType"
        val sign = md5HexOfString(state + SdkCore.appConfig.signKey)
        endpoint.append("&state=" + UriCodec.encode("$state^" + sign))
        endpoint.append("&redirect_uri=" + UriCodec.encode(SessionHelper.getHttpClient().fetch("/sdk/user2/oauth_redirect")))

        Napier.d(message = { "createOAuthUrl,url=$endpoint" })
        // The nonce is returned on its own so the caller can hand it to requestOAuthLogin.
        return mapOf("url" to endpoint.toString(), "nonce" to nonce)
    }

    fun requestOAuthLogin(stateType: String, nonce: String, fn: (Int, Map<String, String>?) -> Unit) {
        ApiRequest.request(HttpRequest("POST", SessionHelper.getHttpClient().fetch("/sdk/user2/oauth_login")), mapOf("state_type" to stateType, "nonce" to nonce), 3) { error, result, _ -> onOAuthLoginResponse(fn, error, result) }
    }

    private fun onOAuthLoginResponse(loginCallback: (Int, Map<String, String>?) -> Unit, error: HttpError?, result: HttpResult?) {
        if (error != null) {
            Dispatcher.runOnMainThread { notifyOAuthRequestFailed(loginCallback) }
            return
        }
        val body = result!!.toJsonObject()!!
        val ret = body.getLong("ret")!!
        // ret 2 is checked before content, so it yields code 2 even when content is present.
        if (ret == 2L) {
            Dispatcher.runOnMainThread { notifyOAuthConflict(loginCallback) }
            return
        }
        val content = body.getObject("content")
        if (content == null) {
            Dispatcher.runOnMainThread { notifyOAuthError(loginCallback) }
            return
        }

        // Values for which asString gives null become empty strings, so the callback map holds no
        // nulls.
        val map = content.mapValues { it.value.asString() ?: "" }
        Dispatcher.runOnMainThread { notifyOAuthSuccess(loginCallback, map) }
    }

    private fun notifyOAuthSuccess(loginCallback: (Int, Map<String, String>?) -> Unit, map: Map<String, String>) {
        loginCallback.invoke(1, map)
    }

    private fun notifyOAuthRequestFailed(loginCallback: (Int, Map<String, String>?) -> Unit) {
        loginCallback.invoke(0, null)
    }

    private fun notifyOAuthConflict(loginCallback: (Int, Map<String, String>?) -> Unit) {
        loginCallback.invoke(2, null)
    }

    /**
     * This sends the same code 0 as a transport failure, so the callback cannot tell the two
     * apart.
     */
    private fun notifyOAuthError(loginCallback: (Int, Map<String, String>?) -> Unit) {
        loginCallback.invoke(0, null)
    }
}
