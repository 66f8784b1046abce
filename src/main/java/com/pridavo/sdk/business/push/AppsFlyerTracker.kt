/*
 * Initialises the AppsFlyer SDK from an encoded dev key held in resources, and forwards push
 * events to it as AppsFlyer events. init needs an activity from ActivityTracker, because it uses
 * one for init, for start and for reading the AppsFlyer UID into SdkCore.sdkInfo.afnid. The static
 * logEvent and the four listener methods all send through the AppsFlyerLib singleton and report
 * failures to ErrorReporter instead of throwing them.
 */
package com.pridavo.sdk.business.push

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.NamedException
import com.pridavo.sdk.common.ActivityTracker
import io.github.aakira.napier.Napier
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.util.MmkvKeys
import com.pridavo.sdk.helper.ResourceHelper
import kotlin.jvm.JvmStatic

/**
 * Maps push events onto AppsFlyer events. An ad click becomes af_ad_click, ad revenue af_ad_view,
 * a registration af_complete_registration and a login af_login. Each
 * handler catches and reports its own errors, so none escapes to the caller.
 */
class AppsFlyerTracker : PushEventListener {

    companion object {

        @JvmStatic
        fun init() {
            // A missing or empty key is reported, and init stops before it touches the AppsFlyer
            // library.
            val devKey = ResourceHelper.resString("stardust_res_AF_DEV_KEY")
            if (devKey.isNullOrEmpty()) {
                ErrorReporter.reportException(NamedException("af devKey is empty"))
                return
            }
            try {
                // The resource value is decoded with the app's sign key, and the resulting bytes
                // are read as text to get the key passed to init.
                val bDevKey = MmkvKeys.decode(SdkCore.appConfig.signKey, devKey)
                val devKey = bDevKey.decodeToString()
                // The key itself is kept out of the debug log.
                Napier.d { "AppFlyerPushHandler - devKey=***" }

                val lib = AppsFlyerLib.getInstance()
                val store = ResourceHelper.resString("stardust_res_CHUANYIN_STORE")
                // A non-empty store resource marks the install as out-of-store and sets preinstall
                // attribution before init and start run.
                if (store.isNotEmpty()) {
                    lib.setOutOfStore("chuanyin")
                    lib.setPreinstallAttribution("shalltry_int", store, "store")
                }
                val listener = ConversionListener()
                // The !! throws if no activity is tracked; the catch below reports it, and the UID
                // is not set.
                lib.init(devKey, listener, ActivityTracker.getActivity()!!)
                lib.start(ActivityTracker.activity!!)

                // Stores the AppsFlyer device UID on the shared SDK info once start has been
                // called.
                SdkCore.sdkInfo.afnid =
                    lib.getAppsFlyerUID(ActivityTracker.activity!!)
            } catch (t: Throwable) {
                ErrorReporter.reportException(t)
            }
        }

        /**
         * Sends any event name with its parameters and reports a thrown error instead of passing
         * it on.
         */
        fun logEvent(eventName: String, params: Map<String, Any>) {
            try {
                val lib = AppsFlyerLib.getInstance()
                lib.logEvent(ActivityTracker.getActivity(), eventName, params)
            } catch (t: Throwable) {
                ErrorReporter.reportException(t)
            }
        }

    }

    
    /**
     * Receives attribution callbacks; only a conversion-data failure is acted on, and it is
     * reported with the error text or an empty string.
     */
    class ConversionListener : AppsFlyerConversionListener {
        override fun onConversionDataSuccess(res: MutableMap<String, Any>?) {

        }

        override fun onConversionDataFail(error: String?) {
            ErrorReporter.reportException(NamedException("onConversionDataFail", error ?: ""))
        }

        override fun onAppOpenAttribution(res: Map<String, String>?) {

        }

        override fun onAttributionFailure(error: String?) {

        }
    }


    /**
     * The ad format is passed as it is, so a missing key sends a null af_adrev_ad_type.
     */
    override fun onAdClick(event: Map<PushEventKey, Any?>) {
        try {
            AppsFlyerLib.getInstance()
                .logEvent(
                    ActivityTracker.getActivity(), "af_ad_click",
                    mapOf("af_adrev_ad_type" to event[PushEventKey.AdFormat])
                )
        } catch (t: Throwable) {
            ErrorReporter.reportException(t)
        }

    }

    override fun onAdRevenue(event: Map<PushEventKey, Any?>) {
        try {
            // The cast throws if Value is missing or is not a Double; the event is then dropped
            // and the error reported.
            val revenue = event[PushEventKey.Value] as Double
            AppsFlyerLib.getInstance()
                .logEvent(
                    ActivityTracker.getActivity(), "af_ad_view",
                    mapOf(
                        "af_currency" to event[PushEventKey.Currency]
                        , "af_revenue" to revenue
                        , "placement" to event[PushEventKey.AdPlacement]
                        , "af_adrev_ad_type" to event[PushEventKey.AdFormat]
                    )
                )
        } catch (t: Throwable) {
            ErrorReporter.reportException(t)
        }
    }

    /**
     * Registration and login send the same two parameters and differ only in the event name.
     */
    override fun onRegistration(event: Map<PushEventKey, Any?>) {
        try {
            AppsFlyerLib.getInstance()
                .logEvent(
                    ActivityTracker.getActivity(), "af_complete_registration",
                    mapOf(
                        "af_param_1" to event[PushEventKey.UserMethod]
                        , "af_customer_user_id" to event[PushEventKey.UserId]
                    )
                )
        } catch (t: Throwable) {
            ErrorReporter.reportException(t)
        }
    }

    override fun onLogin(event: Map<PushEventKey, Any?>) {
        try {
            AppsFlyerLib.getInstance()
                .logEvent(
                    ActivityTracker.getActivity(), "af_login",
                    mapOf(
                        "af_param_1" to event[PushEventKey.UserMethod]
                        , "af_customer_user_id" to event[PushEventKey.UserId]
                    )
                )
        } catch (t: Throwable) {
            ErrorReporter.reportException(t)
        }
    }

}
