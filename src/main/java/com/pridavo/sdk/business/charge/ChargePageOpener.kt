/*
 * Sends a payment page URL down one of two paths by channel: the SDK's own channel shows it
 * in-app, and every other channel hands it to the authorization activity. The opener keeps no
 * state between calls.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.appauth.Stardust_AuthorizationActivity
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.SdkConfig

/**
 * Opens an order's payment page. On the SDK's own channel the page shows in ApkSelfDialog's web
 * view; any other channel opens it in a custom tab through Stardust_AuthorizationActivity. Both
 * answer the Charge call when the page returns through the "ty" host with its "ret" parameter.
 */
class ChargePageOpener {
    fun open(url: String) {
        if (SdkCore.appConfig.channel == SdkConfig.CHANNEL) {
            ApkSelfDialog().show(url)
        } else {
            Stardust_AuthorizationActivity.handle(url)
        }
    }
}
