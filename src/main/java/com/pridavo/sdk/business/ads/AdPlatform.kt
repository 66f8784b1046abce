/*
 * Holds at most one loaded AdSlot per platform and loads it on demand. startLoad returns early
 * while the held slot is not yet loadable or a load is running. Otherwise it calls requestLoad
 * with a callback that applies only its first invocation. When enabled, a 15-second timeout races
 * the real result. The winning result, including null on failure or timeout, replaces pad on the
 * main thread.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.executor.Dispatcher
import io.github.aakira.napier.Napier
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.atomicfu.atomic

abstract class AdPlatform(){
    abstract val name: String
  open var pad: AdSlot? = null

  private var loading: Boolean = false

  open val enabled: Boolean = false

  /**
   * Null faid, oaid or uid become empty strings, so the result always has four caret-separated
   * fields. A missing faid shows as two carets in a row.
   */
  val customData: String
    get() {
      val deviceInfo = SdkCore.sdkInfo
      return listOf(
        deviceInfo.did,
        deviceInfo.faid ?: "",
        deviceInfo.oaid ?: "",
        SdkCore.loginState.getUid() ?: ""
      ).joinToString("^")
    }

  abstract val network: String

  abstract fun show(pad: AdSlot, position: AdContext.Position)


  open fun onPlaced(pad: AdSlot, position: AdContext.Position) {}

  abstract fun requestLoad(callback: (pad: AdSlot?, error: Throwable?) -> Unit)

  fun restart(pad: AdSlot, position: AdContext.Position) {
    this.pad = null
    show(pad, position)
  }

  override fun toString(): String {
    return "name=${name},union=$network"
  }

  fun collectPad(timestamp: Long, list: MutableList<AdSlot>) {
    // Only slots that have not expired at the given time are added.
    pad?.takeIf { !it.isExpired(timestamp) }?.let(list::add)
  }

  fun startLoad(timestamp: Long) {
    val _pad = pad
    if (_pad != null && !_pad.isLoadable(timestamp)) return
    if (loading) return
    loading = true
    Napier.i { "load banner start,$name" }
    // The timeout and the load result may both call back; only the first one counts.
    val completed = atomic(false)
    val callback = { pad: AdSlot?, error: Throwable? ->
      if (completed.compareAndSet(false, true)) {
        if (error != null) {
          Napier.e { "load banner fail,$name,$error" }
        } else {
          Napier.i { "load banner success,$name,ecpm=${pad!!.ecpm},network=${pad!!.networkTag}" }
        }
        // A result that arrives after the timeout is ignored, so a slot loaded late is never
        // stored.
        Dispatcher.runOnMainThread { loading = false;this.pad = pad }
      }
    }
    
    if (enabled) {
      Dispatcher.scheduleDelayed(15.toDuration(DurationUnit.SECONDS)) {callback(null, Exception("timeout"))}
    }
    
    requestLoad(callback)
  }

}
