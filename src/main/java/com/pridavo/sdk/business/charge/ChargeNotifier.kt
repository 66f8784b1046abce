/*
 * Delivers verified charge results to the app's charge callback and records which orders still
 * need a server notify request. dispatch registers a one-shot listener on GlobalEventHub, then on
 * the executor queryNotifyState works out what to send it: for a succeeded transaction it checks
 * the record store, and otherwise it reads a cached string from MmkvStore. handleNotifyResult then
 * either completes the transaction without a callback or calls directNotify. Transactions that
 * have not succeeded pass through one PendingBatch per event and product, which holds back later
 * ones. completeOrder finishes a delivered transaction, releases the batch's next one and hands
 * the order to RetryWorker, which POSTs to modNotify and marks the order in the store.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.Stardust_DataCharge
import com.pridavo.sdk.business.ApiRequest
import com.pridavo.sdk.business.CacheKeys
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.NamedException
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.executor.TaskExecutor
import com.pridavo.sdk.common.executor.TaskRunner
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.storage.MmkvStore
import com.pridavo.sdk.common.logger.ClassLogger
import io.github.aakira.napier.Napier
import kotlin.time.Duration.Companion.seconds
import kotlinx.atomicfu.atomic

internal class ChargeNotifier(val manager: ChargeManager) {
    /**
     * RetryWorker shares manager.executor and a record store from the dispatcher; that same store
     * answers queryNotifyState's lookup and holds the orders to resend.
     */
    val retryWorker = RetryWorker(manager.executor, manager.dispatcher.createRecordStore())
    /**
     * Transactions handed to directNotify, keyed by orderSn, until completeOrder finishes them.
     */
    val pendingTrans = mutableMapOf<String, PlatformTransaction>()
    /**
     * One PendingBatch per "eventId^productId" key, holding transactions that have not succeeded.
     */
    val pendingBatches = mutableMapOf<String, PendingBatch>()

    /**
     * serverMode skips the event bus and the store lookup and calls the app callback at once.
     */
    fun dispatch(tran: PlatformTransaction, data: ChargeVerifier.ChargeResult, serverMode: Boolean = false) {
        if (serverMode) {
            directNotify(tran, data)
            return
        }
        val eventId = data.uid
        // The listener fires once; its Int id lets queryNotifyState and onVerifyResult address the
        // reply, which is null, "" or a cached version string.
        val currentListener = GlobalEventHub.bus.observeTimes<String?>(1) { _, notifyData, _ ->
            handleNotifyResult(tran, data, eventId, notifyData)
        }
        manager.executor.post {
            queryNotifyState(tran, data, eventId, currentListener)
        }
    }

    fun directNotify(tran: PlatformTransaction, data: ChargeVerifier.ChargeResult) {
        // A missing ext becomes "", a missing productId falls back to the transaction's own, and a
        // missing duration becomes 0.
        val charge = Stardust_DataCharge(
            data.orderSn,
            data.ext ?: "",
            data.productId ?: tran.getProductId(),
            data.productType,
            data.flag,
            data.duration ?: 0L,
        )
        logger.info {
            "directNotify - ${SdkCore.loginState.uid.value} - $charge"
        }
        // With optionOne (APP_PARAM1 field 3) the charge is only logged and the callback never runs.
        if (SdkCore.appConfig.optionOne) {
            return
        }
        // Posted to the main thread with code 1 and the localized success text; if no callback is
        // set, nothing is called.
        Dispatcher.postMain {
            SdkCore.chargeCallback.value?.invoke(1, AppConfigLoader.getLocalizedText(ResultCode.Success), charge)
        }
    }

    private fun startNotifyServer(): String {
        return "startNotifyServer"
    }

    fun queryNotifyState(
        tran: PlatformTransaction,
        result: ChargeVerifier.ChargeResult,
        eventId: String,
        listener: Int,
    ) {
        // For a succeeded transaction, an existing notify_record row leads onVerifyResult to end
        // it quietly, and a missing row leads to delivery.
        if (tran.isSucceeded()) {
            retryWorker.recordStore.acknowledgePurchase(result.orderSn) { status ->
                onVerifyResult(tran, result, listener, status)
            }
            return
        } else {
            // A missing cache entry becomes "", which compareVersions ranks below any non-empty
            // status, so it never completes a pending transaction early.
            val key = CacheKeys.filterKey(eventId, tran.getProductId())
            val cached = MmkvStore.getStore().getString(key)
            GlobalEventHub.sendAsync(listener, cached.orEmpty())
        }
    }

    private fun onVerifyResult(tran: PlatformTransaction, result: ChargeVerifier.ChargeResult, listener: Int, status: Boolean) {
        // Sending null makes handleNotifyResult return without calling the app; sending "" lets a
        // succeeded transaction go on to directNotify.
        if (status) {
            tran.complete(false)
            ErrorReporter.reportException(NamedException("ChargeVerify_client_notified", "order=" + result.orderSn))
            GlobalEventHub.sendAsync(listener, null)
        } else {
            GlobalEventHub.sendAsync(listener, "")
        }
    }

    private fun handleNotifyResult(
        tran: PlatformTransaction,
        result: ChargeVerifier.ChargeResult,
        eventId: String,
        data: String?,
    ) {
        // Null is only sent by onVerifyResult after it has already completed the transaction.
        if (data == null) {
            return
        }
        if (!tran.isSucceeded()) {
            if (tran.isPending()) {
                val existingStatus = tran.getVersion()
                Napier.i {
                    "handle - tran:$tran, data:$data, version:$existingStatus"
                }
                // Versions compare by number (see compareVersions), so "10" counts as newer than
                // "9". Data at or above a non-empty status completes the transaction without a
                // callback.
                if (existingStatus.isNotEmpty() && compareVersions(data, existingStatus) >= 0) {
                    tran.complete(false)
                    return
                }
            }
            // The first transaction under a key proceeds; while that key has a current
            // transaction, later ones get false from offer and wait for pollNext.
            val batch = pendingBatches.getOrPut("${eventId}^${tran.getProductId()}") { PendingBatch() }
            if (!batch.offer(tran, result)) {
                return
            }
        }
        // Succeeded transactions and the accepted one of each batch arrive here and stay in
        // pendingTrans until completeOrder.
        pendingTrans[result.orderSn] = tran
        directNotify(tran, result)
    }

    fun completeOrder(orderSn: String) {
        // With no user logged in, the order stays pending and nothing is recorded.
        if (!SdkCore.loginState.hasUid()) {
            return
        }
        // An unknown or already removed orderSn skips straight to the retry step.
        val completed = pendingTrans.remove(orderSn)
        if (completed != null) {
            completed.complete(true)
            if (!completed.isSucceeded()) {
                // The batch is looked up with getFirstKey() where handleNotifyResult used eventId,
                // so the two must agree for the next transaction to be released; with no candidate
                // the batch is dropped.
                val mapKey = "${completed.getFirstKey()}^${completed.getProductId()}"
                val next = pendingBatches[mapKey]?.pollNext()
                if (next == null) {
                    pendingBatches.remove(mapKey)
                } else {
                    // offer accepts this transaction when it is dispatched again, because pollNext
                    // made it current.
                    Dispatcher.postMain { dispatch(next.first, next.second) }
                }
            }
        }
        // Orders starting with "SP_" are neither recorded nor sent to modNotify.
        if (!orderSn.startsWith("SP_")) {
            retryWorker.notifyOrder(orderSn)
        }
    }

    fun stop() {
        logger.info { startNotifyServer() }
        retryWorker.shutdown()
    }

    class RetryWorker(workQueue: TaskExecutor, store: PurchaseService) {
        /**
         * TaskRunner is given a 10-second duration, the shared executor and retry; retry reports
         * through dispatchState and always returns null.
         */
        val scheduler = TaskRunner(10.seconds, workQueue, ::retry)
        val recordStore: PurchaseService = store

        fun shutdown() {
            scheduler.start()
        }

        fun notifyOrder(orderSn: String) {
            // The order is recorded at status 0 before the POST, so if the request fails, retry
            // finds it again; the Boolean result is ignored.
            recordStore.consumePurchase(orderSn) {
                sendNotifies(listOf(orderSn), false)
            }
        }

        fun retry(): Int? {
            // Orders still at status 0 are resent; a null result gives state 2 and an empty list
            // gives state 1.
            recordStore.queryProducts { pending ->
                if (pending == null) {
                    scheduler.dispatchState(2)
                    return@queryProducts
                }
                if (pending.isEmpty()) {
                    scheduler.dispatchState(1)
                    return@queryProducts
                }
                sendNotifies(pending, true)
            }
            return null
        }

        fun sendNotifies(orders: List<String>, singleOrder: Boolean) {
            // Counts down once per response, so only the last one signals the scheduler: for three
            // orders it goes 3, 2, 1, 0 and only the third response sees 0. An empty list sends
            // nothing and signals nothing, which retry avoids by checking for empty first.
            val completed = atomic(orders.size)
            val worker = scheduler
            orders.forEach { order ->
                ApiRequest.request(
                    HttpRequest("POST", SdkCore.buildOrderUrl(order, "/sdk/api/modNotify")),
                    mapOf("order_sn" to order),
                    4,
                ) { error, _, params ->
                    val isLast = completed.decrementAndGet() == 0
                    // Runs once the last request of this batch has finished
                    val onDone = {
                        if (isLast) {
                            // Calls from retry (true) report state 2; calls from notifyOrder
                            // (false) call start(true).
                            if (singleOrder) worker.dispatchState(2) else worker.start(true)
                        }
                    }
                    // On success the order is set to status 1 before onDone, which drops it from
                    // retry; on failure it stays at 0.
                    if (error == null) {
                        recordStore.queryProduct(params["order_sn"] as String) {
                            onDone()
                        }
                    } else {
                        onDone()
                    }
                }
            }
        }
    }

    /**
     * Per key, current is the transaction being delivered, candidate the best waiting one, queued
     * those above current (candidate included) and deferred those to be dropped.
     */
    class PendingBatch {
        var current: PlatformTransaction? = null
        var candidate: Pair<PlatformTransaction, ChargeVerifier.ChargeResult>? = null
        var queued = mutableMapOf<String, PlatformTransaction>()
        var deferred = mutableMapOf<String, PlatformTransaction>()

        /**
         * Returns true for the first transaction, which becomes current, and for current itself
         * when pollNext made it so and it is dispatched again. Later ones go to deferred if their
         * status is not above current's; otherwise they are queued and may become candidate.
         */
        fun offer(incoming: PlatformTransaction, data: ChargeVerifier.ChargeResult): Boolean {
            val head = current
            if (head == null || head === incoming) {
                current = incoming
                return true
            }
            val incomingStatus = incoming.getVersion()
            val headStatus = head.getVersion()
            // With current at "5", an incoming "3" is deferred; "7" is queued and becomes
            // candidate; a later "9" replaces it, and an incoming "" always becomes candidate.
            if (incomingStatus.isNotEmpty() && compareVersions(headStatus, incomingStatus) >= 0) {
                deferred[incoming.getOrderId()] = incoming
                return false
            }
            queued[incoming.getOrderId()] = incoming
            val best = candidate
            if (best == null) {
                candidate = incoming to data
                return false
            }
            val bestStatus = best.first.getVersion()
            if (incomingStatus.isEmpty() || compareVersions(bestStatus, incomingStatus) < 0) {
                candidate = incoming to data
            }
            return false
        }

        /**
         * Deferred transactions complete with false, the candidate becomes current (offer accepts
         * it again when it is dispatched), and this round's other queued entries become the next
         * round's deferred.
         */
        fun pollNext(): Pair<PlatformTransaction, ChargeVerifier.ChargeResult>? {
            deferred.forEach { (_, value) ->
                value.complete(false)
            }
            val best = candidate ?: return null
            current = best.first
            candidate = null
            // The winner is removed before queued turns into deferred, so it is not completed with
            // false next round.
            queued.remove(best.first.getOrderId())
            deferred = queued
            queued = mutableMapOf()
            return best
        }
    }

    companion object {
        val logger = ClassLogger(ChargeNotifier::class)

        /** Orders versions by their leading number, so "10" is above "9"; otherwise by string. */
        fun compareVersions(a: String, b: String): Int {
            // "5^b" against "5^a" has equal leading numbers and falls back to the whole string,
            // giving a positive result; "x" has no number and compares as a string.
            val na = a.substringBefore('^').toLongOrNull()
            val nb = b.substringBefore('^').toLongOrNull()
            return if (na != null && nb != null && na != nb) na.compareTo(nb) else a.compareTo(b)
        }
    }
}
