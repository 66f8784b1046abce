package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.ErrorReporter
import io.github.aakira.napier.Napier
import com.pridavo.sdk.common.util.ByteArrayData
import com.pridavo.sdk.common.util.ByteSource
import com.pridavo.sdk.common.util.bytesToData
import java.io.File
import java.io.FileOutputStream
import okhttp3.Response

/**
 * 将 OkHttp [Response] 的 body 流写入本地临时文件，并暴露 [HttpResponse]。
 *
 * ## 如何工作
 * 1. 构造时对 body 的 byteStream 使用 `use` 打开，写文件过程中的 [Throwable] 被捕获上报，不向上抛出。
 * 2. 在 [com.pridavo.sdk.common.ActivityTracker.activity] 的 `cacheDir` 下创建前缀为 `gdatav2_read_` 的临时文件，再流拷贝写入。
 * 3. 写入完成时 [downloadPath] 为临时文件的绝对路径；否则为 null。
 * 4. [data] 若 [downloadPath] 非 null，读回文件字节为 [ByteSource]；否则给出空 [ByteArrayData]。
 *
 * ## 注意
 * - `activity` 为空时抛出的异常同样被捕获上报。
 * - 日志 `location` 在 [downloadPath] 为 null 时仍打印 null 字符串。
 */
internal class FileHttpResponse(private val response: Response) : HttpResult() {
    override fun getStatus(): Int =
        response.code

    override fun getHeader(k: String): String? {
        return response.header(k)
    }

    /**
     * Runs during construction, so the whole body is on disk before the object is usable. use
     * closes the stream on success and on failure.
     */
    private val downloadPath: String? = response.body?.byteStream().use { inputStream ->
        if (inputStream == null) return@use null
        var path: String? = null
        var file: File? = null
        try {
            val context = ActivityTracker.activity
            checkNotNull(context)
            file = File.createTempFile("gdatav2_read_", "", context.cacheDir)
            FileOutputStream(file).use { outputStream ->
                inputStream.copyTo(outputStream)
                // The path is set only after copyTo finishes, so a failed copy leaves it null and its
                // file is deleted.
                path = file.absolutePath
            }
        } catch (e: Throwable) {
            // Failures are reported and swallowed; the response then exposes empty data instead of
            // throwing.
            ErrorReporter.reportException(e)
            file?.delete()
        }
        path
    }

    init {
        Napier.d { "Download,location=$downloadPath" }
    }

    override fun getData(): ByteSource {
            downloadPath?.let {
                // If the file cannot be read back, this falls through to an empty body.
                val byteData = runCatching { File(it).readBytes() }.getOrNull()?.bytesToData()
                if (byteData != null) {
                    return byteData
                }
            }
            return ByteArrayData(byteArrayOf())
        }
}
