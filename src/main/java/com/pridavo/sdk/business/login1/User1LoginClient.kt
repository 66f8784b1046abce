/*
 * Runs the account flows against the server: login by type, token fetch, and linking or unlinking
 * a login type, along with a stored session record. Login and token requests report through
 * GlobalEventHub under the caller's msgType, posting either a parsed LoginData or null. Link and
 * unlink answer a callback on the main thread. Among the response handlers, only the token fetch
 * saves the session. The companion SessionStore keeps the session in MmkvStore as "token,uid" and
 * also updates LoginFacade when it saves or clears. requestToken reads that stored session to
 * choose a regional subdomain and to supply the token it sends.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.ApiRequest
import com.pridavo.sdk.business.BusinessHelper
import com.pridavo.sdk.business.CacheKeys
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.SessionHelper
import com.pridavo.sdk.business.StorageAccess
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.NamedException
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.HttpResult
import com.pridavo.sdk.common.storage.MmkvStore
import com.pridavo.sdk.common.util.getLong
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getString
import com.pridavo.sdk.common.util.toStardustException

class User1LoginClient {

    /**
     * type is written into the copied params, so it overrides any "type" key the caller passed.
     * Both branches end in handleLoginResult with tokenFlow false; they differ only in which
     * handler they name.
     */
    fun requestLogin(type: String, params: Map<String, String>, timeoutMs: Int, msgType: Int) {
        val parameters = params.toMutableMap()
        parameters["type"] = type
        if (type == "token") {
            ApiRequest.requestRedirect("/sdk/user1/login", SessionHelper.getHttpClient(), HttpRequest("POST", "", timeoutMs), parameters, 3) { error, result, _ -> onTokenLoginResponse(msgType, error, result) }
        } else {
            ApiRequest.requestRedirect("/sdk/user1/login", SessionHelper.getHttpClient(), HttpRequest("POST", "", timeoutMs), parameters, 3) { error, result, _ -> onLoginResponse(msgType, error, result) }
        }
    }

    /**
     * A guest login sends no credentials of its own; the server knows the device by the common
     * parameters (did, os, package).
     */
    fun guestLogin(timeoutMs: Int, msgType: Int) {
        // With an empty map, the only request parameter this adds is type=guest.
        requestLogin("guest", emptyMap(), timeoutMs, msgType)
    }

    fun requestToken(timeoutMs: Int, msgType: Int) {
        val session = getSession()
        var region: String? = null
        // The region comes from parsing the stored uid. With no stored session, or a uid without a
        // region, null is passed to buildSubdomainUrl.
        val ls = if (session != null) LoginSession.codec.parseUid(session.second) else null
        if (ls != null && ls.hasRegion()) {
            region = ls.region
        }
        val url = SdkCore.buildSubdomainUrl(region, "/sdk/user1/token")
        // When no session is stored, the token value in the parameter map is null.
        ApiRequest.request(HttpRequest("POST", url, timeoutMs), mapOf("token" to (session?.first)), 3) { error, result, _ -> onTokenFetchResponse(msgType, error, result) }
    }

    fun requestLink(type: String, params: Map<String, String>, fn: (Int, LoginData?) -> Unit) {
        val parameters = params.toMutableMap()
        parameters["type"] = type
        ApiRequest.requestRedirect("/sdk/user1/link", SessionHelper.getHttpClient(), HttpRequest("POST", "", 1), parameters, 7) { error, result, _ -> onLinkResponse(fn, error, result) }
    }

    fun requestUnlink(type: String, fn: (Boolean, String?) -> Unit) {
        ApiRequest.requestRedirect("/sdk/user1/unlink", SessionHelper.getHttpClient(), HttpRequest("POST", "", 1), mapOf("type" to type), 7) { error, result, _ -> onUnlinkResponse(fn, error, result) }
    }

    protected fun onTokenFetchResponse(msgType: Int, error: HttpError?, result: HttpResult?) {
        handleLoginResult(error, result, true, msgType)
    }

    protected fun onTokenLoginResponse(msgType: Int, error: HttpError?, result: HttpResult?) {
        handleLoginResult(error, result, false, msgType)
    }

    protected fun onLoginResponse(msgType: Int, error: HttpError?, result: HttpResult?) {
        handleLoginResult(error, result, false, msgType)
    }

    /**
     * Checks run in a fixed order: transport error, ret 99, missing content, then custom_token
     * parsing. Each failure posts null under msgType. For example, ret 99 with a non-empty msg
     * shows that msg as a toast and posts null. A null ret is not 99, so it goes on to the content
     * check.
     */
    fun handleLoginResult(error: HttpError?, result: HttpResult?, tokenFlow: Boolean, msgType: Int) {
        if (error != null) {
            GlobalEventHub.sendAsync(msgType, null)
            return
        }
        val errName = if (tokenFlow) "requestUser1Token_fail" else "requestUser1Login_fail"
        val ret = result!!.toJsonObject()!!.getLong("ret")
        if (ret == 99L) {
            val msg = result.toJsonObject()!!.getString("msg")
            if (!msg.isNullOrEmpty()) {
                BusinessHelper.showToast(msg)
            }
            GlobalEventHub.sendAsync(msgType, null)
            return
        }
        val content = result.toJsonObject()!!.getObject("content")
        if (content == null) {
            ErrorReporter.reportException(NamedException(errName, "content empty"))
            GlobalEventHub.sendAsync(msgType, null)
            return
        }
        // A missing custom_token becomes "" and is still handed to LoginData.parse. A null parse
        // result is reported with the content attached.
        var loginData = content.getString("custom_token") ?: ""
        var parsed = LoginData.parse(loginData)
        if (parsed != null) {
            // Only the token fetch saves the parsed token and uid. Login results are posted
            // without being stored here.
            if (tokenFlow) {
                saveSession(parsed.token, parsed.uid)
            }
            GlobalEventHub.sendAsync(msgType, parsed)
        } else {
            val exception = NamedException(errName, "content[custom_token] invalid," + content)
            ErrorReporter.reportException(exception)
            GlobalEventHub.sendAsync(msgType, null)
        }
    }

    /**
     * A transport error is reported and yields false. Any ret other than exactly 1, including a
     * missing ret, is reported with its msg and yields false.
     */
    private fun onUnlinkResponse(cb: (Boolean, String?) -> Unit, error: HttpError?, result: HttpResult?) {
        if (error != null) {
            ErrorReporter.reportException(error.toException("requestUser1UnLink_fail"))
            Dispatcher.runOnMainThread { notifyUnlinkFailed(cb) }
            return
        }
        // Exceptions thrown in this block, including the ones for missing content or links, are
        // reported under requestUser1UnLink_fail, and the callback gets false.
        try {
            val ret = result!!.toJsonObject()!!.getLong("ret")
            if (ret == null || ret != 1L) {
                val msg = result.toJsonObject()!!.getString("msg")
                ErrorReporter.reportException(Exception("unlink fail,ret:$ret,msg:$msg"))
                Dispatcher.runOnMainThread { notifyUnlinkRejected(cb) }
                return
            }
            val content = result.toJsonObject()!!.getObject("content") ?: throw Exception("content empty")
            val newSession = content.getString("links") ?: throw Exception("content[links] is empty")
            // On success the callback receives the links string from content.
            Dispatcher.runOnMainThread { notifyUnlinkSuccess(cb, newSession) }
        } catch (ex: Throwable) {
            ErrorReporter.reportException(ex.toStardustException("requestUser1UnLink_fail"))
            Dispatcher.runOnMainThread { notifyUnlinkException(cb) }
        }
    }

    private fun notifyUnlinkFailed(cb: (Boolean, String?) -> Unit) {
        cb.invoke(false, null)
    }

    private fun notifyUnlinkSuccess(cb: (Boolean, String?) -> Unit, uid: String) {
        cb.invoke(true, uid)
    }

    private fun notifyUnlinkRejected(cb: (Boolean, String?) -> Unit) {
        cb.invoke(false, null)
    }

    private fun notifyUnlinkException(cb: (Boolean, String?) -> Unit) {
        cb.invoke(false, null)
    }

    /**
     * Codes match the OAuth flow: 0 for a transport error or any caught failure, 2 for ret 2, and
     * 1 with the parsed LoginData for ret 1.
     */
    private fun onLinkResponse(loginCallback: (Int, LoginData?) -> Unit, error: HttpError?, result: HttpResult?) {
        if (error != null) {
            Dispatcher.runOnMainThread { notifyLinkRequestFailed(loginCallback) }
            return
        }
        try {
            val ret = result!!.toJsonObject()!!.getLong("ret")
            // Any ret other than 1 or 2, including null, is thrown so the catch reports it and
            // sends code 0.
            if (ret != 1L && ret != 2L) {
                throw Exception("ret invalid=$ret")
            }
            if (ret == 2L) {
                Dispatcher.runOnMainThread { notifyLinkConflict(loginCallback) }
                return
            }
            val content = result.toJsonObject()!!.getObject("content") ?: throw Exception("content empty")
            val loginData = content.getString("custom_token") ?: ""
            val parsed = LoginData.parse(loginData) ?: throw Exception("content[custom_token] invalid,$content")
            Dispatcher.runOnMainThread { notifyLinkSuccess(loginCallback, parsed) }
        } catch (ex: Throwable) {
            ErrorReporter.reportException(ex.toStardustException("requestUser1Link_fail"))
            Dispatcher.runOnMainThread { notifyLinkError(loginCallback) }
        }
    }

    private fun notifyLinkRequestFailed(loginCallback: (Int, LoginData?) -> Unit) {
        loginCallback.invoke(0, null)
    }

    private fun notifyLinkSuccess(loginCallback: (Int, LoginData?) -> Unit, ss: LoginData) {
        loginCallback.invoke(1, ss)
    }

    private fun notifyLinkConflict(loginCallback: (Int, LoginData?) -> Unit) {
        loginCallback.invoke(2, null)
    }

    private fun notifyLinkError(loginCallback: (Int, LoginData?) -> Unit) {
        loginCallback.invoke(0, null)
    }

    companion object SessionStore {
        // The session is stored as "token,uid".
        @JvmStatic
        fun saveSession(token: String?, uid: String?): Unit {
            // String concatenation turns a null token or uid into the text "null". For example,
            // token "abc" with uid "42" is stored as "abc,42".
            val sess = token + "," + uid
            MmkvStore.getStore().putString(CacheKeys.sessionTokenKey, sess, true)
            // uid.toString() passes "null" for a null uid.
            LoginFacade.instance.bindUid(uid.toString(), token)
        }

        @JvmStatic
        fun clearSession(uid: String) {
            // The record is removed only when the stored uid equals the given uid; a request for
            // another uid leaves the session in place.
            val session = getSession() ?: return
            if (session.second == uid) {
                StorageAccess.getStorage(MmkvStore).remove(CacheKeys.sessionTokenKey)
                LoginFacade.instance.reset()
            }
        }

        @JvmStatic
        fun getSession(): Pair<String, String>? {
            val sp = StorageAccess.getStorage(MmkvStore)
            val sess = sp.getString(CacheKeys.sessionTokenKey) ?: return null
            // The limit of 2 splits at the first comma, so the uid part may contain commas but a
            // token containing one would be cut short. A stored value with no comma returns null.
            val parts = sess.split(',', limit = 2)
            if (parts.size != 2) return null
            return Pair(parts[0], parts[1])
        }

        @JvmStatic
        fun updateToken(uid: String, token: String) {
            val session = getSession() ?: return
            // The token is rewritten only when a session exists and belongs to this uid; otherwise
            // nothing changes.
            if (session.second != uid) {
                return
            }
            saveSession(token, uid)
        }
    }
}
