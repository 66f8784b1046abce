/*
 * Verifies platform purchase transactions with the server and turns each response into a charge
 * outcome. verify files transactions into per-order FIFO queues in pendingByKey, and a queue
 * releases a transaction only while it is idle, so each order has at most one request outstanding.
 * verifyTrans sends one request per transaction and observes exactly that many results on
 * GlobalEventHub. onVerifyResult folds the results into a bit mask; on the final result it posts
 * the caller's callback and restarts or advances the 30-second TaskRunner, whose retry callback
 * re-sends the head of every idle queue. The queues are shared mutable state with no locking.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.ApiRequest
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.init.PopupManager
import com.pridavo.sdk.business.init.RemoteConfigManager
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.NamedException
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.executor.MainThreadExecutor
import com.pridavo.sdk.common.executor.TaskRunner
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.SimpleDomain
import com.pridavo.sdk.common.logger.ClassLogger
import com.pridavo.sdk.common.util.getBoolean
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getString
import com.pridavo.sdk.common.util.toStardustException
import kotlin.jvm.internal.Ref
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * 充值校验：按订单管理待校验交易 [pendingByKey]，并通过 [executor] 定时重试校验。
 */
internal class ChargeVerifier(private val manager: ChargeManager) {

    // 校验重试执行器，间隔 30 秒
    private val executor = TaskRunner(
        30.0.toDuration(DurationUnit.SECONDS),
        MainThreadExecutor.instance,
        ::retry
    )

    /**
     * Built only by request from the server response; every verified transaction yields one
     * instance.
     */
    class ChargeResult(
        val uid: String,
        val hasNotifyUrl: Boolean,
        val status: Int,
        val ext: String?,
        val orderSn: String,
        val productType: Int,
        val duration: Long?,
        val flag: Boolean,
        val version: String,
        val productId: String?
    ) {
        // Leaves out uid, hasNotifyUrl, ext, duration and productId, so debug logs print only the
        // status fields.
        override fun toString(): String = "$status,$orderSn,$productType,$flag,$version"
    }

    fun registerListener() {
        // Only popup data with action 1 is acted on: it pushes a "popup" event and schedules a
        // notify through the dispatcher.
        PopupManager.register(PopupManager.PopupType.CHARGE) { data ->
            if (data.action == 1) {
                Stardust_SDK.pushEvent("popup", mapOf("type" to "pay"))
                manager.dispatcher.scheduleNotify(data.payload, data.extra)
            }
        }
    }

    // 同一订单号下的待验交易队列（FIFO）
    private class TransactionQueue() {
        /**
         * True while a transaction of this order awaits a server result; enqueue and takeNext both
         * refuse to release another one until it is cleared.
         */
        var inFlight: Boolean = false
        val trans = ArrayList<PlatformTransaction>()

        fun enqueue(tran: PlatformTransaction): Boolean {
            // A succeeded transaction overwrites the head instead of waiting behind it, e.g. [A
            // pending] plus succeeded B gives [B], so the newer success is what gets verified
            // next.
            if (tran.isSucceeded() && trans.isNotEmpty()) {//队列非空时替换队头
                trans[0] = tran
            } else {//否则按先后入队
                trans.add(tran)
            }
            // Only the call that flips inFlight from false returns true, and the caller must then
            // verify the transaction it just passed.
            return if (inFlight) {
                false
            } else {
                inFlight = true
                true
            }
        }

        /**
         * Drops the given transaction, if a succeeded one has not replaced it at the head meanwhile,
         * and frees the queue. True means it is now empty and the key can be removed.
         */
        fun dequeue(tran: PlatformTransaction): Boolean {
            if (trans.isNotEmpty()) {
                trans.remove(tran)
            }
            inFlight = false
            return trans.isEmpty()
        }

        /**
         * Returns null while a request is outstanding; otherwise it marks the queue busy before
         * returning the head.
         */
        fun takeNext(): PlatformTransaction? {
            return if (inFlight) {
                null
            } else {
                inFlight = true
                trans.getOrNull(0)
            }
        }
    }

    /**
     * Keyed by getOrderId; an entry is removed once its last transaction is dequeued.
     */
    private val pendingByKey: MutableMap<String, TransactionQueue> = mutableMapOf()

    // 执行器重试回调：取出各空闲队列的队头交易重新校验，无可重试项时返回 1
    private fun retry(): Int? {
        val retries = ArrayList<PlatformTransaction>()
        pendingByKey.forEach {
            val next = it.value.takeNext()
            if (next != null) {
                retries.add(next)
            }
        }
        if (retries.isNotEmpty()) {
            logger.debug { "retry,trans=${retries.size}" }
            // isTimer is true, so completion of this batch calls dispatchState(2) rather than
            // start.
            verifyTrans(retries, null, true)
            return null
        }
        return 1
    }

