/*
 * Builds the account panel opened from the float button or FloatWindow.openMainPanel: it picks a
 * portrait or landscape layout, shows the UID and hides rows that remote config or the app's union
 * ids turn off. Each row is then wired to a handler in the companion object. The optional
 * FloatWindow is passed through so that closing re-shows the float button and a successful logout
 * removes it; with null those steps are skipped. Every view is looked up by resource name with !!,
 * so each id must exist in whichever layout is inflated. The window is sized only after show():
 * landscape gives a 350dp panel at the left, portrait fills the screen.
 */
package com.pridavo.sdk.business.float_

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.BusinessHelper
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.init.RemoteConfigManager
import com.pridavo.sdk.business.login1.ThirdPartyType
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.helper.DeviceInfoHelper
import com.pridavo.sdk.helper.ResourceHelper

class MainFloatDialog {


    companion object {
        /**
         * Re-shows the float button, which was hidden when it opened this panel.
         */
        private fun onCloseClick(dialog: AlertDialog, floatWindow: FloatWindow?, view: View) {
            dialog.dismiss()
            floatWindow?.showFloatView()
        }

        private fun onLogoutResult(
            dialog: AlertDialog,
            floatWindow: FloatWindow?,
            code: Int,
            msg: String,
            dat: Any?
        ) {
            // Only code 1 counts as success: the event callback, if set, receives "logout", then
            // the panel closes and the float button is removed. Any other code leaves the panel
            // open and shows the localized failure text.
            if (code == 1) {
                SdkCore.eventCallback.value?.invoke(
                    "logout",
                    null
                )

                dialog.dismiss()
                floatWindow?.removeFloatView()
            } else {
                BusinessHelper.showToast(AppConfigLoader.getLocalizedText(ResultCode.Fail))
            }
        }

        /**
         * The panel itself is handed to DeleteAccountDialog along with the float window and stays
         * open underneath it.
         */
        private fun onDeleteClick(dialog: AlertDialog, floatWindow: FloatWindow?, view: View) {
            val deleteAccountDialog = DeleteAccountDialog()
            deleteAccountDialog.showDeleteAccountDialog(dialog, floatWindow)
        }

        private fun copyUidToClipboard(view: View) {
            val clipboardManager = ActivityTracker.getActivity()!!
                .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

            // The uid is cast to String, so a null value throws here.
            val clipData = ClipData.newPlainText(
                "label",
                SdkCore.loginState.getUid() as String
            )
            clipboardManager.setPrimaryClip(clipData)

            // Confirms the copy with the generic localized success text.
            BusinessHelper.showToast(AppConfigLoader.getLocalizedText(ResultCode.Success))
        }

        private fun onLogoutClick(dialog: AlertDialog, floatWindow: FloatWindow?, view: View) {
            Stardust_SDK.logout { code, msg, dat ->
                onLogoutResult(
                    dialog,
                    floatWindow,
                    code,
                    msg,
                    dat
                )
            }
        }

        private fun onBindClick(userAuthMethods: List<ThirdPartyType>, view: View) {
            val bindDialog = ThirdPartyBindDialog()
            bindDialog.showBindDialog(userAuthMethods)
        }

        /**
         * At most one dialog opens per click, and the email dialog opens only when cs_url is
         * empty. Both empty cannot reach here, because setupServiceLayout attaches no listener in
         * that case.
         */
        private fun onServiceClick(csUrl: String, csEmail: String, view: View) {
            // A set cs_url opens in the web dialog the FAQ row uses.
            if (csUrl.isNotEmpty()) {
                FaqDialog().showFaqDialog(csUrl)
            }
            if (csUrl.isEmpty() && csEmail.isNotEmpty()) {
                val email = EmailDialog()
                email.showEmailDialog(csEmail)
            }
        }

        private fun onFaqClick(faqUrl: String, view: View) {
            val faqDialog = FaqDialog()
            faqDialog.showFaqDialog(faqUrl)
        }

        private fun onResumptionClick(view: View) {
            Stardust_SDK.chargeRecovery()
        }
    }

