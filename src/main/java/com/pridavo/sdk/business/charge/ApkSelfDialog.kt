/*
 * Shows a charge page in a full-screen, transparent WebView dialog and turns the page's navigation
 * to a "ty" host into a charge result callback. show closes any open dialog, rejects an empty URL
 * with a failure callback, and otherwise shows the fragment on the main thread with the URL as its
 * tag, which onCreateView then loads. The WebView stays hidden until a page finishes loading.
 * Results go out through GlobalEventHub as Charge callbacks: cancelling the dialog posts a cancel
 * code, and a "ty" navigation posts the matching result and dismisses the dialog.
 */
package com.pridavo.sdk.business.charge

import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pridavo.sdk.business.BusinessHelper
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.executor.Dispatcher
import io.github.aakira.napier.Napier
import com.pridavo.sdk.helper.ResourceHelper

class ApkSelfDialog {
    class ApkSelfDialogFragment : DialogFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Theme 0 keeps the default dialog theme, only without a title.
            setStyle(STYLE_NO_TITLE, 0)
        }

        @Deprecated("Deprecated in Java")
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val resourceHelper = ResourceHelper
            val activity = ActivityTracker.activity!!
            val Layout = LayoutInflater.from(activity).inflate(resourceHelper.getLayoutId(activity, "stardust_res_apkself_dialog"), null)

            val webView: WebView  = ResViewFinder.findViewByResName(ActivityTracker.activity, resourceHelper, ActivityTracker.activity, "ty_wv_main", Layout) as WebView
            webView.visibility = View.GONE
            webView.settings.javaScriptEnabled = true
            webView.webViewClient = ApkSelfWebViewClient(webView,this)
            // The tag is the URL that show passed when showing the fragment.
            webView.loadUrl(tag)
            // Color 0 is fully transparent, so the transparent dialog window shows through until
            // the page draws.
            webView.setBackgroundColor(0) // 设置背景色

            return Layout
        }

        override fun onStart() {
            super.onStart()

            // The dialog window exists by onStart; MATCH_PARENT makes the page fill the screen.
            dialog.window?.let { window ->
                window.setBackgroundDrawableResource(android.R.color.transparent)
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }

        override fun onCancel(dialog: DialogInterface?) {
            // Cancelling the dialog, for example with Back, is reported as a cancelled charge.
            GlobalEventHub.postCallback(EventType.Charge.ordinal, 0, ResultCode.ChargeTransactionCancel.ordinal)

            super.onCancel(dialog)
        }

        class ApkSelfWebViewClient(private val webView :WebView,private val fragment: DialogFragment) : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Runs on every finished page, so the view is shown once the first load completes
                // and no blank page appears before that.
                webView.visibility = View.VISIBLE
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val scheme: String? = request?.url?.scheme
                val authority: String? = request?.url?.host
                val path: String? = request?.url?.path
                val port: Int? = request?.url?.port
                val query: String? = request?.url?.query
                val queryParam: String? = request?.url?.getQueryParameter("ret")

                Napier.d { "apkself scheme=$scheme, host=$authority, path=$path, port=$port, query=$query, queryParam=$queryParam" }

                // the page reports the charge result through the "ty" host and its "ret" parameter
                if (authority == "ty") {

                    // A missing "ret" counts as "0", a failure; e.g. a URL with host "ty" and
                    // ret=3 posts a pending result.
                    when (request?.url?.getQueryParameter("ret") ?: "0") {
                        "1" -> {
                            // Unless optionTwo is set, success and pending results start
                            // UnfinishChargeHandler before the callback is posted.
                            if (!SdkCore.appConfig.optionTwo) {
                                UnfinishChargeHandler.start()
                            }
                            // Only success passes 1 as the second callback argument; every other
                            // result passes 0.
                            GlobalEventHub.postCallback(EventType.Charge.ordinal, 1, ResultCode.Success.ordinal)
                        }

                        "0" -> {
                            GlobalEventHub.postCallback(EventType.Charge.ordinal, 0, ResultCode.ChargeTransactionFail.ordinal)
                        }

                        "2" -> {
                            GlobalEventHub.postCallback(EventType.Charge.ordinal, 0, ResultCode.ChargeTransactionCancel.ordinal)
                        }

                        "3" -> {
                            if (!SdkCore.appConfig.optionTwo) {
                                UnfinishChargeHandler.start()
                            }
                            GlobalEventHub.postCallback(EventType.Charge.ordinal, 0, ResultCode.ChargeTransactionPending.ordinal)
                        }

                        else -> {
                            GlobalEventHub.postCallback(EventType.Charge.ordinal, 0, ResultCode.ChargeTransactionFail.ordinal)
                        }
                    }
                    // Allowing state loss lets the dismissal go through even if the activity has
                    // already saved its state.
                    fragment.dismissAllowingStateLoss()
                    // True keeps the WebView from loading the "ty" URL; any other host returns
                    // false and loads normally.
                    return true
                }
                return false
            }
        }
    }

    fun show(url: String) {
        // The open dialog is closed before the URL check, so it is closed even when show fails.
        BusinessHelper.dismissDialogOnMain()

        val dialog = ApkSelfDialogFragment()
        // An empty URL ends here with a failure callback, and no dialog is shown.
        if (url.isNullOrEmpty()) {
            ErrorReporter.reportException(Exception("apkself url is empty"))
            GlobalEventHub.postCallback(EventType.Charge.ordinal, 0, ResultCode.ChargeTransactionFail.ordinal)
            return
        }
        // The fragment transaction runs on the main thread, and a null current activity throws
        // there.
        Dispatcher.runOnMainThread {
            val activity = ActivityTracker.activity!!
            dialog.show(activity.fragmentManager, url)
        }
    }
}
