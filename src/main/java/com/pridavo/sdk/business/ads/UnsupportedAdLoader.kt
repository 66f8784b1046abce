/*
 * An AdLoader that never supplies an ad: every load request fails with AdNotSupport, and every
 * show reports that same error to the listener. Because isEnabled is false, AdLoader.loadAd
 * schedules no retries after these failures.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.LocalizedException
import com.pridavo.sdk.business.ResultCode

object UnsupportedAdLoader: AdLoader() {
  private const val SUPPORTED = false
  private const val EMPTY_NAME = ""

  override val isEnabled: Boolean
    get() = SUPPORTED

  override val networkName: String
    get() = EMPTY_NAME

  override fun requestLoad(fn: (loadedAd: LoadedAd?, error: Throwable?) -> Unit) {
    fn(null, LocalizedException(ResultCode.AdNotSupport))
  }

  override fun show(ad: AdInfo, loadedAd: LoadedAd, listener: AdShowTracker) {
    listener.reportShowError(LocalizedException(ResultCode.AdNotSupport))
  }
}
