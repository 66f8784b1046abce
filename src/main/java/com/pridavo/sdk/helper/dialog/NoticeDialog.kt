/*
 * Builds and shows an alert dialog on the tracked activity in one of two modes. By default it
 * shows the HTML text under the given title, or under a title from string resources when none is
 * given. After withAction it becomes an update prompt: all its texts come from string resources,
 * and its OK button runs the stored confirmAction. withAction has to be called before show,
 * because show reads isUpdate and confirmAction. The buttons route to companion functions that
 * dismiss the dialog, run the action or start an activity.
 */
package com.pridavo.sdk.helper.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.Html
import com.safedk.android.utils.Logger
import com.pridavo.sdk.common.ActivityTracker
import io.github.aakira.napier.Napier
import com.pridavo.sdk.helper.ResourceHelper

open class NoticeDialog(
    var title: String?,
    var text: String,
    val isCancelable: Boolean
) {

    /**
     * Set only by withAction, and switches show to the update layout.
     */
    var isUpdate: Boolean = false
    /**
     * Run by the update prompt's OK button. Anything it throws is logged rather than rethrown.
     */
    var confirmAction: (() -> Unit)? = null
    open fun show() {
        val activity = ActivityTracker.getActivity()!!
        val builder = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
        if (!title.isNullOrEmpty()) {
            builder.setTitle(title)
        } else
            builder.setTitle(
                ResourceHelper
                    .getStringOrNull(
                        ActivityTracker.activity!!,
                        "stardust_res_text_ui_notice_title"
                    )
            );

        // In update mode the title chosen above is replaced, and the text property is not shown at
        // all.
        if (isUpdate) {
            builder.setTitle(
                ResourceHelper
                    .getStringOrNull(
                        ActivityTracker.activity!!,
                        "stardust_res_text_ui_update_title"
                    )
            );
            builder.setMessage(
                ResourceHelper
                    .getStringOrNull(
                        ActivityTracker.activity!!,
                        "stardust_res_text_ui_update_content"
                    )
            );
            // The Cancel button is added only when isCancelable is false. When it is true, the
            // update prompt offers only OK.
            if (!isCancelable) {
                builder.setNegativeButton(
                    ResourceHelper
                        .getStringOrNull(
                            ActivityTracker.activity!!,
                            "stardust_res_text_ui_button_cancel"
                        )
                ) { dialog, _ -> onCancel(dialog) };
            }
            builder.setPositiveButton(
                ResourceHelper
                    .getStringOrNull(
                        ActivityTracker.activity!!,
                        "stardust_res_text_ui_button_ok"
                    )
            ) { dialog, _ -> onPositiveClick(this, dialog) }
        } else {
            // Any text-align right style, with any spacing around the colon, is rewritten before
            // compact HTML parsing. For example, "text-align : right" becomes "text-align:end".
            builder.setMessage(Html.fromHtml(text.replace(Regex(
                "text-align\\s*:\\s*right"
            ), "text-align:end"), Html.FROM_HTML_MODE_COMPACT));
            // Outside update mode, the dismiss-only OK button is added only when isCancelable is
            // false. Otherwise the dialog is built with no buttons.
            if (!isCancelable) {
                builder.setPositiveButton(
                    ResourceHelper
                        .getStringOrNull(
                            ActivityTracker.activity!!,
                            "stardust_res_text_ui_button_ok"
                        )
                ) { dialog, _ -> onDismiss(dialog) };
            }
        }
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        val currentActivity = ActivityTracker.activity!!
        if (!currentActivity.isFinishing)
            dialog.show()
    }

    // Turns the dialog into an update prompt; the confirm button runs the given function,
    // starts the given Intent, or otherwise opens the url.
    fun withAction(url: String, action: Any?): NoticeDialog {
        this.isUpdate = true
        // The checks run in order. A function is stored as the action, an Intent is wrapped so
        // that it is started, and anything else, including null, falls back to opening url.
        this.confirmAction = if (action is Function<*>) {
            @Suppress("UNCHECKED_CAST")
            action as () -> Unit
        } else if (action is Intent) {
            {
                startActivityFromIntent(action)
            }
        } else {
            {
                openUrl(url)
            }
        }
        return this
    }

    companion object {
        private fun updateErrorMessage(): String = "NoticeDialog updateFn error"
        @JvmStatic  private fun onDismiss(di: DialogInterface) {
            di.dismiss();
        }

        @JvmStatic private fun onCancel(di: DialogInterface) {
            di.dismiss();
        }

        /**
         * Any Throwable from the action is caught and logged with Napier, so a failing action
         * never propagates out of the click listener.
         */
        @JvmStatic private fun onPositiveClick(notice: NoticeDialog, di: DialogInterface) {
            try {
                notice.confirmAction?.let {
                    it()
                }
            } catch (t: Throwable){
                Napier.e(t) { updateErrorMessage() }
            }
        }

        @JvmStatic private fun openUrl(url: String) {
            // The url is parsed into an ACTION_VIEW intent, so whichever app handles that URI
            // opens it.
            safeStartActivity(ActivityTracker.getActivity()!!, Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }

        @JvmStatic private fun startActivityFromIntent(action: Any?){
            safeStartActivity(ActivityTracker.getActivity()!!, action as Intent);
        }

        /**
         * A debug line is always logged first. A null intent is then ignored, and any other intent
         * is started from the given activity.
         */
        @JvmStatic fun safeStartActivity(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }

    }
}