    /**
     * Each call inflates a fresh view and dialog, so config, UID and orientation are read anew on
     * every opening.
     */
    fun showMainDialog(floatWindow: FloatWindow?) {
        val builder = AlertDialog.Builder(
            ActivityTracker.getActivity(),
            android.R.style.Theme_Material_Light_Dialog_Alert
        )
        val h = ResourceHelper
        var layoutId = h.getLayoutId(
            ActivityTracker.getActivity()!!,
            "stardust_res_float_main_view_layout_p"
        )
        val deviceInfoHelper = DeviceInfoHelper
        // The same isLandscape flag later decides the window size, so layout and sizing follow one
        // orientation reading.
        if (deviceInfoHelper.isLandscape) {
            layoutId = h.getLayoutId(
                ActivityTracker.getActivity()!!,
                "stardust_res_float_main_view_layout_l"
            )
        }

        val view =
            LayoutInflater.from(ActivityTracker.getActivity())
                .inflate(
                    layoutId, null
                )
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.setView(view)

        val btnClose = view.findViewById<Button>(
            h.getViewId(ActivityTracker.getActivity()!!, "btn_float_main_close")
        )!!
        btnClose.setOnClickListener { onCloseClick(dialog, floatWindow, it) }

        val userId = view.findViewById<TextView>(
            h.getViewId(ActivityTracker.getActivity()!!, "tv_float_main_account_info_id")
        )!!
        // The shown UID is read once when the panel is built; the copy button reads it again at
        // click time.
        userId.text = "UID: ${SdkCore.loginState.getUid()}"

        val btnCopy = view.findViewById<Button>(
            h.getViewId(ActivityTracker.getActivity()!!, "btn_float_main_copy")
        )!!
        btnCopy.setOnClickListener { copyUidToClipboard(it) }

        val faqLayout = view.findViewById<RelativeLayout>(
            h.getViewId(
                ActivityTracker.getActivity()!!,
                "rel_float_main_faq_layout"
            )
        )!!

        val remoteConfigManager = RemoteConfigManager
        val faqUrl = remoteConfigManager.getConfig("faq_url")
        // The listener is attached either way; when faq_url is empty the row is gone and receives
        // no clicks.
        if (faqUrl.isEmpty()) {
            faqLayout.visibility = View.GONE
        }
        faqLayout.setOnClickListener { onFaqClick(faqUrl, it) }

        val delLayout = view.findViewById<RelativeLayout>(
            h.getViewId(
                ActivityTracker.getActivity()!!,
                "rel_float_main_del_layout"
            )
        )!!

        val userDeleteDisable = remoteConfigManager.getConfig("user_delete_disable")
        // Only the exact string "1" hides the delete row; any other value, empty included, keeps
        // it.
        if (userDeleteDisable == "1") {
            delLayout.visibility = View.GONE
        }
        delLayout.setOnClickListener { onDeleteClick(dialog, floatWindow, it) }

        val resumptionLayout = view.findViewById<RelativeLayout>(
            h.getViewId(
                ActivityTracker.getActivity()!!,
                "rel_float_main_resumption_layout"
            )
        )!!

        resumptionLayout.setOnClickListener { onResumptionClick(it) }

        setupBindLayout(view)

        val helpLayout = view.findViewById<RelativeLayout>(
            h.getViewId(
                ActivityTracker.getActivity()!!,
                "rel_float_main_help_layout"
            )
        )!!
        setupServiceLayout(helpLayout)

        val btnLogout = view.findViewById<Button>(
            h.getViewId(ActivityTracker.getActivity()!!, "btn_float_main_logout")
        )!!
        btnLogout.setOnClickListener { onLogoutClick(dialog, floatWindow, it) }

        dialog.show()
        dialog.setCanceledOnTouchOutside(false)

        val window = dialog.window
        if (window != null) {
            if (deviceInfoHelper.isLandscape) {
                // 横屏：dialog 宽度固定为 350dp，靠左垂直居中
                val targetWidth = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    350f,
                    ActivityTracker.getActivity()!!.resources.displayMetrics
                )
                window.setLayout(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.MATCH_PARENT
                )
                window.setBackgroundDrawableResource(android.R.color.transparent)
                val layoutParams = window.attributes
                layoutParams.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                layoutParams.x = 0
                // 350dp converted with the display density and truncated, e.g. 1050 px at density
                // 3.0, replacing the WRAP_CONTENT width set just above.
                layoutParams.width = targetWidth.toInt()
                window.attributes = layoutParams
            } else {
                // 竖屏：设置 dialog 宽高为屏幕宽度和高度
                val widthPx = WindowManager.LayoutParams.MATCH_PARENT
                val heightPx = WindowManager.LayoutParams.MATCH_PARENT
                window.setLayout(widthPx, heightPx)
                window.setGravity(Gravity.CENTER)
                window.setBackgroundDrawableResource(android.R.color.white)
            }
        }
    }

    /**
     * Drops union ids that have no bind option and hides the row when none remain. Otherwise it
     * keeps only the ids in the fixed list, in that list's order, and parses them. With union ids
     * guest, gg, fb, line: the filter leaves gg, fb, line, so the row stays visible, and the bind
     * dialog receives types for fb then gg. mapNotNull also drops any id whose parse returns null.
     */
    fun setupBindLayout(view: View) {
        val h = ResourceHelper
        val bindLayout = view.findViewById<RelativeLayout>(
            h.getViewId(
                ActivityTracker.getActivity()!!,
                "rel_float_main_bind_layout"
            )
        )!!

        val cfg = com.pridavo.sdk.business.SdkCore.appConfig

        val authMethods = cfg.getUnionIds().filter {
            when (it) {
                "guest" -> false
                "qoo" -> false
                "transfer" -> false
                "dmm" -> false
                else -> true
            }
        }

        if (authMethods.isEmpty()) {
            bindLayout.visibility = View.GONE
        } else {
            var supportedList =
                mutableListOf<String>(
                    "huawei",
                    "taptap",
                    "fb",
                    "gg",
                    "gp"
                )

            val userAuthMethods = supportedList.mapNotNull { authMethod ->
                if (authMethods.contains(authMethod)) {
                    ThirdPartyType.parse(authMethod)
                } else {
                    null
                }
            }

            bindLayout.setOnClickListener {
                onBindClick(
                    userAuthMethods,
                    it
                )
            }
        }
    }

    /**
     * Both values are read once here and captured by the listener, so an open panel keeps the
     * values it was built with.
     */
    fun setupServiceLayout(helpLayout: RelativeLayout) {
        val remoteConfigManager = RemoteConfigManager
        val csUrl = remoteConfigManager.getConfig("cs_url")
        val csEmail = remoteConfigManager.getConfig("cs_email")

        if (csUrl.isEmpty() && csEmail.isEmpty()) {
            helpLayout.visibility = View.GONE
        } else {
            helpLayout.setOnClickListener { onServiceClick(csUrl, csEmail, it) }
        }
    }

}
