/*
 * Supplies the default LoginHost behaviour. Most hooks are no-ops or fixed answers, runWithStatus
 * defers to SimRegionCheck, and checkLoginTypes shows a native login dialog unless the business
 * bridge takes the request. The dialog picks its resource variants by language, shows a button for
 * each configured type that has a view, and requires the agreement checkbox before a login choice
 * is accepted. A login button reports fn(type, false) and cancel reports fn(null, true), and
 * either one closes the dialog. The agreement and privacy texts open their links in an external
 * viewer.
 */
package com.pridavo.sdk.business.login1

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.StardustInstances
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.SystemInfo
import io.github.aakira.napier.Napier
import com.pridavo.sdk.helper.ResourceHelper

/**
 * These defaults do nothing or return fixed answers: no session key, always enabled, and access
 * always granted.
 */
open class DefaultLoginHost : LoginHost {

    override fun startSession(data: LoginData): SessionWrapper {
        // The data is only wrapped, and nothing is stored or bound here.
        return SessionWrapper(data)
    }

    override fun bindUid(uid: String, region: String?) {
    }

    override fun reset() {
    }

    override fun handleLogin(data: LoginData, type: ThirdPartyType) {
    }

    override fun showMessage(s: String) {
    }

    override fun getSessionKey(): String? {
        return null
    }

    override fun isEnabled(): Boolean {
        return true
    }

    /**
     * force is ignored, and fn runs at once on the calling thread with true.
     */
    override fun confirmAccess(force: Boolean, fn: (Boolean) -> Unit) {

       fn(true)
    }

    override fun runWithStatus(fn: (Int) -> Unit) {
        // The callback receives whatever status SimRegionCheck.queryChinaSim reports.
        SimRegionCheck.queryChinaSim(fn)
    }

    override fun checkLoginTypes(types: List<ThirdPartyType>, fn: (ThirdPartyType?, Boolean) -> Unit) {
        Napier.d { describeButtonTypes(types) }

        val webBridge = StardustInstances.getBusiness()
        // If the business bridge accepts the request, it takes over and no native dialog is shown.
        // A null bridge falls through to the dialog.
        if (webBridge?.requestSubscription(types, fn) == true) {
            return
        }

        /**
         * 显示登录弹窗界面
         */
        val activity = ActivityTracker.getActivity()!!
        // Every view lookup below uses the activity current at that moment. A null activity, or a
        // resource name missing from the layout, throws through the non-null assertions.
        val dialog = Dialog(activity)
        val inflater = LayoutInflater.from(ActivityTracker.getActivity()!!)
        val id = ResourceHelper.getLayoutId(ActivityTracker.getActivity()!!, "stardust_res_login_dialog")
        val view = inflater.inflate(id, null)
        val languageNge= SystemInfo.language
        val language:String
        // Any language string containing "ja" selects the Japanese resource variants, e.g.
        // "stardust_res_login_cb_ja". Every other language uses the "_def" variants.
        language = if (languageNge.contains("ja")){
            "ja"
        }else
            "def"
        // Only the agreement block for the chosen language is made visible. The other language's
        // block keeps whatever visibility the layout gives it.
        view.findViewById<RelativeLayout>(
            ResourceHelper.getViewId(ActivityTracker.getActivity()!!, "stardust_res_login_agree_${language}")
        )!!
            .visibility = View.VISIBLE
        val buttonCancel = view.findViewById<Button>(
            ResourceHelper.getViewId(ActivityTracker.getActivity()!!, "stardust_res_login_button_cancel")
        )!!

        // 检查是否已经登录成功过

        if(SdkCore.loginState.hasUid()){
            // Cancel is offered only to a user who is already logged in. Clicking it reports
            // fn(null, true).
            buttonCancel.visibility = View.VISIBLE
        }else{
            buttonCancel.visibility = View.GONE
        }
            // The listener is attached even when the button is hidden. It only fires for a
            // logged-in user, who is the only one shown the button.
            buttonCancel.setOnClickListener { onConfirmClicked(fn, dialog, it) }
        val cb = view.findViewById<CheckBox>(
            ResourceHelper.getViewId(ActivityTracker.getActivity()!!, "stardust_res_login_cb_${language}")
        )!!

        // 查看用户协议
        val textAgreement = view.findViewById<TextView>(
            ResourceHelper.getViewId(ActivityTracker.getActivity()!!, "stardust_res_login_text_agreement_${language}")
        )!!
        val textPrivacy = view.findViewById<TextView>(
            ResourceHelper.getViewId(ActivityTracker.getActivity()!!, "stardust_res_login_text_privacy_${language}")
        )!!

        // Only the chosen language's texts get link handlers.
        textAgreement.setOnClickListener(::openUserAgreement)
        textPrivacy.setOnClickListener(::openPrivacyPolicy)

        // Button ids come from the enum's string form, e.g. gg gives
        // "stardust_res_login_button_gg". A type with no matching view in the layout is skipped.
        for (t in types) {
            val button =
                view.findViewById<View>(
                    ResourceHelper.getViewId(ActivityTracker.getActivity()!!, "stardust_res_login_button_$t")
                ) ?: continue
            button.visibility = View.VISIBLE
            // fb and gg are styled through the button's own background, while huawei sets the
            // image on a separate ImageView inside it.
            when (t) {
                ThirdPartyType.fb -> {
                    button.setBackgroundResource(
                        ResourceHelper.getDrawableId(ActivityTracker.getActivity()!!, "stardust_res_login_btn_fb")
                    )
                }
                ThirdPartyType.gg -> {
                    button.setBackgroundResource(
                        ResourceHelper.getDrawableId(ActivityTracker.getActivity()!!, "stardust_res_login_btn_gg")
                    )
                }
                ThirdPartyType.huawei -> {
                    val image = view.findViewById<ImageView>(
                        ResourceHelper.getViewId(ActivityTracker.getActivity()!!, "stardust_res_login_button_huawei_res")
                    )!!
                    image.setImageResource(ResourceHelper.getDrawableId(ActivityTracker.getActivity()!!, "stardust_res_login_btn_huawei"))
                }
                // guest keeps the background defined in the layout.
                ThirdPartyType.guest -> {}
                else -> {
                    // This button was already made visible above, but continue skips the click
                    // listener, so tapping it does nothing.
                    Napier.w { describeType(t) }
                    continue
                }
            }

            // The checkbox is read when the button is clicked, not when the listener is set, so
            // ticking it after the dialog opens is honoured.
            button.setOnClickListener { onLoginButtonClicked(cb, fn, t, dialog, it) }
        }

        // layoutParams is read only after setContentView attaches the view. A view inflated with a
        // null root has no params before that.
        dialog.setContentView(view)


        /* 设置dialog大小 */
        val layoutParams = view.layoutParams
        /* 宽度占手机屏幕宽 */
        layoutParams.width = ActivityTracker.getActivity()!!
            .getResources().displayMetrics.widthPixels
        // Only the width is changed, to the full screen width. The height stays as the layout
        // defines it.
        view.setLayoutParams(layoutParams)

        /* 设置dialog显示位置  居中 */
        dialog.window?.setGravity(Gravity.CENTER)

        // The transparent background and zero dim are applied after show, through the dialog's
        // window.
        dialog.show()

        /* 设置dialog显示背景  透明 */
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        /* 设置dialog背景灰度 */
        dialog.window?.setDimAmount(0.0f)

        // With both disabled, the dialog closes only through cancel or an accepted login button.
        dialog.setCanceledOnTouchOutside(false) // 不允许点击外部区域关闭
        dialog.setCancelable(false) // 不允许点击后退按钮关闭

      }

