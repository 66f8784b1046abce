/*
 * Adapts the WebBridge interface to this module's dialogs and screens. The methods that take
 * content each build and show one dialog and return true. Three getters, isDebug, isRunning and
 * isVisible, open a dialog, an activity or the customer service launcher on every read, then
 * return true. The other members answer fixed values: false flags and a null payload. The extras
 * map is ignored, and the listener is called back at once with null.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import com.pridavo.sdk.Stardust_ReceiverActivity
import com.pridavo.sdk.business.WebBridge
import com.pridavo.sdk.business.login1.ThirdPartyType
import com.pridavo.sdk.business.login1.TransferApi

object DialogHandler : WebBridge {
    override fun setExtras(map: Map<String, String>) {
    }

    override fun queryVersion(fn: (Int) -> Unit): Boolean {
        return false
    }

    override fun setListener(fn: (data: TransferApi.CheckData?) -> Unit) {
        // Calls back synchronously with null, before setListener returns.
        fn(null)
    }

    override fun openPage(cancelable: Boolean, url: String, param: Any?): Boolean {
        // No button text and empty content; only url and param are passed on, through withAction.
        val dialog = NoticeDialog(null, "", cancelable)
        dialog
            .withAction(url, param)
            .show()
        return true
    }

    override fun showMessage(
        okBtnText: String?,
        content: String,
        cancelable: Boolean
    ): Boolean {
        NoticeDialog(okBtnText, content, cancelable).show()
        return true
    }

    override fun requestSubscription(
        types: List<ThirdPartyType>,
        fn: (type: ThirdPartyType, result: Boolean) -> Unit
    ): Boolean {
        LoginTypeDialog(types, fn).show()
        return true
    }

    override fun confirm(text: String, fn: (result: Boolean) -> Unit): Boolean {
        StoreCopyDialog().showCopyDialog(text, fn)
        return true
    }

    override val isSupported: Boolean get() = false
    /**
     * Each read shows another store guide dialog, so this getter must not be read just to test a
     * flag.
     */
    override val isDebug: Boolean get() {
        StoreGuideDialog().showStoreGuideDialog()
        return true
    }

    override val payload: Any?
        get() = null

    override fun postMessage(jsonStr: String): Boolean {
        OpeningDialogHelper().showJsonDialog(jsonStr)
        return true
    }

    override val isReady: Boolean get() = false
    override val isRunning: Boolean get() {
        Stardust_ReceiverActivity.startInternalActivity(AccountSettingsActivity::class.java)
        return true
    }

    override val isOnline: Boolean get() = false
    override val isVisible: Boolean get() {
        CustomerServiceLauncher().launch()
        return true
    }
}
