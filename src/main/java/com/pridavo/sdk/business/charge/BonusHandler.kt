/*
 * Fetches pending bonus orders for the logged-in user and hands each one to a ChargeNotifier.
 * requestBonus first registers a one-shot observer on the global event hub, then posts to the
 * bonus endpoint; the HTTP callback validates the reply and sends either the parsed list or null
 * to that observer's id. The observer checks that the user has not changed, turns each
 * order/product pair into an UnfinishedTransaction, and posts a ChargeBonus result. The listener
 * that scheduleRegistration adds on the main thread only logs that result code.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.business.ApiRequest
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.NamedException
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.HttpResult
import io.github.aakira.napier.Napier
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getString
import com.pridavo.sdk.common.util.toStardustException

internal class BonusHandler {
    fun scheduleRegistration() {
        Dispatcher.postMain { registerListener() }
    }

    fun requestBonus(notify: ChargeNotifier) {
        // The uid is captured before the request so that handleBonusData can detect a user switch
        // while the call is in flight.
        val key = SdkCore.loginState.uid.value
        // The observer fires once, and its returned id is what handleHttpResponse receives as
        // eventType and sends the result to.
        val callId = GlobalEventHub.bus.observeTimes(1) { eventType, content: List<String>?, context: EventHandlerContext ->
            handleBonusData(key, notify, eventType, content, context)
        }
        ApiRequest.request(
            HttpRequest("POST", SdkCore.buildSubdomainUrl(SdkCore.appConfig.channel, "/sdk/api/bonus")),
            emptyMap(),
            6
        ) { error, resp, others ->
            handleHttpResponse(callId, error, resp, others)
        }
    }

    companion object {
        private fun registerListener() {
            GlobalEventHub.postListener(
                EventType.ChargeBonus.ordinal,
                ::onRetCallback
            )
        }

        private fun onRetCallback(ret: Int, callId: String, content: Any?) {
            Napier.i { describeReturnCode(ret) }
        }

        private fun handleHttpResponse(eventType: Int, error: HttpError?, resp: HttpResult?, others: Map<*, *>) {
            // Every exit sends something to the observer, so the caller always gets a ChargeBonus
            // callback, even on failure.
            if (error != null) {
                GlobalEventHub.sendAsync(eventType, null)
                return
            }
            try {
                val content = resp!!.toJsonObject()!!.getObject("content")
                    ?: throw Exception("content empty")
                val dataList = content.getString("data")
                    ?: throw Exception("content[data] empty")
                val list = ApiRequest.parseServerList(dataList).also {
                    Napier.d { describeList(it) }
                    // The list is a leading time value followed by order/product pairs, so its
                    // size must be odd. For example, [t, sn1, p1, sn2, p2] has size 5.
                    if (it.size % 2 != 1)
                        throw Exception("content[data] not odd")
                    // The first element must match the "time" value that the request layer returns
                    // in others. Otherwise the reply is rejected.
                    if (it[0] != others["time"])
                        throw Exception("content[data] time invalid")
                }
                GlobalEventHub.sendAsync(eventType, list)
            } catch (tr: Throwable) {
                ErrorReporter.reportException(tr.toStardustException("HandlerBonus resp err"))
                GlobalEventHub.sendAsync(eventType, null)
            }
        }

        private fun handleBonusData(
            key: String?, notifier: ChargeNotifier, eventType: Int,
            content: List<String>?, // OrderSn & ProductId
            extra: EventHandlerContext
        ) {
            val uid = SdkCore.loginState.uid.value
            // An empty uid or a different user fails the whole batch with ret 0 and no orders
            // dispatched.
            if (uid.isNullOrEmpty() || uid != key) {
                ErrorReporter.reportException(NamedException("HandlerBonus uid changed"))
                GlobalEventHub.postCallback(EventType.ChargeBonus.ordinal, 0, ResultCode.Fail.ordinal)
                return
            }
            if (content == null) {
                GlobalEventHub.postCallback(EventType.ChargeBonus.ordinal, 0, ResultCode.Fail.ordinal)
                return
            }
            // The odd size checked earlier keeps idx + 1 in range. For size 5, idx takes 1 and 3,
            // reading pairs (1,2) and (3,4). For size 1, no orders are dispatched, yet Success is
            // still posted.
            for (idx in 1 until content.size step 2) {
                val orderSn = content[idx]
                val productId = content[idx + 1]
                Napier.d { describeOrder(orderSn, productId) }
                UnfinishedTransaction(orderSn, productId).apply {
                    val request = buildRequest(uid)
                    updateFrom(request)
                    notifier.dispatch(this, request)
                }
            }
            GlobalEventHub.postCallback(EventType.ChargeBonus.ordinal, 1, ResultCode.Success.ordinal)
        }

        private fun describeOrder(orderSn: String, productId: String) =
            "HandlerBonus orderSn=$orderSn, product=$productId"

        private fun describeReturnCode(ret: Int) = "HandlerBonus ret - $ret"

        private fun describeList(content: List<*>?) = "HandlerBonus - $content"
    }
}
