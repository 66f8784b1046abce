/*
 * Places a 150x150 pixel button as an application window over the current activity and lets the
 * user drag it, with at most half of it past any screen edge. A touch counts as a click only when
 * it never moved more than 150 px from the down position on either axis. A click either starts
 * AccountSettingsActivity or hides the button and opens MainFloatDialog with this instance, which
 * can later show or remove it. Timed work runs on a main-thread Handler through the single
 * hideRunnable slot: the button dims one second after setup, and three seconds after each release
 * it slides to the nearer side edge.
 */
package com.pridavo.sdk.business.float_

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import com.pridavo.sdk.Stardust_ReceiverActivity
import com.pridavo.sdk.business.yingxiongmaoxiantuan.AccountSettingsActivity
import com.pridavo.sdk.business.yingxiongmaoxiantuan.DialogHandler
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.helper.ResourceHelper

class FloatWindow {

    /**
     * Holds the one pending delayed task, first the dim and later each edge snap; ACTION_DOWN and
     * removeFloatView cancel whatever is stored here.
     */
    private var hideRunnable: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Captured at ACTION_DOWN; each ACTION_MOVE places the window at start position plus total
     * finger offset, not relative to the previous move.
     */
    private var startParamX = 0f
    private var startParamY = 0f
    private var touchDownRawX = 0f
    private var touchDownRawY = 0f
    /**
     * Once set during a gesture it stays set until the next ACTION_DOWN, so ACTION_UP skips
     * performClick for that gesture.
     */
    private var dragged = false
    private var screenWidth: Int? = null
    private var screenHeight: Int? = null
    /**
     * Non-null while the button is attached, which makes showFloatView only unhide it instead of
     * adding a second one.
     */
    private var floatButton: Button? = null
    private var layoutParams: WindowManager.LayoutParams? = null
    /**
     * Read on each access from the activity current then, so a finished or re-created activity's
     * WindowManager is not kept.
     */
    val windowManager get() = obtainWindowManager()

