/*
 * Loads one ad at a time through the subclass's requestLoad, holds the result and passes it to
 * callers. loadAd queues callers' callbacks while a load runs. On the main thread it then stores
 * the result and calls every queued callback with 1 for success or 0 for failure. When isEnabled,
 * it also schedules a backoff retry after a failure. showAfterReset clears the held ad before
 * delegating to show, so a shown ad is not handed out again.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.SdkConfig
import com.pridavo.sdk.common.executor.Dispatcher
import io.github.aakira.napier.Napier
import com.pridavo.sdk.common.util.ExponentialBackoff
import com.pridavo.sdk.common.util.now

abstract class AdLoader() {
  abstract val networkName: String
  open val adName: String get() = SdkConfig.CHANNEL
  
  open val isEnabled: Boolean = false
  
  open val fastLoad: Boolean = true

  private var loadedAd: LoadedAd? = null

  private var loadInProgress: Boolean = false

  abstract fun show(ad: AdInfo, loadedAd: LoadedAd, listener: AdShowTracker)

  abstract fun requestLoad(callback: (loadedAd: LoadedAd?, error: Throwable?) -> Unit)

  override fun toString(): String {
    return "name=${adName},union=$networkName"
  }

  /**
   * True only when an ad is held and has not expired.
   */
  fun hasUnexpiredAd(timestamp: Long) =
    loadedAd?.let { !it.isExpired(timestamp) } ?: false

  /**
   * The non-null assertion relies on isLoadedValid having just confirmed that an ad is held.
   */
  internal fun collectLoaded(timestamp: Long, list: MutableList<LoadedAd>) {
    if (isLoadedValid(timestamp))
      loadedAd!!.let(list::add)
  }

  /**
   * This differs from hasUnexpiredAd: it uses isLoadable rather than isExpired, so it is true only
   * while the held ad is not yet due for reload.
   */
  fun isLoadedValid(timestamp: Long) =
    loadedAd?.let { !it.isLoadable(timestamp) } ?: false

  fun showAfterReset(ad: AdInfo, pad: LoadedAd, listener: AdShowTracker) {
    this.loadedAd = null
    show(ad, pad, listener)
  }

  private var pendingCallbacks: MutableList<(adName: String, errCode: Int) -> Unit> =
    mutableListOf()
  private val retryCounter = ExponentialBackoff()

  fun loadAd(timestamp: Long, ad: AdInfo, callback: ((adName: String, errCode: Int) -> Unit)?) {
    // A held ad that has not expired answers at once with code 1, and nothing is queued.
    if (hasUnexpiredAd(timestamp)) {
      callback?.invoke(adName, 1)
      return
    }
    if (callback != null) {
      pendingCallbacks.add(callback)
    }
    if (!loadInProgress) {
      loadInProgress = true
      Napier.i { "load start,adType=${ad.adType},$adName" }
      // The attempt count is read before the request. A failure event is sent only when the count
      // is a multiple of 20, for example at 0, 20 and 40.
      val timeoutAttempt = retryCounter.attempts
      requestLoad { pad, error ->
        if (error != null) {
          Napier.e { "load fail,adType=${ad.adType},$adName,$error" }
          if (timeoutAttempt % 20 == 0) {
            AdAnalytics.trackEvent(
              "error", ad, adName, networkName,
              mutableMapOf("msg" to "load fail,${error.message}", "event" to "stuff", "attempt" to timeoutAttempt.toString())
            )
          }
        } else {
          Napier.i { "load success,adType=${ad.adType},$adName,ecpm=${pad!!.ecpm},network=${pad.networkTag}" }
        }
        Dispatcher.runOnMainThread {
          try {
            // This is overwritten on failure too, so a failed load drops the earlier ad.
            loadedAd = pad
            val result = if (error != null) 0 else 1
            // The flag is cleared before the callbacks run, so a callback that calls loadAd starts
            // a fresh load instead of being dropped.
            loadInProgress = false
            if (pendingCallbacks.isNotEmpty()) {
              pendingCallbacks.forEach { it(adName, result) }
              pendingCallbacks = mutableListOf()
            }
            if (isEnabled) {
              if (result == 1) {
                retryCounter.reset()
              } else {
                val retryStart = retryCounter.nextDelay()
                Dispatcher.postMainDelayed(retryStart) {
                  // The retry passes no callback, so only callers that queued later are notified
                  // of its result.
                  loadAd(now(), AdInfo(ad.adType, ""), null)
                }
              }
            }
          } catch (e: Throwable) {
            // Errors thrown by callbacks or by retry scheduling are reported here instead of
            // escaping the main-thread task.
            ErrorReporter.reportException(e)
          }
        }
      }
    }
  }

}
