/*
 * Shows a dialog that only its close button can dismiss. Tapping the email text view copies the
 * given address to the clipboard.
 */
package com.pridavo.sdk.business.float_

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.helper.ResourceHelper

class EmailDialog {



    fun showEmailDialog(email: String) {
        val builder = android.app.AlertDialog.Builder(
            ActivityTracker.activity,
            android.R.style.Theme_Material_Light_Dialog_Alert
        )
        val viewId = ResourceHelper.getLayoutId(
            ActivityTracker.activity!!,
            "stardust_res_float_email_view_layout"
        )
        val inflate = LayoutInflater.from(ActivityTracker.activity).inflate(
            viewId,
            null
        )
        // Cancel and outside touches are disabled, so btn_float_email_close is the only way to
        // close the dialog.
        val alterDialog = builder.create()
        alterDialog.setCanceledOnTouchOutside(false)
        alterDialog.setCancelable(false)
        alterDialog.setView(inflate)
        alterDialog.show()

        fun dismissDialog(@Suppress("UNUSED_PARAMETER") view: View) {
            alterDialog.dismiss()
        }

        // Replaces the current primary clip with a plain-text clip labelled "label". The view
        // argument is not used, and no confirmation is shown to the user.
        fun copyToClipboard(customerEmail: String, view: View) {
            val clipboard = ActivityTracker.activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("label", customerEmail)
            clipboard.setPrimaryClip(clip)
        }

        inflate.findViewById<Button>(
            ResourceHelper.getViewId(
                ActivityTracker.activity!!,
                "btn_float_email_close"
            )
        )!!.setOnClickListener(::dismissDialog)
        // The copied value is the email argument captured here, not the text currently shown in
        // the view.
        inflate.findViewById<TextView>(
            ResourceHelper.getViewId(
                ActivityTracker.activity!!,
                "tv_float_email_text"
            )
        )!!.setOnClickListener{view -> copyToClipboard(email, view)}

        // Configured after show so the window exists; it gets a transparent background and is
        // sized to the layout content.
        val window = alterDialog.window
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent)
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

}
