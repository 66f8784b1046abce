/*
 * Reports the app's flow events through SdkCore.pushManager and ErrorReporter. resolveStartState
 * computes the first-start state once per process, stores the first open time when it is missing,
 * and supplies the f value of every flow start. Each heartbeat is counted in CounterStore, and
 * only the process's first heartbeat is flagged; the interval constant is 60 seconds.
 */
package com.pridavo.sdk.business.init

import com.pridavo.sdk.business.CounterStore
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.StorageAccess
import com.pridavo.sdk.business.CacheKeys
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.NamedException
import io.github.aakira.napier.Napier
import com.pridavo.sdk.common.storage.MmkvStore
import kotlinx.atomicfu.atomic

/**
 * The app's flow reports: the start (/flowsdk/start) with the first-open state, the periodic
 * heartbeat, and the report of a failed Remote Config fetch.
 */
object FlowEvents {

    /**
     * Atomic, so reads and writes from any thread see one value. It stays true until the first
     * heartbeat has been logged.
     */
    private val firstHeartbeat = atomic(true)
    /**
     * Resolved once per process, so every flow start in a first-run process reports f=1, although
     * the time is already stored.
     */
    // Its own JVM getter name, as getStartState() below already takes the default one.
    @get:JvmName("startStateLazy")
    private val startState by lazy { resolveStartState() }

    /**
     * The first call triggers the lazy resolution, which writes the first open time if none is
     * stored.
     */
    fun getStartState(): Pair<Boolean, String> = startState

    /**
     * Each call increments the heartbeat counter and logs heartbeat1 with type 1 and an h_time.
     */
    fun sendHeartbeat() {
        Napier.d { getHeartbeatName() }
        CounterStore.getInstance().incrementHeartbeats()
        val params = mapOf(
            "type" to "1",
            "h_time" to if (firstHeartbeat.value) {
                "1"
            } else {
                "2"
            }
        )
        SdkCore.pushManager.logAppEvent("heartbeat1", params)
        // Cleared after the event is logged, so only the process's first heartbeat sends h_time=1.
        firstHeartbeat.value = false
    }

    fun getHeartbeatName(): String = "pushHeartBeat"

    /**
     * Emit /flowsdk/start with the current f value.
     *
     * f=3 when isSetAttribution is set; otherwise f=1 on the first start and f=2 afterwards.
     */
    fun sendFlowStart(isSetAttribution: Boolean = false, extNoLevel: MutableMap<String, Any?>? = null) {
        // Attribution takes priority over the first-open state; for example, a first start with
        // isSetAttribution set sends 3, not 1.
        val f = when {
            isSetAttribution -> "3"      // manual
            startState.first -> "1"      // first open on this install
            else -> "2"                  // subsequent start
        }
        // A caller-supplied map is changed in place, and any "f" entry it already holds is
        // overwritten.
        val ext = extNoLevel?.also { it["f"] = f } ?: mapOf("f" to f)
        SdkCore.pushManager.logSdkEvent("/flowsdk/start", ext, kind = 2)
    }

    fun logRemoteConfig(msg: String) {
        // Wrapped as a NamedException named remote-config, so the message is reported as an
        // exception.
        ErrorReporter.reportException(NamedException("remote-config", msg))
    }

    /**
     * returns isFirstStart, firstOpenTime(in seconds)
     */
    fun resolveStartState(): Pair<Boolean, String> {
        val mmkv = StorageAccess.getStorage(MmkvStore.Companion)
        val firstOpenTime = mmkv.getString(CacheKeys.firstOpenTimeKey)
        var isFirstStart = false
        // No stored value means a first start; the start time is saved in whole seconds, e.g.
        // 1700000123456 ms becomes "1700000123".
        val resultFirstOpenTime = firstOpenTime ?: run {
            isFirstStart = true
            val startTime = SdkCore.startTime
            val first = startTime / 1000
            first.toString().apply {
                val mmkvInstance = MmkvStore.getStore()
                mmkvInstance.putString(
                    CacheKeys.firstOpenTimeKey,
                    first.toString(),
                    true
                )
            }
        }
        // Example: a stored "1700000000" returns (false, "1700000000"), and no stored value
        // returns true with the start time in seconds.
        return isFirstStart to resultFirstOpenTime
    }

    const val HEARTBEAT_INTERVAL_SECONDS = 60L
}
