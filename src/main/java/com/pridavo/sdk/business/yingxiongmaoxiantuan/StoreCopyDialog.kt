/*
 * Shows a dialog that displays the given text with two buttons and reports the user's choice
 * through fn. Close calls fn(false) and dismisses. The other button opens this app's page in the
 * Play Store app, calls fn(true), copies the trimmed text to the clipboard and dismisses. If that
 * fails, it reports the error, calls fn(false) and dismisses.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.pridavo.sdk.business.charge.ResViewFinder
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.helper.DeviceInfoHelper
import com.pridavo.sdk.helper.ResourceHelper

class StoreCopyDialog {
    fun showCopyDialog(text: String, fn: (Boolean) -> Unit) {
        val themeRes = android.R.style.Theme_Material_Light_Dialog_Alert
        val activity = ActivityTracker.activity!!
        val dialog = AlertDialog.Builder(activity, themeRes).create()

        // Neither back nor an outside touch closes it, so fn is called only from the buttons.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        val resourceHelper = ResourceHelper
        val res = resourceHelper.getLayoutId(activity, "stardust_res_yingxiongmaoxiantuan_store_guide1_dialog")
        val inflater: LayoutInflater? = LayoutInflater.from(ActivityTracker.activity)
        val view = inflater!!.inflate(res, null)
        dialog.setView(view)
        (ResViewFinder.findViewByResName(
            ActivityTracker.activity, resourceHelper, ActivityTracker.activity, "btn_store_guide1_close", view
        ) as Button)
            .setOnClickListener {
                fn(false)
                dialog.dismiss()
            }
        (ResViewFinder.findViewByResName(
            ActivityTracker.activity, resourceHelper, ActivityTracker.activity, "btn_store_guide1_copy", view
        ) as Button)
            .setOnClickListener {
                try {
                    // If the Play Store app is missing, startActivity throws; the catch then
                    // reports the error and calls fn(false), and nothing is copied.
                    val uri = Uri.parse("https://play.google.com/store/apps/details?id=" + ActivityTracker.activity!!.packageName)
                    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                        setPackage("com.android.vending")
                        this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    ActivityTracker.activity!!.startActivity(intent)
                    fn?.invoke(true)
                    DeviceInfoHelper.copyToClipboard(text.trim())
                    dialog.dismiss()
                } catch (e: Throwable) {
                    ErrorReporter.reportException(e)
                    fn?.invoke(false)
                    dialog.dismiss()
                }


            }
        (ResViewFinder.findViewByResName(
            ActivityTracker.activity, resourceHelper, ActivityTracker.activity, "tv_store_guide1_text", view
        ) as TextView)
            .text = text.trim()

        // When the activity is finishing, the dialog is never shown and fn is never called.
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

}
