package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.NetworkConfig
import com.pridavo.sdk.common.SystemInfo
import kotlinx.atomicfu.atomic

/**
 * 单次 HTTP 请求的描述：方法、URL/query、body、headers、是否跟重定向、超时等。
 *
 * ## 构建方式
 * 通过主构造与链式方法组合：
 * - [withQuery] / [withParams]：设置 query。
 * - [withBody]：设置 body。
 * - [withHeaders]：批量设置 header，value 为 null 时删除该 key。
 * - [withUrl]：换路径或 host，并拷贝当前 query/body/headers/followRedirects。
 *
 * ## 与 executor 的协作
 * - [url] 在跟随 3xx 或 path 选 region 时会被更新；[fullUrl] 为 url + query 的拼接结果。
 * - [maxRedirects]、[followRedirects]、[timeoutMillis] 由实现在发起请求时读取。
 *
 * ## 注意
 * - [withFollowRedirects]、[withQuery] 等返回 **this** 的链式方法会 **原地修改** 当前实例；[withUrl] 返回 **新** 实例。
 */
class HttpRequest(
    internal val method: String,
    url: String,
    internal val maxRedirects: Int = 1,
    internal val timeoutMillis: Long = NetworkConfig.timeout
) {
    /**
     * 当前请求路径/完整 URL 字符串；跟随 3xx 时由 Location 更新。
     */
    internal val url = atomic(url)

    /**
     * 已编码的 query 字符串（无前导 `?`）；[fullUrl] 会据此自动接在 url 后。
     */
    internal val query = atomic<String?>(null)

    /**
     * 请求体，具体类型由 executor 实现解释。
     */
    internal val body = atomic<Any?>(null)

    /**
     * 请求头。默认带 `Accept-Language`。
     */
    internal val headers = mutableMapOf<String, String>(
        "Accept-Language" to SystemInfo.language
    )

    /** 是否在底层跟随 3xx。 */
    internal val followRedirects = atomic(false)

    /**
     * 完整可请求 URL：path/query 合并（自动处理 `?` 与 `&`）。
     *
     * @return 用于单次请求的 URL
     */
    fun fullUrl(): String {
        val pu = this.url.value
        if (this.query.value == null){
            return pu
        }
        // Example: url a?x=1 with query y=2 gives a?x=1&y=2, and a url without '?' gets one. An
        // empty but non-null query still appends the separator.
        return pu + (if (pu.contains('?')) '&' else '?') + this.query.value.toString()
    }

    /**
     * 复制一份请求并换 [url]：继承 query、redirect 开关、body 引用、headers 副本。
     */
    fun withUrl(url: String): HttpRequest {
        // timeoutMillis is copied rather than re-read from NetworkConfig, so a copy keeps the
        // original budget.
        val f1 = HttpRequest(this.method, url, this.maxRedirects, this.timeoutMillis)
        f1.followRedirects.value = this.followRedirects.value
        f1.query.value = this.query.value
        // The body is shared by reference between both requests.
        f1.body.value = this.body.value
        // putAll runs over the new instance's default Accept-Language, so this request's headers
        // win.
        f1.headers.putAll(this.headers)
        return f1
    }

    /**
     * 设置 query 字符串（无 `?`），供 [fullUrl] 接 path。
     */
    fun withQuery(q: String): HttpRequest {
        this.query.value = q
        return this
    }

    /**
     * 是否在底层跟随 3xx。
     */
    fun withFollowRedirects(fr: Boolean): HttpRequest {
        this.followRedirects.value = fr
        return this
    }

    /**
     * 用 key-value 构建并编码 [query]（使用 [buildQuery]）。
     *
     * @param params 键为裸 key、值为 [Any] 或嵌套 Map/List
     */
    fun withParams(params: Map<String, Any?>): HttpRequest {
        // Keys are not encoded because rawKeys defaults to true, so callers must pass keys that
        // are already URL-safe.
        val s = buildQuery(params)
        this.query.value = s
        return this
    }

    /**
     * 设置请求体。具体类型由 [com.pridavo.sdk.common.http.HttpClient] 的 executor 解释。
     */
    fun withBody(body: Any): HttpRequest {
        this.body.value = body
        return this
    }

    /**
     * 批量添加头；某 key 对应的值为 null 时从 [headers] 中移除该 key。
     */
    fun withHeaders(vararg kvs: Pair<String, String?>): HttpRequest {
        kvs.forEach {
            if (it.second != null) {
                this.headers[it.first] = it.second!!
            } else {
                this.headers.remove(it.first)
            }
        }
        return this
    }
}
