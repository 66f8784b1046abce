/*
 * Provides the response checks and callback-driven request flows built on HttpClient.executor. The
 * two check functions are passed as responseCheck to decide whether a result counts as an error.
 * sendWithRedirect retries once against a new regional host, and followRedirects follows 301/302
 * by hand. buildQuery and appendParam flatten nested maps and lists into an encoded query string.
 */
package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.ErrorReporter
import io.github.aakira.napier.Napier
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getLongOr
import com.pridavo.sdk.common.util.getString
import com.pridavo.sdk.common.util.now
import kotlin.math.max
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * HTTP 层判定：已有 error 原样返回；status 在 200–399 时返回 null，否则返回 "HTTPStatusError"。
 */
fun httpRetryCheckErrorStatus(error: HttpError?, result: HttpResult?): HttpError? {
    if (error != null) {
        return error
    }
    // With no error, a result is required here, and a null result throws.
    result!!

    // For example, 304 passes as success, while 404 or 500 yields an error whose code is that
    // status.
    if (result.status !in 200..399) {
        return HttpError(
            result.status,
            "HTTPStatusError",
            ErrorType.CHECK
        )
    }
    return null
}

/**
 * 在 [httpRetryCheckErrorStatus] 之上校验 JSON body：body 非 JSON 或 `ret` 为 0 时返回错误。
 */
fun httpRetryCheckApi(error: HttpError?, result: HttpResult?): HttpError? {
    val errStatus = httpRetryCheckErrorStatus(error, result)
    if (errStatus != null) {
        return errStatus
    }
    result!!

    val jsonObj = result.toJsonObject() ?: return HttpError(
        -1,
        "body not json - ${result.data}",
        ErrorType.CHECK
    )
    // A missing ret reads as 0 and is treated the same as an explicit 0.
    val ret = jsonObj.getLongOr("ret", 0L)
    if (ret != 0L) {
    } else {
        return HttpError(
            -1,
            "body - ${result.data}",
            ErrorType.CHECK
        )
    }
    return null
}

/**
 * 剩余超时：总超时减去自 [startMillis] 起已耗时间，最少 10 秒。
 */
fun remainingTimeout(timeoutMillis: Long, startMillis: Long): Duration {
    // Example: a 30000 ms timeout with 25000 ms already spent leaves 5000, which is raised to the
    // 10000 ms floor.
    return max(timeoutMillis - (now() - startMillis), 10000L).toDuration(DurationUnit.MILLISECONDS)
}

fun sendWithRedirect(
    path: String, redirect: HttpChannel, req: HttpRequest, complete: HttpComplete, responseCheck: HttpResponseCheck = ::httpRetryCheckApi
) {
    // The request URL is rebuilt from the channel's current region before the first send.
    req.url.value = redirect.fetch(path)
    HttpClient.executor.execute(req, { e, r ->
        if (e != null) {
            complete(e, null)
            return@execute
        }
        val obj = r!!.toJsonObject()!!
        // A body without a content object, or without a non-empty redirect_api_region, goes to
        // complete as the final result.
        val content = obj.getObject("content") ?: return@execute complete(null, r)
        val region = content.getString("redirect_api_region")
        Napier.d(null, "httpPostRedirectRegion") {
            "path=$path,redirect_api_region=${region}"
        }
        if (region.isNullOrEmpty()) {
            return@execute complete(null, r)
        }
        // The channel switches region, and a RegionDomain also writes it to its store. A copy of
        // the request is then sent once to the new host with the same check, and its outcome goes
        // straight to complete, so at most one region hop happens per call.
        redirect.send(region)

        val redirected = req.withUrl(redirect.fetch(path))
        HttpClient.executor.execute(redirected, complete, responseCheck)
    }, responseCheck)
}

/**
 * 手动跟随 3xx：302 在 [maxRedirects] > 0 时跟随；301 仅在非 [strict] 且 [maxRedirects] > 0 时跟随。
 */
fun followRedirects(maxRedirects: Int, strict: Boolean, req: HttpRequest, complete: HttpComplete?) {
    HttpClient.executor.execute(req, executeComplete@{ e, r ->
        if (e != null) {
            complete?.invoke(e, null)
            return@executeComplete
        }
        r!!
        // Because httpRetryCheckErrorStatus accepts 3xx, redirects arrive here as results. For
        // example, with maxRedirects 1 one hop is allowed, and the next 3xx is passed on as the
        // result.
        if (((r.status == 301 && !strict) || r.status == 302) && maxRedirects > 0) {
            val location = r.getHeader("Location")
            if (location.isNullOrEmpty()) {
                ErrorReporter.reportException(Exception("http location empty-${r.status}"))
                complete?.invoke(HttpError(-2, "Location empty", ErrorType.HTTP), null)
                return@executeComplete
            }
            // Each hop copies the request with Location as its url and one fewer hop left.
            followRedirects(maxRedirects - 1, strict, req.withUrl(location), complete)
        } else {
            complete?.invoke(e, r)
        }
    }, ::httpRetryCheckErrorStatus)
}

/**
 * When rawKeys is true (the default), top-level keys stay unencoded, while nested map keys and all
 * values are always encoded.
 */
fun buildQuery(params: Map<String, Any?>, rawKeys: Boolean = true): String {
    val list = ArrayList<String>()
    params.forEach {
        val key = if (rawKeys) {
            it.key
        } else {
            UriCodec.encode(it.key)
        }
        appendParam(it.value, list, key)
    }
    return list.joinToString(separator = "&")
}

/**
 * Nulls are dropped at every level. For example, key a with value {b: [1, 2]} adds a[b][]=1 and
 * a[b][]=2.
 */
fun appendParam(value: Any?, list: MutableList<String>, key: String) {
    if (value == null) return
    when (value) {
        is Map<*, *> -> {
            value.forEach {
                if (it.key == null) return@forEach
                appendParam(
                    it.value, list, key + '[' + UriCodec.encode(it.key.toString()) + ']'
                )
            }
        }

        is List<*> -> {
            value.forEach {
                appendParam(it, list, "$key[]")
            }
        }

        else -> {
            list.add(
                "$key=${UriCodec.encode(value.toString())}"
            )
        }
    }
}
