/*
 * Sets up the SDK's platform services for the host app. On activation it tracks the activity,
 * sends Crashlytics errors onward, reads the advertising ID off the caller's thread and
 * initialises Remote Config; initialize starts attribution, consent, the notification prompt and
 * delayed token fetches. Outcomes of user-facing actions (store review, store guide dialog, remote
 * config fetches) go back as events on GlobalEventHub carrying a ResultCode or RemoteConfigResult.
 * Many methods read ActivityTracker.activity with !!, so onBecomeActive must have run with a live
 * Activity before they are called. The companion wraps advertising ID, user property and remote
 * config lookups.
 */
package com.pridavo.sdk.business.init

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.pridavo.sdk.Stardust_InitOptions
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.BusinessHelper
import com.pridavo.sdk.business.OnRequestPermissionResultData
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.SdkMetaData
import com.pridavo.sdk.business.ads.ConsentManager
import com.pridavo.sdk.business.push.AppsFlyerTracker
import com.pridavo.sdk.business.yingxiongmaoxiantuan.DialogHandler
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.ErrorHandler
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.executor.Dispatcher
import io.github.aakira.napier.Napier
import com.pridavo.sdk.common.storage.MmkvStore
import kotlin.time.Duration.Companion.seconds

open class SdkInitializer {
    /**
     * The cast throws if activity is null or not an Activity, before any step below runs; after
     * it, activity is smart-cast so application can be read.
     */
    open fun onBecomeActive(activity: Any?) {
        // Track the current activity and register application lifecycle handling
        ActivityTracker.initWithActivity(
            ErrorReporter,
            activity as Activity,
        )
        HeartBeatLifecycle.register(activity.application)
        // Activation is announced on the hub before the app config is validated and before
        // Firebase is set up.
        GlobalEventHub.sendAsync(EventType.OnBecomeActive.ordinal, null, true)

        SdkCore.appConfig.validate()

        // Set the Crashlytics user identifier to the device ID
        FirebaseCrashlytics.getInstance().setUserId(SdkCore.sdkInfo.did)
        // From here on, exceptions passed to ErrorReporter are recorded in Crashlytics.
        ErrorReporter.setErrorHandler(CrashlyticsErrorHandler())

        // Asynchronously fetch and save the advertising identifier
        fetchAdIdAsync()

        FirebaseRemoteConfigInit.init()
    }

    /**
     * The activity argument is not read; only the pending launch URI from LaunchUriHolder is
     * logged.
     */
    open fun logMainIntentData(activity: Any?) {
        Napier.d {
            "mainIntentData - " + LaunchUriHolder.takePendingUri()
        }
    }

    open fun isAdEnabled() = false

    open fun isAliEnabled() = false

    /**
     * Opens this app's page in the Play Store app and answers RequestView: 1 once it opened, 0 when
     * it could not be started.
     */
    open fun requestReview() {
        val opened = try {
            // A missing tracked activity throws here and is caught below, producing the same
            // 0/Fail reply as a failed start.
            val activity = ActivityTracker.activity!!
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                // Pinning the Play Store package makes startActivity throw
                // ActivityNotFoundException when that app is absent, which lands in the catch.
                setPackage("com.android.vending")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
            true
        } catch (t: Throwable) {
            ErrorReporter.reportException(t)
            false
        }
        // Exactly one reply is posted per call: value 1 with Success, or 0 with Fail.
        GlobalEventHub.postCallback(
            EventType.RequestView.ordinal, if (opened) 1 else 0,
            (if (opened) ResultCode.Success else ResultCode.Fail).ordinal, null
        )
    }

    /**
     * Hands text to the store-guide copy dialog. Its answer is the StoreGuide reply: 1 once the
     * store opened, 0 when closed or failed (or when no dialog could be shown).
     */
    open fun showStoreGuide(text: String) {
        // When the dialog is shown, the reply comes only from this callback; the check below
        // covers the case where confirm reports it could not show.
        val shown = DialogHandler.confirm(text) { opened ->
            if (opened) {
                GlobalEventHub.postCallback(EventType.StoreGuide.ordinal, 1, ResultCode.Success.ordinal, null)
            } else {
                GlobalEventHub.postCallback(EventType.StoreGuide.ordinal, 0, ResultCode.Fail.ordinal, null)
            }
        }
        if (!shown) {
            GlobalEventHub.postCallback(EventType.StoreGuide.ordinal, 0, ResultCode.Fail.ordinal, null)
        }
    }

    open fun onIdle() {

    }

    open fun onReset() {
    }

