/*
 * Opens a URL page: DialogHandler.openPage gets the first chance, and a NoticeDialog with an empty
 * message that carries the URL action is the fallback.
 */
@file:JvmName("DialogLauncher")

package com.pridavo.sdk.business

import com.pridavo.sdk.business.yingxiongmaoxiantuan.DialogHandler
import com.pridavo.sdk.helper.dialog.NoticeDialog

fun showUrlDialog(cancelable: Boolean, url: String, options: Any? = null) {
    if (DialogHandler.openPage(cancelable, url, options)) {
        return
    }
    NoticeDialog(null, "", cancelable).withAction(url, options).show()
}
