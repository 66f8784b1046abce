/*
 * Exposes the SDK's public, Java-callable API as static methods. Most of them log and turn each
 * call into a GlobalEventHub event keyed by an EventType ordinal, with an optional payload and
 * result callback; the managers attached in mainSDKInit handle these events. Touching the object
 * first schedules mainSDKInit on the main thread. A few calls bypass the hub: user and
 * linked-account data are read from SdkCore and LoginManager, local strings go to an MMKV-backed
 * store, and getTime1 makes its own HTTP request. Deprecated overloads forward to newer ones, and
 * every unionId argument is ignored.
 */
package com.pridavo.sdk

import com.pridavo.sdk.business.ads.BannerAdModule
import com.pridavo.sdk.business.ads.AppOpenAdHandler
import com.pridavo.sdk.business.ads.InterAdModule
import com.pridavo.sdk.business.ads.RewardAdModule
import com.pridavo.sdk.business.charge.ChargeManager
import com.pridavo.sdk.business.init.InitEventHandler
import com.pridavo.sdk.business.push.PushEventRecorder
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.logger.SdkAntilog
import io.github.aakira.napier.Napier
import com.pridavo.sdk.business.BusinessHelper
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.ads.AdCallbackHolder
import com.pridavo.sdk.business.ads.BannerAdController
import com.pridavo.sdk.business.login1.LoginManager
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.SdkConfig
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.http.HttpClient
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.httpRetryCheckErrorStatus
import com.pridavo.sdk.common.storage.MmkvStore
import com.pridavo.sdk.business.SdkCore
import kotlin.ReplaceWith
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Runs once, from the object's init. The Napier base logger is installed before the managers are
 * attached, so the log call below and any logging during attachment go through SdkAntilog.
 * LoginManager is the shared lazy instance, while most other handlers are created fresh here.
 */
private fun mainSDKInit() {
    Napier.base(SdkAntilog())
    GlobalEventHub.bus.attachManagers(
        InitEventHandler(),
        LoginManager.instanceLazy.value,
        ChargeManager(),
        BannerAdModule(),
        RewardAdModule(),
        InterAdModule(), AppOpenAdHandler(),
        SdkCore.pushManager,
        *DefaultEventListeners.createListeners()
    )
    Napier.i {
        "${Stardust_SDK::class.simpleName}::mainSDKInit"
    }
}

object Stardust_SDK {

    /**
     * Store named "app" that holds the strings written by localSetString; it is created on first
     * use.
     */
    private val gameKVHelper by lazy {
        MmkvStore("app")
    }

    /**
     * Managers are attached through Dispatcher on the main thread, whichever thread first touches
     * Stardust_SDK.
     */
    init {
        Dispatcher.runOnMainThread(::mainSDKInit)
    }

    @JvmStatic
    fun abtestConfig(fn: (Int, String, Map<String, String>) -> Unit) {
        // Defaults are ts = 10 and once = true.
        abtestConfig(10, true, fn)
    }