    // 提交待验交易：按订单入队，空闲队列的交易立即校验
    fun verify(trans: List<PlatformTransaction>, callEvent: Int?) {
        val verifies = ArrayList<PlatformTransaction>()
        trans.forEach {
            // The first transaction seen for an order id creates its queue.
            val queue = pendingByKey.getOrPut(it.getOrderId()) { TransactionQueue() }
            if (queue.enqueue(it)) {
                verifies.add(it)
            }
        }
        // When every transaction joined a busy queue, nothing is sent and the caller gets
        // ChargeNotifyDelay with status 0 at once.
        if (verifies.isEmpty()) {
            // 所有订单均在校验中
            if (callEvent != null) {
                GlobalEventHub.postCallback(
                    callEvent,
                    0,
                    ResultCode.ChargeNotifyDelay.ordinal,
                )
            }
        } else {
            verifyTrans(verifies, callEvent, false)
        }
    }

    private fun verifyTrans(unready: List<PlatformTransaction>, callEvent: Int?, isTimer: Boolean) {
        // 批量发送校验请求；结果以位标志汇总：1 = 校验失败，2 = 校验完成但未成功，4 = 处理成功。
        logger.debug { "doHandle,response,trans=${unready.size}" }
        // Shared by every result callback of this batch so the bits accumulate across all
        // responses.
        val result = Ref.IntRef()
        // The observer is registered before any request goes out, because each request needs
        // eventId to post its result.
        val eventId =
            GlobalEventHub.bus.observeTimes(unready.size) { count, event: Pair<PlatformTransaction, ChargeResult?>, _ ->
                onVerifyResult(count, callEvent, isTimer, result, event)
            }
        val uid = SdkCore.loginState.uid.value
        // Without a uid no request is made; each transaction is posted with a null result, which
        // counts as a failure and frees its queue for the next retry.
        if (uid.isNullOrEmpty()) {
            ErrorReporter.reportException(
                NamedException(
                    "ChargeVerify_empty_uid"
                )
            )
            unready.forEach {
                GlobalEventHub.sendAsync(eventId, it to null)
            }
        } else {
            unready.forEach {
                val path = manager.dispatcher.responsePath
                request(path, it, manager.productStore, uid, eventId)
            }
        }
    }

    private fun onVerifyResult(
        count: Int,
        callEvent: Int?,
        isTimer: Boolean,
        result: Ref.IntRef,
        event: Pair<PlatformTransaction, ChargeResult?>
    ) {
        val (tran, chargeResult) = event
        logger.debug { "doHandle,response,tran=${tran.getOrderId()}" }

        val queue = pendingByKey[tran.getOrderId()]
        if (chargeResult == null) {//校验失败或过程出错
            result.element = result.element or 1
            // A failed transaction stays at the head of its queue; clearing inFlight lets the next
            // retry send it again.
            queue?.inFlight = false
        } else {
            //校验完成的交易直接出队
            if (queue?.dequeue(tran) == true) {
                //最后一项出队，移除
                pendingByKey.remove(tran.getOrderId())
            }
            result.element =
                if (handleResult(tran, chargeResult)) result.element or 4 else result.element or 2
        }
        // Example: one failure and one invalid transaction give 1 or 2 = 3, so no bit 4 and bit 1
        // is set, and the caller gets ChargeNotifyDelay; a failure plus a success gives 5 and the
        // caller gets Success.
        if (count == -1) {
            logger.debug { "doHandle,done,callEvent=$callEvent" }
            if (callEvent != null) {
                if (result.element and 4 > 0) { // 任一交易处理成功
                    GlobalEventHub.postCallback(
                        callEvent,
                        1,
                        ResultCode.Success.ordinal,
                    )
                    // 配置开启时注册支付弹窗回调
                    if (RemoteConfigManager.getConfig("pay_popup") == "1") {
                        registerListener()
                    }
                } else if (result.element and 1 > 0) { // 存在校验失败的交易
                    GlobalEventHub.postCallback(
                        callEvent,
                        0,
                        ResultCode.ChargeNotifyDelay.ordinal,
                    )
                } else { // 均为无效交易
                    GlobalEventHub.postCallback(
                        callEvent,
                        0,
                        ResultCode.ChargeTransactionInvalid.ordinal,
                    )
                }
            }
            // Timer batches report state 2 to the runner, while caller batches restart it with
            // start(true), so retries follow every verification.
            if (isTimer) {
                executor.dispatchState(2)
            } else {
                executor.start(true)
            }
        }
    }

