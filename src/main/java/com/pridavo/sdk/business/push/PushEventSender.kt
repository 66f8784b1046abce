/*
 * Delivers queued events as GET requests and stores each one in a table first, so it is kept if
 * sending fails. A new event is inserted and sent with its row id; on success the row is deleted,
 * and on failure the TaskRunner is started. The runner's retry callback resends the row held in
 * pendingRow or loads the first stored row. Its dispatchState codes 1, 2 and 3 signal no row, a
 * failed retry and a finished retry. pendingRow is shared between the request callback and the
 * retry path.
 */
package com.pridavo.sdk.business.push

import com.pridavo.sdk.common.executor.TaskRunner
import com.pridavo.sdk.common.executor.TaskExecutor
import com.pridavo.sdk.common.http.HttpClient
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.HttpResult
import com.pridavo.sdk.common.http.httpRetryCheckErrorStatus
import io.github.aakira.napier.Napier
import com.pridavo.sdk.business.SdkCore
import kotlinx.atomicfu.atomic
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class PushEventSender(val tbl: String, workQueue: TaskExecutor) {
    val storage: PushEventStore

    private val pendingRow = atomic<PendingRow?>(null)
    private val runner: TaskRunner
    fun sendIfEnabled(path: String, data: String) {
        // With no host configured, events are dropped without being stored.
        if (SdkCore.isHostEmpty()) {
            return
        }
        sendWithFallback(path, data, null)
    }

    fun sendWithFallback(path: String, data: String, id: Any?) {
        val send = { givenId: Any? ->
            sendGetRequest(path, data, id, this, givenId)
        }
        // A non-null id means the row is already stored, so it is resent directly; otherwise
        // insert stores it and calls send with the new row id.
        if (id != null) {
            send(id)
        } else {
            storage.insert(path, data, send)
        }
    }

    fun flush() {
        runner.start()
    }

    private fun retry(): Int? {
        val lastId = pendingRow.value
        if (lastId != null) {
            sendWithFallback(lastId.path, lastId.data, lastId.id)
            return null
        } else {
            storage.loadFirst { onPendingLoaded(lastId, it) }
            return null
        }
    }

    private fun sendGetRequest(
        path: String, data: String, id: Any?,
        sender: PushEventSender, rowId: Any?
    ) {
        // The payload goes in the x query parameter, and HttpClient decides retries with
        // httpRetryCheckErrorStatus.
        val req = HttpRequest("GET", SdkCore.buildUrl(path), 3)
            .apply { withParams(mutableMapOf(QUERY_KEY to data)) }
        HttpClient.executor.execute(req, { responseErr, responseResult ->
            onSendResponse(id, sender, rowId, responseErr, responseResult)
        }, ::httpRetryCheckErrorStatus)
    }

    companion object {
        const val SDK_LOG_TABLE = "sdk_log"
        const val APP_LOG_TABLE = "app_log"
    }

    private fun onPendingLoaded(lastId: PendingRow?, result: Map<String, Any?>?) {
        if (result != null) {

            val pending = PendingRow(result)
            // A row without an id counts as no row, and the runner gets state 1.
            if (pending.id != null) {
                pendingRow.value = pending
                sendWithFallback(pending.path, pending.data, pending.id)
                return
            }
        }
        runner.dispatchState(1)
    }

    private fun onSendResponse(id: Any?, sender: PushEventSender, rowId: Any?, err: HttpError?, res: HttpResult?) {
        if (err != null) {
            Napier.w(tag = "PushEvent") { "request fail,tbl=${sender.tbl},err={$err}" }
            // A failed fresh send (id null) starts the runner so that stored rows are retried; a
            // failed retry reports state 2 and keeps pendingRow for the next attempt.
            if (id != null) {
                sender.runner.dispatchState(2)
            } else {
                sender.runner.start(true)
            }
            return
        }
        val onDone = { success: Boolean ->
            if (id != null) {
                sender.pendingRow.value = null
                sender.runner.dispatchState(3)
            }
        }
        // On success the stored row is deleted; only retries then clear pendingRow and report
        // state 3.
        if (rowId != null) {
            sender.storage.delete(rowId, onDone)
        } else {
            onDone(true)
        }
    }

    class PendingRow(row: Map<String, Any?>) {
        val id: Any?
        val path: String
        val data: String

        init {
            this.id = row["id"]
            this.path = row["path"]?.toString() ?: ""
            this.data = row["data"]?.toString() ?: ""
        }

        override fun toString(): String {
            return "$id,$path,$data"
        }

    }

    init {
        storage = createPendingTable(tbl)
        runner = TaskRunner(5.toDuration(DurationUnit.SECONDS), workQueue, this::retry)
    }
}
