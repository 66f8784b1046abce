/*
 * Shows a dialog built only from a layout over the tracked activity; back or a touch outside
 * closes it. On dismissal it posts a StoreGuide Success callback to GlobalEventHub. No buttons or
 * listeners are wired here, so that callback is the only result the dialog reports.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.WindowManager
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.helper.ResourceHelper

class StoreGuideDialog {

    fun showStoreGuideDialog() {
        val themeRes = android.R.style.Theme_Material_Light_Dialog_Alert
        val activity = ActivityTracker.activity!!
        val dialog = AlertDialog.Builder(activity, themeRes).create()
        dialog.setCanceledOnTouchOutside(true)
        val resourceHelper = ResourceHelper
        val res = resourceHelper.getLayoutId(activity, "stardust_res_yingxiongmaoxiantuan_store_guide2_dialog")
        val inflater: LayoutInflater? = LayoutInflater.from(ActivityTracker.activity)
        val view = inflater!!.inflate(res, null)
        dialog.setView(view)
        dialog.setOnDismissListener { di ->
            onStoreGuideDismissed(di)
        }
        // On a finishing activity nothing is shown, so no callback is posted.
        if (!activity.isFinishing) {
            dialog.show()
            val window = dialog.window;
            window?.setBackgroundDrawableResource(android.R.color.transparent);
            window?.setLayout(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            );
        }
    }

    companion object {
        private fun onStoreGuideDismissed(di: DialogInterface) {
            // Every dismissal reports Success; how the dialog was closed is not passed on.
            GlobalEventHub.postCallback(EventType.StoreGuide.ordinal, 1, ResultCode.Success.ordinal, null)
        }
    }
}
