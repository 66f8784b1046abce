/*
 * Asks the user to confirm account deletion in a dialog that can only be closed by its buttons.
 * The "no" button just closes it. Confirm calls Stardust_SDK.logout(true), and only when the
 * callback reports code 1 does it fire the "logout" event, close this dialog and mainDialog, and
 * remove the float view. With any other code every window stays open.
 */
package com.pridavo.sdk.business.float_

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.helper.ResourceHelper

class DeleteAccountDialog {

    fun showDeleteAccountDialog(mainDialog: Dialog, floatWindow: FloatWindow?) {
        val builder = android.app.AlertDialog.Builder(
            ActivityTracker.activity,
            android.R.style.Theme_Material_Light_Dialog_Alert
        )
        val viewId = ResourceHelper.getLayoutId(
            ActivityTracker.activity!!,
            "stardust_res_float_del_account_view_layout"
        )
        val inflate = LayoutInflater.from(ActivityTracker.activity).inflate(
            viewId,
            null
        )
        // Disabling cancel and outside touches leaves the two buttons as the only ways out.
        val alterDialog = builder.create()
        alterDialog.setCanceledOnTouchOutside(false)
        alterDialog.setCancelable(false)
        alterDialog.setView(inflate)
        alterDialog.show()

        fun dismissDialog(@Suppress("UNUSED_PARAMETER") view: View) {
            alterDialog.dismiss()
        }

        fun confirmDelete(@Suppress("UNUSED_PARAMETER") view: View) {
            // The dialogs close only inside the callback, after the SDK answers; msg is not shown
            // on failure.
            Stardust_SDK.logout(true) { code: Int, msg: String, _: Any? ->
                if (code == 1) {
                    // The event callback is read when logout finishes, so if none is registered
                    // the event is skipped and the dismissals still happen.
                    val eventCallback = SdkCore.eventCallback.value
                    eventCallback?.invoke("logout",null)
                    alterDialog.dismiss()
                    mainDialog.dismiss()
                    floatWindow?.removeFloatView()
                }
            }

        }
        // The layout must contain both button ids, otherwise the !! throws after the dialog is
        // already showing.
        inflate.findViewById<Button>(
            ResourceHelper.getViewId(
                ActivityTracker.activity!!,
                "btn_float_del_ac_no"
            )
        )!!.setOnClickListener(::dismissDialog)
        inflate.findViewById<Button>(
            ResourceHelper.getViewId(
                ActivityTracker.activity!!,
                "btn_float_del_ac_confirm"
            )
        )!!.setOnClickListener(::confirmDelete)


        // The transparent background lets the inflated layout draw its own shape, and wrap_content
        // sizes the window to that layout rather than the theme's default width.
        val window = alterDialog.window
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent)
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }
}
