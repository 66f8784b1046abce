/*
 * Shows a dialog where the user links or unlinks third-party account types. For each type in
 * bindList it reveals a row and button whose ids are built from the type name. It styles the
 * button by whether Stardust_SDK.getLinkedList contains that name. Each row keeps its own isBound
 * flag, which the click handler reads to choose unlink or link. The SDK callback flips the flag
 * and the button style only on code 1. Any other code shows msg as a toast and leaves the row
 * unchanged.
 */
package com.pridavo.sdk.business.float_

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.login1.ThirdPartyType
import com.pridavo.sdk.common.ActivityTracker
import io.github.aakira.napier.Napier
import com.pridavo.sdk.helper.ResourceHelper

class ThirdPartyBindDialog {
    /**
     * On code 1, function receives true. On any other code, function is never called, so callers
     * see only true.
     */
    fun unbindThirdParty(type: ThirdPartyType, function: (Boolean) -> Unit) {
        Stardust_SDK.unlink(type.name) { code: Int, msg: String?, _: Any? ->
            Napier.i { "unBindThirdParty type=${type.name},ret=$code" }
            if (code == 1) {
                function(true)
            } else {
                Toast.makeText(ActivityTracker.activity!!, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Mirrors unbindThirdParty: success calls function(true), and failure only shows a toast with
     * msg.
     */
    fun bindThirdParty(type: ThirdPartyType, function: (Boolean) -> Unit) {
        Stardust_SDK.link(type.name) { code: Int, msg: String?, _: Any? ->
            Napier.i { "bindThirdParty type=${type.name},ret=$code" }
            if (code == 1) {
                function(true)
            } else {
                Toast.makeText(ActivityTracker.activity!!, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Every type in bindList needs matching views in the layout; a missing one makes the !!
     * lookups throw while the dialog is already showing.
     */
    fun showBindDialog(bindList: List<ThirdPartyType>) {
        val builder = AlertDialog.Builder(
            ActivityTracker.activity,
            android.R.style.Theme_Material_Light_Dialog_Alert
        )
        val viewId = ResourceHelper.getLayoutId(
            ActivityTracker.activity!!,
            "stardust_res_float_bind_view_layout"
        )
        val inflate = LayoutInflater.from(ActivityTracker.activity).inflate(
            viewId,
            null
        )
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.setView(inflate)
        dialog.show()

        fun dismissDialog(@Suppress("UNUSED_PARAMETER") view: View) {
            dialog.dismiss()
        }

        inflate.findViewById<Button>(
            ResourceHelper.getViewId(
                ActivityTracker.activity!!,
                "btn_float_bind_close"
            )
        )!!.setOnClickListener(::dismissDialog)

        // Read once when the dialog opens. After that, each row's state changes only through its
        // own clicks.
        val linkedList = Stardust_SDK.getLinkedList()
        // For a type named T, the row id is rel_float_bind_item_T and the button id is
        // btn_float_bind_item_T_btn. Rows for types not in bindList keep the visibility set in the
        // layout.
        bindList.forEach { type ->
            inflate.findViewById<RelativeLayout>(
                ResourceHelper.getViewId(
                    ActivityTracker.activity!!,
                    "rel_float_bind_item_${type.name}"
                )
            )!!.visibility = View.VISIBLE
            val btn = inflate.findViewById<Button>(
                ResourceHelper.getViewId(
                    ActivityTracker.activity!!,
                    "btn_float_bind_item_${type.name}_btn"
                )
            )!!
            // Declared inside the loop, so every row's listener and state functions capture their
            // own flag.
            var isBound = linkedList.contains(type.name)
            if (isBound) {
                btn.setBackgroundResource(
                    ResourceHelper.getDrawableId(
                        ActivityTracker.activity!!,
                        "stardust_res_float_btn_gray"
                    )
                )
                btn.text = ResourceHelper.getStringOrNull(
                    ActivityTracker.activity!!,
                    "stardust_res_text_ui_float_bind_bound"
                )
            } else {
                btn.setBackgroundResource(
                    ResourceHelper.getDrawableId(
                        ActivityTracker.activity!!,
                        "stardust_res_float_btn_red"
                    )
                )
                btn.text = ResourceHelper.getStringOrNull(
                    ActivityTracker.activity!!,
                    "stardust_res_text_ui_float_bind_bind"
                )
            }
            // Ignores false, so a failed link leaves the flag and the red "bind" look as they
            // were.
            fun showBoundState(success: Boolean) {
                if (!success) return
                isBound = true
                btn.setBackgroundResource(
                    ResourceHelper.getDrawableId(
                        ActivityTracker.activity!!,
                        "stardust_res_float_btn_gray"
                    )
                )
                btn.text = ResourceHelper.getStringOrNull(
                    ActivityTracker.activity!!,
                    "stardust_res_text_ui_float_bind_bound"
                )
            }

            // On success, returns the row to the red "bind" look so the next click links again.
            fun showUnboundState(success: Boolean) {
                if (!success) return
                isBound = false
                btn.setBackgroundResource(
                    ResourceHelper.getDrawableId(
                        ActivityTracker.activity!!,
                        "stardust_res_float_btn_red"
                    )
                )
                btn.text = ResourceHelper.getStringOrNull(
                    ActivityTracker.activity!!,
                    "stardust_res_text_ui_float_bind_bind"
                )
            }

            // The flag is read at click time. A row that was just linked therefore unlinks on its
            // next click.
            btn.setOnClickListener {
                if (isBound)
                    unbindThirdParty(type, ::showUnboundState)
                else
                    bindThirdParty(type, ::showBoundState)
            }
        }

        // Gives the window a transparent background and wrap_content size, as the other float
        // dialogs do, so only the layout's own shape shows.
        val window = dialog.window
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent)
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

}
