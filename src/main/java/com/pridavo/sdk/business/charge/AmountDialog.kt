/*
 * Shows a popup image that cannot be dismissed with Back or an outside touch, sized from the
 * screen size, and opens a URL when the image is tapped. show inflates a named layout, sizes its
 * container, wires the close button and the image tap, then posts the display to the main thread.
 * A tap pushes a popup_click event, starts a view intent, marks the popup type as clicked and
 * closes the dialog. ActivityTracker.activity must be non-null throughout.
 */
package com.pridavo.sdk.business.charge

import android.app.AlertDialog
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import com.safedk.android.utils.Logger
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.init.PopupManager
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.helper.DeviceInfoHelper
import com.pridavo.sdk.helper.ResourceHelper

class AmountDialog {
    fun show(image: Bitmap, url: String,checkType: PopupManager.PopupType) {
        val deviceInfo = DeviceInfoHelper

        // Expects a "WxH" string, e.g. "1080x2340" gives ["1080", "2340"]; the limit keeps any
        // further "x" inside the second part.
        val screenSize = deviceInfo.screenSize.split("x", limit = 2)
        val scale = 0.80
        val w: Double
        val h: Double
        // The short side gets 80% of the screen and the long side is 16/9 of it: portrait width
        // 1080 gives w = 864, h = 1536; landscape height 1080 gives h = 864, w = 1536.
        if (deviceInfo.isLandscape){
            h = scale * screenSize[1].trim().toInt()
            w = 16 * h / 9
        } else {
            w = scale * screenSize[0].trim().toInt()
            h = 16.0 * w / 9
        }

        val alertBuilder = android.app.AlertDialog.Builder(ActivityTracker.activity!!, android.R.style.Theme_Material_Light_Dialog_Alert)
        val alertDialog = alertBuilder.create()
        alertDialog.setCancelable(false) //屏蔽Back键
        alertDialog.setCanceledOnTouchOutside(false) //屏蔽屏幕触摸

        val resourceHelper = ResourceHelper
        val activity = ActivityTracker.activity!!
        val view = LayoutInflater.from(activity).inflate(resourceHelper.getLayoutId(activity, "stardust_res_amount_dialog"), null)

        val au_layout = ResViewFinder.findViewByResName(ActivityTracker.activity, resourceHelper, ActivityTracker.activity, "rel_amount_layout", view) as RelativeLayout
        val layoutParams = au_layout.layoutParams
        // The doubles are truncated to whole pixels.
        layoutParams.width = w.toInt()
        layoutParams.height = h.toInt()
        au_layout.layoutParams = layoutParams

        val btn_close = ResViewFinder.findViewByResName(ActivityTracker.activity, resourceHelper, ActivityTracker.activity, "btn_amount_close", view) as Button
        btn_close.setOnClickListener {
            alertDialog?.dismiss()
        }

        val iv_bg = ResViewFinder.findViewByResName(ActivityTracker.activity, resourceHelper, ActivityTracker.activity, "iv_amount_bg", view) as ImageView
        iv_bg.setImageBitmap(image)
        iv_bg.setOnClickListener {
            val uri = Uri.parse(url) // url为你要链接的地址
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Only CHARGE reports "pay"; every other popup type reports "login".
            Stardust_SDK.pushEvent("popup_click", mapOf("type" to if (checkType == PopupManager.PopupType.CHARGE) "pay" else "login"))
            try {
                safedkStartActivity(ActivityTracker.activity!!, intent)
                // Marking and dismissal run only after the activity has started, so a failed
                // launch leaves the dialog open and the popup unmarked.
                PopupManager.markClicked(checkType)
                alertDialog?.dismiss()
            } catch (t: Throwable) {
                ErrorReporter.reportException(t)
            }
        }
        alertDialog.setView(view)


        // The finishing check runs on the calling thread, before the show is posted.
        if (!ActivityTracker.activity!!.isFinishing) {
            Dispatcher.runOnMainThread {
                alertDialog.show()

                val window = alertDialog.window
                // A transparent background and WRAP_CONTENT let the sized container, not the
                // dialog theme, set the visible size and look.
                window?.setBackgroundDrawableResource(android.R.color.transparent)
                window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    companion object {
        // starts the activity through the SafeDK call logger; a null intent is ignored
        @JvmStatic
        fun safedkStartActivity(activity: Activity, intent: Intent?) {
            // The log line comes before the null check, so a null intent is still logged.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }
}
