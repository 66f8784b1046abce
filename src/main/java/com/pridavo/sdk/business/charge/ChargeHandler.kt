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
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.logger.SdkLog
import com.pridavo.sdk.common.storage.SqliteStorage
import kotlinx.serialization.json.JsonObject
import kotlin.time.Duration.Companion.seconds
import com.pridavo.sdk.common.util.getString

class ChargeHandler(val managerRef: ChargeManager) : PlatformCharger {
    val channelCode = "130"
    val responsePath = "/sdk/api/response/130"

    override val platformName: String get() = SdkCore.loginState.platformName.value
    override val isSupported: Boolean get() = false

    fun describeLocales(list: List<String>, retryCount: Int, event: Int) {
        SdkLog.debug { "getProductLocales, list - $list" }
        // The map is built only once ChargeProductTypes fires, with a limit of 60.
        GlobalEventHub.bus().waitFor(EventType.ChargeProductTypes.ordinal, 60) {
            // Ids the product store doesn't know are dropped, so the map may hold fewer entries
            // than list.
            val productInfoMap = (list.mapNotNull {
                val productInfo = managerRef.productStore.queryProduct(it)
                productInfo?.let { p -> it to p.getValue(it, null) }
            }).associate { (key, value) -> key to value }
            GlobalEventHub.sendAsync(event, productInfoMap)
        }
    }

    override fun createPayParams(product: PlatformProduct?, options: Stardust_ChargeOptions): Map<String, String> {
        return mapOf("from" to "native")
    }

    fun handleChargeResponse(product: PlatformProduct, chargeType: String?, data: JsonObject?) {
        val url = data?.getString("url")
        val isFrom = data?.getString("o")
        // Only "o" equal to "1" takes this branch, which needs a non-null url. The page opens in
        // an outside viewer and the charge is reported pending, not finished.
        if (isFrom?.isNotEmpty() == true && isFrom == "1") { val uri: Uri = Uri.parse(url!!)
            val intent = Intent(Intent.ACTION_VIEW, uri);
            val activity: Activity = ActivityTracker.getActivity()!!;
            activity.startActivity(intent)
            BusinessHelper.dismissDialogOnMain()
            GlobalEventHub.postCallback(
                EventType.Charge.ordinal,
                args0 = 0,
                args1 = ResultCode.ChargeTransactionPending.ordinal
            )
            return
        }
        // With no url there is nothing to show, so the dialog closes and the charge is reported as
        // failed.
        if (url.isNullOrEmpty()) {
            BusinessHelper.dismissDialogOnMain()
            ErrorReporter.reportException(NamedException("charge_invalid", "url null"))
            GlobalEventHub.postCallback(
                EventType.Charge.ordinal, args0 = 0, args1 = ResultCode.ChargeTransactionFail.ordinal
            )
        } else {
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

    fun createRecordStore(): PurchaseService {
        val objects = ArrayList<String>()
        NotifyRecordDao.addSchemaSql(objects)
        return NotifyRecordDao(
            SqliteStorage("charge", objects)
        )
    }

    fun onStatusChangedNotify(status: Int) {
        // When optionTwo is set, the status is answered with success at once and unfinished
        // charges are never fetched.
        if (SdkCore.appConfigLazy.value.optionTwo) {
            GlobalEventHub.postCallback(
                status,
                1,
                ResultCode.Success.ordinal
            )
            return
        }
        // The fetched product list must be non-null here.
        GlobalEventHub.fetch(EventType.ChargeUnfinish.ordinal, null) { query, _, products ->
            onChargeTransactions(status, query, products!!)
        }
    }

    fun scheduleNotify(url: String?, data: String?) {
        // Submission waits three seconds after the call.
        Dispatcher.scheduleDelayed(3.seconds) {
            BusinessHelper.submitBitmap(url, data, PopupManager.Category.CHARGE)
        }
    }

    companion object {
        private fun onChargeTransactions(token: Int, selector: Int,
                                         orders: List<String>,) {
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
