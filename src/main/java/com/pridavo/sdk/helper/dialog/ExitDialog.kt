/*
 * Shows a modal confirmation dialog on the tracked activity, with localized title, message and
 * button texts. OK ends the whole process with status 0, and Cancel only dismisses the dialog.
 * Both buttons route through private companion functions.
 */
package com.pridavo.sdk.helper.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.common.ActivityTracker
import kotlin.system.exitProcess

class ExitDialog {
    fun showExitDialog() {
        val activity = ActivityTracker.getActivity()!!;
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
        builder.setTitle(AppConfigLoader.getLocalizedText(ResultCode.UIExitTitle));
        builder.setMessage(AppConfigLoader.getLocalizedText(ResultCode.UIExitContent));
        builder.setPositiveButton(AppConfigLoader.getLocalizedText(ResultCode.UIButtonOK),
            DialogInterface.OnClickListener { di, _ -> ExitDialog.exitApp(di) });
        builder.setNegativeButton(AppConfigLoader.getLocalizedText(ResultCode.UIButtonCancel),
            DialogInterface.OnClickListener { di, _ -> ExitDialog.onDismiss(di) });
        val dialog: Dialog = builder.create();
        // Back presses and outside taps are ignored, so the user has to pick one of the two
        // buttons to close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        val currentActivity = ActivityTracker.activity!!;
        // If the tracked activity is already finishing, nothing is shown and the call simply
        // returns.
        if (!currentActivity.isFinishing) {
            dialog.show();
        }
    }

    companion object {
        @JvmStatic private fun onDismiss(di: DialogInterface) {
            di.dismiss();
        }

        @JvmStatic private fun exitApp(di: DialogInterface) {
            exitProcess(0);
        }
    }
}
