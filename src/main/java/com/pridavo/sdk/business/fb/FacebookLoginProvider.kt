/*
 * Gets a Facebook access token for login. loadAttributes returns a current, unexpired token at
 * once. Otherwise it stores a one-shot completion in a shared atomic slot and starts a Facebook
 * read-permission login. LoginCallback is registered with the shared callback manager the first
 * time the slot is read. It takes the completion out with getAndSet(null), so each login outcome
 * reaches at most one caller. onLoginResult then turns that outcome into a map holding only
 * "access_token", or into an error. Outcomes reach LoginCallback through the CallbackManager that
 * FacebookManager.onActivityResult feeds.
 */
package com.pridavo.sdk.business.fb

import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.pridavo.sdk.business.LocalizedException
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.login1.LoginLoader
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.logger.ClassLogger
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

class FacebookLoginProvider : LoginLoader {
    companion object {
        private val logger = ClassLogger(FacebookLoginProvider::class)

        /**
         * An error takes precedence. Without one, the token must be non-null or the !! throws, and
         * the result is a single-entry map keyed "access_token".
         */
        private fun onLoginResult(
            finish: (Map<String, String>?, Throwable?) -> Unit,
            token: AccessToken?,
            e: Throwable?
        ) {
            if (e != null) {
                finish(null, e)
            } else {
                finish(
                    mapOf("access_token" to token!!.token),
                    null
                )
            }
        }

        // The login callback is registered once, when the reference is first used
        private val callbackRefLazy = lazy { createCallbackRef() }
        /**
         * Running this inside lazy means LoginCallback is registered with LoginManager only once
         * per process. The slot starts empty, so outcomes that arrive before loadAttributes fills
         * it are dropped.
         */
        private fun createCallbackRef(): AtomicRef<((AccessToken?, Throwable?) -> Unit)?> {
            LoginManager.getInstance()
                .registerCallback(FacebookManager.getCallbackManager(), LoginCallback())
            return atomic(null)
        }

        fun getCallbackRef() = callbackRefLazy.value
    }

    class LoginCallback : FacebookCallback<LoginResult> {
        override fun onCancel() {
            logger.info { "login cancel" }
            // Clearing the slot while reading it means a later duplicate outcome finds null and
            // does nothing. A cancel is reported as a LocalizedException with
            // ResultCode.LoginCancel.
            getCallbackRef().getAndSet(null)
                ?.invoke(null, LocalizedException(ResultCode.LoginCancel))
        }

        override fun onError(error: FacebookException) {
            logger.info(error) { "login error" }
            getCallbackRef().getAndSet(null)
                ?.invoke(null, error)
        }

        override fun onSuccess(result: LoginResult) {
            logger.info { "login success" }
            getCallbackRef().getAndSet(null)
                ?.invoke(result.accessToken, null)
        }
    }

    override fun loadAttributes(finish: (Map<String, String>?, Throwable?) -> Unit) {
        val accessToken = AccessToken.getCurrentAccessToken()
        if(accessToken != null && !accessToken.isExpired){
            finish(mapOf("access_token" to accessToken.token), null)
            return
        }
        // A second call made before the first login finishes overwrites this slot, so only the
        // latest finish receives the outcome.
        getCallbackRef().value =
            { token, e -> onLoginResult(finish, token, e) }

        val readPermissions = mutableListOf<String>("public_profile", "email")
        // This needs a tracked activity; a null one throws here before any login starts.
        LoginManager.getInstance().logInWithReadPermissions(ActivityTracker.activity!!, readPermissions)
    }

    override fun cancel() {
        // Logging out clears the current Facebook token, so the next loadAttributes starts a new
        // login. It does not invoke a pending finish.
        LoginManager.getInstance().logOut()
    }

}
