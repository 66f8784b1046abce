/*
 * Finds charges the server still lists as unfinished and turns them into transactions.
 * queryUnfinish posts to the unfinish endpoint and checks that the reply echoes the request time.
 * It then hands the (orderSn, productId) pairs to its callback. The companion repeats a
 * ChargeUnfinish request every 30 seconds once started and forwards any list as
 * ChargeTransactions. queryCharge checks one order and either reports it pending and arms polling,
 * or forwards the result tagged with the Charge event.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.business.ApiRequest
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.event.GlobalEventHub.postCallback
import com.pridavo.sdk.common.event.GlobalEventHub.postRequest
import com.pridavo.sdk.common.event.GlobalEventHub.sendAsync
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.http.HttpRequest
import io.github.aakira.napier.Napier
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getString
import com.pridavo.sdk.common.util.toStardustException
import kotlin.time.Duration.Companion.seconds
import kotlinx.atomicfu.atomic

internal class UnfinishChargeHandler {

    companion object UnfinishStarter {
        private val started = atomic(false)

        fun start() {
            // The flag lets repeated start calls, including the one queryCharge schedules, begin
            // the polling loop at most once.
            if (started.compareAndSet(false, true)) doStart()
        }

        private fun doStart() {
            postRequest(EventType.ChargeUnfinish.ordinal, null) { _, _, list: Any? ->
                if (list != null) {
                    @Suppress("UNCHECKED_CAST")
                    val data = ChargeManager.ChargeTransactionsData(null, list as List<PlatformTransaction>, true)
                    sendAsync(EventType.ChargeTransactions.ordinal, data)
                }
                // The next run is scheduled after every reply, null or not, so polling never stops
                // once begun.
                Dispatcher.scheduleDelayed(30.0.seconds, ::doStart)
            }
        }

        fun queryCharge(orderSn: String) {
            // With optionTwo set, the charge is reported with Success at once and no request is
            // made.
            if (SdkCore.appConfig.optionTwo) {
                postCallback(EventType.Charge.ordinal, 1, ResultCode.Success.ordinal)
                return
            }
            postRequest(EventType.ChargeUnfinish.ordinal, orderSn) { code, _, list: Any? ->
                if (code == 0) {
                    // Code 0 reports the charge as pending and arms polling in 30 seconds; start
                    // ignores that call if polling already runs.
                    Dispatcher.scheduleDelayed(30.0.seconds, ::start)
                    postCallback(EventType.Charge.ordinal, 0, ResultCode.ChargeTransactionPending.ordinal)
                } else {
                    @Suppress("UNCHECKED_CAST")
                    val data = ChargeManager.ChargeTransactionsData(EventType.Charge.ordinal, list as List<PlatformTransaction>, true)
                    sendAsync(EventType.ChargeTransactions.ordinal, data)
                }
            }
        }
    }

    fun queryUnfinish(orderSn: String?, callback: (List<PlatformTransaction>?) -> Unit) {
        val observer = GlobalEventHub.bus.observeTimes<List<Any>?>(1) { _, list, _ ->
            if (list == null) {
                callback(null)
                return@observeTimes
            }
            // An empty list skips the callback entirely but still posts ChargeBonus below.
            if (list.isNotEmpty()) {
                val unfinishedList = mutableListOf<UnfinishedTransaction>()
                // list[0] is the request time, followed by (orderSn, productId) pairs
                for (i in 1 until list.size step 2) {
                    val order = list[i] as String
                    val productId = list[i + 1] as String
                    Napier.d { "HandlerUnfinish orderSn=$order, product=$productId" }
                    unfinishedList.add(UnfinishedTransaction(order, productId))
                }
                callback(unfinishedList)
            }
            postCallback(EventType.ChargeBonus.ordinal, 1, ResultCode.Success.ordinal)
        }

        val url = SdkCore.buildSubdomainUrl(
            SdkCore.appConfig.channel,
            "/sdk/api/unfinish"
        )
        val request = HttpRequest("POST", url)
        val params = if (orderSn.isNullOrEmpty()) emptyMap<String, Any>() else mapOf("order_sn" to orderSn)

        ApiRequest.request(request, params, 6) { error, response, map ->
            if (error != null) {
                sendAsync(observer, null)
                return@request
            }
            try {
                val bodyJson = response!!.toJsonObject()!!
                val content = bodyJson.getObject("content") ?: throw Exception("content empty")
                val data = content.getString("data") ?: throw Exception("content[data] empty")
                val list = ApiRequest.parseServerList(data)
                Napier.d { "HandlerUnfinish - $list" }
                // An odd size means the time plus whole pairs; any other size is rejected so the
                // loop above never reads past the end.
                if (list.size % 2 != 1) throw Exception("content[data] not odd")
                // The first element must equal the time supplied with the request in map,
                // otherwise the reply is rejected.
                if (list[0] != map["time"]) throw Exception("content[data] time invalid")
                sendAsync(observer, list)
            } catch (e: Throwable) {
                ErrorReporter.reportException(e.toStardustException("HandlerUnfinish resp err"))
                sendAsync(observer, null)
            }
        }
    }
}