    companion object {
        private fun dimButton(floatWindow: FloatWindow) {
            val btnFloat = floatWindow.floatButton!!
            btnFloat.alpha = 0.5f
        }

        private fun obtainWindowManager(): WindowManager {
            return ActivityTracker.getActivity()!!
                .getSystemService(Context.WINDOW_SERVICE) as WindowManager
        }

        // The button is hidden rather than removed, so MainFloatDialog's close handler can bring
        // it back through showFloatView.
        private fun onFloatButtonClick(
            btnFloat: Button,
            floatWindow: FloatWindow,
            view: View
        ) {
            if (DialogHandler != null) {
                Stardust_ReceiverActivity.startInternalActivity(AccountSettingsActivity::class.java)
            } else {
                btnFloat.visibility = View.GONE
                val mainFloatDialog = MainFloatDialog()
                mainFloatDialog.showMainDialog(floatWindow)
            }
        }

        // 松手后吸附到较近的屏幕左右边缘
        private fun snapToEdge(floatWindow: FloatWindow, btnFloat: Button) {
            // Compares the button's centre with the screen's middle: on a 1080-wide screen with a
            // 150 px button at x=400, 540 > 475 so it goes to x=0; at x=500, 540 > 575 fails and
            // it goes to 1080-150=930.
            if (floatWindow.screenWidth!! / 2 > floatWindow.layoutParams!!.x + btnFloat.width / 2) {
                floatWindow.animateToX(0)
            } else {
                floatWindow.animateToX(floatWindow.screenWidth!! - btnFloat.width)
            }
        }

        // Returning true consumes down, move and up, so the click listener fires only through the
        // explicit performClick on release.
        private fun onFloatTouch(
            floatWindow: FloatWindow,
            btnFloat: Button,
            view: View,
            event: MotionEvent
        ): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    floatWindow.startParamX = floatWindow.layoutParams!!.x.toFloat()
                    floatWindow.startParamY = floatWindow.layoutParams!!.y.toFloat()
                    floatWindow.touchDownRawX = event.rawX
                    floatWindow.touchDownRawY = event.rawY
                    floatWindow.dragged = false
                    floatWindow.hideRunnable?.let {
                        floatWindow.handler.removeCallbacks(it)
                        floatWindow.hideRunnable = null
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    view.alpha = 1f
                    val newX: Float = floatWindow.startParamX +
                            (event.rawX - floatWindow.touchDownRawX).toInt()
                    val newY: Float = floatWindow.startParamY +
                            (event.rawY - floatWindow.touchDownRawY).toInt()
                    val maxX = floatWindow.screenWidth!! - btnFloat.width
                    val maxY = floatWindow.screenHeight!! - btnFloat.height
                    // With width 150 on a 1080-wide screen, maxX is 930 and x is clamped to
                    // -75..1005, so at most half the button leaves the screen.
                    floatWindow.layoutParams!!.x =
                        newX.coerceIn(
                            (-btnFloat.width / 2).toFloat(),
                            (maxX + btnFloat.width / 2).toFloat()
                        ).toInt()
                    floatWindow.layoutParams!!.y =
                        newY.coerceIn(
                            (-btnFloat.height / 2).toFloat(),
                            (maxY + btnFloat.height / 2).toFloat()
                        ).toInt()
                    // The threshold is measured on the unclamped position, so a drag held back at
                    // an edge still counts by how far the finger travelled.
                    if (!floatWindow.dragged &&
                        (kotlin.math.abs(newX - floatWindow.startParamX) > 150f ||
                                kotlin.math.abs(newY - floatWindow.startParamY) > 150f)
                    ) {
                        floatWindow.dragged = true
                    }
                    floatWindow.windowManager.updateViewLayout(
                        btnFloat,
                        floatWindow.layoutParams
                    )
                }

                MotionEvent.ACTION_UP -> {
                    if (!floatWindow.dragged) {
                        view.performClick()
                    }
                    // Scheduled after every release, click or drag, and stored in hideRunnable so
                    // the next ACTION_DOWN or removeFloatView can cancel it.
                    floatWindow.hideRunnable = Runnable {
                        snapToEdge(floatWindow, btnFloat)
                    }
                    floatWindow.handler.postDelayed(
                        floatWindow.hideRunnable!!,
                        3000
                    )
                }

                else -> return false
            }
            return true
        }

        // Each frame writes the animated x into the shared layout params and re-dims the button;
        // once removeFloatView has cleared floatButton, frames no longer touch a view.
        private fun onAnimationUpdate(floatWindow: FloatWindow, animation: ValueAnimator) {
            floatWindow.layoutParams!!.x = animation.animatedValue as Int
            floatWindow.floatButton?.let {
                floatWindow.windowManager.updateViewLayout(
                    it,
                    floatWindow.layoutParams
                )
                it.alpha = 0.5f
            }
        }
    }

    /**
     * A repeat call only unhides the existing button, so the screen size and layout params from
     * the first call stay in use.
     */
    fun showFloatView() {
        if (floatButton != null) {
            floatButton!!.visibility = View.VISIBLE
            return
        }
        val metrics = ActivityTracker.getActivity()!!.resources.displayMetrics
        screenWidth = metrics.widthPixels
        screenHeight = ActivityTracker.getActivity()!!.resources.displayMetrics.heightPixels
        val btnFloat = Button(
            ActivityTracker.getActivity()
        )
        // FLAG_NOT_FOCUSABLE leaves key input with the activity, and FLAG_LAYOUT_NO_LIMITS lets
        // the window extend past the screen edges as far as the drag clamp allows.
        layoutParams = WindowManager.LayoutParams(
            150, 150,
            WindowManager.LayoutParams.TYPE_APPLICATION,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        layoutParams!!.gravity = Gravity.START or Gravity.TOP
        layoutParams!!.x = 0
        // The new button has not been laid out yet, so its height reads 0 and y starts at a
        // quarter of the screen height, e.g. 480 on a 1920-pixel screen.
        layoutParams!!.y = (screenHeight!! - btnFloat.height) / 2 / 2
        val params = LinearLayout.LayoutParams(150, 150)
        params.setMargins(
            0,
            (screenHeight!! - btnFloat.height) / 2,
            0,
            0
        )
        btnFloat.layoutParams = params

        val h = ResourceHelper
        btnFloat.setBackgroundResource(
            h.getDrawableId(
                ActivityTracker.getActivity()!!,
                "stardust_res_float_icon"
            )
        )
        setupFloatButton(btnFloat)
        windowManager.addView(btnFloat, layoutParams)
        floatButton = btnFloat
    }

    fun animateToX(targetX: Int) {
        val anim = ValueAnimator.ofInt(
            layoutParams!!.x, targetX
        )
        anim.duration = 200
        anim.addUpdateListener { animation -> onAnimationUpdate(this, animation) }
        anim.start()
    }

    fun setupFloatButton(btnFloat: Button) {
        btnFloat.setOnClickListener { view ->
            onFloatButtonClick(
                btnFloat,
                this,
                view
            )
        }

        btnFloat.setOnTouchListener { view, event ->
            onFloatTouch(
                this,
                btnFloat,
                view,
                event
            )
        }

        hideRunnable = Runnable { dimButton(this) }
        handler.postDelayed(hideRunnable!!, 1000)
    }

    /**
     * Clearing floatButton means a later showFloatView builds a new button and reads the screen
     * size again.
     */
    fun removeFloatView() {
        hideRunnable?.let { handler.removeCallbacks(it) }
        floatButton?.let {
            windowManager.removeView(it)
            floatButton = null
        }
    }

    /**
     * Passes null to MainFloatDialog, so that panel's close and logout handlers have no float
     * button to show or remove.
     */
    fun openMainPanel() {
        if (DialogHandler != null) {
            Stardust_ReceiverActivity.startInternalActivity(
                AccountSettingsActivity::class.java
            )
        } else {
            val mainFloatDialog = MainFloatDialog()
            mainFloatDialog.showMainDialog(null)
        }
    }
}
