/*
 * Abstract base for login handlers: subclasses supply the current account, login, account
 * switching and logout, while doRequestUserInfo links a user-info request to a single event-bus
 * observer. The observer's index is passed as eventIndex, so whatever the request later posts to
 * that index reaches the handler below.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.NameHash
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.logger.ClassLogger

abstract class BaseLoginHandler {

    abstract val statusHolder: LoginManager

    abstract fun currentUser(): LoginAccount?

    abstract fun switchAccount(type: ThirdPartyType?)

    abstract fun startLogin(type: ThirdPartyType?, isSwitchAccount: Boolean)

    abstract fun loginWithUser(user: LoginAccount, isSwitchAccount: Boolean)

    abstract fun onAlreadyLoggedIn(isSwitchAccount: Boolean)

    abstract fun logout(needClearToken: Boolean, callback: (Boolean) -> Unit)

    val logger = ClassLogger(this::class)

    fun doRequestUserInfo(uid: String, loginData: LoginAccount? = null, debugListener: NameHash? = null) {
        // The handler receives null when the request fails or is skipped, and a RegionInfo when
        // applyUserInfo succeeds.
        val eventIndex = GlobalEventHub.bus.observeTimes(1) { _: Int, callbackData: Any?, _: EventHandlerContext ->
            if (callbackData == null) return@observeTimes
            // Only accounts whose region is not yet set take over the region info from the response
            if (loginData != null && !loginData.regionInfo.hasRegion()) {
                // The cast relies on every non-null payload for this index being a RegionInfo; an
                // account whose region is already set keeps it and loginState is left unchanged.
                loginData.setRegionInfo(callbackData as RegionInfo)
                SdkCore.loginState.applyInfo(callbackData)
            }
        }
        UserInfoRequest().requestUserInfo(uid, mapOf("data" to debugListener), Int.MAX_VALUE, eventIndex)
    }
}
