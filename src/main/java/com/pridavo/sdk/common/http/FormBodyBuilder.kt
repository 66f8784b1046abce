/*
 * Collects form fields into an OkHttp FormBody and turns byte or string content into OkHttp
 * request bodies, returning each result typed as Any.
 */
package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.util.ByteArrayData
import com.pridavo.sdk.common.util.ByteSource
import okhttp3.FormBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 表单 body 的构建，以及「字节/字符串内容 → OkHttp RequestBody」的工厂方法。
 */
class FormBodyBuilder() {
    private val builder = FormBody.Builder()

    /**
     * Each entry goes through addNullable, so null values are dropped and any other value is sent
     * as its toString text.
     */
    constructor(data: Map<String, Any?>) : this() {
        data.entries.forEach {
            this.addNullable(it.key, it.value)
        }
    }

    fun add(k: String, v: String) {
        builder.add(k, v)
    }

    fun addNullable(k: String, o: Any?) {
        if (o == null) return
        builder.add(k, o.toString())
    }

    fun build(): Any {
        return builder.build()
    }

    companion object {
        /**
         * 从 [ByteSource] 创建 RequestBody；[data] 须为 [ByteArrayData]。
         */
        fun fromBuffer(data: ByteSource): Any {
            // The cast throws ClassCastException for any other ByteSource, and byteCount comes
            // from getSize, so only that many leading bytes of the array are sent.
            val buffer = data as ByteArrayData
            return buffer.getData().toRequestBody(byteCount = buffer.getSize())
        }

        fun fromBytes(data: ByteArray): Any {
            return data.toRequestBody()
        }

        fun fromString(data: String): Any {
            return data.toRequestBody()
        }
    }
}