    // 处理校验结果，返回是否视为成功
    private fun handleResult(tran: PlatformTransaction, chargeResult: ChargeResult): Boolean {
        logger.debug { "doHandleResult,tran=$tran,result=$chargeResult" }
        tran.updateFrom(chargeResult)
        // The product count is set from the server's productType before any branch runs, so it is
        // updated even for invalid transactions.
        manager.productStore.setCount(tran.getProductId(), chargeResult.productType)

        var handled = false
        // 服务端配置了回调地址
        if (chargeResult.hasNotifyUrl) {
            tran.complete(false)
            if (chargeResult.status == 1) {
                handled = true
                manager.recoveryManager.dispatch(tran, chargeResult, true)
            } else {
                ErrorReporter.reportException(
                    NamedException(
                        "ChargeVerify_invalid_tran",
                        "tran=${tran.getOrderId()},product=${tran.getProductId()}"
                    )
                )
            }
            return handled
        }
        // Reached only when the server has no notify url.
        when (chargeResult.status) {
            1 -> {//已通知
                tran.complete(false)
                handled = true
                ErrorReporter.reportException(
                    NamedException(
                        "ChargeVerify_notified",
                        "tran=${tran.getOrderId()},product=${tran.getProductId()},order=${chargeResult.orderSn}"
                    )
                )
            }

            // Status 2 hands the transaction to recoveryManager without completing it here.
            2 -> {
                handled = true
                manager.recoveryManager.dispatch(
                    tran,
                    chargeResult
                )
            }

            else -> {
                tran.complete(false)
                ErrorReporter.reportException(
                    NamedException(
                        "ChargeVerify_invalid_tran",
                        "tran=${tran.getOrderId()},product=${tran.getProductId()}"
                    )
                )
            }
        }
        return handled
    }

    companion object {
        private val logger = ClassLogger(ChargeVerifier::class)

        // 发送单笔交易的校验请求，完成后投递事件
        fun request(
            path: String,
            tran: PlatformTransaction,
            products: ChargeCache,
            uid: String,
            eventId: Int
        ) {
            // The body is left empty; the parameters from buildParams are passed separately to
            // requestRedirect.
            val request = HttpRequest("POST", "")
            // The domain pairs the SDK host with the transaction's own base url.
            val domain = SimpleDomain(SdkCore.host, tran.getBaseUrl())

            logger.debug { "request,tran=${tran.getOrderId()}" }
            ApiRequest.requestRedirect(
                path,
                domain,
                request,
                tran.buildParams(products),
                flags = 1
            ) { error, result, header ->
                if (error != null) {
                    // A network error is posted as a null result, the same as a parse failure, so
                    // the batch still counts it.
                    GlobalEventHub.sendAsync(eventId, tran to null)
                    return@requestRedirect
                }
                //流程结束时必须投递事件
                try {
                    // A missing body or a non-JSON body throws here and is caught below, so a
                    // result event is still posted.
                    val resp = result!!.toJsonObject()!!
                    val content = resp.getObject("content") ?: throw Exception("content empty")
                    val data =
                        content.getString("data") ?: throw Exception("content[data] empty")
                    // Fields of data: 0 productType, 1 status, 2 request time, then optional 3
                    // duration, 4 flag ("1" means true) and 5 version.
                    val list = ApiRequest.parseServerList(data)
                    if (list.size >= 3) {
                        val productType = list[0].toIntOrNull()
                            ?: throw Exception("content[data]productType invalid,$data")
                        val payStatus = list[1].toIntOrNull()
                            ?: throw Exception("content[data]status invalid,$data")
                        val reqTime = list[2]
                        // The third field must equal the response's "time" header; on a mismatch
                        // the response is treated as invalid and reported.
                        if (reqTime == header["time"]) {
                            // A missing or empty order_sn falls back to "SP_" plus the order id,
                            // e.g. order 123 gives "SP_123".
                            val realOrderSn = (content.getString("order_sn") ?: "")
                                .ifEmpty { "SP_" + tran.getOrderId() }
                            val result = ChargeResult(
                                uid,
                                content.getBoolean("has_notify_url") ?: false,
                                payStatus,
                                content.getString("ext"),
                                realOrderSn,
                                productType,
                                if (list.size > 3) list[3].toLongOrNull() else null,
                                list.size > 4 && "1" == list[4],
                                if (list.size > 5) list[5] else "",
                                content.getString("product_id")
                            )
                            GlobalEventHub.sendAsync(eventId, tran to result)
                        } else {
                            throw Exception("content[data]time invalid,$data")
                        }
                    } else {
                        throw Exception("content[data] invalid,$data")
                    }
                } catch (e: Throwable) {
                    // Each exception is reported under the name path + "_error" before the null
                    // result is posted.
                    e.toStardustException(path + "_error")
                        .also { ErrorReporter.reportException(it) }
                    GlobalEventHub.sendAsync(eventId, tran to null)
                }
            }
        }
    }

}