    // 打开用户协议链接
    private fun openUserAgreement(view: View) {

        // The link is whatever Stardust_SDK.getUserURL returns. The view argument is not used.
        val uri = Uri.parse(Stardust_SDK.getUserURL())
        val intent = Intent(Intent.ACTION_VIEW, uri)

        // A failure to launch a viewer for the link is swallowed. With no current activity,
        // nothing opens.
        try {

            val activity = ActivityTracker.getActivity()


            activity?.startActivity(intent)

        } catch (_: Throwable) {
        }

    }

    // 打开隐私协议链接
    private fun openPrivacyPolicy(view: View) {

        // This works like openUserAgreement but opens the privacy URL, and launch failures are
        // swallowed the same way.
        val uri = Uri.parse(Stardust_SDK.getPrivacyURL())
        val intent = Intent(Intent.ACTION_VIEW, uri)

        try {

            val activity = ActivityTracker.getActivity()


            activity?.startActivity(intent)


        } catch (_: Throwable) {
        }

    }

    companion object {
        private fun describeButtonTypes(list: List<*>): String {
            return "showLoginButtonListDialog, type - $list"
        }

        private fun describeType(type: ThirdPartyType): String {
            return "showLoginButtonsDialog type not support set background type=$type"

        }

        private fun onConfirmClicked(
            fn: (ThirdPartyType?, Boolean) -> Unit, dialog: Dialog, it: View?
        ): Unit {
            // Cancel is reported before the dialog is dismissed.
            fn(null, true)
            dialog.dismiss()
        }

        private fun onLoginButtonClicked(
            cb: CheckBox, fn: (ThirdPartyType?, Boolean) -> Unit,
            t: ThirdPartyType, dialog: Dialog, it: View?
        ) {
            // Login is refused until the agreement checkbox is ticked. The toast joins tips, user
            // agreement and privacy texts, and the dialog stays open.
            if (!cb.isChecked) {
                // getStringOrNull may return null, and Kotlin string concatenation then inserts
                // the text "null" for that part.
                val s = ResourceHelper.getStringOrNull(ActivityTracker.getActivity()!!, "stardust_res_text_ui_login_confirm_tips") +
                        " " +
                        ResourceHelper.getStringOrNull(ActivityTracker.getActivity()!!, "stardust_res_text_ui_login_checkbox_user_agreement") +
                        "&" +
                        ResourceHelper.getStringOrNull(ActivityTracker.getActivity()!!, "stardust_res_text_ui_login_checkbox_privacy_agreement")
                Toast.makeText(
                    ActivityTracker.getActivity()!!,
                    s,
                    Toast.LENGTH_SHORT
                ).show()

                return
            }
            // false marks a real login choice, as opposed to cancel's true.
            fn(t, false)
                // The dialog closes only after fn has handled the choice.
                dialog.dismiss()

        }
    }
}
