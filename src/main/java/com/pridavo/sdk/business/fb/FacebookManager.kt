/*
 * Holds one process-wide Facebook CallbackManager, created on first request, and passes activity
 * results to it so the login and share callbacks registered on it can fire.
 */
package com.pridavo.sdk.business.fb

import com.facebook.CallbackManager
import com.pridavo.sdk.business.OnActivityResultData
import com.pridavo.sdk.common.ErrorReporter

object FacebookManager {
    @Volatile
    private var callbackManager: CallbackManager? = null

    /**
     * The double-checked lock on a volatile field lets concurrent first callers share one instance
     * instead of each creating its own.
     */
    fun getCallbackManager(): CallbackManager {
        if (callbackManager == null) {
            synchronized(this) {
                if (callbackManager == null) {
                    callbackManager = CallbackManager.Factory.create()
                }
            }
        }
        return callbackManager!!
    }

    /**
     * If no manager has been created yet, the result is ignored. Exceptions from the manager are
     * reported, not rethrown.
     */
    fun onActivityResult(data: OnActivityResultData){
        callbackManager?.let { manager ->
            try {
                manager.onActivityResult(data.requestCode, data.responseCode, data.resultIntent)
            } catch (t: Throwable) {
                ErrorReporter.reportException(t)
            }
        }
    }

}
