/*
 * Routes the SDK's login-related events to handler methods and answers them through
 * GlobalEventHub.postCallback with a 0 or 1 status and a ResultCode ordinal. getHandlers binds
 * each event to a method and to the events listed in its withEvents, so transfer and switch
 * requests depend on Login and customer-service requests on PushRoleData. Login, logout, switch,
 * link and unlink work goes to a flow handler created lazily from SdkCore.appConfig.optionInt and
 * kept for the instance's life. SdkCore.loginState is the shared session: its uid decides whether
 * callLogin starts a new login, and resetSession clears it after a successful logout.
 * onLoginSuccess, onLoginFail and reportLoginType are public, so a login outcome can be posted on
 * Login or SwitchAccount and logged to the push manager.
 */
package com.pridavo.sdk.business.login1

import android.net.Uri
import com.pridavo.sdk.Stardust_DataLogin
import com.pridavo.sdk.Stardust_TransferInfoOptions
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.handleCanLogoutEvent
import com.pridavo.sdk.business.init.RemoteConfigManager
import com.pridavo.sdk.business.push.PushEventDispatcher
import com.pridavo.sdk.business.push.PushEventKey
import com.pridavo.sdk.business.push.PushEventType
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.SystemInfo
import com.pridavo.sdk.common.event.CallbackHandler
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventObserver
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.event.HandlerProvider
import com.pridavo.sdk.common.event.HookedEventHandler
import com.pridavo.sdk.common.event.ReceiverHandler
import com.pridavo.sdk.common.http.HttpClient
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.httpRetryCheckErrorStatus
import com.pridavo.sdk.common.logger.ClassLogger
import io.github.aakira.napier.Napier
import com.pridavo.sdk.common.util.getLong
import kotlinx.serialization.json.JsonObject

/**
 * 登录管理器
 * 管理游戏账号的登录、登出、切换等生命周期
 *
 * - LoginManager 作为统一入口，持有 LoginFacade + BaseLoginHandler
 * - BaseLoginHandler（DeviceLoginFlow/AccountLoginFlow）持有 LoginManager 引用，处理回调逻辑
 */
class LoginManager : HandlerProvider {

    /** 登录相关的 SDK 方法 */
    val helper = LoginFacade()

    /** 登录流程处理器——根据配置懒选择 DeviceLoginFlow 或 AccountLoginFlow */
    private val logicHandler: BaseLoginHandler by lazy { createLogicHandler(this) }

    /**
     * This runs only after a successful logout. It clears the login state and resets the Login and
     * SetRegion events together.
     */
    fun resetSession() {
        // callLogin reads this state through hasUid to choose between onAlreadyLoggedIn and a new
        // login, so this clear is what lets the next Login request start over.
        SdkCore.loginState.clear()
        GlobalEventHub.bus.clearActive(
            EventType.Login.ordinal,
            EventType.SetRegion.ordinal
        )
    }

    /**
     * 获取当前登录用户状态
     */
    fun getCurrentUser(): LoginAccount? {
        // The first use of logicHandler, here or in any handler method, creates it from
        // appConfig.optionInt, so that config must hold its final value before the first Login,
        // Logout or getCurrentUser call.
        return logicHandler.currentUser()
    }

    /**
     * 不需要对事件队列做处理
     */
    override fun attachQueue(queue: EventBus) {
    }

    /**
     * 获取事件源列表
     * 返回空列表，LoginManager 不直接订阅事件
     */
    override fun getSources(): List<EventObserver<*>> = emptyList()

