/*
 * addAdView records the view it places and removeAdView detaches only that recorded view, so both
 * calls must go to the same instance.
 */
package com.pridavo.sdk.business.ads

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.pridavo.sdk.common.ActivityTracker

/**
 * Places one banner view over the tracked activity's content, along its top or bottom edge, and
 * takes it off again. Main thread only.
 */
abstract class BannerContainer {
    /**
     * Banner size in dp, width to height: 728x90 on tablets (smallest width 600 dp or more), else
     * 320x50. Read from the tracked activity on first use.
     */
    val adSizeLazy: Lazy<Pair<Int, Int>> = lazy {
        // The size is computed once and kept, so a later configuration or activity change does not
        // alter it; a tracked activity must exist on first read or the assertion throws.
        if (ActivityTracker.activity!!.resources.configuration.smallestScreenWidthDp >= 600) {
            Pair(728, 90)
        } else {
            Pair(320, 50)
        }
    }

    private var adView: View? = null

    /**
     * The view keeps the height it was given; it spans the width, centred at the chosen edge. A view
     * already placed elsewhere is moved.
     */
    fun addAdView(view: View, position: AdContext.Position) {
        // Requires a tracked activity with a content view, or the assertions throw; the view is
        // detached from any current parent first because addView throws for a view that already
        // has one.
        val content = ActivityTracker.activity!!.findViewById<ViewGroup>(android.R.id.content)!!
        (view.parent as? ViewGroup)?.removeView(view)
        val edge = if (position == AdContext.Position.TOP) Gravity.TOP else Gravity.BOTTOM
        val height = view.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
        content.addView(
            view,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, edge or Gravity.CENTER_HORIZONTAL)
        )
        adView = view
    }

    fun removeAdView() {
        val view = adView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        adView = null
    }
}
