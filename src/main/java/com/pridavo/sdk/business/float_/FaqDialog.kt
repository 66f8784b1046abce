/*
 * Shows a web page from the given URL in a full-screen dialog that only its close button can
 * dismiss, since back presses and outside touches are turned off. The layout and both child views
 * are looked up by resource name against the activity ActivityTracker currently reports, so that
 * activity must be non-null when showFaqDialog runs.
 */
package com.pridavo.sdk.business.float_

import android.app.AlertDialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import com.pridavo.sdk.business.charge.ResViewFinder
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.helper.ResourceHelper

class FaqDialog {
    companion object {
        /**
         * Bound to the close button; this is the only way out, because the dialog is neither
         * cancelable nor closed by touching outside.
         */
        private fun dismissDialog(dialog: AlertDialog, view: View) {
            dialog.dismiss()
        }
    }

    fun showFaqDialog(faqUrl: String) {
        val builder = AlertDialog.Builder(
            ActivityTracker.getActivity(),
            android.R.style.Theme_Material_Light_Dialog_Alert
        )
        val h = ResourceHelper
        val view = LayoutInflater.from(ActivityTracker.getActivity())
            .inflate(
                h.getLayoutId(
                    ActivityTracker.getActivity()!!,
                    "stardust_res_float_faq_view_layout"
                ), null
            )

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.setView(view)
        dialog.show()

        val btnClose = ResViewFinder.findViewByResName(
            ActivityTracker.getActivity(),
            h,
            ActivityTracker.getActivity(),
            "btn_float_faq_close",
            view
        ) as Button
        btnClose.setOnClickListener { dismissDialog(dialog, it) }

        val webView = ResViewFinder.findViewByResName(
            ActivityTracker.getActivity(),
            h,
            ActivityTracker.getActivity(),
            "wv_float_faq_content",
            view
        ) as WebView
        webView.settings.javaScriptEnabled = true
        // JavaScript runs in the loaded page, and setting a plain WebViewClient makes link
        // navigation load inside this WebView instead of being handed to another app.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(faqUrl)

        // When dialog.window is null the dialog keeps its default size; otherwise it fills the
        // screen with a white background behind the page.
        val window = dialog.window
        if (window != null) {
            val widthPx = ViewGroup.LayoutParams.MATCH_PARENT
            val heightPx = ViewGroup.LayoutParams.MATCH_PARENT
            window.setLayout(widthPx, heightPx)
            window.setGravity(Gravity.CENTER)
            window.setBackgroundDrawableResource(android.R.color.white)
        }
    }
}
