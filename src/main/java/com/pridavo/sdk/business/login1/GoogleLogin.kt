/*
 * Obtains a Google ID token for login, through native Play Services sign-in or a web fallback.
 * loadAttributes works off the main thread. It takes the native path only when web login is off in
 * SdkMetaData and Play Services reports SUCCESS. Otherwise it hands the callback to
 * Stardust_AuthorizationActivity.loginWithGGWeb. On the native path, silentSignIn registers an
 * observer on GlobalEventHub and delivers a Task to it, either from silent sign-in or from the
 * interactive sign-in activity result. processSignInTask then turns that Task into an "id_token"
 * map or an error. Every path needs a current activity in ActivityTracker, because the `!!` calls
 * throw when none is tracked.
 */
package com.pridavo.sdk.business.login1

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.pridavo.sdk.appauth.Stardust_AuthorizationActivity
import com.pridavo.sdk.business.BusinessHelper
import com.pridavo.sdk.business.LocalizedException
import com.pridavo.sdk.business.OnActivityResultData
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SdkMetaData
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.logger.ClassLogger

class GoogleLogin : LoginLoader {
    override fun loadAttributes(finish: (Map<String, String>?, Throwable?) -> Unit) {
        Dispatcher.executeAsync {
            if (!SdkMetaData.googleWebLoginEnabled) {
                if (isPlayServicesAvailable(ActivityTracker.getActivity()!!)) {
                    // Client creation and the sign-in listeners run on the main thread, because
                    // they are bound to the current activity.
                    Dispatcher.runOnMainThread {
                        silentSignIn(createSignInClient()) { task, e ->
                            if (e != null) {
                                finish.invoke(null, e)
                            } else {
                                processSignInTask(task!!, finish)
                            }
                        }
                    }
                    // Returning here skips the web fallback below, so only one login flow starts
                    // per call.
                    return@executeAsync
                }
            }
            // Reached when web login is enabled or Play Services is not available.
            Dispatcher.runOnMainThread {
                Stardust_AuthorizationActivity.loginWithGGWeb(finish)
            }
        }
    }

    /**
     * Applies the same test as loadAttributes, so a sign-out happens only when the native client
     * would have been used.
     */
    override fun cancel() {
        Dispatcher.executeAsync {
            if (!SdkMetaData.googleWebLoginEnabled && isPlayServicesAvailable(ActivityTracker.getActivity()!!)) {
                Dispatcher.runOnMainThread {
                    createSignInClient().signOut()
                }
            }
        }
    }

    fun silentSignIn(signInClient: GoogleSignInClient, callback: ((Task<GoogleSignInAccount>?, Throwable?) -> Unit)) {

        // The observer is registered before silent sign-in starts, so its id exists for both the
        // success branch and the interactive branch below.
        val id = GlobalEventHub.bus
            .observeTimes<Any?>(1, { code, message, _ ->
                if (message is OnActivityResultData) {

                    // If the activity returned no data intent, the callback gets an exception and
                    // the GoogleSignIn parsing below is skipped.
                    val intent = message.resultIntent ?: let {
                        callback.invoke(
                            null,
                            java.lang.Exception("gp signIn callback but data intent is null")
                        )
                        return@observeTimes
                    }
                    GoogleSignIn.getSignedInAccountFromIntent(intent)
                        .addOnCompleteListener(ActivityTracker.getActivity()!!) { task ->
                            callback.invoke(task, null)
                        }
                } else {
                    // Any non-activity-result message here is the successful silent sign-in task
                    // posted below.
                    callback.invoke(message as Task<GoogleSignInAccount>, null)
                }
            })

        signInClient.silentSignIn()
            .addOnCompleteListener(ActivityTracker.getActivity()!!) { task ->
                if (task.isSuccessful) {
                    // The task goes through the hub rather than straight to the callback, so both
                    // outcomes reach the caller through the same observer.
                    GlobalEventHub.sendAsync(id, task, true)
                } else {
                    // 6008 is the request code of the interactive sign-in activity
                    BusinessHelper.putMain(6008, id)
                    // The request code is stored with the observer id before the intent is
                    // launched, so the later activity result can be routed back to this observer.
                    ActivityTracker.getActivity()!!.startActivityForResult(
                        signInClient.signInIntent,
                        6008
                    )
                }
            }
    }


    /**
     * For example, a successful task whose account holds idToken "abc" yields {"id_token": "abc"}.
     * A successful task without a token yields an exception instead.
     */
    fun processSignInTask(
        task: Task<GoogleSignInAccount>,
        callback: (Map<String, String>?, Throwable?) -> Unit
    ) {
        if (task.isSuccessful) {
            // getSignInAccount returns null when getResult throws, and that case ends in the
            // "idToken empty" error.
            val account = getSignInAccount(task)
            val idToken = account?.idToken
            if (idToken != null) {
                callback.invoke(mapOf("id_token" to idToken), null)
            } else {
                callback.invoke(null, java.lang.Exception("gg login idToken empty"))
            }
        } else {
            val exception = task.exception
            if (exception is ApiException) {
                // 8 falls back to the web login, 12501 means the user cancelled
                when (exception.statusCode) {
                    // Status 8 does not invoke the callback here; the web login receives it and
                    // reports the result instead.
                    8 ->
                        Dispatcher.runOnMainThread {
                            Stardust_AuthorizationActivity.loginWithGGWeb(callback)
                        }
                    12501 -> callback.invoke(
                        null,
                        LocalizedException(ResultCode.LoginCancel)
                    )
                    else -> {
                        callback.invoke(null, exception)
                    }
                }
            } else {
                callback.invoke(null, exception)
            }
        }
    }


    /**
     * getResult rethrows a failure as ApiException. runCatching catches any throwable, reports it
     * and returns null instead of throwing.
     */
    fun getSignInAccount(task: Task<GoogleSignInAccount>): GoogleSignInAccount? {
        return runCatching {
            task.getResult(ApiException::class.java)
        }.getOrElse {
            ErrorReporter.reportException(it)
            null
        }
    }

    companion object {
        private val logger = ClassLogger(GoogleLogin::class)

        fun createSignInClient(): GoogleSignInClient {
            logger.log {
                "google web client-${SdkMetaData.webClientId}"
            }
            // Requests an ID token for the configured web client id plus the email, which is where
            // processSignInTask reads idToken.
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(SdkMetaData.webClientId)
                .requestEmail()
                .build()
            GoogleSignIn.getClient(ActivityTracker.getActivity()!!, options)
            return GoogleSignIn.getClient(ActivityTracker.activity!!, options)
        }

        /**
         * Only ConnectionResult.SUCCESS counts, so any other status returns false and sends login
         * to the web path.
         */
        fun isPlayServicesAvailable(context: Context): Boolean {
            return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }
    }
}
