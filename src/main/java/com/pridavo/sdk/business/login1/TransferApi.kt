/*
 * Drives account transfer through the /sdk/user3/transfer_* endpoints. A transfer id and password
 * are checked for a one-time token with role details, the user confirms the role through a
 * WebBridge, and the token is then traded for a custom token that completes a UI login. Other
 * calls fetch or store transfer data for the signed-in session. Login-side calls answer through
 * callbacks, while get, save and load post their results to GlobalEventHub under their EventType.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.Stardust_DataTransferInfo
import com.pridavo.sdk.Stardust_TransferInfoOptions
import com.pridavo.sdk.business.ApiRequest
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.BusinessHelper
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.LocalizedException
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.SessionHelper
import com.pridavo.sdk.business.WebBridge
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.util.getLong
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getString

object TransferApi {
    /**
     * Sent as dmm_id on the check, login and get requests; when it is null, the null value still
     * goes into the request map.
     */
    @Volatile
    var dmmId: String? = null

    /**
     * Runs the UI login. finish receives either a map holding custom_token or an error, and it
     * gets a LoginCancel LocalizedException when the user backs out at either step.
     */
    fun loginByUi(bridge: WebBridge?, finish: (Map<String, String>?, Throwable?) -> Unit) {
        // A null or offline bridge fails at once with a plain exception, without setting a
        // listener.
        if (bridge == null || !bridge.isOnline) {
            finish(null, Exception("ui not support"))
            return
        }
        // A null info from the listener is read as cancellation; a real one is handed to the main
        // thread before the role check.
        bridge.setListener { info ->
            if (info == null) {
                finish(null, LocalizedException(ResultCode.LoginCancel))
            } else {
                Dispatcher.runOnMainThread { loginWithAccount(bridge, info, finish) }
            }
        }
    }

    /**
     * Asks the user to confirm the role found by the check, showing null role fields as empty
     * strings. It then trades the token for a custom token while a progress dialog is shown.
     */
    private fun loginWithAccount(bridge: WebBridge, info: CheckData, finish: (Map<String, String>?, Throwable?) -> Unit) {
        bridge.checkRole(info.roleId ?: "", info.roleName ?: "") { confirmed ->
            if (!confirmed) {
                finish(null, LocalizedException(ResultCode.LoginCancel))
            } else {
                BusinessHelper.showDialog()
                // The dialog is dismissed on the main thread before finish runs, on success and on
                // error alike. loginTransfer passes a non-empty custom token whenever its error is
                // null, which the !! below depends on.
                loginTransfer(info.token) { error, customToken ->
                    BusinessHelper.dismissDialogOnMain()
                    if (error != null) finish(null, error)
                    else finish(mapOf("custom_token" to customToken!!), null)
                }
            }
        }
    }

    /**
     * Result of transfer_check: the token that loginTransfer needs, plus role fields that the
     * server may leave out.
     */
    data class CheckData(val token: String, val roleId: String?, val roleName: String?)

    /**
     * Checks a transfer id and password with the server. ret 2 and ret 3 become exceptions
     * carrying the localized texts for a bad account or password and for an already linked
     * account. Any other ret goes on to read content, which needs a non-empty token, while the
     * role fields may be null. Every failure, including a missing response or JSON, reaches fn as
     * (error, null).
     */
    fun checkTransfer(id: String, pwd: String, fn: (Throwable?, CheckData?) -> Unit) {
        ApiRequest.requestRedirect("/sdk/user3/transfer_check", SessionHelper.getHttpClient(), HttpRequest("POST", "", 1), mapOf(
                "transfer_id" to id,
                "transfer_pwd" to pwd,
                "dmm_id" to dmmId
        ), 3) { error, response, _ ->
            try {
                if (error != null) throw Exception(error.msg)
                val ret = response!!.toJsonObject()!!.getLong("ret")
                if (ret == 2L) throw Exception(AppConfigLoader.getLocalizedText(ResultCode.LoginFailAccountNotExistOrPwdError))
                if (ret == 3L) throw Exception(AppConfigLoader.getLocalizedText(ResultCode.LinkAlready))
                val content = response.toJsonObject()!!.getObject("content") ?: throw Exception("transfer_check content empty")
                val token = content.getString("token")
                val roleName = content.getString("role_name")
                val roleId = content.getString("role_id")
                if (token.isNullOrEmpty()) throw Exception("transfer_check content invalid")
                fn(null, CheckData(token, roleId, roleName))
            } catch (e: Throwable) {
                fn(e, null)
            }
        }
    }

    /**
     * Trades a checked token for a custom token in the same way as checkTransfer, with ret 4 as
     * one more failure, mapped to the Unknown text. fn gets (null, customToken) only when
     * custom_token is non-empty.
     */
    fun loginTransfer(token: String, fn: (Throwable?, String?) -> Unit) {
        ApiRequest.requestRedirect("/sdk/user3/transfer_login", SessionHelper.getHttpClient(), HttpRequest("POST", "", 1), mapOf(
                "token" to token,
                "dmm_id" to dmmId
        ), 3) { error, response, _ ->
            try {
                if (error != null) throw Exception(error.msg)
                val ret = response!!.toJsonObject()!!.getLong("ret")
                if (ret == 2L) throw Exception(AppConfigLoader.getLocalizedText(ResultCode.LoginFailAccountNotExistOrPwdError))
                if (ret == 3L) throw Exception(AppConfigLoader.getLocalizedText(ResultCode.LinkAlready))
                if (ret == 4L) throw Exception(AppConfigLoader.getLocalizedText(ResultCode.Unknown))
                val content = response.toJsonObject()!!.getObject("content") ?: throw Exception("transfer_login content empty")
                val customToken = content.getString("custom_token")
                if (customToken.isNullOrEmpty()) throw Exception("transfer_login content invalid")
                fn(null, customToken)
            } catch (e: Throwable) {
                fn(e, null)
            }
        }
    }

    /**
     * Asks for the session's transfer data and splits it with parseServerList into a pair of its
     * first two entries. A request error, missing content or empty data each give fn(null), and
     * the last two are also reported. Each of these results is delivered through runOnMainThread.
     */
    fun fetchToken(fn: (Pair<String, String>?) -> Unit) {
        ApiRequest.requestRedirect("/sdk/user3/transfer_token", SessionHelper.getHttpClient(), HttpRequest("POST", "", 1), emptyMap(), 3) { error, response, _ ->
            if (error != null) {
                Dispatcher.runOnMainThread { fn(null) }
                return@requestRedirect
            }
            val content = response!!.toJsonObject()!!.getObject("content")
            if (content == null) {
                ErrorReporter.reportException(Exception("transfer_token content null"))
                Dispatcher.runOnMainThread { fn(null) }
                return@requestRedirect
            }
            val data = content.getString("data")
            if (data.isNullOrEmpty()) {
                ErrorReporter.reportException(Exception("transfer_token content invalid"))
                Dispatcher.runOnMainThread { fn(null) }
                return@requestRedirect
            }
            val servers = ApiRequest.parseServerList(data)
            val domain = servers[0]
            val serverList = servers[1]
            Dispatcher.runOnMainThread { fn(Pair(domain, serverList)) }
        }
    }

    /**
     * Looks up transfer data for the given role, sending the session token and force as 1 or 0.
     * The outcome is posted on TransferGet: 1 with Success and a Stardust_DataTransferInfo built
     * from the first two parsed entries, or 0 with Fail. Only content faults are reported, not
     * request errors.
     */
    fun getTransferInfo(options: Stardust_TransferInfoOptions) {
        ApiRequest.requestRedirect("/sdk/user3/transfer_get", SessionHelper.getHttpClient(), HttpRequest("POST", "", 1), mapOf(
                "token" to SdkCore.loginState.token.value,
                "role_name" to options.roleName,
                "role_id" to options.roleId,
                "force" to if (options.force) 1 else 0,
                "dmm_id" to dmmId
        ), 7) { error, response, _ ->
            if (error != null) {
                GlobalEventHub.postCallback(EventType.TransferGet.ordinal, 0, ResultCode.Fail.ordinal)
                return@requestRedirect
            }
            val content = response!!.toJsonObject()!!.getObject("content")
            if (content == null) {
                ErrorReporter.reportException(Exception("transfer_get content null"))
                GlobalEventHub.postCallback(EventType.TransferGet.ordinal, 0, ResultCode.Fail.ordinal)
                return@requestRedirect
            }
            val data = content.getString("data")
            if (data.isNullOrEmpty()) {
                ErrorReporter.reportException(Exception("transfer_get content invalid"))
                GlobalEventHub.postCallback(EventType.TransferGet.ordinal, 0, ResultCode.Fail.ordinal)
                return@requestRedirect
            }
            val servers = ApiRequest.parseServerList(data)
            val info = Stardust_DataTransferInfo(servers[0], servers[1])
            GlobalEventHub.postCallback(EventType.TransferGet.ordinal, 1, ResultCode.Success.ordinal, info)
        }
    }

    /**
     * Stores the game's transfer data on the server under the signed-in account. The result goes
     * out on TransferSave: 1 with Success, or 0 with Fail on a request error (ret 0 included).
     */
    fun saveTransfer(data: String) {
        ApiRequest.requestRedirect("/sdk/user3/transfer_save", SessionHelper.getHttpClient(), HttpRequest("POST", "", 1), mapOf(
                "data" to data
        ), 7) { error, _, _ ->
            if (error != null) {
                // Only the error decides the outcome; the response body is never read here.
                GlobalEventHub.postCallback(EventType.TransferSave.ordinal, 0, ResultCode.Fail.ordinal)
                return@requestRedirect
            }
            GlobalEventHub.postCallback(EventType.TransferSave.ordinal, 1, ResultCode.Success.ordinal)
        }
    }

    /**
     * Reads back the data last saved for the signed-in account. The result goes out on
     * TransferLoad with content["data"] (null when nothing is stored), or 0 with Fail.
     */
    fun loadTransfer() {
        ApiRequest.requestRedirect("/sdk/user3/transfer_load", SessionHelper.getHttpClient(), HttpRequest("POST", "", 1), emptyMap(), 7) { error, response, _ ->
            if (error != null) {
                GlobalEventHub.postCallback(EventType.TransferLoad.ordinal, 0, ResultCode.Fail.ordinal)
                return@requestRedirect
            }
            // A request error is posted as Fail without a report; only missing content is
            // reported.
            val content = response!!.toJsonObject()!!.getObject("content")
            if (content == null) {
                ErrorReporter.reportException(Exception("transfer_load content null"))
                GlobalEventHub.postCallback(EventType.TransferLoad.ordinal, 0, ResultCode.Fail.ordinal)
                return@requestRedirect
            }
            GlobalEventHub.postCallback(EventType.TransferLoad.ordinal, 1, ResultCode.Success.ordinal, content.getString("data"))
        }
    }
}
