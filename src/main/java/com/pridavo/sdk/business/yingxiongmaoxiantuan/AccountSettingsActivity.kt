/*
 * Runs an account settings screen inside a host activity taken from ActivityTracker, locking it to
 * portrait and wiring rows for logout, recovery, close and account deletion. onCreate must run
 * first, because it stores the finish callback and the host activity that every later step reads
 * through non-null assertions. Logout and the delete dialog's OK both call the SDK logout; on code
 * 1 they emit a "logout" event and close the screen, and other codes toast the returned message. A
 * separate bind dialog shows "gg" and "fb" rows that switch between link and unlink through the
 * SDK.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast
import com.pridavo.sdk.Stardust_ReceiverActivity
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.login1.ThirdPartyType
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.executor.Dispatcher
import io.github.aakira.napier.Napier
import com.pridavo.sdk.helper.ResourceHelper

internal class AccountSettingsActivity : Stardust_ReceiverActivity.InternalActivity() {

    /**
     * Host activity set in onCreate; it is null until then, and every view lookup, dialog and
     * toast dereferences it with !!.
     */
    var activity: Activity? = null
    /**
     * Finish action supplied by the receiver activity; finishActivity invokes it and does nothing
     * while it is null.
     */
    var finishCallback: (() -> Unit)? = null

    /**
     * Stores the finish action and the host before bindViews, which depends on both; this throws
     * if ActivityTracker has no current activity.
     */
    override fun onCreate(finish: () -> Unit) {
        finishCallback = finish
        activity = ActivityTracker.activity!!
        activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        activity!!.setContentView(ResourceHelper.getLayoutId(activity!!, "stardust_res_yingxiongmaoxiantuan_account_dialog"))
        bindViews()
    }

    /**
     * Each lookup by resource name is asserted non-null, so a layout missing any of these ids
     * throws here.
     */
    private fun bindViews() {
        // 转移
        val relAccountGetTransfer = activity!!.findViewById<RelativeLayout>(ResourceHelper.getViewId(activity!!, "rel_account_get_transfer"))!!
        // 找回
        val relAccountRecovery = activity!!.findViewById<RelativeLayout>(ResourceHelper.getViewId(activity!!, "rel_account_recovery"))!!
        // 删除
        val relAccountDel = activity!!.findViewById<RelativeLayout>(ResourceHelper.getViewId(activity!!, "rel_account_account_del"))!!
        // 退出登录
        val relAccountLogout = activity!!.findViewById<RelativeLayout>(ResourceHelper.getViewId(activity!!, "rel_account_logout"))!!

        // Handlers receive this instance so they act on its host activity and finish callback.
        relAccountLogout.setOnClickListener { onLogoutClick(this@AccountSettingsActivity, it) }

        val btnAccountClose = activity!!.findViewById<Button>(ResourceHelper.getViewId(activity!!, "btn_account_close"))!!
        btnAccountClose.setOnClickListener { onCloseClick(this@AccountSettingsActivity, it) }

        // Recovery is handed straight to the SDK; this screen handles no result from it.
        relAccountRecovery.setOnClickListener {
            Stardust_SDK.chargeRecovery()
        }

        // 隐藏转移
        relAccountGetTransfer.visibility = View.GONE

        // Deleting only opens the confirmation dialog; the SDK call happens on that dialog's OK
        // button.
        relAccountDel.setOnClickListener { onDeleteClick(this@AccountSettingsActivity, it) }

    }

    private fun onLogoutClick(
        activity: AccountSettingsActivity,
        view: View?
    ) {
        // Code 1 closes the screen and then broadcasts "logout"; any other code leaves the screen
        // open and toasts the message.
        Stardust_SDK.logout { code, message, data ->
            if (code == 1) {
                activity.finishActivity()
                SdkCore.emitEvent("logout",null)
            } else {
                // 处理错误
                Toast.makeText(activity.activity!!, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun onCloseClick(
        activity: AccountSettingsActivity,
        view: View?
    ) {
        activity.finishActivity()
    }

    /**
     * Links the provider by its enum name. The callback gets true only on code 1; on any other
     * code just the toast appears and the callback is never called.
     */
    private fun linkAccount(
        provider: ThirdPartyType,
        function: (Boolean) -> Unit
    ) {
        Stardust_SDK.link(provider.name) { code, message, data ->
            Napier.d {
                "bindThirdParty, type: ${provider.name}, isSuccess: ${code} }"
            }
            if (code == 1) {
                function(true)
            } else {
                // 处理错误
                Toast.makeText(activity!!, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Same pattern as linkAccount but for unlinking: the callback gets true only on code 1, and
     * failures only toast.
     */
    private fun unlinkAccount(
        provider: ThirdPartyType,
        function: (Boolean) -> Unit
    ) {
        Stardust_SDK.unlink(provider.name) { code, message, data ->
            Napier.d {
                "unBindThirdParty, type: ${provider.name}, isSuccess: ${code} }"
            }
            if (code == 1) {
                function(true)
            } else {
                // 处理错误
                Toast.makeText(activity!!, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Shared exit path for close, logout and deletion; control goes back through the callback
     * stored in onCreate.
     */
    private fun finishActivity() {
        finishCallback?.invoke()
    }

    /**
     * Builds a confirmation dialog whose OK runs the SDK logout with true as its first argument
     * and whose Cancel only dismisses it.
     */
    private fun showDeleteAccountDialog() {



        val alertDialog = AlertDialog.Builder(activity!!, android.R.style.Theme_Material_Light_Dialog_Alert).create()
        // Outside touches do not dismiss it; its buttons or a successful logout close it.
        alertDialog.setCanceledOnTouchOutside(false)
        val accountDeleteFlipTipId = ResourceHelper.getLayoutId(activity!!,"stardust_res_yingxiongmaoxiantuan_account_del_tip")


        // Inflated with a null parent because the AlertDialog hosts the view through setView
        // below.
        val dialog = LayoutInflater.from(activity!!).inflate(accountDeleteFlipTipId, null)

        // 绑定 btn_del_ok
        val btn_del_ok = dialog.findViewById<Button>(ResourceHelper.getViewId(activity!!, "btn_del_ok"))!!
        btn_del_ok.setOnClickListener {
            Stardust_SDK.logout(true) { code, message, data ->
                if (code == 1) {
                    // On code 1 the dialog is dismissed before the toast, the "logout" event and
                    // closing the screen; on failure it stays open with the message toasted.
                    alertDialog.dismiss()
                    Toast.makeText(activity!!, message, Toast.LENGTH_SHORT).show()
                    SdkCore.emitEvent("logout",null)
                    finishActivity()
                } else {
                    // 处理错误
                    Toast.makeText(activity!!, message, Toast.LENGTH_SHORT).show()
                }
            }
        }

        // 绑定 btn_del_cancel
        val btn_del_cancel = dialog.findViewById<Button>(ResourceHelper.getViewId(activity!!, "btn_del_cancel"))!!
        btn_del_cancel.setOnClickListener {
            alertDialog.dismiss()
            // 取消按钮点击事件
        }


        alertDialog.setView(dialog)
        // The finishing check runs on the calling thread, while show and the window changes are
        // posted to the main thread.
        if (!activity!!.isFinishing) {
            // Background and size are applied after show; window?. skips them if no window exists,
            // and WRAP_CONTENT on both axes sizes the dialog to its layout.
            Dispatcher.runOnMainThread {

                alertDialog!!.show()
                // 设置透明的背景
                alertDialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)


                alertDialog?.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            }
        }

    }

    /**
     * Builds the link dialog from the app's union ids and the SDK's linked list; that list is read
     * once, when the dialog is built.
     */
    private fun showBindDialog() {

        val alertDialog = AlertDialog.Builder(activity!!, android.R.style.Theme_Material_Light_Dialog_Alert).create()
        alertDialog.setCanceledOnTouchOutside(false)
        val accountBindFlipId = ResourceHelper.getLayoutId(activity!!,"stardust_res_yingxiongmaoxiantuan_account_bind_dialog")


        val dialog = LayoutInflater.from(activity!!).inflate(accountBindFlipId, null)


        // 获取 bindSet
        val bindSet = Stardust_SDK.getLinkedList()
        // 绑定 btn_bind_close
        val btn_bind_close = dialog.findViewById<Button>(ResourceHelper.getViewId(activity!!, "btn_bind_close"))!!
        btn_bind_close.setOnClickListener {
            alertDialog.dismiss()
        }

        // Only "gg" and "fb" are candidates, in that order. Each gets a row only if the app's union
        // ids contain it and parse returns non-null.
        val cv = SdkCore.appConfig.getUnionIds()
        val set = arrayOf("gg", "fb")
        // Row and button ids are formed from the string form of bindType, so with union ids
        // holding only "fb", only the fb row becomes visible.
        set.mapNotNull { if(cv.contains(it)) ThirdPartyType.parse(it) else null }.forEach { bindType ->
            dialog.findViewById<RelativeLayout>(ResourceHelper.getViewId(activity!!, "rel_bind_bind_view_$bindType"))!!.visibility = View.VISIBLE
            dialog.findViewById<Button>(ResourceHelper.getViewId(activity!!, "btn_bind_bind_state_$bindType"))!!.apply {
                // Each button keeps its own captured state, so rows toggle independently; it
                // starts true when the linked list holds the provider's name.
                var state = false
                if (bindSet.contains(bindType.name)) {
                    state = true
                    text = "Unbind"
                } else {
                    text = "Bind"
                }
                setOnClickListener {
                    // A click unlinks when state is true and links otherwise; state and label
                    // change only on a successful result, so a failed call leaves the row as it
                    // was.
                    if (state) {
                        unlinkAccount(bindType){isSuccess ->
                            if(isSuccess){
                                state = false
                                text = "Bind"
                            }
                        }
                    } else {
                        linkAccount(bindType){isSuccess ->
                            if(isSuccess){
                                state = true
                                text = "UnBind"
                            }
                        }
                    }
                }
            }
        }

        alertDialog.setView(dialog)
        if (!activity!!.isFinishing) {
            Dispatcher.runOnMainThread {

                alertDialog!!.show()
                // 设置透明的背景
                alertDialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)


                alertDialog?.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    /**
     * Opens the confirmation dialog, built from this instance's host activity.
     */
    private fun onDeleteClick(
        activity: AccountSettingsActivity,
        view: View?
    ) {
        showDeleteAccountDialog()
    }
}
