/*
 * Opens a full-screen customer-service web page in a dialog for the logged-in user. launch checks
 * a remote base URL and the login profile, then shows CustomerServiceDialog on the main thread,
 * passing that base URL as the fragment tag. onCreateView reads the tag back, appends encoded app
 * and user fields as query parameters, and loads the result into a WebView. The WebView stays
 * hidden until a page finishes loading. File-chooser requests go to an image picker whose result
 * comes back through onActivityResult, and navigating to the page's own scheme with the close host
 * dismisses the dialog.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.Activity
import android.app.DialogFragment
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.net.toUri
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.init.RemoteConfigManager
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.http.UriCodec
import io.github.aakira.napier.Napier
import com.pridavo.sdk.helper.ResourceHelper.getLayoutId
import com.pridavo.sdk.helper.ResourceHelper.getViewId

class CustomerServiceLauncher {
    fun launch() {
        val dialogFragment = CustomerServiceDialog()
        // The remote value is the base URL of the page; it reaches the dialog only as the fragment
        // tag passed to show below.
        val gameSpirit = RemoteConfigManager.getConfig("game_spirit")
        val loginState = SdkCore.loginState
        // Reports and stops unless the base URL, the uid and these three profile fields are
        // present. The dialog reads displayName, uid and avatarUrl with !!, so this check must run
        // before showing it.
        if (gameSpirit.isEmpty() || loginState.displayName.value == null || loginState.uid.value == null || loginState.avatarUrl.value == null || loginState.phone.value == null) {
            ErrorReporter.reportException(Exception("game_spirit is empty or user info is null"))
            return
        }
        // The fragment is shown on the main thread; getActivity()!! throws if no activity is
        // tracked when this runs.
        Dispatcher.runOnMainThread {
            val activity = ActivityTracker.getActivity()!!
            dialogFragment.show(activity.fragmentManager, gameSpirit)
        }
    }

    /**
     * Keeps the pending WebView file-chooser callback between onShowFileChooser and
     * onActivityResult, so both must run on the same dialog instance.
     */
    class CustomerServiceDialog : DialogFragment() {
        var filePathCallback: ValueCallback<Array<Uri>>? = null
        /**
         * Links the picker result in onActivityResult back to the request made from
         * onShowFileChooser.
         */
        val requestCode = 6111

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The style must be set here, before the dialog is created, to take effect.
            setStyle(STYLE_NO_TITLE, 0)
        }

        @Deprecated("Deprecated in Java")
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            val activity = ActivityTracker.getActivity()!!
            val view =
                LayoutInflater.from(ActivityTracker.getActivity()).inflate(
                    activity.getLayoutId("stardust_res_yingxiongmaoxiantuan_customer_service"), null
                )
            val webView = view.findViewById<WebView>(ActivityTracker.getActivity()!!.getViewId("wb_customer_service_view"))!!
            // Stays hidden until ServiceWebViewClient.onPageFinished shows it, so the transparent
            // dialog shows nothing while the page loads.
            webView.visibility = View.GONE

            webView.settings.setJavaScriptEnabled(true)

            webView.webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    Napier.d {
                        "webChromeClient open image size=" + fileChooserParams?.acceptTypes?.size
                    }
                    val accepts = if ( fileChooserParams == null || fileChooserParams.acceptTypes.isEmpty()) {
                        "*/*"
                    } else {
                        Napier.d { "webChromeClient open image type=" + fileChooserParams.acceptTypes[0] }
                        fileChooserParams.acceptTypes[0]
                    }
                    this@CustomerServiceDialog.filePathCallback = filePathCallback
                    startActivityForResult(createPickIntent(accepts), requestCode)
                    // Returning true tells the WebView that this code now owns the callback and
                    // will answer it from onActivityResult.
                    return true
                }
            }
            webView.webViewClient = ServiceWebViewClient(webView, this)

            val config = AppConfigLoader.loadAppConfig()
            val spirit = getTag()
            val appId = UriCodec.encode(config.appId)
            val loginState = SdkCore.loginState
            val roleId = UriCodec.encode(loginState.displayName.value!!)
            val userId = UriCodec.encode(loginState.uid.value!!)
            val roleName = UriCodec.encode(loginState.avatarUrl.value!!)
            val roleRank = UriCodec.encode(loginState.phone.value ?: "0")
            // No "?" is added, so the parameters are joined to the base text with "&" only; a base
            // of "base?x=1" gives a URL starting "base?x=1&app_id=". Each value is encoded first,
            // so an "&" or a space inside it cannot split the query.
            val url =
                "${spirit}&app_id=${appId}&role_id=${roleId}&user_id=${userId}&role_name=${roleName}&role_rank=${roleRank}"
            Napier.d { "xxoo  customerService url=$url" }
            webView.loadUrl(url)
            webView.setBackgroundColor(Color.TRANSPARENT)
            return view
        }

        override fun onStart() {
            super.onStart()
            // The dialog window exists by onStart, so sizing it here makes the dialog fill the
            // screen over a transparent background.
            val window = dialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }

        private fun createPickIntent(acceptType: String): Intent {
            val type = if (TextUtils.isEmpty(acceptType)) "*/*" else acceptType
            val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            return Intent(Intent.ACTION_PICK, uri).apply {
                setDataAndType(uri, type)
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // A different request code, a cancel or missing data answers the callback with null.
            // An OK result whose data string is empty leaves the callback unanswered.
            if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK && data != null) {
                val uriString = data.dataString
                if (!uriString.isNullOrEmpty()) {
                    val result = arrayOf(uriString.toUri())
                    filePathCallback?.onReceiveValue(result)
                }
            } else {
                filePathCallback?.onReceiveValue(null)
            }
        }

        class ServiceWebViewClient(
            val webView: WebView,
            val dialog: CustomerServiceDialog,
        ) : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                webView.visibility = View.VISIBLE
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Both values are null when the request or its URL is null, and that case falls
                // through to returning false.
                val scheme = request?.url?.scheme
                val host = request?.url?.host
                Napier.d { "dot shouldOverrideUrlLoading scheme=$scheme, host=$host" }
                // The page's own scheme is handled here; host "pclose" closes the dialog.
                if (scheme == "f23ed13e") {
                    if (host == "pclose") {
                        dialog.dismiss()
                    }
                    return true
                }
                // Returning false lets the WebView load every other URL itself.
                return false
            }
        }
    }

}
