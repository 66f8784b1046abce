/*
 * HttpExecutor tags transport failures and requests that cannot be built as HTTP, with code -3.
 */
package com.pridavo.sdk.common.http

/**
 * [HttpError] 的来源：[CHECK] 为响应校验（状态码、body）失败，[HTTP] 为请求本身失败（传输错误、Location 为空等）。
 */
enum class ErrorType {
    CHECK,
    HTTP
}