    open fun isEnabled(): Boolean {
        return SdkMetaData.recordingScreen
    }

    /**
     * Fetch FCM token in background.
     */
    open fun fetchFcmToken() {
        // Tying the listener to the activity means it is dropped if that activity stops before the
        // token arrives; a null tracked activity throws here.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(ActivityTracker.activity!!) { fetchTask ->
            if (!fetchTask.isSuccessful) {
                return@addOnCompleteListener
            }

            // The token is only logged; it is not stored or sent anywhere here.
            val fcmToken: String? = fetchTask.result
            Napier.d { "fcmToken=$fcmToken" }
        }
    }

    /**
     * Fetch Firebase Installation token in background.
     */
    fun fetchInstallationToken() {
        // getToken(false) reuses a valid cached installation auth token instead of forcing a
        // refresh.
        FirebaseInstallations.getInstance()
            .getToken(false)
            .addOnCompleteListener { fetchTask ->
            if (fetchTask.isSuccessful && fetchTask.result != null) {
                Napier.d { "abToken=${fetchTask.result.token}" }
            }
        }
    }

    /**
     * Configure Firebase Remote Config settings.
     */
    fun configureRemoteConfig() {
        // Example: 12 * 60 = 720 seconds, so fetched values younger than 12 minutes are served
        // without a network call; each fetch may take up to 30 seconds.
        val configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds((12 * 60).toLong())
            .setFetchTimeoutInSeconds(30)
            .build()

        // The returned task is not awaited, so callers cannot tell when the settings take effect.
        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings)
    }

    /**
     * Fetch the advertising identifier and persist it to the manager.
     */
    open fun fetchAdIdAsync() {
        // The advertising ID lookup blocks on Play Services, so it runs on a background executor
        // rather than the caller's thread.
        Dispatcher.executeAsync {
            // When the lookup fails the getter returns null and nothing below happens: no
            // FAIDReady event and no stored ID.
            advertisingId?.let { id ->
                // Slot 4 holds the advertising identifier
                SdkCore.sdkInfo.adid = id
                GlobalEventHub.sendAsync(EventType.FAIDReady.ordinal)
                ActivityTracker.setAdId(ErrorReporter, id)
                MmkvStore.getStore().putString("ad_id", id, true)
            }
        }
    }

    fun requestNotificationPermission(permission: String) {
        // The value returned by observeTimes for a single observation of
        // handlePermissionRequestResult is stored with BusinessHelper under 6012, the same code
        // passed to requestPermissions and checked in the handler.
        val success = GlobalEventHub.bus.observeTimes(
            1,
            ::handlePermissionRequestResult
        )
        // Simple runtime permission request for notifications (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Napier.d {
                "requestNotificationPermission 开始请求权限"
            }
            BusinessHelper.putSecondary(
                6012,
                success
            )
            // If no activity is tracked, no request is made.
            ActivityTracker.activity?.requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                6012
            )
        }
    }

    /**
     * Only logs the outcome: a null result or any request code other than 6012 is ignored, and an
     * empty grant list counts as denied.
     */
    private fun handlePermissionRequestResult(
        requestCode: Int,
        result: OnRequestPermissionResultData?,
        ctx: EventHandlerContext,
    ) {
        Napier.d {
            "requestNotificationPermission 请求权限回调"
        }
        // Android 13+ POST_NOTIFICATIONS result handling
        if (result?.requestCode == 6012) {
            val grant = result.grantResultList
            if (grant.isNotEmpty() && grant[0] == PackageManager.PERMISSION_GRANTED) {
                Napier.d {
                    "requestNotificationPermission 请求权限回调 授予成功"
                }
            } else {
                Napier.d {
                    "requestNotificationPermission 请求权限回调 授予失败， 被拒绝"
                }
            }
        }
    }

    open fun initialize(options: Stardust_InitOptions) {
        if (options.showSdkPrivacy) {
            DialogHandler
        }
        // Start-up runs in this order: attribution, a flow-start event, the consent request, then
        // the notification prompt; token fetches wait 30 seconds.
        AppsFlyerTracker.init()

        // gp is "1" when the Play Store app is installed, otherwise "0".
        FlowEvents.sendFlowStart(
            extNoLevel = mutableMapOf(
                "gp" to if (BusinessHelper.isPlayStoreInstalled()) "1" else "0"
            )
        )
        ConsentManager.requestConsent()

        // Runtime permission request for notifications
        if (!hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
            // Below Android 13 hasPermission always returns true, so this is reached only on 13+
            // when the permission is not yet granted.
            requestNotificationPermission(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Fetch the messaging and installation tokens after a delay
        Dispatcher.scheduleDelayed(30.seconds) {
            // Both fetches only log their tokens; fetchFcmToken needs a tracked activity when the
            // delay ends.
            fetchFcmToken()
            fetchInstallationToken()
        }
    }

    /**
     * fn runs first and any exception it throws propagates, skipping the native library check.
     */
    open fun runAndFinish(fn: () -> Unit) {
        fn()
        LaunchUriHolder.checkNativeLib()
    }

    companion object AnalyticsHelper {
        /**
         * Each read queries Play Services again and blocks, so it must stay off the main thread;
         * any failure, including no tracked activity, is reported and yields null.
         */
        val advertisingId: String?
            get() = try {
                val advertisingIdInfo =
                    AdvertisingIdClient.getAdvertisingIdInfo(ActivityTracker.activity!!)
                advertisingIdInfo.id
            } catch (error: Throwable) {
                ErrorReporter.reportException(error)
                null
            }


        fun setUserProperty2(key: String, value: String) {
            // A null tracked activity throws here.
            FirebaseAnalytics.getInstance(ActivityTracker.activity!!).setUserProperty(key, value)
        }

        fun getRemoteConfigString(key: String): String {
            // Reads only activated values, so freshly fetched ones appear after
            // RemoteConfigFetchListener activates them.
            return FirebaseRemoteConfig.getInstance().getString(key)
        }
    }

    /**
     * cacheExpiration 0 uses the configured minimum fetch interval (720 s once
     * configureRemoteConfig has run); any other value, for example 60, lets cached data older than
     * 60 seconds be refetched. The outcome arrives later as a RemoteConfigResult under eventId.
     */
    fun fetchRemoteConfig(eventId: Int, cacheExpiration: Int) {
        val completeListener = RemoteConfigFetchListener(eventId)
        // Fetch configuration from Firebase
        if (cacheExpiration == 0) {
            FirebaseRemoteConfig.getInstance().fetch().addOnCompleteListener(completeListener)
        } else {
            FirebaseRemoteConfig.getInstance().fetch(cacheExpiration.toLong())
                .addOnCompleteListener(completeListener)
        }
    }

    /**
     * On Android 13+ this checks against the tracked activity and throws when none is set.
     */
    fun hasPermission(permission: String): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val result =
                ContextCompat.checkSelfPermission(ActivityTracker.activity!!, permission)
            result == PackageManager.PERMISSION_GRANTED
        } else {
            // Always granted below Android 13
            Napier.d {
                "checkNotificationPermission 在 Android 12 及以下版本，通知权限默认授予"
            }
            true
        }
    }

    /**
     * Forwards reported errors to Crashlytics.
     */
    class CrashlyticsErrorHandler : ErrorHandler {
        override fun onError(error: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(error)
        }
    }

    /**
     * Turns a fetch outcome into one RemoteConfigResult event under the caller's eventId: 1 when
     * fetch and activate both succeed, 0 when either fails, and 2 with the throttle end time in
     * epoch milliseconds when fetching is throttled.
     */
    class RemoteConfigFetchListener(
        private val eventId: Int,
    ) : OnCompleteListener<Void> {

        override fun onComplete(task: Task<Void>) {
            // Fetched values are not visible to getString until activate finishes, so the result
            // event waits for it.
            if (task.isSuccessful) {
                FirebaseRemoteConfig.getInstance()
                    .activate()
                    .addOnCompleteListener { activateTask ->
                        if (!activateTask.isSuccessful) {
                            FlowEvents.logRemoteConfig(
                                activateTask.exception?.toString() ?: "activate fail"
                            )
                            GlobalEventHub.sendAsync(eventId, RemoteConfigResult(0))
                            return@addOnCompleteListener
                        }

                        GlobalEventHub.sendAsync(eventId, RemoteConfigResult(1))
                    }
                // Returning here keeps the failure path below from sending a second event.
                return
            }

            val exception = task.exception
            val message = exception?.toString() ?: "fetch fail"
            FlowEvents.logRemoteConfig(message)
            // Report the throttle end time when fetching is throttled
            if (exception is FirebaseRemoteConfigFetchThrottledException) {
                GlobalEventHub.sendAsync(
                    eventId,
                    RemoteConfigResult(2, exception.throttleEndTimeMillis)
                )
            } else {
                GlobalEventHub.sendAsync(eventId, RemoteConfigResult(0))
            }
        }
    }
}
