/*
 * Sends HttpRequest objects asynchronously through one shared OkHttpClient and delivers one
 * completion after a check-and-retry loop. execute records the start time and calls send. send
 * builds the OkHttp request and a per-call client, and its results go to finish. finish runs the
 * check and then either resends with tries + 1 or calls complete. All tries share one deadline
 * measured from the first send.
 */
package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.util.now
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * 请求结束回调：error 非 null 表示失败（此时 result 可能仍是最后一次的响应）。
 */
typealias HttpComplete = (HttpError?, HttpResult?) -> Unit

/**
 * 响应校验：返回 null 表示成功；返回 error 时 executor 会重试，次数用完后把该 error 交给 [HttpComplete]。
 */
typealias HttpResponseCheck = (HttpError?, HttpResult?) -> HttpError?

/**
 * HTTP 发送入口：[executor] 通过 OkHttp 发出 [HttpRequest]。
 */
object HttpClient {
    // send derives per-request clients from this one with newBuilder, which in OkHttp share its
    // connection pool and dispatcher.
    val executor = HttpExecutor(OkHttpClient())
}

/**
 * Sends each [HttpRequest] asynchronously through OkHttp; callbacks run on OkHttp's threads.
 */
class HttpExecutor internal constructor(private val client: OkHttpClient) {

    /**
     * Builds the request from method, [HttpRequest.fullUrl] and headers, with a body that is a
     * [FormBodyBuilder], a RequestBody or null, and sends it with the request's followRedirects
     * and timeout. While [check] returns an error the request is sent again, up to the request's
     * third constructor argument in tries (at least one); each try gets [remainingTimeout] of the
     * request's timeout. [complete] is then called once with the last check result.
     */
    fun execute(req: HttpRequest, complete: HttpComplete, check: HttpResponseCheck = ::httpRetryCheckErrorStatus) {
        // startMillis is taken once here, so every retry draws on the same overall timeout instead
        // of starting a new one.
        send(req, complete, check, now(), 1)
    }

    private fun send(req: HttpRequest, complete: HttpComplete, check: HttpResponseCheck, startMillis: Long, tries: Int) {
        // A request that OkHttp refuses to build skips the check and any retry, and goes straight
        // to complete with code -3 and no result.
        val request = try {
            buildRequest(req)
        } catch (e: IllegalArgumentException) {
            // A URL or method OkHttp refuses would not change on a retry.
            complete(HttpError(-3, e.toString(), ErrorType.HTTP), null)
            return
        }
        val client = client.newBuilder()
            .followRedirects(req.followRedirects.value)
            .followSslRedirects(req.followRedirects.value)
            .callTimeout(remainingTimeout(req.timeoutMillis, startMillis).inWholeMilliseconds, TimeUnit.MILLISECONDS)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                finish(req, complete, check, startMillis, tries, HttpError(-3, e.toString(), ErrorType.HTTP), null)
            }

            override fun onResponse(call: Call, response: Response) {
                val result = BytesHttpResponse(response, false)
                try {
                    // Reads the whole body now (which closes it), so checks and callbacks can
                    // read it later from any thread.
                    result.data
                } catch (e: IOException) {
                    // A failure while reading the body is handled like a transport failure, so it
                    // is checked and may be retried.
                    onFailure(call, e)
                    return
                }
                finish(req, complete, check, startMillis, tries, null, result)
            }
        })
    }

    private fun finish(
        req: HttpRequest, complete: HttpComplete, check: HttpResponseCheck, startMillis: Long, tries: Int,
        error: HttpError?, result: HttpResult?
    ) {
        try {
            val checked = check(error, result)
            // Example with maxRedirects 3: tries 1 and 2 that fail the check are resent, and the
            // third failure goes to complete. A value of 0 or 1 allows one try.
            if (checked != null && tries < req.maxRedirects) {
                send(req, complete, check, startMillis, tries + 1)
                return
            }
            // complete gets the check's verdict rather than the raw error, so a check that returns
            // null reports success even after a transport failure.
            complete(checked, result)
        } catch (t: Throwable) {
            // Runs on an OkHttp thread: a throwing check or callback is reported, not rethrown.
            ErrorReporter.reportException(t)
        }
    }

    private fun buildRequest(req: HttpRequest): Request {
        // A FormBodyBuilder is built again on each try. Any other value must already be a
        // RequestBody or null.
        val body = when (val b = req.body.value) {
            is FormBodyBuilder -> b.build() as RequestBody
            else -> b as RequestBody?
        }
        // OkHttp's method() rejects, for example, a GET with a body or a POST without one. send
        // turns that IllegalArgumentException into code -3.
        val builder = Request.Builder().url(req.fullUrl()).method(req.method, body)
        req.headers.forEach { (k, v) -> builder.header(k, v) }
        return builder.build()
    }
}
