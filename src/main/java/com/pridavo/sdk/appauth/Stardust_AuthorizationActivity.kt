/*
 * Shows a browser sign-in or payment page in a Custom Tab and turns the redirect that comes back
 * into an activity result. The companion's handle and loginWithGGWeb first register an observer
 * with BusinessHelper.putMain under a request code. They then start this activity for a result
 * with the same code and the page URI in the extras. The activity opens the tab on its first
 * resume and receives the redirect through onNewIntent. On the next resume it reads ret, state and
 * id_token from that URI, sets the result and finishes. The started flag, URI and orientation
 * survive recreation through the saved instance state.
 */
package com.pridavo.sdk.appauth

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import com.pridavo.sdk.Stardust_ReceiverActivity
import com.pridavo.sdk.business.BusinessHelper
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.OnActivityResultData
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.SdkMetaData
import com.pridavo.sdk.business.charge.UnfinishChargeHandler
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.logger.ClassLogger
import com.pridavo.sdk.common.util.randomAlphanumeric

class Stardust_AuthorizationActivity : Activity() {

    /**
     * Splits onResume into two phases: false means the tab still has to be opened, true means the
     * activity is coming back from it.
     */
    private var mAuthorizationStarted: Boolean = false
    private var mAuthorizationUri: String? = null
    private var mAuthorizationScreen: Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved bundle wins over the launch extras, so a recreated activity keeps its started
        // flag and does not open the tab a second time.
        val state = savedInstanceState ?: intent.extras
        logger.debug("onCreate,state=${state}")
        // With neither bundle present there is no URI to open, so the caller gets a canceled
        // result with ret 0.
        if (state == null) {
            val intent = Intent()
            intent.putExtra("ret", 0)
            intent.putExtra("msg", "state is null")
            setResult(RESULT_CANCELED, intent)
            finish()
            return
        }
        mAuthorizationStarted = state.getBoolean(KEY_AUTHORIZATION_STARTED, false)
        mAuthorizationUri = state.getString(KEY_AUTHORIZATION_URI)
        mAuthorizationScreen = state.getInt(KEY_AUTHORIZATION_SCREEN)
        // Only portrait is ever applied; any other stored value, including the default 0 when the
        // extra is absent, leaves the orientation alone.
        if (mAuthorizationScreen == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        logger.debug("onCreate,mAuthorizationStarted=${mAuthorizationStarted}")
        logger.debug("onCreate,mAuthorizationUri=${mAuthorizationUri}")
        logger.debug("onCreate,mAuthorizationScreen=${mAuthorizationScreen}")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that the next onResume reads the redirect URI from
        // intent.data and not the original launch intent.
        this.intent = intent
    }

    override fun onResume() {
        super.onResume()
        // The flag is set only after launchUrl returns, so a launch that throws never counts as
        // started.
        if (mAuthorizationStarted.not()) {
            try {
                val customTabsIntent =
                    CustomTabsIntent.Builder().setShowTitle(false).setUrlBarHidingEnabled(true)
                        .build()
                customTabsIntent.launchUrl(this, Uri.parse(mAuthorizationUri))
                mAuthorizationStarted = true
            } catch (e: Throwable) {
                val intent = Intent()
                intent.putExtra("ret", 0)
                intent.putExtra("msg", e.message)
                setResult(RESULT_CANCELED, intent)
                finish()
                return
            }
        } else {
            val data: Uri? = intent.data
            // The query carries the id token, so it is left out of the log
            logger.debug("onResume,data=${data?.buildUpon()?.clearQuery()?.build()}")
            // The state sent with the sign-in page must come back unchanged; a return without it is refused
            val state = mAuthorizationUri?.let { Uri.parse(it).getQueryParameter("state") }
            // For example, if the sign-in URI carried state "k3Xa^app1" and the redirect has state
            // "other" or none, ret is forced to 0. If the states match, ret comes from the
            // redirect's ret parameter, and a missing or non-numeric value also gives 0.
            val ret = if (state != null && state != data?.getQueryParameter("state")) 0
                else data?.getQueryParameter("ret")?.toIntOrNull() ?: 0
            // Only ret 1 counts as success, and only then is id_token copied. Every other value is
            // passed back unchanged with RESULT_CANCELED, so handle can still tell 2 apart from 3.
            if (ret != 1) {
                intent.putExtra("ret", ret)
                intent.putExtra("msg", "error")
                setResult(RESULT_CANCELED, intent)
            } else {
                intent.putExtra("ret", ret)
                intent.putExtra("msg", "success")
                intent.putExtra("id_token", data?.getQueryParameter("id_token"))
                setResult(RESULT_OK, intent)
            }
            // A return with no redirect data, such as the user closing the tab, arrives here with
            // a null intent.data and so ends as canceled with ret 0.
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_AUTHORIZATION_STARTED, mAuthorizationStarted)
        outState.putString(KEY_AUTHORIZATION_URI, mAuthorizationUri)
        outState.putInt(KEY_AUTHORIZATION_SCREEN, mAuthorizationScreen)
    }