    /**
     * 获取事件处理器列表
     * 注册所有登录相关事件的处理器
     *
     * @return 事件处理器列表
     */
    override fun getHandlers(): List<EventHandler<*, *>> {
        // CanLogout is posted as sticky before the handler list is returned. Logout and
        // SwitchAccount both list CanLogout in withEvents, so this post has to happen first.
        GlobalEventHub.sendAsync(EventType.CanLogout.ordinal)
        // Each handler method receives the caller's flag, its data and an EventHandlerContext.
        // Login, Link and Unlink are also hooked with handleCanLogoutEvent, and only Login lists
        // Init in withEvents.
        return listOf(
            HookedEventHandler(
                EventType.Login.ordinal,
                this::callLogin,
                ::handleCanLogoutEvent,
                0
            ).withEvents(EventType.Init.ordinal),
            CallbackHandler(
                EventType.Logout.ordinal,
                this::callLogout,
            ).withEvents(EventType.CanLogout.ordinal),
            ReceiverHandler(
                EventType.SetRegion.ordinal,
                this::onSetRegion
            ),
            HookedEventHandler(
                EventType.Link.ordinal,
                this::callLink,
                ::handleCanLogoutEvent
            ),
            HookedEventHandler(
                EventType.Unlink.ordinal,
                this::callUnlink,
                ::handleCanLogoutEvent
            ),
            CallbackHandler(
                EventType.TransferGet.ordinal,
                this::callTransferGet
            ).withEvents(EventType.Login.ordinal),
            CallbackHandler(
                EventType.TransferSave.ordinal,
                this::callTransferSave
            ).withEvents(EventType.Login.ordinal),
            CallbackHandler(
                EventType.TransferLoad.ordinal,
                this::callTransferLoad
            ).withEvents(EventType.Login.ordinal),
            CallbackHandler(
                EventType.SwitchAccount.ordinal,
                this::callSwitchAccount
            ).withEvents(EventType.Login.ordinal, EventType.CanLogout.ordinal),
            ReceiverHandler(
                EventType.CustomerService.ordinal,
                this::onCustomerService
            ).withEvents(EventType.PushRoleData.ordinal),
            CallbackHandler(
                EventType.CustomerServiceDot.ordinal,
                this::callCustomerServiceDot
            ).withEvents(EventType.PushRoleData.ordinal),
        )
    }

    /**
     * 开始登录
     * 执行有效性检查后将登录类型委托给游戏逻辑处理器
     */
    private fun callLogin(
        flag: Int,
        data: String?,
        result: EventHandlerContext
    ) {
        log.info { describeLogin(data) }

        // 检查是否已登录，如果已登录则直接交给处理器
        if (SdkCore.loginState.hasUid()) {
            log.debug { describeAlreadyLogin() }
            // If a uid already exists, no new login starts. A non-null data value is treated as a
            // switch request.
            logicHandler.onAlreadyLoggedIn(data != null)
            // callLogin posts nothing on this path. Any answer to the Login event is left to
            // onAlreadyLoggedIn, which gets true for any non-null data, such as "token" or "fb".
            return
        }

        // 记录登录步骤日志
        if (logicHandler is AccountLoginFlow) {
            // The login_req step is logged only for AccountLoginFlow and only when no uid exists yet.
            SdkCore.pushManager.logAppEvent("login_data", mapOf("login_step" to "login_req"))
        }

        // 处理 token 登录类型：尝试使用当前用户状态登录
        var currentUser: LoginAccount? = null
        // A null data value or "token" first tries the stored user. With no stored user, "token"
        // fails at once. Null falls through to startLogin(null, false).
        if (data == null || data == "token") {
            // getCurrentUser creates the flow handler if needed and asks it for the stored
            // account. Only that account's uid is logged.
            currentUser = getCurrentUser()
            log.info { describeCurrentUser(currentUser) }
            // With a stored user, null data resumes it as a plain login and "token" resumes it as
            // a switch, through loginWithUser(user, true). Without one, "token" calls
            // onLoginFail() with its defaults, so LoginFail goes to the Login event even though
            // non-null data counts as a switch everywhere else.
            if (currentUser != null) {
                logicHandler.loginWithUser(currentUser, isSwitchAccount = data != null)
                return
            } else if (data == "token") {
                // token 登录但无有效用户，触发登录失败
                onLoginFail()
                return
            }
        }

        // 解析第三方登录类型并委托给处理器
        val thirdPartyType = if (data != null)
            ThirdPartyType.ThirdPartyTypeFactory.parse(data)
        else null

        // Any non-null data counts as a switch, even an unparseable type that yields a null
        // thirdPartyType.
        val isSwitch = data != null
        // Traces: no stored user and null data give startLogin(null, false). Data "gg" gives
        // startLogin(gg, true). Data "token" never reaches this line.
        logicHandler.startLogin(thirdPartyType, isSwitch)
    }

    // ===================== Logout 流程 =====================

    /**
     * 执行登出流程
     */
    fun callLogout(flag: Int, data: Boolean, result: EventHandlerContext) {
        // The callback lambda captures flag, so onLogoutResult answers the same request that
        // started this logout whenever logicHandler reports back.
        log.info { describeLogout(data) }
        // The callback result decides between resetting the session and reporting Fail.
        logicHandler.logout(data) { logOutResult ->
            onLogoutResult(flag, this, logOutResult)
        }
    }

    // ===================== Link/Unlink 流程 =====================

