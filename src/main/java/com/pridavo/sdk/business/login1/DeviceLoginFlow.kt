/*
 * Signs in with a device id that needs no provider. startLogin loads the id from storage or
 * creates and saves a new one, binds it into SdkCore.loginState and reports success at once.
 * Region data arrives later through a single bus handler, which writes it into the same session
 * object, saves it and requests user info. The session field is shared between these steps, and
 * switching accounts is always refused.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.CacheKeys
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.StorageAccess
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.storage.MmkvStore
import com.pridavo.sdk.common.util.now

/**
 * 设备ID登录处理器。
 *
 * 登录后通过 [TokenRequest] 异步获取地区信息并保存到会话中。
 */
internal class DeviceLoginFlow(
    val manager: LoginManager
) : BaseLoginHandler() {

    override val statusHolder: LoginManager get() = manager
    /**
     * The field is volatile because it is written here and read from the event handler. It starts
     * null and is filled lazily by currentUser or by startLogin.
     */
    @Volatile var session: UserSession? = null

    override fun startLogin(type: ThirdPartyType?, isSwitchAccount: Boolean) {
        logger.log { "login start" }
        // With cachedOnly false a session is always returned. It must be assigned before
        // registerEventHandler, whose handler reads it.
        session = loadOrCreateSession(cachedOnly = false)!!
        // The session is bound before region data exists. The region is added later by the handler
        // in registerEventHandler.
        SdkCore.loginState.bind(session!!.userId, session!!.regInfo)
        manager.onLoginSuccess()
        manager.reportLoginType("device")
        registerEventHandler()
        // 认证流程开始后推送角色信息
        GlobalEventHub.sendAsync(EventType.PushRoleData.ordinal)
    }

    override fun currentUser(): LoginAccount? {
        if (session != null) return session
        session = loadOrCreateSession(cachedOnly = true)
        return session
    }

    /**
     * Login status is always reported as true without checking anything.
     */
    override fun logout(needClearToken: Boolean, cb: (Boolean) -> Unit) = cb(true)

    override fun loginWithUser(user: LoginAccount, isSwitchAccount: Boolean) {
        storeUser(user, "token", isRefresh = true)
        // This relies on bindUser in storeUser having set the uid, so the assertion fails if it
        // did not.
        val loginUid = SdkCore.loginState.uid.value!!
        manager.onLoginSuccess()
        doRequestUserInfo(loginUid, user)
        // 认证流程开始后推送角色信息
        GlobalEventHub.sendAsync(EventType.PushRoleData.ordinal)
    }

    override fun onAlreadyLoggedIn(isSwitchAccount: Boolean) { manager.onLoginSuccess() }

    override fun switchAccount(type: ThirdPartyType?) {
        // Switching the login type is always rejected with LoginNoSupport.
        GlobalEventHub.postCallback(EventType.SwitchAccount.ordinal, 0, ResultCode.LoginNoSupport.ordinal)
    }

    /** 注册令牌请求结果处理器，并发起令牌请求。 */
    private fun registerEventHandler() {
        logger.log { "requestUserToken start" }
        val id = GlobalEventHub.bus.observeTimes<Any?>(1) obs@{ i, o, ctx ->
            if (o == null) { ctx.eventQueue.slots.remove(i); return@obs }
            val data = o as TokenRequest.Data
            val currentSession = session!!
            currentSession.userInfo = RegionInfo(data.region, data.country)
            currentSession.saveSession()
            // No login type is passed, so the type is reported only once, from startLogin.
            storeUser(session!!, null, isRefresh = false)
            val loginUid = SdkCore.loginState.uid.value!!
            doRequestUserInfo(loginUid)
        }
        // The request is sent only after the observer is registered, so its result has a handler
        // waiting.
        TokenRequest().requestToken(Int.MAX_VALUE, id)
    }

    private fun storeUser(user: LoginAccount, loginType: String?, isRefresh: Boolean) {
        // The codec's platform prefix is added before binding, so loginState holds the prefixed
        // uid.
        val uid = LoginSession.codec.addPlatformPrefix(user.uid)
        logger.log { "doSomethingWhenSuccess,uid=$uid,regionInfo=${user.regionInfo}" }
        SdkCore.loginState.bindUser(uid, isRefresh, user)
        if (loginType != null) {
            manager.reportLoginType(loginType)
        }
    }

    private fun loadOrCreateSession(cachedOnly: Boolean) : UserSession?{
        val sp = StorageAccess.getStorage(MmkvStore)
        val value = sp.getString(CacheKeys.deviceUidKey)
        if(!value.isNullOrEmpty()){
            // The stored value has the form "time^uid". Both parts must be non-empty, so "123^abc"
            // gives time 123 and uid "abc", while "^abc" falls through.
            val parts = value.split('^')
            if (parts.size >= 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
                // A non-numeric time does not reject the entry. The current time is used instead.
                val time = parts[0].toLongOrNull() ?:  now()
                val uid = parts[1]
                // A loaded entry is marked unverified, whereas a newly created device id is marked
                // verified.
                return UserSession(uid, time, verified = false)
            }
        }
        // Pure reads stop here, so they never create or persist a new device id.
        if(cachedOnly) return null
        // A new id is built from the SDK's did and saved at once, so the next load reuses it.
        val uid = LoginFacade.instance.buildDeviceId(SdkCore.sdkInfo.did)
        val session = UserSession(uid, now(),true)
        session.saveSession()
        return session
    }


}
