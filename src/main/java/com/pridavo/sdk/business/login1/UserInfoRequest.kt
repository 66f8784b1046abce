/*
 * Fetches the user's info after a SIM region check and delivers a RegionInfo, or null, on the
 * caller's eventIndex. requestUserInfo runs the check, posts /sdk/user/info and parses the reply,
 * and applyUserInfo then runs on the main thread. That step stores the token, shows any notice and
 * login popup, and sends the result. When the response's "data" check fails, nothing is sent and
 * the process exits after three seconds.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.ApiRequest
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.BusinessHelper
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.init.PopupManager
import com.pridavo.sdk.business.init.RemoteConfigManager
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.NamedException
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.logger.ClassLogger
import com.pridavo.sdk.common.util.exitProcess
import com.pridavo.sdk.common.util.getLongOr
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getString
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class UserInfoRequest {

    data class Data(
        val api_region: String,
        val country: String,
        val token: String,
        val notice: String?,
        val title: String?,
        val is_force_notice: Boolean
    )

    fun requestUserInfo(uid: String, params: Map<String, Any?>, flag: Int, eventIndex: Int) {
        if (SdkCore.isHostEmpty()) {
            GlobalEventHub.sendAsync(eventIndex, null)
            return
        }
        logger.info(buildValue = { "request start,uid=$uid" })
        /**
         * Everything after this runs inside the SIM-check callback, so the request is built only
         * once simFlag is known.
         */
        SimRegionCheck.queryChinaSim { simFlag ->
            logger.info(buildValue = { "getSimFlag=$simFlag" })
            val request = HttpRequest("POST", SdkCore.buildUrl("/sdk/user/info"), flag)
            val requestParams = mutableMapOf<String, Any?>("flag" to simFlag)
            // Caller params are added after "flag", so a "flag" key in params replaces simFlag.
            requestParams.putAll(params)
            ApiRequest.request(request, requestParams, 7, true) { error, result, reqParams ->
                if (error != null) {
                    GlobalEventHub.sendAsync(eventIndex, null)
                } else {
                    val json = result!!.toJsonObject()!!
                    val content = json.getObject("content")
                    if (content == null) {
                        ErrorReporter.reportException(NamedException("requestUserInfo_fail", "content empty"))
                        GlobalEventHub.sendAsync(eventIndex, null)
                        return@request
                    }
                    // When "content" has no "data" string, the status check is skipped entirely.
                    val data = content.getString("data")
                    if (data != null) {
                        val serverList = ApiRequest.parseServerList(data)
                        val time = reqParams["time"].toString()
                        logger.info(buildValue = { "handle,content[data]=$serverList" })
                        // Passes only when the first element equals the "time" value from the sent
                        // params and the second is "1" or absent. With time 42, ["42","1"] and
                        // ["42"] pass, while ["42","0"] or ["7","1"] fail.
                        if (serverList.getOrNull(0) == time && (if (1 < serverList.size) serverList[1] else "1") == "1") {
                            // ok
                        } else {
                            ErrorReporter.reportException(NamedException("userInfoHandleContent_fail", "data[status]!=1"))
                            logger.warn(buildValue = { "exit" })
                            // On failure the observer never receives an event; the process exit is
                            // scheduled after three seconds.
                            Dispatcher.scheduleDelayed(3.0.toDuration(DurationUnit.SECONDS), ::exitProcess)
                            return@request
                        }
                    }
                    logger.info(buildValue = { "handle,content=$content" })
                    val region = content.getString("api_region") ?: ""
                    val countryVal = content.getString("country") ?: ""
                    val tkn = content.getString("token") ?: ""
                    val notice = content.getString("notice")
                    // The title defaults to "", but notice stays null when absent, and
                    // applyUserInfo checks it for that.
                    val noticeTitle = content.getString("notice_title") ?: ""
                    // Only a value of exactly 1 forces the notice; a missing key reads as 0 and
                    // gives false.
                    val forceNotice = (content.getLongOr("is_force_notice", 0L) == 1L)
                    val userInfoData = Data(region, countryVal, tkn, notice, noticeTitle, forceNotice)
                    // UI work in applyUserInfo (dialog, popup) is moved to the main thread.
                    Dispatcher.runOnMainThread {
                        applyUserInfo(uid, userInfoData, eventIndex)
                    }
                }
            }
            // This runs right after the request is issued, without waiting for the response, so
            // "server_opening" is processed whatever the outcome.
            val serverOpening = RemoteConfigManager.getConfig("server_opening")
            if (serverOpening.isNotEmpty()) {
                BusinessHelper.processJsonAsync(serverOpening)
            }
        }
    }

    /**
     * A uid that no longer matches the login state means the account changed while the request was
     * running, so the result is dropped and null is sent. Otherwise an empty token leaves the
     * stored token as it is, an empty or null notice shows no dialog, and the login popup appears
     * only when the "login_popup" config is "1".
     */
    fun applyUserInfo(uid: String, data: Data, eventIndex: Int) {
        val holder = SdkCore.loginState
        if (holder.isDifferentUid(uid)) {
            ErrorReporter.reportException(NamedException("userInfoChanged"))
            GlobalEventHub.sendAsync(eventIndex, null)
        } else {
            if (data.token.isNotEmpty()) {
                holder.setToken(data.token)
            }
            val noticeText = data.notice
            if (noticeText != null && noticeText.isNotEmpty()) {
                AppConfigLoader.showDialogAsync(data.title, noticeText, data.is_force_notice)
            }
            if (RemoteConfigManager.getConfig("login_popup") == "1") {
                Stardust_SDK.pushEvent("popup", mapOf("type" to "login"))
                PopupManager.show(PopupManager.PopupType.LOGIN) {
                    BusinessHelper.processImageUrl(it.imageUrl, it.linkUrl, PopupManager.PopupType.LOGIN)
                }
            }
            // The region and country may be "" when the response lacked them.
            GlobalEventHub.sendAsync(eventIndex, RegionInfo(data.api_region, data.country), true)
        }
    }

    companion object {
        private val logger = ClassLogger<UserInfoRequest>()
    }
}