    /**
     * 绑定第三方账号
     */
    private fun callLink(flag: Int, data: String, context: EventHandlerContext) {
        // Link needs AccountLoginFlow. With DeviceLoginFlow the caller gets NotReady.
        if (logicHandler !is AccountLoginFlow) {
            // Answered here with status 0 and no data. The flow handler is never called.
            GlobalEventHub.postCallback(
                flag,
                0,
                ResultCode.NotReady.ordinal
            )
            return
        }
        // Example: "fb" reaches link(fb), while "guest", "FB" and "" all get LinkTypeInValid.
        val thirdPartyType = ThirdPartyType.ThirdPartyTypeFactory.parse(data)
        // Guest cannot be linked. Guest and unparseable types both return LinkTypeInValid.
        if (thirdPartyType == null || thirdPartyType == ThirdPartyType.guest) {
            GlobalEventHub.postCallback(
                flag,
                0,
                ResultCode.LinkTypeInValid.ordinal
            )
            return
        }
        (logicHandler as AccountLoginFlow).link(thirdPartyType)
    }

    // ===================== Unlink 流程 =====================

    /**
     * 解绑第三方账号
     */
    private fun callUnlink(flag: Int, data: String, context: EventHandlerContext) {
        // Same rules as callLink: only AccountLoginFlow, and guest or unknown types are rejected.
        if (logicHandler !is AccountLoginFlow) {
            GlobalEventHub.postCallback(
                flag,
                0,
                ResultCode.NotReady.ordinal
            )
            return
        }
        val thirdPartyType = ThirdPartyType.ThirdPartyTypeFactory.parse(data)
        if (thirdPartyType == null || thirdPartyType == ThirdPartyType.guest) {
            GlobalEventHub.postCallback(
                flag,
                0,
                ResultCode.LinkTypeInValid.ordinal
            )
            return
        }
        (logicHandler as AccountLoginFlow).unlink(thirdPartyType)
    }

    /**
     * 处理账号切换请求
     * 获取第三方类型后通过 switchAccount 委托给处理器
     */
    private fun callSwitchAccount(
        flag: Int,
        data: String?,
        result: EventHandlerContext
    ) {
        // Null or empty data passes a null type to switchAccount. Non-empty data that cannot be
        // parsed posts LoginNoSupport, and the return inside let exits callSwitchAccount itself,
        // so switchAccount is skipped.
        val thirdPartyType = data?.takeIf { it.isNotEmpty() }?.let {
            ThirdPartyType.ThirdPartyTypeFactory.parse(it)
                ?: return GlobalEventHub.postCallback(
                    flag,
                    0,
                    ResultCode.LoginNoSupport.ordinal
                )
        }
        // Traces: null or "" call switchAccount(null), and "qoo" calls switchAccount(qoo). "QOO"
        // posts LoginNoSupport and never reaches this line.
        logicHandler.switchAccount(thirdPartyType)
    }

    /**
     * Nothing is posted back on SetRegion itself. Its only possible effect is the FAIDReady post.
     */
    private fun onSetRegion(
        flag: Int,
        data: String,
        isLoggedIn: EventHandlerContext
    ) {
        // Only DeviceLoginFlow forwards the region. It posts a sticky FAIDReady carrying the pair (3,
        // data). AccountLoginFlow ignores SetRegion.
        if (logicHandler is DeviceLoginFlow) {
            GlobalEventHub.sendAsync(EventType.FAIDReady.ordinal, 3 to data, true)
        }
    }

    /**
     * Registered with PushRoleData in withEvents. It posts no callback, and its only action is
     * helper.onLogout on the LoginFacade.
     */
    private fun onCustomerService(
        flag: Int,
        data: Any?,
        result: EventHandlerContext
    ) {
        Napier.d { customerServiceEventName() }
        helper.onLogout()
    }

    /**
     * The three transfer handlers list Login in withEvents. They pass their data straight to
     * TransferApi and post nothing here.
     */
    private fun callTransferGet(
        flag: Int,
        data: Stardust_TransferInfoOptions,
        result: EventHandlerContext
    ) {
        TransferApi.getTransferInfo(data)
    }

    private fun callTransferSave(
        flag: Int,
        data: String,
        result: EventHandlerContext
    ) {
        TransferApi.saveTransfer(data)
    }

    private fun callTransferLoad(
        flag: Int,
        data: Any?,
        result: EventHandlerContext
    ) {
        TransferApi.loadTransfer()
    }

