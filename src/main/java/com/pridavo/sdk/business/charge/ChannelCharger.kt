/*
 * Charging for the SdkConfig.CHANNEL build, working from the owning ChargeManager's product store.
 * Product lookups are answered from that store once ChargeProductTypes fires, an order is
 * completed by opening the url in its order data, and restore hands unfinished transactions to the
 * ChargeTransactions event. Every outcome leaves through GlobalEventHub, as a callback whose
 * status is a ResultCode ordinal or as an async event, and every callback posted here uses a fixed
 * callback id, 0 or 1.
 */
package com.pridavo.sdk.business.charge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.pridavo.sdk.Stardust_ChargeOptions
import com.pridavo.sdk.appauth.Stardust_AuthorizationActivity
import com.pridavo.sdk.business.BusinessHelper
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.init.PopupManager
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.NamedException
import com.pridavo.sdk.common.SdkConfig
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.executor.Dispatcher
import io.github.aakira.napier.Napier
import com.pridavo.sdk.common.storage.SqliteStorage
import kotlinx.serialization.json.JsonObject
import kotlin.time.Duration.Companion.seconds
import com.pridavo.sdk.common.util.getString

internal class ChannelCharger(val managerRef: ChargeManager) : PlatformCharger {
    val channelCode = "130"
    val responsePath = "/sdk/api/response/130"

    override fun getPlatformName(): String? = SdkConfig.CHANNEL
    override fun isSupported(): Boolean = false

    fun queryProducts(list: List<String>, retryCount: Int, event: Int) {
        Napier.d { "getProductLocales, list - $list" }
        // The map is built only once ChargeProductTypes fires, with a limit of 60.
        GlobalEventHub.bus.waitFor(EventType.ChargeProductTypes.ordinal, 60) {
            // Ids the product store doesn't know are dropped, so the map may hold fewer entries
            // than list.
            val productInfoMap = (list.mapNotNull {
                val productInfo = managerRef.productStore.getProduct(it)
                // Each known id maps to the cart item its product builds for that id, with null as
                // the second argument.
                productInfo?.let { p -> it to p.toCartItem(it, null) }
            }).associate { (key, value) -> key to value }
            // The answer goes out on the event id the caller chose; an empty list gives an empty
            // map.
            GlobalEventHub.sendAsync(event, productInfoMap)
        }
    }

    override fun createPayParams(product: PlatformProduct?, options: Stardust_ChargeOptions): Map<String, String> {
        // Every order carries only the pair from=native, whatever the product or options.
        return mapOf("from" to "native")
    }

    fun onOrderReady(product: PlatformProduct, chargeType: String?, data: JsonObject?) {
        // Both keys are optional: with data null, url and isFrom are null and control falls
        // through to the failure branch.
        val url = data?.getString("url")
        val isFrom = data?.getString("o")
        // Only "o" equal to "1" takes this branch, which needs a non-null url. The page opens in
        // an outside viewer and the charge is reported pending, not finished.
        if (isFrom?.isNotEmpty() == true && isFrom == "1") { val uri: Uri = Uri.parse(url!!)
            // ACTION_VIEW lets the system pick the app that opens the url.
            val intent = Intent(Intent.ACTION_VIEW, uri);
            val activity: Activity = ActivityTracker.getActivity()!!;
            activity.startActivity(intent)
            BusinessHelper.dismissDialogOnMain()
            GlobalEventHub.postCallback(
                EventType.Charge.ordinal,
                callbackId = 0,
                status = ResultCode.ChargeTransactionPending.ordinal
            )
            return
        }
        // With no url there is nothing to show, so the dialog closes and the charge is reported as
        // failed.
        if (url.isNullOrEmpty()) {
            BusinessHelper.dismissDialogOnMain()
            ErrorReporter.reportException(NamedException("charge_invalid", "url null"))
            GlobalEventHub.postCallback(
                EventType.Charge.ordinal, callbackId = 0, status = ResultCode.ChargeTransactionFail.ordinal
            )
        } else {
            // A non-empty url with any other "o" value opens through ChargePageOpener, and no
            // callback is posted from this branch.
            ChargePageOpener().open(url)
        }
    }

    override fun onStatusChanged(status: Int) = Unit

    override fun onError(error: String?) = Unit

    fun register() {
        Stardust_AuthorizationActivity.register("ty")
        // The provider always answers 1.
        SdkCore.setChargeCanProvider { 1 }
    }

    /**
     * NotifyRecordDao adds its schema statements to the list before the storage is built with them
     * and the name "charge".
     */
    fun createRecordStore(): PurchaseService {
        val objects = ArrayList<String>()
        NotifyRecordDao.addSchemaSql(objects)
        return NotifyRecordDao(
            SqliteStorage("charge", objects)
        )
    }

    /**
     * status is used as an event id, not a ResultCode: the answer is posted to it directly or
     * through onChargeTransactions. In the query below, the first lambda argument becomes the
     * selector, and a null product list is replaced by an empty one.
     */
    fun restore(status: Int) {
        // When optionTwo is set, the status is answered with success at once and unfinished
        // charges are never fetched.
        if (SdkCore.appConfig.optionTwo) {
            GlobalEventHub.postCallback(
                status,
                1,
                ResultCode.Success.ordinal
            )
            return
        }
        // A failed query (0) carries no list and is answered with Fail below.
        GlobalEventHub.postRequest(EventType.ChargeUnfinish.ordinal, null) { query, _, products: List<PlatformTransaction>? ->
            onChargeTransactions(status, query, products.orEmpty())
        }
    }

    /**
     * data and url are passed to processImageUrl in that order, as a CHARGE popup.
     */
    fun scheduleNotify(url: String?, data: String?) {
        // Submission waits three seconds after the call.
        Dispatcher.scheduleDelayed(3.seconds) {
            BusinessHelper.processImageUrl(data, url, PopupManager.PopupType.CHARGE)
        }
    }

    companion object {
        /**
         * token is the event id the result goes to; on success it travels inside
         * ChargeTransactionsData with the orders and a true flag.
         */
        private fun onChargeTransactions(token: Int, selector: Int,
                                         orders: List<PlatformTransaction>,) {
            // A selector of 0 reports Fail for the token. Any other value forwards the orders as
            // transaction data.
            if (selector == 0) {
                GlobalEventHub.postCallback(token, 0, ResultCode.Fail.ordinal)
                return
            }
            GlobalEventHub.sendAsync(
                EventType.ChargeTransactions.ordinal,
                ChargeManager.ChargeTransactionsData(token, orders, true)
            )
        }
    }
}
