/*
 * Reads the app's manifest meta-data through the tracked activity and turns it into an AppConfig,
 * feeding SdkMetaData and the decoded client id along the way. The dialog helpers give
 * DialogHandler the first chance at each message and fall back to a NoticeDialog. showDialogAsync
 * posts that same choice to the main thread.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.business.yingxiongmaoxiantuan.DialogHandler
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.util.Rc4
import com.pridavo.sdk.common.util.getBundleString
import com.pridavo.sdk.helper.ResourceHelper
import com.pridavo.sdk.helper.dialog.NoticeDialog

object AppConfigLoader {

    internal fun loadAppConfig(): AppConfig {
        val bundle = ResourceHelper.getApplicationInfo(ActivityTracker.activity!!).metaData
        val appKey = bundle.getBundleString("stardust_res_APP_KEY")
        val appSecretKey = bundle.getBundleString("stardust_res_SOLAR_APP_KEY")
        // The client id is appKey run through Rc4.processEncoded with the solar key, with the
        // resulting bytes read as UTF-8 text.
        val appClientId = Rc4.processEncoded(appKey, appSecretKey).decodeToString()
        SdkMetaData.loadMetaData(bundle)
        // This is set after loadMetaData, so it is the value SdkMetaData keeps, whatever that load
        // writes.
        SdkMetaData.appClientId = appClientId
        val appId = bundle.getBundleString("stardust_res_APP_ID")
        // Only the exact string "1" gives true, and this flag is what fills AppConfig.sandbox.
        val autoStart = "1" == bundle.getBundleString("stardust_res_AUTO_START")
        val bannerId = bundle.getBundleString("stardust_res_AD_BANNER_UNION_ID")
        val splashId = bundle.getBundleString("stardust_res_AD_APP_OPEN_UNION_ID")
        val rewardId = bundle.getBundleString("stardust_res_AD_REWARD_UNION_ID")
        val interId = bundle.getBundleString("stardust_res_AD_INTER_UNION_ID")
        val appParam1 = bundle.getBundleString("stardust_res_APP_PARAM1")
        return AppConfig(
            appId = appId,
            signKey = appKey,
            appParam1 = appParam1,
            sandbox = autoStart,
            adBannerUnionId = bannerId,
            adAppOpenUnionId = splashId,
            adRewardUnionId = rewardId,
            adInterUnionId = interId,
        )
    }

    internal fun showDialogWithMessage(code: String?, message: String, finish: Boolean) {
        // A true result means DialogHandler showed the message itself, so no NoticeDialog is
        // created.
        if (DialogHandler.showMessage(code, message, finish)) {
            return
        }
        NoticeDialog(
            code,
            message,
            finish
        ).show()
    }

    /**
     * Falls back to the ResultCode's name when no string resource matches its resKey.
     */
    internal fun getLocalizedText(text: ResultCode): String {
        return ResourceHelper.getStringOrNull(
            ActivityTracker.activity!!,
            text.resKey
        ) ?: text.name
    }

    internal fun showDialogAsync(code: String?, content: String, finish: Boolean) {
        Dispatcher.runOnMainThread { showDialogWithMessage(code, content, finish) }
    }
}
