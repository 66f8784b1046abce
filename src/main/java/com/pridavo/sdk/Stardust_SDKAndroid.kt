/*
 * Forwards host-activity lifecycle callbacks to the event hub, one event per callback, with the
 * activity attached for create, resume and pause. Activity results go to a general event and, like
 * permission results, to a one-time event that BusinessHelper maps to the request code. Loading
 * this object also loads Stardust_SDK.
 */
package com.pridavo.sdk

import android.app.Activity
import android.content.Intent
import com.pridavo.sdk.business.BusinessHelper
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.OnActivityResultData
import com.pridavo.sdk.business.OnRequestPermissionResultData
import com.pridavo.sdk.business.ResultCodes
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.init.RemoteConfigManager
import com.pridavo.sdk.helper.dialog.ExitDialog
import com.pridavo.sdk.common.event.GlobalEventHub
import io.github.aakira.napier.Napier

object Stardust_SDKAndroid {

    init {
        Stardust_SDK.initialize()
    }

    @JvmStatic
    fun onActivityResult(reqCode: Int, respCode: Int, intent: Intent?) {
        val builder = OnActivityResultData(reqCode, respCode, intent)
        // If the request code is in mainValues, its event also fires and the entry is removed, so
        // a repeated code reaches only the general event.
        GlobalEventHub.sendAsync(ResultCodes.ACTIVITY_RESULT_EVENT, builder, true)
        BusinessHelper.mainValues[reqCode]?.let {
            GlobalEventHub.sendAsync(it, builder, true)
            BusinessHelper.mainValues.remove(reqCode)
        }
    }

    @JvmStatic
    fun onBackPressed() {
        // Nothing happens unless return_exit is exactly "1".
        if (RemoteConfigManager.getConfig("return_exit") == "1") {
            ExitDialog().showExitDialog()
        }
    }

    @JvmStatic
    fun onCreate(activity: Activity) {
        GlobalEventHub.sendAsync(EventType.OnCreate.ordinal, activity, true)
        Napier.d {
            "onCreate - AdmobEnable - ${BusinessHelper.isAdmobEnabled(activity)}"
        }
    }

    @JvmStatic
    fun onDestroy() {
        SdkCore.pushManager.logAppEvent("destroy", emptyMap())
        GlobalEventHub.sendAsync(ResultCodes.DESTROY_EVENT)

    }

    @JvmStatic
    fun onPause(activity: Activity) {
        GlobalEventHub.sendAsync(ResultCodes.PAUSE_EVENT, activity, true)
    }

    @JvmStatic
    fun onRequestPermissionsResult(reqCode: Int, permissions: Array<String>, grantResult: IntArray) {
        val builder = OnRequestPermissionResultData(reqCode, permissions, grantResult)
        // Unregistered codes are dropped; a registered code fires once and is then removed.
        BusinessHelper.secondaryValues[reqCode]?.let {
            GlobalEventHub.sendAsync(it, builder, true)
            BusinessHelper.secondaryValues.remove(reqCode)
        }
    }

    @JvmStatic
    fun onResume(activity: Activity) {
        GlobalEventHub.sendAsync(EventType.OnResume.ordinal, activity, true)
    }

    @JvmStatic
    fun onStop() {
        GlobalEventHub.sendAsync(EventType.OnStop.ordinal)
    }
}
