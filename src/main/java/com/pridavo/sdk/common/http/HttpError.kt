package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.NamedException

/**
 * HTTP 请求错误载体，供 [HttpComplete] 的 error 参数使用。
 *
 * ## 字段说明
 * - [code]：HTTP 状态码、业务错误码(-1 等)、或内部约定码(-2 等)。
 * - [msg]：人类可读描述。
 * - [type]：错误来源（见 [ErrorType]）。
 *
 * ## 与 [NamedException] 的转换
 * 使用 [toException] 即可获得[Exception]进行错误上报
 *
 * ## 注意
 * - [toString] 将 type、code、msg 放在单行，便于直接拼进 Exception。
 */
class HttpError(
    val code: Int,
    val msg: String,
    val type: ErrorType
){
    /**
     * Format is [type=code]msg on one line, so it can be appended to other messages.
     */
    override fun toString(): String {
        return "[$type=$code]$msg"
    }

    /**
     * 转为 [NamedException]，便于 [com.pridavo.sdk.common.ErrorReporter.reportException] 等单参 API。
     *
     * @param name 异常分类/错误标记。
     * @param detail 调用点补充说明;
     * @return 异常
     */
    fun toException(name: String, detail: String? = null): NamedException {
        // With detail, the message is detail,error=[type=code]msg; without it, the message is only
        // the toString form.
        return NamedException(
            name,
            if(detail != null){
                "$detail,error=$this"
            } else {
                this.toString()
            }
        )
    }
}
