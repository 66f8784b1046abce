/*
 * Shared helpers that act on the activity held by ActivityTracker, where every !! throws if none
 * is set. showDialog and dismissDialogOnMain show, update and dismiss one LoadingDialog in
 * activeDialog through work posted to the main thread, and toasts go the same way.
 * createDeviceInfo returns a DeviceInfo at once and fills its screen size and network type in the
 * background. Popup images load asynchronously and open an AmountDialog once a bitmap arrives.
 * Other members keep two event-keyed integer maps, run guarded callbacks and cache the AdMob flag.
 */
package com.pridavo.sdk.business

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.widget.Toast
import com.pridavo.sdk.business.charge.AmountDialog
import com.pridavo.sdk.business.init.PopupManager.PopupType
import com.pridavo.sdk.business.yingxiongmaoxiantuan.DialogHandler
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.SdkConfig
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.helper.DeviceInfoHelper
import com.pridavo.sdk.helper.NetworkHelper
import com.pridavo.sdk.helper.ResourceHelper
import com.pridavo.sdk.helper.dialog.LoadingDialog
import java.util.concurrent.ConcurrentHashMap
import kotlinx.atomicfu.atomic

object BusinessHelper {

    /**
     * Runs on a background thread from createDeviceInfo, so ss and net stay null until it
     * finishes.
     */
    internal fun populateDeviceInfo(deviceInfo: DeviceInfo) {
        deviceInfo.ss = DeviceInfoHelper.screenSize
        deviceInfo.net = NetworkHelper.instance.networkType(ActivityTracker.activity!!)
    }

    /**
     * Keyed by event code and written through putMain, removeMain and putSecondary; being
     * concurrent maps, they accept those calls from any thread.
     */
    internal val mainValues = ConcurrentHashMap<Int, Int>()
    internal val secondaryValues = ConcurrentHashMap<Int, Int>()

    internal fun handleDialogMessage(message: String) {
        DialogHandler.postMessage(message)
    }

    val localeCode
        get() = SdkConfig.WEBSITE

    /**
     * The API host, read from the application meta-data stardust_res_API_HOST. Needs a tracked
     * activity, or the !! throws.
     */
    fun getApiHost(): String =
        ResourceHelper.getMetaData(ActivityTracker.activity!!, "stardust_res_API_HOST")

    internal fun isPlayStoreInstalled(): Boolean {
        val context: Context = ActivityTracker.activity!!
        val packageManager: PackageManager = context.packageManager
        // If nothing handles a plain VIEW intent, the Play Store check stops here with false.
        if (Intent(Intent.ACTION_VIEW).resolveActivity(packageManager) == null) {
            return false
        }
        return try {
            // Throws NameNotFoundException when com.android.vending isn't installed, which maps to
            // false.
            packageManager.getPackageInfo(
                "com.android.vending",
                PackageManager.GET_ACTIVITIES
            )
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    val privacyUrl get() = SdkConfig.PRIVACY_URL
    val userAgreementUrl get() = SdkConfig.USER_AGREEMENT_URL

    var activeDialog: LoadingDialog? = null

    fun dismissDialogOnMain() {
        Dispatcher.runOnMainThread(::dismissDialogInternal)
    }

    private fun dismissDialogInternal() {
        if (activeDialog != null) {
            activeDialog!!.dismiss()
            activeDialog = null
        }
    }

    fun showDialog(txt: String? = null) {
        Dispatcher.runOnMainThread { showDialogInternal(txt) }
    }

    /**
     * Does nothing while the activity is finishing. An open dialog always takes the new text, even
     * the null from showDialog(). A closed one keeps its old message unless txt is non-null, and
     * is then shown.
     */
    private fun showDialogInternal(txt: String?) {
        if (ActivityTracker.activity!!.isFinishing) {
            return
        }
        if (activeDialog == null) {
            activeDialog = LoadingDialog()
        }
        if (activeDialog!!.isShowing) {
            activeDialog!!.setMessage(txt)
        } else {
            if (txt != null) {
                activeDialog!!.setMessage(txt)
            }
            activeDialog!!.show()
        }
    }

    fun showToast(txt: String) {
        Dispatcher.runOnMainThread { showToastInternal(txt) }
    }

    private fun showToastInternal(txt: String?) {
        Toast.makeText(ActivityTracker.activity!!, txt, Toast.LENGTH_SHORT).show()
    }

    /**
     * Null until isAdmobEnabled first reads the AdmobEnable meta-data; after that it holds the
     * answer.
     */
    val adMobEnabled = atomic<Boolean?>(null)
    /**
     * The app version gets a "-r" suffix, so "2.1" becomes "2.1-r". The object can be serialized
     * before populateDeviceInfo runs, and then ss and net are left out.
     */
    fun createDeviceInfo(): DeviceInfo {
        val instance = DeviceInfoHelper
        val deviceInfo = DeviceInfo(
            instance.deviceId,
            instance.osVersion,
            instance.deviceModel,
            instance.appVersion + "-r"
        )
        Dispatcher.executeAsync { populateDeviceInfo(deviceInfo) }
        return deviceInfo
    }

    internal fun processJsonAsync(jsonStr: String) {
        Dispatcher.runOnMainThread { handleDialogMessage(jsonStr) }
    }

    fun processImageUrl(imageUrl: String?, url: String?, type: PopupType) {
        // Both strings must be non-empty; otherwise the problem is reported and no image is
        // loaded.
        if (imageUrl.isNullOrEmpty() || url.isNullOrEmpty()) {
            ErrorReporter.reportException(
                Exception(
                    "image or url is null, url=" + url + ", type=" + type.code
                )
            )
            return
        }
        ResourceHelper.loadBitmapAsync(imageUrl) { bitmap ->
            submitBitmap(
                url,
                type,
                bitmap
            )
        }
    }

    fun submitBitmap(url: String, type: PopupType, bitmap: Bitmap?) {
        // A failed image load ends here, with no dialog.
        if (bitmap == null) {
            return
        }

        AmountDialog().show(bitmap, url, type)
    }

    fun putSecondary(eventLoad: Int, signal: Int) {
        secondaryValues[eventLoad] = signal
    }

    fun putMain(eventCode: Int, value: Int) {
        mainValues[eventCode] = value
    }

    fun removeMain(eventLoad: Int) {
        mainValues.remove(eventLoad)
    }

    /**
     * Catches every Throwable, reports it, then sends eventCode asynchronously with a null
     * payload.
     */
    fun runSafely(eventCode: Int, fn: () -> Unit) {
        try {
            fn()
        } catch (e: Throwable) {
            ErrorReporter.reportException(e)
            GlobalEventHub.sendAsync(eventCode, null, true)
        }
    }

    fun isAdmobEnabled(context: Context): Boolean {
        var value = adMobEnabled.value
        if (value == null) {
            // Only the value "1" enables AdMob, and the result is cached for later calls.
            value = ResourceHelper.getMetaData(context, "AdmobEnable") == "1"
            adMobEnabled.value = value
        }
        return value
    }
}
