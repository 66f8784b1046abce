/*
 * Reports 1 when the device's SIM is ready and its country is cn, and 0 otherwise. The check runs
 * once on a Dispatcher thread, and the result is cached in a volatile field so that later calls
 * answer at once on the caller's thread.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.executor.Dispatcher
import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

internal object SimRegionCheck {
    @Volatile
    var chinaSim: Int? = null

    @JvmStatic
    fun queryChinaSim(fn: (Int) -> Unit) {
        chinaSim?.let { cached ->
            fn(cached)
            return
        }
        Dispatcher.executeAsync {
            // 1 when a ready SIM reports country "cn", otherwise 0
            var simFlag = 0
            try {
                val activity = ActivityTracker.getActivity()!!
                val tm = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                if (tm.simState == TelephonyManager.SIM_STATE_READY && "cn" == tm.simCountryIso.lowercase(Locale.ROOT)) {
                    simFlag = 1
                }
            } catch (e: Throwable) {
                ErrorReporter.reportException(e)
            }
            // A failure also caches 0, so later calls do not query again unless chinaSim is
            // cleared.
            chinaSim = simFlag
            fn(simFlag)
        }
    }
}
