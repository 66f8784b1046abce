/*
 * Builds and sends signed form-encoded API calls. request and requestRedirect copy the caller's
 * data and fill it with common fields and a signature through buildCommonParams. They then set
 * that map as the request body, turn on redirect following, and pass the request to
 * HttpClient.executor or sendWithRedirect, either on the caller's thread or through
 * Dispatcher.executeAsync. Each call has its own failure counter: checkApi reports the 1st, 51st,
 * 101st and later failures through ErrorReporter. The completion callback receives the filled-in
 * copy rather than the caller's original map.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.http.FormBodyBuilder
import com.pridavo.sdk.common.http.HttpChannel
import com.pridavo.sdk.common.http.HttpClient
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.httpRetryCheckApi
import com.pridavo.sdk.common.http.sendWithRedirect
import com.pridavo.sdk.common.http.HttpResult
import com.pridavo.sdk.common.util.encryptWithActivity
import com.pridavo.sdk.common.util.identityMap
import com.pridavo.sdk.common.util.md5HexOfString
import com.pridavo.sdk.common.util.now
import com.pridavo.sdk.common.util.safeDecode
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

object ApiRequest {

    /**
     * Bit flags that are ORed together for buildCommonParams; for example FLAG_OS or FLAG_TOKEN =
     * 5 adds "os" and "token" but not "package".
     */
    const val FLAG_OS = 1
    const val FLAG_PACKAGE = 2
    const val FLAG_TOKEN = 4

    private fun sendRequest(
        req: HttpRequest,
        data: Map<String, Any?>,
        flags: Int,
        complete: (error: HttpError?, result: HttpResult?, data: Map<String, Any?>) -> Unit
    ) {
        val url = req.url
        // The counter is local to this call, so checkApi's reporting thresholds count failures of
        // this one request, not failures across all requests.
        val errorCount = atomic(0)
        // Copies the data so the caller's map is never written to; buildCommonParams fills this
        // copy, and the same copy is what complete receives.
        val dataList = data.toMutableMap()
        // These writes go to the caller's HttpRequest, so any body it already had is replaced.
        req.followRedirects.value = true
        req.body.value = FormBodyBuilder(buildCommonParams(dataList, flags))
        HttpClient.executor.execute(req,
            { err, res -> complete(err, res, dataList) },
            { err, res -> checkApi(err, res, errorCount) { ex, times -> logFailure(ex, url, times) } }
        )
    }

    @JvmOverloads
    fun request(
        req: HttpRequest, data: Map<String, Any?>, flags: Int, sync: Boolean = false,
        complete: (error: HttpError?, result: HttpResult?, data: Map<String, Any?>) -> Unit
    ) {
        val task: () -> Unit = { sendRequest(req, data, flags, complete) }
        // In sync mode the request starts on the caller's thread. Otherwise it is started from
        // Dispatcher.executeAsync.
        if (sync) {
            task()
            return
        }
        Dispatcher.executeAsync(task)
    }

    @JvmOverloads
    fun requestRedirect(
        path: String,
        redirect: HttpChannel,
        req: HttpRequest,
        data: Map<String, Any?>,
        flags: Int,
        sync: Boolean = false,
        complete: (error: HttpError?, result: HttpResult?, data: Map<String, Any?>) -> Unit
    ) {
        // Does the same preparation as sendRequest but sends through sendWithRedirect, and
        // failures are reported with the path instead of the request URL.
        val task: () -> Unit = {
            val errorCount = atomic(0)
            val dataList = data.toMutableMap()
            req.followRedirects.value = true
            req.body.value = FormBodyBuilder(buildCommonParams(dataList, flags))
            sendWithRedirect(
                path, redirect, req,
                { err, res -> complete(err, res, dataList) },
                { err, res -> checkApi(err, res, errorCount) { ex, times -> logFailure(ex, path, times) } }
            )
        }
        if (sync) {
            task()
            return
        }
        Dispatcher.executeAsync(task)
    }

    // Counts failed calls and reports the first one and every 50th after it.
    private fun checkApi(
        err: HttpError?,
        res: HttpResult?,
        errorCount: AtomicInt,
        onFailure: (HttpError, Int) -> Unit
    ): HttpError? {
        // A non-null result from httpRetryCheckApi counts as a failure and is returned unchanged
        // to the caller of the check lambda.
        val ex = httpRetryCheckApi(err, res)
        if (ex != null) {
            val value = errorCount.incrementAndGet()
            // Worked example: the counts 1, 51 and 101 give a remainder of 1 and are reported,
            // while 2 through 50 are not. The report is posted asynchronously, so checkApi returns
            // without waiting for it.
            if (value % 50 == 1) {
                Dispatcher.executeAsync { onFailure(ex, value) }
            }
        }
        return ex
    }

    /**
     * Both overloads build the same report; which one is used depends on the static type of the
     * url argument.
     */
    private fun logFailure(error: HttpError, url: AtomicRef<String>, times: Int) {
        ErrorReporter.reportException(error.toException("$url fail", "times=$times"))
    }

    private fun logFailure(error: HttpError, url: String, times: Int) {
        ErrorReporter.reportException(error.toException("$url fail", "times=$times"))
    }

    /**
     * Mutates map in place and returns identityMap of it. app_id, time, did and appv are always
     * added, and os, package and token are added only when their flag bit is set. The time field
     * is now() divided by 1000, written as text.
     */
    fun buildCommonParams(map: MutableMap<String, Any?>, flags: Int): Map<String, Any?> {
        // filterValues produces a separate map, so the loop below can overwrite entries in map
        // without changing the collection it iterates over.
        val encoding = map.filterValues { it is NameHash }
        for ((k, v) in encoding.entries) {
            // NameHash values are replaced by their hash before signing, so the signature
            // covers the hash.
            map[k] = (v as NameHash).hash
        }
        map["app_id"] = SdkCore.appConfig.appId
        map["time"] = (now() / 1000).toString()
        if ((flags and FLAG_OS) != 0) {
            map["os"] = SdkCore.sdkInfo.toShortJsonString()
        }
        map["did"] = SdkCore.sdkInfo.did
        map["appv"] = SdkCore.sdkInfo.appv
        if ((flags and FLAG_PACKAGE) != 0) {
            map["package"] = encryptWithActivity(",${SdkCore.sdkInfo.did}")
        }
        if ((flags and FLAG_TOKEN) != 0) {
            // If the token is null the key is still present, but sign skips null values, so the
            // token is left out of the signature.
            map["token"] = SdkCore.loginState.token.value
        }
        // Must run after every other key is set, since sign covers only the entries present at
        // this moment; the "sign" key itself is not part of its own input.
        map["sign"] = sign(map)
        return identityMap(map)
    }

    // Sorted key=value pairs of the non-null entries, followed by the sign key.
    fun sign(map: Map<String, Any?>): String {
        val signStr = run {
            val sb = StringBuilder()
            for (key in map.keys.sorted()) {
                if (map[key] != null) {
                    sb.append(key)
                    sb.append('=')
                    sb.append(map[key]?.toString() ?: "")
                }
            }
            sb.toString()
        }
        return md5HexOfString(signStr + SdkCore.appConfig.signKey)
    }

    /**
     * Drops the first two characters and decodes the rest. If decoding fails, or the text has no
     * "_^", the result is empty. Otherwise the second "_^"-separated part is split on commas; for
     * example, decoded text "x_^a,b_^y" gives [a, b].
     */
    fun parseServerList(s: String): List<String> {
        if (s.length <= 2) return listOf()
        val list = safeDecode(s.substring(2))?.split("_^") ?: listOf()
        return if (list.size < 2) listOf() else list[1].split(',')
    }
}