    /**
     * 获取客服红点信息
     * */
    private fun callCustomerServiceDot(
        flag: Int,
        data: Any?,
        context: EventHandlerContext
    ) {
        // An empty game_spirit_dot config is reported as an exception, and the caller gets Fail
        // with no request sent.
        val configValue = RemoteConfigManager.getConfig("game_spirit_dot")
        // The config is fetched on every call, so a value that arrives later takes effect without
        // registering the handler again.
        if (configValue.isEmpty()) {
            ErrorReporter.reportException(Exception("game_spirit_dot is empty"))
            GlobalEventHub.postCallback(
                flag,
                0,
                ResultCode.Fail.ordinal
            )
            return
        }
        // Uri.encode percent-escapes the display name, so a name such as "a b&c" becomes a%20b%26c
        // and cannot add extra query parameters.
        val to = SdkCore.loginState.displayName.value
        // The config value must already contain a query string, because "&to=" is appended
        // directly. For example, "...?a=1" becomes "...?a=1&to=name".
        val url = "$configValue&to=${Uri.encode(to)}"
        Napier.i { describeDotUrl(url) }
        // Redirects are followed, and httpRetryCheckErrorStatus is the check that decides retries,
        // so this callback runs once with the outcome of the last try.
        HttpClient.executor.execute(
            HttpRequest(method = "GET", url = url).withFollowRedirects(true),
            { error, response ->
                if (error != null) {
                    // Any error left after the retries, including one returned by the check,
                    // answers Fail with status 0.
                    GlobalEventHub.postCallback(
                        flag,
                        0,
                        ResultCode.Fail.ordinal
                    )
                } else {
                    // Reached only when error is null. The response body is parsed as a JSON
                    // object so that ret can be read.
                    val json: JsonObject = response!!.toJsonObject()!!
                    // Example: {"ret":1} gives 1 and posts Success with status 1. {"ret":0} gives
                    // 0 and posts Unknown with status 0.
                    val ret = json.getLong("ret")
                    Napier.i { describeDotRet(ret) }
                    // Only ret equal to 1 counts as success. Any other value, or a missing ret
                    // read as null, gives Unknown.
                    if (ret != 1L) {
                        GlobalEventHub.postCallback(
                            flag,
                            0,
                            ResultCode.Unknown.ordinal
                        )
                    } else {
                        GlobalEventHub.postCallback(
                            flag,
                            1,
                            ResultCode.Success.ordinal
                        )
                    }
                }
            },
            ::httpRetryCheckErrorStatus
        )
    }

    // ==================== companion object ====================

    companion object {
        private val log = ClassLogger<LoginManager>()

        /**
         * A single shared instance is created lazily on first use.
         */
        val instanceLazy = lazy { create() }
        /**
         * instance reads through the public instanceLazy, so code can call
         * instanceLazy.isInitialized() without creating the manager. Kotlin's default lazy is
         * synchronized, so concurrent first calls share one instance.
         */
        val instance by instanceLazy

        /** 创建 LoginManager 实例 */
        private fun create(): LoginManager = LoginManager()

        /** 根据配置决策创建对应的登录流程处理器 */
        private fun createLogicHandler(instance: LoginManager): BaseLoginHandler {
            // The handler is chosen once, on first access to logicHandler, because the value is
            // lazy. An optionInt of 1, 2 or 3 selects AccountLoginFlow. Any other value, including 0,
            // selects DeviceLoginFlow. Changing the config afterwards does not swap the handler.
            val gameSwitch = SdkCore.appConfig.optionInt
            // Examples: optionInt 2 lets Link and Unlink through and logs the login_req and
            // login_fail steps. optionInt 0 makes Link answer NotReady and lets SetRegion post
            // FAIDReady.
            return when (gameSwitch) {
                1, 2, 3 -> AccountLoginFlow(instance)
                else -> DeviceLoginFlow(instance)
            }
        }

        /** 客服事件名 */
        private fun customerServiceEventName(): String = "onCustomerService"

        private fun describeLogin(data: String?): String = "callLogin - $data"

        private fun describeAlreadyLogin(): String = "callLogin,login already,uid=${SdkCore.loginState.uid.value}"

        private fun describeCurrentUser(currentUser: LoginAccount?): String =
            "callLogin,currentUser - ${currentUser?.uid}"

        private fun describeLogout(data: Boolean): String = "callLogout data=$data"

        /**
         * 登出结果处理回调
         */
        private fun onLogoutResult(flag: Int, instance: LoginManager, logOutResult: Boolean) {
            // A failed logout reports Fail and leaves the session and events untouched.
            if (!logOutResult) {
                GlobalEventHub.postCallback(
                    flag,
                    0,
                    ResultCode.Fail.ordinal
                )
            } else {
                // The session is reset before Success is posted, so a caller that reacts with a
                // new Login finds no uid and gets a fresh login.
                instance.resetSession()
                GlobalEventHub.postCallback(
                    flag,
                    1,
                    ResultCode.Success.ordinal
                )
            }
        }
        
        private fun describeLoginSuccess(loginInfo: Stardust_DataLogin, isSwitchAccount: Boolean): String =
            "handleLoginSuccessCallback,data=$loginInfo,switch=$isSwitchAccount"

        private fun describeDotUrl(url: String): String = "getCustomerServiceDotInfo url=$url"

        private fun describeDotRet(ret: Long?): String = "getCustomerServiceDotInfo ret=$ret"
    }