    companion object {
        /**
         * Opens a payment page and reports the outcome as a Charge callback.
         */
        fun handle(url: String) {
            val observer = GlobalEventHub.bus.observeTimes<OnActivityResultData?>(1) {
                    requestCode, data, context
                ->
                val ret = data?.resultIntent?.getIntExtra(
                    "ret", 0
                ) ?: 0
                // A missing result intent counts as ret 0 and falls to ChargeTransactionFail. Ret
                // 2 maps to a cancel, and ret 3 maps to a pending transaction.
                if (ret != 1) {
                    val code = when (ret) {
                        2 -> ResultCode.ChargeTransactionCancel
                        3 -> {
                            // Both the pending and success paths start UnfinishChargeHandler, and
                            // only while optionTwo is false.
                            if (SdkCore.appConfig.optionTwo.not()) {
                                UnfinishChargeHandler.start()
                            }
                            ResultCode.ChargeTransactionPending
                        }

                        else -> ResultCode.ChargeTransactionFail
                    }
                    GlobalEventHub.postCallback(
                        EventType.Charge.ordinal,
                        0,
                        code.ordinal
                    )
                } else {
                    if (SdkCore.appConfig.optionTwo.not()) {
                        UnfinishChargeHandler.start()
                    }
                    GlobalEventHub.postCallback(
                        EventType.Charge.ordinal,
                        1,
                        ResultCode.Success.ordinal
                    )
                }
            }.apply {
                // Registered under the same request code passed to startActivityForResult below,
                // so that the activity's result reaches this observer.
                BusinessHelper.putMain(6010, this)
            }

            try {
                // Throws when no activity is tracked, because of the non-null assertion.
                ActivityTracker.activity!!.startActivityForResult(
                    Intent(
                        ActivityTracker.activity,
                        Stardust_AuthorizationActivity::class.java
                    ).apply {
                        putExtra(KEY_AUTHORIZATION_URI, url)
                    },
                    6010
                )
            } catch (e: Throwable) {
                logger.error(e) { "startActivityForResult_fail" }
                // Sends null to the observer so the caller still gets a callback, here
                // ChargeTransactionFail.
                GlobalEventHub.sendAsync(observer, null)
            }
        }

        /**
         * Starts a web sign-in and calls finish exactly one way: a map holding id_token on
         * success, or an exception on failure.
         */
        fun loginWithGGWeb(finish: (Map<String, String>?, Throwable?) -> Unit) {
            val observer = GlobalEventHub.bus.observe {
                    requestCode: Int,
                    data: OnActivityResultData?,
                    context: EventHandlerContext
                ->
                val intent = data?.resultIntent
                if (intent == null) {
                    finish(null, Exception("intent is null"))
                } else {
                    val ret = intent.getIntExtra("ret", 0)
                    val msg = intent.getStringExtra("msg")
                    logger.debug { "loginWithGGWeb ret=${ret},msg=${msg},data=${data}" }
                    if (ret != 1) {
                        finish(null, Exception(msg))
                    } else {
                        val id_token = intent.getStringExtra("id_token")
                        // A ret of 1 is not enough on its own; an absent or empty id_token is
                        // still reported as an error.
                        if (id_token.isNullOrEmpty()) {
                            finish(null, Exception("login success but id_token is null"))
                        } else {
                            finish(mapOf("id_token" to id_token), null)
                        }
                    }
                }
            }
            BusinessHelper.putMain(6008, observer)

            val CLIENT_ID = Uri.encode(SdkMetaData.webClientId)
            val nonce = randomAlphanumeric(16)
            // For example, a 16-character nonce "a1B2c3D4e5F6g7H8" with app id 42 gives state
            // "a1B2c3D4e5F6g7H8^42". The activity later compares the state in the redirect against
            // this value.
            val state = "${nonce}^${SdkCore.appConfig.appId}"
            // The redirect goes to a path built by SdkCore.buildUrl, and the activity reads ret,
            // state and id_token from the URI that finally comes back to it.
            val uri = "https://accounts.google.com/o/oauth2/v2/auth" +
                    "?client_id=${CLIENT_ID}" +
                    "&response_type=code" +
                    "&scope=openid%20email%20profile" +
                    "&state=${Uri.encode(state)}" +
                    "&redirect_uri=${Uri.encode(SdkCore.buildUrl("/sdk/user1/gg_web"))}"
            logger.debug {
                "startActivityForResult,uri=${uri}"
            }
            try {
                ActivityTracker.activity!!.startActivityForResult(
                    Intent(
                        ActivityTracker.activity,
                        Stardust_AuthorizationActivity::class.java
                    ).apply {
                        putExtra(KEY_AUTHORIZATION_URI, uri)
                        // Forces portrait for the sign-in screen, which is the only orientation
                        // onCreate acts on.
                        putExtra(KEY_AUTHORIZATION_SCREEN, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    },
                    6008
                )
            } catch (e: Throwable) {
                logger.error(e) { "startActivityForResult fail" }
                // Sends null to the observer so finish is still called, here with the "intent is
                // null" error.
                GlobalEventHub.sendAsync(observer, null)
            }
        }


        /**
         * Adds an entry for host to Stardust_ReceiverActivity.host2ActivityClass that points at
         * this activity class.
         */
        fun register(host: String) {
            Stardust_ReceiverActivity.host2ActivityClass.put(
                host,
                Stardust_AuthorizationActivity::class.java
            );
        }

        /**
         * These keys are used both for the launch extras and for the saved instance state, so
         * onCreate can read either bundle the same way.
         */
        private const val KEY_AUTHORIZATION_STARTED =
            "auth_s"
        private const val KEY_AUTHORIZATION_URI = "auth_i"
        private const val KEY_AUTHORIZATION_SCREEN = "auth_sc"
        private val logger = ClassLogger(Stardust_AuthorizationActivity::class)


    }


}
