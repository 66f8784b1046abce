/*
 * Shows a login chooser that cannot be cancelled, with one button for each requested third-party
 * type, gated by a terms checkbox. show builds the view, reveals the buttons that match types, and
 * calls fn with the chosen type once validateChecked passes. The two text links open the
 * user-agreement and privacy URLs from the SDK in an external viewer.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.AlertDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.core.net.toUri
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.login1.ThirdPartyType
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.helper.ResourceHelper.getLayoutId
import com.pridavo.sdk.helper.ResourceHelper.getStringOrNull
import com.pridavo.sdk.helper.ResourceHelper.getViewId

class LoginTypeDialog(val types: List<ThirdPartyType>, val fn: (ThirdPartyType, Boolean) -> Unit) {
    fun show() {
        val dialog = AlertDialog.Builder(ActivityTracker.getActivity()!!, android.R.style.Theme_Material_Light_Dialog_Alert).create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        val view = LayoutInflater.from(ActivityTracker.getActivity()).inflate(ActivityTracker.getActivity()!!.getLayoutId("stardust_res_yingxiongmaoxiantuan_login_dialog"), null)
        val checkbox = view.findViewById<CheckBox>(ActivityTracker.getActivity()!!.getViewId("cb_yingxiongmaoxiantuan_login_dialog_checkbox"))!!
        view.findViewById<TextView>(ActivityTracker.getActivity()!!.getViewId("tv_yingxiongmaoxiantuan_privacy2"))!!.apply {
            setOnClickListener(::openUserAgreement)
        }
        view.findViewById<TextView>(ActivityTracker.getActivity()!!.getViewId("tv_yingxiongmaoxiantuan_privacy4"))!!.apply {
            setOnClickListener(::openPrivacyPolicy)
        }
        for (type in types) {
            // The view id is built from the type's string form: a type printing as X looks up
            // "btn_yingxiongmaoxiantuan_login_X". A type with no such button in the layout is
            // skipped without error, and buttons for types not in the list keep their layout
            // visibility.
            val btn = view.findViewById<Button>(ActivityTracker.getActivity()!!.getViewId("btn_yingxiongmaoxiantuan_login_$type"))
            if (btn != null) {
                btn.visibility = View.VISIBLE
                btn.setOnClickListener {
                    if (!validateChecked(checkbox)) {
                        return@setOnClickListener
                    }
                    // The callback always gets false as its second argument here, and the dialog
                    // is dismissed only after fn returns.
                    fn(type, false)
                    dialog.dismiss()
                }
            }
        }
        dialog.setView(view)
        // The finishing check runs on the calling thread before the show is posted. The window is
        // sized after show because its layout is applied once the dialog is shown.
        if (!ActivityTracker.getActivity()!!.isFinishing) {
            Dispatcher.runOnMainThread {
                dialog.show()
                val window = dialog.window
                window?.setBackgroundDrawableResource(android.R.color.transparent)
                window?.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            }

        }
    }
    /**
     * Returns true when the checkbox is ticked. Otherwise it shows a toast joining the confirm tip
     * with both agreement names and returns false, so the button click does nothing.
     */
    fun validateChecked(cb: CheckBox): Boolean {
        if (!cb.isChecked) {
            val text = ActivityTracker.getActivity()!!.getStringOrNull("stardust_res_text_ui_login_confirm_tips")
            val userAgreement = ActivityTracker.getActivity()!!.getStringOrNull("stardust_res_text_ui_login_checkbox_user_agreement")
            val privacyAgreement = ActivityTracker.getActivity()!!.getStringOrNull("stardust_res_text_ui_login_checkbox_privacy_agreement")
            Toast.makeText(ActivityTracker.getActivity()!!, "$text $userAgreement&$privacyAgreement", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    companion object {
        fun openUserAgreement(view: View) {
            val url = Stardust_SDK.getUserURL();
            val intent = Intent(Intent.ACTION_VIEW, url!!.toUri())
            // A failure to start the viewer, such as no app able to open the URL, is reported to
            // ErrorReporter instead of crashing.
            try {
                ActivityTracker.getActivity()!!.startActivity(intent)
            } catch (e: Throwable) {
                ErrorReporter.reportException(e)
            }
        }

        fun openPrivacyPolicy(view: View) {
            val url = Stardust_SDK.getPrivacyURL();
            val intent = Intent(Intent.ACTION_VIEW, url.toUri())
            // Same handling as the user agreement link: any Throwable from startActivity is
            // reported.
            try {
                ActivityTracker.getActivity()!!.startActivity(intent)
            } catch (e: Throwable) {
                ErrorReporter.reportException(e)
            }
        }
    }


}