    /** 上报登录类型和注册信息到推送管理器 */
    fun reportLoginType(loginType: String) {
        // Precondition: loginState.regInfo and its new flag must be set before this runs, because
        // both are read with !! below.
        val loginInfo = SdkCore.loginState
        val regInfo = loginInfo.regInfo.value

        val loginProperties = mutableMapOf<String, String>(
            "login_type" to loginType,
            "language" to SystemInfo.language
        )
        // regtime is sent only when the registration time did not come from the client clock.
        if (!regInfo!!.isClientTime) {
            // The flowsdk maps carry the registration time as a string, while the
            // PushEventDispatcher map below carries the raw time value.
            loginProperties["regtime"] = regInfo.time.toString()
        }
        SdkCore.pushManager.logSdkEvent(
            "/flowsdk/event",
            mapOf("event" to "login", "data" to loginProperties),
            kind = 2
        )

        // The reg event is sent only for accounts registered within one day. It copies the login
        // properties and renames login_type to reg_type.
        if (regInfo.isWithinDays(1)) {
            // Example: {login_type=gg, language=en, regtime=...} becomes {language=en,
            // regtime=..., reg_type=gg}. The copy leaves loginProperties unchanged.
            val regProperties = loginProperties.toMutableMap()
            regProperties["reg_type"] = loginType
            regProperties.remove("login_type")
            SdkCore.pushManager.logSdkEvent(
                "/flowsdk/event",
                mapOf("event" to "reg", "data" to regProperties),
                kind = 2
            )
        }

        // This map always carries UserRegTime, even when isClientTime kept regtime out of the
        // flowsdk events.
        val pushEventData = mapOf(
            PushEventKey.UserId to loginInfo.uid.value,
            PushEventKey.UserMethod to loginType,
            PushEventKey.UserRegTime to regInfo.time
        )
        // A new account dispatches Reg before Login. Existing accounts dispatch only Login.
        if (regInfo.new!!) {
            PushEventDispatcher.dispatch(PushEventType.Reg, pushEventData)
            PushEventDispatcher.dispatch(PushEventType.Login, pushEventData)
        } else {
            PushEventDispatcher.dispatch(PushEventType.Login, pushEventData)
        }
    }

    /**
     * Example: onLoginFail(true, ResultCode.LoginNoSupport) posts LoginNoSupport on SwitchAccount
     * with status 0 and logs no login_fail step.
     */
    fun onLoginFail(isSwitchAccount: Boolean = false, txt: ResultCode = ResultCode.LoginFail) {
        // The login_fail step is logged only for AccountLoginFlow, only for non-switch logins, and only
        // with the default LoginFail code. This mirrors the login_req step in callLogin.
        if (logicHandler is AccountLoginFlow && !isSwitchAccount && txt == ResultCode.LoginFail) {
            SdkCore.pushManager.logAppEvent("login_data", mapOf("login_step" to "login_fail"))
        }
        // The failure is delivered on the SwitchAccount or Login event, depending on
        // isSwitchAccount, with status 0.
        GlobalEventHub.postCallback(
            if (isSwitchAccount) EventType.SwitchAccount.ordinal else EventType.Login.ordinal,
            0,
            txt.ordinal
        )
    }

    /**
     * sid defaults to an empty string. A caller that has a session id passes it in, and it goes
     * into the callback data unchanged.
     */
    fun onLoginSuccess(isSwitchAccount: Boolean = false, sid: String = "") {
        val loginState = SdkCore.loginState
        // Any null field in the login state becomes an empty string, so the callback data never
        // carries nulls.
        val loginInfo = Stardust_DataLogin(
            uid = loginState.uid.value ?: "",
            sid = sid,
            displayName = loginState.userName.value ?: "",
            photoUrl = loginState.accountId.value ?: "",
            region = loginState.primaryId.value ?: "",
            country = loginState.secondaryId.value ?: ""
        )
        log.info { describeLoginSuccess(loginInfo, isSwitchAccount) }
        // Success is reported with status 1 and the assembled login data, on the event matching
        // isSwitchAccount.
        GlobalEventHub.postCallback(
            if (isSwitchAccount) EventType.SwitchAccount.ordinal else EventType.Login.ordinal,
            1,
            ResultCode.Success.ordinal,
            loginInfo
        )
    }
}
