package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.util.ByteArrayData
import com.pridavo.sdk.common.util.ByteSource
import okhttp3.Response

/**
 * 将 OkHttp [Response] 封装为 [HttpResponse]：一次性读入 body 字节，供解析器使用。
 *
 * ## 行为
 * - [status]：透传 [Response.code]。
 * - [getHeader] 透传响应头。
 * - [data]：首次访问时一次性读取整个 body 为 [ByteArrayData]，之后复用缓存的字节。
 *
 * ## 参数
 * - [validateBody]：调用方传入的 body 校验开关。
 *
 * ## 注意
 * - 大 body 会整段进内存。
 */
internal class BytesHttpResponse(
    private val response: Response, private val validateBody: Boolean
) : HttpResult() {

    @Volatile
    private var bodyBytes: ByteArray? = null

    override fun getHeader(k: String): String? {
        return response.header(k)
    }

    override fun getStatus(): Int =
        response.code

    override fun getData(): ByteSource {
            // The body stream can be read only once, so its bytes are cached; a missing body
            // becomes an empty array.
            if (bodyBytes == null) {
                bodyBytes = response.body?.bytes() ?: byteArrayOf()
            }
            // Each access wraps the same cached array in a new ByteArrayData.
            return ByteArrayData(bodyBytes!!)
        }
}