    @JvmStatic
    fun abtestConfig(ts: Int, once: Boolean, fn: (Int, String, Map<String, String>) -> Unit) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "abtestConfig" })
        // The payload is Pair(once, ts), with the boolean first. fn gets a code, a message and a
        // string-to-string map.
        GlobalEventHub.postRequest(EventType.AbtestConfig.ordinal, Pair(once, ts), fn)
    }

    @JvmStatic
    fun abtestConfigStop() {
        GlobalEventHub.sendAsync(EventType.AbtestConfigStop.ordinal)
    }

    @JvmStatic
    fun activeSetCallback(fn: (String, String?) -> Unit) {
        // Stored directly in SdkCore instead of sent through the hub; each call replaces the
        // previous callback.
        SdkCore.eventCallback.value = fn
    }

    @JvmStatic
    fun appOpenAdLoad() {
        appOpenAdLoad(null)
    }

    @JvmStatic
    fun appOpenAdLoad(fn: ((Int, String, String) -> Unit)? = null) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "appOpenAdLoad" })
        // A null result string is turned into "", so fn never sees null. A null fn still triggers
        // the preload.
        GlobalEventHub.postRequest(EventType.AdAppOpenPreload.ordinal, false) { code, msg, data: String? ->
            fn?.invoke(code, msg, data ?: "")
        }
    }

    @JvmStatic
    fun appOpenAdStart(fn: (Int, String, String) -> Unit) {
        appOpenAdStart("start", fn)
    }

    @JvmStatic
    fun appOpenAdStart(pname: String, fn: (Int, String, String) -> Unit) {
        // Passes true as AdCallbackHolder's third argument, the slot that fullVideoAdShow fills
        // with skipLoading.
        GlobalEventHub.sendAsync(EventType.AdAppOpenShow.ordinal, AdCallbackHolder(pname, fn, true))
    }

    @JvmStatic
    fun appOpenAdStop() {
        GlobalEventHub.sendAsync(EventType.AdAppOpenStop.ordinal)
    }

    @JvmStatic
    fun bannerAdHide() {
        GlobalEventHub.sendAsync(EventType.AdBannerHide.ordinal)
    }

    @JvmStatic
    fun bannerAdInit() {
        GlobalEventHub.sendAsync(EventType.AdBannerInit.ordinal)
    }

    @JvmStatic
    fun bannerAdShow(pname: String) {
        // The banner is placed at the bottom by default.
        bannerAdShow(pname, true)
    }

    @JvmStatic
    fun bannerAdShow(pname: String, atBottom: Boolean) {
        GlobalEventHub.sendAsync(EventType.AdBannerShow.ordinal, BannerAdController.BannerAdRequest(pname, atBottom))
    }

    @JvmStatic
    fun charge(productId: String) {
        charge(Stardust_ChargeOptions(productId))
    }

    @JvmStatic
    fun charge(options: Stardust_ChargeOptions) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "charge" })
        // Only code 0 is handled here, by toasting msg; purchase results reach the app through the
        // callback set with chargeSetCallback.
        GlobalEventHub.postRequest(EventType.Charge.ordinal, options) { code, msg, data: Any? ->
            if (code == 0) {
                BusinessHelper.showToast(msg)
            }
        }
    }

    @JvmStatic
    fun chargeFinish(orderSn: String) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "chargeFinish" })
        // Only the order number is sent, and no result is reported back to the caller.
        GlobalEventHub.sendAsync(EventType.ChargeFinished.ordinal, orderSn)
    }

    @JvmStatic
    fun chargeProducts(list: List<String>, fn: (code: Int, msg: String?, list: List<Stardust_DataChargeProduct>?) -> Unit) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "chargeProducts $list -> $list" })
        // The id list is the payload; fn receives the product details, or a null list.
        GlobalEventHub.postRequest(EventType.ChargeProducts.ordinal, list, fn)
    }

    @JvmStatic
    fun chargeRecovery() {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "chargeRecovery" })
        // Code 1 shows the localized ChargeNotItemRestored text; any other code shows the
        // handler's own message. Nothing is returned to the caller.
        GlobalEventHub.postListener(EventType.ChargeRecovery.ordinal) { code, msg, data: Any? ->
            if (code != 1) {
                BusinessHelper.showToast(msg)
            } else {
                BusinessHelper.showToast(AppConfigLoader.getLocalizedText(ResultCode.ChargeNotItemRestored))
            }
        }
    }

    @JvmStatic
    fun chargeSetCallback(fn: (Int, String, Stardust_DataCharge) -> Unit) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "chargeSetCallback" })
        // The callback travels as the event payload; results of later charge calls reach the app
        // through it.
        GlobalEventHub.sendAsync(EventType.ChargeSetCallback.ordinal, fn)
    }

    @JvmStatic
    fun customLogin(type: String, fn: (Int, String, Stardust_DataLogin) -> Unit) {
        customLogin(type, fn, null)
    }

    @Deprecated("use customLogin(type, fn)")
    @JvmStatic
    fun customLogin(
        type: String,
        fn: (Int, String, Stardust_DataLogin) -> Unit,
        chargeFn: ((Int, String, Stardust_DataCharge) -> Unit)?,
    ) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "customLogin" })
        // The type string is the payload. Plain login sends null, and customLoginToken sends
        // "token" on the same Login event.
        GlobalEventHub.postRequest(EventType.Login.ordinal, type, fn)
        // The charge callback is registered after the login request is posted, through the same
        // path as chargeSetCallback.
        if (chargeFn != null) chargeSetCallback(chargeFn)
    }

    @JvmStatic
    fun customLoginToken(fn: (Int, String, Stardust_DataLogin) -> Unit) {
        customLoginToken(fn, null)
    }

    @Deprecated("use customLoginToken(fn)")
    @JvmStatic
    fun customLoginToken(
        fn: (Int, String, Stardust_DataLogin) -> Unit,
        chargeFn: ((Int, String, Stardust_DataCharge) -> Unit)?,
    ) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "customLoginToken" })
        GlobalEventHub.postRequest(EventType.Login.ordinal, "token", fn)
        if (chargeFn != null) chargeSetCallback(chargeFn)
    }

    @JvmStatic
    fun fullVideoAdPreload() {
        fullVideoAdPreload("")
    }

    @Deprecated("unionId not support")
    @JvmStatic
    fun fullVideoAdPreload(unionId: String) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "fullVideoAdPreload" })
        // The unionId is dropped. The explicit null selects the overload with a nullable callback,
        // so the preload runs without one.
        fullVideoAdPreload(null)
    }

    @JvmStatic
    fun fullVideoAdPreload(fn: ((Int, String, String) -> Unit)? = null) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "fullVideoAdPreload" })
        // Same shape as appOpenAdLoad: the payload is false, and a null result string reaches fn
        // as "".
        GlobalEventHub.postRequest(EventType.AdInterPreload.ordinal, false) { code, msg, data: String? ->
            fn?.invoke(code, msg, data ?: "")
        }
    }

    @JvmStatic
    fun fullVideoAdShow(pname: String, fn: (Int, String, String) -> Unit) {
        // Fills in an empty unionId and, through the next overload, skipLoading = false.
        fullVideoAdShow("", pname, fn)
    }

    @Deprecated("unionId not support")
    @JvmStatic
    fun fullVideoAdShow(unionId: String, pname: String, fn: (Int, String, String) -> Unit) {
        fullVideoAdShow(unionId, pname, false, fn)
    }

    @Deprecated("unionId not support")
    @JvmStatic
    fun fullVideoAdShow(
        unionId: String,
        pname: String,
        skipLoading: Boolean,
        fn: (Int, String, String) -> Unit,
    ) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "fullVideoAdShow" })
        // Only pname, fn and skipLoading reach the handler; unionId is not forwarded.
        GlobalEventHub.sendAsync(EventType.AdInterShow.ordinal, AdCallbackHolder(pname, fn, skipLoading))
    }

    @JvmStatic
    fun getCustomerServiceDot(fn: (Int, String, Any?) -> Unit) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "getCustomerServiceDot" })
        // Each result schedules another call 600 seconds later on the main thread, so fn keeps
        // firing indefinitely. Every further direct call to this method starts another independent
        // polling chain.
        GlobalEventHub.postListener(EventType.CustomerServiceDot.ordinal) { code, msg, data: Any? ->
            fn(code, msg, data)
            // poll again after 600 seconds
            Dispatcher.postMainDelayed(600.0.toDuration(DurationUnit.SECONDS)) {
                getCustomerServiceDot(fn)
            }
        }
    }

    @JvmStatic
    fun getLinkedList(): List<String> {
        // With no current user the result is an empty list, not null.
        return LoginManager.instanceLazy.value.getCurrentUser()?.scopes ?: emptyList()
    }

    @JvmStatic
    fun getPlatform(): String {
        return SdkConfig.CHANNEL
    }

    @JvmStatic
    fun getPrivacyURL(): String {
        return BusinessHelper.privacyUrl
    }

    @JvmStatic
    fun getTime1(
        fn: (Int, String, Long?) -> Unit
    ) {
        // This request bypasses the event hub: the URL comes from SdkCore.buildUrl, redirects are
        // followed, and the executor callback reports straight to fn.
        val request = HttpRequest("GET", SdkCore.buildUrl("/proxygo/sdk/api/getTime1")).also { r ->
            r.followRedirects.value = true
        }
        // httpRetryCheckErrorStatus is passed to the executor as the retry check.
        HttpClient.executor.execute(request, { err, httpResult ->
            if (err != null) {
                fn(0, ErrorReporter.messageFor(ResultCode.Fail.ordinal), null)
                return@execute
            }
            // The body is trimmed and parsed as a Long. For example, " 12345\n" gives code 1 with
            // 12345. An empty or non-numeric body, 0 or a negative value gives code 0 with a null
            // time.
            val timestamp = httpResult!!.data.toString().trim().toLongOrNull()
            if (timestamp != null && timestamp > 0) {
                fn(1, ErrorReporter.messageFor(ResultCode.Success.ordinal), timestamp)
            } else {
                fn(0, ErrorReporter.messageFor(ResultCode.Fail.ordinal), null)
            }
        }, ::httpRetryCheckErrorStatus)
    }

    @JvmStatic
    fun getTransferInfo(
        options: Stardust_TransferInfoOptions,
        fn: (code: Int, msg: String?, res: Stardust_DataTransferInfo?) -> Unit,
    ) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "getTransferInfo" })
        GlobalEventHub.postRequest(EventType.TransferGet.ordinal, options, fn)
    }

    @JvmStatic
    fun getUser(): Stardust_DataGetUser {
        // Each null field in loginState becomes "", so the returned object holds no nulls.
        return SdkCore.loginState.run {
            Stardust_DataGetUser(
                uid.value ?: "",
                userName.value ?: "",
                accountId.value ?: "",
                primaryId.value ?: "",
                secondaryId.value ?: ""
            )
        }
    }

    @JvmStatic
    fun getUserURL(): String? {
        return BusinessHelper.userAgreementUrl
    }

    @JvmStatic
    fun init(appv: String, fn: (Int, String, Stardust_DataInit) -> Unit) {
        init(Stardust_InitOptions(appv), fn)
    }

    @JvmStatic
    fun init(options: Stardust_InitOptions, fn: (Int, String, Stardust_DataInit) -> Unit) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "init" })
        GlobalEventHub.postRequest(EventType.Init.ordinal, options, fn)
    }

    @JvmStatic
    fun lbGlobalQuery(fn: (Int, String, List<Stardust_DataLbQuery>) -> Unit) {
        lbGlobalQuery(false, fn)
    }

    @JvmStatic
    fun lbGlobalQuery(up: Boolean, fn: (Int, String, List<Stardust_DataLbQuery>) -> Unit) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "lbGlobalQuery - $up" })
        // The payload is Pair(global type, up); the one-argument overload sends up = false.
        GlobalEventHub.postRequest(
            EventType.LeaderboardQuery.ordinal,
            Pair(Stardust_LbQueryInitOptions.Type.global, up),
            fn
        )
    }

    @JvmStatic
    fun lbQueryInit(options: Stardust_LbQueryInitOptions) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "lbQueryInit" })
        GlobalEventHub.sendAsync(EventType.LeaderboardQueryInit.ordinal, options)
    }

    @JvmStatic
    fun lbScore(score: Int) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "lbScore" })
        // The score is sent without a callback, so the caller gets no result for it.
        GlobalEventHub.sendAsync(EventType.LeaderboardScore.ordinal, score)
    }

    @JvmStatic
    fun lbUserUpdate(
        options: Stardust_LbUserUpdateOptions,
        fn: (code: Int, msg: String?, res: Any?) -> Unit,
    ) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "lbUserUpdate" })
        GlobalEventHub.postRequest(EventType.LeaderboardUserUpdate.ordinal, options, fn)
    }

    @JvmStatic
    fun link(type: String, fn: (code: Int, msg: String?, res: Any?) -> Unit) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "link" })
        GlobalEventHub.postRequest(EventType.Link.ordinal, type, fn)
    }

    @JvmStatic
    fun localGetString(k: String): String? {
        return gameKVHelper.getString(k)
    }

    @JvmStatic
    fun localSetString(k: String, v: String) {
        gameKVHelper.putString(k, v, true)
    }

    @JvmStatic
    fun login(fn: (Int, String, Stardust_DataLogin) -> Unit) {
        login(fn, null)
    }

    @Deprecated("use login(fn)")
    @JvmStatic
    fun login(
        fn: (Int, String, Stardust_DataLogin) -> Unit,
        chargeFn: ((Int, String, Stardust_DataCharge) -> Unit)?,
    ) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "login" })
        GlobalEventHub.postRequest(EventType.Login.ordinal, null, fn)
        if (chargeFn != null) chargeSetCallback(chargeFn)
    }

    @JvmStatic
    fun logout(fn: (Int, String, Any?) -> Unit) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "logout" })
        logout(false, fn)
    }

    @JvmStatic
    fun logout(deleteAccount: Boolean, fn: (Int, String, Any?) -> Unit) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "logout, deleteAccount=$deleteAccount" })
        // Plain logout sends false; only this two-argument form can request account deletion.
        GlobalEventHub.postRequest(EventType.Logout.ordinal, deleteAccount, fn)
    }

    @JvmStatic
    fun manageSubscriptions(productId: String? = null) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "manageSubscriptions" })
        GlobalEventHub.sendAsync(EventType.ManageSubscriptions.ordinal, productId)
    }

    @JvmStatic
    fun pushEvent(event: String, data: Map<String, Any?>) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "pushEvent-$event" })
        // Every event is logged through the push manager. Only names starting with "af_" also go
        // to the hub as a CustomerEvent carrying Pair(event, data).
        SdkCore.pushManager.logAppEvent(event, data, true)
        if (event.startsWith("af_")) {
            GlobalEventHub.sendAsync(EventType.CustomerEvent.ordinal, Pair(event, data))
        }
    }

    @JvmStatic
    fun pushRoleData(roleId: String, roleName: String, serverId: String, roleLevel: String) {
        // Role fields are sent under the short keys rid, rnm, sid and rlv to the /flowsdk/event
        // path.
        SdkCore.pushManager.logSdkEvent("/flowsdk/event", mapOf(
            "event" to "role",
            "data" to mapOf(
                "rid" to roleId,
                "rnm" to roleName,
                "sid" to serverId,
                "rlv" to roleLevel
            )
        ))
        // Values are copied only when a uid is present, with this mapping: roleName to avatarUrl,
        // roleId to displayName, serverId to email and roleLevel to phone.
        SdkCore.loginState.apply {
            if (hasUid()) {
                avatarUrl.value = roleName
                displayName.value = roleId
                email.value = serverId
                phone.value = roleLevel
            }
        }
        GlobalEventHub.sendAsync(EventType.PushRoleData.ordinal)
    }

    @JvmStatic
    fun requestReview() {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "requestReview" })
        // The handler's result is only logged; the caller gets no callback.
        GlobalEventHub.postListener(EventType.RequestView.ordinal) { code, msg, data: Any? ->
            Napier.i(tag = Stardust_SDK::class.simpleName, message = { "requestReview callback" })
        }
    }

    @Deprecated(
        "fn not support",
        ReplaceWith("requestReview()", "com.pridavo.sdk.Stardust_SDK.requestReview")
    )
    @JvmStatic
    fun requestReview(fn: (code: Int, msg: String?, res: Any?) -> Unit) {
        requestReview()
        // fn gets code 1 and the localized Success text on the main thread without waiting for the
        // review flow's result.
        Dispatcher.runOnMainThread {
            fn(
                1,
                AppConfigLoader.getLocalizedText(ResultCode.Success),
                null
            )
        }
    }

    @JvmStatic
    fun requestStoreGuide(fn: (code: Int, msg: String?, res: Any?) -> Unit) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "requestStoreGuide" })
        GlobalEventHub.postListener(EventType.StoreGuide.ordinal) { code, msg, res: Any? ->
            fn(code, msg, res)
        }
    }

    @JvmStatic
    fun rewardAdPreload() {
        rewardAdPreload("", null)
    }

    @Deprecated("unionId not support")
    @JvmStatic
    fun rewardAdPreload(unionId: String) {
        rewardAdPreload(unionId, null)
    }

    @Deprecated("unionId not support")
    @JvmStatic
    fun rewardAdPreload(unionId: String, fn: ((Int, String, String) -> Unit)? = null) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "rewardAdPreload" })
        // unionId is ignored; the no-argument and unionId-only overloads pass a null fn. A failed
        // preload carries no payload, so fn then gets "".
        GlobalEventHub.postRequest(EventType.AdRewardPreload.ordinal, false) { code, msg, data: String? ->
            fn?.invoke(code, msg, data ?: "")
        }
    }

    @JvmStatic
    fun rewardAdPreload(fn: (Int, String, String) -> Unit) {
        // An empty unionId selects the two-argument overload, which ignores it.
        rewardAdPreload("", fn)
    }

    @JvmStatic
    fun rewardAdShow(pname: String, fn: (Int, String, String) -> Unit) {
        rewardAdShow("", pname, fn)
    }

    @Deprecated("unionId not support")
    @JvmStatic
    fun rewardAdShow(unionId: String, pname: String, fn: (Int, String, String) -> Unit) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "rewardAdShow" })
        // AdCallbackHolder is built without the third argument that appOpenAdStart and
        // fullVideoAdShow pass.
        GlobalEventHub.sendAsync(EventType.AdRewardShow.ordinal, AdCallbackHolder(pname, fn))
    }

    @JvmStatic
    fun showAccountCenter() {
        Napier.i(tag = Stardust_SDK::class.simpleName, message = { "showAccountCenter" })
        GlobalEventHub.sendAsync(EventType.ShowAccountCenter.ordinal)
    }

    @JvmStatic
    fun showCustomerService() {
        Napier.i(tag = Stardust_SDK::class.simpleName, message = { "showCustomerService" })
        GlobalEventHub.sendAsync(EventType.CustomerService.ordinal)
    }

    @JvmStatic
    fun socialShare(
        options: Stardust_SocialShareOptions,
        fn: (code: Int, msg: String?, res: Any?) -> Unit,
    ) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "socialShare" })
        GlobalEventHub.postRequest(EventType.SocialShare.ordinal, options, fn)
    }

    @JvmStatic
    fun switchAccount(type: String, fn: (Int, String, Stardust_DataLogin) -> Unit) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "switchAccount" })
        GlobalEventHub.postRequest(EventType.SwitchAccount.ordinal, type, fn)
    }

    @JvmStatic
    fun transferLoad(fn: (code: Int, msg: String?, d: String?) -> Unit) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "transferLoad" })
        // fn is registered as the listener itself, so it receives the handler's code, message and
        // string unchanged.
        GlobalEventHub.postListener(EventType.TransferLoad.ordinal, fn)
    }

    @JvmStatic
    fun transferSave(d: String, fn: (code: Int, msg: String?, res: Any?) -> Unit) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "transferSave" })
        GlobalEventHub.postRequest(EventType.TransferSave.ordinal, d, fn)
    }

    @JvmStatic
    fun unlink(type: String, fn: (code: Int, msg: String?, res: Any?) -> Unit) {
        Napier.v(tag = Stardust_SDK::class.simpleName, message = { "unlink" })
        GlobalEventHub.postRequest(EventType.Unlink.ordinal, type, fn)
    }


    /**
     * Only logs, but calling it forces this object's init, which schedules mainSDKInit;
     * Stardust_SDKAndroid calls it from its own init.
     */
    internal fun initialize() {
        Napier.i(message = { "${Stardust_SDK::class.simpleName}::initialize" })
    }
}
