/*
 * Supplies login attributes by delegating to the UI login flow with DialogHandler; cancelling does
 * nothing.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.yingxiongmaoxiantuan.DialogHandler

class DefaultConfigLoader : LoginLoader {
    override fun loadAttributes(finish: (Map<String, String>?, e: Throwable?) -> Unit) {
        TransferApi.loginByUi(DialogHandler, finish)
    }

    override fun cancel() {

    }
}
