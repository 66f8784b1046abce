/*
 * Both values sit in atomic references, so a write from a show on one thread is seen by a revenue
 * report read on another.
 */
package com.pridavo.sdk.business.ads

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

/**
 * What the banner is shown for: the ad unit and the placement (pname) of the last banner show.
 * Banner revenue is reported against them when MAX pays it, so revenue paid before any show goes
 * to a banner unit ("4") with an empty placement.
 */
object AdContext {
    enum class Position { TOP, BOTTOM }

    private val adUnit: AtomicRef<AdUnit> = atomic(AdInfo(AdIds.AD_TYPE_BANNER))
    private val placement: AtomicRef<String> = atomic("")

    /**
     * Hands out the reference itself; callers update it by assigning its value.
     */
    fun currentAdUnit(): AtomicRef<AdUnit> = adUnit

    fun currentPlacement(): AtomicRef<String> = placement
}
