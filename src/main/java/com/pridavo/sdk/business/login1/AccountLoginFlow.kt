/*
 * Handles account-based login for a LoginManager. It chooses a provider at startup, signs in as
 * guest or through a third-party provider, refreshes the token of a stored session, links and
 * unlinks providers, and logs out or deletes the account. Most flows first register a counted
 * handler with GlobalEventHub.bus.observeTimes and then start a User1LoginClient request that
 * carries the returned id, so results arrive through the event bus rather than a direct callback.
 * A successful login stores a session in userStore, binds it into SdkCore.loginState through
 * finishLogin, and only then tells the manager. Logout paths set the loggedOut flag in memory and
 * in MmkvStore together, remove the stored user and sign out non-guest providers, and that flag
 * changes what startLogin does when the option is 3.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.ApiRequest
import com.pridavo.sdk.business.CacheKeys
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.LocalizedException
import com.pridavo.sdk.business.NameHash
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.SessionHelper
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.NamedException
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.HttpResult
import io.github.aakira.napier.Napier
import com.pridavo.sdk.common.logger.logDebug
import com.pridavo.sdk.common.storage.MmkvStore
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getString
import kotlin.math.min
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.atomicfu.atomic
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Suppress("DEPRECATION")
open class AccountLoginFlow(private val manager: LoginManager) : BaseLoginHandler() {

    /**
     * The persisted store, created once, at construction.
     */
    private val userStore: LoginSessionStore =
        DefaultLoginSessionStore()

    /**
     * Seeded once from the persisted loggedOut flag. Every logout sets this value and the
     * persisted flag together, so the two stay in step.
     */
    val loggedOut by lazy {
        // The atomic wrapper makes single reads and writes of value atomic, so the flag can be set
        // from a response callback and read in startLogin without a lock.
        atomic(MmkvStore.getStore().getBool(CacheKeys.sessionFirstKey))
    }

    override val statusHolder get() = manager

    /**
     * The store is read on every call and nothing is cached, so the result follows the latest
     * createSession, refreshSession or remove.
     */
    override fun currentUser(): LoginAccount? = userStore.get()

    override fun logout(needClearToken: Boolean, fn: (Boolean) -> Unit) {
        // Access is confirmed through LoginFacade first. onLogoutResult then either hands false
        // straight back or continues with deleteOrLogout.
        LoginFacade.instance.confirmAccess(needClearToken) { confirmed ->
            onLogoutResult(fn, needClearToken, confirmed)
        }
    }

    override fun onAlreadyLoggedIn(online: Boolean) {
        val session = userStore.get()
        // A logged-in callback with no stored session is reported, and the manager is reset before
        // failing.
        if (session == null) {
            ErrorReporter.reportException(
                NamedException(
                    "handleLogged_fail",
                    "user empty"
                )
            )
            manager.resetSession()
            manager.onLoginFail()
            return
        }

        // The stored session's token is refreshed before anything is reported. handleLoggedState
        // turns a null token into a reset followed by a failure.
        fetchToken(session, if (online) 1 else 3) { token ->
            handleLoggedState(token)
        }
    }

    override fun loginWithUser(user: LoginAccount, renew: Boolean) {
        // The cast requires a SessionWrapper, so any other LoginAccount implementation throws
        // here. Unlike onAlreadyLoggedIn, a null token in onUserLogin fails without resetting the
        // manager.
        fetchToken(user as SessionWrapper, if (renew) 1 else 3) { token ->
            onUserLogin(user, token)
        }
    }

    override fun startLogin(id: ThirdPartyType?, immediately: Boolean) {
        // Only ids that ThirdPartyType.parse accepts are kept, in config order. Both picker
        // branches below fall back to the first of them, or to guest.
        val seq = SdkCore.appConfig.getUnionIds().mapNotNull { ThirdPartyType.parse(it) }
        val requiredLogin = SdkCore.appConfig.optionInt
        when (requiredLogin) {
            // Option 2 shows the picker on every start. The choice then logs in with one attempt,
            // whatever immediately says.
            2 -> {
                val type = seq.firstOrNull() ?: ThirdPartyType.guest
                LoginFacade.instance.checkLoginTypes(seq) { selected, logout ->
                    onLoginSelectEveryStart(type, selected, logout)
                }
            }

            3 -> {
                val type = seq.firstOrNull() ?: ThirdPartyType.guest
                // When the flag is set, the user picks a service. Otherwise login goes straight to
                // the first required service, or to guest if none parse.
                if (loggedOut.value) {
                    LoginFacade.instance.checkLoginTypes(seq) { selected, logout ->
                        onLoginSelect(type, selected, logout)
                    }
                } else doLogin(type, if (immediately) 1 else Int.MAX_VALUE)
            }

            else -> {
                // For any other option, the explicit id wins, then the first configured type, then
                // guest. Int.MAX_VALUE is capped to 3 by doLogin for third-party types but reaches
                // guest login unchanged.
                doLogin(id ?: seq.firstOrNull() ?: ThirdPartyType.guest, if (immediately) 1 else Int.MAX_VALUE)
            }
        }
    }

    override fun switchAccount(type: ThirdPartyType?) {
        if (type == null) {
            val services =
                SdkCore.appConfig.getUnionIds().mapNotNull { ThirdPartyType.parse(it) }
            // onLoginType logs in with override, so a choice made here replaces the current
            // account.
            LoginFacade.instance.checkLoginTypes(services) { selected, cancel ->
                onLoginType(selected, cancel)
            }
            return
        }
        // A named type logs in at once with a single attempt and replaces the current account.
        doLogin(type, 1, true)
    }

    fun doLogin(type: ThirdPartyType, tryTimes: Int, override: Boolean = false) {
        // Only non-guest types are capped. For example, tryTimes Int.MAX_VALUE becomes 3 and 1
        // stays 1, while guest gets the raw count.
        if (type == ThirdPartyType.guest) switchAccountGuest(tryTimes, override)
        else requestLogin(type, min(tryTimes, 3), override)
    }

    fun switchAccountGuest(tryTimes: Int, override: Boolean) {
        // The single-use handler is registered first and its id is passed to guestLogin, so the
        // client's result is routed to this handler. A null result counts as failure.
        val taskId = GlobalEventHub.bus.observeTimes(1) { _: Int, result: LoginData?, _: EventHandlerContext ->
            if (result == null) {
                manager.onLoginFail(override)
            } else {
                doLoginSelfSuccess(result, ThirdPartyType.guest, override)
            }
        }
        User1LoginClient().guestLogin(tryTimes, taskId)
    }

    fun link(type: ThirdPartyType) {
        val session = currentUser() as SessionWrapper?
        if (session == null) {
            // Without a session nothing is attempted. Link is answered with status 0 and NotReady.
            GlobalEventHub.postCallback(EventType.Link.ordinal, 0, ResultCode.NotReady.ordinal)
            return
        }

        // If the type is already linked, success is reported without contacting the provider.
        if (session.scopes.contains(type.name)) {
            Napier.d { describeLinkedAlready(type) }
            //如果之前已经关联过，告知用户成功
            GlobalEventHub.postCallback(EventType.Link.ordinal, 1, ResultCode.Success.ordinal)
            return
        }
        val facade = manager.helper
        // A provider sign-in is done first. Its params, or the error if there are none, decide
        // whether the server link request is made at all.
        facade.login(type) { params: Map<String, String>?, e: Throwable? ->
            if (params == null) {
                ErrorReporter.reportException(
                    NamedException(
                        "link_serverThirdParty_fail",
                        e?.message ?: "no error"
                    )
                )
                GlobalEventHub.postCallback(EventType.Link.ordinal, 0, ResultCode.Fail.ordinal)
                return@login
            }
            User1LoginClient().requestLink(
                type.name,
                params
            ) { status: Int, result: LoginData? ->
                when (status) {
                    1 -> {
                        // refreshSession returns whether the stored session was updated. If it was
                        // not, status 1 is still posted, with Fail as the result code.
                        if (userStore.refreshSession(session.uid) {
                                // Status 1 is taken to carry data. A null result would throw here.
                                LoginData.updateKeepRegion(session, result!!)
                            }) {
                            GlobalEventHub.postCallback(
                                EventType.Link.ordinal,
                                status,
                                ResultCode.Success.ordinal
                            )
                        } else {
                            GlobalEventHub.postCallback(
                                EventType.Link.ordinal,
                                status,
                                ResultCode.Fail.ordinal
                            )
                        }
                    }

                    2 -> {
                        // The link was refused as already taken, so the provider sign-in made for
                        // it is dropped.
                        facade.logout(type)
                        GlobalEventHub.postCallback(
                            EventType.Link.ordinal,
                            status,
                            ResultCode.LinkAlready.ordinal
                        )
                    }

                    else -> {
                        GlobalEventHub.postCallback(
                            EventType.Link.ordinal,
                            status,
                            ResultCode.Fail.ordinal
                        )
                    }
                }
            }
        }
    }

    fun unlink(type: ThirdPartyType) {
        val session = currentUser() as SessionWrapper?
        if (session == null) {
            // As in link, a missing session is reported as NotReady without a request.
            GlobalEventHub.postCallback(EventType.Unlink.ordinal, 0, ResultCode.NotReady.ordinal)
            return
        }
        User1LoginClient().requestUnlink(type.name) { success, key ->
            if (success) {
                if (userStore.refreshSession(session.uid) {
                        // The key is taken to be non-null when success is true.
                        it.data.links = key!!
                    }) {
                    // The provider is signed out only after the stored links were updated. A
                    // failed save leaves it signed in and reports Fail.
                    manager.helper.logout(type)
                    GlobalEventHub.postCallback(EventType.Unlink.ordinal, 1, ResultCode.Success.ordinal)
                } else {
                    GlobalEventHub.postCallback(EventType.Unlink.ordinal, 0, ResultCode.Fail.ordinal)
                }
            } else {
                GlobalEventHub.postCallback(EventType.Unlink.ordinal, 0, ResultCode.Fail.ordinal)
            }
        }
    }

    fun requestLogin(type: ThirdPartyType, tryTimes: Int, override: Boolean) {
        // attempt and taskStarted are shared by the provider callback and the bus handler for this
        // one call. taskStarted never returns to 0, so once params arrive every later event is
        // read as a client result.
        var attempt = 0
        val taskStarted = atomic(0)
        val retryRequestSelf: (Int) -> Unit = { taskId ->
            manager.helper.login(type) { params, e ->
                if (params == null) {
                    GlobalEventHub.sendAsync(taskId, e ?: Exception("no data"), true)
                } else {
                    // Set before any result is posted, so the handler reads later data as
                    // LoginData or null, never as a Throwable.
                    taskStarted.value = 1
                    // A non-empty custom_token is parsed locally and skips the login client. If it
                    // does not parse, null is posted and the handler treats it as a login failure.
                    val token = params["custom_token"]
                    if (token.isNullOrEmpty()) {
                        User1LoginClient().requestLogin(type.name, params, tryTimes, taskId)
                    } else {
                        LoginData.parse(token)?.apply {
                            GlobalEventHub.sendAsync(taskId, this, true)
                        } ?: run {
                            ErrorReporter.reportException(
                                Exception("params[custom_token] invalid")
                            )
                            GlobalEventHub.sendAsync(taskId, null)
                        }
                    }
                }
            }
        }
        // Before the provider returns params, taskStarted is 0 and data is the Throwable from
        // sendAsync. Afterwards data is the login client's result. A code other than -1 is the id
        // to retry with after 3 seconds; -1 ends the retries.
        val eventId = GlobalEventHub.bus.observeTimes(tryTimes) { code: Int, data: Any?, context: EventHandlerContext ->
            if (taskStarted.value == 0) {
                // 未走到User1LoginClient
                val error = data as Throwable
                // Only provider failures are counted. A client result never reaches this branch.
                attempt++
                if (attempt % 50 == 1) {
                    // The report is sent on attempts 1, 51, 101 and so on, which caps how often a
                    // long run of failures is sent to ErrorReporter.
                    ErrorReporter.reportException(
                        NamedException(
                            "serverThirdParty_fail",
                            "attempt=${attempt},${error.message}"
                        )
                    )
                }

                if (code != -1) {
                    // The retry runs on the main thread 3 seconds later and uses the code it was
                    // given as its task id.
                    Dispatcher.postMainDelayed(3.toDuration(DurationUnit.SECONDS)) {
                        retryRequestSelf.invoke(code)
                    }
                } else {
                    if (error is LocalizedException) {
                        // A LocalizedException passes its own text to the failure. Any other error
                        // fails with no text.
                        manager.onLoginFail(override, error.langText)
                    } else {
                        manager.onLoginFail(override)
                    }
                }
            } else {
                // User1LoginClient已返回结果
                context.eventQueue.removeSlot(code)
                if (data == null) {
                    manager.onLoginFail(override)
                } else {
                    doLoginSelfSuccess(data as LoginData, type, override)
                }
            }
        }
        // The first attempt reuses the registered id as its task id. Retries pass along the code
        // the handler receives.
        retryRequestSelf.invoke(eventId)
    }

    fun doLoginSelfSuccess(data: LoginData, type: ThirdPartyType, override: Boolean = false) {
        // The session is created with a flag that is true for every type except guest.
        val session = userStore.createSession(data, type != ThirdPartyType.guest)
        // A new login replaces the old account. It signs out every other third-party provider
        // except guest and the one just used, and clears the link state.
        if (override) {
            // 登出其他第三方账号
            SdkCore.appConfig.getUnionIds()
                .mapNotNull { ThirdPartyType.parse(it) }
                .forEach {
                    if (it != ThirdPartyType.guest && it != type) {
                        // The provider just used is kept signed in, as is guest.
                        manager.helper.logout(it)
                    }
                }
            SdkCore.loginState.clear()
        }
        // LoginFacade is told about the login before the session is bound locally.
        LoginFacade.instance.handleLogin(data, type)
        // The session must be recorded and made active before success is reported to the manager.
        // The upload then runs off the calling thread.
        finishLogin(session, type.name)
        manager.onLoginSuccess(override, data.token)
        // The upload runs through Dispatcher.executeAsync after success has already been reported,
        // so its outcome does not affect the login result.
        Dispatcher.executeAsync { uploadUserInfo(session, this@AccountLoginFlow) }
    }

    private fun uploadUserInfo(session: SessionWrapper, switchHandler: AccountLoginFlow) {
        // The profile hash is built only when the region's linked value is absent from the current
        // config. Otherwise doRequestUserInfo gets null.
        val nameHash = if (!SessionHelper.getHttpClient().isCurrentRegion(session.regionInfo.region)) NameHash(
            JsonObject(
                mapOf(
                    "u" to JsonPrimitive(session.uid),
                    "n" to JsonPrimitive(session.name),
                    "p" to JsonPrimitive(session.data.photo),
                    "e" to JsonPrimitive(session.data.email),
                    "lk" to JsonPrimitive(session.data.links)
                )
            ).toString()
        ) else null
        // Only the uid and the optional hash are sent, with null for the second argument.
        switchHandler.doRequestUserInfo(session.uid, null, nameHash)
    }

    fun fetchToken(session: SessionWrapper, status: Int, then: (String?) -> Unit) {
        // A still-valid cached token answers at once, with no network call.
        val result = session.data.validToken()
        if (result != null) {
            then(result)
            return
        }
        // The status is passed to observeTimes in the same place tryTimes is in requestLogin. Online
        // gets 1 and offline gets 3.
        val id = GlobalEventHub.bus.observeTimes(status) { code: Int, data: LoginData?, _: EventHandlerContext ->
            if (data == null)
                // A null result with code -1 ends retrying and reports null. Any other code
                // schedules retryFetchToken with that code after 3 seconds.
                if (code == -1) {
                    then(null)
                } else {
                    Dispatcher.postMainDelayed(3.toDuration(DurationUnit.SECONDS)) {
                        retryFetchToken(session, code)
                    }
                }
            else {
                // The token is handed on only if the refreshed data was saved to the store. A
                // failed save reports null.
                if (userStore.refreshSession(session.uid) { LoginData.update(it, data) })
                    then(data.token)
                else
                    then(null)
            }
        }
        // Refreshes with the stored refresh token under the "token" login type. Retries reuse the
        // same registered id.
        User1LoginClient().requestLogin("token", mapOf("token" to session.data.token), 1, id)
    }

    private fun retryFetchToken(session: SessionWrapper, id: Int) {
        // No new handler is registered, so the result goes to the handler that fetchToken set up
        // and counts against its status limit.
        User1LoginClient().requestLogin("token", mapOf("token" to session.data.token), 1, id)
    }

    fun deleteOrLogout(needClearToken: Boolean, finishLogout: (Boolean) -> Unit) {
        if (needClearToken) {
            // The uid is captured before the request, so the token is stored under the account
            // that asked for deletion.
            val uid = SdkCore.loginState.uid.value
            // The account is deleted with a POST to /sdk/user1/del, and all local clearing waits
            // for onDeleteResponse.
            ApiRequest.requestRedirect(
                "/sdk/user1/del",
                SessionHelper.getHttpClient(),
                HttpRequest("POST", "", 1),
                emptyMap(),
                7
            ) { error, response, _ ->
                onDeleteResponse(uid, finishLogout, error, response)
            }
        } else {
            // Sets the flag in memory and in storage before removing the user. A later
            // startLogin then asks which service to use.
            loggedOut.value = true
            MmkvStore.getStore().putBool(CacheKeys.sessionFirstKey, true)
            // The stored user is removed after the flag is written, and then every non-guest
            // provider is signed out.
            userStore.remove()
            this.finishLogout(finishLogout)
        }
    }

    private fun handleLoggedState(token: String?) {
        // A token refresh that failed resets the manager before reporting the failure.
        if (token == null) {
            manager.resetSession()
            manager.onLoginFail()
            return
        }

        // The refreshed token is passed to the manager as sid.
        manager.onLoginSuccess(sid = token)
    }

    fun finishLogin(session: SessionWrapper, loginType: String) {
        val userId = session.uid
        // The debug text is built inside the lambda, so it costs nothing when debug logging is
        // off.
        logger.logDebug {
            doSomethingWhenSuccess(
                userId,
                session
            )
        }
        // bind sets the uid, registration info and token before bindAccount attaches the whole
        // session. The login type is reported last.
        SdkCore.loginState.bind(userId, session.regInfo, session.data.token)
        SdkCore.loginState.bindAccount(session)
        manager.reportLoginType(loginType)
    }

    private fun doSomethingWhenSuccess(userId: String, session: SessionWrapper): String {
        return "doSomethingWhenSuccess,uid=$userId,regionInfo=${session.regionInfo}"
    }

    private fun onUserLogin(session: SessionWrapper, token: String?) {
        if (token == null) {
            manager.onLoginFail()
        } else {
            finishLogin(session, "token")
            manager.onLoginSuccess(sid = token)
            // Only the uid is passed for the profile request, unlike the upload after a fresh
            // login.
            this.doRequestUserInfo(session.uid)
        }
    }

    private fun finishLogout(finishLogout: (Boolean) -> Unit) {
        // Every configured non-guest provider is signed out, with none exempted, and then the
        // caller always gets true.
        val sdkContext = SdkCore.appConfig
        sdkContext.getUnionIds()
            .mapNotNull { ThirdPartyType.parse(it) }
            .filter { it != ThirdPartyType.guest }
            .forEach { manager.helper.logout(it) }
        finishLogout(true)
    }

    private fun onLogoutResult(finishLogout: (Boolean) -> Unit, needClearToken: Boolean, logout: Boolean) {
        // If logout is not confirmed, the caller gets false and no state changes.
        if (!logout) finishLogout(logout)
        else deleteOrLogout(needClearToken, finishLogout)
    }

    private fun describeLinkedAlready(type: ThirdPartyType) = "linked already-$type"

    private fun onLoginSelect(
        fallback: ThirdPartyType,
        type: ThirdPartyType?,
        logout: Boolean
    ) {
        // The logout flag is not used. A null choice logs in with the fallback using one attempt
        // and no override.
        doLogin(type ?: fallback, 1)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onLoginSelectEveryStart(
        fallback: ThirdPartyType,
        type: ThirdPartyType?,
        logout: Boolean
    ) {
        doLogin(type ?: fallback, 1)
    }

    private fun onLoginType(type: ThirdPartyType?, b: Boolean) {
        if (type == null) {
            // A null choice is reported as a cancel when b is true and as unsupported otherwise.
            manager.onLoginFail(true, if (b) ResultCode.LoginCancel else ResultCode.LoginNoSupport)
        } else {
            doLogin(type, 1, true)
        }
    }

    /**
     * scope is the uid captured before the delete request. It decides which account's stored token
     * is updated or cleared.
     */
    private fun onDeleteResponse(
        scope: String?,
        finishLogout: (Boolean) -> Unit,
        error: HttpError?,
        response: HttpResult?
    ) {
        if (error != null) {
            // On a request error nothing local is cleared, and the caller gets false on the main
            // thread.
            Dispatcher.run { runOnMainThread { finishLogout(false) } }
            return
        }
        // With no error, the response and its JSON are taken to be non-null. A missing content or
        // token clears the stored token instead.
        val token = response!!.toJsonObject()!!.getObject("content")?.getString("token")
        // A non-empty token from content is stored for that uid. Otherwise the uid's stored
        // session is cleared.
        if (!token.isNullOrEmpty()) User1LoginClient.updateToken(scope!!, token)
        else User1LoginClient.clearSession(scope!!)
        // Same local logout steps as deleteOrLogout, done only after the server answered.
        loggedOut.value = true
        MmkvStore.getStore().putBool(CacheKeys.sessionFirstKey, true)
        userStore.remove()
        // The local clearing runs on whichever thread delivers the response, and only the caller's
        // callback is moved to the main thread.
        Dispatcher.run { runOnMainThread { this@AccountLoginFlow.finishLogout(finishLogout) } }
    }

}
